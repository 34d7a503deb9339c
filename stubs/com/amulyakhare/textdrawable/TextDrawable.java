package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for TextDrawable (com.amulyakhare:textdrawable, not served by Maven Central): a rectangle of
 * one colour with a text (e.g. an icon-font glyph) centred on it, configured through a builder.
 */
public class TextDrawable extends Drawable {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backPaint = new Paint();
    private final String text;

    private TextDrawable(Builder b, String text, int color) {
        this.text = b.upperCase ? text.toUpperCase() : text;
        textPaint.setColor(b.textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        if (b.fontSize > 0)
            textPaint.setTextSize(b.fontSize);
        if (b.font != null)
            textPaint.setTypeface(b.font);
        backPaint.setColor(color);
    }

    public String getText() {
        return text;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        canvas.drawRect(r, backPaint);
        float y = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, r.exactCenterX(), y, textPaint);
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
        private int textColor = 0xFFFFFFFF;
        private int fontSize = -1;
        private boolean upperCase;
        private Typeface font;

        public Builder beginConfig() {
            return this;
        }

        public Builder endConfig() {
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
            upperCase = true;
            return this;
        }

        public Builder useFont(Typeface typeface) {
            font = typeface;
            return this;
        }

        public TextDrawable buildRect(String text, int color) {
            return new TextDrawable(this, text, color);
        }
    }
}
