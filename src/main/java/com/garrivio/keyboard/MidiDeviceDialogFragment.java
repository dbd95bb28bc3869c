/*
 * Shows MIDI devices as up to ten radio buttons and reports the chosen one to the host activity as
 * an index string. newInstance stores the dialog type (1 or 2) in the arguments, and
 * onCreateDialog reads it back to pick the preference key and title. onCreateDialog then builds
 * the inner AlertDialog with OK and Cancel buttons and inflates the radio layout, whose buttons
 * setView looks up. When the dialog starts it sends action 12 or 13, and setDeviceList fills in
 * the labels and checks the device saved in preferences. OK sends the checked index with action 4
 * for type 1 or 5 for type 2, and inUse is cleared as the view is destroyed so ControlsFragment
 * can open a dialog again.
 */
package com.garrivio.keyboard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.garrivio.keyboard.listeners.OnActionRequestListener;

/**
 * Dialog that lists available MIDI devices as radio buttons and reports the selected device
 * to the host activity.
 * */

public class MidiDeviceDialogFragment extends DialogFragment {

    public static final String TAG = MidiDeviceDialogFragment.class.getSimpleName();

    /**
     * pref_midi_receive for type 1 and pref_midi_send for type 2; populateRadioButtons reads it to
     * preselect the saved device.
     */
    private String preferenceKey;
    /**
     * Set by ControlsFragment before showing and cleared in onDestroyView(), so it stays true while this
     * dialog is up.
     */
    public boolean inUse;
    private DeviceListDialog listDialog;
    /**
     * Set together by setDeviceList; populateRadioButtons pairs entry k of deviceValues with the
     * radio showing entry k of deviceNames.
     */
    private String[] deviceNames = null;
    private String[] deviceValues = null;
    /**
     * Chooses the preference key, the title and the action codes sent to the listener.
     */
    private int dialogType;

    private OnActionRequestListener listener;
    private SharedPreferences preferences;

