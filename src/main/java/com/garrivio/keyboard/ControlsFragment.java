/*
 * Hosts the piano scroller, its left and right scroll buttons, the velocity and channel knobs, a
 * settings button and two MIDI device buttons, and forwards user requests to the host activity as
 * OnActionRequestListener action codes. Knob values live in the default SharedPreferences:
 * onCreateView restores them and onPause writes them back. The scroller's highlight position is
 * kept in highlightPositionRatio, which survives recreation through the retained instance and the
 * saved-state bundle, with -1 marking that no position is known. The two MIDI buttons share a
 * one-dialog-at-a-time guard through each dialog's inUse flag. setMidiButtonHighlight later tints
 * whichever button matches a MIDI type.
 */
package com.garrivio.keyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.garrivio.keyboard.external.KnobView;
import com.garrivio.keyboard.listeners.OnActionRequestListener;

/**
 * Contains ScrollerView and control buttons (scroll left and scroll right) to move ScrollerView left
 * and right, knobs to select velocity values for midi ON and OFF messages, channel knob to select
 * midi channel, a settings button, and MIDI buttons to open MIDI devices list in a dialog.
 */
public class ControlsFragment extends Fragment {

    public static final String TAG = ControlsFragment.class.getSimpleName();

    private ImageButton midiOutputButton;
    private ImageButton midiInputButton;
    private KnobView velocityOnKnob;
    private KnobView velocityOffKnob;
    private KnobView channelKnob;
    protected MidiDeviceDialogFragment midiOutputDialog;
    protected MidiDeviceDialogFragment midiInputDialog;
    private ScrollerView scroller;
    /**
     * Highlight position handed to the scroller in onResume; -1 means no position has been
     * captured, and this class only stores back values above -1.
     */
    public float highlightPositionRatio;
    private OnActionRequestListener listener;
    private SharedPreferences preferences;

