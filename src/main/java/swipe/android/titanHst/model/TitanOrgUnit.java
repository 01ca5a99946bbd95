/*
 * Builds an org unit model from a JSON object and answers questions about its roles, alert types,
 * tip codes and geofences. The first constructor parses a full payload, including roles and alert
 * types. The second rebuilds a unit from an update payload and reuses the existing unit's id,
 * roles, alert types and core. Both constructors derive enabledNotificationMethods from flags, the
 * conference number and social accounts, keep only enabled codes, and turn a JSONException into a
 * TitanObjectCreationException. The query methods then scan the parsed lists linearly, so they
 * rely on those lists having been filled.
 */
package swipe.android.titanHst.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.model.alerts.TitanAlertType;
import swipe.android.titanHst.model.alerts.TitanCustomAlertEmergencyNumber;
import swipe.android.titanHst.model.broadcasts.TitanBroadcastNotificationMethod;
import swipe.android.titanHst.model.populationstatus.TitanSafetyStatusOption;
import swipe.android.titanHst.utils.TitanUtils;

/**
 * Default Java serialization writes every non-static field here, so core and the element types of
 * each list and set must be serializable too, or writing the object fails.
 */
public class TitanOrgUnit implements Serializable {

    public static final String TAG = "TitanOrgUnit";

    public String id;
    public String name;
    public String code;
    private String covidTracingDisclaimer;
    private String selectAlertHeader;
    public String orgUnitType;
    public boolean geofenceEnabled;
    /**
     * Filled while parsing: TEXT_MESSAGE and EMAIL from their flags, AUTOCALL unconditionally,
     * CONFERENCE when a conference number is present, and FACEBOOK or TWITTER from social
     * accounts. It is a HashSet, so repeated providers add nothing.
     */
    public Set<TitanBroadcastNotificationMethod> enabledNotificationMethods;
    public TitanCore core;
    public List<TitanRole> roles;
    public List<TitanAlertType> alertTypes;
    /**
     * Holds only codes whose enabled flag was true when parsed; the tip-code lookups scan it in
     * order and return the first match.
     */
    public List<TitanOrgUnitCode> codes;
    /**
     * These lists are final and created empty, so they are never null. Only the full-payload
     * constructor fills them, from the configuration object, and the getters hand out these same
     * lists.
     */
    private final List<TitanSafetyStatusOption> extraSafetyStatusOptions = new ArrayList<>();
    private final List<TitanCustomAlertEmergencyNumber> additionalEmergencyNumbers = new ArrayList<>();
    /**
     * Stays null if the first constructor returns early for an empty id; otherwise
     * configurationsFromJSON supplies at least an empty set.
     */
    private Set<TitanOrgUnitConfiguration> orgUnitConfiguration;
    private String conferenceNumber;
    public List<TitanGeofenceCircle> geofenceCircles;
    public List<TitanGeofencePolygon> geofencePolygons;

