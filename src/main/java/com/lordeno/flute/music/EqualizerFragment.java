/*
 * Builds a screen that drives three audio effects on the global output mix: a five-slider
 * equalizer, a bass boost dial and a virtualizer dial. onCreateView binds the views, creates the
 * effects, copies stored levels from PlayerPrefs onto the controls and then wires the preset
 * spinner, in that order because each step reads what the step before set up. A slider's 0..100
 * progress is turned into a band level within the equalizer's reported range, applied to the
 * effect and saved. Choosing a preset writes a whole row of percentages the same way. The effects
 * live as long as the view.
 */
package com.lordeno.flute.music;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.lordeno.flute.MainActivity;
import com.lordeno.flute.R;
import com.lordeno.flute.util.PlayerPrefs;
import com.lordeno.flute.componentUI.CircularSeekBar;

/**
 * Registered as the listener of every shown band slider, so the single onProgressChanged below
 * serves all of them and tells them apart by identity.
 */
public class EqualizerFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {

    MainActivity activity;

    private ToggleButton equalizerToggle;
    private Spinner presetSpinner;
    private VerticalSeekBar[] bandSeekBars;
    private CircularSeekBar bassSeekBar;
    private CircularSeekBar virtualizerSeekBar;
    private ArrayAdapter presetAdapter;

    /**
     * Index i of this array is equalizer band i, and its length caps how many bands ever get a
     * slider.
     */
    private final int[] bandIds = {
            R.id.mySeekBar1,
            R.id.mySeekBar2,
            R.id.mySeekBar3,
            R.id.mySeekBar4,
            R.id.mySeekBar5
    };

    private String[] presetNames;
    /**
     * Created in the init methods during onCreateView and released in onDestroyView, so they are
     * only usable while a view exists.
     */
    Equalizer equalizer = null;
    BassBoost bassBoost = null;
    Virtualizer virtualizer;

    int bandCount = 0;

    /**
     * Defaults until initEqualizer replaces them with the effect's reported range; every
     * progress-to-level conversion maps 0..100 onto this span.
     */
    int minBandLevel = 0;
    int maxBandLevel = 100;

    /**
     * Spinner position of the active preset. 0 means levels were set by hand, and -1 is what
     * PlayerPrefs returns when nothing is stored.
     */
    private int selectedPreset = -1;

    /**
     * Each row is the preset at that spinner position, with one percentage per slider (0 = range
     * minimum, 100 = maximum); with a range of -1500 to 1500, 80 becomes -1500 + 3000*80/100 =
     * 900.
     */
    private int[][] presetBandLevels = {
            {60, 50, 60, 50, 60},
            {50, 50, 50, 50, 50},
            {80, 60, 40, 60, 80},
            {80, 50, 60, 70, 50},
            {80, 60, 90, 70, 50},
            {85, 70, 50, 70, 80},
            {80, 70, 40, 60, 90},
            {30, 40, 60, 40, 30},
            {70, 60, 30, 60, 70},
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Kept for the PlayerPrefs calls and adapters below; the cast requires the host activity
        // to be MainActivity.
        activity = (MainActivity) getActivity();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_equalizer, container, false);

        // bindViews must come first because initEqualizer sets listeners on the band sliders, and
        // the init calls must precede the refresh calls, which read the effects.
        bindViews(view);

        initEqualizer();

        initBassBoost();

        initVirtualizer();

        refreshBandLevels();

        refreshBassBoost();

        refreshVirtualizer();

        setupPresets();

