// Stand-in for org.webrtc.SurfaceViewRenderer (Google WebRTC): a SurfaceView that layouts can hold and
// video tracks can be added to as a sink; it draws nothing.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Nothing to free: no EGL surface was made.
     */
    public void release() {
    }
}
