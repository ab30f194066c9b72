/*
 * Wraps VideoView to capture the MediaPlayer once it is prepared, so that mute and unmute can set
 * its volume. It registers itself as the prepared, completion and error listener. The completion
 * callback does nothing, and the error callback returns false.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

public class StepVideoView extends VideoView implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    public MediaPlayer mediaPlayer;

    public StepVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreparedListener(this);
        setOnCompletionListener(this);
        setOnErrorListener(this);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        return false;
    }

    private void setVolume(int amount){
        int max = 100;
        // Maps 0 to 100 onto a log curve: 0 gives log(100)/log(100)=1, so volume 0. 100 gives
        // numerator 0, so volume 1. 50 gives 1-log(50)/log(100)≈0.15. The ternary avoids log(0)
        // when amount is 100.
        double numerator = max - amount > 0 ? Math.log(max - amount) : 0;
        float volume = (float) (1 - (numerator / Math.log(max)));
        if (mediaPlayer != null)
            mediaPlayer.setVolume(volume, volume);
    }

    /**
     * mediaPlayer is assigned only here, so volume calls before preparation do nothing.
     */
    public void onPrepared(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    public void mute(){
        setVolume(0);
    }

    public void unmute(){
        setVolume(100);
    }
}
