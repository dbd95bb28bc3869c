/*
 * Connects the keyboard, its scroller, the controls bar and the settings to Android MIDI.
 * Fragments call onActionRequest with a numeric code, and the activity answers by listing devices,
 * opening or closing them, reloading settings or updating shared flags. Touched keys reach onKey,
 * which marks the key pressed and, while an output port is open, sends a note-on or note-off on
 * the chosen channel. An open input port hands bytes to the receiver, which forwards them to the
 * output while thru is on and posts note changes to the keyboard. A device list must be built
 * through code 12 or 13 before code 4 or 5 picks an index from it.
 */
package com.garrivio.keyboard;

import android.content.SharedPreferences;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.garrivio.keyboard.listeners.OnActionRequestListener;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the controls bar above the keyboard, and the settings over the keyboard, and does what
 * the fragments request: notes played go to the chosen MIDI output device, and notes from the
 * chosen input device show on the keyboard (and go on to the output while MIDI thru is on).
 */
public class MainActivity extends AppCompatActivity implements OnActionRequestListener,
        PianoView.OnKeyListener {

    /**
     * Tag for every log line written here; the tests look logs up by this simple class name.
     */
    private static final String TAG = MainActivity.class.getSimpleName();

    private ControlsFragment controls;
    private PianoView piano;
    private ScrollerView scroller;
    /**
     * Mirrors pref_analytics; code 0 reports are logged only while it is true, and code 17 updates
     * it as the setting changes.
     */
    private boolean analytics;
    private SharedPreferences preferences;
    /**
     * Null where the system offers no MIDI service; listDevices then lists nothing.
     */
    private MidiManager midi;
    /** The devices last listed by the output and the input dialog. */
    private List<MidiDeviceInfo> outputs = new ArrayList<>();
    /**
     * connect looks up a chosen index in these lists, so an index is only meaningful against the
     * listing it came from.
     */
    private List<MidiDeviceInfo> inputs = new ArrayList<>();
    /**
     * The output side opens the device's input port, because notes go into the synth. The input
     * side opens a device's output port, because notes come out of the controller.
     */
    private MidiDevice outputDevice;
    /**
     * Volatile because the receiver and onKey read it while connect replaces it from the main
     * looper.
     */
    private volatile MidiInputPort outputPort;
    private MidiDevice inputDevice;
    private MidiOutputPort inputPort;
    /**
     * Starts from pref_thru, is set by code 20 on the main thread, and is read in onSend.
     */
    private volatile boolean thru;

    /**
     * Scans each incoming buffer for note messages. The status byte's upper nibble gives the
     * message type whatever the channel, and 0x90 with velocity 0 counts as a note-off, so {0x90,
     * 64, 0} releases note 64.
     */
    private final MidiReceiver receiver = new MidiReceiver() {
        @Override
        public void onSend(byte[] msg, int offset, int count, long timestamp) throws IOException {
            // Read once, so a connect that clears the field cannot null it between the check and
            // the send.
            MidiInputPort port = outputPort;
            if (thru && port != null) {
                // The whole buffer is forwarded unchanged, before any note is shown.
                port.send(msg, offset, count, timestamp);
            }
            // Stops once fewer than three bytes remain from i, so a note message cut off at the
            // end is ignored. After a match, i also skips the two data bytes; other bytes are
            // stepped over one at a time.
            for (int i = offset; i + 2 < offset + count; i++) {
                int status = msg[i] & 0xF0;
                if (status == 0x90 || status == 0x80) {
                    int note = msg[i + 1] & 0x7F;
                    boolean on = status == 0x90 && msg[i + 2] != 0;
                    // Goes through post so that setNote runs on the view's UI thread rather than
                    // the one delivering MIDI.
                    piano.post(() -> piano.setNote(note, on));
                    i += 2;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        analytics = preferences.getBoolean("pref_analytics", false);
        thru = preferences.getBoolean("pref_thru", false);
        midi = (MidiManager) getSystemService(MIDI_SERVICE);
        piano = findViewById(R.id.piano);
        piano.setOnKeyListener(this);
        FragmentManager fragments = getSupportFragmentManager();
        controls = (ControlsFragment) fragments.findFragmentById(R.id.controls);
        // After recreation the fragment manager has already restored the controls, so a new one is
        // added only on first creation; otherwise two would share the container.
        if (controls == null) {
            controls = ControlsFragment.newInstance();
            fragments.beginTransaction().add(R.id.controls, controls).commit();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onActionRequest(String sender, Object data, int requestCode) {
        // Codes: 0 is a report, 2 the scroller view, 3 opens settings, 4 and 5 connect output or
        // input, and 12 and 13 list output or input devices. Code 15 reloads keyboard settings, 16
        // sets the scroll amount in octaves, 17 the analytics flag, and 20 thru; any other code is
        // ignored.
        switch (requestCode) {
            case 0:
                if (analytics) {
                    // A report is a pair logged as first: second, so (event, message) becomes
                    // "event: message".
                    Pair<String, String> report = (Pair<String, String>) data;
                    Log.w(TAG, report.first + ": " + report.second);
                }
                break;
            case 2:
                scroller = (ScrollerView) data;
                piano.setScroller(scroller);
                break;
            case 3:
                // Added to the back stack so that back pops the settings off the keyboard again.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.settings, SettingsFragment.newInstance())
                        .addToBackStack(null).commit();
                break;
            case 4:
            case 5:
                // data is the chosen index as text into the list built by code 12 or 13, and -1
                // closes the device; the code minus 4 gives type 0 for output and 1 for input.
                connect(requestCode - 4, Integer.parseInt((String) data));
                break;
            case 12:
            case 13:
                listDevices(requestCode - 12);
                break;
            case 15:
                // Posted: the changed setting is stored after its listener returns.
                piano.post(piano::loadSettings);
                break;
            case 16:
                // Each later scroll moves the highlight by this many octaves.
                scroller.setScrollAmount((Integer) data);
                break;
            case 17:
                analytics = (Boolean) data;
                break;
            case 20:
                thru = (Boolean) data;
                break;
            default:
                break;
        }
    }

    /** type 0: the devices that can be sent to, for the output dialog; 1: those that send. */
    private void listDevices(int type) {
        // Type 0 keeps devices with input ports, the ones notes can be sent into; type 1 keeps
        // those with output ports.
        List<MidiDeviceInfo> devices = new ArrayList<>();
        for (MidiDeviceInfo info : midi == null ? new MidiDeviceInfo[0] : midi.getDevices()) {
            if ((type == 0 ? info.getInputPortCount() : info.getOutputPortCount()) > 0) {
                devices.add(info);
            }
        }
        if (type == 0) {
            outputs = devices;
        } else {
            inputs = devices;
        }
        // Parallel arrays: the dialog shows names[i], and its value is that device's ID as text.
        String[] names = new String[devices.size()];
        String[] values = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = devices.get(i).getProperties().getString(MidiDeviceInfo.PROPERTY_NAME);
            values[i] = String.valueOf(devices.get(i).getId());
        }
        (type == 0 ? controls.midiOutputDialog : controls.midiInputDialog).setDeviceList(names, values);
    }

    /** Opens the listed device at index for type 0 (output) or 1 (input); -1 closes it. */
    private void connect(int type, int index) {
        // The key names the device's role: the output device receives our notes, and the input
        // device sends its notes to us.
        String key = type == 0 ? "pref_midi_receive" : "pref_midi_send";
        if (type == 0) {
            // Whatever was open for this type is closed first, so at most one device per type
            // stays connected, and choosing the same device again reopens it.
            close(outputPort, outputDevice);
            outputPort = null;
            outputDevice = null;
        } else {
            close(inputPort, inputDevice);
            inputPort = null;
            inputDevice = null;
        }
        if (index < 0) {
            // A closed side is stored as (none) and its button is unhighlighted; type + 1 selects
            // which button.
            preferences.edit().putString(key, "(none)").apply();
            controls.setMidiButtonHighlight(type + 1, false);
            return;
        }
        // Index into the list last built by listDevices for this type.
        MidiDeviceInfo info = (type == 0 ? outputs : inputs).get(index);
        // Opening is asynchronous and the callback runs on the main looper. A null device means
        // the open failed, which leaves the old preference in place and the button off.
        midi.openDevice(info, device -> {
            if (device == null) {
                return;
            }
            if (type == 0) {
                outputDevice = device;
                // Only port 0 is opened, so a device with several ports is used through its first.
                outputPort = device.openInputPort(0);
            } else {
                inputDevice = device;
                inputPort = device.openOutputPort(0);
                // From here on, bytes from the device reach the receiver.
                inputPort.connect(receiver);
            }
            // Only a successful open stores the device ID and lights the button.
            preferences.edit().putString(key, String.valueOf(info.getId())).apply();
            controls.setMidiButtonHighlight(type + 1, true);
        }, new Handler(Looper.getMainLooper()));
    }

    /**
     * Closes each argument in turn and skips nulls; a failure is logged and the rest are still
     * closed. Callers pass each port before its device.
     */
    private static void close(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (IOException e) {
                Log.w(TAG, e);
            }
        }
    }

    @Override
    protected void onDestroy() {
        close(outputPort, outputDevice, inputPort, inputDevice);
        super.onDestroy();
    }

    @Override
    public void onKey(int note, boolean pressed) {
        // The key shows as pressed even when no output is connected.
        piano.setNote(note, pressed);
        MidiInputPort port = outputPort;
        if (port != null) {
            // The status is 0x90 or 0x80 ORed with channel - 1, so channel 3 gives 0x92 when
            // pressed and 0x82 when released; velocity comes from the on or off knob.
            byte[] msg = {(byte) ((pressed ? 0x90 : 0x80) | (controls.getChannel() - 1)), (byte) note,
                    (byte) (pressed ? controls.getVelocityOnValue() : controls.getVelocityOffValue())};
            try {
                port.send(msg, 0, msg.length);
            } catch (IOException e) {
                Log.w(TAG, e);
            }
        }
    }
}
