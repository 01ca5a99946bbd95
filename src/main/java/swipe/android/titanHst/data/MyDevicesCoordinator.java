/*
 * Holds the alert buttons and user tags assigned to the user through the devices API. It can
 * trigger one of those buttons when a scanned beacon's second identifier matches the button's
 * instance id. The constructor starts both fetches without completions; a successful fetch
 * replaces its whole set, and a failed one keeps the old set. The trigger path goes from
 * triggerIfBeaconIsMyAlertButton to triggerMyAlertButton. A successful trigger records a
 * per-button time that blocks another trigger of that button for five minutes, and then tells the
 * listener.
 */
package swipe.android.titanHst.data;

import android.location.Location;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.altbeacon.beacon.Beacon;
import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.DevicesApi;
import swipe.android.titanHst.model.TitanLocation;
import swipe.android.titanHst.model.hardware.TitanAlertButton;
import swipe.android.titanHst.model.hardware.TitanUserTag;
import swipe.android.titanHst.model.user.TitanUser;

/**
 * Keeps track of the devices assigned to the user, which includes
 * completing API calls to get devices and for triggering an alertbutton
 * assigned to the user.
 *
 * Simplest use of this is:
 *
 * MyDevicesCoordinator coordinator = new MyDevicesCoordinator(user, listener);
 *
 * The constructor starts loading the devices; once loaded, you can get the list
 * of user tags from getUserTags() and get the list of alert buttons
 * from getAlertButtons().
 *
 * At some point, if the active panic button is one of your own,
 * call triggerIfBeaconIsMyAlertButton(myBeacon, myLocation);
 *
 */
public class MyDevicesCoordinator implements Serializable {

    public static final String TAG = "MyDevicesCoordinator";

    public interface MyAlertButtonsCoordinatorListener {
        void myAlertDeviceHasBeenTriggered();
    }

    /*
     * Completion callback for loading alert devices for a user
     */
    public interface AlertDevicesLoadedCompletion {
        void loaded(Set<TitanAlertButton> alertDevices);
    }

    public interface UserTagsLoadedCompletion {
        void loaded(Set<TitanUserTag> alertDevices);
    }

    /**
     * Both fetches share this flag, so whichever answers first clears it even while the other is
     * still running.
     */
    private boolean isRefreshingStatus;
    /**
     * 300000 ms is five minutes.
     */
    public static final long LOCAL_ALERT_DEVICE_TRIGGER_COOLDOWN = 300000; // ms (5 mins)

    private TitanUser user;

    private Set<TitanUserTag> userTags = new HashSet<>();
    private Set<TitanAlertButton> alertButtons = new HashSet<>();
    /**
     * Last successful trigger time of each button, in milliseconds since the epoch.
     */
    private Map<TitanAlertButton, Long> localTriggerTimeStamps = new HashMap<>();

    private MyAlertButtonsCoordinatorListener listener;

    public MyDevicesCoordinator(TitanUser user, MyAlertButtonsCoordinatorListener listener) {
        this.user = user;
        this.listener = listener;

        // Asynchronously get all devices
        getMyAlertButtons(null);
        getMyUserTags(null);
    }

    public Set<TitanUserTag> getUserTags() {
        return userTags;
    }

    public Set<TitanAlertButton> getAlertButtons() {
        return alertButtons;
    }

    protected void clearData() {
        // The sets are cleared in place, so sets already handed out by the getters become empty
        // too. Clearing the timestamps ends any cooldown.
        userTags.clear();
        alertButtons.clear();
        localTriggerTimeStamps.clear();
    }

    public void getMyAlertButtons(final AlertDevicesLoadedCompletion completion) {
        DevicesApi api = ApiCache.getDevicesApi();
        isRefreshingStatus = true;
        api.getMyAssignedAlertButtons(((success, response) -> {
            isRefreshingStatus = false;
            if (success) {
                // The field gets a new set, so a set handed out earlier by getAlertButtons keeps
                // the old buttons.
                alertButtons = parseAlertButtons(response);
            }

            if (completion != null) {
                // The completion runs even when the call failed, and then gets the previous set.
                completion.loaded(alertButtons);
            }

        }));
    }

