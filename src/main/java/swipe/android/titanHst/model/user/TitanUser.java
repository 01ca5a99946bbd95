/*
 * Builds an in-memory user from a JSON payload whose "user" object holds name, language, phone
 * numbers, emails, preferences and accounts, plus a caller-supplied map from cores to memberships.
 * The constructor flattens that map into one membership list. It then derives org unit lookups
 * with populateMaps before parsing accounts, because accounts are resolved against those org
 * units. Last, it ORs each membership's role flags into final permission booleans. Per-org-unit
 * and per-membership queries share two predicate-driven filter helpers. update refreshes only
 * profile and account data, updateOrgUnit rebuilds the two membership maps, and membershipsChanged
 * compares two users by cores, membership count and aggregated flags.
 */
package swipe.android.titanHst.model.user;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.model.TitanAccount;
import swipe.android.titanHst.model.TitanCore;
import swipe.android.titanHst.model.TitanLanguage;
import swipe.android.titanHst.model.TitanMembership;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanOrgUnitConfiguration;
import swipe.android.titanHst.model.TitanPhoneNumber;
import swipe.android.titanHst.model.TitanRole;
import swipe.android.titanHst.model.TitanUserEmail;
import swipe.android.titanHst.model.TracingRequirement;
import swipe.android.titanHst.model.alerts.TitanAlertType;

public class TitanUser implements Serializable {
  public final String id;
  /**
   * Each flag from here through canReactivateAlerts is true when at least one membership grants
   * it, and is fixed in the constructor, so update and updateOrgUnit never change it.
   */
  public final boolean sendsAlerts;
  public final boolean addsAlertMarkers;
  public final boolean receivesAlerts;
  public final boolean respondsToAnonymousTips;
  public final boolean managesDocuments;
  public final boolean sendsBroadcasts;
  public final boolean sendsEmergencyBroadcasts;
  public final boolean sendBroadcastToIndividuals;
  public final boolean hasFamilyAccess;
  public final boolean locksdownOrgUnit;
  public final boolean receivesLockdowns;
  public final boolean sendsRelateRequests;
  public final boolean sendsAlertsAndBroadcasts;
  public final boolean sendsPopulationStatusRequests;
  public final boolean receivesPopulationStatusRequests;
  public final boolean sendsPollRequests;
  public final boolean receivesPollRequests;
  public final boolean canChat;
  public final boolean canCreateConversations;
  public final boolean sendsMedicalRequests;
  public final boolean scheduleBroadcastMessage;
  public final boolean isMedicalProvider;
  public final boolean receiveZoneDensityNotifications;
  public final boolean managesCovidReports;
  public final boolean entryChecker;
  public final boolean sendOnlyPresetBroadcasts;
  public final boolean hasATracingRequirement;
  public final boolean userTrackingAdmin;
  public final boolean canReceiveAlertInvitations;
  public final boolean canSendMultipleSOSAlerts;
  public final boolean canReactivateAlerts;
  /**
   * Flat list of every membership from the core map, in that map's iteration order; most filters
   * and the aggregated flags read this list.
   */
  public final List<TitanMembership> memberships = new ArrayList<>();

  /**
   * Replaced by populateMaps with the distinct org units of all memberships, and passed to
   * TitanAccount so accounts can resolve their org units.
   */
  public Set<TitanOrgUnit> orgUnits = new HashSet<>();

  private static final String TAG = TitanUser.class.getSimpleName();

  // The first-level mapping here is from a core to a membership
  private final Map<TitanCore, List<TitanMembership>> coreMemberships;

  /**
   * Keyed by org unit id; if two memberships carry different org unit objects with the same id,
   * the one seen last in populateMaps wins.
   */
  private Map<String, TitanOrgUnit> orgUnitMap;

  // The first-level mapping here is from a OrgUnit to a membership
  private Map<TitanOrgUnit, List<TitanMembership>> orgUnitMemberships;

  private String firstName;
  private String lastName;
  private TitanLanguage language;
  /**
   * A set, so emails that compare equal under TitanUserEmail's equality are kept once; getEmails
   * returns them in no fixed order.
   */
  private Set<TitanUserEmail> emails = new HashSet<>();
  private TitanUserPreferences userPreferences;

  private final List<TitanPhoneNumber> phoneNumbers = new ArrayList<>();
  private final List<TitanAccount> accounts = new ArrayList<>();

