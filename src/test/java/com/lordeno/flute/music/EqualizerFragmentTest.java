package com.lordeno.flute.music;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.lordeno.flute.FluteTestSupport;
import com.lordeno.flute.MainActivity;
import com.lordeno.flute.R;
import com.lordeno.flute.componentUI.CircularSeekBar;
import com.lordeno.flute.util.PlayerPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.*;

/** The equalizer screen (in this package to reach the screen's effects). */
@RunWith(RobolectricTestRunner.class)
public class EqualizerFragmentTest {

    /**
     * Index i is band i, and bar() looks the bars up here, so this order must match the band
     * numbers.
     */
    private static final int[] BARS = {R.id.mySeekBar1, R.id.mySeekBar2, R.id.mySeekBar3,
            R.id.mySeekBar4, R.id.mySeekBar5};
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        FluteTestSupport.freshProcess();
        FluteTestSupport.registerMediaStore();
        // setup() takes the activity through create, start and resume, so its menu can be used at
        // once.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void controlsSetTheEffectsAndReopeningShowsWhatWasKept() throws Exception {
        EqualizerFragment screen = open();
        screen.getView().findViewById(R.id.myToggleButtonEq).performClick();
        // One click turns the equalizer on, so it starts off on a fresh screen.
        assertTrue(screen.equalizer.getEnabled());
        ((Spinner) screen.getView().findViewById(R.id.mySpinner)).setSelection(3);
        FluteTestSupport.idle(100);
        // Entry 3 puts band 0 at 80% of the range: -1500 + 0.8 × 3000 = 900.
        assertEquals(900, screen.equalizer.getBandLevel((short) 0));
        FluteTestSupport.touchDial(dial(screen, R.id.myCircularSeekBarBass), 90);
        assertEquals(250, screen.bassBoost.getRoundedStrength());
        assertTrue(screen.bassBoost.getEnabled());
        FluteTestSupport.touchDial(dial(screen, R.id.myCircularSeekBarVirtualizer), 180);
        assertEquals(500, screen.virtualizer.getRoundedStrength());

        // Held so the old fragment can be checked after the menu moves away and back.
        EqualizerFragment left = screen;
        activity.selectMenuItem(1);
        screen = open();
        // The screen left has released its effects.
        assertThrows(IllegalStateException.class, () -> left.equalizer.getEnabled());
        assertTrue(((ToggleButton) screen.getView().findViewById(R.id.myToggleButtonEq)).isChecked());
        assertTrue(screen.equalizer.getEnabled());
        assertEquals(3, ((Spinner) screen.getView().findViewById(R.id.mySpinner)).getSelectedItemPosition());
        // Band 0's kept level of 900 maps back to (900 + 1500) / 3000 = 80%.
        assertEquals(80, bar(screen, 0).getProgress());
        assertEquals(250, shown(dial(screen, R.id.myCircularSeekBarBass)));
        assertEquals(500, shown(dial(screen, R.id.myCircularSeekBarVirtualizer)));
    }

    @Test
    public void presetWritesItsRowAndAMovedBarSetsOneBandAndTurnsThePresetToEntryZero() throws Exception {
        EqualizerFragment screen = open();
        Spinner spinner = (Spinner) screen.getView().findViewById(R.id.mySpinner);
        spinner.setSelection(3); // Dance: 80 50 60 70 50 % of -1500..1500
        FluteTestSupport.idle(100);
        int[] levels = {900, 0, 300, 600, 0}, bars = {80, 50, 60, 70, 50};
        for (int i = 0; i < 5; i++) {
            assertEquals(levels[i], screen.equalizer.getBandLevel((short) i));
            assertEquals(levels[i], PlayerPrefs.getBandLevel(activity, i));
            assertEquals(bars[i], bar(screen, i).getProgress());
        }
        assertEquals(3, PlayerPrefs.getEqualizerPreset(activity));

        SeekBar third = bar(screen, 3);
        // Aims 40% along the track between the paddings. The asserts expect this to read as
        // progress 40, which is level -1500 + 0.4 × 3000 = -300.
        float x = third.getPaddingLeft() + 0.4f * (third.getWidth() - third.getPaddingLeft() - third.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        third.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        third.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
        FluteTestSupport.idle(100);
        assertEquals(40, third.getProgress());
        assertEquals(-300, screen.equalizer.getBandLevel((short) 3));
        assertEquals(-300, PlayerPrefs.getBandLevel(activity, 3));
        // Band 0 keeps its preset level because a moved bar changes only its own band, even though
        // the preset entry drops to 0.
        assertEquals(900, screen.equalizer.getBandLevel((short) 0));
        assertEquals(0, spinner.getSelectedItemPosition());
        assertEquals(0, PlayerPrefs.getEqualizerPreset(activity));
        // Reopened, the bar shows the kept negative level.
        assertEquals(40, bar(open(), 3).getProgress());
    }

    /**
     * Menu item 2 must show an EqualizerFragment in R.id.container; anything else there fails the
     * cast.
     */
    private EqualizerFragment open() {
        activity.selectMenuItem(2);
        FluteTestSupport.idle(100);
        return (EqualizerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * band runs from 0 to 4; any other value falls outside BARS.
     */
    private static SeekBar bar(EqualizerFragment screen, int band) {
        return (SeekBar) screen.getView().findViewById(BARS[band]);
    }

    private static CircularSeekBar dial(EqualizerFragment screen, int id) {
        return (CircularSeekBar) screen.getView().findViewById(id);
    }

    /** The progress a dial shows (it draws it and has no getter). */
    private static int shown(CircularSeekBar dial) throws Exception {
        // Reads the private field by its name, so renaming it in CircularSeekBar makes this throw
        // NoSuchFieldException.
        Field progress = CircularSeekBar.class.getDeclaredField("progress");
        progress.setAccessible(true);
        return progress.getInt(dial);
    }
}
