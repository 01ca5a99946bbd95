/*
 * Builds a TitanUser from a JSON payload by collecting, per core, the memberships that resolve to
 * both an org unit and a role. The completion is called exactly once and synchronously. It
 * receives null when the top-level "cores" array is missing, and otherwise a user built from the
 * payload and the core-to-memberships map.
 */
package swipe.android.titanHst.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.model.TitanCore;
import swipe.android.titanHst.model.TitanMembership;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanRole;
import swipe.android.titanHst.model.user.TitanUser;

public class UserImporter {

    public interface UserImportCompletion {
        void completedUserImport(TitanUser user);
    }

    public void importUser(JSONObject jsonData, UserImportCompletion completion) {
        JSONArray cores = null;
        try {
            cores = jsonData.getJSONArray("cores");
        } catch (Exception exc) {
            completion.completedUserImport(null);
            return;
        }
        Map<TitanCore, List<TitanMembership>> coreMemberships = new HashMap<>();

        // A core entry is skipped when it is not an object, lacks a url or memberships array, has
        // an empty url or no memberships, or lacks an orgUnits object. A non-object entry comes
        // back null from optJSONObject, and the resulting exception is caught below.
        for (int i = 0; i < cores.length(); i++) {
            JSONObject coreJs = cores.optJSONObject(i);
            String coreUrl;
            JSONArray memberships;
            try {
                coreUrl = coreJs.getString("url");
                memberships = coreJs.getJSONArray("memberships");
            } catch (Exception exc) {
                // skip cores without url or memberships
                continue;
            }
            if (coreUrl == null || coreUrl.length() == 0 || memberships == null || memberships.length() == 0) {
                continue;
            }
            TitanCore core = new TitanCore(coreUrl);
            List<TitanMembership> userMemberships = new ArrayList<>();

            JSONObject units;
            try {
                units = coreJs.getJSONObject("orgUnits");
            } catch (Exception exc) {
                // skip cores without org units
                continue;
            }
            // Each membership must name an orgUnit key present in orgUnits. A missing key throws
            // and is printed, and a role for which getRole returns null is dropped silently. A new
            // TitanOrgUnit is built for every membership, even when several share a unit.
            for (int j = 0; j < memberships.length(); j++) {
                try {
                    JSONObject item = memberships.getJSONObject(j);
                    String membershipId = item.optString("id");
                    String unitId = item.getString("orgUnit");
                    String roleId = item.getString("role");
                    JSONObject unitJs = units.getJSONObject(unitId);
                    if (unitJs != null) {
                        TitanOrgUnit unit = new TitanOrgUnit(unitJs, core);
                        TitanRole role = unit.getRole(roleId);
                        if (role != null) {
                            TitanMembership membership = new TitanMembership(membershipId, role, unit);
                            userMemberships.add(membership);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A core is kept even when none of its memberships resolved, and then it maps to an
            // empty list.
            coreMemberships.put(core, userMemberships);
        }

        completion.completedUserImport(new TitanUser(jsonData, coreMemberships));
    }

}
