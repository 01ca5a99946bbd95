/*
 * Draws a circular radar on a transparent surface: a white ring, a centre dot, and one coloured
 * dot for each stored marker, placed by its bearing and by its distance scaled to the ring.
 * updateCompassMarker stores or replaces an entry keyed by LocationMarker and requests a redraw.
 * onDraw recomputes width and radius from the current view size before placing any dots, so
 * addPointToCircle and calculateDistancesFromArDistance rely on the radius set in that same pass.
 * setRange changes the distance that maps to the rim, and the response type set through
 * setResponseType feeds into each dot's colour.
 */
package swipe.android.titanHst.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.util.HashMap;
import java.util.Map;

import swipe.android.titanHst.R;
import swipe.android.titanHst.fragments.ArFragment;
import swipe.android.titanHst.model.ArModel;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatus;

import uk.co.appoly.arcorelocation.LocationMarker;

public class CompassSurfaceView extends SurfaceView {
    Paint mainCirclePaint;
    Paint transparentPaint;
    Paint markerPaint;

    Location currentLocation;

    /**
     * Uses the same units as CompassMarker.distance; a distance at or beyond this value is pinned
     * just inside the rim.
     */
    double range = 100;
    /**
     * Keyed by LocationMarker, so a repeated update for the same marker replaces its dot instead
     * of adding a second one.
     */
    HashMap<LocationMarker, CompassMarker> markers = new HashMap<>();
    int width;
    /**
     * Set in onDraw and read by the two placement helpers; it stays 0 until the first draw.
     */
    int radius;

    ArFragment.ResponseType responseType;

    public class CompassMarker {
        public int distance;
        public double rotation;
        public ArModel model;

        public CompassMarker(int d, double r, ArModel m) {
            distance = d;
            rotation = r;
            model = m;
        }

        /**
         * Returns a colour resource id, not a colour value; addPointToCircle resolves it. SAFE
         * status or a non-null alertMarker is checked first and gives the primary colour;
         * otherwise any other non-null status, or the outer view's ALERT response type read at
         * call time, gives red.
         */
        public int getMarkerColor() {
            if (model.safetyStatus == TitanPopulationStatus.SAFE || model.alertMarker != null) {
                return R.color.colorPrimary;
            } else if (model.safetyStatus != null || responseType == ArFragment.ResponseType.ALERT) {
                return R.color.red;
            } else {
                return R.color.colorPrimary;
            }
        }
    }

    public CompassSurfaceView(Context context) {
        super(context);
        init();
    }

    public CompassSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CompassSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mainCirclePaint = new Paint();
        mainCirclePaint.setColor(Color.parseColor("#FFFFFF"));
        mainCirclePaint.setStyle(Paint.Style.STROKE);
        mainCirclePaint.setStrokeWidth(3);
        mainCirclePaint.setAntiAlias(true);

        transparentPaint = new Paint();
        transparentPaint.setColor(Color.parseColor("#4D000000"));
        transparentPaint.setStyle(Paint.Style.FILL);

        markerPaint = new Paint();
        markerPaint.setStyle(Paint.Style.FILL);

        // SurfaceView skips onDraw by default; without this call neither the ring nor the dots
        // would be drawn.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        width = getWidth();
        int height = getHeight();
        int canvasCenterX = width / 2;
        int canvasCenterY = (height / 2);
        // Leaves 2 px so the 3 px stroke stays inside the view. For example, a width of 400 gives
        // a centre of 200 and a radius of 198.
        radius = canvasCenterX - 2;

        // Main Circle
        mainCirclePaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(canvasCenterX, canvasCenterY, radius, mainCirclePaint);
        mainCirclePaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(canvasCenterX, canvasCenterY, 5, mainCirclePaint);

        for (Map.Entry<LocationMarker, CompassMarker> entry : markers.entrySet()) {
            CompassMarker marker = entry.getValue();
            int distanceFromCenter = calculateDistancesFromArDistance(marker.distance);
            addPointToCircle(marker, marker.getMarkerColor(), distanceFromCenter, canvas);
        }
    }

    public void setCurrentLocation(Location location) {
        currentLocation = location;
    }

    public void setResponseType(ArFragment.ResponseType type) {
        responseType = type;
    }

    public void addPointToCircle(CompassMarker marker, int color, int distanceFromCenter, Canvas canvas) {
        double degrees;
        int quadrant;
        // Converts rotation, measured in degrees clockwise from the top of the ring and expected
        // in 0..360, into a standard math angle plus a quadrant. For example, 135 becomes 315 in
        // quadrant 4, that is, right and below the centre.
        if (marker.rotation <= 90) {
            degrees = 90 - marker.rotation;
            quadrant = 1;
        } else if (marker.rotation <= 180) {
            degrees = 360 - (marker.rotation - 90);
            quadrant = 4;
        } else if (marker.rotation <= 270) {
            degrees = 270 - (marker.rotation - 180);
            quadrant = 3;
        } else {
            degrees = 180 - (marker.rotation - 270);
            quadrant = 2;
        }

        // The cosine gives the signed horizontal offset. The vertical size comes from Pythagoras,
        // which is never negative, so its sign is taken from the quadrant.
        double adjacent = Math.cos(Math.toRadians(degrees)) * distanceFromCenter;
        double adjacentToWindow = radius + adjacent;
        double opposite = Math.sqrt(Math.pow(distanceFromCenter, 2) - Math.pow(adjacent, 2));
        if (quadrant == 3 || quadrant == 4) {
            opposite *= -1;
        }
        double centeredOpposite = radius + opposite;

        // Dots are positioned against radius, not against height/2 as the ring is.
        int canvasCenterY = radius;

        markerPaint.setColor(getContext().getColor(color));
        // Canvas y grows downward, so 2r - (r + opposite) = r - opposite puts positive offsets
        // above the centre. For example, rotation 0, distance 50 and radius 198 gives the point
        // (198, 148).
        canvas.drawCircle((float)adjacentToWindow, (float)(canvasCenterY * 2 - centeredOpposite), 5, markerPaint);
    }

    /**
     * Calculates the relative distances from the center of the circle in pixels.
     */
    private int calculateDistancesFromArDistance(int distance) {
        // Scales linearly to pixels. With range 100 and radius 198, a distance of 50 gives
        // floor(50*198/100) = 99, and a distance of 150 is clamped to 194.
        return (distance >= range)
                ? radius - 4
                : (int) Math.floor(distance  * radius / range);
    }

    public void updateCompassMarker(LocationMarker locationMarker, double rotation, int distance, ArModel obj) {
        CompassMarker marker = new CompassMarker(distance, rotation, obj);
        markers.put(locationMarker, marker);
        invalidate();
    }

    public double getRange() {
        return range;
    }

    public void setRange(int toAdd) {
        // Increases are always accepted, but a decrease only happens while the range is above 25,
        // so stepping down by 25 from 100 stops at 25. A value of 0 changes nothing and triggers
        // no redraw.
        if (toAdd > 0 || (toAdd < 0 && range > 25)) {
            range += toAdd;
            invalidate();
        }
    }
}
