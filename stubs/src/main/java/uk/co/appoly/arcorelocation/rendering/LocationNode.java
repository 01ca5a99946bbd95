// Stand-in for ARCore-Location's LocationNode: the anchor node of a LocationMarker. Each frame it
// works out the marker's distance from the device, scales and lifts its node and calls the
// marker's render event.
package uk.co.appoly.arcorelocation.rendering;

import android.location.Location;

import com.google.ar.core.Anchor;
import com.google.ar.sceneform.AnchorNode;
import com.google.ar.sceneform.FrameTime;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.math.Vector3;

import uk.co.appoly.arcorelocation.LocationMarker;
import uk.co.appoly.arcorelocation.LocationScene;
import uk.co.appoly.arcorelocation.utils.LocationUtils;

public class LocationNode extends AnchorNode {
    private final LocationMarker locationMarker;
    private final LocationScene locationScene;
    private LocationNodeRender renderEvent;
    private int distance;
    private float scaleModifier = 1F;
    private float height = 0F;
    private float gradualScalingMinScale = 0.8F;
    private float gradualScalingMaxScale = 1.4F;
    private LocationMarker.ScalingMode scalingMode = LocationMarker.ScalingMode.FIXED_SIZE_ON_SCREEN;

    public LocationNode(Anchor anchor, LocationMarker locationMarker, LocationScene locationScene) {
        super(anchor);
        this.locationMarker = locationMarker;
        this.locationScene = locationScene;
    }

    public void setRenderEvent(LocationNodeRender renderEvent) {
        this.renderEvent = renderEvent;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setScaleModifier(float scaleModifier) {
        this.scaleModifier = scaleModifier;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setGradualScalingMinScale(float gradualScalingMinScale) {
        this.gradualScalingMinScale = gradualScalingMinScale;
    }

    public void setGradualScalingMaxScale(float gradualScalingMaxScale) {
        this.gradualScalingMaxScale = gradualScalingMaxScale;
    }

    public void setScalingMode(LocationMarker.ScalingMode scalingMode) {
        this.scalingMode = scalingMode;
    }

    @Override
    public void onUpdate(FrameTime frameTime) {
        Location here = locationScene.deviceLocation == null ? null : locationScene.deviceLocation.currentBestLocation;
        if (here != null) {
            distance = (int) Math.round(LocationUtils.distance(locationMarker.latitude, here.getLatitude(),
                    locationMarker.longitude, here.getLongitude(), 0, 0));
        }
        if (!locationScene.minimalRefreshing()) {
            scaleAndRotate();
        }
        if (renderEvent != null && isEnabled()) {
            renderEvent.render(this);
        }
    }

    /** Sets each child's scale for the scaling mode and lifts it by the height. */
    public void scaleAndRotate() {
        // Despite the name, nothing here turns a child toward the camera, unlike the library's
        // scaleAndRotate; only each child's scale and height are set.
        float rendered = Math.min(distance, LocationScene.RENDER_DISTANCE);
        float scale;
        switch (scalingMode) {
            case NO_SCALING:
                scale = 1F;
                break;
            case GRADUAL_TO_MAX_RENDER_DISTANCE:
                scale = Math.max(1F - rendered / LocationScene.RENDER_DISTANCE, 0.1F);
                break;
            case GRADUAL_FIXED_SIZE:
                scale = gradualScalingMaxScale
                        - (gradualScalingMaxScale - gradualScalingMinScale) * (rendered / LocationScene.RENDER_DISTANCE);
                break;
            case FIXED_SIZE_ON_SCREEN:
            default:
                scale = Math.max(rendered, 1F) / 2F;
                break;
        }
        scale *= scaleModifier;
        for (Node child : getChildren()) {
            child.setLocalScale(new Vector3(scale, scale, scale));
            child.setLocalPosition(new Vector3(0, height, 0));
        }
    }
}