    /**
     * @return A new instance of fragment ControlsFragment.
     */
    public static ControlsFragment newInstance() {
        return new ControlsFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted so the ratio is applied and action 2 is sent, with the scroller as payload, on
        // the UI thread after onResume returns.
        scroller.post(new Runnable() {
            @Override
            public void run() {
                scroller.setHighlightCenteredPositionRatio(highlightPositionRatio);
                listener.onActionRequest(TAG, scroller, 2);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a real position (above -1) replaces the field, so a scroller with no highlight does
        // not wipe out the last known ratio.
        float currentValue = scroller.getHighlightCenteredPositionRatio();
        if (currentValue > -1) {
            highlightPositionRatio = currentValue;
        }
        // Read back in onCreateView as the knobs' starting values, which default to 100, 100 and 1.
        preferences.edit().putFloat("pref_knob_velocity_on", (float)velocityOnKnob.getValue())
                .putFloat("pref_knob_velocity_off", (float)velocityOffKnob.getValue())
                .putFloat("pref_knob_channel", (float)channelKnob.getValue()).apply();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps highlightPositionRatio across configuration changes even
        // without a saved-state bundle; preferences is set here, before onCreateView reads it.
        setRetainInstance(true);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        float currentValue = scroller.getHighlightCenteredPositionRatio();
        if (currentValue > -1) {
            highlightPositionRatio = currentValue;
            // The key is written only when a position exists; otherwise onCreateView falls back to
            // the field's current value when reading the bundle.
            bundle.putFloat("key_extra_highlight_position_ratio", highlightPositionRatio);
        }
        super.onSaveInstanceState(bundle);
    }

    public int getChannel() {
        // Knob values are doubles; Math.round gives the nearest whole number before the narrowing
        // cast, e.g. 9.5 becomes 10 and 9.4 becomes 9.
        return (int)Math.round(channelKnob.getValue());
    }

    public int getVelocityOffValue() {
        return (int)Math.round(velocityOffKnob.getValue());
    }

    public int getVelocityOnValue() {
        return (int)Math.round(velocityOnKnob.getValue());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host must implement OnActionRequestListener; a failed cast is rethrown with a
            // message naming that rule.
            listener = (OnActionRequestListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement OnActionRequestListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            highlightPositionRatio = savedInstanceState.getFloat("key_extra_highlight_position_ratio",
                    highlightPositionRatio);
        } else if (highlightPositionRatio == 0) {
            highlightPositionRatio = -1;
        }
        View root = inflater.inflate(R.layout.fragment_controls, container, false);

        scroller = root.findViewById(R.id.pianoScroller);
        String scrollerAmountRaw = preferences.getString("pref_scroll", "1");
        // pref_scroll is stored as a string; a value that is not a whole number makes
        // Integer.valueOf throw NumberFormatException.
        int scrollAmount = Integer.valueOf(scrollerAmountRaw);
        scroller.setScrollAmount(scrollAmount);

        ImageButton buttonScrollLeft = root.findViewById(R.id.imageButton_scroll_left);
        buttonScrollLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scroller.scrollLeft(true);
            }
        });

        ImageButton buttonScrollRight = root.findViewById(R.id.imageButton_scroll_right);
        buttonScrollRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scroller.scrollRight(true);
            }
        });

        ImageButton settingsButton = root.findViewById(R.id.imageButton_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Action 19 goes out before action 3; the MIDI buttons also send 19 before showing
                // their dialog.
                listener.onActionRequest(TAG, null, 19);
                listener.onActionRequest(TAG, null, 3);
            }
        });

        velocityOnKnob = root.findViewById(R.id.knobView_velocity_on);
        velocityOffKnob = root.findViewById(R.id.knobView_velocity_off);
        channelKnob = root.findViewById(R.id.knobView_channel);

        midiOutputButton = root.findViewById(R.id.imageButton_midi_output);
        // A fresh dialog pair is created each time the view is built; type 1 is bound to the
        // output button and type 2 to the input button.
        midiOutputDialog = MidiDeviceDialogFragment.newInstance(1);
        midiOutputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only one MIDI dialog may be open at a time. inUse stays true until that dialog's
                // onDestroyView() clears it.
                if (!midiOutputDialog.inUse && !midiInputDialog.inUse) {
                    midiOutputDialog.inUse = true;
                    listener.onActionRequest(TAG, null, 19);
                    midiOutputDialog.show(getFragmentManager(), MidiDeviceDialogFragment.TAG);
                }
            }
        });
        // Half alpha is the unhighlighted look, the same value setMidiButtonHighlight restores
        // when a type is disabled.
        midiOutputButton.setAlpha(0.5f);

        midiInputButton = root.findViewById(R.id.imageButton_midi_input);
        midiInputDialog = MidiDeviceDialogFragment.newInstance(2);
        midiInputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!midiInputDialog.inUse && !midiOutputDialog.inUse) {
                    midiInputDialog.inUse = true;
                    listener.onActionRequest(TAG, null, 19);
                    midiInputDialog.show(getFragmentManager(), MidiDeviceDialogFragment.TAG);
                }
            }
        });
        midiInputButton.setAlpha(0.5f);

        velocityOnKnob.setValue(preferences.getFloat("pref_knob_velocity_on", 100));
        velocityOffKnob.setValue(preferences.getFloat("pref_knob_velocity_off", 100));
        channelKnob.setValue(preferences.getFloat("pref_knob_channel", 1));

        return root;
    }

    /**
     * midiType 1 selects the output button and 2 the input button; any other value returns with no
     * change. The changes are posted to the button, so the Runnable runs on the UI thread
     * whichever thread calls this.
     */
    public void setMidiButtonHighlight(int midiType, boolean isEnabled) {
        ImageButton button;
        switch (midiType) {
            case 1:
                button = midiOutputButton;
                break;
            case 2:
                button = midiInputButton;
                break;
            default:
                return;
        }
        if (isEnabled) {
            final ImageButton target = button;
            button.post(new Runnable() {
                @Override
                public void run() {
                    // Enabled look: the accent color is multiplied over the icon at full opacity;
                    // the else branch undoes both.
                    target.setColorFilter(getResources().getColor(R.color.colorAccent, null),
                            PorterDuff.Mode.MULTIPLY);
                    target.setAlpha(1f);
                }
            });

        } else {
            final ImageButton target = button;
            button.post(new Runnable() {
                @Override
                public void run() {
                    target.clearColorFilter();
                    target.setAlpha(0.5f);
                }
            });
        }
    }
}
