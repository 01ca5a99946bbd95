// Stand-in for Google Maps' GoogleMap: keeps the markers and circles the app adds, the camera and
// the listeners, and calls the listeners as a map would; no map is drawn.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();
    }

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private Marker infoWindowMarker;
    private View infoWindowView;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowCloseListener onInfoWindowCloseListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnMapClickListener onMapClickListener;

    private final Marker.Owner markerOwner = new Marker.Owner() {
        @Override
        public void onRemove(Marker marker) {
            if (marker == infoWindowMarker) {
                onHideInfoWindow(marker);
            }
            markers.remove(marker);
        }

        @Override
        public void onShowInfoWindow(Marker marker) {
            if (!markers.contains(marker)) {
                return;
            }
            if (infoWindowMarker != null && infoWindowMarker != marker) {
                onHideInfoWindow(infoWindowMarker);
            }
            infoWindowMarker = marker;
            infoWindowView = null;
            if (infoWindowAdapter != null) {
                infoWindowView = infoWindowAdapter.getInfoWindow(marker);
                if (infoWindowView == null) {
                    infoWindowView = infoWindowAdapter.getInfoContents(marker);
                }
            }
        }

        @Override
        public void onHideInfoWindow(Marker marker) {
            if (marker != infoWindowMarker) {
                return;
            }
            infoWindowMarker = null;
            infoWindowView = null;
            if (onInfoWindowCloseListener != null) {
                onInfoWindowCloseListener.onInfoWindowClose(marker);
            }
        }
    };

    GoogleMap(View view, GoogleMapOptions options) {
        this.view = view;
        if (options != null) {
            if (options.getCamera() != null) {
                cameraPosition = options.getCamera();
            }
            if (options.getCompassEnabled() != null) {
                uiSettings.setCompassEnabled(options.getCompassEnabled());
            }
            if (options.getMapToolbarEnabled() != null) {
                uiSettings.setMapToolbarEnabled(options.getMapToolbarEnabled());
            }
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markerOwner);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        return circle;
    }

    public void clear() {
        if (infoWindowMarker != null) {
            markerOwner.onHideInfoWindow(infoWindowMarker);
        }
        markers.clear();
        circles.clear();
    }

    /** Stand-in only: the markers on the map, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** Stand-in only: what a tap on the map does. */
    public void performMapClick(LatLng point) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.apply(cameraPosition, view.getWidth(), view.getHeight());
        cameraMoved();
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /**
     * durationMs is ignored, and it is never checked to be positive, which Google Maps enforces
     * with an IllegalArgumentException. The camera jumps to the target on the next main-loop turn,
     * and the move and idle listeners then each run once, rather than during an animation over the
     * duration.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        CameraPosition target = update.apply(cameraPosition, view.getWidth(), view.getHeight());
        handler.post(() -> {
            cameraPosition = target;
            if (callback != null) {
                callback.onFinish();
            }
        });
        cameraMoved();
    }

    private void cameraMoved() {
        handler.post(() -> {
            if (onCameraMoveListener != null) {
                onCameraMoveListener.onCameraMove();
            }
            if (onCameraIdleListener != null) {
                onCameraIdleListener.onCameraIdle();
            }
        });
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    /**
     * The style is ignored and true is always returned, whereas Google Maps returns false when the
     * style cannot be parsed.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        return true;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled
                && view.getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && view.getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /**
     * The listener is dropped, so info window clicks never reach the app here.
     */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    }

    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
        onInfoWindowCloseListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    /**
     * The callback runs on the next main-loop turn, since there are no tiles to wait for. Google
     * Maps waits until the map has finished rendering.
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback != null) {
            handler.post(callback::onMapLoaded);
        }
    }
}
