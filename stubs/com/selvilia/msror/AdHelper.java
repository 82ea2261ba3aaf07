/*
 * Puts one 50 dp placeholder into the banner layout; onActivityCreated only writes a debug log.
 */
package com.selvilia.msror;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad network, which cannot be had here. The banner slot gets a plain placeholder
 * in place of an ad; nothing is fetched and no ad is ever shown.
 */
public final class AdHelper {

    private static final String TAG = "AdHelper";

    private AdHelper() {
    }

    public static void addBannerAd(Activity activity, LinearLayout layout) {
        TextView banner = new TextView(activity);
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(0xFF212121);
        banner.setBackgroundColor(0xFFFFE082);
        int height = Math.round(50 * activity.getResources().getDisplayMetrics().density);
        layout.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }

    public static void onActivityCreated() {
        Log.d(TAG, "Activity created; the stand-in shows no interstitial ads");
    }
}
