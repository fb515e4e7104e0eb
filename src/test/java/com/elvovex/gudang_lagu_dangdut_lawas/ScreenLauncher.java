/*
 * For each chosen class name, registers the running cache service for binding, builds and sets up
 * the ListActivity of that name in this package by reflection, and drives started services and the
 * main looper until its list adapter is set. It then prints the title and each item, tears the
 * screen down and resets ServiceRunner, so the next screen starts with fresh services.
 */
package com.elvovex.gudang_lagu_dangdut_lawas;

import android.app.ListActivity;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts a screen as the launcher would and prints its title and the tracks it lists:
 * {@code mvn -q test -Dtest=ScreenLauncher -Dscreen=Audioplayer_1579955670_c64e05b5ae}.
 * Without -Dscreen it starts the six screens in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLauncher {
    private static final String[] SCREENS = {
            "Audioplayer_1579955670_c64e05b5ae", "Audioplayer_1579955968_0886a982d8",
            "Audioplayer_1579956009_51100dcdb9", "Audioplayer_1579958956_0cea68a19d",
            "Audioplayer_1579959000_79f74426c4", "Audioplayer_1579959034_3879bb0634"};

    @Test
    public void launch() throws Exception {
        // Defaults to empty, which selects all of SCREENS; any other value is taken as one simple
        // class name.
        String screen = System.getProperty("screen", "");
        for (String name : screen.isEmpty() ? SCREENS : new String[]{screen}) {
            ServiceRunner.bindableCacheService();
            ActivityController<? extends ListActivity> controller = Robolectric.buildActivity(
                    Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(ListActivity.class)).setup();
            ListActivity activity = controller.get();
            ServiceRunner.runUntil(() -> activity.getListAdapter() != null);
            System.out.println(activity.getTitle());
            ListAdapter tracks = activity.getListAdapter();
            for (int i = 0; i < tracks.getCount(); i++) {
                System.out.println("  " + tracks.getItem(i));
            }
            controller.pause().stop().destroy();
            ServiceRunner.reset();
        }
    }
}
