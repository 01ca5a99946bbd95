/*
 * Holds the string keys, status codes and event names that other code can refer to by constant
 * instead of typing each literal again. Every member is a public static final String set to a
 * literal, so each is a compile-time constant, and the class has no state, no methods and no
 * required call order. Section comments split the constants into groups. A constant's name does
 * not always match its text, and String.equals compares the text with case, so matching depends on
 * the exact literal. Compile-time constants are copied into the classes that use them, so an
 * edited value reaches another class only once that class is recompiled.
 */
package swipe.android.titanHst;

// Making this static final will inline all of these string literals during compilation
public class ApiProperties {
    // Error codes
    public static final String ALREADY_EXISTS = "ALREADY_EXISTS";
    /**
     * This group mixes two spellings: upper snake case such as NOT_FOUND and lower snake case such
     * as audio_conference_ended. A comparison has to use the exact text shown here, not a
     * case-converted form.
     */
    public static final String AUDIO_CONFERENCE_ENDED = "audio_conference_ended";
    public static final String AUDIO_CONFERENCE_STARTED = "audio_conference_started";
    public static final String EMAIL = "email";
    public static final String INVALID_EMAIL_ADDRESS = "INVALID_EMAIL_ADDRESS";
    /**
     * The constant is named NOT_FOUND_ERROR but its text is NOT_FOUND, so a comparison against it
     * matches only the shorter text.
     */
    public static final String NOT_FOUND_ERROR = "NOT_FOUND";
    /**
     * READY is upper case while EMAIL on the line above is lower case; String.equals treats READY
     * and ready as different strings.
     */
    public static final String READY = "READY";
    public static final String TITAN_CORE_ERROR = "TITAN_CORE_ERROR";
    public static final String USER_JOINED_AUDIO_CONFERENCE = "user_joined_audio_conference";
    public static final String USER_LEFT_AUDIO_CONFERENCE = "user_left_audio_conference";
    public static final String VIDEO_CONFERENCE_ENDED = "video_conference_ended";
    public static final String VIDEO_CONFERENCE_STARTED = "video_conference_started";
    // Base keys
    public static final String ACKNOWLEDGEMENT = "acknowledgement";
    /**
     * Base keys use lower camel case, for example accountId. Renaming a constant leaves callers
     * that use the constant working, but changing its text changes the key that is written or
     * looked up.
     */
    public static final String ACCOUNT_ID = "accountId";
    public static final String COMPLETION_DATE = "completionDate";
    public static final String COMPLETION_STATUS = "completionStatus";
    public static final String COUNTRY_CODE = "countryCode";
    public static final String DATA = "data";
    public static final String DENSITY_THRESHOLD = "densityThreshold";
    public static final String DESCRIPTION = "description";
    public static final String EMERGENCY_BROADCASTS = "emergencyBroadcasts";
    public static final String ENDPOINTS = "endpoints";
    public static final String ENABLED = "enabled";
    public static final String ERROR = "error";
    public static final String ERROR_CODE = "errorCode";
    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String FILES = "files";
    /**
     * FILE_NAME holds filename, all lower case with no capital N, unlike the camel case of
     * neighbours such as latestMessage.
     */
    public static final String FILE_NAME = "filename";
    public static final String GENDER = "gender";
    public static final String ID = "id";
    public static final String INTERACTIONS = "interactions";
    public static final String LABEL = "label";
    public static final String LATEST_MESSAGE = "latestMessage";
    public static final String MEDIA_STATUS = "mediaStatus";
    public static final String MESSAGE = "message";
    public static final String METADATA = "metadata";
    public static final String METRICS = "metrics";
    /**
     * The text is microTimeStamp with a capital S, whereas TIMESTAMP below is timestamp in lower
     * case; they are distinct keys.
     */
    public static final String MICRO_TIMESTAMP = "microTimeStamp";
    public static final String NAME = "name";
    public static final String PAGING = "paging";
    public static final String PAYLOAD = "payload";
    public static final String PENDING = "pending";
    public static final String READ = "read";
    public static final String RECEIVE = "receive";
    public static final String RELATIONSHIP = "relationship";
    public static final String REQUEST_LOCATION = "requestLocation";
    public static final String REQUIRED = "required";
    public static final String RESOLVED = "resolved";
    public static final String RESULT = "result";
    public static final String RSSI = "rssi";
    public static final String STATUS = "status";
    public static final String STATUS_COUNT = "statusCount";
    public static final String STATUSES = "statuses";
    public static final String TIMESTAMP = "timestamp";
    public static final String TIP = "tip";
    /**
     * TIP is the lower case tip, while TIPS holds the upper case TIPS, so the two cannot be
     * swapped by adding or removing a trailing s.
     */
    public static final String TIPS = "TIPS";
    public static final String TYPE = "type";
    public static final String UNREAD = "unread";
    public static final String URL = "url";
    public static final String VALUE = "value";
    public static final String VERIFIED = "verified";
    // Metric Keys
    public static final String IOT_MANAGER = "iotManager";
    // Auth & Authorization keys
    public static final String ACCESS_TOKEN = "accessToken";
    /**
     * The text is canSendAlertsOutOfGeoFence, with OutOf and a capital F in GeoFence, which
     * differs from the constant's own wording. Anything that builds or reads this key needs that
     * exact spelling.
     */
    public static final String CAN_SEND_ALERTS_OUTSIDE_GEOFENCE = "canSendAlertsOutOfGeoFence";
    public static final String CAN_REACTIVATE_ALERTS = "canReactivateAlerts";
    public static final String CURRENT_PASSWORD = "currentPassword";
    public static final String NEW_PASSWORD = "newPassword";
    public static final String PASSWORD = "password";
    public static final String PK = "pk";
    public static final String SSO = "sso";
    public static final String USERNAME = "username";
    // User Config maps
    public static final String ACTIVE = "active";
    public static final String ALERT_TYPES = "alertTypes";
    public static final String ALLOW_INVALID_ALERT_LOCATION = "allowInvalidAlertLocation";
    public static final String ALLOW_MULTIPLE_ALERTS = "allowMultipleAlerts";
    public static final String BACKGROUND_TRACKING_ENABLED = "backgroundTrackingEnabled";
    public static final String CHAT_AVAILABLE = "chatAvailable";
    public static final String COVID_TEST_PROMPT = "covidTestPrompt";
    public static final String COVID_TEST_RESULT_REQUIRED = "covidTestResultRequired";
    public static final String CREATED = "created";
    public static final String CRITICAL_NOTIFICATION_SETTINGS = "criticalNotificationSettings";
    public static final String FLOOR = "floor";
    public static final String FORCE = "force";
    public static final String GEOFENCE_ENABLED = "geofenceEnabled";
    public static final String ICON = "icon";
    public static final String LANGUAGE = "language";
    public static final String LOCATION_REQUIRED = "locationRequired";
    public static final String NOTIFICATION_METHODS = "notificationMethods";
    public static final String NOTIFICATIONS = "notifications";
    public static final String ORG_UNIT_FILE = "orgUnitFile";
    /**
     * ORG_UNIT_ID is orgUnitId, separate from ORG_UNIT (orgUnit), ORG_UNIT_NAME (orgUnitName) and
     * ORG_UNIT_CODE (orgUnitCode) elsewhere; each is its own full literal, not built from a shared
     * stem.
     */
    public static final String ORG_UNIT_ID = "orgUnitId";
    public static final String PATIENT_AGREEMENT = "patientAgreement";
    public static final String PROFILE = "profile";
    public static final String PROFILE_EDITING_NOT_ALLOWED = "profileEditingNotAllowed";
    public static final String QUESTIONNAIRES = "questionnaires";
    /**
     * RECEIVE_LOCKDOWN expands to receiveLockDownNotifications. The stored text carries a
     * Notifications suffix and a capital D that the constant name does not show.
     */
    public static final String RECEIVE_LOCKDOWN = "receiveLockDownNotifications";
    public static final String RECEIVE_ZONE_DENSITY_NOTIFICATIONS = "receiveZoneDensityNotifications";
    /**
     * REMOVED_FROM_CONVERSATION sits among camel case config keys, but its text is snake case, the
     * same style as added_to_conversation and conversation_changed in the referencing group.
     */
    public static final String REMOVED_FROM_CONVERSATION = "removed_from_conversation";
    public static final String RESULTS = "results";
    public static final String ROOM = "room";
    public static final String SAFETY_STATUS = "safetyStatus";
    public static final String SESSION_ID = "sessionId";
    public static final String SECURE_TOKENS = "secureTokens";
    /**
     * sessionTimeoutInterval has no unit in its text, unlike thresholdPassedDurationSeconds, and
     * nothing in this class records one.
     */
    public static final String SESSION_TIMEOUT_INTERVAL = "sessionTimeoutInterval";
    public static final String SIGNATURE = "signature";
    public static final String SUBSCRIBED_ALERT_TYPES = "subscribedAlertTypes";
    public static final String SUBSCRIPTION_PLAN = "subscriptionPlan";
    public static final String TEXT = "text";
    public static final String TEXT_SOS_ENABLED = "textSosEnabled";
    public static final String TOKENS = "tokens";
    public static final String USER_GROUPS_ENABLED = "userGroupsEnabled";
    public static final String VACCINE_PASSPORT_PROMPT = "vaccinePassportPrompt";
    public static final String VERSION = "version";
    // Device keys
    public static final String DEVICE_DESCRIPTION = "deviceDescription";
    public static final String DEVICE_ID = "deviceId";
    public static final String DEVICE_TYPE = "deviceType";
    public static final String INSTANCE_ID = "instanceId";
    public static final String MODEL = "model";
    public static final String OS_VERSION = "osVersion";
    public static final String PUSH_TOKEN = "pushToken";
    public static final String SERIAL_NUMBER = "serialNumber";