        return view;

    }

    /**
     * Restores the stored spinner position and attaches the listener that applies presets; it runs
     * after initEqualizer because that listener uses the equalizer and its range.
     */
    private void setupPresets(){

        selectedPreset = PlayerPrefs.getEqualizerPreset(activity);

        // With no stored preset, the spinner falls back to position 0, the hand-set levels.
        if(selectedPreset == -1)
            selectedPreset = 0;

        presetNames = getResources().getStringArray(R.array.preset);

        presetAdapter =  new ArrayAdapter(activity,R.layout.simple_text_adapter,R.id.myTextViewTitle,presetNames);

        presetSpinner.setAdapter(presetAdapter);

        presetSpinner.setSelection(selectedPreset, true);

        presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // Position 0 leaves the band levels as they are and only refreshes the controls
                // and saves the position; any other position writes its row to both prefs and the
                // effect.
                if(position != 0) {

                    for (int j = 0; j < presetBandLevels[position].length; j++) {

                        int level = minBandLevel + ((maxBandLevel - minBandLevel) * presetBandLevels[position][j] / 100);

                        PlayerPrefs.setBandLevel(activity, j, level);

                        equalizer.setBandLevel((short)j, (short)level);
                    }

                }

                // The refresh calls reread PlayerPrefs, so the sliders move to the levels just
                // saved.
                refreshBandLevels();
                refreshBassBoost();
                refreshVirtualizer();

                PlayerPrefs.setEqualizerPreset(activity,position);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    /**
     * Looks up every control and attaches the toggle and dial listeners; the band slider listeners
     * are attached later in initEqualizer.
     */
    private void bindViews(View view){

        bassSeekBar = (CircularSeekBar) view.findViewById(R.id.myCircularSeekBarBass);
        virtualizerSeekBar = (CircularSeekBar) view.findViewById(R.id.myCircularSeekBarVirtualizer);

        bandSeekBars = new VerticalSeekBar[bandIds.length];

        for(int i = 0; i < bandIds.length; i++){
            bandSeekBars[i] = (VerticalSeekBar) view.findViewById(bandIds[i]);
        }

        equalizerToggle = (ToggleButton) view.findViewById(R.id.myToggleButtonEq);
        presetSpinner = (Spinner) view.findViewById(R.id.mySpinner);

        // The checked state is restored before the listener is attached, so restoring it neither
        // writes prefs back nor touches the effect.
        equalizerToggle.setChecked(PlayerPrefs.isEqualizerEnabled(activity));

        equalizerToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                PlayerPrefs.setEqualizerEnabled(activity,isChecked);

                equalizer.setEnabled(isChecked);

            }
        });

        bassSeekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnProgressListener() {
            @Override
            public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser) {

                // Changes not made by the user are ignored, so only a drag applies and saves a
                // strength.
                if(fromUser) {

                    // A strength of 0 switches the effect off instead of leaving it enabled at
                    // zero.
                    bassBoost.setEnabled(progress > 0);
                    bassBoost.setStrength((short) progress);

                    PlayerPrefs.setBassBoostStrength(activity,progress);

                }

            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {

            }

        });

        virtualizerSeekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnProgressListener() {
            @Override
            public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser) {

                if(fromUser) {

                    virtualizer.setEnabled(progress > 0);
                    virtualizer.setStrength((short) progress);

                    PlayerPrefs.setVirtualizerStrength(activity,progress);

                }
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {

            }

        });

    }

    private void initBassBoost(){

        // Priority 0 on audio session 0, which the platform treats as the global output mix.
        bassBoost = new BassBoost(0,0);

        if(bassBoost == null)
            bassSeekBar.setVisibility(View.GONE);

    }


    private void initVirtualizer(){

        virtualizer = new Virtualizer(0,0);

        if(virtualizer == null)
            virtualizerSeekBar.setVisibility(View.GONE);

    }

    private void initEqualizer(){

        // Same session 0 as the other effects, so the equalizer acts on the global output mix.
        equalizer = new Equalizer(0,0);

        if(equalizer != null) {

            equalizer.setEnabled(PlayerPrefs.isEqualizerEnabled(activity));

            // bandCount stays 0 unless this block runs, and the hiding loop below uses it.
            bandCount = equalizer.getNumberOfBands();

            short[] bandLevelRange = equalizer.getBandLevelRange();

            minBandLevel = bandLevelRange[0];
            maxBandLevel = bandLevelRange[1];

            // Only indices that are both a real band and a slider in the layout get this fragment
            // as listener and are made visible.
            for (int i = 0; i < bandCount && i < bandIds.length; i++) {

                bandSeekBars[i].setOnSeekBarChangeListener(this);
                bandSeekBars[i].setVisibility(View.VISIBLE);

            }

        }

        // Bars beyond the reported band count are hidden; with more than five bands none is.
        for(int i = bandCount; i < bandIds.length; i++)
            bandSeekBars[i].setVisibility(View.GONE);


    }


    //Refresh BassBoost
    public void refreshBassBoost() {

        // A stored strength of 0 or less falls back to the effect's current strength.
        if(bassBoost != null) {

            int bassBoostLevel = PlayerPrefs.getBassBoostStrength(activity);

            if (bassBoostLevel <= 0)
                bassBoostLevel = bassBoost.getRoundedStrength();

            bassSeekBar.setProgress(bassBoostLevel);

        }else{

            bassSeekBar.setProgress(0);

        }

    }

    //Refresh Virtualizer
    public void refreshVirtualizer(){

        // As with bass boost, a stored strength of 0 or less is replaced by the effect's current
        // strength.
        int virtualizerLevel = PlayerPrefs.getVirtualizerStrength(activity);

        if(virtualizerLevel <= 0)
            virtualizerLevel = virtualizer.getRoundedStrength();

        if(virtualizer != null)
            virtualizerSeekBar.setProgress(virtualizerLevel);
        else
            virtualizerSeekBar.setProgress(0);

    }

    //Refresh Band Levels
    public void refreshBandLevels(){

        // Walks the same bands as initEqualizer and sets each slider from prefs, or from the
        // effect when the band was never saved.
        for(int i = 0; i < bandCount && i < bandIds.length; i++){

            int bandLevel = 0;

            if(equalizer == null)
                bandLevel = 0;
            else{

                bandLevel = PlayerPrefs.getBandLevel(activity,i);

                // -1 is what a band never saved reads as; it shows the effect's level instead.
                if(bandLevel == -1)
                     bandLevel = equalizer.getBandLevel((short)i);

            }

            // This reverses the conversion in onProgressChanged when the range is centred on zero:
            // with -1500..1500, a level of 750 gives 50 + 75000/3000 = 75, and -1500 gives 0.
            int progress = 50 +(bandLevel * 100 / (maxBandLevel - minBandLevel));

            bandSeekBars[i].setProgress(progress);

        }

    }

    /**
     * Converts the dragged slider's progress to a level, finds the band whose slider is the same
     * object, applies and saves that level, then marks the preset as hand-set.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        if(fromUser && equalizer != null){

            // With a range of -1500 to 1500, progress 75 gives -1500 + 3000*75/100 = 750.
            int level = minBandLevel + ((maxBandLevel - minBandLevel) * progress / 100);

            for(int i = 0; i < bandCount && i < bandIds.length; i++){

                if(bandSeekBars[i] == seekBar){

                    equalizer.setBandLevel((short)i, (short)level);

                    PlayerPrefs.setBandLevel(activity,i,level);

                    break;

                }

            }

            // Any manual change leaves the named preset, so position 0 is stored and shown;
            // selecting it only refreshes the controls and does not overwrite bands.
            PlayerPrefs.setEqualizerPreset(activity,0);

            presetSpinner.setSelection(0,true);

        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onResume() {

        super.onResume();

    }

    @Override
    public void onPause() {

        super.onPause();

    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // The effects made with this view go with it; the next view makes its own.
        equalizer.release();
        bassBoost.release();
        virtualizer.release();

    }

}
