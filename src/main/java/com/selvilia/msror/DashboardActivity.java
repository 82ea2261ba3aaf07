/*
 * Base screen for dashboard activities that adds action-bar handling, an optional banner ad and a
 * share action on top of AndromoRecyclerActivity. Subclasses decide through the two abstract
 * methods whether the action bar is hidden and whether the ad is shown. Menu selections go first
 * to the share handling here, then to OptionsMenuHelper, and then to the superclass.
 */
package com.selvilia.msror;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity {

    private ImageView imageView;
    /**
     * Position of this class among classSimpleNames(), or -1 when nothing matches or the action
     * bar is hidden, since matching is skipped in that case.
     */
    int matchedIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (shouldHideActionBar()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) actionBar.hide();
        } else
            if (matchedIndex == -1) {
                // find this activity's position among the dashboard's activities
                final String[] classSimpleNames = classSimpleNames();
                // The full class name is compared with the app package name plus each simple name,
                // so only activities declared directly in that package can match. For example,
                // with package com.selvilia.msror and names A and B, the class
                // com.selvilia.msror.B gets index 1.
                final String clsName = getClass().getName();
                final String packageName = getPackageName() + '.';
                boolean matchFound = false;
                for (int i = 0; !matchFound && i < classSimpleNames.length; ++i)
                    if (clsName.equals(packageName + classSimpleNames[i])) {
                        matchFound = true;
                        matchedIndex = i;
                    }
            }
        // The banner goes into the view with id contentAdLayout; AdHelper.onActivityCreated is
        // called whether or not an ad is shown.
        if (shouldShowAd())
            AdHelper.addBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        AdHelper.onActivityCreated();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (imageView != null) {
            imageView.setImageDrawable(null);
            imageView.setBackgroundDrawable(null);
            imageView = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        if (inflater != null)
            inflater.inflate(R.menu.dashboard_options_menu, menu);
        // The share item is added in code after the menu resource is inflated, and it is always
        // shown as an action.
        MenuItem share = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        if (share != null) {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            share.setIcon(R.drawable.ic_share_black_24dp);
        }
        return super.onCreateOptionsMenu(menu);
    }

    protected abstract boolean shouldHideActionBar();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share:
                Intent shareIntent = ShareHelper.createShareIntent(
                        this);
                startActivity(shareIntent);
                return true;
            default:
                break;
        }

        // Returns true as soon as OptionsMenuHelper handles the item; otherwise the superclass
        // decides.
        return OptionsMenuHelper.onOptionsItemSelected(this, item)
                || super.onOptionsItemSelected(item);
    }

    protected abstract boolean shouldShowAd();
}
