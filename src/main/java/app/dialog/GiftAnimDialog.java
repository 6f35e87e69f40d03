/*
 * Plays a Lottie gift animation in an untitled dialog styled with GiftAnimTheme. The caller sets
 * the animation source and one or more hosts before showing it. A name without a scheme is turned
 * into a JSON file address under the base URL, and an empty value falls back to a bundled
 * animation. When playback ends, every host that is set is given this dialog so that it can close
 * it.
 */
package app.dialog;

import android.animation.Animator;
import android.app.Dialog;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.airbnb.lottie.LottieAnimationView;
import com.quareno.darkforest.R;
import com.quareno.darkforest.activity.MessageDetailActivity;
import com.quareno.darkforest.activity.StreamRoomActivity;
import com.quareno.darkforest.activity.StreamerMainActivity;

import config.AppConstants;

public class GiftAnimDialog extends DialogFragment{
    public void setStreamerMainActivity(StreamerMainActivity streamerMainActivity) {
        this.streamerMainActivity = streamerMainActivity;
    }

    /**
     * Hosts notified when the animation ends. Any mix of them may be set, and each is checked for
     * null separately.
     */
    private StreamerMainActivity streamerMainActivity;

    /**
     * The animation source must be set before onCreateView, because its length is read there and
     * null would throw.
     */
    private String animationUrl;
    private LottieAnimationView animationView;
    private StreamRoomActivity streamRoomActivity;
    private GiftAnimDialog self = this;
    private MessageDetailActivity messageDetailActivity;

    public void setAnimationUrl(String animationUrl) {
        this.animationUrl = animationUrl;
    }

    public void setMessageDetailActivity(MessageDetailActivity messageDetailActivity) {
        this.messageDetailActivity = messageDetailActivity;
    }

    public void setStreamRoomActivity(StreamRoomActivity streamRoomActivity) {
        this.streamRoomActivity = streamRoomActivity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set in onCreate, before the dialog is created.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.GiftAnimTheme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only delegates to the default dialog; the title is already removed by the style set in
        // onCreate.
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gift_anim, container);

        animationView= rootView.findViewById(R.id.lottie_view);
        animationView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Animation end is the only event handled, and it is the point where the hosts are
                // asked to close or reload. Start, cancel and repeat do nothing.
                if(streamRoomActivity != null) streamRoomActivity.closeGiftDialog(self);
                if(streamerMainActivity != null) streamerMainActivity.reloadStreamer(self);
                if(messageDetailActivity != null) messageDetailActivity.dismissGiftFragment(self);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        if(animationUrl.length() > 0){
            // Callers hand over the gift's name; its animation is served under the files path.
            if(!animationUrl.contains("://")) animationUrl = AppConstants.baseUrl + "/files/" + Uri.encode(animationUrl) + ".json";
            // For example, the name "red rose" becomes baseUrl + "/files/red%20rose.json". A value
            // that already contains "://" is loaded unchanged.
            animationView.setAnimationFromUrl(animationUrl);
        }else{
            // An empty source plays the animation packaged with the app.
            animationView.setAnimation(R.raw.anim_gift);
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

    }



}
