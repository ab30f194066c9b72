/*
 * Gathers the image URLs and font families that a step's layouts need, in layout order, so that
 * they can be fetched before the step is shown.
 */
package so.plotline.insights.FlowViews;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Models.StepLayout;

/**
 * Collects what a step's layouts load, as new mutable lists that ResourcePreloader consumes.
 */
public class StepAssets {

    /**
     * The poster and the four icon URLs that MediaStepView loads. Null and empty URLs are left out.
     */
    public static List<String> getImageResources(List<StepLayout> layouts) {
        List<String> urls = new ArrayList<>();
        // The layouts list must not be null. A layout with media but no URLs adds nothing.
        for (StepLayout layout : layouts) {
            if (layout.media == null)
                continue;
            // The order is fixed as poster, play, pause, mute, unmute, layout by layout. The
            // flow-step preloader test relies on it when it checks request order, as in poster1,
            // play, poster2, mute.
            String[] images = {layout.media.posterUrl, layout.media.playIconUrl, layout.media.pauseIconUrl,
                    layout.media.muteIconUrl, layout.media.unmuteIconUrl};
            for (String url : images) {
                // Duplicates are kept, so the same icon URL in two layouts is listed twice.
                if (url != null && !url.isEmpty())
                    urls.add(url);
            }
        }
        return urls;
    }

    /**
     * A (family, URLs) pair for each layout whose style names a font family and at least one URL.
     */
    public static List<Pair<String, List<String>>> getFontResources(List<StepLayout> layouts) {
        List<Pair<String, List<String>>> fonts = new ArrayList<>();
        for (StepLayout layout : layouts) {
            // A layout with font URLs but no family, or a family with no URLs, is skipped. Two
            // layouts naming the same family give two pairs. Each pair holds the style's own
            // fontUrls list.
            if (layout.style != null && layout.style.fontFamily != null && !layout.style.fontFamily.isEmpty()
                    && layout.style.fontUrls != null && !layout.style.fontUrls.isEmpty())
                fonts.add(new Pair<>(layout.style.fontFamily, layout.style.fontUrls));
        }
        return fonts;
    }
}
