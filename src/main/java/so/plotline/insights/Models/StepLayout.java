/*
 * Plain data holders for one step layout, read field by field by the views and the asset
 * collectors. Nothing here is checked or defaulted.
 */
package so.plotline.insights.Models;

import java.util.List;

/**
 * One layout of a flow step: its media, its style and its size.
 */
public class StepLayout {
    public Media media;
    public Style style;
    public int width, height;
    /**
     * The video URL lives on the layout itself, not in Media.
     */
    public String videoUrl;

    public static class Media {
        public String playIconUrl, pauseIconUrl, muteIconUrl, unmuteIconUrl, posterUrl;
        // null counts as off
        public Boolean autoPlay, loop;
        /**
         * Unlike autoPlay and loop this is a primitive, so it is false when unset.
         */
        public boolean muted;
    }

    public static class Style {
        // A colour string such as "#336699"
        public String backgroundColor;
        // In dp, null for square corners
        public Float cornerRadius;
        // The layout's font family and the URLs of its font files
        public String fontFamily;
        /**
         * Asset collection uses these only together with a non-empty fontFamily.
         */
        public List<String> fontUrls;
    }
}
