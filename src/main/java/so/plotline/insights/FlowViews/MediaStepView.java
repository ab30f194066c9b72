/*
 * Builds a video step that shows a poster image until the video starts drawing, with play, pause
 * and mute controls drawn over it. The poster fills the frame while the video view stays 1x1
 * behind it. When the player reports its first rendered frame, the poster is removed, the video
 * view grows to fill the frame, and looping and mute are applied. Play and pause, and mute and
 * unmute, are pairs that swap visibility, so at most one of each pair is shown.
 * ControlClickListener and HideControlsRunnable share these public fields to show and hide the
 * controls on taps.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.google.android.material.imageview.ShapeableImageView;
import com.squareup.picasso.Picasso;

import so.plotline.insights.Models.StepLayout;

public class MediaStepView extends FrameLayout {
    public ShapeableImageView poster;
    public StepVideoView videoView;
    public Context context;
    public StepLayout step;
    public ImageView play, pause;
    public ImageView mute, unmute;
    /**
     * Background tint on the video view during playback: fully transparent.
     */
    public int playing = Color.TRANSPARENT;
    /**
     * Translucent black tint on the video view while paused or while controls are shown.
     */
    public int paused = Color.argb(0x50, 0, 0, 0);

    public MediaStepView(@NonNull Context context, StepLayout step) {
        super(context);
        this.context = context;
        this.step = step;
        initViews();
    }

    public void initViews() {
        final RelativeLayout controlsLayout;
        RelativeLayout.LayoutParams muteParams;

        LayoutParams fillParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The 40dp play and pause buttons share one params object, so both sit centred on the same
        // spot.
        LayoutParams buttonParams = new LayoutParams((int) DimensionUtils.dpToPx(40), (int) DimensionUtils.dpToPx(40));
        buttonParams.gravity =  Gravity.CENTER;

        play = new ImageView(context);
        pause = new ImageView(context);
        play.setLayoutParams(buttonParams);
        pause.setLayoutParams(buttonParams);

        pause.setVisibility(View.GONE);

        // An icon is fetched only for a non-empty URL. Otherwise the ImageView stays blank but can
        // still be clicked.
        if (step.media != null && step.media.playIconUrl != null && !step.media.playIconUrl.isEmpty())
            Picasso.get().load(step.media.playIconUrl).into(play);
        if (step.media != null && step.media.pauseIconUrl != null && !step.media.pauseIconUrl.isEmpty())
            Picasso.get().load(step.media.pauseIconUrl).into(pause);

        mute = new ImageView(context);
        unmute = new ImageView(context);

        if (step.media != null && step.media.muteIconUrl != null && !step.media.muteIconUrl.isEmpty())
            Picasso.get().load(step.media.muteIconUrl).into(mute);
        if (step.media != null && step.media.unmuteIconUrl != null && !step.media.unmuteIconUrl.isEmpty())
            Picasso.get().load(step.media.unmuteIconUrl).into(unmute);

        // Placing mute-button relative to parent-layout
        controlsLayout = new RelativeLayout(context);
        // The controls strip spans the full width and sits at the bottom of the frame, below the
        // centred play and pause buttons.
        LayoutParams controlsLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        controlsLayoutParams.gravity = Gravity.BOTTOM;
        controlsLayout.setLayoutParams(controlsLayoutParams);
        controlsLayout.addView(mute);
        controlsLayout.addView(unmute);
        // Mute and unmute share these params and overlap at the bottom-end corner, 10dp in from
        // the edges. Only one of them is visible at a time.
        muteParams = new RelativeLayout.LayoutParams((int) DimensionUtils.dpToPx(30), (int) DimensionUtils.dpToPx(30));
        muteParams.rightMargin = (int) DimensionUtils.dpToPx(10);
        muteParams.bottomMargin = (int) DimensionUtils.dpToPx(10);
        muteParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        unmute.setVisibility(GONE);

        mute.setLayoutParams(muteParams);
        unmute.setLayoutParams(muteParams);

        play.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starting playback hides the controls and the dim tint. The isPlaying guard stops
                // a second tap from restarting the video.
                if (!videoView.isPlaying()) {
                    controlsLayout.setVisibility(GONE);
                    videoView.setBackgroundColor(playing);
                    videoView.start();
                    play.setVisibility(GONE);
                    pause.setVisibility(GONE);
                }
            }
        });

        pause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pausing brings back the controls and tint and swaps pause for play, so the next
                // tap on the button resumes playback.
                if (videoView.isPlaying()) {
                    controlsLayout.setVisibility(VISIBLE);
                    videoView.setBackgroundColor(paused);
                    videoView.pause();
                    pause.setVisibility(GONE);
                    play.setVisibility(VISIBLE);
                }
            }
        });

        mute.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Volume calls reach StepVideoView only after the player is prepared. The icon
                // swap happens either way.
                videoView.mute();
                mute.setVisibility(GONE);
                unmute.setVisibility(VISIBLE);
            }
        });

        unmute.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                videoView.unmute();
                mute.setVisibility(VISIBLE);
                unmute.setVisibility(GONE);
            }
        });

        // Add the video thumbnail to the FrameLayout
        poster = new ShapeableImageView(context);
        poster.setLayoutParams(fillParams);

        // The colour string goes to Color.parseColor, which throws on a value it cannot parse.
        if (step.media != null && step.style.backgroundColor != null && !step.style.backgroundColor.isEmpty()) {
            poster.setBackgroundColor(Color.parseColor(step.style.backgroundColor));
        }

        poster.setScaleType(ImageView.ScaleType.FIT_XY); // Force fit the image to the parent
        if(step.style.cornerRadius != null)
            poster.setShapeAppearanceModel(poster.getShapeAppearanceModel().withCornerSize(DimensionUtils.dpToPx(step.style.cornerRadius)));

        // With no fixed size, adjustViewBounds lets the poster size itself to the image's aspect
        // ratio.
        if (step.width == 0 || step.height == 0) {
            poster.setAdjustViewBounds(true);
        }

        if (step.media != null && step.media.posterUrl != null && !step.media.posterUrl.isEmpty()) {
            Picasso.get().load(step.media.posterUrl).into(poster);
        }

        // Initialise the video view
        videoView = new StepVideoView(context, null);
        // A 1x1 size keeps the video view present so it can load the URI, but hidden behind the
        // poster. The rendering-start listener enlarges it.
        videoView.setLayoutParams(new LayoutParams(1, 1));

        if (step.videoUrl != null) {
            videoView.setVideoURI(Uri.parse(step.videoUrl));
        }
        // The drawable is given only a corner radius and no colour, so it shapes the outline
        // without filling the video area.
        GradientDrawable drawable = new GradientDrawable();
        if(step.style.cornerRadius != null)
            drawable.setCornerRadius(DimensionUtils.dpToPx(step.style.cornerRadius));
        videoView.setBackground(drawable); // Rounded background gives the outline used for clipping

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            videoView.setClipToOutline(true);

        // autoPlay is a nullable flag, and null counts as off. Autoplay hides play at once.
        // Otherwise the play button is shown over the poster.
        if (step.media != null && step.media.autoPlay != null && step.media.autoPlay) {
            videoView.start();
            play.setVisibility(GONE);
        }
        else
            play.setVisibility(VISIBLE);

        // Controls start hidden. Mute and unmute become meaningful only once rendering starts and
        // the mute state is applied.
        pause.setVisibility(GONE);
        controlsLayout.setVisibility(GONE);

        // Put everything on the FrameLayout
        addView(play);
        addView(pause);
        addView(controlsLayout);
        addView(poster);
        addView(videoView);

        // Bring the poster, play button and controls above the video
        poster.bringToFront();
        play.bringToFront();
        controlsLayout.bringToFront();

        // Taps on any part of the frame not consumed by a button go to ControlClickListener.
        setOnClickListener(new ControlClickListener(this, controlsLayout));

        // Swap the poster for the video once rendering starts
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                    // Only the first-frame event is handled here. Returning false for other events
                    // leaves them unhandled.
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        // Errors during the swap are swallowed, and the event is still reported as
                        // handled.
                        try {
                            MediaStepView.this.removeView(poster);
                            play.setVisibility(GONE);

                            // Reuses the full-size params from the poster, so the video now fills
                            // the frame in the poster's place.
                            videoView.setLayoutParams(fillParams);
                            if (step.media != null && step.media.loop != null && step.media.loop)
                                mediaPlayer.setLooping(true);
                            // Mute is applied here because the player has been prepared by the
                            // time it renders, so the volume change takes effect.
                            if (step.media != null && step.media.muted) {
                                videoView.mute();
                                mute.setVisibility(GONE);
                                unmute.setVisibility(VISIBLE);
                            }
                            else {
                                videoView.unmute();
                                mute.setVisibility(VISIBLE);
                                unmute.setVisibility(GONE);
                            }
                        } catch (Exception e) {
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
    }
}
