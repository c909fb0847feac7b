/*
 * Checks how ColumnGridLayoutManager settles on a column count. It asks for 3 columns, lays out a
 * RecyclerView of a chosen width in an activity, removes and adds it again, then reads the span
 * count. The default configuration keeps 3 columns, while under the large, 1200dp-wide qualifier
 * the count follows the view's width.
 */
package com.telroto.serpientes;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * A grid asking for 3 columns, in a view of the given width, once it has been laid out,
     * detached and attached again.
     */
    private static int columnsInViewOf(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);

        view.setLayoutManager(layoutManager);
        activity.setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        // Idling runs the pending layout pass; the second attach and idle repeat it, so the count
        // returned is the one reached after reattaching.
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewGroup)view.getParent()).removeView(view);
        activity.setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();

        return layoutManager.getSpanCount();
    }

    @Test
    public void normalScreenKeepsTheColumnsAskedFor() {
        assertEquals(3, columnsInViewOf(1600));
    }

    @Test
    @Config(qualifiers = "w1200dp-large")
    public void largeScreenTakesTheColumnWidthNearestAThirdOfTheScreen() {
        // Under this configuration a 1200 wide view keeps 3 columns, while widening it to 1600
        // raises the count to 4.
        assertEquals(3, columnsInViewOf(1200));
        assertEquals(4, columnsInViewOf(1600));
    }
}