    // Configuration keys
    public static final String ADDITIONAL_EMERGENCY_NUMBERS = "additionalEmergencyNumbers";
    /**
     * APP_VERSION is appVersion, which differs from VERSION (version) and OS_VERSION (osVersion);
     * the three are separate keys.
     */
    public static final String APP_VERSION = "appVersion";
    /**
     * The unit, megabytes, is part of the key text only; nothing in this class converts or checks
     * a value read under it.
     */
    public static final String APP_FILES_CACHE_SIZE_MEGABYTES = "appFilesCacheSizeMegabytes";
    public static final String AUDIO_TRACK_NAME = "audioTrackName";
    /**
     * CLIENT_ID is clientId and OAUTH_CLIENT_ID is oauthClientId, two different keys despite the
     * shared ending.
     */
    public static final String CLIENT_ID = "clientId";
    public static final String CONFIGURATION = "configuration";
    public static final String CONFERENCE = "conference";
    public static final String GEOFENCE_CIRCLES = "geofenceCircles";
    public static final String GEOFENCE_POLYGONS = "geofencePolygons";
    public static final String IN_TESTING_MODE = "inTestingMode";
    public static final String ONGOING_AUDIO_CONFERENCE = "ongoingAudioConference";
    public static final String ONGOING_VIDEO_CONFERENCE = "ongoingVideoConference";
    /**
     * ONGOING_VIDEO_CALL is ongoingVideoCall, distinct from ONGOING_VIDEO_CONFERENCE above and
     * from VIDEO_CALL, which is the bare videoCall.
     */
    public static final String ONGOING_VIDEO_CALL = "ongoingVideoCall";
    public static final String OAUTH_CLIENT_ID = "oauthClientId";
    public static final String OAUTH_ISSUER_URL = "oauthIssuerUrl";
    public static final String PHONE_NUMBER = "phoneNumber";
    public static final String RECORDING_MEDIA_ID = "recordingMediaId";
    public static final String SESSION_URL = "sessionUrl";
    public static final String TWILIO_TOKEN = "twilioToken";
    public static final String USER_DATA = "userData";
    public static final String USER_INTERACTIONS = "userInteractions";
    public static final String USER_ID = "userId";
    public static final String VIDEO_TRACK_NAME = "videoTrackName";
    // Profile keys
    public static final String EMAIL_ADDRESS = "emailAddress";
    public static final String FIRST_NAME = "firstName";
    public static final String LAST_NAME = "lastName";
    public static final String MEMBERSHIPS = "memberships";
    public static final String ORG_UNIT = "orgUnit";
    // Messaging Keys
    public static final String ANSWER_VALUE = "answer_value";
    /**
     * CONVERSATION_ID is camel case conversationId, whereas the group's first key, answer_value,
     * is snake case. Both spellings must be kept exactly as written.
     */
    public static final String CONVERSATION_ID = "conversationId";
    public static final String LAST_READ_TIMESTAMP = "lastReadTimestamp";
    public static final String MESSAGE_COUNT = "messageCount";
    // Conversation
    public static final String SCHEDULE_BROADCAST_MESSAGE = "scheduleBroadcastMessage";
    public static final String TRIGGERED_ON = "triggeredOn";
    public static final String TOTAL_STATUS_UPDATES = "totalStatusUpdates";
    public static final String TOTAL_COMMENTS = "totalComments";
    /**
     * totalStatusUpdates, totalComments and totalUpdates are three separate keys; nothing here
     * relates totalUpdates to the other two.
     */
    public static final String TOTAL_UPDATES = "totalUpdates";
    // Status
    public static final String EXTRA_SAFETY_STATUS = "extraSafetyStatus";
    public static final String LAST_ACTIVITY_TIMESTAMP = "lastActivityTimestamp";
    public static final String LAST_ALTITUDE = "lastAltitude";
    public static final String LAST_KNOWN_LOCATION = "lastKnownLocation";
    /**
     * LAST_LATITUDE and LAST_LONGITUDE carry the prefix last, while LATITUDE and LONGITUDE in the
     * address group are the plain latitude and longitude, so the two pairs are different keys.
     */
    public static final String LAST_LATITUDE = "lastLatitude";
    public static final String LAST_LONGITUDE = "lastLongitude";
    public static final String LAST_STATUS_UPDATE = "lastStatusUpdate";
    public static final String LAST_TRIGGERED = "lastTriggered";
    /**
     * LOCATION_TIMESTAMP is locationTimestamp, not the same text as LOCATION_UPDATE_TIMESTAMP
     * (locationUpdateTimestamp) in the MISC group.
     */
    public static final String LOCATION_TIMESTAMP = "locationTimestamp";
    public static final String THRESHOLD_PASSED = "thresholdPassed";
    /**
     * The unit, seconds, is part of the key text; nothing here enforces it.
     */
    public static final String THRESHOLD_PASSED_DURATION_SECONDS = "thresholdPassedDurationSeconds";
    // Messages
    public static final String ATTACHMENT = "attachment";
    public static final String ATTACHMENTS = "attachments";
    public static final String FILE = "file";
    public static final String MESSAGES = "messages";
    public static final String PREVIEW_URL = "previewUrl";
    public static final String SENDER_ID = "senderId";
    public static final String SENDER_ROLE = "senderRole";
    /**
     * USER_MESSAGE is snake case user_message. It is the stem of send_user_message,
     * send_user_message_success, send_user_message_failure and receive_user_message, but each of
     * those is a separate full literal, not built from this one.
     */
    public static final String USER_MESSAGE = "user_message";
    // Referencing keys
    public static final String REFERENCE_ID = "referenceId";
    public static final String REFERENCE_TYPE = "referenceType";
    public static final String ACTION_USER = "actionUser";
    /**
     * ADDED_TO_CONVERSATION and CONVERSATION_CHANGED are snake case even though they sit next to
     * the camel case referenceId and actionUser.
     */
    public static final String ADDED_TO_CONVERSATION = "added_to_conversation";
    public static final String CONVERSATION_CHANGED = "conversation_changed";
    // Conversation keys
    public static final String CONVERSATION_EVENT = "conversation_event";
    public static final String ASSET = "asset";
    public static final String ASSETS = "assets";
    /**
     * LAST_MESSAGE is lastMessage, while LATEST_MESSAGE among the base keys is latestMessage; they
     * differ in text and cannot stand in for each other.
     */
    public static final String LAST_MESSAGE = "lastMessage";
    public static final String MEMBERS = "members";
    public static final String CONVERSATIONS = "conversations";
    public static final String CONVERSATION = "conversation";
    // Media
    public static final String ADMINS = "admins";
    public static final String MEDIA = "media";
    public static final String POPULATION_STATUS_REPORT = "populationStatusReport";
    public static final String SEND_USER_MESSAGE = "send_user_message";
    /**
     * The success and failure variants are whole literals, not made by appending to
     * SEND_USER_MESSAGE, so changing that constant's text leaves these two untouched.
     */
    public static final String SEND_USER_MESSAGE_FAILURE = "send_user_message_failure";
    public static final String SEND_USER_MESSAGE_SUCCESS = "send_user_message_success";
    public static final String SMS = "sms";
    public static final String TRANSLATE_CONTENT = "translateContent";
    public static final String UNREAD_MESSAGES = "unreadMessages";
    // ORG UNIT keys
    public static final String ENTRY_CHECKER = "entryChecker";
    public static final String MANAGEMENT = "management";
    public static final String ORG_UNITS = "orgUnits";
    public static final String ORG_UNIT_NAME = "orgUnitName";
    /**
     * LOCKDOWN_ORG_UNIT holds lockdownOrgunits, plural and with a lower case u. Its text therefore
     * differs in case from ORG_UNITS, which is orgUnits with a capital U.
     */
    public static final String LOCKDOWN_ORG_UNIT = "lockdownOrgunits";
    // Address keys
    public static final String ADDRESS = "address";
    public static final String ALTITUDE = "altitude";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    // safety status related keys
    public static final String NONE = "none";
    public static final String SOCIAL_MEDIA_ACCOUNTS = "socialMediaAccounts";
    public static final String WARNING_SIGN = "warningSign";
    // Files
    public static final String CONTENT_MIME_TYPE = "contentMimeType";
    public static final String CONTENT_PATH = "contentPath";
    public static final String MEDIA_ID = "mediaId";
    // SOCIAL MEDIA keys
    public static final String FACEBOOK = "facebook";
    public static final String TWITTER = "twitter";
    // ALERTS keys
    public static final String ADDS_ALERT_MARKERS = "addsAlertMarkers";
    public static final String ALERT = "alert";
    /**
     * ALERT and ALERTS, singular and plural, are separate keys, as are ALERT_MESSAGE and
     * ALERT_MESSAGES below.
     */
    public static final String ALERTS = "alerts";
    public static final String ALERT_MESSAGE = "alertMessage";
    public static final String ALERT_MESSAGES = "alertMessages";
    public static final String ALLOWED_ALERT_TYPES = "allowedAlertTypes";
    public static final String ASSIGNED_USER = "assignedUser";
    public static final String CREATED_AT = "createdAt";
    public static final String LOCATION = "location";
    public static final String MARKERS = "markers";
    public static final String MARKER = "marker";
    /**
     * NON_REPLY is nonReply, while NO_REPLY and NO_REPLY_CAMELCASE later are NoReply and noReply.
     * That makes three near-identical spellings, each unequal to the others under String.equals.
     */
    public static final String NON_REPLY = "nonReply";
    public static final String NUMBER = "number";
    public static final String REPLIED = "replied";
    /**
     * RECEIVE_RELATED_ALERTS holds receiveAlertsFromRelatedUser, a longer text that the name
     * shortens.
     */
    public static final String RECEIVE_RELATED_ALERTS = "receiveAlertsFromRelatedUser";
    public static final String SENDER = "sender";
    public static final String SENDER_NAME = "senderName";
    // Gateway keys
    public static final String CA = "ca";
    public static final String CERT = "cert";
    public static final String GATEWAYS = "gateways";
    public static final String SSO_CONFIGURATIONS = "ssoConfigurations";
    public static final String TOKEN = "token";

