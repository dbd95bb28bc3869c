/*
 * Loads the preference screen from XML and attaches a listener to each preference it handles,
 * forwarding changes to the host activity as OnActionRequestListener action codes. Several display
 * preferences share action 15, pref_scroll sends its value as an Integer with action 16, and
 * pref_thru and pref_analytics pass their raw new value with 20 and 17. Notation and numbering
 * work together: a change to either rebuilds the numbering labels and summary through
 * updateNumberingPreference. When pref_labels is disabled, the colors, numbering and notation
 * preferences are greyed out, both on change and when the screen is built. Failures opening the
 * privacy page or setting the background are reported with action 0 and a Pair naming the place
 * and the message.
 */
package com.garrivio.keyboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.garrivio.keyboard.listeners.OnActionRequestListener;

/**
 * Handles changes to preference values.
 */

public class SettingsFragment extends PreferenceFragmentCompat {

    public static final String TAG = SettingsFragment.class.getSimpleName();

    private OnActionRequestListener listener;
    private SharedPreferences preferenceStorage;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set in onAttach so it is ready when onCreatePreferences reads stored values.
        preferenceStorage = PreferenceManager.getDefaultSharedPreferences(context);

        try {
            listener = (OnActionRequestListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement OnActionRequestListener");
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);

        setRetainInstance(true);

        // Shared by pref_width and pref_colors; returning true lets the preference save the new
        // value.
        Preference.OnPreferenceChangeListener refreshSelectedKeysOnChangeListener =
                new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                listener.onActionRequest(TAG,
                        null,
                        15);
                return true;
            }
        };

        findPreference("pref_width")
                .setOnPreferenceChangeListener(refreshSelectedKeysOnChangeListener);

        findPreference("pref_notation")
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // During the change callback, storage still holds the old notation, so the new one
                // comes from newValue and the unchanged numbering from storage; the numbering
                // callback below does the mirror image.
                String numberingString = preferenceStorage.getString("pref_numbering", "4");
                updateNumberingPreference((String)newValue, numberingString);

                listener.onActionRequest(TAG,
                        null,
                        15);
                return true;
            }
        });

        findPreference("pref_colors")
                .setOnPreferenceChangeListener(refreshSelectedKeysOnChangeListener);

        findPreference("pref_numbering")
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                String notation = preferenceStorage.getString("pref_notation", "default");
                String numbering = (String)newValue;
                updateNumberingPreference(notation, numbering);

                listener.onActionRequest(TAG,
                        null,
                        15);
                return true;
            }
        });

        findPreference("pref_labels")
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Disabling leaves the stored values of the three preferences as they are; only
                // their enabled state changes.
                if (newValue.equals("disabled")) {
                    findPreference("pref_colors").setEnabled(false);
                    findPreference("pref_numbering").setEnabled(false);
                    findPreference("pref_notation").setEnabled(false);
                } else {
                    findPreference("pref_colors").setEnabled(true);
                    findPreference("pref_numbering").setEnabled(true);
                    findPreference("pref_notation").setEnabled(true);
                }

                listener.onActionRequest(TAG,
                        null,
                        15);
                return true;
            }
        });

        findPreference("pref_scroll")
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The stored value is a string; Integer.valueOf turns e.g. "2" into 2 and throws
                // NumberFormatException for text that is not a whole number.
                listener.onActionRequest(TAG, Integer.valueOf((String)newValue),
                        16);
                return true;
            }
        });


        // Applies the pref_labels listener's rule to the stored value at build time, with root as
        // the default, so the screen opens in the matching state.
        String labelValue = preferenceStorage.getString("pref_labels", "root");
        if (labelValue.equals("disabled")) {
            findPreference("pref_colors").setEnabled(false);
            findPreference("pref_numbering").setEnabled(false);
            findPreference("pref_notation").setEnabled(false);
        } else {
            findPreference("pref_colors").setEnabled(true);
            findPreference("pref_numbering").setEnabled(true);
            findPreference("pref_notation").setEnabled(true);
        }
        // Builds the numbering labels from the stored notation and numbering before any change
        // happens.
        updateNumberingPreference(preferenceStorage.getString("pref_notation", "default"),
                        preferenceStorage.getString("pref_numbering", "4"));

        findPreference("pref_thru")
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                listener.onActionRequest(TAG, newValue,
                        20);
                return true;
            }
        });

        findPreference("pref_privacy")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                String url = getString(R.string.privacy_policy_url);
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                // startActivity throws ActivityNotFoundException when no app can open the link;
                // any exception shows a toast and is reported with action 0 instead of
                // propagating.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getContext(),
                            R.string.toast_browser_error,
                            Toast.LENGTH_SHORT).show();
                    listener.onActionRequest(TAG,
                            new Pair<>("ds_openPrivacyPolicy","Exception: " + e.getMessage()),
                            0);
                }

                // Returning true marks the click as handled.
                return true;
            }
        });

        findPreference("pref_analytics")
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                listener.onActionRequest(TAG, newValue,
                        17);
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        // A failure to load the drawable leaves the default background and is reported with action
        // 0.
        try {
            view.setBackground(getActivity().getResources().getDrawable(R.drawable.shape_dark_background,
                    getActivity().getTheme()));
        } catch (Exception e) {
            listener.onActionRequest(TAG,
                    new Pair<>("ds_onCreateSettingsView", "Failed to set background drawable: " + e.getMessage()),
                    0);
        }

        return view;
    }

    /**
     * Replaces the three displayed entries of pref_numbering and leaves its entry values
     * untouched. For notation solfege and numbering 4, the summary is the formatted string with Do
     * and "Do " followed by 4, and the entries read Do 5, Do 4 plus the standard label, and Do 3.
     * Any other notation uses C with C5, C4 and C3.
     */
    private void updateNumberingPreference(String notation, String numbering) {
        ListPreference numbersPreference = findPreference("pref_numbering");

        CharSequence[] displayedValues = new CharSequence[3];
        String noteName = "C";
        String sequenceName = "C";
        String standardLetter = getString(R.string.numbering_standard);

        if (notation.equals("solfege")) {
            noteName = "Do";
            sequenceName = "Do ";
            displayedValues[0] = "Do 5";
            displayedValues[1] = "Do 4 " + standardLetter;
            displayedValues[2] = "Do 3";
        } else {
            displayedValues[0] = "C5";
            displayedValues[1] = "C4 " + standardLetter;
            displayedValues[2] = "C3";
        }

        numbersPreference.setSummary(
                getString(R.string.settings_pref_summary_numbering, noteName, sequenceName) + numbering);
        numbersPreference.setDialogTitle(
                getString(R.string.settings_pref_dialog_title_numbering, noteName));

        numbersPreference.setEntries(displayedValues);
    }
}
