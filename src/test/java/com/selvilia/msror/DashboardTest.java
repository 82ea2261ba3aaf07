/*
 * Robolectric tests that open MainActivity and check its action bar, share item, ad slot, grid
 * columns, list teardown and preference rows. launch() builds the activity from the package's own
 * launcher intent and runs it through setup(), so each test starts from a resumed dashboard.
 * grid() idles the main looper before reading the span count, so the count is read after posted
 * layout work has run. The screenshot test needs native graphics mode to draw real pixels.
 */
package com.selvilia.msror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Subclass whose only change is to return true from shouldHideActionBar, so the hidden-bar
     * path of MainActivity can be tested without changing resources or configuration.
     */
    public static class HiddenBarDashboard extends MainActivity {
        @Override
        protected boolean shouldHideActionBar() {
            return true;
        }
    }

    /**
     * Uses the same intent the home screen would send, so MainActivity sees a launcher start
     * rather than a bare component intent; setup() takes it through create, start and resume.
     */
    private MainActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.selvilia.msror");
        return (MainActivity) Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    private GridLayoutManager grid(MainActivity activity) {
        // Runs pending main-looper work first; a span count set by posted work would otherwise not
        // yet be visible.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (GridLayoutManager) ((RecyclerView) activity.findViewById(R.id.recyclerView)).getLayoutManager();
    }

    /** The start: the launcher opens the dashboard. It also saves a picture of it to target/dashboard.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void launcherOpensDashboardWithBarShareItemAndAd() throws Exception {
        MainActivity activity = launch();
        assertTrue(activity.getSupportActionBar().isShowing());
        // With the bar showing, matchedIndex is 0; the hidden-bar test below expects -1 instead.
        assertEquals(0, activity.matchedIndex);
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.share));
        // In this build AdHelper adds a single placeholder view to the ad layout, so exactly one
        // child is expected.
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.contentAdLayout)).getChildCount());

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; under the native graphics mode set
        // above the draw produces real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target folder must already exist, or FileOutputStream throws and the test fails.
        FileOutputStream out = new FileOutputStream("target/dashboard.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    @Test
    public void dashboardThatHidesItsBarShowsNone() {
        HiddenBarDashboard activity = Robolectric.buildActivity(HiddenBarDashboard.class).setup().get();
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(-1, activity.matchedIndex);
    }

    @Test
    public void shareItemOpensSendChooser() {
        MainActivity activity = launch();
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, so the test unwraps it before
        // checking the action and the shared text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("com.selvilia.msror"));
    }

    @Test
    public void otherItemsGoToOptionsMenuHelper() {
        MainActivity activity = launch();
        // An unknown id is not handled and leaves the activity running; the home id is handled and
        // finishes it.
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(12345)));
        assertFalse(activity.isFinishing());
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }

    /**
     * The mdpi qualifier makes one dp equal one pixel, so the 1280 dp width is 1280 px.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-mdpi")
    public void tabletGridSpanCountFollowsWidth() {
        // 1280 px wide, preferred columns of 300 px: 4 columns (320 px) come closest.
        assertEquals(4, grid(launch()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "sw360dp-w360dp-h640dp")
    public void phoneGridKeepsItsSpanCount() {
        assertEquals(2, grid(launch()).getSpanCount());
    }

    @Test
    public void recyclerDropsItsAdapterWhenDetached() {
        // A throwaway adapter with three items ensures the list holds a non-null adapter before it
        // is removed.
        RecyclerView list = (RecyclerView) launch().findViewById(R.id.recyclerView);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        MainActivity activity = launch();
        // Builds a minimal row with just a single-line TextView under android.R.id.title, so
        // binding can be checked without inflating a preference layout.
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        LinearLayout row = new LinearLayout(activity);
        row.addView(title);
        new CustomCheckboxPreference(activity).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertFalse(title.isSingleLine());
    }
}
