/*
 * Builds an ACTION_SEND text intent and wraps it in a system chooser titled with the share menu
 * label.
 */
package com.selvilia.msror;

import android.app.Activity;
import android.content.Intent;

final class ShareHelper {

    private ShareHelper() {
    }

    /** A chooser that sends the app's name and its store link as text. */
    static Intent createShareIntent(Activity activity) {
        String appName = activity.getString(R.string.app_name);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, appName);
        // The package name is read from the running app, so the store link follows the application
        // id without hardcoding it.
        send.putExtra(Intent.EXTRA_TEXT, appName + " market://details?id=" + activity.getPackageName());
        return Intent.createChooser(send, activity.getString(R.string.options_menu_share));
    }
}
