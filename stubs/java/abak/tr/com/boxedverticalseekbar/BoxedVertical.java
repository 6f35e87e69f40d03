/*
 * Stand-in for abak.tr.com.boxedverticalseekbar.BoxedVertical (BoxedVerticalSeekBar, not served
 * here): a rounded box filled from the bottom up to its value. Dragging inside it sets the value
 * from the finger's height (bottom min, top max) and reports each change to the
 * OnValuesChangeListener, between onStartTrackingTouch and onStopTrackingTouch. The range is 1 to 20
 * (the room turns a level into a vibration amplitude of level * 12, which must lie in 1..255). The
 * value starts at min.
 */
package abak.tr.com.boxedverticalseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class BoxedVertical extends View {

    public interface OnValuesChangeListener {
        void onPointsChanged(BoxedVertical boxedPoints, int points);

        void onStartTrackingTouch(BoxedVertical boxedPoints);

        void onStopTrackingTouch(BoxedVertical boxedPoints);
    }

    private final int min = 1;
    private final int max = 20;
    private int value;
    private OnValuesChangeListener onValuesChangeListener;

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private final Path clip = new Path();

    public BoxedVertical(Context context, AttributeSet attrs) {
        super(context, attrs);
        value = min;
        backgroundPaint.setColor(Color.argb(160, 60, 60, 60));
        progressPaint.setColor(Color.WHITE);
    }

    public void setOnBoxedPointsChangeListener(OnValuesChangeListener listener) {
        this.onValuesChangeListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = Math.min(getWidth(), getHeight()) / 4f;
        box.set(0, 0, getWidth(), getHeight());
        clip.reset();
        clip.addRoundRect(box, radius, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        canvas.drawRect(box, backgroundPaint);
        float top = getHeight() - getHeight() * ((value - min) / (float) (max - min));
        canvas.drawRect(0, top, getWidth(), getHeight(), progressPaint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (onValuesChangeListener != null) {
                    onValuesChangeListener.onStartTrackingTouch(this);
                }
                updateFromTouch(event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                updateFromTouch(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    updateFromTouch(event.getY());
                }
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                if (onValuesChangeListener != null) {
                    onValuesChangeListener.onStopTrackingTouch(this);
                }
                return true;
        }
        return false;
    }

    private void updateFromTouch(float y) {
        if (getHeight() <= 0) {
            return;
        }
        int newValue = min + Math.round((getHeight() - y) * (max - min) / getHeight());
        newValue = Math.max(min, Math.min(max, newValue));
        if (newValue != value) {
            value = newValue;
            invalidate();
            if (onValuesChangeListener != null) {
                onValuesChangeListener.onPointsChanged(this, value);
            }
        }
    }
}
