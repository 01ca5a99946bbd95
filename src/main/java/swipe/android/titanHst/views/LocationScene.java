/*
 * Places geographic markers in an ARCore scene by recomputing their anchors on a timer rather than
 * on every frame. A self-reposting Handler task raises anchorsNeedRefresh once per refresh
 * interval, and processFrame does the work only on the first frame after that, then clears the
 * flag. For each marker within its render range, the marker's compass bearing relative to the
 * device heading sets a direction. Distance is capped so the anchor sits at most 25 m from the
 * camera, and a height lift plus a reduced marker height reflect the real distance.
 */
package swipe.android.titanHst.views;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.ar.core.Anchor;
import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.math.Vector3;

import swipe.android.titanHst.utils.DeviceLocation;
import swipe.android.titanHst.utils.DeviceOrientation;

import uk.co.appoly.arcorelocation.LocationMarker;
import uk.co.appoly.arcorelocation.rendering.LocationNode;
import uk.co.appoly.arcorelocation.utils.LocationUtils;

public class LocationScene extends uk.co.appoly.arcorelocation.LocationScene {
    private static final String TAG = LocationScene.class.getSimpleName();
    private Session mSession;
    /**
     * Starts true so the first processed frame places anchors.
     */
    private boolean anchorsNeedRefresh = true;
    private Handler mHandler = new Handler();

    /**
     * Raises the refresh flag and reposts itself, so once started it fires every
     * getAnchorRefreshInterval() until stopCalculationTask removes it.
     */
    private Runnable anchorRefreshTask = new Runnable() {
        @Override
        public void run() {
            anchorsNeedRefresh = true;
            mHandler.postDelayed(anchorRefreshTask, getAnchorRefreshInterval());
        }
    };

    public LocationScene(Context context, Activity activity, ArSceneView arSceneView) {
        super(activity, arSceneView);
        mSession = arSceneView.getSession();

        // Runs the task at once, which sets the flag and schedules the next tick.
        startCalculationTask();

        // Replaces the base scene's orientation and location sources with the app's own;
        // orientation updates begin with resume().
        deviceOrientation = new DeviceOrientation(context);
        deviceLocation = new DeviceLocation(context, this);
        deviceOrientation.resume();
    }

    @Override
    public void processFrame(Frame frame) {
        refreshAnchorsIfRequired(frame);
    }

