/*
 * Sends requests to the location service: zone and population-density queries for an account, a
 * per-user location lookup, location updates built from beacon RSSI measurements, user-interaction
 * identity and recording, and starting or ending a tracing session. Each method checks its inputs
 * and builds a JSON body where one is needed. It then passes either a relative path to
 * makeRequestToEndpoint, or a URL from urlWithEndpoint to makeJsonRequest. Results reach the
 * caller only through TitanResponseListener.responseCompleted, with false and a null response when
 * input is rejected or building the body throws.
 */
package swipe.android.titanHst.api;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;

import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.service.Measurement;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.model.TitanAccount;
import swipe.android.titanHst.model.TitanLocation;
import swipe.android.titanHst.utils.TitanUtils;

public class LocationApi extends TitanApi {
    private static final String TAG = "LocationApi";

    @Override
    public String urlWithEndpoint(String endpoint) {
        // Prefixes relative endpoints with the location service base URL and a single slash.
        return TitanUtils.getLocationUrl(TitanApplication.getContext()) + "/" + endpoint;
    }

    public void getZones(TitanAccount account, TitanResponseListener listener) {
        // A null account fails at once through the listener, so no URL is built without an account
        // id.
        if (account == null) {
            listener.responseCompleted(false, null);
            return;
        }
        makeRequestToEndpoint(Request.Method.GET, "v1/zones?accountId=" + account.id, null, listener);
    }

    public void getUserLocations(String userId, String token, TitanResponseListener listener) {
        // isBlank rejects null, empty and whitespace-only values, so neither the path segment nor
        // the token query value is blank.
        if (StringUtils.isBlank(userId) || StringUtils.isBlank(token)) {
            listener.responseCompleted(false, null);
            return;
        }
        makeRequestToEndpoint(Request.Method.GET, "v1/users/" + userId + "/location?token=" + token, null, listener);
    }

    public void getPopulationDensityNotifications(TitanAccount account, int page, int size, TitanResponseListener listener)  {
        if (account == null) {
            listener.responseCompleted(false, null);
            return;
        }
        // The query order is accountId, size, page; page 2 with size 20 yields
        // "v1/zones/populationdensity/notifications?accountId=<id>&size=20&page=2".
        makeRequestToEndpoint(Request.Method.GET, "v1/zones/populationdensity/notifications?accountId="+account.id + "&size=" + size + "&page=" + page, null, listener);
    }

    public void sendLocationUpdate(List<Beacon> beaconList, TitanLocation location, TitanResponseListener listener) {
        JSONObject body;
        try {
            body = new JSONObject();
            JSONObject locationUpdate = new JSONObject();
            JSONObject eddystones = new JSONObject();

            // Beacons that share a parsed id2 are merged under one key. If two Beacon objects map
            // to the same key with 2 and 3 RSSI measurements, that key ends up holding 5 entries,
            // because the existing array is read back, appended to and put again.
            for (Beacon b : beaconList) {
                JSONArray nodeArray = new JSONArray();

                if (eddystones.has(b.getParsedId2())) {
                    nodeArray = eddystones.getJSONArray(b.getParsedId2());
                }

                for (Measurement m : b.getRssiMeasurementList()) {
                    JSONObject nodeObject = new JSONObject();
                    nodeObject.put("rssi", m.rssi);
                    nodeObject.put("timestamp", m.timestamp);
                    nodeArray.put(nodeObject);
                }

                eddystones.put(b.getParsedId2(), nodeArray);
            }

            locationUpdate.put("eddystones", eddystones);

            if (location == null) {
                // With no location the field is sent as an empty string rather than left out.
                locationUpdate.put("location", "");
            } else {
                JSONObject locationJson = new JSONObject();
                locationJson.put("altitude", location.altitude);
                locationJson.put("longitude", location.longitude);
                locationJson.put("latitude", location.latitude);
                locationJson.put("timestamp", location.timestamp);
                locationUpdate.put("location", locationJson);
            }

            body.put("locationUpdate", locationUpdate);
            // The top-level timestamp is the send time, separate from each measurement timestamp
            // and from the location timestamp.
            body.put("timestamp", System.currentTimeMillis());

            makeJsonRequest(Request.Method.POST, urlWithEndpoint("v1/users/location"), body, response -> {
                listener.responseCompleted(true, response);
            }, error -> {
                listener.responseCompleted(false, extractErrorResponse(error));
            });

        } catch (Exception e) {
            listener.responseCompleted(false, null);
            e.printStackTrace();
        }
    }

