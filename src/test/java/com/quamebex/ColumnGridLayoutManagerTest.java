/*
 * Checks how ColumnGridLayoutManager picks its column count from the width the RecyclerView is
 * actually laid out at, under different screen configurations. Each check builds a fresh activity
 * and view through spanCountAtWidth and reads the span count only after the manager has been
 * attached again.
 */
package com.quamebex;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Attaches a RecyclerView of the given width, before its first layout, lays it out and attaches
     * the manager again.
     */
    private static int spanCountAtWidth(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        activity.setContentView(recyclerView, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        Android.idle();
        // This guards the test: if the layout did not give the view the requested width, the span
        // count would be judged against some other width.
        assertEquals(width, recyclerView.getWidth());
        recyclerView.setLayoutManager(null);
        recyclerView.setLayoutManager(manager);
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void onALargeScreenCellsComeNearAThirdOfTheScreen() {
        assertEquals(960, DisplayUtils.getScreenWidth(Android.app()));
        // 2000 / 6 = 333 is nearest 960 / 3 = 320; 7 columns are worse, so the search stops.
        assertEquals(6, spanCountAtWidth(2000));
        // At 960 wide, 3 columns give 320, exactly a third of the 960 screen, so the count stays
        // 3.
        assertEquals(3, spanCountAtWidth(960));
    }

    @Test
    @Config(qualifiers = "normal-port")
    public void elsewhereTheSuggestedCountStays() {
        // On a normal-sized portrait screen even a 2000-wide view keeps the 3 columns passed to
        // the constructor.
        assertEquals(3, spanCountAtWidth(2000));
    }
}