  /**
   * Throws TitanObjectCreationException when "user", its "id", "name", "firstName" or "lastName"
   * is missing or mistyped; failures in individual phone, email or account entries are skipped
   * instead.
   */
  public TitanUser(JSONObject user,
              Map<TitanCore, List<TitanMembership>> coreMemberships
  ) throws TitanObjectCreationException {
    JSONObject titanUser;
    try {
      titanUser = user.getJSONObject("user");
      this.id = titanUser.getString("id");

      JSONObject name = titanUser.getJSONObject("name");
      this.firstName = name.getString("firstName");
      this.lastName = name.getString("lastName");

      // A null map is treated as no memberships, so coreMemberships is never null and allCores
      // then returns an empty set rather than null. A non-null map is stored by reference, not
      // copied, so updateOrgUnit later clears and refills the caller's own map.
      if (coreMemberships == null) {
        this.coreMemberships = new HashMap<>();
      } else {
        this.coreMemberships = coreMemberships;
      }

      // language is read only when translateContent is true; otherwise it stays null here.
      boolean translateContent = titanUser.optBoolean("translateContent");

      if (translateContent) {
        this.language = TitanLanguage.fromCode(titanUser.optString("language", ""));
      }

      for (Map.Entry<TitanCore, List<TitanMembership>> core : this.coreMemberships.entrySet()) {
        this.memberships.addAll(core.getValue());
      }

      // Must run after memberships is filled and before accounts are parsed below, since
      // TitanAccount receives orgUnits built here.
      populateMaps();
    } catch (JSONException j) {
      throw new TitanObjectCreationException(TitanUser.class);
    }

    // Only opt accessors are used from here on, so a missing array simply leaves the collection
    // empty; each bad entry is caught on its own and skipped, so one malformed phone number does
    // not drop the rest.
    phoneNumbers.clear();
    JSONArray newPhoneNumbers = titanUser.optJSONArray("phoneNumbers");
    if (newPhoneNumbers != null) {
      for (int i = 0; i < newPhoneNumbers.length(); ++i) {
        try {
          JSONObject phoneJso = newPhoneNumbers.getJSONObject(i);
          phoneNumbers.add(new TitanPhoneNumber(phoneJso));
        } catch (Exception e) {
          System.err.println("Unable to parse user phone number.");
        }
      }
    }

    emails.clear();
    JSONArray newEmails = titanUser.optJSONArray("emails");
    if (newEmails != null) {
      for (int i = 0; i < newEmails.length(); ++i) {
        try {
          JSONObject emailJso = newEmails.getJSONObject(i);
          emails.add(new TitanUserEmail(emailJso));
        } catch (Exception e) {
          System.err.println("Unable to parse user email.");
        }
      }
    }

    this.userPreferences = new TitanUserPreferences(titanUser);


    accounts.clear();
    JSONArray accountsJSONArray = titanUser.optJSONArray("accounts");
    // Logs the raw accounts array, or "null" when the key is absent.
    Log.d(TAG, "TitanUser accounts: " + accountsJSONArray);
    if (accountsJSONArray != null) {
      for (int i = 0; i < accountsJSONArray.length(); ++i) {
        try {
          JSONObject accountJSON = accountsJSONArray.getJSONObject(i);
          TitanAccount account = new TitanAccount(accountJSON, orgUnits);
          accounts.add(account);
        } catch (Exception e) {
          System.err.println("Unable to parse user account.");
        }
      }
    }

    // Locals are needed because a final field may be assigned only once, while the loop below
    // folds many memberships into each value.
    boolean updatedSendsAlerts = false;
    boolean updatedAddsAlertMarkers = false;
    boolean updatedReceivesAlerts = false;
    boolean updatedRespondsToAnonymousTips = false;
    boolean updatedManagesDocuments = false;
    boolean updatedSendsBroadcasts = false;
    boolean updatedSendsEmergencyBroadcasts = false;
    boolean updatedSendBroadcastToIndividuals = false;
    boolean updatedHasFamilyAccess = false;
    boolean updatedSendsPopulationStatusRequests = false;
    boolean updatedReceivesPopulationStatusRequests = false;
    boolean updatedSendsPollRequests = false;
    boolean updatedReceivesPollRequests = false;
    boolean updatedSendsAlertsAndBroadcasts = false;
    boolean updatedReceivesLockdowns = false;
    boolean updatedCanChat = false;
    boolean updatedCanCreateConversations = false;
    boolean updatedSendsMedicalRequests = false;
    boolean updatedLocksdownOrgUnit = false;
    boolean updatedScheduleBroadcastMessage = false;
    boolean updatedIsMedicalProvider = false;
    boolean updatedReceiveZoneDensityNotifications = false;
    boolean updatedManagesCovidReports = false;
    boolean updatedEntryChecker = false;
    boolean updatedSendsRelateRequests = false;
    boolean updatedSendOnlyPresetBroadcasts = false;
    boolean updatedHasATracingRequirement = false;
    boolean updatedUserTrackingAdmin = false;
    boolean updatedCanReceiveAlertInvitations = false;
    boolean updatedCanSendMultipleSOSAlerts = false;
    boolean updatedCanReactivateAlerts = false;

    // Each flag is an OR across memberships. Example: membership A's role has sendAlerts but not
    // sendsBroadcasts and B's has the reverse; sendsAlerts and sendsBroadcasts both end true, but
    // sendsAlertsAndBroadcasts stays false because it needs both in the same role.
    for (TitanMembership membership : this.memberships) {
      updatedReceivesAlerts = updatedReceivesAlerts || membership.role.receivesAlerts;
      updatedRespondsToAnonymousTips = updatedRespondsToAnonymousTips || membership.role.tipResponder;
      updatedSendsBroadcasts = updatedSendsBroadcasts || membership.role.sendsBroadcasts;
      updatedSendsEmergencyBroadcasts = updatedSendsEmergencyBroadcasts || membership.role.sendsEmergencyBroadcasts;
      updatedSendsAlerts = updatedSendsAlerts || membership.role.sendAlerts;
      updatedAddsAlertMarkers = updatedAddsAlertMarkers || membership.role.addsAlertMarkers;
      updatedManagesDocuments = updatedManagesDocuments || membership.role.managesDocuments;
      updatedSendsPopulationStatusRequests =
          updatedSendsPopulationStatusRequests || membership.role.sendsPopulationStatusRequests;
      updatedSendsPollRequests = updatedSendsPollRequests || membership.role.canSendPolls;
      // Sending population status requests also counts as receiving them, so a role with only the
      // send flag still sets this.
      updatedReceivesPopulationStatusRequests = updatedReceivesPopulationStatusRequests
          || membership.role.receivesPopulationStatusRequests
          || membership.role.sendsPopulationStatusRequests;
      // Likewise, a role that can send polls also counts as one that can receive them.
      updatedReceivesPollRequests = updatedReceivesPollRequests
          || membership.role.canReceivePolls
          || membership.role.canSendPolls;
      // Family access comes from either accepting or sending relate requests.
      updatedHasFamilyAccess = updatedHasFamilyAccess
          || membership.role.acceptsRelateRequests
          || membership.role.sendsRelateRequests;
      updatedSendsAlertsAndBroadcasts = updatedSendsAlertsAndBroadcasts
          || (membership.role.sendAlerts && membership.role.sendsBroadcasts);
      updatedScheduleBroadcastMessage = updatedScheduleBroadcastMessage
          || membership.role.scheduleBroadcastMessage;
      updatedSendBroadcastToIndividuals = updatedSendBroadcastToIndividuals
          || membership.role.sendBroadcastToIndividuals;
      updatedLocksdownOrgUnit = updatedLocksdownOrgUnit || membership.role.locksdownOrgUnit;
      updatedReceivesLockdowns = updatedReceivesLockdowns || membership.role.receivesLockdowns;
      updatedSendsRelateRequests = updatedSendsRelateRequests || membership.role.sendsRelateRequests;
      updatedSendsMedicalRequests = updatedSendsMedicalRequests || membership.role.sendMedicalRequests;
      updatedIsMedicalProvider = updatedIsMedicalProvider || membership.role.medicalProvider;
      updatedSendOnlyPresetBroadcasts = updatedSendOnlyPresetBroadcasts
          || membership.role.sendOnlyPresetBroadcasts;
      updatedReceiveZoneDensityNotifications = updatedReceiveZoneDensityNotifications
          || membership.role.receiveZoneDensityNotifications;
      updatedManagesCovidReports = updatedManagesCovidReports
          || membership.role.manageCovidReports;
      updatedEntryChecker = updatedEntryChecker || membership.role.entryChecker;

      // A null chatCapability or the value "none" means no chat; any other value, including
      // unknown ones, enables it.
      updatedCanChat = updatedCanChat
          || (membership.role.chatCapability != null
          && !membership.role.chatCapability.equals("none"));

      // "receive" allows chatting but not starting conversations. Example: a capability of
      // "receive" gives canChat true and canCreateConversations false, while any value other than
      // null, "none" or "receive" gives both.
      updatedCanCreateConversations = updatedCanCreateConversations
          || (membership.role.chatCapability != null
          && !membership.role.chatCapability.equals("none")
          && !membership.role.chatCapability.equals("receive"));

      // Either enabled tracing mode counts; the string is parsed once for each comparison.
      updatedHasATracingRequirement = updatedHasATracingRequirement
          || TracingRequirement.fromString(membership.role.tracingRequirement) == TracingRequirement.ENABLED
          || TracingRequirement.fromString(membership.role.tracingRequirement) == TracingRequirement.ENABLED_WITH_REPORTS;

      updatedUserTrackingAdmin = updatedUserTrackingAdmin || membership.role.userTrackingAdmin;

      updatedCanReceiveAlertInvitations = updatedCanReceiveAlertInvitations || membership.role.receiveAlertInvitations;

      // Unlike the other flags this one comes from the org unit's configuration, not the role, so
      // it can be true for a user whose role cannot send alerts.
      updatedCanSendMultipleSOSAlerts = updatedCanSendMultipleSOSAlerts || membership.orgUnit.hasConfiguration(TitanOrgUnitConfiguration.ALLOW_MULTIPLE_ALERTS);

      updatedCanReactivateAlerts = updatedCanReactivateAlerts || membership.role.canReactivateAlerts;

    }

    this.sendsAlerts = updatedSendsAlerts;
    this.addsAlertMarkers = updatedAddsAlertMarkers;
    this.receivesAlerts = updatedReceivesAlerts;
    this.respondsToAnonymousTips = updatedRespondsToAnonymousTips;
    this.managesDocuments = updatedManagesDocuments;
    this.sendsBroadcasts = updatedSendsBroadcasts;
    this.sendsEmergencyBroadcasts = updatedSendsEmergencyBroadcasts;
    this.sendBroadcastToIndividuals = updatedSendBroadcastToIndividuals;
    this.hasFamilyAccess = updatedHasFamilyAccess;
    this.locksdownOrgUnit = updatedLocksdownOrgUnit;
    this.receivesLockdowns = updatedReceivesLockdowns;
    this.sendsRelateRequests = updatedSendsRelateRequests;
    this.sendsAlertsAndBroadcasts = updatedSendsAlertsAndBroadcasts;
    this.sendsPopulationStatusRequests = updatedSendsPopulationStatusRequests;
    this.receivesPopulationStatusRequests = updatedReceivesPopulationStatusRequests;
    this.sendsPollRequests = updatedSendsPollRequests;
    this.receivesPollRequests = updatedReceivesPollRequests;
    this.canChat = updatedCanChat;
    this.canCreateConversations = updatedCanCreateConversations;
    this.sendsMedicalRequests = updatedSendsMedicalRequests;
    this.scheduleBroadcastMessage = updatedScheduleBroadcastMessage;
    this.isMedicalProvider = updatedIsMedicalProvider;
    this.receiveZoneDensityNotifications = updatedReceiveZoneDensityNotifications;
    this.managesCovidReports = updatedManagesCovidReports;
    this.entryChecker = updatedEntryChecker;
    this.sendOnlyPresetBroadcasts = updatedSendOnlyPresetBroadcasts;
    this.hasATracingRequirement = updatedHasATracingRequirement;
    this.userTrackingAdmin = updatedUserTrackingAdmin;
    this.canReceiveAlertInvitations = updatedCanReceiveAlertInvitations;
    this.canSendMultipleSOSAlerts = updatedCanSendMultipleSOSAlerts;
    this.canReactivateAlerts = updatedCanReactivateAlerts;
  }

