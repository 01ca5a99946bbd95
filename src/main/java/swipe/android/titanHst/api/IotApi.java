/*
 * Builds requests for the IoT service: two POSTs that start alert-device testing and record a test
 * success, a GET of beacon data from a URL the caller supplies, and a POST of a beacon discovery
 * report. Each request is handed to the inherited makeJsonRequest. Each outcome reaches the caller
 * through TitanResponseListener.responseCompleted, with true and the response or with false and
 * the extracted error body. Relative paths are resolved against the IoT base URL by
 * urlWithEndpoint.
 */
package swipe.android.titanHst.api;

import com.android.volley.Request;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.model.TitanLocation;
import swipe.android.titanHst.model.hardware.TitanAlertButton;
import swipe.android.titanHst.model.hardware.TitanBeaconDiscovery;
import swipe.android.titanHst.utils.TitanUtils;

/**
 * API for alert device testing and beacon discovery data.
 */
public class IotApi extends TitanApi {
    @Override
    public String urlWithEndpoint(String endpoint) {
        // Joins the IoT base URL and the relative endpoint with a single slash, so endpoints in
        // this class are written without a leading slash; "v1/beacons/discovery" becomes the base
        // URL followed by "/v1/beacons/discovery".
        return TitanUtils.getIOTUrl(TitanApplication.getContext()) + "/" + endpoint;
    }

    public void startAlertDeviceTestingMode(TitanAlertButton alertButton, TitanResponseListener listener) {
        // A null button returns before any request is built, and the listener is not called.
        if (alertButton == null) {
            return;
        }
        makeJsonRequest(Request.Method.POST, urlWithEndpoint("v1/panicbuttons/" + alertButton.getId() + "/testing/start"), null, response -> {
            listener.responseCompleted(true, response);
        }, error -> {
            listener.responseCompleted(false, extractErrorResponse(error));
        });
    }

    public void recordAlertDeviceTestingSuccess(TitanAlertButton alertButton, TitanResponseListener listener) {
        // A null button returns before any request is built, and the listener is not called.
        if (alertButton == null) {
            return;
        }
        makeJsonRequest(Request.Method.POST, urlWithEndpoint("v1/panicbuttons/" + alertButton.getId() + "/testing/success"), null, response -> {
            listener.responseCompleted(true, response);
        }, error -> {
            listener.responseCompleted(false, extractErrorResponse(error));
        });
    }

    public void getBeaconData(String nodeUrl, TitanResponseListener listener) {
        // The node URL is used exactly as given and not passed through urlWithEndpoint, so it must
        // already be a full URL.
        makeJsonRequest(Request.Method.GET, nodeUrl, null, response -> {
            listener.responseCompleted(true, response);
        }, error -> {
            listener.responseCompleted(false, extractErrorResponse(error));
        });
    }

    public void sendBeaconData(List<TitanBeaconDiscovery> discoveries, TitanLocation location, long timestamp, TitanResponseListener listener) {
        try {
            JSONObject body = new JSONObject();
            JSONObject discovery = new JSONObject();
            discovery.put("timestamp", timestamp);

            JSONArray beacons = new JSONArray();
            // Each discovery becomes an object holding "id" and "rssi"; an empty list still sends
            // an empty beacons array.
            for (TitanBeaconDiscovery beaconDiscovery : discoveries) {
                JSONObject beacon = new JSONObject();
                beacon.put("id", beaconDiscovery.beacon.getId());
                beacon.put("rssi", beaconDiscovery.rssi);
                beacons.put(beacon);
            }
            discovery.put("beacons", beacons);

            if (location == null) {
                // org.json removes a key whose value is put as null, so with no location the
                // discovery object carries no location field at all.
                discovery.put("location", null);
            } else {
                JSONObject locationJson = new JSONObject();
                locationJson.put("altitude", location.altitude);
                locationJson.put("longitude", location.longitude);
                locationJson.put("latitude", location.latitude);
                // The location's own timestamp is not read; the discovery timestamp passed to this
                // method is sent in both places.
                locationJson.put("timestamp", timestamp);
                discovery.put("location", locationJson);
            }
            body.put("discovery", discovery);

            makeJsonRequest(Request.Method.POST, urlWithEndpoint("v1/beacons/discovery"), body, response -> {
                listener.responseCompleted(true, response);
            }, error -> {
                listener.responseCompleted(false, extractErrorResponse(error));
            });
        } catch (Exception e) {
            // A JSON error, or a null discoveries list failing in the loop, reports false with a
            // null response and sends nothing.
            listener.responseCompleted(false, null);
            e.printStackTrace();
        }
    }
}
