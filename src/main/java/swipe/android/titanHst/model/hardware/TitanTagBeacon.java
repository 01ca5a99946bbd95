/*
 * Final identity fields of a beacon tag (id, instance id, serial number and model), built directly
 * or from JSON.
 */
package swipe.android.titanHst.model.hardware;

import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;

public class TitanTagBeacon {
    public final String id;
    public final String instanceId;
    public final String serialNumber;
    public final String model;

    public TitanTagBeacon(String id, String instanceId, String serialNumber, String model) {
        this.id = id;
        this.instanceId = instanceId;
        this.serialNumber = serialNumber;
        this.model = model;
    }

    public TitanTagBeacon(JSONObject json) {
        try {

            // optString returns "" for a missing key, so {"id":"a1"} yields id "a1" with the other
            // three fields empty. A null json ends in TitanObjectCreationException.
            id = json.optString("id");
            instanceId = json.optString("instanceId");
            serialNumber = json.optString("serialNumber");
            model = json.optString("model");
        } catch (Exception e) {
            throw new TitanObjectCreationException(TitanTagBeacon.class);
        }
    }
}
