/*
 * Draws a single badge: a filled rounded rectangle in the builder's colour with the text centred
 * in white bold. All sizes are fixed in the constructor from the system display density, so the
 * intrinsic width and height never change for the drawable's life, and draw only fills whatever
 * bounds the view assigns. Alpha and colour filter changes go to both paints and request a redraw.
 */
package swipe.android.titanHst.utils;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * A badge: the text in white on a filled circle, or on a pill when the text is wider than the
 * circle. Built with {@link Builder}; its intrinsic size follows the text.
 */
public class TitanBadgeDrawable extends Drawable {

    /**
     * Sizes in dp, scaled by density. The height is the circle's diameter and also the smallest
     * width; the padding is added on each side of the text.
     */
    private static final float HEIGHT_DP = 18f;
    private static final float TEXT_SIZE_DP = 11f;
    private static final float PADDING_DP = 5f;

    private final String text;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int height;
    private final int width;

    private TitanBadgeDrawable(Builder builder) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        // Null text becomes empty, which gives a plain circle with no text: the width is then
        // max(height, 2 * padding), which is the height.
        this.text = builder.text == null ? "" : builder.text;

        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(builder.badgeColor);

        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(TEXT_SIZE_DP * density);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);

        height = Math.round(HEIGHT_DP * density);
        // Text width plus padding on both sides. At density 2, text measuring 40 px gives 40 + 20
        // = 60, wider than the 36 px height, so the badge is a pill. Text measuring 12 px gives
        // 32, so the width stays 36 and the badge is a circle.
        int textWidth = Math.round(textPaint.measureText(text) + 2 * PADDING_DP * density);
        width = Math.max(height, textWidth);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        RectF rect = new RectF(bounds);
        // Half the shorter side rounds the ends fully: 60 by 36 bounds give radius 18, and square
        // bounds give a circle.
        float radius = Math.min(rect.width(), rect.height()) / 2f;
        canvas.drawRoundRect(rect, radius, radius, backgroundPaint);

        if (text.length() > 0) {
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            // Ascent is negative, so this centres the glyphs vertically: ascent -20 and descent 5
            // put the baseline 7.5 px below the centre.
            float baseline = rect.centerY() - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(text, rect.centerX(), baseline, textPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        backgroundPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        backgroundPaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The corners outside the rounded shape stay transparent.
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {
        private int badgeColor = Color.RED;
        private String text = "";

        public Builder badgeColor(int badgeColor) {
            this.badgeColor = badgeColor;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public TitanBadgeDrawable build() {
            return new TitanBadgeDrawable(this);
        }
    }
}