    /**
     * id, name, roles, alertTypes, socialMediaAccounts, geofenceCircles and geofencePolygons are
     * required, and a missing one aborts construction. code, codes, the notification flags and
     * configuration are optional.
     */
    public TitanOrgUnit(JSONObject orgUnitJson, TitanCore core) {
        try {
            enabledNotificationMethods = new HashSet<>();
            id = orgUnitJson.getString("id");
            name = orgUnitJson.getString("name");
            // optString yields an empty string instead of throwing when code is absent, whereas
            // the update constructor requires it.
            code = orgUnitJson.optString("code");
            this.core = core;
            codes = new ArrayList<>();

            // An empty id stops parsing here. Only id, name, code, core and the empty codes and
            // notification sets are set; roles, alert types, geofences and the configuration set
            // remain null.
            if (id.isEmpty()) {
                return;
            }

            boolean smsEnabled = orgUnitJson.optBoolean("smsNotifications", false);
            if (smsEnabled) enabledNotificationMethods.add(TitanBroadcastNotificationMethod.TEXT_MESSAGE);

            boolean emailEnabled = orgUnitJson.optBoolean("emailNotifications", false);
            if (emailEnabled) enabledNotificationMethods.add(TitanBroadcastNotificationMethod.EMAIL);

            // AUTOCALL is added whatever the payload says, so every unit that gets past the id
            // check offers it.
            enabledNotificationMethods.add(TitanBroadcastNotificationMethod.AUTOCALL);

            // get all org unit configuration settings from JSON
            JSONObject configurationJson = orgUnitJson.optJSONObject("configuration");
            orgUnitConfiguration = TitanOrgUnitConfiguration.configurationsFromJSON(configurationJson);

            if (configurationJson != null) {

                // These three settings are read from the configuration object, not the top level;
                // without that object they stay null and no CONFERENCE method is added.
                covidTracingDisclaimer = TitanUtils.optString(configurationJson, "covidTracingDisclaimer", null);
                selectAlertHeader = TitanUtils.optString(configurationJson, "selectAlertHeader", null);

                conferenceNumber = TitanUtils.optString(configurationJson, "conferenceNumber", null);
                // isNotEmpty treats null and an empty string alike, so only a non-empty number
                // enables CONFERENCE.
                if (StringUtils.isNotEmpty(conferenceNumber)) {
                    enabledNotificationMethods.add(TitanBroadcastNotificationMethod.CONFERENCE);
                }

                JSONArray extraSafetyStatusJsonArray = configurationJson.optJSONArray("extraSafetyStatus");
                if (extraSafetyStatusJsonArray != null && extraSafetyStatusJsonArray.length() > 0) {
                    for (int i = 0; i < extraSafetyStatusJsonArray.length(); i++) {
                        // getJSONObject throws JSONException for an element that is not an object,
                        // which aborts the whole constructor rather than skipping that entry.
                        JSONObject statusJson = extraSafetyStatusJsonArray.getJSONObject(i);
                        extraSafetyStatusOptions.add(new TitanSafetyStatusOption(statusJson));
                    }
                }

                JSONArray additionalEmergencyNumbersJsonArray = configurationJson.optJSONArray("additionalEmergencyNumbers");
                if (additionalEmergencyNumbersJsonArray != null && additionalEmergencyNumbersJsonArray.length() > 0) {
                    for (int i = 0; i < additionalEmergencyNumbersJsonArray.length(); i++) {
                        JSONObject additionalEmergencyNumberJson = additionalEmergencyNumbersJsonArray.getJSONObject(i);
                        additionalEmergencyNumbers.add(new TitanCustomAlertEmergencyNumber(additionalEmergencyNumberJson));
                    }
                }
            }

            roles = new ArrayList<>();
            alertTypes = new ArrayList<>();

            // The roles array itself is required, but each entry is parsed under its own catch, so
            // one malformed role is dropped while the rest are kept.
            JSONArray roleJsonArray = orgUnitJson.getJSONArray("roles");
            for (int i = 0; i < roleJsonArray.length(); i++) {
                try {
                    TitanRole role = new TitanRole(roleJsonArray.getJSONObject(i), core);
                    roles.add(role);
                } catch (Exception e) {
                    // ignore role if we can't parse it.
                }
            }

            JSONArray alertTypeJsonArray = orgUnitJson.getJSONArray("alertTypes");
            for (int i = 0; i < alertTypeJsonArray.length(); i++) {
                try {
                    TitanAlertType alertType = new TitanAlertType(alertTypeJsonArray.getJSONObject(i), core);
                    alertTypes.add(alertType);
                } catch (Exception e) {
                    // ignore alertType if we can't parse it.
                }
            }

            // Unlike roles and alert types, the codes array may be absent, leaving codes empty.
            JSONArray codesJsonArray = orgUnitJson.optJSONArray("codes");
            if (codesJsonArray != null) {
                for (int i = 0; i < codesJsonArray.length(); i++) {
                    try {
                        JSONObject codeJson = codesJsonArray.getJSONObject(i);
                        TitanOrgUnitCode code = new TitanOrgUnitCode(codeJson);
                        if (code.enabled) {
                            codes.add(code);
                        }
                    } catch (Exception e) {
                        // ignore code if we can't parse it.
                    }
                }

            }

            // Keys are the lowercased toString() of each method, and the provider string is looked
            // up unchanged. A provider containing capital letters therefore never matches, and any
            // other provider is ignored.
            Map<String, TitanBroadcastNotificationMethod> methodMap = new HashMap<>();
            methodMap.put(TitanBroadcastNotificationMethod.FACEBOOK.toString().toLowerCase(), TitanBroadcastNotificationMethod.FACEBOOK);
            methodMap.put(TitanBroadcastNotificationMethod.TWITTER.toString().toLowerCase(), TitanBroadcastNotificationMethod.TWITTER);

            JSONArray socialNetworkJsonArray = orgUnitJson.getJSONArray("socialMediaAccounts");
            for (int i = 0; i < socialNetworkJsonArray.length(); i++) {
                // Unlike roles, a social account entry without a provider throws and aborts the
                // whole constructor.
                String serviceName = socialNetworkJsonArray.getJSONObject(i).getString("provider");
                TitanBroadcastNotificationMethod method = methodMap.get(serviceName);
                if (method != null) {
                    enabledNotificationMethods.add(method);
                }
            }

            geofenceEnabled = orgUnitJson.optBoolean("geofenceEnabled", false);

            geofenceCircles = new ArrayList<>();
            JSONArray geofenceJsonArray = orgUnitJson.getJSONArray("geofenceCircles");
            for(int i=0; i < geofenceJsonArray.length(); i++){
                TitanGeofenceCircle circle = new TitanGeofenceCircle(geofenceJsonArray.getJSONObject(i));
                geofenceCircles.add(circle);
            }

            geofencePolygons = new ArrayList<>();
            geofenceJsonArray = orgUnitJson.getJSONArray("geofencePolygons");
            for(int i=0; i < geofenceJsonArray.length(); i++){
                // enabled defaults to true when a polygon omits it, while paths is required; the
                // paths string is passed unparsed to TitanGeofencePolygon.
                TitanGeofencePolygon polygon = new TitanGeofencePolygon(geofenceJsonArray.getJSONObject(i).getString("paths"), geofenceJsonArray.getJSONObject(i).optBoolean("enabled", true));
                geofencePolygons.add(polygon);
            }


        } catch (JSONException e) {
            e.printStackTrace();
            throw new TitanObjectCreationException(TitanOrgUnit.class);
        }
    }

