/*
 * Shared static menu handling for the screens. It returns true only when it consumed the item, so
 * callers can pass other items on.
 */
package com.selvilia.msror;

import android.app.Activity;
import android.view.MenuItem;

final class OptionsMenuHelper {

    private OptionsMenuHelper() {
    }

    /** Handles the items that every screen shares: Up (home) closes the screen. */
    static boolean onOptionsItemSelected(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }
}
