/*
 * Decides once whether to ask the user for a market rating, using a counter in the default shared
 * preferences; the first call only arms it, and a later call fires once more than two photos are
 * hidden.
 */
package com.galvavel.photosafe;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MarketRatePreference {

    private static final String TRIGGER_COUNT = "rating.trigger.count";

    public static boolean checkRatingNeeded(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int count = prefs.getInt(TRIGGER_COUNT, 0);
        // Count 0 moves to 1 and returns false. Count 1 moves to 2 and returns true when more than
        // 2 photos are hidden (3, say); with 2 or fewer it stays at 1. Count 2 always returns
        // false.
        switch (count) {
            case 0:
                prefs.edit().putInt(TRIGGER_COUNT, 1).commit();
            break;
            case 1:
                int picturesHidden = ListPrivatePhotoActivity.getHiddenPhotoCount(context);
                if (picturesHidden > 2) {
                    prefs.edit().putInt(TRIGGER_COUNT, 2).commit();
                    return true;
                }
            break;
        }
        return false;
    }
}
