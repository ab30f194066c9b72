/*
 * Hides the pause button that ControlClickListener showed two seconds earlier.
 */
package so.plotline.insights.FlowViews;

import android.view.View;

public class HideControlsRunnable implements Runnable {
    public final ControlClickListener listener;

    public HideControlsRunnable(ControlClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.stepView.pause.setVisibility(View.GONE);
        // If the user tapped pause meanwhile, play is now visible, so the dimmed tint and controls
        // stay on screen.
        if (listener.stepView.play.getVisibility() == View.GONE) {
            listener.stepView.videoView.setBackgroundColor(listener.stepView.playing);
            listener.controlsLayout.setVisibility(View.GONE);
        }
    }
}
