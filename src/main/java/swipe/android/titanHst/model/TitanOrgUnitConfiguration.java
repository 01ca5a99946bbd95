/*
 * Names the boolean settings an org unit may switch on, and turns a configuration JSON object into
 * the set of those that are switched on. TitanOrgUnit keeps that set and asks it about single
 * settings.
 */
package swipe.android.titanHst.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public enum TitanOrgUnitConfiguration implements Serializable {

    CONFIRM_BEFORE_SENDING_ALERT("confirmBeforeSendingAlert"),
    CONFIRM_BEFORE_SENDING_BROADCAST("confirmBeforeSendingBroadcast"),
    ALLOW_INVALID_ALERT_LOCATION("allowInvalidAlertLocation"),
    DOWNLOADABLE_DOCUMENTS("downloadableDocuments"),
    ALLOW_MULTIPLE_ALERTS("allowMultipleAlerts"),
    PROFILE_EDITING_NOT_ALLOWED("profileEditingNotAllowed"),
    USER_GROUPS_ENABLED("userGroupsEnabled");

    String propertyName;

    TitanOrgUnitConfiguration(String s) {
        propertyName = s;
    }

    /**
     * Parses all org unit settings into an enum set
     *
     * @param json JSON object with configuration settings
     * @return a set of settings available to this org unit
     */
    public static Set<TitanOrgUnitConfiguration> configurationsFromJSON(JSONObject json) {
        // Null input gives an empty, modifiable set rather than null, so callers can call contains
        // without a check.
        if (json == null) {
            return new HashSet<>();
        }
        Set<TitanOrgUnitConfiguration> set = new HashSet<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // A key is added only when optBoolean reads its value as true; values that do not read
            // as true, and keys outside the switch, are ignored. For example,
            // {"allowMultipleAlerts": true, "downloadableDocuments": false, "theme": true} yields
            // just ALLOW_MULTIPLE_ALERTS.
            if (json.optBoolean(key, false)) {
                // Key matching is exact and case-sensitive, so "AllowMultipleAlerts" adds nothing.
                switch (key) {
                    case "confirmBeforeSendingAlert":
                        set.add(CONFIRM_BEFORE_SENDING_ALERT);
                        break;
                    case "confirmBeforeSendingBroadcast":
                        set.add(CONFIRM_BEFORE_SENDING_BROADCAST);
                        break;
                    case "allowInvalidAlertLocation":
                        set.add(ALLOW_INVALID_ALERT_LOCATION);
                        break;
                    case "downloadableDocuments":
                        set.add(DOWNLOADABLE_DOCUMENTS);
                        break;
                    case "allowMultipleAlerts":
                        set.add(ALLOW_MULTIPLE_ALERTS);
                        break;
                    case "profileEditingNotAllowed":
                        set.add(PROFILE_EDITING_NOT_ALLOWED);
                        break;
                    case "userGroupsEnabled":
                        set.add(USER_GROUPS_ENABLED);
                        break;
                }
            }
        }
        return set;
    }

}
