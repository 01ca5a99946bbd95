/*
 * Draws a fixed-size round pin, 40dp across with a 2dp white border and a white bold count, either
 * as a normal view or into a bitmap for a map marker. Both paths share drawPin, which reads the
 * current pinType and groupCnt. Setters called before getBitmapMarker therefore show in the icon,
 * and they also invalidate the view for on-screen use.
 */
package swipe.android.titanHst.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import swipe.android.titanHst.R;

/**
 * A map pin for a group of people or assets at one place: a circle with the group's size in it.
 * SAFE is green, UNSAFE red, and SPLIT half green and half red. getBitmapMarker draws it as a
 * marker icon.
 */
public class GroupLocationPinView extends View {

    public enum GroupLocationPinType {
        SAFE,
        UNSAFE,
        SPLIT
    }

    /**
     * Diameter of the pin; sizePx turns it into pixels, for example 120 px at density 3.0.
     */
    private static final float SIZE_DP = 40f;
    private static final float BORDER_DP = 2f;
    private static final float TEXT_SIZE_DP = 14f;

    private GroupLocationPinType pinType = GroupLocationPinType.SAFE;
    private int groupCnt = 0;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * There is only a Context constructor, so the view is made in code; inflating from layout XML
     * needs a constructor that takes an AttributeSet.
     */
    public GroupLocationPinView(Context context) {
        super(context);
        setup();
    }

    private void setup() {
        float density = getResources().getDisplayMetrics().density;
        fillPaint.setStyle(Paint.Style.FILL);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(BORDER_DP * density);
        borderPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(TEXT_SIZE_DP * density);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setPinType(GroupLocationPinType pinType) {
        this.pinType = pinType;
        invalidate();
    }

    public void setGroupCnt(int groupCnt) {
        this.groupCnt = groupCnt;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = sizePx();
        // resolveSize keeps the 40dp size unless the parent demands an exact size or allows less.
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws at the laid-out size, which may differ from the 40dp that the bitmap marker uses.
        drawPin(canvas, getWidth(), getHeight());
    }

    /**
     * The pin as a marker icon, drawn at its own size whether or not the view was laid out.
     */
    public BitmapDescriptor getBitmapMarker() {
        int size = sizePx();
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        drawPin(new Canvas(bitmap), size, size);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    private int sizePx() {
        return Math.round(SIZE_DP * getResources().getDisplayMetrics().density);
    }

    private void drawPin(Canvas canvas, int width, int height) {
        // The stroke is centred on the path, so the circle is inset by half the stroke width to
        // keep the border inside the bounds: at density 2.0 the 2dp stroke is 4 px and the inset
        // is 2 px.
        float inset = borderPaint.getStrokeWidth() / 2f;
        RectF circle = new RectF(inset, inset, width - inset, height - inset);
        int safeColor = ContextCompat.getColor(getContext(), R.color.titan_green);
        int unsafeColor = ContextCompat.getColor(getContext(), R.color.titanRed);

        switch (pinType) {
            case UNSAFE:
                fillPaint.setColor(unsafeColor);
                canvas.drawOval(circle, fillPaint);
                break;
            case SPLIT:
                fillPaint.setColor(safeColor);
                // Angles start at 3 o'clock and run clockwise, so 90 with a sweep of 180 fills the
                // left half green, and 270 with a sweep of 180 fills the right half red.
                canvas.drawArc(circle, 90, 180, true, fillPaint);
                fillPaint.setColor(unsafeColor);
                canvas.drawArc(circle, 270, 180, true, fillPaint);
                break;
            case SAFE:
            default:
                fillPaint.setColor(safeColor);
                canvas.drawOval(circle, fillPaint);
                break;
        }
        // The border is drawn after the fill so it lies on top.
        canvas.drawOval(circle, borderPaint);

        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Ascent is negative and descent positive, so moving the baseline by half their sum
        // centres the glyphs: an ascent of -13 and a descent of 3 put the baseline 5 px below the
        // centre.
        float baseline = circle.centerY() - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(String.valueOf(groupCnt), circle.centerX(), baseline, textPaint);
    }
}
