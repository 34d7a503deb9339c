/*
 * Fills the bounds with the builder's colour and centres the text; an unset font size keeps
 * Paint's default here, whereas the library uses half the smaller side of the bounds.
 */
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.util.Locale;

/**
 * Stand-in for the TextDrawable library (com.amulyakhare.textdrawable, not served by Maven
 * Central): a rectangle of one colour with a text (here a font glyph) drawn in its centre, built
 * through the builder calls the app makes. Written from the app's calls, not from the library's code.
 */
public class TextDrawable extends Drawable {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;

    private TextDrawable(Builder b, String text, int color) {
        this.text = b.toUpperCase ? text.toUpperCase(Locale.getDefault()) : text;
        textPaint.setColor(b.textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        if (b.fontSize > 0)
            textPaint.setTextSize(b.fontSize);
        if (b.font != null)
            textPaint.setTypeface(b.font);
        backPaint.setColor(color);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        canvas.drawRect(r, backPaint);
        float y = r.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, r.centerX(), y, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        // The library returns the builder's width here (-1 when unset), not the measured text.
        return (int) Math.ceil(textPaint.measureText(text));
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) Math.ceil(textPaint.getFontSpacing());
    }

    @Override
    public void setAlpha(int alpha) {
        textPaint.setAlpha(alpha);
        backPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        textPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {
        private int textColor;
        private int fontSize = -1;
        private boolean toUpperCase;
        private Typeface font;

        public Builder beginConfig() {
            return this;
        }

        public Builder textColor(int color) {
            textColor = color;
            return this;
        }

        public Builder fontSize(int size) {
            fontSize = size;
            return this;
        }

        public Builder toUpperCase() {
            toUpperCase = true;
            return this;
        }

        public Builder useFont(Typeface font) {
            this.font = font;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public TextDrawable buildRect(String text, int color) {
            return new TextDrawable(this, text, color);
        }
    }
}
