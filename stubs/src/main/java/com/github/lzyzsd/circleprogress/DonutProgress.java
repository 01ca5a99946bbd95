// Working replacement for circleprogress's DonutProgress (com.github.lzyzsd:circleprogress): a
// ring whose finished arc, from the starting degree, shows progress / 100, with the percent inside.
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DonutProgress extends View {
    private final Paint finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF finishedOuterRect = new RectF();
    private final RectF unfinishedOuterRect = new RectF();

    private float progress = 0;
    /**
     * Fixed at 100 here; the library also has setMax.
     */
    private final int max = 100;
    private int startingDegree = 0;
    private float finishedStrokeWidth;
    private float unfinishedStrokeWidth;
    private int finishedStrokeColor = Color.rgb(66, 145, 241);
    private int unfinishedStrokeColor = Color.rgb(204, 204, 204);

    public DonutProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Ignores attrs, unlike the library, which reads colors, widths and text from XML; here they
     * come only from the defaults and setters.
     */
    public DonutProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        finishedStrokeWidth = Utils.dp2px(getResources(), 10);
        unfinishedStrokeWidth = Utils.dp2px(getResources(), 10);
        finishedPaint.setStyle(Paint.Style.STROKE);
        unfinishedPaint.setStyle(Paint.Style.STROKE);
        // No setter changes text color or size here, unlike the library.
        textPaint.setColor(Color.rgb(66, 145, 241));
        textPaint.setTextSize(Utils.sp2px(getResources(), 18));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    public void setStartingDegree(int startingDegree) {
        this.startingDegree = startingDegree;
        invalidate();
    }

    public void setFinishedStrokeWidth(float finishedStrokeWidth) {
        this.finishedStrokeWidth = finishedStrokeWidth;
        invalidate();
    }

    public void setUnfinishedStrokeWidth(float unfinishedStrokeWidth) {
        this.unfinishedStrokeWidth = unfinishedStrokeWidth;
        invalidate();
    }

    public void setFinishedStrokeColor(int finishedStrokeColor) {
        this.finishedStrokeColor = finishedStrokeColor;
        invalidate();
    }

    public void setUnfinishedStrokeColor(int unfinishedStrokeColor) {
        this.unfinishedStrokeColor = unfinishedStrokeColor;
        invalidate();
    }

    private float getProgressAngle() {
        return progress / (float) max * 360f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) Utils.dp2px(getResources(), 100);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws only the two arcs and the percent; the library can also fill an inner circle and
        // draw bottom text.
        super.onDraw(canvas);
        float delta = Math.max(finishedStrokeWidth, unfinishedStrokeWidth);
        finishedOuterRect.set(delta, delta, getWidth() - delta, getHeight() - delta);
        unfinishedOuterRect.set(delta, delta, getWidth() - delta, getHeight() - delta);

        finishedPaint.setColor(finishedStrokeColor);
        finishedPaint.setStrokeWidth(finishedStrokeWidth);
        unfinishedPaint.setColor(unfinishedStrokeColor);
        unfinishedPaint.setStrokeWidth(unfinishedStrokeWidth);

        if (unfinishedStrokeWidth > 0) {
            canvas.drawArc(unfinishedOuterRect, startingDegree + getProgressAngle(), 360 - getProgressAngle(), false, unfinishedPaint);
        }
        if (finishedStrokeWidth > 0) {
            canvas.drawArc(finishedOuterRect, startingDegree, getProgressAngle(), false, finishedPaint);
        }

        String text = (int) progress * 100 / max + "%";
        float textY = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, getWidth() / 2f, textY, textPaint);
    }
}
