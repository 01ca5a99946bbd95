/*
 * Turns rotation-vector sensor events into a compass heading in degrees. onSensorChanged sends
 * rotation-vector and game-rotation-vector events to processSensorOrientation. That method builds
 * a rotation matrix and remaps it to the screen's current rotation. It then stores the azimuth,
 * normalized to the range 0 up to 360, in the orientation field and passes it to the optional
 * listener. resume registers this object with the sensor manager for the rotation-vector sensor
 * and pause unregisters it, so events arrive only between those two calls.
 */
package swipe.android.titanHst.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Sensor orientation handling overriding
 * uk.co.appoly.arcorelocation.sensor.DeviceOrientation
 * */

public class DeviceOrientation extends uk.co.appoly.arcorelocation.sensor.DeviceOrientation {
    private SensorManager mSensorManager;
    private WindowManager windowManager;
    /**
     * Latest heading in degrees, within [0, 360); it stays 0 until the first sensor event is
     * processed.
     */
    private float orientation = 0;
    public float pitch;
    public float roll;

    private OrientationChangeListener listener;

    public interface OrientationChangeListener {
        void onOrientationChanged(float orientation);
    }

    public DeviceOrientation(Context context) {
        super(context);
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public float getOrientation() {
        return orientation;
    }

    public void onSensorChanged(SensorEvent event) {
        switch(event.sensor.getType()) {
            case Sensor.TYPE_ROTATION_VECTOR: {
                processSensorOrientation(event.values);
            }break;
            case Sensor.TYPE_GAME_ROTATION_VECTOR:{
                processSensorOrientation(event.values);
            }break;
            default:{
                Log.e("DeviceOrientation", "Sensor event type not supported");
            }
        }
    }

    /**
     * The local orientation array shadows the field. It receives azimuth, pitch and roll in
     * radians, and only azimuth is copied to the field through this.
     */
    private void processSensorOrientation(float[] rotationVector) {
        float[] rotationMatrixFromVector = new float[9];
        float[] rotationMatrix = new float[9];
        float[] adjustedRotationMatrix = new float[9];
        float[] orientation = new float[3];

        SensorManager.getRotationMatrixFromVector(rotationMatrixFromVector, rotationVector);
        // Axes used for the default display rotation
        int worldAxisXAxis = SensorManager.AXIS_X;
        int worldAxisYAxis = SensorManager.AXIS_Z;

        // Swaps and negates axes so the heading follows the screen's current rotation; ROTATION_0
        // matches no case and keeps the defaults set above.
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: {
                worldAxisXAxis = SensorManager.AXIS_Z;
                worldAxisYAxis = SensorManager.AXIS_MINUS_X;
            }break;
            case Surface.ROTATION_180: {
                worldAxisXAxis = SensorManager.AXIS_MINUS_X;
                worldAxisYAxis = SensorManager.AXIS_MINUS_Z;
            }break;
            case Surface.ROTATION_270: {
                worldAxisXAxis = SensorManager.AXIS_MINUS_Z;
                worldAxisYAxis = SensorManager.AXIS_X;
            }
        }

        SensorManager.remapCoordinateSystem(rotationMatrixFromVector, worldAxisXAxis, worldAxisYAxis, adjustedRotationMatrix);
        SensorManager.getOrientation(adjustedRotationMatrix, orientation);

        // Azimuth comes back in radians in [-π, π]. Adding 360 before the modulo keeps the result
        // non-negative: -π/2 gives -90, then 270, while 90 gives 450, then 90.
        float newOrientation = (float) Math.toDegrees(orientation[0]);
        this.orientation = (newOrientation + 360) % 360;

        if (listener != null) {
            listener.onOrientationChanged(this.orientation);
        }
    }

    public void setListener(OrientationChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        if (i == SensorManager.SENSOR_STATUS_UNRELIABLE)
            Log.w("DeviceOrientation", "Orientation compass unreliable");
    }

    /**
     * Registers only the rotation-vector sensor, at normal delay; each call should be paired with
     * pause to stop delivery.
     */
    public void resume() {
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void pause() {
        mSensorManager.unregisterListener(this);
    }
}