    /**
     * Copy the alert types, roles and core from the preexisting org unit. Use this method when
     * updating org unit data, since it doesn't require the org unit to have role/alert type data.
     */
    public TitanOrgUnit(JSONObject orgUnitJson, TitanOrgUnit existingOrgUnit) {
        enabledNotificationMethods = new HashSet<>();

        // These four fields take the existing unit's references, not copies, so both objects share
        // the same role and alert type lists.
        id = existingOrgUnit.id;

        alertTypes = existingOrgUnit.alertTypes;
        roles = existingOrgUnit.roles;

        core = existingOrgUnit.core;

        codes = new ArrayList<>();

        try {
            // Unlike the full constructor, name, code, type, smsNotifications and
            // emailNotifications are all required here. This is the only constructor that sets
            // orgUnitType.
            name = orgUnitJson.getString("name");
            code = orgUnitJson.getString("code");
            orgUnitType = orgUnitJson.getString("type");

            boolean smsEnabled = orgUnitJson.getBoolean("smsNotifications");
            if (smsEnabled) enabledNotificationMethods.add(TitanBroadcastNotificationMethod.TEXT_MESSAGE);

            boolean emailEnabled = orgUnitJson.getBoolean("emailNotifications");
            if (emailEnabled) enabledNotificationMethods.add(TitanBroadcastNotificationMethod.EMAIL);

            enabledNotificationMethods.add(TitanBroadcastNotificationMethod.AUTOCALL);

            // get all org unit configuration settings from JSON
            JSONObject configurationJson = orgUnitJson.optJSONObject("configuration");
            orgUnitConfiguration = TitanOrgUnitConfiguration.configurationsFromJSON(configurationJson);

            // Only the conference number is read from configuration in this path.
            // covidTracingDisclaimer and selectAlertHeader stay null, and the extra status and
            // emergency number lists stay empty.
            conferenceNumber = TitanUtils.optString(configurationJson, "conferenceNumber", null);
            if (StringUtils.isNotEmpty(conferenceNumber)) {
                enabledNotificationMethods.add(TitanBroadcastNotificationMethod.CONFERENCE);
            }

            Map<String, TitanBroadcastNotificationMethod> methodMap = new HashMap<>();
            methodMap.put(TitanBroadcastNotificationMethod.FACEBOOK.toString().toLowerCase(), TitanBroadcastNotificationMethod.FACEBOOK);
            methodMap.put(TitanBroadcastNotificationMethod.TWITTER.toString().toLowerCase(), TitanBroadcastNotificationMethod.TWITTER);

            JSONArray socialNetworkJsonArray = orgUnitJson.getJSONArray("socialMediaAccounts");
            for (int i = 0; i < socialNetworkJsonArray.length(); i++) {
                String serviceName = socialNetworkJsonArray.getJSONObject(i).getString("provider");
                TitanBroadcastNotificationMethod method = methodMap.get(serviceName);
                if (method != null) {
                    enabledNotificationMethods.add(method);
                }
            }

            JSONArray codesJsonArray = orgUnitJson.optJSONArray("codes");
            if(codesJsonArray != null) {
                for (int i = 0; i < codesJsonArray.length(); i++) {
                    try {
                        JSONObject codeJson = codesJsonArray.getJSONObject(i);
                        TitanOrgUnitCode code = new TitanOrgUnitCode(codeJson);
                        if (code.enabled) {
                            codes.add(code);
                        }
                    } catch (Exception e) {
                        // ignore code if we can't parse it.
                    }
                }
            }

            geofenceEnabled = orgUnitJson.optBoolean("geofenceEnabled", false);

            geofenceCircles = new ArrayList<>();
            JSONArray geofenceJsonArray = orgUnitJson.getJSONArray("geofenceCircles");
            for(int i=0; i < geofenceJsonArray.length(); i++){
                TitanGeofenceCircle circle = new TitanGeofenceCircle(geofenceJsonArray.getJSONObject(i));
                geofenceCircles.add(circle);
            }

            geofencePolygons = new ArrayList<>();
            geofenceJsonArray = orgUnitJson.getJSONArray("geofencePolygons");
            for(int i=0; i < geofenceJsonArray.length(); i++){
                TitanGeofencePolygon polygon = new TitanGeofencePolygon(geofenceJsonArray.getJSONObject(i).getString("paths"), geofenceJsonArray.getJSONObject(i).optBoolean("enabled", true));
                geofencePolygons.add(polygon);
            }

        } catch (JSONException e) {
            // Same failure type as the full constructor, but without printing the stack trace.
            throw new TitanObjectCreationException(TitanOrgUnit.class);
        }

    }

