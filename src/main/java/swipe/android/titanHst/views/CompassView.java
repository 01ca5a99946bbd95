/*
 * Compound widget that inflates compass_view, turns the dial layout to follow the heading while
 * counter-rotating the N/S/E/W labels so they stay upright, and passes marker, location,
 * response-type and range changes on to the embedded CompassSurfaceView. The minus and plus
 * buttons step the range by 25 and then refresh the range label. Because the label reads the range
 * back from the surface view, it shows whatever value setRange actually kept.
 */
package swipe.android.titanHst.views;

import android.content.Context;
import android.graphics.PixelFormat;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import swipe.android.titanHst.R;
import swipe.android.titanHst.fragments.ArFragment;
import swipe.android.titanHst.model.ArModel;

import uk.co.appoly.arcorelocation.LocationMarker;

public class CompassView extends ConstraintLayout {
    private TextView northText;
    private TextView southText;
    private TextView eastText;
    private TextView westText;

    private ConstraintLayout compassLayout;

    private CompassSurfaceView compassSurfaceView;

    // Range Functions
    private TextView rangeText;
    private Button minusButton;
    private Button plusButton;

    /**
     * Held in radians; rotate() converts it to degrees.
     */
    private Float azimuth = 0f;

    public CompassView(Context context) {
        super(context);
        setup();
    }

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();

    }

    private void setup() {
        View.inflate(getContext(), R.layout.compass_view, this);

        northText = findViewById(R.id.north);
        southText = findViewById(R.id.south);
        eastText = findViewById(R.id.east);
        westText = findViewById(R.id.west);

        compassSurfaceView = findViewById(R.id.surfaceView);
        // Puts the surface above the window and makes its format transparent, so only the drawn
        // ring and dots cover the layout underneath.
        compassSurfaceView.setZOrderOnTop(true);
        compassSurfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);

        compassLayout = findViewById(R.id.compassLayout);

        rangeText = findViewById(R.id.rangeText);
        minusButton = findViewById(R.id.minusRange);
        plusButton = findViewById(R.id.plusRange);

        minusButton.setOnClickListener(view -> adjustCompassRange(-25));
        plusButton.setOnClickListener(view -> adjustCompassRange(25));

        updateRangeText();
    }

    private void rotate() {
        // Converts radians to degrees using an approximate pi, negated so the dial turns against
        // the heading. For example, an azimuth of 1.5708 gives about -90.
        final float angleAmount = (-azimuth * 360 / (2 * 3.14159f));
        compassLayout.setRotation(angleAmount);
        // Each label gets the opposite rotation, so it keeps its screen orientation while the dial
        // turns.
        northText.setRotation(-angleAmount);
        southText.setRotation(-angleAmount);
        eastText.setRotation(-angleAmount);
        westText.setRotation(-angleAmount);
    }

    public void updateAzimuth(Float azimuth) {
        this.azimuth = azimuth;
        rotate();
    }

    public Float getAzimuth() {
        return azimuth;
    }

    /**
     * Takes degrees directly and leaves the azimuth field untouched, so getAzimuth still returns
     * the last value passed to updateAzimuth.
     */
    public void rotate(float rotation) {
        compassLayout.setRotation(-rotation);
        northText.setRotation(rotation);
        southText.setRotation(rotation);
        eastText.setRotation(rotation);
        westText.setRotation(rotation);
    }

    /**
     * The label is refreshed even when setRange refuses a decrease, so it still matches the
     * surface view's range.
     */
    public void adjustCompassRange(int amount){
        compassSurfaceView.setRange(amount);

        updateRangeText();
    }

    public void updateRangeText(){
        // The range is a double and is passed as the format argument of R.string.range.
        rangeText.setText(getContext().getString(R.string.range, compassSurfaceView.getRange()));
    }


    public void updateCompassCurrentLocation (Location location) {
        compassSurfaceView.setCurrentLocation(location);
    }


    public void updateCompassResponseType (ArFragment.ResponseType type) {
        compassSurfaceView.setResponseType(type);
    }

    public void updateCompassMarker (LocationMarker locationMarker, double rotation, int distance, ArModel obj) {
        compassSurfaceView.updateCompassMarker(locationMarker, rotation, distance, obj);
    }
}