    // MISC
    public static final String ACCEPT_RELATE_REQUESTS = "acceptRelateRequests";
    public static final String ACCOUNTS = "accounts";
    public static final String ADVERTISING_URL = "advertisingUrl";
    public static final String ALLOWS_RETAKE = "allowsRetake";
    public static final String ALLOW_MULTIPLE_CHOICE = "allowMultipleChoice";
    public static final String ALLOW_FREE_FORM_ANSWER = "allowFreeformAnswer";
    public static final String ANONYMOUS = "anonymous";
    public static final String ANSWERS = "answers";
    public static final String ARCHIVED = "archived";
    public static final String ASSIGNMENT = "assignment";
    public static final String BEACON = "beacon";
    public static final String BEACONS = "beacons";
    public static final String BEACON_DATA = "beaconData";
    public static final String BROADCAST = "broadcast";
    public static final String BROADCASTS = "broadcasts";
    public static final String BROADCAST_DELIVERY = "broadcastDelivery";
    public static final String CATEGORIES = "categories";
    public static final String CATEGORY = "category";
    public static final String CHAT_CAPABILITY = "chatCapability";
    public static final String CHECK_STATUS = "checkStatus";
    public static final String CHOICE = "choice";
    public static final String CHOICES = "choices";
    public static final String CLIENT_MESSAGE_ID = "clientMessageId";
    public static final String CLIENT_TIMESTAMP = "clientTimestamp";
    public static final String CLIENT_TYPE = "clientType";
    public static final String CODE = "code";
    public static final String CODES = "codes";
    public static final String COMMENT = "comment";
    public static final String COMMENTS = "comments";
    public static final String CONFERENCE_NUMBER = "conferenceNumber";
    public static final String CONTENT = "content";
    public static final String CONTEXT = "context";
    public static final String CONVERSATION_ADMIN = "conversationAdmin";
    /**
     * CONVERSATION_UNARCHIVED is snake case conversation_unarchived, while ARCHIVED is the bare
     * archived.
     */
    public static final String CONVERSATION_UNARCHIVED = "conversation_unarchived";
    public static final String CORES = "cores";
    public static final String COVID_TEST_RESULT = "covidTestResult";
    public static final String COVID_TEST_RESULT_SUBMITTED = "covidTestResultSubmitted";
    public static final String COVID_TRACING_DISCLAIMER = "covidTracingDisclaimer";
    public static final String CREATE_QR = "createQR";
    public static final String CUSTOM_SUCCESS_MESSAGE = "customSuccessMessage";
    public static final String CUSTOM_FAILED_MESSAGE = "customFailedMessage";
    public static final String DISCOVERY = "discovery";
    public static final String DISPLAY_ORDER = "displayOrder";
    public static final String DISTANCE = "distance";
    public static final String DOB = "dob";
    public static final String DOWNLOADABLE_DOCUMENTS = "downloadableDocuments";
    public static final String EDDYSTONES = "eddystones";
    public static final String EDITABLE = "editable";
    public static final String EMAILS = "emails";
    public static final String EMAIL_NOTIFICATIONS = "emailNotifications";
    /**
     * EMBEDDED begins with an underscore, _embedded. That character is part of the key, and
     * dropping it gives a different string.
     */
    public static final String EMBEDDED = "_embedded";
    public static final String EMERGENCY_CALL = "emergencyCall";
    public static final String EMERGENCY_CONTACT = "emergencyContact";
    public static final String EMERGENCY_CONTACTS = "emergencyContacts";
    public static final String EMERGENCY_CONTACTS_DISABLED = "emergencyContactsDisabled";
    public static final String EXPIRATION = "expiration";
    public static final String EXTENSION = "extension";
    public static final String FILE_SIZE = "fileSize";
    public static final String FILE_TYPE = "fileType";
    public static final String FORWARDING_TOKEN = "forwardingToken";
    public static final String GENERATED = "generated";
    public static final String GROUP_MEMBER = "groupMember";
    public static final String HIDDEN = "hidden";
    /**
     * The text is iBeaconUuid, with a lower case i and capital B, while USER_IBEACONS below is
     * userIbeacons with a lower case b; the two keys spell that word differently.
     */
    public static final String IBEACON_UUID = "iBeaconUuid";
    public static final String IDENTITIES = "identities";
    public static final String IDENTITY = "identity";
    public static final String IS_EMERGENCY = "isEmergency";
    public static final String LAST_ACTIVITY = "lastActivity";
    public static final String LAST_SEEN = "lastSeen";
    public static final String LAST_TESTED = "lastTested";
    public static final String LOCATION_UPDATE = "locationUpdate";
    public static final String LOCATION_UPDATE_TIMESTAMP = "locationUpdateTimestamp";
    public static final String LOCKDOWNS = "lockdowns";
    public static final String MAJOR = "major";
    public static final String MAJOR_MINOR = "majorMinor";
    /**
     * MANAGES_COVID_REPORTS holds manageCovidReports, without the s in the name, matching the form
     * of manageDocuments and manageUsers beside it.
     */
    public static final String MANAGES_COVID_REPORTS = "manageCovidReports";
    public static final String MANAGE_DOCUMENTS = "manageDocuments";
    public static final String MANAGE_TOKEN = "manageToken";
    public static final String MANAGE_USERS = "manageUsers";
    public static final String MEDICAL_PROFILE = "medicalProfile";
    public static final String MEDICAL_PROVIDER = "medicalProvider";
    public static final String MINOR = "minor";
    public static final String MUTED = "muted";
    public static final String NEW_NUMBER = "newNumber";
    /**
     * NO_REPLY starts with a capital N, NoReply, while NO_REPLY_CAMELCASE below is noReply.
     * Choosing one over the other changes which incoming text matches.
     */
    public static final String NO_REPLY = "NoReply";
    public static final String NO_REPLY_CAMELCASE = "noReply";
    public static final String NOTES = "notes";
    /**
     * NON_ANONYMOUS is non_anonymous with an underscore, while ANONYMOUS is plain anonymous, so
     * the negative form is not the positive spelling plus a prefix.
     */
    public static final String NON_ANONYMOUS = "non_anonymous";
    /**
     * NOT_SAFE holds UnsafeOnCampus, capitalised and worded differently from the constant, so the
     * name gives no hint of the text that is compared.
     */
    public static final String NOT_SAFE = "UnsafeOnCampus";
    public static final String OPTION = "option";
    public static final String OPTIONS = "options";
    public static final String OPTION_TEXT = "optionText";
    public static final String OPTION_VALUE = "optionValue";
    public static final String ORDER = "order";
    public static final String ORG_UNIT_CODE = "orgUnitCode";
    public static final String PANIC_BUTTONS = "panicButtons";
    public static final String PARTICIPANTS = "participants";
    public static final String PATHS = "paths";
    public static final String PHONE = "phone";
    public static final String PHONE_NUMBERS = "phoneNumbers";
    public static final String PHONE_VERIFICATION_CODE = "phoneVerificationCode";
    public static final String POLL = "poll";
    public static final String POLLS = "polls";
    public static final String POLL_REPLY = "pollReply";
    /**
     * CAN_RECEIVE and CAN_SEND are canReceive and canSend, different texts from canReceivePolls
     * and canSendPolls further down.
     */
    public static final String CAN_RECEIVE = "canReceive";
    public static final String CAN_SEND = "canSend";
    public static final String PREFERENCES = "preferences";
    public static final String PRESET_BROADCAST = "presetBroadcast";
    public static final String PRESET_BROADCASTS = "presetBroadcasts";
    public static final String PROMPT_TEXT = "promptText";
    public static final String PROVIDER = "provider";
    public static final String PUSH = "push";
    public static final String QR_MEDIA = "qrMedia";
    public static final String QUESTION = "question";
    public static final String QUESTIONNAIRE = "questionnaire";
    public static final String QUESTION_TEXT = "questionText";
    public static final String QUESTIONS = "questions";
    public static final String QUESTIONNAIRE_ID = "questionnaireId";
    public static final String RADIUS = "radius";
    public static final String RANDOM = "random";
    /**
     * READ_CONVERSATION is snake case read_conversation, unlike READ, which is the bare read.
     */
    public static final String READ_CONVERSATION = "read_conversation";
    public static final String RECEIVE_STATUS_REQUESTS = "receiveStatusRequests";
    /**
     * RECEIVES_POLLING_REQUESTS holds canReceivePolls and SEND_POLLING_REQUESTS holds
     * canSendPolls. Both texts start with can rather than receive or send, unlike
     * RECEIVE_STATUS_REQUESTS and SEND_STATUS_REQUESTS, whose texts follow their names.
     */
    public static final String RECEIVES_POLLING_REQUESTS = "canReceivePolls";
    public static final String RECEIVE_ALERT_INVITATIONS = "receiveAlertInvitations";
    public static final String RECEIVE_ALERTS = "receiveAlerts";
    public static final String RECEIVE_BROADCASTS = "receiveBroadcasts";
    public static final String RECEIVE_USER_MESSAGE = "receive_user_message";
    public static final String RECIPIENTS = "recipients";
    public static final String RECIPIENT_COUNT = "recipientCount";
    /**
     * RECORDING_URL ends in upper case, recordingURL, while URL and PREVIEW_URL elsewhere are url
     * and previewUrl.
     */
    public static final String RECORDING_URL = "recordingURL";
    public static final String RECORDING_VIDEO = "recordingVideo";
    /**
     * REFRESH_TOKEN is refreshToken, separate from ACCESS_TOKEN (accessToken) and the bare TOKEN
     * (token) in the gateway group.
     */
    public static final String REFRESH_TOKEN = "refreshToken";
    public static final String REGISTRATION = "registration";
    public static final String REGISTRATION_CODE = "registrationCode";
    public static final String RELATIONSHIPS = "relationships";
    public static final String ROLE = "role";
    public static final String ROLES = "roles";
    public static final String ROLE_ID = "roleId";
    public static final String ROLE_NAME = "roleName";
    public static final String SCHEDULED = "scheduled";
    public static final String SCHEDULED_END_TIME = "scheduledEndTime";
    public static final String SCHEDULED_TIME = "scheduledTime";
    public static final String SCHEDULE_INTERVAL = "scheduleInterval";
    public static final String SEND_ALERTS = "sendAlerts";
    /**
     * The text is sendBroadcastToIndividuals, including a To that the constant name leaves out.
     */
    public static final String SEND_BROADCAST_INDIVIDUALS = "sendBroadcastToIndividuals";
    public static final String SEND_BROADCAST_MESSAGE = "sendBroadcastMessage";
    public static final String SEND_EMERGENCY_BROADCAST_MESSAGE = "sendEmergencyBroadcastMessage";
    public static final String SEND_MEDICAL_REQUESTS = "sendMedicalRequests";
    public static final String SEND_POLLING_REQUESTS = "canSendPolls";
    public static final String SEND_RELATE_REQUESTS = "sendRelateRequests";
    public static final String SEND_STATUS_REQUESTS = "sendStatusRequests";
    public static final String SEND_ONLY_PRESET_BROADCASTS = "sendOnlyPresetBroadcasts";
    /**
     * SET_USER_LANGUAGE is snake case set_user_language, while LANGUAGE in the config group is
     * plain language.
     */
    public static final String SET_USER_LANGUAGE = "set_user_language";
    public static final String STATUS_REQUESTS = "statusRequests";
    public static final String STATUS_RESPONSE = "statusResponse";
    public static final String SUBJECT = "subject";
    public static final String SUBSCRIPTION_BASED = "subscriptionBased";
    public static final String TEST_RESULT_MEDIA_ID = "testResultMediaId";
    /**
     * TEXT_PLAIN is the media type text/plain, a slash-separated MIME string rather than a camel
     * case key like its neighbours.
     */
    public static final String TEXT_PLAIN = "text/plain";
    public static final String TEXT_TIP_SETTING = "textTipSetting";
    public static final String TIP_RESPONDER = "tipResponder";
    public static final String TITLE = "title";
    public static final String TOPIC = "topic";
    public static final String TRACING_REQUIREMENT = "tracingRequirement";
    public static final String TRACING_STATUS = "tracingStatus";
    public static final String USER = "user";
    public static final String USERS = "users";
    public static final String USER_GROUPS = "userGroups";
    public static final String USER_IBEACONS = "userIbeacons";
    /**
     * USER_ONE and USER_TWO are userOne and userTwo, a pair of distinct keys.
     */
    public static final String USER_ONE = "userOne";
    public static final String USER_TAGS = "userTags";
    public static final String USER_TRACKING_ADMIN = "userTrackingAdmin";
    public static final String USER_TWO = "userTwo";
    public static final String USE_FOR_SMS = "useForSms";
    public static final String USE_FOR_VOICE = "useForVoice";
    public static final String VACCINE_PASSPORT = "vaccinePassport";
    public static final String VACCINE_PASSPORT_MEDIA_ID = "vaccinePassportMediaId";
    public static final String VACCINE_PASSPORT_REQUIRED = "vaccinePassportRequired";
    public static final String VACCINE_PASSPORT_SUBMITTED = "vaccinePassportSubmitted";
    public static final String VALID_LOCATION = "validLocation";
    public static final String VERIFICATION_CODE = "verificationCode";
    /**
     * VIDEO_CALL is videoCall, which is not the same text as ongoingVideoCall or
     * videoConference-style keys elsewhere.
     */
    public static final String VIDEO_CALL = "videoCall";
    public static final String VOICE = "voice";
    public static final String ZONE = "zone";
    public static final String ZONES = "zones";
    /**
     * These trailing constants come after ZONES rather than in alphabetical order, and CAN_RECEIVE
     * and CAN_SEND above are also out of order, so finding a key here means searching by text, not
     * by position.
     */
    public static final String SMS_NOTIFICATIONS = "smsNotifications";
    public static final String SMS_REPLY_ENABLED = "smsReplyEnabled";
    public static final String SELECT_ALERT_HEADER = "selectAlertHeader";
    public static final String STARTER_USER_ID = "starterUserId";
    /**
     * CONFIRM_BEFORE_SENDING_ALERT and CONFIRM_BEFORE_SENDING_BROADCAST differ only in their last
     * word, confirmBeforeSendingAlert against confirmBeforeSendingBroadcast.
     */
    public static final String CONFIRM_BEFORE_SENDING_ALERT = "confirmBeforeSendingAlert";
    public static final String CONFIRM_BEFORE_SENDING_BROADCAST = "confirmBeforeSendingBroadcast";
    public static final String LOGIN_INSTRUCTIONS = "loginInstructions";
}
