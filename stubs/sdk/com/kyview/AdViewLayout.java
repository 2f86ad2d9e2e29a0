/*
 * An empty FrameLayout; sdkKey is ignored.
 */
package com.kyview;

import android.app.Activity;
import android.widget.FrameLayout;

/**
 * Stand-in for the AdView ad service's view: the ad service can't be had here, so this is an
 * empty view that takes the ad's place and shows no ad.
 */
public class AdViewLayout extends FrameLayout {

    public AdViewLayout(Activity activity, String sdkKey) {
        super(activity);
    }
}
