/*
 * Checks that the grid manager keeps the column count it was asked for in portrait. In landscape,
 * once the recycler view has been laid out, the count widens to fit the display, and it does so
 * again after the view is attached anew.
 */
package com.elvovex.gudang_lagu_dangdut_lawas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Adds an 1800 px wide view with a manager asking for 2 columns; returns the manager. */
    private static ColumnGridLayoutManager attach() {
        // setup takes the activity through creation to resume, so its content view is ready to
        // take the recycler view.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view, new ViewGroup.LayoutParams(1800, 100));
        return manager;
    }

    @Test
    @Config(qualifiers = "w1080dp-h600dp-land-mdpi")
    public void landscapeFitsColumnsToTheDisplayOnceTheViewHasItsWidth() {
        ColumnGridLayoutManager manager = attach();
        // Before the main looper runs, the requested count still stands.
        assertEquals(2, manager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());

        // Attached again, it fits from the 2 columns asked for, not from the 3 it computed.
        RecyclerView view = manager.recyclerViewRef.get();
        ViewGroup content = (ViewGroup) view.getParent();
        content.removeView(view);
        content.addView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
    public void portraitKeepsTheRequestedColumns() {
        // At the same width but in portrait, idling the looper leaves the two requested columns
        // unchanged.
        ColumnGridLayoutManager manager = attach();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, manager.getSpanCount());
    }
}
