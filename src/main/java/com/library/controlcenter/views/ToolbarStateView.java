/*
 * Draws a filled circle behind the icon, in one colour for on and another for off, with the icon
 * tinted white on top. setState changes the colour, the selected state and the stored flag
 * together.
 */
package com.library.controlcenter.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Round on/off toggle of the control center (Wi-Fi, Bluetooth, airplane, auto brightness): a
 * coloured circle when on, a dark one when off, its icon on top.
 */
public class ToolbarStateView extends AppCompatImageView {

    private static final int COLOR_ON = 0xff2f80ed;
    private static final int COLOR_OFF = 0x82000000;

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean state;

    public ToolbarStateView(Context context) {
        this(context, null);
    }

    public ToolbarStateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToolbarStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        circlePaint.setStyle(Paint.Style.FILL);
        // The toggle starts in the off colour until setState is called.
        circlePaint.setColor(COLOR_OFF);
        setColorFilter(Color.WHITE);
    }

    public void setState(boolean state) {
        this.state = state;
        // Mirroring the state as selected lets state-list drawables and colours follow the toggle.
        setSelected(state);
        circlePaint.setColor(state ? COLOR_ON : COLOR_OFF);
        invalidate();
    }

    public boolean getState() {
        return state;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The circle's radius is half the shorter side, and it is centred. It is drawn before
        // super.onDraw so the icon sits on top.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, circlePaint);
        super.onDraw(canvas);
    }
}