  /**
   * Refreshes name, language, phone numbers, emails and accounts only; memberships, org units,
   * preferences and the permission flags keep the values set in the constructor.
   */
  public void update(JSONObject user) {
    try {
      // A JSONException from a required key is logged and swallowed, and steps already done stay
      // applied. Example: with "firstName" present but "lastName" missing, firstName is replaced
      // while lastName and all collections keep their old values.
      JSONObject titanUser = user.getJSONObject("user");

      JSONObject name = titanUser.getJSONObject("name");
      this.firstName = name.getString("firstName");
      this.lastName = name.getString("lastName");

      boolean translateContent = titanUser.optBoolean("translateContent");
      // When translateContent is false or absent, the previously set language is kept rather than
      // cleared.
      if (translateContent) {
        this.language = TitanLanguage.fromCode(titanUser.optString("language", ""));
      }

      // Clearing before parsing means a payload without "phoneNumbers" leaves the user with none;
      // the same holds for emails and accounts below.
      phoneNumbers.clear();
      JSONArray newPhoneNumbers = titanUser.optJSONArray("phoneNumbers");
      if (newPhoneNumbers != null) {
        for (int i = 0; i < newPhoneNumbers.length(); ++i) {
          try {
            JSONObject phoneJso = newPhoneNumbers.getJSONObject(i);
            phoneNumbers.add(new TitanPhoneNumber(phoneJso));
          } catch (Exception e) {
            System.err.println("Unable to parse user phone number.");
          }
        }
      }

      emails.clear();
      JSONArray newEmails = titanUser.optJSONArray("emails");
      if (newEmails != null) {
        for (int i = 0; i < newEmails.length(); ++i) {
          try {
            JSONObject emailJso = newEmails.getJSONObject(i);
            emails.add(new TitanUserEmail(emailJso));
          } catch (Exception e) {
            System.err.println("Unable to parse user email.");
          }
        }
      }

      accounts.clear();
      JSONArray accountsJSONArray = titanUser.optJSONArray("accounts");
      if (accountsJSONArray != null) {
        for (int i = 0; i < accountsJSONArray.length(); ++i) {
          try {
            JSONObject accountJSON = accountsJSONArray.getJSONObject(i);
            // Accounts are resolved against the orgUnits set built at construction, which
            // updateOrgUnit does not refresh.
            TitanAccount account = new TitanAccount(accountJSON, orgUnits);
            accounts.add(account);
          } catch (Exception e) {
            System.err.println("Unable to parse user account.");
          }
        }
      }

    } catch (JSONException e) {
      TitanApplication.log("Failed to update user object with invalid JSON: " + e.getMessage());
    }
  }