    public void generateUserInteractionIdentity(String serialNumber, String accountId, TitanResponseListener listener){
        try {
            JSONObject body = new JSONObject();
            body.put("deviceId", serialNumber);
            body.put("accountId", accountId);
            // The description is the device manufacturer string followed by " Android Device".
            body.put("deviceDescription", Build.MANUFACTURER+" Android Device");

            makeRequestToEndpoint(Request.Method.POST, "v1/users/interactions/identity", body, listener);
        } catch (Exception e) {
            listener.responseCompleted(false, null);
            e.printStackTrace();
        }
    }

    public void recordUserInteraction(String token, List<Beacon> beaconList, TitanResponseListener listener){
        try {
            JSONObject body = new JSONObject();
            JSONObject userInteractions = new JSONObject();
            JSONObject userIbeacons = new JSONObject();

            // Unlike sendLocationUpdate, each beacon's array replaces any earlier entry under the
            // same key, so two beacons with the same id2_id3 key keep only the later beacon's
            // measurements.
            for (Beacon b : beaconList) {
                JSONArray nodeArray = new JSONArray();

                for (Measurement m : b.getRssiMeasurementList()) {
                    JSONObject nodeObject = new JSONObject();
                    nodeObject.put("rssi", m.rssi);
                    nodeObject.put("timestamp", m.timestamp);
                    nodeArray.put(nodeObject);
                }

                // The key comes from parseMajorMinor, so a beacon whose ids cannot be read is
                // filed under the empty-string key.
                userIbeacons.put(parseMajorMinor(b), nodeArray);
            }

            userInteractions.put("userIbeacons", userIbeacons);
            userInteractions.put("timestamp", System.currentTimeMillis());
            userInteractions.put("accountId", token);

            body.put("userInteractions", userInteractions);

            makeJsonRequest(Request.Method.POST, urlWithEndpoint("v1/users/interactions"), body, response -> {
                listener.responseCompleted(true, response);
            }, error -> {
                listener.responseCompleted(false, extractErrorResponse(error));
            });
        } catch (Exception e) {
            listener.responseCompleted(false, null);
            e.printStackTrace();
        }
    }

    /**
     * Builds an "id2_id3" key: ids 100 and 7 give "100_7". A null beacon, or any exception such as
     * a missing id, yields an empty string, so all such beacons share the key "".
     */
    private String parseMajorMinor(Beacon beacon) {
        if (beacon == null) {
            return "";
        }
        String majorMinor = "";
        try {
            majorMinor = beacon.getId2().toString() + "_" + beacon.getId3().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return majorMinor;
    }

    public void updateUserTracingSession(Context context, String sessionId, boolean trackingEnabled, TitanResponseListener listener){
        try {
            // Uses isEmpty rather than isBlank, so a whitespace-only session id is still accepted.
            if(StringUtils.isEmpty(sessionId)){
                listener.responseCompleted(false, null);
                return;
            }
            JSONObject body = new JSONObject();

            boolean bluetoothEnabled = TitanUtils.isBluetoothEnabled();
            boolean locationPermissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // Starts as true because background location became a separate permission only in
            // Android 10 (API 29, Q); on older versions it is treated as granted.
            boolean backgroundPermissionGranted = true;

            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED){
                backgroundPermissionGranted = false;
            }

            // Conditions are checked in priority order and only the first failing one is reported:
            // Bluetooth off with location denied gives BLUETOOTH_DISABLED. A false trackingEnabled
            // then overrides any of these with DISABLED.
            String status = "FULLY_ENABLED";
            if(!bluetoothEnabled){
                status = "BLUETOOTH_DISABLED";
            }else if(!locationPermissionGranted){
                status = "LOCATION_ACCESS_DISABLED";
            }else if(!backgroundPermissionGranted){
                status = "BACKGROUND_LOCATION_DISABLED";
            }
            if(!trackingEnabled){
                status = "DISABLED";
            }

            // A failure here is only printed; the request still goes out, with an empty body.
            try {
                body.put("tracingStatus", status);
                TitanApplication.log("SetupCovidTracking: updateUserTracingSession. Tracing enabled: "+trackingEnabled+ " status: "+status);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Enabled tracking POSTs the status to the session. Disabled tracking sends a DELETE
            // for the session, carrying the DISABLED status in the body.
            if(trackingEnabled) {
                makeJsonRequest(Request.Method.POST, urlWithEndpoint("v1/users/interactions/sessions/" + sessionId), body, response -> {
                    listener.responseCompleted(true, response);
                }, error -> {
                    listener.responseCompleted(false, extractErrorResponse(error));
                });
            }else{
                makeRequestToEndpoint(Request.Method.DELETE, "v1/users/interactions/sessions/"+sessionId, body, listener);
            }

        } catch (Exception e) {
            // Any exception raised while gathering the device state or queuing the request reports
            // false with a null response.
            listener.responseCompleted(false, null);
            e.printStackTrace();
        }
    }
}
