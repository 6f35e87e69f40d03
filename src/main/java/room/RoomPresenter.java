package room;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

import com.quareno.darkforest.activity.StreamRoomActivity;

/**
 * Watches the system settings while a stream room is open. When the music volume changes, the
 * room's call volume follows it through StreamRoomActivity.setVolume.
 */
public class RoomPresenter extends ContentObserver {

    private Context context;
    /**
     * The music volume last passed on; -1 until the first change.
     */
    private int lastVolume = -1;

    public RoomPresenter(Context context, Handler handler) {
        super(handler);
        this.context = context;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Other settings change too; only a new music volume reaches the room.
        if (volume == lastVolume) {
            return;
        }
        lastVolume = volume;
        // The room is the context StreamRoomActivity keeps while it is open. The call volume is
        // a fifth of the music volume, as when the room starts streaming.
        if (StreamRoomActivity.getAppContext() instanceof StreamRoomActivity) {
            ((StreamRoomActivity) StreamRoomActivity.getAppContext()).setVolume(volume, 5);
        }
    }
}