  /**
   * Swaps in the given org unit for every membership whose org unit has the same id, then rebuilds
   * coreMemberships and orgUnitMemberships from the result. The flat memberships list, orgUnits
   * and orgUnitMap are left as they were.
   */
  public void updateOrgUnit(TitanOrgUnit orgUnit) {
    List<TitanMembership> newMemberships = new ArrayList<>();
    // Collects every membership first because the maps are cleared and refilled from this list
    // below.
    for (List<TitanMembership> coreMembershipList : coreMemberships.values()) {
      for (TitanMembership coreMembership : coreMembershipList) {
        if (coreMembership.orgUnit.id.equals(orgUnit.id)) {
          // Replace the membership with one that points at the updated org unit.
          newMemberships.add(new TitanMembership(coreMembership.id, coreMembership.role, orgUnit));
        } else {
          newMemberships.add(coreMembership);
        }
      }
    }
    // Clears the map that may be shared with the constructor's caller.
    coreMemberships.clear();
    orgUnitMemberships.clear();

    for (TitanMembership membership : newMemberships) {
      // Buckets by the core of the membership's current org unit, so if the updated org unit names
      // a different core its memberships move to that core's list.
      List<TitanMembership> membershipList = coreMemberships.get(membership.orgUnit.core);
      if (membershipList == null) {
        membershipList = new ArrayList<>();
      }
      membershipList.add(membership);
      coreMemberships.put(membership.orgUnit.core, membershipList);

      // Keyed by the new org unit object, so getMemberships must be called with an org unit equal
      // to the updated one to find these entries.
      List<TitanMembership> orgUnitMembershipList = orgUnitMemberships.get(membership.orgUnit);
      if (orgUnitMembershipList == null) {
        orgUnitMembershipList = new ArrayList<>();
        orgUnitMemberships.put(membership.orgUnit, orgUnitMembershipList);
      }
      orgUnitMembershipList.add(membership);
    }
  }

  /**
   * Returns the live key set, not a copy; membershipsChanged compares these sets with Set
   * equality.
   */
  public Set<TitanCore> allCores() {
    if (coreMemberships == null) {
      return null;
    } else {
      return coreMemberships.keySet();
    }
  }

  /**
   * Builds new maps and a new orgUnits set each call, so calling it again discards earlier
   * contents rather than merging.
   */
  private void populateMaps() {
    orgUnitMap = new HashMap<>();
    orgUnitMemberships = new HashMap<>();
    orgUnits = new HashSet<>();

    for (TitanMembership membership : memberships) {
      orgUnits.add(membership.orgUnit);
      orgUnitMap.put(membership.orgUnit.id, membership.orgUnit);

      // Groups memberships per org unit in list order. Example: two memberships in the same org
      // unit produce one key whose list holds both.
      List<TitanMembership> membershipList = orgUnitMemberships.get(membership.orgUnit);
      if (membershipList != null) {
        membershipList.add(membership);
        orgUnitMemberships.put(membership.orgUnit, membershipList);
      } else {
        // This local list shadows the memberships field inside the else branch only.
        List<TitanMembership> memberships = new ArrayList<>();
        memberships.add(membership);
        orgUnitMemberships.put(membership.orgUnit, memberships);
      }
    }
  }

