/*
 * Draws a button's labels itself. The constructor reads the main text, sub text, two colours and a
 * left-align flag from the TwoTextButtonYesDial attributes. onDraw then paints them with two Paint
 * objects sized from the view height, and afterwards lets Button draw.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewDebug;
import android.widget.Button;

import com.speedvoiz.yesdial.R;

/**
 * Button that paints its own main text and optional smaller sub text, using colours, labels and
 * alignment read from its TwoTextButtonYesDial attributes.
 */
public class TwoTextButtonYesDial extends Button {
    /**
     * Created once in the constructor and reconfigured on every onDraw, so size, colour and
     * alignment follow the current height and pressed state.
     */
    private Paint textPaint;
    private Paint subTextPaint;
    private int textColor;
    private int subTextColor;
    private String text = null;
    private String subText = "";
    private boolean alignLeft;

    public TwoTextButtonYesDial(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Get custom attributes that are define in xml
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TwoTextButtonYesDial, 0, 0);
        try {
            text = a.getString(R.styleable.TwoTextButtonYesDial_text);
            // A missing main text becomes empty, so onDraw has a string to paint.
            if (text == null) {
                text = "";
            }
            // Sub text is also forced non-null, because onDraw uses its length to choose between
            // the one-line and two-line layout.
            subText = a.getString(R.styleable.TwoTextButtonYesDial_subText);
            if (subText == null) {
                subText = "";
            }
            // Both colours default to white when the attribute is absent.
            textColor = a.getColor(R.styleable.TwoTextButtonYesDial_textColor, Color.WHITE);
            subTextColor = a.getColor(R.styleable.TwoTextButtonYesDial_subTextColor, Color.WHITE);
            alignLeft = a.getBoolean(R.styleable.TwoTextButtonYesDial_alignLeft, false);
        } finally {
            // Recycled in finally so the TypedArray is released even if reading an attribute
            // throws.
            a.recycle();
        }

        textPaint = new Paint();
        subTextPaint = new Paint();
    }

    @Override
    @ViewDebug.CapturedViewProperty
    public CharSequence getText() {
        return text;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setColor(textColor);
        // Sizes scale with the view height: a button 100 px tall gets 50 px main text and 18 px
        // sub text.
        textPaint.setTextSize(getHeight() * 0.5f);

        subTextPaint.setAntiAlias(true);
        subTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        subTextPaint.setColor(subTextColor);
        subTextPaint.setTextSize(getHeight() * 0.18f);

        // The pressed state overrides both configured colours with white.
        if (isPressed()) {
            textPaint.setColor(Color.WHITE);
            subTextPaint.setColor(Color.WHITE);
        }

        if (!alignLeft) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            subTextPaint.setTextAlign(Paint.Align.CENTER);
            if (subText.length() != 0) {
                // CENTER alignment at x = width/2 centres the text, using integer division, so
                // width 101 gives 50. Baselines sit at 60% and 84% of the height, which is 60 and
                // 84 for height 100.
                canvas.drawText(text, getWidth() / 2, (float) (getHeight() * 0.6d), textPaint);
                canvas.drawText(subText, getWidth() / 2, (float) (getHeight() * 0.84d), subTextPaint);
            } else
                //Draw that text inside the canvas, with the attributes defined by our textpaint
                canvas.drawText(text, getWidth() / 2, (float) (getHeight() * 0.6d), textPaint);
        } else {
            textPaint.setTextAlign(Paint.Align.LEFT);
            subTextPaint.setTextAlign(Paint.Align.LEFT);
            if (subText.length() != 0) {
                // In left mode both texts share the baseline at 67% of the height. The main text
                // starts at 20% of the width and the sub text at 45%, so width 200 gives 40 and
                // 90.
                canvas.drawText(text, getWidth() * 0.2f, getHeight() * 0.67f, textPaint);
                canvas.drawText(subText, getWidth() * 0.45f, getHeight() * 0.67f, subTextPaint);
            } else
                canvas.drawText(text, getWidth() * 0.2f, getHeight() * 0.67f, textPaint);
        }
        // Called last, so whatever Button draws lands on top of the custom text.
        super.onDraw(canvas);
    }

}
