/*
 * Shows the media controls when the user taps a step's media area. A tap while the video is
 * stopped brings up the play button. A tap while it plays brings up the pause button, and
 * HideControlsRunnable removes that button two seconds later.
 */
package so.plotline.insights.FlowViews;

import android.view.View;
import android.widget.RelativeLayout;

public class ControlClickListener implements View.OnClickListener {
    public final MediaStepView stepView;
    public final RelativeLayout controlsLayout;

    public ControlClickListener(MediaStepView stepView, RelativeLayout controlsLayout) {
        this.stepView = stepView;
        this.controlsLayout = controlsLayout;
    }

    @Override
    public void onClick(View view) {
        // Taps are ignored while either button is visible, so while the pause button waits to be
        // hidden, further taps do not schedule more hides.
        if (stepView.play.getVisibility() != View.VISIBLE && stepView.pause.getVisibility() != View.VISIBLE) {
            // show the controlsLayout
            if (!stepView.videoView.isPlaying()) {
                controlsLayout.setVisibility(View.VISIBLE);
                // Both branches dim the video with the paused tint behind the controls.
                stepView.videoView.setBackgroundColor(stepView.paused);
                stepView.play.setVisibility(View.VISIBLE);
                stepView.pause.setVisibility(View.GONE);
                stepView.play.bringToFront();
            } else {
                controlsLayout.setVisibility(View.VISIBLE);
                stepView.videoView.setBackgroundColor(stepView.paused);
                stepView.pause.setVisibility(View.VISIBLE);
                stepView.play.setVisibility(View.GONE);
                stepView.pause.bringToFront();
                stepView.postDelayed(new HideControlsRunnable(this), 2000);
            }
        }
    }
}
