package swipe.android.titanHst.model;

import android.location.Location;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TitanGeofencePolygon implements Serializable {
    public List<TitanPoint> coordinates;
    private String paths;
    public boolean enabled;

    /**
     * Expects space-separated "longitude,latitude" pairs. A pair with fewer than two parts or an
     * unparsable number is skipped.
     */
    public TitanGeofencePolygon(String coordinates, boolean enabled) {
        this.paths = coordinates;
        this.coordinates = new ArrayList<TitanPoint>();

        // An empty string still splits into one empty token, which the loop skips. Only a string
        // made of spaces gives zero tokens.
        final String[] pointsPerCoordinates = this.paths.split(" ");
        this.enabled = enabled;
        if (pointsPerCoordinates.length == 0) {
            return;
        }

        // convert polygon points from a string to TitanPoint object
        for (final String pointCoordinate : pointsPerCoordinates) {
            try {
                final String[] pointsCoordinates = pointCoordinate.split(",");
                if (pointsCoordinates.length >= 2) {
                    // The string lists longitude first, but TitanPoint stores latitude in x. Parts
                    // after the second are ignored.
                    final float longitude = Float.valueOf(pointsCoordinates[0]);
                    final float latitude = Float.valueOf(pointsCoordinates[1]);
                    this.coordinates.add(new TitanPoint(latitude, longitude));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * method to check if point is in polygon (geofence), using the even-odd rule.
     *
     * @param location the location to test
     * @return true if the point is inside the polygon or on its edges
     */
    public boolean contains(Location location) {
        // check if coordinates are part of the geofence polygon
        for (TitanPoint p : this.coordinates) {
            // An exact match with any vertex counts as inside. The float vertex is widened to
            // double for the comparison.
            if (location.getLatitude() == p.x &&
                    location.getLongitude() == p.y) {
                return true;
            }
        }

        // check if the point is on the edge of the geofence polygon
        TitanPoint beforePoint;
        TitanPoint afterPoint;
        int count = 0;
        double xIntersection;
        // Edges join consecutive points only, so the ring is closed only if the last point repeats
        // the first. With fewer than two points the count stays 0.
        for (int i = 1; i < this.coordinates.size(); i++) {
            beforePoint = this.coordinates.get(i - 1);
            afterPoint = this.coordinates.get(i);
            // A point strictly between the ends of an edge of constant longitude counts as on the
            // boundary.
            if (beforePoint.y == afterPoint.y && beforePoint.y == location.getLongitude() &&
                    location.getLatitude() > Math.min(beforePoint.x, afterPoint.x) &&
                    location.getLatitude() < Math.max(beforePoint.x, afterPoint.x)
            ) {
                return true;
            }

            // Half-open longitude span (min exclusive, max inclusive), so a vertex shared by two
            // edges is counted once. Edges of constant longitude never count as crossings.
            if (
                    location.getLongitude() > Math.min(beforePoint.y, afterPoint.y) &&
                            location.getLongitude() <= Math.max(beforePoint.y, afterPoint.y) &&
                            location.getLatitude() <= Math.max(beforePoint.x, afterPoint.x) &&
                            beforePoint.y != afterPoint.y
            ) {
                // Latitude where the edge meets the point's longitude. For example, edge
                // (x0,y0)=(0,0) to (2,2) at longitude 1 gives (1-0)*(2-0)/(2-0)+0 = 1.
                xIntersection = (location.getLongitude() - beforePoint.y) *
                        (afterPoint.x - beforePoint.x) / (afterPoint.y - beforePoint.y) + beforePoint.x;
                if (xIntersection == location.getLatitude()) { // Check if it lies in the boundary of the line
                    return true;
                }

                // Counts crossings that lie at or beyond the point's latitude.
                if (beforePoint.x == afterPoint.x || location.getLatitude() <= xIntersection) {
                    count++;
                }

            }
        }

        // if the counter is 0 or even, we know that the point is external (not part of geofence)
        if (count % 2 == 0) { // even
            return false;
        }
        // otherwise means is internal (odd number)
        return true;
    }

    /**
     * As a non-static inner class, each point holds a reference to its polygon, and that reference
     * is serialized with the point.
     */
    public class TitanPoint implements Serializable {
        public float x; // latitude
        public float y; // longitude

        TitanPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
}