  /**
   * Returns each account that has at least one org unit with background tracking geofences; the
   * break keeps an account from being added twice when several of its org units match.
   */
  public List<TitanAccount> accountsWithBackgroundTracingEnabled() {
    List<TitanAccount> accountsWithBackgroundTracingEnabled = new ArrayList<>();
    // With no accounts, the geofence filter is not run at all.
    if (accounts.size() == 0) {
      return accountsWithBackgroundTracingEnabled;
    }

    List<TitanOrgUnit> orgUnitsWithBackgroundTracingEnabled = orgUnitsWithBackgroundTrackingEnabledGeofences();
    for (TitanAccount account : accounts) {
      for (TitanOrgUnit orgUnit : account.orgUnits) {
        if (orgUnitsWithBackgroundTracingEnabled.contains(orgUnit)) {
          accountsWithBackgroundTracingEnabled.add(account);
          break;
        }
      }
    }

    return accountsWithBackgroundTracingEnabled;
  }

  /**
   * Returns the first account listing an org unit with that id, or null when none does.
   */
  public TitanAccount getAccountOfOrgUnit(String orgUnitId) {
    for (TitanAccount account : accounts) {
      for (TitanOrgUnit orgUnit : account.orgUnits) {
        if (orgUnit.id.equals(orgUnitId)) {
          return account;
        }
      }
    }
    return null;
  }

