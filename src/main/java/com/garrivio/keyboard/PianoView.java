/*
 * Draws MIDI notes 21 to 108 as 52 white keys with black keys on their boundaries, scrolled so
 * that the ratio center sits mid-view without passing either end, and maps touches back to notes.
 * loadSettings reads the key width in density-scaled pixels, labels, notation, octave numbering
 * and label colours. A joined ScrollerView receives the visible width as a ratio and supplies the
 * centre through follow. Touches only go to the listener, and MainActivity's listener calls
 * setNote back; pressed state is kept per MIDI number.
 */
package com.garrivio.keyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import androidx.preference.PreferenceManager;

/**
 * The piano keyboard, MIDI notes 21 to 108, showing the part that the joined scroller highlights.
 * Key width, labels, notation, numbering and colours come from the settings. Touched keys go to
 * the listener; keys show as pressed through setNote.
 */
public class PianoView extends View {

    public interface OnKeyListener {
        void onKey(int note, boolean pressed);
    }

    static final int LOWEST = 21;
    static final int HIGHEST = 108;
    /**
     * Count of white keys from 21 to 108; whiteIndex runs from 0 to 51 over them.
     */
    static final int WHITE_KEYS = 52;
    /** White keys below each pitch class, C to B. */
    private static final int[] WHITES_BELOW = {0, 1, 1, 2, 2, 3, 4, 4, 5, 5, 6, 6};
    private static final String[] LETTERS = {"C", "D", "E", "F", "G", "A", "B"};
    private static final String[] SOLFEGE = {"Do", "Re", "Mi", "Fa", "Sol", "La", "Si"};
    /**
     * Label colours, one per white letter, picked by the same white-key count that picks the
     * letter.
     */
    private static final int[] COLORS = {0xFFD32F2F, 0xFFEF6C00, 0xFFF9A825, 0xFF388E3C, 0xFF0097A7,
            0xFF303F9F, 0xFF7B1FA2};

