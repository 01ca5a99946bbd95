/*
 * Reads and replaces lockdown settings through the core API's v1 "lockdowns" resource, using the
 * inherited makeV1Request. A GET fetches the current state. A PUT sends, for each org unit, the
 * role ids to lock down, plus an optional location.
 */
package swipe.android.titanHst.api;

import android.location.Location;

import com.android.volley.Request;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.model.TitanCore;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanRole;

public class LockdownApi extends CoreApi {

    public LockdownApi(TitanCore core) {
        super(core);
    }

    public void getLockdowns(TitanApi.TitanResponseListener listener) {
        makeV1Request(Request.Method.GET, "lockdowns", null, listener);
    }

    /**
     * Each map entry becomes an object with "orgUnit" set to the unit id and "roles" set to its
     * role ids, in map iteration order. One unit with two roles gives a one-element lockdowns
     * array whose roles array holds two ids. An empty map still sends an empty lockdowns array.
     */
    public void updateLockdowns(Map<TitanOrgUnit, Set<TitanRole>> lockdownMap, Location location, TitanApi.TitanResponseListener listener) {
        JSONObject json = new JSONObject();
        JSONArray lockdowns = new JSONArray();

        try {
            Iterator it = lockdownMap.entrySet().iterator();
            int counter = 0;
            while (it.hasNext()) {
                Map.Entry<TitanOrgUnit, Set<TitanRole>> pair = (Map.Entry)it.next();
                TitanOrgUnit orgUnit = pair.getKey();
                // The role set is copied to a list only so it can be indexed; role order follows
                // the set's iteration order.
                List<TitanRole> titanRoles = new ArrayList<>(pair.getValue());
                JSONArray roles = new JSONArray();
                JSONObject orgUnitArrayObject = new JSONObject();
                for (int i = 0; i < titanRoles.size(); i++) {
                    roles.put(i, titanRoles.get(i).id);
                }

                orgUnitArrayObject.put("orgUnit", orgUnit.id);
                orgUnitArrayObject.put("roles", roles);
                lockdowns.put(counter, orgUnitArrayObject);
                counter += 1;
            }

            // The location key is left out entirely when no location is given.
            if (location != null) {
                JSONObject locationJson = new JSONObject();
                locationJson.put("longitude", location.getLongitude());
                locationJson.put("latitude", location.getLatitude());
                locationJson.put("altitude", location.getAltitude());
                json.put("location", locationJson);
            }

            json.put("lockdowns", lockdowns);
        } catch (JSONException e) {
            // A JSON error reports false with a null response, and the PUT is never sent.
            listener.responseCompleted(false, null);
            return;
        }

        makeV1Request(Request.Method.PUT, "lockdowns", json, listener);
    }
}
