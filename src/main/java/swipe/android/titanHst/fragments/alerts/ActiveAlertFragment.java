/*
 * Shows the screen for a user's active alerts: a swipeable pager of alerts, a small
 * non-interactive map of the viewed alert's last location, an end-alert button and an
 * emergency-dial button. The alert on the selected page becomes currentViewingAlert. Each change
 * of that alert reconfigures the dial button and restarts a five-second poll of the alert
 * coordinator, whose results rebuild the pager and page dots. Emergency calls pass through a chain
 * of slider, confirmation and permission steps before ACTION_CALL is launched. Audio, video, chat
 * and full-map screens are opened from the pager. When no active alerts remain, the screen leaves
 * and notifies its end listener.
 */
package swipe.android.titanHst.fragments.alerts;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.VideoActivity;
import swipe.android.titanHst.activities.main.CallType;
import swipe.android.titanHst.activities.main.VoiceCallHolder;
import swipe.android.titanHst.adapters.ActiveAlertInformationAdapter;
import swipe.android.titanHst.api.AlertsApi;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.data.AlertCoordinator;
import swipe.android.titanHst.data.AlertMessagesStore;
import swipe.android.titanHst.fragments.ContactMapFragment;
import swipe.android.titanHst.fragments.ContactMapFragment.ContactInfo;
import swipe.android.titanHst.fragments.ContactMapFragment.CustomMarkerInfo;
import swipe.android.titanHst.fragments.ContactMapFragment.MarkerType;
import swipe.android.titanHst.fragments.EmergencyCallNumbersBottomSheetFragment;
import swipe.android.titanHst.fragments.LocationAwareFragment;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.fragments.base.BaseFragmentEvent;
import swipe.android.titanHst.fragments.base.pushnotifications.NotificationReceiverFragment;
import swipe.android.titanHst.model.TitanLocation;
import swipe.android.titanHst.model.TitanPushNotification;
import swipe.android.titanHst.model.TitanPushNotification.PushNotificationType;
import swipe.android.titanHst.model.alerts.TitanAlert;
import swipe.android.titanHst.model.alerts.TitanAlertMarker;
import swipe.android.titanHst.model.alerts.TitanAlertType;
import swipe.android.titanHst.model.alerts.TitanCustomAlertEmergencyNumber;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.PageDotsView;
import swipe.android.titanHst.views.dialogs.UnlockSliderDialog;

/**
 * Content: Handles alert action functionality button clicks
 */

