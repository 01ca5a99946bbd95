// Working replacement for circleprogress's Utils (com.github.lzyzsd:circleprogress): dp/sp to
// pixels.
package com.github.lzyzsd.circleprogress;

import android.content.res.Resources;

/**
 * Converts dp or sp to pixels by multiplying by the display's density or scaled density.
 */
public final class Utils {

    private Utils() {
    }

    public static float dp2px(Resources resources, float dp) {
        return dp * resources.getDisplayMetrics().density;
    }

    public static float sp2px(Resources resources, float sp) {
        return sp * resources.getDisplayMetrics().scaledDensity;
    }
}
