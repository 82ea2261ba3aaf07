/*
 * Configures the dashboard through three overrides: it lists only itself, keeps the action bar and
 * turns the banner ad on.
 */
package com.selvilia.msror;

/**
 * The launcher: the dashboard, with its action bar and a banner ad.
 */
public class MainActivity extends DashboardActivity {

    @Override
    protected String[] classSimpleNames() {
        return new String[] { "MainActivity" };
    }

    @Override
    protected boolean shouldHideActionBar() {
        return false;
    }

    @Override
    protected boolean shouldShowAd() {
        return true;
    }
}
