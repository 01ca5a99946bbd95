// Stand-in for Google Maps' CameraUpdateFactory: camera changes; bounds are fitted on a 256 px tile scale.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((current, w, h) -> new CameraPosition(latLng, zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((current, w, h) -> {
            if (w <= 0 || h <= 0) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                        + "Most likely, layout has not yet occured for the map view.");
            }
            double lngSpan = Math.max(bounds.northeast.longitude - bounds.southwest.longitude, 1e-9);
            double latSpan = Math.max(bounds.northeast.latitude - bounds.southwest.latitude, 1e-9);
            double usableW = Math.max(w - 2 * padding, 1);
            double usableH = Math.max(h - 2 * padding, 1);
            double zoomW = Math.log(usableW * 360.0 / (256.0 * lngSpan)) / Math.log(2);
            // Latitude is scaled linearly here, not by the Mercator projection a real map uses.
            // The fitted zoom therefore differs for bounds far from the equator. The clamp to 2
            // through 21 ignores any zoom limits the map sets.
            double zoomH = Math.log(usableH * 180.0 / (256.0 * latSpan)) / Math.log(2);
            float zoom = (float) Math.max(2.0, Math.min(21.0, Math.min(zoomW, zoomH)));
            return new CameraPosition(bounds.getCenter(), zoom, current.tilt, current.bearing);
        });
    }
}