    private void refreshAnchorsIfRequired(Frame frame) {
        if (!anchorsNeedRefresh) {
            return;
        }
        // The flag is cleared before the work, so a slow or failing pass waits for the next timer
        // tick instead of repeating on every frame.
        anchorsNeedRefresh = false;

        // With no location fix yet, nothing is placed and the flag stays cleared until the next
        // tick.
        if (deviceLocation != null && deviceLocation.currentBestLocation != null) {
            for (int i = 0; i < mLocationMarkers.size(); i++) try {
                LocationMarker marker = mLocationMarkers.get(i);
                int markerDistance = (int) Math.round(LocationUtils.distance(marker.latitude, deviceLocation.currentBestLocation.getLatitude(),
                        marker.longitude, deviceLocation.currentBestLocation.getLongitude(), 0.0, 0.0));

                boolean renderMarker = markerDistance <= marker.getOnlyRenderWhenWithin();
                if(!renderMarker){
                    Log.d(TAG, "Not rendering. Marker distance: " + markerDistance + " Max render distance: " + marker.getOnlyRenderWhenWithin());
                    continue;
                }

                float bearing = (float) LocationUtils.bearing(deviceLocation.currentBestLocation.getLatitude(), deviceLocation.currentBestLocation.getLongitude(), marker.latitude, marker.longitude);
                float currentDegree = deviceOrientation.getOrientation();
                // Adding 360 before the modulo keeps the result between 0 and 359; a bearing of 10
                // with a heading of 350 gives 20.
                float markerBearing = (bearing - currentDegree + 360) % 360;
                double flooredBearing = Math.floor(markerBearing);

                Log.d(TAG, "currentDegree " + currentDegree + " bearing " + bearing + " markerBearing " + markerBearing + " rotation " + flooredBearing + " distance " + markerDistance);

                int adjustedDistance = markerDistance; //just for clarity
                double yOffset = 0;

                int maxDistance = 500; //arbitrary max distance out to allow adjustment effects
                int baseDistance = 30; //arbitrary base distance to start adjusting height
                // Markers rise 0.005 per meter beyond 30 m, with distance capped at 500: 230 m
                // gives a lift of 1.0, and 800 m is treated as 500 and gives 2.35.
                double adjustment = .005f; //arbitrary amount of adjustment up

                if(adjustedDistance > maxDistance){ adjustedDistance = maxDistance; }
                if (adjustedDistance > baseDistance){
                    //reduce by baseDistance to allow a starting point
                    yOffset = adjustment * (adjustedDistance - baseDistance);
                }
                // Negative z is forward of the camera; for far markers, bearing 0 gives newZ of
                // minus 25, and bearing 90 gives newX of 25 with newZ near zero, to the right.
                float zDistance = -Math.min(adjustedDistance, 25);
                float newZ = (float) (Math.cos(Math.toRadians(flooredBearing)) * zDistance);
                float newX = (float) -(zDistance * Math.sin(Math.toRadians(flooredBearing)));
                float newY = (float) (frame.getCamera().getDisplayOrientedPose().ty() + yOffset);

                // The previous anchor is detached and its node disabled before a new one is made,
                // so each refresh leaves one anchor per marker.
                if(marker.anchorNode != null && marker.anchorNode.getAnchor() != null){
                    marker.anchorNode.getAnchor().detach();
                    marker.anchorNode.setAnchor(null);
                    marker.anchorNode.setEnabled(false);
                    marker.anchorNode = null;
                }

                Pose translation = Pose.makeTranslation(newX, newY, newZ);
                // The offset is composed with the camera's display-oriented pose and only the
                // translation is kept, so the anchor takes no rotation from the camera.
                Anchor anchor = mSession.createAnchor(frame.getCamera().getDisplayOrientedPose().compose(translation).extractTranslation());
                marker.anchorNode = new LocationNode(anchor, marker, this);
                marker.anchorNode.setScalingMode(LocationMarker.ScalingMode.NO_SCALING);
                marker.anchorNode.setParent(mArSceneView.getScene());
                marker.anchorNode.addChild(mLocationMarkers.get(i).node);
                marker.node.setLocalPosition(Vector3.zero());

                if (marker.getRenderEvent() != null) {
                    marker.anchorNode.setRenderEvent(marker.getRenderEvent());
                }
				// Every time we re-render we must set the scale back to the previous one.
                marker.anchorNode.setScaleModifier(marker.getScaleModifier());
                marker.anchorNode.setScalingMode(marker.getScalingMode());
                marker.anchorNode.setGradualScalingMaxScale(marker.getGradualScalingMaxScale());
                marker.anchorNode.setGradualScalingMinScale(marker.getGradualScalingMinScale());

                //bound adjust the height if it's beyond 25f
                if (markerDistance > 25){
                    // Beyond 25 m the height scales by 25 over the distance; a height of 2 at 100
                    // m becomes 0.5.
                    float tempHeight = (marker.getHeight() * (float) 25) / (float) markerDistance;
                    marker.anchorNode.setHeight(tempHeight);
                } else {
                    marker.anchorNode.setHeight(marker.getHeight());
                }
                if(minimalRefreshing()) {
                    marker.anchorNode.scaleAndRotate();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            System.gc();
        }
    }

    void startCalculationTask() {
        anchorRefreshTask.run();
    }

    void stopCalculationTask() {
        mHandler.removeCallbacks(anchorRefreshTask);
    }
}
