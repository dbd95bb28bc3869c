/*
 * Robolectric tests that drive MainActivity through its views, fragments and preferences. They
 * cover scrolling, knobs, settings, analytics logs, and MIDI output, input and thru against
 * FakeMidi's test synth and controller. Each test starts from a fully set-up activity, and the
 * helpers run the main looper after every action so that posted work, such as keyboard updates and
 * device-open callbacks, is finished before assertions. The assertions treat FakeMidi.synthBytes
 * as a running total of what the synth received within a test.
 */
package com.garrivio.keyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import com.garrivio.keyboard.external.KnobView;
import com.garrivio.keyboard.stubs.FakeMidi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * One octave as a highlight ratio: 7 of 52 white keys.
     */
    static final float OCTAVE = 7f / 52;
    ActivityController<MainActivity> controller;

    @Before
    public void start() {
        // setup runs create, start and resume; idle then runs what they posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
    }

    static void idle() {
        // Runs the tasks queued on the main looper, such as posted setNote calls and openDevice
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T extends View> T view(int id) {
        return controller.get().findViewById(id);
    }

    /**
     * Clicks and then idles, so the transactions and requests the click triggers are finished.
     */
    void click(int id) {
        view(id).performClick();
        idle();
    }

    ControlsFragment controls() {
        return (ControlsFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.controls);
    }

    float highlight() {
        return this.<ScrollerView>view(R.id.pianoScroller).getHighlightCenteredPositionRatio();
    }

    SettingsFragment openSettings() {
        click(R.id.imageButton_settings);
        return (SettingsFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /** As the preference's own dialog or switch does. */
    static void change(SettingsFragment settings, String key, Object value) {
        Preference preference = settings.findPreference(key);
        // A listener that rejects the value leaves the preference unchanged.
        if (preference.callChangeListener(value)) {
            if (preference instanceof ListPreference) {
                ((ListPreference) preference).setValue((String) value);
            } else {
                ((TwoStatePreference) preference).setChecked((Boolean) value);
            }
        }
        idle();
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event at (x, y) with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle();
    }

    @Test
    public void opensWithControlsAndKeyboard() {
        assertTrue(view(R.id.pianoScroller).isShown());
        assertTrue(view(R.id.piano).isShown());
        // The knobs start at velocity 100 for both on and off, and at channel 1.
        assertEquals(100, controls().getVelocityOnValue());
        assertEquals(100, controls().getVelocityOffValue());
        assertEquals(1, controls().getChannel());
    }

    @Test
    public void scrollButtonsMoveHighlightAndKeyboardBySetting() {
        PianoView piano = view(R.id.piano);
        float start = highlight();
        click(R.id.imageButton_scroll_right);
        // One click moves one octave by default, and the keyboard follows exactly.
        assertEquals(start + OCTAVE, highlight(), 1e-4);
        assertEquals(highlight(), piano.center, 0);
        click(R.id.imageButton_scroll_left);
        assertEquals(start, piano.center, 1e-4);

        change(openSettings(), "pref_scroll", "2");
        // Back pops the settings before the controls are clicked again.
        controller.get().onBackPressed();
        idle();
        click(R.id.imageButton_scroll_right);
        // With pref_scroll at 2, each click moves two octaves.
        assertEquals(start + 2 * OCTAVE, piano.center, 1e-4);
    }

    @Test
    public void knobsTurnRoundAndKeepTheirValues() {
        KnobView knob = view(R.id.knobView_velocity_on);
        float h = knob.getHeight();
        touch(knob, MotionEvent.ACTION_DOWN, h / 2, h / 2);
        touch(knob, MotionEvent.ACTION_MOVE, h / 2, h * 0.4f);
        // up a tenth of the height: a twentieth of the range, 6.35
        assertEquals(106.35, knob.getValue(), 1e-3);
        // The controls report the rounded knob value: 106.35 becomes 106.
        assertEquals(106, controls().getVelocityOnValue());
        this.<KnobView>view(R.id.knobView_velocity_off).setValue(9.5);
        this.<KnobView>view(R.id.knobView_channel).setValue(20);
        // 9.5 rounds up to 10, and 20 lies above the channel range, so 16 is expected back.
        assertEquals(10, controls().getVelocityOffValue());
        assertEquals(16, controls().getChannel());

        // Destroying and building a new activity checks that the knob values come back.
        controller.pause().stop().destroy();
        start();
        assertEquals(106, controls().getVelocityOnValue());
        assertEquals(10, controls().getVelocityOffValue());
        assertEquals(16, controls().getChannel());
    }

    @Test
    public void highlightKeptAcrossPauseAndRecreate() {
        click(R.id.imageButton_scroll_right);
        float moved = highlight();
        // Neither pause and resume nor recreation may move the highlight or the keyboard.
        controller.pause().resume();
        idle();
        assertEquals(moved, highlight(), 0);
        controller.recreate();
        idle();
        assertEquals(moved, highlight(), 0);
        assertEquals(moved, this.<PianoView>view(R.id.piano).center, 0);
    }

    @Test
    public void settingsButtonOpensSettingsAndBackClosesThem() {
        assertTrue(openSettings().getView().isShown());
        controller.get().onBackPressed();
        idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentById(R.id.settings));
    }

    @Test
    public void displaySettingsRedrawTheKeyboard() {
        PianoView piano = view(R.id.piano);
        SettingsFragment settings = openSettings();
        ListPreference numbering = settings.findPreference("pref_numbering");
        // Defaults of root labels, letter names and numbering 4 give C4 for note 60.
        assertEquals("C4", piano.label(60));
        assertTrue(numbering.getSummary().toString().endsWith("C4"));

        change(settings, "pref_width", "60");
        // Width is stored in dp, so the view scales it by density.
        assertEquals(60 * piano.getResources().getDisplayMetrics().density, piano.keyWidth, 1e-3);
        change(settings, "pref_notation", "solfege");
        assertEquals("Do 4", piano.label(60));
        assertTrue(numbering.getSummary().toString().endsWith("Do 4"));
        assertTrue(numbering.getDialogTitle().toString().contains("Do"));
        assertEquals("Do 4 (standard)", numbering.getEntries()[1].toString());
        change(settings, "pref_numbering", "3");
        assertEquals("Do 3", piano.label(60));
        // Labels are still root-only, so D (62) has none.
        assertNull(piano.label(62));
        change(settings, "pref_colors", true);
        assertTrue(piano.colors);

        change(settings, "pref_labels", "all");
        assertEquals("Re 3", piano.label(62));
        change(settings, "pref_labels", "disabled");
        assertNull(piano.label(60));
        // With labels disabled, the settings that only shape labels are disabled as well.
        for (String key : new String[] {"pref_colors", "pref_numbering", "pref_notation"}) {
            assertFalse(settings.findPreference(key).isEnabled());
        }
    }

    @Test
    public void privacyPolicyOpensBrowserOrReportsFailure() {
        SettingsFragment settings = openSettings();
        change(settings, "pref_analytics", true);
        Preference privacy = settings.findPreference("pref_privacy");
        privacy.performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(controller.get().getString(R.string.privacy_policy_url), intent.getDataString());

        // From here on, starting an activity with no handler fails, which takes the toast-and-log
        // path.
        shadowOf(controller.get().getApplication()).checkActivities(true);
        privacy.performClick();
        assertEquals(controller.get().getString(R.string.toast_browser_error), ShadowToast.getTextOfLatestToast());
        // Analytics was turned on above, so the failure report is logged.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").get(0).msg.startsWith("ds_openPrivacyPolicy"));
    }

    @Test
    public void analyticsSettingTurnsReportsOnAndOff() {
        MainActivity activity = controller.get();
        activity.onActionRequest("test", android.util.Pair.create("event", "message"), 0);
        // Analytics is off by default, so nothing is logged.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").isEmpty());
        SettingsFragment settings = openSettings();
        change(settings, "pref_analytics", true);
        activity.onActionRequest("test", android.util.Pair.create("event", "message"), 0);
        assertEquals("event: message", ShadowLog.getLogsForTag("MainActivity").get(0).msg);
        change(settings, "pref_analytics", false);
        activity.onActionRequest("test", android.util.Pair.create("event", "message"), 0);
        // Still one entry: the third report came after analytics was turned off.
        assertEquals(1, ShadowLog.getLogsForTag("MainActivity").size());
    }

    AlertDialog openDialog(int buttonId) {
        click(buttonId);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Chooses the radio button for index (-1: none) and presses OK, or Cancel. */
    void choose(int buttonId, String name, int index, boolean ok) {
        AlertDialog dialog = openDialog(buttonId);
        // Radio IDs are taken as consecutive from radioButton_devices_0, which is None, so index
        // -1 picks None and index 0 the first device.
        RadioButton radio = dialog.findViewById(R.id.radioButton_devices_0 + index + 1);
        assertEquals(name, radio.getText().toString());
        radio.performClick();
        dialog.getButton(ok ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    String stored(String key) {
        return PreferenceManager.getDefaultSharedPreferences(controller.get()).getString(key, null);
    }

    byte[] playKey() {
        // (10, 100) lands near the left of the visible keys; which note that is depends on the
        // scroll.
        touch(view(R.id.piano), MotionEvent.ACTION_DOWN, 10, 100);
        touch(view(R.id.piano), MotionEvent.ACTION_UP, 10, 100);
        return FakeMidi.synthBytes();
    }

    @Test
    public void outputDialogConnectsDeviceThatGetsPlayedNotes() {
        this.<KnobView>view(R.id.knobView_velocity_on).setValue(90);
        this.<KnobView>view(R.id.knobView_velocity_off).setValue(40);
        this.<KnobView>view(R.id.knobView_channel).setValue(3);
        choose(R.id.imageButton_midi_output, "Test Synth", 0, true);
        // Alpha 1 marks the highlighted output button.
        assertEquals(1f, view(R.id.imageButton_midi_output).getAlpha(), 0);
        assertEquals("1", stored("pref_midi_receive"));
        PianoView piano = view(R.id.piano);
        touch(piano, MotionEvent.ACTION_DOWN, 10, 100);
        int note = FakeMidi.synthBytes()[1];
        assertTrue(piano.isNotePressed(note));
        touch(piano, MotionEvent.ACTION_UP, 10, 100);
        assertFalse(piano.isNotePressed(note));
        // Channel 3 sets the low nibble to 2: 0x92 with velocity 90, then 0x82 with velocity 40.
        assertArrayEquals(new byte[] {(byte) 0x92, (byte) note, 90, (byte) 0x82, (byte) note, 40},
                FakeMidi.synthBytes());

        choose(R.id.imageButton_midi_output, "None", -1, false);
        assertEquals("1", stored("pref_midi_receive"));
        // Cancel keeps the connection and the stored ID, so one more press adds six bytes, making
        // twelve.
        assertEquals(12, playKey().length);
    }

    @Test
    public void onlyOneMidiDialogAtATime() {
        AlertDialog output = openDialog(R.id.imageButton_midi_output);
        click(R.id.imageButton_midi_input);
        // Pressing the other MIDI button while a dialog shows opens nothing new.
        assertEquals(output, ShadowDialog.getLatestDialog());
        output.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(openDialog(R.id.imageButton_midi_input).isShowing());
    }

    @Test
    public void storedDeviceNoLongerListedFallsBackToNone() {
        choose(R.id.imageButton_midi_output, "Test Synth", 0, true);
        // Stores an ID that is not among the listed devices before the dialog opens.
        PreferenceManager.getDefaultSharedPreferences(controller.get()).edit()
                .putString("pref_midi_receive", "7").apply();
        RadioGroup group = openDialog(R.id.imageButton_midi_output).findViewById(R.id.radioGroup_devices);
        idle();
        // The dialog falls back to None, which clears the stored ID, dims the button and closes
        // the output, so playing sends nothing.
        assertEquals(R.id.radioButton_devices_0, group.getCheckedRadioButtonId());
        assertEquals("(none)", stored("pref_midi_receive"));
        assertEquals(0.5f, view(R.id.imageButton_midi_output).getAlpha(), 0);
        assertEquals(0, playKey().length);
    }

    @Test
    public void inputDialogConnectsDeviceWhoseNotesShow() throws Exception {
        choose(R.id.imageButton_midi_input, "Test Controller", 0, true);
        // The controller's ID, 2, is stored under pref_midi_send.
        assertEquals("2", stored("pref_midi_send"));
        PianoView piano = view(R.id.piano);
        FakeMidi.controllerSend(new byte[] {(byte) 0x90, 64, 100});
        // Idle runs the setNote that the receiver posted.
        idle();
        assertTrue(piano.isNotePressed(64));
        FakeMidi.controllerSend(new byte[] {(byte) 0x80, 64, 0});
        idle();
        assertFalse(piano.isNotePressed(64));
    }

    @Test
    public void thruPassesInputToOutputWhileOn() throws Exception {
        choose(R.id.imageButton_midi_output, "Test Synth", 0, true);
        choose(R.id.imageButton_midi_input, "Test Controller", 0, true);
        byte[] note = {(byte) 0x90, 60, 100};
        FakeMidi.controllerSend(note);
        // Thru is off by default, so nothing reaches the synth.
        assertEquals(0, FakeMidi.synthBytes().length);
        SettingsFragment settings = openSettings();
        change(settings, "pref_thru", true);
        FakeMidi.controllerSend(note);
        // Checked without idle, because thru forwards inside onSend rather than in a posted task.
        assertArrayEquals(note, FakeMidi.synthBytes());
        change(settings, "pref_thru", false);
        FakeMidi.controllerSend(note);
        // Still three bytes: the last message was not forwarded.
        assertEquals(3, FakeMidi.synthBytes().length);
    }
}
