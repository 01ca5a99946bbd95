// Stand-in for ARCore-Location's LocationScene: keeps the location markers and, when a refresh is
// due, anchors each one in front of the camera along its compass bearing, at its distance
// (at most RENDER_DISTANCE metres).
package uk.co.appoly.arcorelocation;

import android.app.Activity;
import android.location.Location;

import com.google.ar.core.Anchor;
import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.google.ar.sceneform.ArSceneView;

import java.util.ArrayList;

import uk.co.appoly.arcorelocation.rendering.LocationNode;
import uk.co.appoly.arcorelocation.sensor.DeviceLocation;
import uk.co.appoly.arcorelocation.sensor.DeviceOrientation;
import uk.co.appoly.arcorelocation.utils.LocationUtils;

public class LocationScene {
    public static final float RENDER_DISTANCE = 25f;

    public ArSceneView mArSceneView;
    public DeviceLocation deviceLocation;
    public DeviceOrientation deviceOrientation;
    public Activity context;
    public ArrayList<LocationMarker> mLocationMarkers = new ArrayList<>();

    /**
     * Only stored and read back here: anchors refresh only after refreshAnchors, whereas the
     * library also refreshes them on this interval.
     */
    private int anchorRefreshInterval = 1000 * 5;
    private boolean minimalRefreshing;
    /**
     * Stored but never read, so overlapping markers are not offset as the library does when this
     * is set.
     */
    private boolean offsetOverlapping;
    private boolean anchorsNeedRefresh = true;

    /**
     * Unlike the library's constructor, this one creates no DeviceLocation or DeviceOrientation
     * and starts no refresh timer, so both stay null until a caller assigns them.
     */
    public LocationScene(Activity context, ArSceneView arSceneView) {
        this.context = context;
        this.mArSceneView = arSceneView;
    }

    public int getAnchorRefreshInterval() {
        return anchorRefreshInterval;
    }

    public void setAnchorRefreshInterval(int anchorRefreshInterval) {
        this.anchorRefreshInterval = anchorRefreshInterval;
    }

    public boolean minimalRefreshing() {
        return minimalRefreshing;
    }

    public void setMinimalRefreshing(boolean minimalRefreshing) {
        this.minimalRefreshing = minimalRefreshing;
    }

    public void setOffsetOverlapping(boolean offsetOverlapping) {
        this.offsetOverlapping = offsetOverlapping;
    }

    public void refreshAnchors() {
        anchorsNeedRefresh = true;
    }

    public void processFrame(Frame frame) {
        if (!anchorsNeedRefresh || deviceLocation == null || deviceLocation.currentBestLocation == null
                || mArSceneView.getSession() == null) {
            return;
        }
        anchorsNeedRefresh = false;
        Location here = deviceLocation.currentBestLocation;
        float heading = deviceOrientation == null ? 0 : deviceOrientation.getOrientation();
        for (LocationMarker marker : mLocationMarkers) {
            double distance = LocationUtils.distance(marker.latitude, here.getLatitude(), marker.longitude, here.getLongitude(), 0, 0);
            if (distance > marker.getOnlyRenderWhenWithin()) {
                continue;
            }
            double bearing = LocationUtils.bearing(here.getLatitude(), here.getLongitude(), marker.latitude, marker.longitude);
            double relative = Math.toRadians((bearing - heading + 360) % 360);
            float z = -(float) Math.min(distance, RENDER_DISTANCE);
            Pose pose = frame.getCamera().getDisplayOrientedPose()
                    .compose(Pose.makeTranslation((float) (-z * Math.sin(relative)), 0, (float) (z * Math.cos(relative))))
                    .extractTranslation();
            if (marker.anchorNode != null && marker.anchorNode.getAnchor() != null) {
                marker.anchorNode.getAnchor().detach();
                marker.anchorNode.setParent(null);
            }
            Anchor anchor = mArSceneView.getSession().createAnchor(pose);
            marker.anchorNode = new LocationNode(anchor, marker, this);
            marker.anchorNode.setParent(mArSceneView.getScene());
            if (marker.node != null) {
                marker.anchorNode.addChild(marker.node);
            }
            marker.anchorNode.setRenderEvent(marker.getRenderEvent());
            marker.anchorNode.setScaleModifier(marker.getScaleModifier());
            marker.anchorNode.setScalingMode(marker.getScalingMode());
            marker.anchorNode.setGradualScalingMaxScale(marker.getGradualScalingMaxScale());
            marker.anchorNode.setGradualScalingMinScale(marker.getGradualScalingMinScale());
            marker.anchorNode.setHeight(marker.getHeight());
            marker.anchorNode.setDistance((int) Math.round(distance));
            marker.anchorNode.scaleAndRotate();
        }
    }

    public void resume() {
        if (deviceOrientation != null) {
            deviceOrientation.resume();
        }
        if (deviceLocation != null) {
            deviceLocation.resume();
        }
    }

    public void pause() {
        if (deviceOrientation != null) {
            deviceOrientation.pause();
        }
        if (deviceLocation != null) {
            deviceLocation.pause();
        }
    }
}