    /**
     * Pixels per white key: the pref_width value times the display density.
     */
    float keyWidth;
    String labels;
    String notation;
    /**
     * Octave number given to notes 60 to 71; label computes note / 12 - 5 + numbering.
     */
    int numbering;
    boolean colors;
    /** The centre of the part shown, as a ratio of the whole keyboard: middle C until joined. */
    float center = (whiteIndex(60) + 0.5f) / WHITE_KEYS;
    /**
     * Indexed by MIDI note, so any note from 0 to 127 fits, although only 21 to 108 are drawn.
     */
    private final boolean[] pressed = new boolean[128];
    /**
     * Maps each touching pointer to the note it pressed, so lifting the pointer releases that note
     * even after it has moved.
     */
    private final SparseIntArray pointerNotes = new SparseIntArray();
    private ScrollerView scroller;
    private OnKeyListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PianoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        loadSettings();
    }

    static boolean isBlack(int note) {
        // Bit n of 0x54A is set when pitch class n is black; note % 12 picks the bit.
        return (0x54A >> (note % 12) & 1) == 1;
    }

    /** The white keys below this note from A0: a black key stands on the left edge of that one. */
    static int whiteIndex(int note) {
        // Example: 21 gives 7 + 5 - 12 = 0, 60 gives 35 + 0 - 12 = 23, and 108 gives 63 - 12 = 51.
        // Black note 22 gives 1, the edge between whites 0 and 1.
        return note / 12 * 7 + WHITES_BELOW[note % 12] - 12;
    }

    public void setOnKeyListener(OnKeyListener listener) {
        this.listener = listener;
    }

    public void loadSettings() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The width is stored as text in dp and scaled here to pixels.
        keyWidth = getResources().getDisplayMetrics().density
                * Integer.parseInt(preferences.getString("pref_width", "44"));
        labels = preferences.getString("pref_labels", "root");
        notation = preferences.getString("pref_notation", "default");
        numbering = Integer.parseInt(preferences.getString("pref_numbering", "4"));
        colors = preferences.getBoolean("pref_colors", false);
        // The highlight's width depends on keyWidth, so the scroller is updated too.
        updateScroller();
    }

    /** Shows the part that the scroller highlights, from now on. */
    public void setScroller(ScrollerView scroller) {
        this.scroller = scroller;
        scroller.piano = this;
        // A ratio of -1 or below means the scroller has no position yet, so it takes the
        // keyboard's. Otherwise the keyboard adopts the scroller's centre through updateScroller.
        if (scroller.getHighlightCenteredPositionRatio() <= -1) {
            scroller.setHighlightCenteredPositionRatio(center);
        }
        updateScroller();
    }

    void follow() {
        // Copies the scroller's already clamped centre.
        center = scroller.getHighlightCenteredPositionRatio();
        invalidate();
    }

    private void updateScroller() {
        if (scroller != null) {
            // Width is 0 before layout, and onSizeChanged calls this again once it is known.
            // Example: a 1040 px view with 40 px keys covers 2080 px of keyboard, giving a ratio
            // of 0.5.
            if (getWidth() > 0) {
                scroller.setHighlightWidthRatio(getWidth() / (keyWidth * WHITE_KEYS));
            }
            // The width change may have clamped the scroller's centre, so the keyboard copies it
            // back.
            follow();
        }
        invalidate();
    }

    public void setNote(int note, boolean on) {
        pressed[note] = on;
        invalidate();
    }

    public boolean isNotePressed(int note) {
        return pressed[note];
    }

    /** The label drawn on a key, or null. */
    String label(int note) {
        // With root, only C notes (note % 12 == 0) are named; disabled names none, and black keys
        // never get a label.
        if (isBlack(note) || labels.equals("disabled") || (labels.equals("root") && note % 12 != 0)) {
            return null;
        }
        boolean solfege = notation.equals("solfege");
        // WHITES_BELOW gives a white note's letter index: E, 64 % 12 = 4, gives 2.
        String name = (solfege ? SOLFEGE : LETTERS)[WHITES_BELOW[note % 12]];
        // Octave example: 60 with numbering 4 gives 60 / 12 - 5 + 4 = 4, so C4, or Do 4 with a
        // space in solfege.
        return name + (solfege ? " " : "") + (note / 12 - 5 + numbering);
    }

    private float offset() {
        float total = keyWidth * WHITE_KEYS;
        // Left edge of the view in keyboard pixels. It centres on center * total but is clamped so
        // that neither end scrolls past; a keyboard narrower than the view stays at 0.
        return Math.max(0, Math.min(total - getWidth(), center * total - getWidth() / 2f));
    }

    private int keyAt(float x, float y) {
        // Black keys are tried first because they cover the upper 60% of the whites; each spans
        // 0.3 key widths on either side of its boundary.
        x += offset();
        for (int note = LOWEST; note <= HIGHEST; note++) {
            if (isBlack(note) && y < getHeight() * 0.6f
                    && Math.abs(x - whiteIndex(note) * keyWidth) < keyWidth * 0.3f) {
                return note;
            }
        }
        for (int note = LOWEST; note <= HIGHEST; note++) {
            // A white key matches when its index equals the key slot that contains x; past the
            // last key nothing matches and -1 is returned.
            if (!isBlack(note) && whiteIndex(note) == (int) (x / keyWidth)) {
                return note;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = event.getActionIndex();
        int id = event.getPointerId(index);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                int note = keyAt(event.getX(index), event.getY(index));
                // Misses return -1 and are ignored. Moves are not handled, so a sliding finger
                // keeps its first note.
                if (note > 0) {
                    pointerNotes.put(id, note);
                    listener.onKey(note, true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a pointer that pressed a note releases one, and cancel releases it too.
                if (pointerNotes.indexOfKey(id) >= 0) {
                    listener.onKey(pointerNotes.get(id), false);
                    pointerNotes.delete(id);
                }
                break;
        }
        // Always consumes the event, so later pointers and the final up keep arriving.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
        // Resizes the highlight for the new view width.
        updateScroller();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = -offset();
        float height = getHeight();
        paint.setTextSize(keyWidth * 0.4f);
        // Two passes, whites and then blacks, so black keys are painted over the whites they
        // overlap.
        for (int black = 0; black < 2; black++) {
            for (int note = LOWEST; note <= HIGHEST; note++) {
                if (isBlack(note) != (black == 1)) {
                    continue;
                }
                float x = left + whiteIndex(note) * keyWidth;
                if (black == 1) {
                    paint.setColor(pressed[note] ? 0xFF0277BD : 0xFF202020);
                    canvas.drawRect(x - keyWidth * 0.3f, 0, x + keyWidth * 0.3f, height * 0.6f, paint);
                    continue;
                }
                paint.setColor(pressed[note] ? 0xFF40C4FF : 0xFFFFFFFF);
                // A one-pixel inset on each side leaves a gap between white keys.
                canvas.drawRect(x + 1, 0, x + keyWidth - 1, height, paint);
                String label = label(note);
                if (label != null) {
                    // With colours on, each letter has its own colour; otherwise labels are grey.
                    paint.setColor(colors ? COLORS[WHITES_BELOW[note % 12]] : 0xFF424242);
                    canvas.drawText(label, x + keyWidth / 2, height - keyWidth * 0.4f, paint);
                }
            }
        }
    }
}
