/*
 * Parses an account from JSON, resolving the org unit ids in its "orgUnits" array against a set of
 * already parsed org units. It also reads an emergency-contacts flag from "configuration" and an
 * IoT manager flag from "management". Any parse failure is logged and rethrown as
 * TitanObjectCreationException. Equality and hash code use only id.
 */
package swipe.android.titanHst.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;

public class TitanAccount implements Serializable {
    private static final String TAG = TitanAccount.class.getSimpleName();

    public String id;
    public String name;
    public List<TitanOrgUnit> orgUnits;
    public final boolean iotManager;

    private boolean areEmergencyContactsDisabled = false;

    public TitanAccount(JSONObject accountObject, Set<TitanOrgUnit> allOrgUnits) {
        try {
            this.id = accountObject.getString("id");
            this.name = accountObject.getString("name");

            // After successful construction orgUnits is never null. A missing array gives an empty
            // list, and blank or unknown ids are silently skipped.
            JSONArray orgUnitArray = accountObject.optJSONArray("orgUnits");
            this.orgUnits = new ArrayList<>();

            if (orgUnitArray != null) {
                for (int i = 0; i < orgUnitArray.length(); i++) {
                    // Each id is matched by a linear scan of allOrgUnits, so n ids against m units
                    // cost up to n×m comparisons.
                    TitanOrgUnit orgUnit = findOrgUnit(orgUnitArray.getString(i), allOrgUnits);
                    if (orgUnit != null) {
                        this.orgUnits.add(orgUnit);
                    }
                }
            }

            JSONObject configuration = accountObject.optJSONObject("configuration");
            if (configuration != null) {
                // optBoolean yields false when the key is absent, so the flag is set only by an
                // explicit true.
                if (configuration.optBoolean("emergencyContactsDisabled")) {
                    areEmergencyContactsDisabled = true;
                }
            }

            JSONObject management = accountObject.optJSONObject("management");
            if (management != null) {
                // When "management" exists, "iotManager" is required: a missing or non-boolean
                // value throws and construction fails. A missing "management" object just gives
                // false.
                iotManager = management.getBoolean("iotManager");
            } else {
                iotManager = false;
            }
        } catch (Exception ex) {
            Log.e(TAG, "TitanAccount. Problem parsing: " + accountObject.toString(), ex);
            ex.printStackTrace();
            throw new TitanObjectCreationException(TitanAccount.class);
        }
    }

    /**
     * Returns null for a blank id or when no org unit in the set has an equal id.
     */
    private TitanOrgUnit findOrgUnit(String orgUnitId, Set<TitanOrgUnit> allOrgUnits) {
        if (StringUtils.isBlank(orgUnitId)) {
            return null;
        }

        for (TitanOrgUnit orgUnit : allOrgUnits) {
            if (orgUnitId.equals(orgUnit.id)) {
                return orgUnit;
            }
        }

        return null;
    }

    public boolean areEmergencyContactsDisabled() {
        return areEmergencyContactsDisabled;
    }

    /**
     * Compared by id, on which hashCode also depends. id must be non-null.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof TitanAccount)) {
            return false;
        } else if (obj == this) {
            return true;
        } else {
            return this.id.equals(((TitanAccount) obj).id);
        }
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }
}
