/*
 * Warms the Picasso cache and the font loader before a flow step is shown, then signals readiness
 * through a single callback. Images are fetched one at a time: the first entry is loaded, removed
 * from the list, and the method recurses. Fonts are processed the same way, and preloadFlowAssets
 * chains fonts after images. The lists passed in are emptied as items load, so callers hand over
 * ownership of them.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Pair;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

import so.plotline.insights.FlowViews.StepAssets;
import so.plotline.insights.Models.FlowStep;

public class ResourcePreloader {

    public interface ResourceLoadListener {
        void onResourcesReady();
    }

    public static void preloadImages(final List<String> resourceStrings, final ResourceLoadListener resourceLoaderListener) {
        // With a null listener nothing is loaded at all, because completion could not be reported.
        if (resourceLoaderListener == null) {
            return;
        }
        // An empty or null list reports ready at once. This is also how the recursion ends: for
        // [a, b], a is fetched and removed, then b, then the empty list triggers onResourcesReady.
        if (resourceStrings == null || resourceStrings.size() == 0) {
            resourceLoaderListener.onResourcesReady();
            return;
        }
        final String url = resourceStrings.get(0);
        // fetch() only downloads into the cache without a target view. High priority puts it ahead
        // of ordinary image loads in the queue.
        Picasso.get().load(url)
                .priority(Picasso.Priority.HIGH)
                .fetch(new Callback() {
                    @Override
                    public void onSuccess() {
                        // remove(Object) drops only the first matching entry, so a duplicate URL
                        // is fetched again on a later pass.
                        if (resourceStrings.contains(url)) {
                            resourceStrings.remove(url);
                            preloadImages(resourceStrings, resourceLoaderListener);
                        } else {
                            resourceLoaderListener.onResourcesReady();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        // A failed image ends the chain: the listener fires and the remaining URLs
                        // are not fetched.
                        resourceLoaderListener.onResourcesReady();
                    }
                });
    }

    public static void preloadFonts(final Context context, final List<Pair<String, List<String>>> fontResources, final ResourceLoadListener resourceLoaderListener) {
        if (resourceLoaderListener == null) {
            return;
        }
        if (fontResources == null || fontResources.size() == 0) {
            resourceLoaderListener.onResourcesReady();
            return;
        }
        final Pair<String, List<String>> first = fontResources.get(0);
        FontLoader.loadFont(context, first.first, first.second, new FontLoader.FontLoadCallback() {
            @Override
            public void onFontLoaded(Typeface tf) {
                if (fontResources.contains(first)) {
                    fontResources.remove(first);
                    // preloadFontList just calls back into preloadFonts, so this loops to the next
                    // font.
                    preloadFontList(context, fontResources, resourceLoaderListener);
                } else {
                    resourceLoaderListener.onResourcesReady();
                }
            }
        });
    }

    public static void preloadFlowAssets(final Context context, FlowStep flowStep, final ResourceLoadListener resourceLoaderListener) {
        List<String> imageResources = StepAssets.getImageResources(flowStep.layouts);
        final List<Pair<String, List<String>>> fontResources = StepAssets.getFontResources(flowStep.layouts);
        // Images finish, or one fails, before any font loads. The caller's listener fires only
        // from the font stage.
        preloadImages(imageResources, new ResourceLoadListener() {
            @Override
            public void onResourcesReady() {
                preloadFonts(context, fontResources, resourceLoaderListener);
            }
        });
    }

    public static void preloadFontList(Context context, List<Pair<String, List<String>>> fontResources, ResourceLoadListener resourceLoaderListener) {
        preloadFonts(context, fontResources, resourceLoaderListener);
    }

}