public class ActiveAlertFragment extends BaseFragment implements View.OnClickListener, LocationAwareFragment, OnMapReadyCallback, NotificationReceiverFragment, AlertEndListener, ContactMapFragment.ContactMapFragmentListener,
        ActiveAlertInformationAdapter.ActiveAlertInformationListener, SOSBottomSheetFragment.SOSBottomSheetFragmentListener {

    private static final String TAG = "ActiveAlertFragment";
    /**
     * Bundle keys. ALERT_ARGUMENT is also used as the intent extra key when the video activity is
     * started.
     */
    private static final String ALERT_ARGUMENT = "ALERT", ALERT_COORDINATOR_ARGUMENT = "ALERT_COORDINATOR";
    /**
     * Request codes that onRequestPermissionsResult uses to tell which permission prompt is being
     * answered.
     */
    private static final int CALL_PHONE_REQUEST_CODE = 100, READ_PHONE_STATE_REQUEST_CODE = 101;
    private static final float MINIMUM_LOCATION_ACCURACY = 20.0f;
    /**
     * Milliseconds used as both the first delay and the repeat interval of the alert poll.
     */
    private static final int POLLING_PERIOD = 5000;
    /**
     * Source of the active alert list. It is nulled in onDestroy, so callbacks that may arrive
     * later check it before use.
     */
    public AlertCoordinator alertCoordinator;
    private TextView endAlertButton;
    private TextView dial911;
    private ActiveAlertChatFragment chatFragment;
    private AlertEndListener endListener;
    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;
    private PageDotsView pageDots;
    private Marker userMarkerOnMapView;
    private ContactMapFragment contactMapFragment;
    /**
     * The alert shown on the selected pager page. Calls, chat, map and end actions all act on it.
     */
    public TitanAlert currentViewingAlert;
    /**
     * Replaced by restartAlertPolling and set to null once the alert ends or the fragment is
     * destroyed.
     */
    private Timer timer = new Timer();
    /**
     * Set while a conference request is in flight, so repeated taps do not start a second request.
     */
    private boolean isStartingCall = false;
    /**
     * Lets startVideoRoom skip the switch-calls prompt once, after the user has agreed to leave a
     * conference call.
     */
    public boolean attemptingToEndCall = false;
    private ViewPager activeAlertInformationPager;
    private ActiveAlertInformationAdapter adapter;
    /**
     * Number used by the dial chain. configureDial911Button builds it from the device emergency
     * number, and a selection from the emergency numbers sheet replaces it.
     */
    private TitanCustomAlertEmergencyNumber emergencyPhoneNumberToCall;
    /**
     * Makes sure the phone-state permission is requested at most once per fragment instance, so a
     * refusal does not prompt again on every reconfigure.
     */
    private boolean phoneStatePermissionRequested = false;
    /**
     * Non-null while the new-alert sheet is showing. This keeps a second sheet from opening.
     */
    SOSBottomSheetFragment bottomSheetFragment;

    /**
     * The coordinator goes into the arguments bundle as a Serializable. The end listener is only
     * assigned to a field and is not kept in the bundle.
     */
    public static ActiveAlertFragment newInstance(final AlertCoordinator alertCoordinator, final AlertEndListener listener) {
        Bundle args = new Bundle();
        args.putSerializable(ALERT_COORDINATOR_ARGUMENT, alertCoordinator);

        ActiveAlertFragment fragment = new ActiveAlertFragment();
        fragment.endListener = listener;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // The coordinator is read once and then removed from the arguments, so the bundle does
            // not keep a reference to it.
            this.alertCoordinator = (AlertCoordinator) getArguments().getSerializable(ALERT_COORDINATOR_ARGUMENT);
            getArguments().remove(ALERT_COORDINATOR_ARGUMENT);
        }

        reloadTitle();
        // Requires at least one active alert. The first one is shown until the user swipes to
        // another page.
        currentViewingAlert = alertCoordinator.currentlyActiveAlerts().get(0);
        adapter = new ActiveAlertInformationAdapter(getContext(), currentViewingAlert, getUser().canSendMultipleSOSAlerts, this);
        adapter.setAlertsList(alertCoordinator.currentlyActiveAlerts());
        // Starts the poll in onCreate, so the list refreshes before the view exists.
        // alertsListUpdated guards against the missing pager through adapter and coordinator
        // checks only.
        restartAlertPolling();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_active_alert, container, false);

        endAlertButton = rootView.findViewById(R.id.end_alert_button);
        endAlertButton.setOnClickListener(this);
        dial911 = rootView.findViewById(R.id.dial_911_button);
        configureDial911Button();

        // The map fragment is added only once. When the view is recreated, the existing child
        // fragment is kept rather than added again, and its new map is requested again.
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.map_fragment_container, mapFragment, null)
                    .commit();
            getChildFragmentManager().executePendingTransactions();
        }
        mapFragment.getMapAsync(this);

        pageDots = rootView.findViewById(R.id.page_dots);

        // Dots appear only with two or more alerts. A single alert has no pages to indicate.
        if (adapter.getCount() > 1) {
            pageDots.setNumberOfDots(adapter.getCount());
        } else {
            pageDots.setVisibility(View.GONE);
        }

        activeAlertInformationPager = rootView.findViewById(R.id.view_pager);
        // Keeps up to five pages on either side alive, so swiping between a few alerts does not
        // rebuild their views.
        activeAlertInformationPager.setOffscreenPageLimit(5);
        activeAlertInformationPager.setAdapter(adapter);
        activeAlertInformationPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                // Changing the page changes the viewed alert. That restarts polling and
                // reconfigures the dial button for the new alert's type.
                nowViewingAlert(adapter.getAlertAtPosition(position));
                pageDots.selectDotAtIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }
        });

        return rootView;
    }

    private void configureDial911Button() {
        // Without telephony the method hides the button and returns early.
        if (getContext() == null || dial911 == null) return;
        // With no alert to act on, the button stays hidden.
        if (currentViewingAlert == null) {
            dial911.setVisibility(View.GONE);
            return;
        }
        if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            dial911.setVisibility(View.GONE);
            return;
        }

        // The button appears only when the alert's type asks for an emergency call prompt.
        if (isAlertTypePromptEmergencyCall(currentViewingAlert)) {

            if (getActivity() != null && ContextCompat.checkSelfPermission(
                    getActivity(),
                    android.Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Without phone-state permission the button is left unconfigured. A grant
                // re-enters this method through onRequestPermissionsResult.
                if (!phoneStatePermissionRequested) {
                    phoneStatePermissionRequested = true;
                    requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE}, READ_PHONE_STATE_REQUEST_CODE);
                }
                return;
            }

            String phoneNumber = TitanUtils.emergencyPhoneNumber(getContext());
            // Replacing the empty string inserts a dash before every character and at the end, so
            // "112" becomes "-1-1-2-". Trimming the first and last characters gives the label
            // "1-1-2".
            String dashedPhoneNumber = phoneNumber.replace("", "-");
            String formatedPhoneNumber = dashedPhoneNumber.substring(1, dashedPhoneNumber.length() - 1);
            emergencyPhoneNumberToCall = new TitanCustomAlertEmergencyNumber(phoneNumber, formatedPhoneNumber);
            String dialButtonName = getString(R.string.dial) + " " + formatedPhoneNumber;

            // When the org unit has extra numbers, the button gets a generic label, and tapping it
            // opens a list instead of dialing directly.
            if (currentViewingAlert.getOrgUnit().getAdditionalEmergencyNumbers().size() > 0) {
                dialButtonName = getString(R.string.call_help);
            }

            dial911.setVisibility(View.VISIBLE);
            dial911.setText(dialButtonName);
            dial911.setOnClickListener(this);

        } else {
            dial911.setVisibility(View.GONE);
        }
    }

    /**
     * Finds the alert's type among its org unit's types by id and returns that type's flag. An
     * unknown type id or a null alert gives false.
     */
    private boolean isAlertTypePromptEmergencyCall(TitanAlert alert) {
        if (alert == null) return false;
        for (TitanAlertType alertType : alert.getOrgUnit().alertTypes) {
            if (alert.getAlertTypeId().equals(alertType.id)) {
                return alertType.promptForEmergencyCall;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // The poll must stop here, or its task would keep calling into a destroyed fragment.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (this.googleMap != null) {
            googleMap.clear();
        }
        googleMap = null;
        mapFragment = null;
        endListener = null;
        alertCoordinator = null;

        // Any voice call held by the hosting activity is ended along with this screen.
        if (getActivity() instanceof VoiceCallHolder) {
            ((VoiceCallHolder) getActivity()).endCall();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Alerts can end while the screen is in the background. If the coordinator no longer
        // reports an active alert for this org unit, the end path runs. alertEnded itself still
        // returns early while any alert remains in the list.
        if (alertCoordinator != null && currentViewingAlert != null && !alertCoordinator.hasActiveAlert(currentViewingAlert.getOrgUnit())) {
            alertEnded(currentViewingAlert);
        }

        if (pageDots != null && activeAlertInformationPager != null) {
            // Re-syncs the highlighted dot with the pager page after returning to the screen.
            pageDots.selectDotAtIndex(activeAlertInformationPager.getCurrentItem());
        }
    }

    @Override
    public void onClick(final View view) {
        if (view.getId() == R.id.end_alert_button) {
            endAlertButtonClicked();
        } else if (view.getId() == R.id.dial_911_button) {
            // The same button leads to two flows. With extra numbers it opens the selection sheet,
            // and otherwise it goes straight to the slider confirmation.
            if (currentViewingAlert.getOrgUnit().getAdditionalEmergencyNumbers().size() > 0) {
                displayEmergencyCallNumbers();
            } else {
                slideVerifyToEmergencyCall();
            }
        }
    }

    private void displayEmergencyCallNumbers() {
        if (currentViewingAlert == null) return;
        List<TitanCustomAlertEmergencyNumber> customAlertEmergencyNumbers = currentViewingAlert.getOrgUnit().getAdditionalEmergencyNumbers();
        if (customAlertEmergencyNumbers.size() == 0) return;

        // Numbers marked custom skip the slider and confirmation and are dialed at once. Standard
        // numbers go through the slider first.
        EmergencyCallNumbersBottomSheetFragment.newInstance(customAlertEmergencyNumbers, emergencyPhoneNumberToCall -> {
            if (emergencyPhoneNumberToCall == null) return;
            this.emergencyPhoneNumberToCall = emergencyPhoneNumberToCall;
            if (emergencyPhoneNumberToCall.isCustom) {
                callEmergencyNumber_PROTECTED(true, true, true, true, "DO IT");
            } else {
                slideVerifyToEmergencyCall();
            }

        }).show(getParentFragmentManager(), EmergencyCallNumbersBottomSheetFragment.TAG);
    }

    /**
     * First step of the standard chain: slider, then the confirmation dialog, then
     * callEmergencyNumber_PROTECTED.
     */
    private void slideVerifyToEmergencyCall() {
        if (getContext() == null || emergencyPhoneNumberToCall == null) return;

        UnlockSliderDialog.newDialog(getContext(), emergencyPhoneNumberToCall.name, () -> promptEmergencyCall()).show();
    }

    /**
     * Second step: a yes/no dialog that names the number. Only the Call action proceeds, and "No"
     * has no action.
     */
    private void promptEmergencyCall() {
        if (getContext() == null || emergencyPhoneNumberToCall == null) return;

        String emergencyNumberToDialLabel = emergencyPhoneNumberToCall.name;

        String callNumberPrompt = getString(R.string.are_you_sure_you_want_to_dial) + " " + emergencyNumberToDialLabel + "?";
        AlertView.AlertViewAction callButton = new AlertView.AlertViewAction(getString(R.string.call),
                () -> callEmergencyNumber_PROTECTED(true, true, true, true, "DO IT"));
        AlertView.AlertViewAction cancelButton = new AlertView.AlertViewAction(getString(R.string.no), null, AlertView.AlertViewActionColor.RED);
        AlertView alertView = new AlertView(getContext(), AlertView.AlertViewType.WARNING, getString(R.string.emergency_call),
                callNumberPrompt, callButton, cancelButton, AlertView.AlertViewOrientation.VERTICAL);
        alertView.show();
    }

    /**
     * Dials only when all four flags are true and the token equals "DO IT". Every caller in this
     * class passes exactly those values.
     */
    private void callEmergencyNumber_PROTECTED(
            boolean confirmed,
            boolean verified,
            boolean userReady,
            boolean userAgreeToCall,
            String token) {

        if (!(confirmed && verified && userReady && userAgreeToCall) || !token.equals("DO IT"))
            return;
        if (getContext() == null) return;

        if (getActivity() != null &&
                ContextCompat.checkSelfPermission(
                        getActivity(),
                        Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED) {
            // If permission is missing, the dial is deferred. The CALL_PHONE result handler calls
            // this method again with the same arguments.
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, CALL_PHONE_REQUEST_CODE);
        } else {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + emergencyPhoneNumberToCall.number));
            startActivity(intent);
            // For standard numbers only, an automated chat message naming the user and the number
            // is posted to the user's own active alert. Its send result is ignored.
            if (!emergencyPhoneNumberToCall.isCustom) {
                AlertMessagesStore alertMessagesStore = new AlertMessagesStore(getUser(), alertCoordinator.getActiveUserAlert());
                String messageToSend = "[" + getString(R.string.automated) + "] " + getUser().getFirstName() + " " + getUser().getLastName() + " ";
                messageToSend += getString(R.string.has_initiated_emergency_call_to) + ": " + emergencyPhoneNumberToCall.name;
                alertMessagesStore.sendAlertMessage(messageToSend, (success, response) -> {
                });
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, because each request here asks for a single
        // permission.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == CALL_PHONE_REQUEST_CODE) {
            callEmergencyNumber_PROTECTED(true, true, true, true, "DO IT");
        } else if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == READ_PHONE_STATE_REQUEST_CODE) {
            configureDial911Button();
        }
    }

    /**
     * Cancelling and then creating a new Timer is needed because a cancelled Timer cannot take new
     * tasks. The first update comes POLLING_PERIOD after each restart.
     */
    private void restartAlertPolling() {
        // restart polling for this alert to update UI
        if (timer != null) {
            timer.cancel();
            timer = new Timer();
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (alertCoordinator == null) return;
                // Each tick asks the coordinator to refresh its active alerts, and the UI is
                // rebuilt in the completion callback.
                alertCoordinator.updateActiveAlerts(() -> alertsListUpdated());
            }
        }, POLLING_PERIOD, POLLING_PERIOD);
    }

    private void alertsListUpdated() {
        if (alertCoordinator == null || adapter == null) return;

        // An empty list means every alert has ended, so the screen leaves and skips the pager
        // update.
        if (alertCoordinator.currentlyActiveAlerts().size() == 0) {
            goBack();
            return;
        }

        adapter.setAlertsList(alertCoordinator.currentlyActiveAlerts());

        // Dots are rebuilt only when the alert count changes. For example, going from 3 to 2
        // alerts resizes them, and going to 1 hides them.
        if (this.pageDots != null && this.pageDots.getNumberOfDots() != adapter.getCount()) {

            if (adapter.getCount() > 1) {
                pageDots.setVisibility(View.VISIBLE);
                pageDots.setNumberOfDots(adapter.getCount());
                pageDots.selectDotAtIndex(activeAlertInformationPager.getCurrentItem());
            } else {
                pageDots.setVisibility(View.GONE);
            }
        }

        // Re-reads the alert on the current page after the list changes. This also restarts the
        // poll timer, so every update reschedules the next one.
        nowViewingAlert(adapter.getAlertAtPosition(activeAlertInformationPager.getCurrentItem()));
    }

    public void goToChat(TitanAlert alert) {
        chatFragment = ActiveAlertChatFragment.newInstance(alert, alertCoordinator, this);
        goToFragment(chatFragment);
    }

    /**
     * Ending an alert always goes through a confirmation dialog. Only the red End Alert action
     * calls endAlert.
     */
    private void endAlertButtonClicked() {
        if (getActivity() == null) return;

        String cancelButtonText = getActivity().getString(R.string.cancel);
        String endAlertButtonText = getActivity().getString(R.string.end_alert);

        AlertView.AlertViewAction cancelBtn = new AlertView.AlertViewAction(cancelButtonText, null);
        AlertView.AlertViewAction confirmBtn = new AlertView.AlertViewAction(endAlertButtonText, () -> endAlert(), AlertView.AlertViewActionColor.RED);
        String title = getActivity().getResources().getString(R.string.confirm_end_alert);
        AlertView alertView = new AlertView(getActivity(), AlertView.AlertViewType.INFO, title, null, confirmBtn, cancelBtn);
        alertView.show();
    }

    private void endAlert() {
        if (this.alertCoordinator == null) return;
        showLoadingView();
        // Ends only the viewed alert. Other alerts of the user stay active.
        alertCoordinator.endAlert(currentViewingAlert, error -> {
            hideLoadingView();
            if (error != null) {
                showError(R.string.end_alert_error);
            } else {
                List<TitanAlert> alerts = new ArrayList<>();
                if (alertCoordinator != null) {
                    alerts = alertCoordinator.currentlyActiveAlerts();
                }
                // The fragment leaves only when no alerts remain, and then it broadcasts
                // ALERT_ENDED with the ended alert. Otherwise it announces the resolution and
                // refreshes the pager.
                if (alerts.size() == 0) {
                    Log.d(TAG, "endAlert: goback");
                    goBack();
                    BaseFragmentEvent event = BaseFragmentEvent.ALERT_ENDED;
                    event.setRelevantObject(currentViewingAlert);
                    notifyEvent(event);
                } else {
                    showInfo("", currentViewingAlert.getAlertTypeName() + " has been resolved");
                    alertsListUpdated();
                }
            }
        });
    }

    /**
     * An alert equal to the one shown is ignored. Otherwise the list is refreshed, the new alert
     * replaces the current one, and an inactive alert takes the end path instead of updating chat
     * and the map.
     */
    private void alertUpdated(final TitanAlert alert) {
        if (getActivity() == null || alertCoordinator == null || alert.equals(currentViewingAlert))
            return;

        alertsListUpdated();
        currentViewingAlert = alert;

        if (currentViewingAlert == null || !currentViewingAlert.isActive()) {
            alertEnded(currentViewingAlert);
            return;
        }

        if (chatFragment != null) {
            chatFragment.updateAlert(currentViewingAlert);
        }
        updateAlertMap();
    }

    @Override
    public void alertEnded(final TitanAlert alert) {

        // Leaving happens only when the coordinator reports no active alerts. While any remain,
        // this call does nothing.
        if (alertCoordinator.currentlyActiveAlerts().size() > 0) return;

        if (endListener != null) {
            endListener.alertEnded(alert);
        }

        // Stopping the timer here keeps the poll from reviving a screen that has already reported
        // its end.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Any open video session is closed together with the alert.
        VideoActivity.closeInstance();
    }

    /**
     * Order of checks: a phone call already running on the device blocks the request; a different
     * call leads to a switch prompt; a call for this same alert is rejoined without a new token;
     * and only then is a conference requested from the server.
     */
    public void startAlertConference(TitanAlert alert) {

        if (alert == null) return;

        String activeCallId = getActiveAudioCall();

        if (TitanUtils.isCallActive(getActivity())) {
            showError(R.string.error_user_on_call_alert_audio_message);
            return;
        }

        // Because && binds tighter than ||, a true isInActiveCall() always leads to the switch
        // prompt, even when activeCallId matches this alert.
        if (activeCallId != null && !activeCallId.equals(alert.getId()) || isInActiveCall()) {
            promptUserToSwitchCalls(this::goToActiveAudioCall);
            return;
        }

        if (activeCallId != null && activeCallId.equals(alert.getId())) {

            if (getActivity() != null && getActivity() instanceof VoiceCallHolder) {

                String title = alert.getSenderName() + "'s " + getActivity().getString(R.string.alert);
                // The title reads as the sender's alert, unless the current user sent it, in which
                // case the "your alert" string is used.
                if (alert.getSenderId().equals(getUser().id)) {
                    title = getActivity().getString(R.string.your_alert);
                }
                ((VoiceCallHolder) getActivity()).startCall(CallType.ALERT, alert, alert.getId(), null, title, alert.getOrgUnit().name);

            }
            return;
        }

        // Drops repeated requests while one is still in flight. The flag is cleared in the
        // callback whether or not the request succeeds.
        if (isStartingCall) return;

        showLoadingView();
        isStartingCall = true;
        AlertsApi api = ApiCache.coreApi(alert.getOrgUnit().core, AlertsApi.class);
        api.startAlertConference(alert, (success, resp) -> {
            hideLoadingView();
            if (success && resp != null) {
                try {
                    // The server response must carry a "twilioToken" field. If it is missing or
                    // unreadable, the catch block shows the audio error.
                    String token = resp.getString("twilioToken");

                    if (getActivity() != null && getActivity() instanceof VoiceCallHolder) {

                        String title = alert.getSenderName() + "'s " + getActivity().getString(R.string.alert);
                        if (alert.getSenderId().equals(getUser().id)) {
                            title = getActivity().getString(R.string.your_alert);
                        }
                        ((VoiceCallHolder) getActivity()).startCall(CallType.ALERT, alert, alert.getId(), token, title, alert.getOrgUnit().name);

                    }
                } catch (final Exception ignored) {
                    showError(R.string.audio_error);
                }
            } else {
                showError(R.string.audio_error);
            }
            isStartingCall = false;
        });
    }

    /**
     * Reopens whichever call the activity already holds. Only its id is passed, and the alert,
     * token and titles are left null.
     */
    public void goToActiveAudioCall() {
        String activeCall = getActiveAudioCall();
        if (getActivity() != null && getActivity() instanceof VoiceCallHolder) {
            ((VoiceCallHolder) getActivity()).startCall(CallType.ALERT, null, activeCall, null, null, null);
        }
    }


    public void startVideoRoom(final TitanAlert alert) {
        if (alert == null) return;

        if (getContext() != null && TitanUtils.isCallActive(getContext())) {
            showError(R.string.error_user_on_call_alert_video_stream_message);
            return;
        }

        String activeCallId = getActiveAudioCall();
        // Evaluates as activeCallId != null, or isInActiveCall(), or (a conference exists and no
        // end is pending). Any of these shows the switch prompt first.
        if (activeCallId != null || isInActiveCall() || alert.hasConference() && !attemptingToEndCall) {
            promptUserToSwitchCalls(() -> {
                // Agreeing to switch sets attemptingToEndCall for conference alerts, so the next
                // call here passes the conference check and opens video.
                if (alert.hasConference()) attemptingToEndCall = true;
                goToActiveAudioCall();
            });
            return;
        }
        attemptingToEndCall = false;

        if (alert == null) {
            showError(getString(R.string.video_connection_error));
            return;
        }

        // The video screen receives the user and the alert as extras under "USER" and
        // ALERT_ARGUMENT.
        final Intent intent = new Intent(getActivity(), VideoActivity.class);
        intent.putExtra("USER", getUser());
        intent.putExtra(ALERT_ARGUMENT, alert);
        startActivity(intent);
    }

    @Override
    public Location getUserLocation() {
        return getLastRecentLocation();
    }

    /**
     * Centers the small map on each received location at zoom 16. It also replaces the fallback
     * pin with the built-in location layer when fine location is granted.
     */
    @Override
    public void locationReceived(Location location) {
        if (googleMap != null) {
            if (ContextCompat.checkSelfPermission(
                    getActivity(),
                    ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            }
            // The fallback pin from onMapReady is removed, so it no longer marks the alert
            // location once the device location is in use.
            if (userMarkerOnMapView != null) {
                userMarkerOnMapView.remove();
                userMarkerOnMapView = null;
            }
            CameraUpdate camPos = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 16f);
            googleMap.animateCamera(camPos);
        }
    }

    /**
     * The small map is a preview, so scroll and zoom are turned off and a tap opens the full alert
     * map instead.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        TitanUtils.setMapDarkMode(getActivity(), googleMap);
        googleMap.getUiSettings().setScrollGesturesEnabled(false);
        googleMap.getUiSettings().setZoomGesturesEnabled(false);

        // The camera is placed on the alert's last reported location, which requires
        // currentViewingAlert to be set before the map is ready.
        LatLng position = new LatLng(currentViewingAlert.getLastLocation().latitude, currentViewingAlert.getLastLocation().longitude);

        if (getActivity() != null) {
            if (ContextCompat.checkSelfPermission(
                    getActivity(),
                    ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(true);
            } else {
                // Without fine location permission, a plain marker at the alert location stands in
                // for the location layer.
                userMarkerOnMapView = googleMap.addMarker(new MarkerOptions().position(position));
            }
        } else {
            userMarkerOnMapView = googleMap.addMarker(new MarkerOptions().position(position));
        }

        CameraUpdate camPos = CameraUpdateFactory.newLatLngZoom(position, 16f);
        googleMap.animateCamera(camPos);

        googleMap.setOnMapClickListener(click -> goToAlertMap());
    }

    public void goToAlertMap() {
        if (currentViewingAlert == null) return;
        // Marker adding is offered only for an active alert whose org unit is among those where
        // the user may add alert markers. Otherwise a view-only map opens.
        if (currentViewingAlert.isActive() && getUser().orgUnitsWithAddAlertMarkersPermissions().contains(currentViewingAlert.getOrgUnit())) {
            contactMapFragment = ContactMapFragment.newInstance(this, currentViewingAlert, getString(R.string.alert_map_title), (location, markerText) -> {
                Log.d(TAG, "Add marker: " + location);
                showLoadingView();
                addCustomAlertMarker(location, markerText);
            });
        } else {
            contactMapFragment = ContactMapFragment.newInstance(this, currentViewingAlert, getString(R.string.alert_map_title));
        }

        goToFragment(contactMapFragment);
    }

    /**
     * The server replies with an alert list. Its first parsed alert replaces the current one, so
     * the redrawn map includes the new marker. On failure only the loading view is hidden.
     */
    private void addCustomAlertMarker(TitanLocation location, String notes) {
        if (currentViewingAlert == null) return;
        AlertsApi api = ApiCache.coreApi(currentViewingAlert.getOrgUnit().core, AlertsApi.class);
        api.addAlertMarker(currentViewingAlert.getId(), notes, location, (success, alerts) -> {
            Log.d(TAG, "added marker: " + success);
            hideLoadingView();
            if (success) {
                this.showSuccess(R.string.marker_add_success);
                TitanAlert alert = this.alertCoordinator.parseFirstAlertFromList(alerts);
                if (alert != null) {
                    this.currentViewingAlert = alert;
                }
                updateAlertMap();
            }
        });
    }


    /**
     * Draws nothing until the full map fragment exists. onContactMapReady calls this again once
     * that map can accept markers.
     */
    public void updateAlertMap() {
        if (contactMapFragment == null || currentViewingAlert == null) return;

        if (currentViewingAlert.getBeacons() != null)
            Log.d(TAG, "updateAlertMap: beacon cnt: " + currentViewingAlert.getBeacons().size());

        // The overlay tracks location validity, and the sender's danger marker is drawn only when
        // the location is valid.
        contactMapFragment.setLocationValidOverlay(currentViewingAlert.isValidLocation());
        if (currentViewingAlert.isValidLocation()) {
            Log.d(TAG, "updateAlertMap: " + currentViewingAlert.getLastLocationTimestamp());
            // The danger marker is keyed by sender id. The timestamp is multiplied by 1000L as a
            // long, so a value of 90 becomes 90000 without int overflow.
            contactMapFragment.addMarker(currentViewingAlert.getSenderId(), currentViewingAlert.getLastLocation(),
                    new ContactInfo(currentViewingAlert.senderEmail,
                            currentViewingAlert.getSenderName(),
                            currentViewingAlert.senderPhone,
                            currentViewingAlert.getLastLocation(),
                            currentViewingAlert.getLastLocationTimestamp() * 1000L,
                            currentViewingAlert.getBeacons()), MarkerType.DANGER, true);
        }
        List<TitanAlertMarker> markerList = currentViewingAlert.getMarkers();
        if (markerList != null) {
            // Each marker is keyed by its own id and shows its creator's name, message and phone.
            for (TitanAlertMarker marker : markerList) {
                String markerCreatedBy = marker.getUser().getName();
                contactMapFragment.addMarker(marker.getId(), marker.getLocation(), new CustomMarkerInfo(marker.getId(),
                        markerCreatedBy, marker.getMessage(), marker.getUser().getPhone(), marker.getLocation()), MarkerType.ALERT_MARKER, false);
            }
        }
    }

    /**
     * A null id returns null without asking the coordinator.
     */
    public TitanAlert getAlertById(String alertId) {
        if (alertId == null) return null;
        return alertCoordinator.getAlert(alertId);
    }

    @Override
    public String getTitleString() {
        if (currentViewingAlert == null) return null;
        // Capitalizes only the first letter of the type name, so "fire" becomes "Fire" followed by
        // the alert string.
        return StringUtils.capitalize(currentViewingAlert.getAlertTypeName()) + " " + getString(R.string.alert);
    }

    @Override
    public void receivedPushNotification(TitanPushNotification notification) {
        // The notification's subType carries the alert id. Only ALERT_END notifications for an
        // alert the coordinator knows are handled.
        final TitanAlert alert = alertCoordinator.getAlert(notification.subType);
        if (alert != null && notification.type == PushNotificationType.ALERT_END && alert.getId().equals(notification.subType)) {
            // alert ended
            if (alertCoordinator != null) {
                // The coordinator is updated first, so the count check in alertEnded sees the
                // alert as gone.
                alertCoordinator.alertEnded(alert);
            }
            alertEnded(alert);
        }
    }

    @Override
    public boolean displayActionBar() {
        // This screen has no action bar, no back button and no back navigation of its own.
        return false;
    }

    @Override
    public boolean showBackButton() {
        return false;
    }

    @Override
    public boolean shouldGoBack() {
        return false;
    }

    @Override
    public void onContactMapReady() {
        // Markers are pushed only after the full map reports ready. Earlier calls to
        // updateAlertMap would have no map to draw on.
        if (contactMapFragment == null) return;
        updateAlertMap();
    }

    /**
     * Called on page changes and list updates. A null alert hides both buttons, and
     * configureDial911Button then decides the dial button's final state.
     */
    public void nowViewingAlert(TitanAlert alert) {

        if (this.endAlertButton != null) {
            this.endAlertButton.setVisibility(alert == null ? View.GONE : View.VISIBLE);
        }

        if (dial911 != null) {
            dial911.setVisibility(alert == null ? View.GONE : View.VISIBLE);
        }

        this.currentViewingAlert = alert;

        restartAlertPolling();
        configureDial911Button();
    }

    @Override
    public void chatSelected(TitanAlert alert) {
        goToChat(alert);
    }

    @Override
    public void audioCallSelected(TitanAlert alert) {
        startAlertConference(alert);
    }

    @Override
    public void videoCallSelected(TitanAlert alert) {
        startVideoRoom(alert);
    }

    @Override
    public void openNewAlertView() {
        // Only one new-alert sheet can be open at a time. The field is cleared again in
        // sosBottomDialogDismissed.
        if (bottomSheetFragment != null) return;
        bottomSheetFragment = SOSBottomSheetFragment.newInstance(getUser(), alertCoordinator, this);
        bottomSheetFragment.setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.BottomDialogTheme);
        bottomSheetFragment.show(getParentFragmentManager(), SOSBottomSheetFragment.TAG);
    }

    @Override
    public void sosBottomDialogDismissed() {
        bottomSheetFragment = null;
    }

    /**
     * After another alert is sent, ALERT_SENT is broadcast and the pager is rebuilt from the
     * coordinator's current list.
     */
    @Override
    public void anotherAlertSent() {
        showSuccess(R.string.send_alert_success);
        notifyEvent(BaseFragmentEvent.ALERT_SENT);
        alertsListUpdated();
    }
}
