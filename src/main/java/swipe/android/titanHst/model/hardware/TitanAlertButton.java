/*
 * Models an alert button read from a server JSON object. Only "id" is required. Other strings
 * default to "", the model name is decoded into AlertDeviceModel with SEAC1 as the fallback, and
 * the two dates are parsed with TitanUtils.extractDate. A nested "registration" object, when
 * present, becomes a TitanAlertButtonRegistration. Parse failures are logged and swallowed instead
 * of thrown, and equality compares ids only.
 */
package swipe.android.titanHst.model.hardware;

import android.util.Log;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import swipe.android.titanHst.utils.TitanUtils;

public class TitanAlertButton implements Serializable {

    public static final String TAG = TitanAlertButton.class.getSimpleName();

    private String id;
    private String majorMinor;
    private String instanceId;
    private String advertisingUrl;
    private String serialNumber;
    private AlertDeviceModel type;

    private Date lastTriggered;
    private Date lastTested;

    private boolean inTestingMode;
    private TitanAlertButtonRegistration registration;

    public enum AlertDeviceModel {
        SEAB1,
        SEAC1
    }

    /**
     * Any exception is logged, and every field not yet assigned keeps its Java default. For
     * example, a missing "id" throws on the first read and leaves all fields null or false.
     */
    public TitanAlertButton(JSONObject source) {
        try {
            this.id = source.getString("id");
            this.majorMinor = source.optString("majorMinor", "");
            this.instanceId = source.optString("instanceId", "");
            this.advertisingUrl = source.optString("advertisingUrl", "");
            this.serialNumber = source.optString("serialNumber", "");
            // A missing "model" key falls back to the text SEAC1. An unrecognised name also ends
            // as SEAC1 through decodeAlertButtonType.
            this.type = decodeAlertButtonType(source.optString("model", AlertDeviceModel.SEAC1.toString()));

            String lastTriggeredStr = source.optString("lastTriggered", null);
            // The literal text "null" is treated the same as an absent key, so the date stays null
            // instead of being parsed.
            if (lastTriggeredStr == null || lastTriggeredStr.equals("null")) {
                this.lastTriggered = null;
            } else {
                this.lastTriggered = TitanUtils.extractDate(lastTriggeredStr);
            }

            String lastTestedStr = source.optString("lastTested", null);
            if (lastTestedStr == null || lastTestedStr.equals("null")) {
                this.lastTested = null;
            } else {
                this.lastTested = TitanUtils.extractDate(lastTestedStr);
            }

            // Testing mode defaults to false when the key is absent. It can later be changed
            // locally with setInTestingMode.
            this.inTestingMode = source.optBoolean("inTestingMode", false);

            JSONObject registrationObj = source.optJSONObject("registration");
            if (registrationObj != null) {
                this.registration = new TitanAlertButtonRegistration(registrationObj);
            } else {
                this.registration = null;
            }
        } catch (Exception e) {
            Log.d(TAG, "TitanBeacon: failed to parse due to: " + source);
            e.printStackTrace();
        }
    }

    /**
     * valueOf needs the exact, case-sensitive constant name. For example, "seab1" throws, and the
     * method then returns SEAC1.
     */
    private AlertDeviceModel decodeAlertButtonType(String name) {
        try {
            return AlertDeviceModel.valueOf(name);
        } catch (Exception e) {
            Log.d(TAG, "Failed to parse AlertDeviceModel, fallback to default.");
            e.printStackTrace();
            return AlertDeviceModel.SEAC1;
        }
    }

    public String getId() {
        return id;
    }

    public String getMajorMinor() { return majorMinor; }

    /**
     * Shows the last five characters in upper case. For example, "ab12cd34ef" gives "D34EF", and a
     * null or empty serial gives "".
     */
    public String getDisplayableSerialNumber() {
        if (StringUtils.isNotEmpty(serialNumber)) {
            return this.serialNumber.substring((this.serialNumber.length() - 5)).toUpperCase();
        }
        return "";
    }

    public Date getLastTested() {
        return this.lastTested;
    }

    public AlertDeviceModel getType() {
        return type;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public Date getLastTriggered() {
        return lastTriggered;
    }

    public boolean isInTestingMode() {
        return inTestingMode;
    }

    public String getAdvertisingUrl() {
        return advertisingUrl;
    }

    public TitanAlertButtonRegistration getRegistration() {
        return registration;
    }

    public void setInTestingMode(boolean inTestingMode) {
        this.inTestingMode = inTestingMode;
    }

    /**
     * Two buttons are equal when their ids are equal. No other field is compared.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof TitanAlertButton){
            return ((TitanAlertButton)obj).id.equals(this.id);
        }
        return false;
    }
}
