/*
 * Reads the default display's metrics and the resource configuration once, at construction. It
 * answers density and screen-size class from those snapshots, so later configuration changes are
 * not seen.
 */
package com.velbetia.ad.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DisplayMetricsUtil {

    private Context mContext;
    private DisplayMetrics metrics;
    private Configuration configuration;

    public DisplayMetricsUtil(Context theContext) {
        mContext = theContext;
        metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        configuration = mContext.getResources().getConfiguration();
    }

    public int getScreenDensity() {
        return metrics.densityDpi;
    }

    public int getScreenLayoutSize() {
        // The mask keeps only the size bits, leaving one of the Configuration SCREENLAYOUT_SIZE_*
        // constants.
        return configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

}
