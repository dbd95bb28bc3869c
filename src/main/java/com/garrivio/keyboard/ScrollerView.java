/*
 * Draws all 88 keys scaled to the view width and, once a centre is known, a half-transparent
 * accent rectangle over the part that the keyboard shows. The highlight's centre and width are
 * ratios of the whole keyboard set from PianoView, and every centre change is clamped so the
 * highlight stays inside. Scrolling moves the centre by whole octaves of seven white keys and,
 * when asked, makes the joined keyboard follow.
 */
package com.garrivio.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The piano's 88 keys drawn small, with a highlight over the part that the keyboard shows. The
 * highlight's centre is a ratio of the width, -1 while not known.
 */
public class ScrollerView extends View {

    /**
     * Scrolling and drawing skip the highlight while this is -1.
     */
    private float highlightCenteredPositionRatio = -1;
    /**
     * Visible keyboard width over the whole keyboard width; anything above 1 is treated as 1.
     */
    private float highlightWidthRatio;
    private int scrollAmount = 1;
    /**
     * Set by PianoView.setScroller, and follow is called on it after a scroll that follows.
     */
    PianoView piano;
    private final Paint paint = new Paint();

    public ScrollerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getHighlightCenteredPositionRatio() {
        return highlightCenteredPositionRatio;
    }

    /** Keeps the highlight inside the range; -1 or below stays as it is. */
    public void setHighlightCenteredPositionRatio(float ratio) {
        // Clamps to [half, 1 - half]: a width ratio of 0.3 keeps the centre between 0.15 and 0.85.
        float half = Math.min(highlightWidthRatio, 1) / 2;
        highlightCenteredPositionRatio = ratio <= -1 ? ratio : Math.max(half, Math.min(1 - half, ratio));
        invalidate();
    }

    void setHighlightWidthRatio(float ratio) {
        highlightWidthRatio = ratio;
        // Reclamps the current centre to the new width.
        setHighlightCenteredPositionRatio(highlightCenteredPositionRatio);
    }

    /** @param octaves how far each scroll moves the highlight */
    public void setScrollAmount(int octaves) {
        scrollAmount = octaves;
    }

    /** @param follow whether the keyboard moves with the highlight */
    public void scrollLeft(boolean follow) {
        scroll(-scrollAmount, follow);
    }

    public void scrollRight(boolean follow) {
        scroll(scrollAmount, follow);
    }

    private void scroll(int octaves, boolean follow) {
        if (highlightCenteredPositionRatio > -1) {
            // One octave is 7 of 52 white keys, about 0.135 of the width.
            setHighlightCenteredPositionRatio(highlightCenteredPositionRatio + octaves * 7f / PianoView.WHITE_KEYS);
            if (follow && piano != null) {
                piano.follow();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each of the 52 white keys gets an equal share of the width.
        float keyWidth = getWidth() / (float) PianoView.WHITE_KEYS;
        float height = getHeight();
        for (int black = 0; black < 2; black++) {
            for (int note = PianoView.LOWEST; note <= PianoView.HIGHEST; note++) {
                float x = PianoView.whiteIndex(note) * keyWidth;
                if (PianoView.isBlack(note) != (black == 1)) {
                    continue;
                }
                paint.setColor(black == 1 ? 0xFF000000 : 0xFFFFFFFF);
                if (black == 1) {
                    canvas.drawRect(x - keyWidth / 3, 0, x + keyWidth / 3, height * 0.6f, paint);
                } else {
                    canvas.drawRect(x + 1, 0, x + keyWidth - 1, height, paint);
                }
            }
        }
        if (highlightCenteredPositionRatio > -1) {
            // The accent colour with its alpha replaced by 0x80, about half transparent.
            paint.setColor(getResources().getColor(R.color.colorAccent, null) & 0x80FFFFFF);
            float half = Math.min(highlightWidthRatio, 1) / 2;
            canvas.drawRect((highlightCenteredPositionRatio - half) * getWidth(), 0,
                    (highlightCenteredPositionRatio + half) * getWidth(), height, paint);
        }
    }
}