  /**
   * Per-org-unit counterpart of the aggregated canReactivateAlerts flag. getMemberships returns
   * null for an org unit the user has no membership in, hence the null check.
   */
  public boolean canReactivateAlertsForOrgunit(TitanOrgUnit orgUnit) {
    List<TitanMembership> memberships = getMemberships(orgUnit);
    if (memberships == null || memberships.size() == 0) {
      return false;
    }

    for (TitanMembership m : memberships) {
      if (m.role.canReactivateAlerts) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only cores of org units where the user can send alerts are included, because
   * orgUnitsWithUserGroupsEnabled starts from send-alert org units.
   */
  public Set<TitanCore> getCoreWithOrgunitsWithGroupsEnabled() {
    Set<TitanCore> orgUnitsWithUserGroupsCores = new HashSet<>();
    List<TitanOrgUnit> userGroupsOrgUnits = orgUnitsWithUserGroupsEnabled();
    for (TitanOrgUnit org : userGroupsOrgUnits) {
      orgUnitsWithUserGroupsCores.add(org.core);
    }
    return orgUnitsWithUserGroupsCores;
  }


  /**
   * Requires both that the org unit accepts anonymous tips and that it has tip responders; the
   * user's own role is not checked.
   */
  public List<TitanOrgUnit> orgUnitsWithEnabledAnonymousTips() {
    return orgUnitsWithMembershipFilter(membership ->
        membership.orgUnit.hasSendAnonymousTipsEnabled() && membership.orgUnit.hasTipResponders());
  }

  public List<TitanOrgUnit> orgUnitsWithEnabledNonAnonymousTips() {
    return orgUnitsWithMembershipFilter(membership ->
        membership.orgUnit.hasSendNonAnonymousTipsEnabled() && membership.orgUnit.hasTipResponders());
  }

  /**
   * Matches roles limited to presets, meaning sendOnlyPresetBroadcasts without full
   * sendsBroadcasts.
   */
  public List<TitanOrgUnit> orgUnitsWithSendOnlyPresetPermissions() {
    return orgUnitsWithMembershipFilter(membership ->
        membership.role.sendOnlyPresetBroadcasts && !membership.role.sendsBroadcasts);
  }

  public List<TitanOrgUnit> orgUnitsWithBackgroundTrackingEnabledGeofences() {
    return orgUnitsWithMembershipFilter(membership ->
        membership.orgUnit.getBackgroundTrackingEnabledGeofences().size() > 0);
  }

  public List<TitanOrgUnit> orgUnitsWithSendAlertPermissions() {
    return orgUnitsWithMembershipFilter(membership -> membership.role.sendAlerts);
  }

  /**
   * Intersects send-alert permission with the ALLOW_MULTIPLE_ALERTS configuration, which is
   * stricter than the aggregated canSendMultipleSOSAlerts flag.
   */
  public List<TitanOrgUnit> orgUnitsWithSendMultipleAlertsPermissions() {
    List<TitanOrgUnit> orgUnitsWithSendMultipleAlertsPermissions = new ArrayList<>();
    List<TitanOrgUnit> allOrgsWithSendAlertPermissions = orgUnitsWithSendAlertPermissions();
    for (TitanOrgUnit orgUnit : allOrgsWithSendAlertPermissions) {
      if (orgUnit.hasConfiguration(TitanOrgUnitConfiguration.ALLOW_MULTIPLE_ALERTS)) {
        orgUnitsWithSendMultipleAlertsPermissions.add(orgUnit);
      }
    }
    return orgUnitsWithSendMultipleAlertsPermissions;
  }

  /**
   * Also limited to org units where the user can send alerts, not every org unit with user groups
   * configured.
   */
  public List<TitanOrgUnit> orgUnitsWithUserGroupsEnabled() {
    List<TitanOrgUnit> orgUnitsWithUserGroups = new ArrayList<>();
    List<TitanOrgUnit> allOrgsWithSendAlertPermissions = orgUnitsWithSendAlertPermissions();
    for (TitanOrgUnit orgUnit : allOrgsWithSendAlertPermissions) {
      if (orgUnit.hasConfiguration(TitanOrgUnitConfiguration.USER_GROUPS_ENABLED)) {
        orgUnitsWithUserGroups.add(orgUnit);
      }
    }
    return orgUnitsWithUserGroups;
  }

  public List<TitanOrgUnit> orgUnitsWithAddAlertMarkersPermissions() {
    return orgUnitsWithMembershipFilter(membership -> membership.role.addsAlertMarkers);
  }

  public List<TitanOrgUnit> orgUnitsWithSendMedicalRequests() {
    return orgUnitsWithMembershipFilter(membership -> membership.role.sendMedicalRequests);
  }

  public List<TitanOrgUnit> orgUnitsWithMedicalProviderPermissions() {
    return orgUnitsWithMembershipFilter(membership -> membership.role.medicalProvider);
  }

  public List<TitanOrgUnit> orgUnitsWithReceiveAlertPermissions() {
    return orgUnitsWithMembershipFilter(membership -> membership.role.receivesAlerts);
  }

  public List<TitanOrgUnit> orgUnitsWithRespondToAnonymousTips() {
    return orgUnitsWithMembershipFilter(membership -> membership.role.tipResponder);
  }

  public List<TitanOrgUnit> orgUnitsWithManageDocumentsPermissions() {
    return orgUnitsWithMembershipFilter(membership -> membership.role.managesDocuments);
  }

  public List<TitanOrgUnit> orgUnitsWithReceiveAllBroadcastsPermissions() {
    return orgUnitsWithMembershipFilter(membership -> membership.role.receivesAllBroadcasts);
  }

  public List<TitanOrgUnit> orgUnitsWithSendBroadcastPermissions() {
    return orgUnitsWithMembershipFilter(membership -> membership.role.sendsBroadcasts);
  }

  /**
   * An org unit matches if any of its memberships allows full or preset-only broadcasts.
   */
  public List<TitanOrgUnit> orgUnitsWithSendBroadcastOrPresetsPermissions() {
    return orgUnitsWithMembershipFilter(membership ->
        membership.role.sendsBroadcasts || membership.role.sendOnlyPresetBroadcasts);
  }

  public List<TitanOrgUnit> orgUnitsWithSendPollPermissions() {
    return orgUnitsWithMembershipFilter(membership -> membership.role.canSendPolls);
  }

  public List<TitanOrgUnit> orgUnitsWithSendEmergencyBroadcastPermissions() {
    return orgUnitsWithMembershipFilter(membership -> membership.role.sendsEmergencyBroadcasts);
  }

  /**
   * isNotEmpty excludes a null or empty conference number, but a whitespace-only number still
   * counts as enabled.
   */
  public List<TitanOrgUnit> orgUnitsWithConferenceBridgeEnabled() {
    return orgUnitsWithMembershipFilter(membership -> StringUtils.isNotEmpty(membership.orgUnit.getConferenceNumber()));
  }

  /**
   * Both conditions must hold on the same membership's role, not across different memberships in
   * the org unit; the same holds for the other combined filters below.
   */
  public List<TitanOrgUnit> orgUnitsWithScheduleEmergencyBroadcastPermissions() {
    return orgUnitsWithMembershipFilter(membership ->
        membership.role.sendsEmergencyBroadcasts && membership.role.scheduleBroadcastMessage);
  }

  public List<TitanOrgUnit> orgUnitsWithScheduleBroadcastPermissions() {
    return orgUnitsWithMembershipFilter(membership -> membership.role.scheduleBroadcastMessage);
  }

  public List<TitanOrgUnit> orgUnitsWithSendLockdownPermissions() {
    return orgUnitsWithMembershipFilter(membership -> membership.role.locksdownOrgUnit);
  }

  public List<TitanOrgUnit> orgUnitsWithSendStatusRequestPermissions() {
    return orgUnitsWithMembershipFilter(membership -> membership.role.sendsPopulationStatusRequests);
  }

  public List<TitanOrgUnit> orgUnitsWithSendBroadcastsToIndividualsPermissions() {
    return orgUnitsWithMembershipFilter(membership -> membership.role.sendBroadcastToIndividuals);
  }

  public List<TitanOrgUnit> orgUnitsWithSendBroadcastsToIndividualsAndSchedulePermissions() {
    return orgUnitsWithMembershipFilter(membership ->
        membership.role.sendBroadcastToIndividuals && membership.role.scheduleBroadcastMessage);
  }

  public List<TitanOrgUnit> orgUnitsWithSendEmergencyBroadcastsToIndividualsPermissions() {
    return orgUnitsWithMembershipFilter(membership ->
        membership.role.sendBroadcastToIndividuals && membership.role.sendsEmergencyBroadcasts);
  }

  public List<TitanOrgUnit> orgUnitsWithSendEmergencyBroadcastsToIndividualsAndSchedulePermissions() {
    return orgUnitsWithMembershipFilter(membership ->
        membership.role.sendBroadcastToIndividuals
            && membership.role.scheduleBroadcastMessage
            && membership.role.sendsEmergencyBroadcasts);
  }

  public List<TitanOrgUnit> orgUnitsWithUserTrackingAdminPermissions() {
    return orgUnitsWithMembershipFilter(membership -> membership.role.userTrackingAdmin);
  }

  public List<TitanOrgUnit> orgUnitsWithAlertInvitationsPermissions() {
    return orgUnitsWithMembershipFilter(membership -> membership.role.receiveAlertInvitations);
  }

  /**
   * Adds matching org units to a set so an org unit with several matching memberships appears
   * once. The returned list follows HashSet order, so callers must not rely on its ordering.
   */
  private List<TitanOrgUnit> orgUnitsWithMembershipFilter(MembershipEvaluation evaluation) {
    Set<TitanOrgUnit> set = new HashSet<>();
    for (TitanMembership membership : memberships) {
      if (evaluation.evaluate(membership)) {
        set.add(membership.orgUnit);
      }
    }
    return new ArrayList<>(set);
  }


  /**
   * Unlike the org unit filters, these return memberships, keeping duplicates of an org unit and
   * the order of the memberships list.
   */
  public List<TitanMembership> membershipsWithSendMedicalRequestsPermissions() {
    return membershipsWithMembershipFilter(membership -> membership.role.sendMedicalRequests);
  }

  public List<TitanMembership> membershipsWithSendAlertPermissions() {
    return membershipsWithMembershipFilter(membership -> membership.role.sendAlerts);
  }

  public List<TitanMembership> membershipsWithSendAlertOutsideOfGeofencePermissions() {
    return membershipsWithMembershipFilter(membership -> membership.role.sendsAlertsOutsideGeofence);
  }

  /**
   * A membership counts as having a timeout whenever its role's sessionTimeoutInterval is
   * non-null, whatever its value.
   */
  public List<TitanMembership> membershipsWithSessionTimeoutEnabled() {
    return membershipsWithMembershipFilter(membership -> membership.role.sessionTimeoutInterval != null);
  }

  /**
   * Single-method interface so each filter can be passed as a lambda.
   */
  private interface MembershipEvaluation {
    boolean evaluate(TitanMembership membership);
  }

  private List<TitanMembership> membershipsWithMembershipFilter(MembershipEvaluation evaluation) {
    List<TitanMembership> matchingMemberships = new ArrayList<>();
    for (TitanMembership membership : memberships) {
      if (evaluation.evaluate(membership)) {
        matchingMemberships.add(membership);
      }
    }
    return matchingMemberships;
  }

  /**
   * Relies on the collection's contains, and so on TitanRole equality, to match roles.
   */
  public boolean hasAnyMemberships(Collection<TitanRole> roles) {
    for (TitanMembership membership : memberships) {
      if (roles.contains(membership.role)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns the internal list itself, so changes made by callers affect this user and every filter
   * method.
   */
  public List<TitanMembership> getAllMemberships() {
    return memberships;
  }

  /**
   * Uses the first membership whose org unit id matches and returns that stored org unit's alert
   * types, not the argument's; returns an empty list when the user has no membership there.
   */
  public List<TitanAlertType> getSendableAlertTypesByOrg(TitanOrgUnit orgUnit) {
    for (TitanMembership membership : memberships) {
      if (membership.orgUnit.id.equals(orgUnit.id)) {
        return membership.orgUnit.getSendableAlertTypes();
      }
    }

    return new ArrayList<>();
  }

  /**
   * Same id lookup as above; false when the user has no membership in that org unit.
   */
  public boolean canReceiveAlertType(String alertType, TitanOrgUnit orgUnit) {
    for (TitanMembership membership : memberships) {
      if (membership.orgUnit.id.equals(orgUnit.id)) {
        return membership.orgUnit.canReceiveAlertType(alertType);
      }
    }

    return false;
  }

  /**
   * Returns the internal list itself, which update clears and refills.
   */
  public List<TitanAccount> getAccounts() {
    return accounts;
  }

  /**
   * True when any account has iotManager set; false with no accounts.
   */
  public boolean isIotManager() {
    if (accounts.size() == 0) {
      return false;
    }

    boolean isIotManager = false;

    for (TitanAccount account : accounts) {
      if (account.iotManager) {
        isIotManager = true;
        break;
      }
    }

    return isIotManager;
  }

  /**
   * True as soon as one account reports emergency contacts disabled, so a single such account
   * decides for the whole user.
   */
  public boolean emergencyContactsDisabled() {
    for (TitanAccount account : accounts) {
        if (account.areEmergencyContactsDisabled()) {
          return true;
        }
    }

    return false;
  }

  /**
   * Scans org units from memberships. isNotBlank, unlike isNotEmpty, also rejects a
   * whitespace-only disclaimer, and an org unit needs at least one background tracking geofence as
   * well.
   */
  public ArrayList<TitanOrgUnit> orgUnitsWithCustomCovidTracingDisclaimers() {
    ArrayList<TitanOrgUnit> orgUnitsWithCustomCovidTracingDisclaimers = new ArrayList<>();
    for (TitanOrgUnit orgUnit : orgUnits) {
      if (orgUnit.getBackgroundTrackingEnabledGeofences().size() > 0 && StringUtils.isNotBlank(orgUnit.getCovidTracingDisclaimer())) {
        orgUnitsWithCustomCovidTracingDisclaimers.add(orgUnit);
      }
    }
    return orgUnitsWithCustomCovidTracingDisclaimers;
  }

  /**
   * Gets the {@link TitanOrgUnit} corresponding to the given id.
   */
  public TitanOrgUnit getOrgUnit(String orgUnitId) {
    // Returns null for an id not seen when populateMaps ran.
    return orgUnitMap.get(orgUnitId);
  }

  /**
   * Gets the {@link TitanMembership}s for a given organization.
   */
  public List<TitanMembership> getMemberships(TitanOrgUnit orgUnit) {
    // Returns null, not an empty list, when the user has no membership in that org unit.
    return orgUnitMemberships.get(orgUnit);
  }

  public String getLastName() {
    return lastName;
  }

  public String getFirstName() {
    return firstName;
  }

  public TitanLanguage getLanguage() {
    return language;
  }

  public List<TitanPhoneNumber> getPhoneNumbers() {
    // Returns a copy, so callers cannot change the stored phone numbers; getEmails does the same.
    return new ArrayList<TitanPhoneNumber>(phoneNumbers);
  }

  public List<TitanUserEmail> getEmails() {
    return new ArrayList<TitanUserEmail>(emails);
  }

  public TitanUserPreferences getUserPreferences() {
    return userPreferences;
  }

  /**
   * True only if every membership is in an org unit with PROFILE_EDITING_NOT_ALLOWED and its role
   * lacks manageUsers. Example: one such membership plus one in an org unit without the setting
   * gives false. With no memberships the loop never runs and the result is true.
   */
  public boolean hasProfileEditingNotAllowed() {
    boolean profileEditingNotAllowed = true;
    for (TitanMembership membership : memberships) {
      if (!(membership.orgUnit.hasConfiguration(TitanOrgUnitConfiguration.PROFILE_EDITING_NOT_ALLOWED) && !membership.role.manageUsers)) {
        profileEditingNotAllowed = false;
        break;
      }
    }
    return profileEditingNotAllowed;
  }

  /**
   * Returns false for null. It returns true when the core sets or membership counts differ.
   * Otherwise it compares the aggregated flags, so swapping one org unit for another under the
   * same cores with identical flags reports no change.
   */
  public boolean membershipsChanged(TitanUser newUser) {
    boolean membershipsChanged = false;
    if (newUser == null) {
      return false;
    } else if (!newUser.allCores().equals(this.allCores())) {
      return true;
    } else if (newUser.getAllMemberships().size() != this.getAllMemberships().size()) {
      return true;
    }

    // Each line ORs in the previous result so one differing flag keeps the answer true;
    // isIotManager compares accounts rather than memberships.
    membershipsChanged = newUser.canChat != this.canChat || membershipsChanged;
    membershipsChanged = newUser.isIotManager() != this.isIotManager() || membershipsChanged;
    membershipsChanged = newUser.managesDocuments != this.managesDocuments || membershipsChanged;
    membershipsChanged = newUser.sendsAlerts != this.sendsAlerts || membershipsChanged;
    membershipsChanged = newUser.sendsEmergencyBroadcasts != this.sendsEmergencyBroadcasts || membershipsChanged;
    membershipsChanged = newUser.locksdownOrgUnit != this.locksdownOrgUnit || membershipsChanged;
    membershipsChanged = newUser.receivesAlerts != this.receivesAlerts || membershipsChanged;
    membershipsChanged = newUser.addsAlertMarkers != this.addsAlertMarkers || membershipsChanged;
    membershipsChanged = newUser.respondsToAnonymousTips != this.respondsToAnonymousTips || membershipsChanged;
    membershipsChanged = newUser.canCreateConversations != this.canCreateConversations || membershipsChanged;
    membershipsChanged = newUser.sendsBroadcasts != this.sendsBroadcasts || membershipsChanged;
    membershipsChanged = newUser.receivesLockdowns != this.receivesLockdowns || membershipsChanged;
    membershipsChanged = newUser.sendsAlertsAndBroadcasts != this.sendsAlertsAndBroadcasts || membershipsChanged;
    membershipsChanged = newUser.sendsPopulationStatusRequests != this.sendsPopulationStatusRequests || membershipsChanged;
    membershipsChanged = newUser.sendsPollRequests != this.sendsPollRequests || membershipsChanged;
    membershipsChanged = newUser.receivesPopulationStatusRequests != this.receivesPopulationStatusRequests || membershipsChanged;
    membershipsChanged = newUser.receivesPollRequests != this.receivesPollRequests || membershipsChanged;
    membershipsChanged = newUser.isMedicalProvider != this.isMedicalProvider || membershipsChanged;
    membershipsChanged = newUser.sendsMedicalRequests != this.sendsMedicalRequests || membershipsChanged;
    membershipsChanged = newUser.scheduleBroadcastMessage != this.scheduleBroadcastMessage || membershipsChanged;
    membershipsChanged = newUser.managesCovidReports != this.managesCovidReports || membershipsChanged;
    membershipsChanged = newUser.receiveZoneDensityNotifications != this.receiveZoneDensityNotifications || membershipsChanged;
    membershipsChanged = newUser.entryChecker != this.entryChecker || membershipsChanged;
    membershipsChanged = newUser.hasFamilyAccess != this.hasFamilyAccess || membershipsChanged;
    membershipsChanged = newUser.sendsRelateRequests != this.sendsRelateRequests|| membershipsChanged;
    membershipsChanged = newUser.sendBroadcastToIndividuals != this.sendBroadcastToIndividuals|| membershipsChanged;
    membershipsChanged = newUser.sendOnlyPresetBroadcasts != this.sendOnlyPresetBroadcasts|| membershipsChanged;
    membershipsChanged = newUser.hasATracingRequirement != this.hasATracingRequirement|| membershipsChanged;
    membershipsChanged = newUser.userTrackingAdmin != this.userTrackingAdmin|| membershipsChanged;
    membershipsChanged = newUser.canReceiveAlertInvitations != this.canReceiveAlertInvitations || membershipsChanged;
    membershipsChanged = newUser.canSendMultipleSOSAlerts != this.canSendMultipleSOSAlerts|| membershipsChanged;
    membershipsChanged = newUser.canReactivateAlerts != this.canReactivateAlerts|| membershipsChanged;

    return membershipsChanged;
  }

  /**
   * Checks every role defined on each org unit the user belongs to, not the user's own membership
   * roles, so it can be true even when managesCovidReports is false.
   */
  public boolean inOrgWithManageCovidReportsPermission() {
    for (TitanOrgUnit unit : this.orgUnits) {
      for (TitanRole role : unit.roles) {
        if(role.manageCovidReports) {
          return true;
        }
      }
    }
    return false;
  }
}
