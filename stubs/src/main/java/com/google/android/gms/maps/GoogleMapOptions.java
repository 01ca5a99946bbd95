// Stand-in for Google Maps' GoogleMapOptions: the start settings of a MapView.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMapOptions {
    private Boolean compassEnabled;
    private Boolean mapToolbarEnabled;
    private CameraPosition camera;

    public GoogleMapOptions compassEnabled(boolean enabled) {
        compassEnabled = enabled;
        return this;
    }

    public GoogleMapOptions mapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
        return this;
    }

    public GoogleMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }

    /**
     * Lite mode is dropped here. Google Maps keeps it for the map view.
     */
    public GoogleMapOptions liteMode(boolean enabled) {
        return this;
    }

    public Boolean getCompassEnabled() {
        return compassEnabled;
    }

    public Boolean getMapToolbarEnabled() {
        return mapToolbarEnabled;
    }

    public CameraPosition getCamera() {
        return camera;
    }
}