    @Override
    public void onDestroyView() {
        inUse = false;
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Retained so listDialog, dialogType and the device arrays survive configuration changes.
        setRetainInstance(true);
        Activity activity = getActivity();
        // The host activity must implement OnActionRequestListener, or this cast throws
        // ClassCastException.
        listener = ((OnActionRequestListener) activity);
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Falls back to type 1 when the argument is missing; newInstance always sets it.
        dialogType = getArguments().getInt("key_arg_dialog_type", 1);

        switch (dialogType) {
            case 1:
                preferenceKey = "pref_midi_receive";
                break;
            case 2:
                preferenceKey = "pref_midi_send";
                break;
        }

        listDialog = new DeviceListDialog(activity);
        listDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                activity.getResources().getString(R.string.option_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        // Reports the checked radio before dismissing; Cancel only dismisses, so
                        // nothing is sent to the listener.
                        listDialog.sendSelectedDevice();
                        di.dismiss();
                    }
                });
        listDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                activity.getResources().getString(R.string.option_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        di.dismiss();
                    }
                });

        String titleString;

        switch (dialogType) {
            case 1:
                titleString = getResources().getString(R.string.dialog_title_midi_send);
                break;
            case 2:
                titleString = getResources().getString(R.string.dialog_title_midi_receive);
                break;
            default:
                titleString = "not_initialized";
        }

        listDialog.setTitle(titleString);
        // Inflated with no parent, then passed to setView, which also looks up the radio group and
        // its ten buttons.
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_devices, null);

        listDialog.setView(view);

        return listDialog;
    }

    /**
     * midiType becomes the dialog type; 1 and 2 are the values the rest of the class handles.
     */
    public static MidiDeviceDialogFragment newInstance(int midiType) {
        MidiDeviceDialogFragment dialog = new MidiDeviceDialogFragment();
        Bundle args = new Bundle();
        args.putInt("key_arg_dialog_type", midiType);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Sets the devices to be shown as radio buttons and refreshes the list
     *
     * @param deviceNames Names of MIDI devices supplied by the system
     * @param deviceValues Values of MIDI devices supplied by the system
     * */
    public void setDeviceList(String[] deviceNames, String[] deviceValues) {
        this.deviceNames = deviceNames;
        this.deviceValues = deviceValues;

        // Must run after onCreateDialog, because populateRadioButtons works on listDialog and on
        // the radio fields set in setView.
        listDialog.populateRadioButtons();
    }

    /**
     * Returns a new array with the none label first and the given names shifted up by one, e.g.
     * [A, B] becomes [none, A, B]; a null input gives just [none]. The input array is not
     * modified.
     */
    private String[] prependNoneOption(String[] deviceNames) {
        String[] newNamesList;
        if (deviceNames != null) {
            newNamesList = new String[deviceNames.length + 1];
            System.arraycopy(deviceNames, 0, newNamesList, 1, deviceNames.length);
        } else {
            newNamesList = new String[1];
        }
        newNamesList[0] = getString(R.string.midi_device_none);
        return newNamesList;
    }

    /**
     * AlertDialog that owns the ten radio buttons of the device layout; radio 0 stands for no
     * device and radio k (1 to 9) for device k-1.
     */
    private class DeviceListDialog extends AlertDialog {

        private RadioGroup deviceRadioGroup;
        private RadioButton deviceRadio0;
        private RadioButton deviceRadio1;
        private RadioButton deviceRadio2;
        private RadioButton deviceRadio3;
        private RadioButton deviceRadio4;
        private RadioButton deviceRadio5;
        private RadioButton deviceRadio6;
        private RadioButton deviceRadio7;
        private RadioButton deviceRadio8;
        private RadioButton deviceRadio9;

        protected DeviceListDialog(Context context) {
            super(context);
        }

        private void sendSelectedDevice() {
            // getCheckedRadioButtonId returns -1 when nothing is checked, which matches none of
            // the buttons and leads to the not_initialized value.
            int radioSelectedId = deviceRadioGroup.getCheckedRadioButtonId();
            String valueToSend;

            // Radio 0 maps to -1 and radio k to the text of k-1, the device's index in the arrays
            // passed to setDeviceList; e.g. deviceRadio2 sends "1".
            if (radioSelectedId == deviceRadio0.getId()) {
                valueToSend = "-1";
            } else if (radioSelectedId == deviceRadio1.getId()) {
                valueToSend = "0";
            } else if (radioSelectedId == deviceRadio2.getId()) {
                valueToSend = "1";
            } else if (radioSelectedId == deviceRadio3.getId()) {
                valueToSend = "2";
            } else if (radioSelectedId == deviceRadio4.getId()) {
                valueToSend = "3";
            } else if (radioSelectedId == deviceRadio5.getId()) {
                valueToSend = "4";
            } else if (radioSelectedId == deviceRadio6.getId()) {
                valueToSend = "5";
            } else if (radioSelectedId == deviceRadio7.getId()) {
                valueToSend = "6";
            } else if (radioSelectedId == deviceRadio8.getId()) {
                valueToSend = "7";
            } else if (radioSelectedId == deviceRadio9.getId()) {
                valueToSend = "8";
            } else {
                valueToSend = "not_initialized";
            }
            // Type 1 reports with action 4 and type 2 with action 5; any other type sends nothing.
            switch (dialogType) {
                case 1:
                    listener.onActionRequest(TAG, valueToSend, 4);
                    break;
                case 2:
                    listener.onActionRequest(TAG, valueToSend, 5);
                    break;
            }
        }

        private void populateRadioButtons() {
            // The local array shadows the field and always has the none option first, so even a
            // null list yields one visible button.
            String[] deviceNames = prependNoneOption(MidiDeviceDialogFragment.this.deviceNames);
            int radioButtonMax = 10;
            int valuesNumber;
            // Only ten buttons exist, so valuesNumber is the smaller of the name count and 10: 3
            // devices give 4 names and 4 visible buttons, while 12 devices give 13 names but only
            // the first nine devices are listed.
            if (deviceNames.length <= radioButtonMax) {
                valuesNumber = deviceNames.length;
            } else {
                valuesNumber = radioButtonMax;
            }

            for (int i = 0; i < valuesNumber; i++) {
                switch (i) {
                    case 0:
                        deviceRadio0.setText(deviceNames[i]);
                        deviceRadio0.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        deviceRadio1.setText(deviceNames[i]);
                        deviceRadio1.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        deviceRadio2.setText(deviceNames[i]);
                        deviceRadio2.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        deviceRadio3.setText(deviceNames[i]);
                        deviceRadio3.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        deviceRadio4.setText(deviceNames[i]);
                        deviceRadio4.setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        deviceRadio5.setText(deviceNames[i]);
                        deviceRadio5.setVisibility(View.VISIBLE);
                        break;
                    case 6:
                        deviceRadio6.setText(deviceNames[i]);
                        deviceRadio6.setVisibility(View.VISIBLE);
                        break;
                    case 7:
                        deviceRadio7.setText(deviceNames[i]);
                        deviceRadio7.setVisibility(View.VISIBLE);
                        break;
                    case 8:
                        deviceRadio8.setText(deviceNames[i]);
                        deviceRadio8.setVisibility(View.VISIBLE);
                        break;
                    case 9:
                        deviceRadio9.setText(deviceNames[i]);
                        deviceRadio9.setVisibility(View.VISIBLE);
                        break;
                }
            }

            //    Hide radio buttons that have no device to show
            for (int i = radioButtonMax - 1; i >= valuesNumber; i--) {
                switch (i) {
                    case 0:
                        deviceRadio0.setVisibility(View.GONE);
                        break;
                    case 1:
                        deviceRadio1.setVisibility(View.GONE);
                        break;
                    case 2:
                        deviceRadio2.setVisibility(View.GONE);
                        break;
                    case 3:
                        deviceRadio3.setVisibility(View.GONE);
                        break;
                    case 4:
                        deviceRadio4.setVisibility(View.GONE);
                        break;
                    case 5:
                        deviceRadio5.setVisibility(View.GONE);
                        break;
                    case 6:
                        deviceRadio6.setVisibility(View.GONE);
                        break;
                    case 7:
                        deviceRadio7.setVisibility(View.GONE);
                        break;
                    case 8:
                        deviceRadio8.setVisibility(View.GONE);
                        break;
                    case 9:
                        deviceRadio9.setVisibility(View.GONE);
                        break;
                }
            }

            // "(none)" is both the default and the none marker, so with nothing saved radio 0 is
            // checked and nothing is reported.
            String initialValue = preferences.getString(preferenceKey, "(none)");
            if (initialValue.equals("(none)")) {
                deviceRadioGroup.check(deviceRadio0.getId());
            } else if (valuesNumber >= 2 && initialValue.equals(MidiDeviceDialogFragment.this.deviceValues[0])) {
                deviceRadioGroup.check(deviceRadio1.getId());
            } else if (valuesNumber >= 3 && initialValue.equals(MidiDeviceDialogFragment.this.deviceValues[1])) {
                deviceRadioGroup.check(deviceRadio2.getId());
            } else if (valuesNumber >= 4 && initialValue.equals(MidiDeviceDialogFragment.this.deviceValues[2])) {
                deviceRadioGroup.check(deviceRadio3.getId());
            } else if (valuesNumber >= 5 && initialValue.equals(MidiDeviceDialogFragment.this.deviceValues[3])) {
                deviceRadioGroup.check(deviceRadio4.getId());
            } else if (valuesNumber >= 6 && initialValue.equals(MidiDeviceDialogFragment.this.deviceValues[4])) {
                deviceRadioGroup.check(deviceRadio5.getId());
            } else if (valuesNumber >= 7 && initialValue.equals(MidiDeviceDialogFragment.this.deviceValues[5])) {
                deviceRadioGroup.check(deviceRadio6.getId());
            } else if (valuesNumber >= 8 && initialValue.equals(MidiDeviceDialogFragment.this.deviceValues[6])) {
                deviceRadioGroup.check(deviceRadio7.getId());
            } else if (valuesNumber >= 9 && initialValue.equals(MidiDeviceDialogFragment.this.deviceValues[7])) {
                deviceRadioGroup.check(deviceRadio8.getId());
            } else if (valuesNumber >= 10 && initialValue.equals(MidiDeviceDialogFragment.this.deviceValues[8])) {
                deviceRadioGroup.check(deviceRadio9.getId());
            } else {
                // A saved device that is no longer listed falls back to none, and the listener is
                // told -1 with the same action codes sendSelectedDevice uses.
                deviceRadioGroup.check(deviceRadio0.getId());
                switch (dialogType) {
                    case 1:
                        listener.onActionRequest(TAG, "-1", 4);
                        break;
                    case 2:
                        listener.onActionRequest(TAG, "-1", 5);
                        break;
                }
            }
        }

        @Override
        protected void onStart() {
            super.onStart();
            switch (dialogType) {
                case 1:
                    listener.onActionRequest(TAG, null, 12);
                    break;
                case 2:
                    listener.onActionRequest(TAG, null, 13);
                    break;
            }
        }

        @Override
        public void setView(View view) {
            // The radio fields are captured here because this is where the inflated layout
            // arrives; they stay null until onCreateDialog has called setView.
            super.setView(view);

            deviceRadioGroup = view.findViewById(R.id.radioGroup_devices);
            deviceRadio0 = view.findViewById(R.id.radioButton_devices_0);
            deviceRadio1 = view.findViewById(R.id.radioButton_devices_1);
            deviceRadio2 = view.findViewById(R.id.radioButton_devices_2);
            deviceRadio3 = view.findViewById(R.id.radioButton_devices_3);
            deviceRadio4 = view.findViewById(R.id.radioButton_devices_4);
            deviceRadio5 = view.findViewById(R.id.radioButton_devices_5);
            deviceRadio6 = view.findViewById(R.id.radioButton_devices_6);
            deviceRadio7 = view.findViewById(R.id.radioButton_devices_7);
            deviceRadio8 = view.findViewById(R.id.radioButton_devices_8);
            deviceRadio9 = view.findViewById(R.id.radioButton_devices_9);
        }
    }
}
