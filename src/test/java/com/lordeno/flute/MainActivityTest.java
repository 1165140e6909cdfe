/*
 * Checks MainActivity's drawer: the app opens on OnlineFavouriteFragment with the player panel
 * hidden, each of menu items 0 to 2 replaces the container's fragment and checks its item, and the
 * Sleep timer row opens a dialog without changing the screen or the checked item. Each step is
 * followed by settle so fragment transactions and loads finish first.
 */
package com.lordeno.flute;

import android.support.v4.app.Fragment;
import android.view.View;

import com.lordeno.flute.music.EqualizerFragment;
import com.lordeno.flute.music.LocalMusicFragment;
import com.lordeno.flute.music.OnlineFavouriteFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        FluteTestSupport.freshProcess();
        FluteTestSupport.registerMediaStore();
    }

    @Test
    public void startsOnOnlineWithHiddenPlayerAndEachDrawerItemOpensItsScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FluteTestSupport.settle();

        // dragView is the player panel; it stays GONE while nothing has played.
        assertEquals(View.GONE, activity.findViewById(R.id.dragView).getVisibility());
        // The four drawer entries: Online, My Music, Equalizer and Sleep timer.
        assertEquals(4, activity.navigationView.getMenu().size());
        assertTrue(activity.navigationView.getMenu().getItem(0).isChecked());
        assertTrue(screen(activity) instanceof OnlineFavouriteFragment);

        activity.selectMenuItem(1);
        FluteTestSupport.settle();
        assertTrue(screen(activity) instanceof LocalMusicFragment);
        assertTrue(activity.navigationView.getMenu().getItem(1).isChecked());

        activity.selectMenuItem(2);
        FluteTestSupport.settle();
        assertTrue(screen(activity) instanceof EqualizerFragment);

        // The drawer's Sleep timer opens its dialog over the screen, whose item stays checked.
        ArrayList<View> rows = new ArrayList<>();
        // The row is found by its text and its parent is clicked, as a tap on the drawer row would
        // do.
        activity.navigationView.findViewsWithText(rows, "Sleep timer", View.FIND_VIEWS_WITH_TEXT);
        ((View) rows.get(0).getParent()).performClick();
        FluteTestSupport.settle();
        // The dialog must be showing, while the container keeps EqualizerFragment and item 2 stays
        // checked.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(screen(activity) instanceof EqualizerFragment);
        assertTrue(activity.navigationView.getMenu().getItem(2).isChecked());
        assertFalse(activity.navigationView.getMenu().getItem(3).isChecked());
    }

    private static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