    public void getMyUserTags(final UserTagsLoadedCompletion completion) {
        DevicesApi api = ApiCache.getDevicesApi();
        isRefreshingStatus = true;
        api.getMyAssignedUserTags((((success, response) -> {
            isRefreshingStatus = false;
            if (success) {
                // As with alert buttons, a successful fetch swaps in a new set rather than
                // changing the old one.
                userTags = parseUserTags(response);
            }
            if (completion != null) {
                completion.loaded(userTags);
            }
        })));
    }

    private Set<TitanUserTag> parseUserTags(JSONObject respJSON) {
        Set<TitanUserTag> userTags = new HashSet<>();
        // If the key is missing, the result is empty, and on a successful call that empty set
        // replaces the current tags.
        JSONArray userTagsJSONArray = respJSON.optJSONArray("userTags");
        if (userTagsJSONArray == null) {
            return userTags;
        }
        for (int i = 0; i < userTagsJSONArray.length(); i++) {
            try {
                JSONObject userTagJSON = userTagsJSONArray.getJSONObject(i);
                userTags.add(new TitanUserTag(userTagJSON));
            } catch (Exception ex) {
                // A bad entry is skipped, and the entries after it are still parsed.
                System.out.println("Failed to parse userTag: " + ex.getMessage());
            }
        }
        return userTags;
    }

    private Set<TitanAlertButton> parseAlertButtons(JSONObject respJSON) {
        Set<TitanAlertButton> alertDevices = new HashSet<>();
        // The buttons are read from the "panicButtons" key of the response.
        JSONArray alertButtonsJSONArray = respJSON.optJSONArray("panicButtons");
        if (alertButtonsJSONArray == null) {
            return alertDevices;
        }
        for (int i = 0; i < alertButtonsJSONArray.length(); i++) {
            try {
                JSONObject alertButtonJSON = alertButtonsJSONArray.getJSONObject(i);
                alertDevices.add(new TitanAlertButton(alertButtonJSON));
            } catch (Exception ex) {
                System.out.println("Failed to parse alertButton: " + ex.getMessage());
            }
        }
        return alertDevices;
    }

    public void triggerIfBeaconIsMyAlertButton(Beacon beacon, Location location) {
        // Check that the beacon is found
        if (beacon == null || location == null) {
            return;
        }

        final TitanLocation myLocation = new TitanLocation(location);

        // Check that the Beacon exists for this instance ID
        try {
            Date now = new Date();
            // The first matching button is triggered and the method returns, so later buttons are
            // not checked.
            for (TitanAlertButton alertButton : alertButtons) {
                Long localAlertButtonTriggerTimestamp = localTriggerTimeStamps.get(alertButton);
                if (localAlertButtonTriggerTimestamp != null) {
                    // If a button was triggered at time t, it is skipped at t+120000 because
                    // 120000 < 300000. From t+300000 on, it can trigger again.
                    if (now.getTime() - localAlertButtonTriggerTimestamp < LOCAL_ALERT_DEVICE_TRIGGER_COOLDOWN) {
                        TitanApplication.log(TAG + " found my own alert button: " + alertButton.getId() + ". But, it was triggered recently, so we wont trigger again. Last Trigger: " + localAlertButtonTriggerTimestamp);
                        continue;
                    }
                }
                // The beacon's second identifier loses its leading "0x" and is compared with the
                // instance id regardless of case, so "0x00AB" matches "00ab".
                String id2HexString = beacon.getId2().toString().replaceFirst("0x", "");
                if (alertButton.getInstanceId().equalsIgnoreCase(id2HexString)) {
                    TitanApplication.log(TAG + " triggering my own alert button: " + alertButton.getId());
                    triggerMyAlertButton(alertButton, myLocation);
                    return;
                }
            }
        } catch (Exception ex) {}
    }

    private void triggerMyAlertButton(TitanAlertButton alertButton, TitanLocation location) {
        if (alertButton == null || location == null) {
            return;
        }

        DevicesApi api = ApiCache.getDevicesApi();
        api.triggerAlertButton(alertButton.getId(), location, (success, response) -> {
            // The timestamp is recorded only on success and only when a listener is set; with no
            // listener, no cooldown starts.
            if (success && listener != null) {
                Date dateNow = new Date();
                localTriggerTimeStamps.put(alertButton, dateNow.getTime());
                listener.myAlertDeviceHasBeenTriggered();
            }
        });
    }
    /**
     * True from the start of either fetch until the first fetch answers.
     */
    public boolean isRefreshingStatus() {
        return isRefreshingStatus;
    }
}