    public boolean hasConfiguration(TitanOrgUnitConfiguration configuration) {
        // Checks membership in the set built by configurationsFromJSON, so a setting counts only
        // if its key read as true in the payload.
        return orgUnitConfiguration.contains(configuration);
    }

    public String getCovidTracingDisclaimer() {
        return covidTracingDisclaimer;
    }

    public String getSelectAlertHeader() {
        return selectAlertHeader;
    }

    public String getConferenceNumber() {
        return conferenceNumber;
    }

    /**
     * Returns the live list, not a copy, so changes made by callers alter this unit's state.
     */
    public List<TitanSafetyStatusOption> getExtraSafetyStatusOptions() {
        return extraSafetyStatusOptions;
    }

    public List<TitanCustomAlertEmergencyNumber> getAdditionalEmergencyNumbers() {
        return additionalEmergencyNumbers;
    }

    /**
     * A null id returns null at once; otherwise this returns the first alert type whose id equals
     * it, in payload order, or null if none does.
     */
    public TitanAlertType getAlertType(String alertTypeId) {
        if (alertTypeId == null) {
            return null;
        }
        for (TitanAlertType type : alertTypes) {
            if (type.id.equals(alertTypeId)) {
                return type;
            }
        }
        return null;
    }

    public boolean hasTipResponders() {
        for (TitanRole role : roles) {
            if (role.tipResponder) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSendAnonymousTipsEnabled() {
        return getAnonymousTipCode() != null;
    }

    public boolean hasSendNonAnonymousTipsEnabled() {
        return getNonAnonymousTipCode() != null;
    }

    /**
     * Returns the code string of the first entry set to NON_ANONYMOUS, or null when codes is null,
     * empty or has no such entry. For example, codes [A: ANONYMOUS, B: NON_ANONYMOUS] yields B.
     */
    public String getNonAnonymousTipCode(){
        if(codes == null || codes.size() == 0){
            return null;
        }
        for (TitanOrgUnitCode code : codes) {
            if (code.enabled && code.textTipSetting == TitanOrgUnitCode.TextTipSetting.NON_ANONYMOUS) {
                return code.code;
            }
        }
        return null;
    }

    public String getAnonymousTipCode(){
        if(codes == null || codes.size() == 0){
            return null;
        }
        for (TitanOrgUnitCode code : codes) {
            if (code.enabled && code.textTipSetting == TitanOrgUnitCode.TextTipSetting.ANONYMOUS) {
                return code.code;
            }
        }
        return null;
    }

    public TitanRole getRole(String roleId) {
        // Identifier will be a role ID or name
        if (roleId == null) {
            return null;
        }
        // The id and the name are checked together for each role. If one role's name equals
        // another role's id, whichever role comes first in the list wins.
        for (TitanRole role : roles) {
            if (role.id.equals(roleId) || role.name.equals(roleId)) {
                return role;
            }
        }
        return null;
    }

    /**
     * Identity is the id alone, matching hashCode. A unit built by the update constructor
     * therefore equals the unit it came from and counts as the same key in sets and maps.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o != null && o instanceof TitanOrgUnit)) {
            return false;
        } else if (o == this) {
            return true;
        } else if (this.id.equals(((TitanOrgUnit) o).id)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    public List<TitanAlertType> getSendableAlertTypes() {
        // Builds a fresh list on each call, in payload order, holding the alert types that have
        // canSend set.
        List<TitanAlertType> sendableAlertTypes = new ArrayList<>();
        for (TitanAlertType alertType : alertTypes) {
            if (alertType.canSend) {
                sendableAlertTypes.add(alertType);
            }
        }
        return sendableAlertTypes;
    }

    public boolean canReceiveAlertType(String alertTypeId) {
        // The first alert type with this id decides the result; an unknown or null id gives false.
        for (TitanAlertType alertType : alertTypes) {
            if (alertType.id.equals(alertTypeId)) {
                return alertType.canReceive;
            }
        }
        return false;
    }

    public List<TitanGeofenceCircle> getBackgroundTrackingEnabledGeofences() {
        List<TitanGeofenceCircle> circles = new ArrayList<>();
        for (TitanGeofenceCircle circle : geofenceCircles) {
            if (circle.backgroundTrackingEnabled) {
                circles.add(circle);
            }
        }
        return circles;
    }

    /**
     * Returns false when there are no roles; otherwise true as soon as one role has
     * receiveAlertInvitations.
     */
    public boolean hasReceiveAlertInvitationRoles() {
        for (TitanRole role : roles) {
            if (role.receiveAlertInvitations) {
                return true;
            }
        }
        return false;
    }
}
