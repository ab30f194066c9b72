/*
 * Converts a dp size to pixels with Resources.getSystem(), so no Context is needed.
 */
package so.plotline.insights.FlowViews;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Converts dp to pixels with the system display metrics, so callers need no context.
 */
public class DimensionUtils {
    public static float dpToPx(float dp) {
        // For example, 12 dp at a density of 2.0 gives 24 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }
}
