package com.garrivio.keyboard.external;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garrivio.keyboard.R;

/**
 * A round knob between knobMin and knobMax: dragging up or right turns it up, down or left turns
 * it down, a whole drag across the knob's height sweeping half of the range. It draws its
 * rounded value.
 */
public class KnobView extends View {

    private final float min;
    private final float max;
    private double value;
    private float lastX;
    private float lastY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public KnobView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.KnobView);
        min = a.getFloat(R.styleable.KnobView_knobMin, 0);
        max = a.getFloat(R.styleable.KnobView_knobMax, 127);
        a.recycle();
        value = min;
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = Math.max(min, Math.min(max, value));
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float moved = event.getX() - lastX + lastY - event.getY();
            setValue(value + moved * (max - min) / (2 * getHeight()));
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = Math.min(cx, cy) - 2;
        paint.setColor(0xFF455A64);
        canvas.drawCircle(cx, cy, r, paint);
        // The pointer sweeps 270 degrees, from down-left at min to down-right at max.
        double angle = Math.toRadians(135 + 270 * (value - min) / (max - min));
        paint.setColor(0xFF40C4FF);
        paint.setStrokeWidth(r / 5);
        canvas.drawLine(cx + (float) Math.cos(angle) * r * 0.6f, cy + (float) Math.sin(angle) * r * 0.6f,
                cx + (float) Math.cos(angle) * r, cy + (float) Math.sin(angle) * r, paint);
        paint.setColor(0xFFFFFFFF);
        paint.setTextSize(r * 0.7f);
        canvas.drawText(String.valueOf(Math.round(value)), cx, cy + r * 0.25f, paint);
    }
}
