/*
 * Settings screen with two switches, autoplay and level meter, tinted with the colors held in
 * MainActivity's static fields. onCreateView finds the views and hides the meter row when the
 * radio result has no live audio. It then tints the switches, loads their current values from the
 * PlaybackControls host, and only after that attaches listeners that save each change to the
 * default SharedPreferences. The meter switch also starts or stops the meter through the host. The
 * host is set in onAttach and cleared in onDetach, so view creation and the switch callbacks need
 * the fragment to be attached.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackControls;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

public class SettingsFragment extends Fragment {

    public static final String TAG = "x";

    private SwitchCompat autoPlaySwitch;
    private SwitchCompat meterSwitch;
    private PlaybackControls listener;
    private View rootView;
    private String param1;
    private String param2;

    public SettingsFragment() {
        // Required empty public constructor
    }

    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    /**
     * Both switches must already be found. In a state list, a negative attribute means that state
     * is absent, and the first matching row wins. A checked switch fails the first row and matches
     * the second, so it takes bottomColor and bottomBrightColor; an unchecked one takes white and
     * light gray. The same two color lists are shared by both switches.
     */
    private void applySwitchTint() {
        int[][] states = new int[][] {
            new int[] { -android.R.attr.state_checked }, // unchecked
            new int[] {  android.R.attr.state_checked }, // checked
        };

        int[] thumbColors = new int[] {
                Color.WHITE, // unchecked
                MainActivity.bottomColor  // checked
        };

        int[] trackColors = new int[] {
                Color.LTGRAY,  // unchecked
                MainActivity.bottomBrightColor // checked
        };

        Drawable thumb = DrawableCompat.wrap(autoPlaySwitch.getThumbDrawable());
        DrawableCompat.setTintList(thumb, new ColorStateList(states, thumbColors));

        Drawable track = DrawableCompat.wrap(autoPlaySwitch.getTrackDrawable());
        DrawableCompat.setTintList(track, new ColorStateList(states, trackColors));

        Drawable meterThumb = DrawableCompat.wrap(meterSwitch.getThumbDrawable());
        DrawableCompat.setTintList(meterThumb, new ColorStateList(states, thumbColors));

        Drawable meterTrack = DrawableCompat.wrap(meterSwitch.getTrackDrawable());
        DrawableCompat.setTintList(meterTrack, new ColorStateList(states, trackColors));

        autoPlaySwitch.setTextColor(MainActivity.secondaryColor);
        meterSwitch.setTextColor(MainActivity.secondaryColor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        ImageView imageView = (ImageView) rootView.findViewById(R.id.settings_autoplay_image);
        // SRC_IN keeps the icon's shape and alpha but paints it in bottomColor.
        imageView.setColorFilter(MainActivity.bottomColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) rootView.findViewById(R.id.settings_meter_image);
        imageView.setColorFilter(MainActivity.bottomColor, PorterDuff.Mode.SRC_IN);

        autoPlaySwitch = (SwitchCompat) rootView.findViewById(R.id.settings_autoplay_switch);
        meterSwitch = (SwitchCompat) rootView.findViewById(R.id.settings_meter_switch);

        // Only the row is hidden. The meter switch is still found, tinted and wired, so the tint
        // code never sees a null switch.
        if (!RadioTelveniaApplication.getRadioResult().hasAudioLive()) {
            rootView.findViewById(R.id.settings_meter_layout).setVisibility(View.GONE);
        }

        applySwitchTint();

        // Read current settings
        Boolean isAutoPlay = listener.isAutoplayEnabled();
        // The listener reads the same preference keys the switches write below: the saved
        // autoplay and meter settings.
        Boolean isMeter = listener.isMeterEnabled();

        // Init our switches with current settings
        autoPlaySwitch.setChecked(isAutoPlay);
        // Both switches are set before their listeners are attached, so this initial state neither
        // writes preferences nor calls startMeter or stopMeter.
        meterSwitch.setChecked(isMeter);

        // apply commits the change to memory at once and writes it to disk in the background. The
        // key comes from a string resource, so it must match the key the host reads.
        autoPlaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = prefs.edit();
                String key = getString(R.string.sp_key_settings_autoplay);
                editor.putBoolean(key, isChecked);
                editor.apply();
            }
        });

        meterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = prefs.edit();
                String key = getString(R.string.sp_key_settings_meter);
                editor.putBoolean(key, isChecked);
                editor.apply();

                // The preference is saved before the meter is started or stopped, so the saved
                // value already matches the switch when the host acts.
                if (isChecked) {
                    listener.startMeter();
                } else {
                    listener.stopMeter();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement PlaybackControls; any other host makes attaching fail
        // with a RuntimeException.
        if (context instanceof PlaybackControls) {
            listener = (PlaybackControls) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            param1 = getArguments().getString("param1");
            param2 = getArguments().getString("param2");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
