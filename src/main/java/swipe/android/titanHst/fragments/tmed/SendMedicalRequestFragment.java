/*
 * Lets the user start a medical request for one of their org units, and opens a video conference
 * once the coordinator reports an active request. A tap on send first secures microphone and then
 * camera permission. It then takes the org unit directly when there is one, or from a bottom sheet
 * when there are several, and waits up to five seconds for a location if none is known. The send
 * is refused while a phone or app call is ongoing, and a consent form is shown first when the
 * consent API returns a URL. The coordinator given to newInstance is the shared state used for
 * sending, for checking active requests and for building the video fragment; onDestroy clears it,
 * and later sends then show an error.
 */
package swipe.android.titanHst.fragments.tmed;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.activities.tabs.TabType;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.data.MedicalRequestCoordinator;
import swipe.android.titanHst.fragments.LocationAwareFragment;
import swipe.android.titanHst.fragments.MeFragment;
import swipe.android.titanHst.fragments.TMedConsentFormFragment;
import swipe.android.titanHst.fragments.TMedProvidersBottomSheetFragment;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.fragments.base.BaseFragmentEvent;
import swipe.android.titanHst.fragments.questionnaire.QuestionnaireUpdateListener;
import swipe.android.titanHst.model.TitanLocation;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.tmed.TitanMedicalRequest;
import swipe.android.titanHst.utils.OrgUnitSpinnerListHelper;
import swipe.android.titanHst.utils.TitanActionItemBadge;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.CustomOrgUnitSpinnerMultiline;

/**
 * Implements MedicalRequestEndListener so the video conference fragment it creates can call back
 * into medicalRequestEnded.
 */
public class SendMedicalRequestFragment extends BaseFragment
    implements View.OnClickListener, LocationAwareFragment, MedicalRequestEndListener, QuestionnaireUpdateListener {

    /**
     * Milliseconds passed to postDelayed, after which the request is sent with whatever location
     * is known, possibly none.
     */
    private static final int MAX_TIME_TO_WAIT_FOR_LOCATION = 5000;
    /**
     * Request codes that let onRequestPermissionsResult tell the microphone prompt from the camera
     * prompt.
     */
    private static final int MIC_PERMISSION_REQUEST_CODE = 1;
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 2;
    private static final String TAG = SendMedicalRequestFragment.class.getSimpleName();
    /**
     * True only while a delayed send is pending; the posted runnable checks and clears it so that
     * runnable sends at most once.
     */
    private boolean isRequestingMedicalAssistance = false;
    /**
     * Keeps checkForActiveMedicalRequests from starting a second coordinator refresh before
     * activeMedicalRequestsUpdated clears it.
     */
    private boolean isCheckingForActiveMedicalRequest = false;
    private MedicalRequestCoordinator medicalRequestCoordinator;
    private ActiveMedicalRequestChatFragment activeMedicalRequestFragment;
    private MedicalRequestVideoConferenceFragment videoConferenceFragment;

    private CustomOrgUnitSpinnerMultiline spinner;
    private OrgUnitSpinnerListHelper orgUnitSpinnerListHelper;
    private List<TitanOrgUnit> orgUnits = new ArrayList<>();
    private AppCompatButton sendButton;
    private TitanOrgUnit selectedOrgUnit;
    /**
     * Compared with the list size in setupSpinner and reset to zero on every selection.
     */
    private int selectedOrgUnitIndex = 0;
    /**
     * Set when a send starts and handed to MedicalRequestVideoConferenceFragment.newInstance;
     * onCreate resets it to false.
     */
    private boolean sendButtonClicked = false;

    /**
     * The coordinator goes into a field, not the arguments bundle, so an instance created without
     * this factory has a null coordinator: active-request checks are then skipped and sends show
     * the not-allowed error.
     */
    public static SendMedicalRequestFragment newInstance(MedicalRequestCoordinator medicalRequestCoordinator) {
        SendMedicalRequestFragment fragment = new SendMedicalRequestFragment();
        fragment.medicalRequestCoordinator = medicalRequestCoordinator;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendButtonClicked = false;
        // Runs before any view exists; if the coordinator already knows an active request,
        // activeMedicalRequestsUpdated jumps straight to the video conference.
        checkForActiveMedicalRequests();
    }

    @Override
    public void locationReceived(Location currentLocation) {
        // Nothing to be done here
    }

    @Override
    public int getTitleStringId() {
        return R.string.titan_medicine;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_send_medical_request, container, false);

        sendButton = view.findViewById(R.id.button);
        // Stays disabled until a unit is selected; with exactly one unit, setupSpinner enables it
        // through updateOrgUnitSelection.
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(this);
        setupOrgUnits();

        spinner = view.findViewById(R.id.org_spinner);
        // One unit is shown as the fixed provider. With several, the spinner is hidden and the
        // choice happens in the bottom sheet after the tap. With none, the tap stops in
        // prepareToSendMedicalRequest because selectedOrgUnit stays null.
        if (orgUnits.size() == 1) {
            spinner.setTitleText(getString(R.string.your_provider));
            setupSpinner(orgUnits);
        } else {
            sendButton.setEnabled(true);
            spinner.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With the coordinator gone, later callbacks reaching sendMedicalRequest show the
        // not-allowed error and checkForActiveMedicalRequests does nothing.
        medicalRequestCoordinator = null;
        // The popup is dismissed before the helper is dropped, so it is not left on screen without
        // an owner.
        if (orgUnitSpinnerListHelper != null) {
            orgUnitSpinnerListHelper.dismissPopupWindow();
            orgUnitSpinnerListHelper = null;
        }
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.me_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.me);
        if (menuItem == null) return;

        if (getContext() != null) {
            menuItem.setTitle(getString(R.string.me_button));
        }

        // The "!" badge is drawn only when a questionnaire is pending and the user has no
        // SCREENING tab; onQuestionnairesUpdated reloads the menu so this is re-evaluated.
        if (getActivity() != null
            && ((MainActivity) getActivity())
                .getDataStore()
                .getScreeningsStore()
                .hasPendingQuestionnaire()) {
            if (getUser() != null && !TabType.tabTypesForUser(getUser()).contains(TabType.SCREENING)) {
                TitanActionItemBadge.update(
                    getActivity(), // MainActivity
                    menuItem, // the menu item to update with a new badge-icon
                    "",
                    menuItem.getIcon(),
                    "!");
            }
        }
        super.inflateMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.me) {
            goToFragment(new MeFragment());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void goToFragment(BaseFragment fragment) {
        // The spinner popup is dismissed on every navigation so it does not stay over the next
        // fragment.
        super.goToFragment(fragment);
        if (orgUnitSpinnerListHelper != null) {
            orgUnitSpinnerListHelper.dismissPopupWindow();
        }
    }

    @Override
    public void fragmentDismissed() {
        super.fragmentDismissed();
        if (orgUnitSpinnerListHelper != null) {
            orgUnitSpinnerListHelper.dismissPopupWindow();
        }
    }

    /**
     * The sheet's callback stores the chosen unit and continues the send; a null choice ends the
     * flow before any loading view is shown.
     */
    public void showProvidersBottomSheet() {
        TMedProvidersBottomSheetFragment providersBottomSheetFragment = TMedProvidersBottomSheetFragment.newInstance(
            orgUnits, selectedOrgUnit -> {
                if (selectedOrgUnit != null) {
                    this.selectedOrgUnit = selectedOrgUnit;
                    prepareToSendMedicalRequest();
                }
            });
        providersBottomSheetFragment.show(getParentFragmentManager(), TMedProvidersBottomSheetFragment.TAG);
    }

    /**
     * Also called with a null view from onRequestPermissionsResult to resume after a grant. Each
     * missing permission returns early after being requested, so the microphone is asked for first
     * and the camera on the next pass.
     */
    @Override // OnClick send button
    public void onClick(View v) {
        if (!checkPermissionForMicrophone()) {
            requestPermissionForMicrophone();
            return;
        }

        if (!checkPermissionForCamera()) {
            requestPermissionForCamera();
            return;
        }

        if (orgUnits.size() > 1) {
            showProvidersBottomSheet();
        } else {
            prepareToSendMedicalRequest();
        }
    }

    /**
     * With a recent location the send happens at once; otherwise it is posted on the main looper
     * for MAX_TIME_TO_WAIT_FOR_LOCATION and then reads getLastRecentLocation again, which may
     * still be null.
     */
    private void prepareToSendMedicalRequest() {
        if (selectedOrgUnit == null) {
            return;
        }

        sendButtonClicked = true;
        showLoadingView();

        Location lastLocation = getLastRecentLocation();
        if (lastLocation != null) {
            sendMedicalRequestSelected(lastLocation);
        } else {
            isRequestingMedicalAssistance = true;
            // Give the location some time to arrive, then send with whatever
            // location is known by then.
            new Handler(Looper.getMainLooper())
                .postDelayed(
                    () -> {
                        if (isRequestingMedicalAssistance) {
                            isRequestingMedicalAssistance = false;
                            sendMedicalRequestSelected(getLastRecentLocation());
                        }
                    },
                    MAX_TIME_TO_WAIT_FOR_LOCATION);
        }
    }

    private void sendMedicalRequestSelected(Location location) {
        // The unit is copied before the field is cleared for multi-unit users, so this send keeps
        // its unit while the next one needs a new pick from the sheet.
        final TitanOrgUnit orgUnit = selectedOrgUnit;

        if (orgUnits.size() > 1) {
            selectedOrgUnit = null;
        }

        if (orgUnits == null || orgUnits.size() == 0) {
            showError(R.string.unable_to_complete_request);
            hideLoadingView();
            return;
        }

        // A native phone call and an in-app audio or other active call get different messages; in
        // both cases the loading view is hidden and nothing is sent.
        String activeAudioCall = getActiveAudioCall();
        if (TitanUtils.isCallActive(getActivity())) {
            showError(R.string.error_user_on_call_alert_video_message);
            hideLoadingView();
        } else if (activeAudioCall != null || isInActiveCall()) {
            showError(R.string.ongoing_call);
            hideLoadingView();
        } else {
            // A successful response with a non-empty "url" diverts to the consent form. A failure,
            // a null response or an empty url sends directly.
            ApiCache.getTMedServiceApi()
                .getTMedConsentAgreement(orgUnit, getUser().getLanguage(), (success, response) -> {
                    if (success && response != null) {
                        String url = TitanUtils.optString(response, "url", null);
                        if (StringUtils.isNotEmpty(url)) {
                            showPatientAgreementBeforeSending(orgUnit, location, url);
                            return;
                        }
                    }

                    sendMedicalRequest(location, orgUnit);
                });
        }
    }

    /**
     * The form's callback re-shows the loading view and sends with the location and unit captured
     * here.
     */
    private void showPatientAgreementBeforeSending(TitanOrgUnit orgUnit, Location location, String url) {
        if (StringUtils.isBlank(url)) {
            return;
        }

        TMedConsentFormFragment fragment =
            TMedConsentFormFragment.newInstance(orgUnit, url, () -> {
                showLoadingView();
                sendMedicalRequest(location, orgUnit);
            });
        goToFragment(fragment);
    }

    /**
     * A null unit or a missing coordinator stops with an error before any network call. Otherwise
     * the progress bar is shown while the coordinator works and hidden when it calls back.
     */
    private void sendMedicalRequest(Location location, TitanOrgUnit orgUnit) {
        if (orgUnit == null || medicalRequestCoordinator == null) {
            showError(R.string.not_allowed_to_send_medical_request_prompt);
            return;
        }

        TitanLocation titanLocation = null;
        if (location != null) {
            // A missing location is sent as a null TitanLocation rather than blocking the request.
            titanLocation = new TitanLocation(location);
        }
        updateSendButtonState(getView(), true);
        medicalRequestCoordinator.sendMedicalRequest(orgUnit, titanLocation, error -> {
            updateSendButtonState(getView(), false);
            if (error != null && getContext() != null) {
                hideLoadingView();

                // If the server says a request already exists, the known request is opened, or,
                // when the coordinator has none cached, a fresh check is started that may open it.
                if (error == MedicalRequestCoordinator.MedicalRequestActionError.MEDICAL_REQUEST_EXISTS) {
                    if (medicalRequestCoordinator.currentlyActiveMedicalRequests().size() > 0) {
                        activeMedicalRequestsUpdated();
                    } else {
                        // we might not have an active medical request to show so we will cycle through
                        // the loop again
                        checkForActiveMedicalRequests();
                    }
                    return;
                }

                // no active medical request to show, so just show the error
                if (medicalRequestCoordinator.currentlyActiveMedicalRequests().isEmpty()) {
                    hideLoadingView();
                    showError(error.message(getContext()));
                    notifyEvent(BaseFragmentEvent.MEDICAL_REQUEST_SENT);
                    return;
                }
            }
            hideLoadingView();
            showSuccess(R.string.medical_request_sent_successfully);
            activeMedicalRequestsUpdated();
            notifyEvent(BaseFragmentEvent.MEDICAL_REQUEST_SENT);
        });
    }

    /**
     * The view is passed in on each call because the coordinator may call back after the view is
     * gone; a null view is skipped.
     */
    private void updateSendButtonState(View view, boolean isLoading) {
        if (view != null) {
            ProgressBar progressBar = view.findViewById(R.id.progress_bar);
            progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
    }

    private void checkForActiveMedicalRequests() {
        if (isCheckingForActiveMedicalRequest) {
            return;
        }

        if (medicalRequestCoordinator != null) {
            isCheckingForActiveMedicalRequest = true;
            medicalRequestCoordinator.updateActiveMedicalRequests(this::activeMedicalRequestsUpdated);
        }
    }

    /**
     * Only the first active request is opened. The guard flag is cleared in every case, including
     * when the coordinator is gone or the list is empty.
     */
    private void activeMedicalRequestsUpdated() {
        if (medicalRequestCoordinator != null
            && medicalRequestCoordinator.currentlyActiveMedicalRequests().size() > 0) {
            TitanMedicalRequest activeRequest = medicalRequestCoordinator
                .currentlyActiveMedicalRequests()
                .get(0);
            connectToVideoConference(activeRequest);
            notifyEvent(BaseFragmentEvent.MEDICAL_REQUEST_SENT);
        }
        isCheckingForActiveMedicalRequest = false;
    }

    /**
     * Does nothing while the popup is showing, or when the list has no entry at
     * selectedOrgUnitIndex (for example an empty list with index 0). A one-item list is selected
     * directly; a longer list shows "None".
     */
    private void setupSpinner(List<TitanOrgUnit> sortedUnits) {
        if ((orgUnitSpinnerListHelper != null && orgUnitSpinnerListHelper.isShowing())
            || (sortedUnits.size() <= selectedOrgUnitIndex)) {
            return;
        }

        if (spinner != null) {
            if (sortedUnits.size() == 1) {
                TitanOrgUnit orgUnit = sortedUnits.get(0);
                updateOrgUnitSelection(orgUnit);
            } else {
                spinner.setOrgUnitName("None");
            }
        }
    }

    private void updateOrgUnitSelection(TitanOrgUnit orgUnit) {
        selectedOrgUnitIndex = 0;
        selectedOrgUnit = orgUnit;
        spinner.setOrgUnitName(orgUnit.name);
        sendButton.setEnabled(true);
    }

    /**
     * Sorted with String.compareTo, which is case-sensitive, so "b" sorts after "Z".
     */
    private void setupOrgUnits() {
        orgUnits.clear();
        orgUnits.addAll(getUser().orgUnitsWithSendMedicalRequests());
        Collections.sort(orgUnits, (lhs, rhs) -> lhs.name.compareTo(rhs.name));
    }

    /**
     * A detached fragment counts as lacking the permission, after an error is shown.
     */
    private boolean checkPermissionForMicrophone() {
        if (getContext() == null) {
            showError("Unable to join video call. PLease try again later.");
            return false;
        }
        int permissionRecordAudio =
            ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO);

        return permissionRecordAudio == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissionForMicrophone() {
        if (getActivity() == null) {
            showError("Unable to join video call. PLease try again later.");
            return;
        }
        String[] permissions = new String[] {Manifest.permission.RECORD_AUDIO};
        requestPermissions(permissions, MIC_PERMISSION_REQUEST_CODE);
    }

    private boolean checkPermissionForCamera() {
        if (getContext() == null) {
            showError("Unable to join video call. PLease try again later.");
            return false;
        }
        int cameraPermission =
            ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);

        return cameraPermission == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissionForCamera() {
        if (getActivity() == null) {
            showError("Unable to join video call. PLease try again later.");
            return;
        }
        String[] permissions = new String[] {Manifest.permission.CAMERA};
        requestPermissions(permissions, CAMERA_PERMISSION_REQUEST_CODE);
    }

    /**
     * After a microphone grant, the camera is requested if still missing; otherwise onClick(null)
     * retries the whole send. A camera grant retries directly. A denial of either shows the prompt
     * that links to app settings. grantResults[0] is read only when the permissions array is
     * non-empty.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MIC_PERMISSION_REQUEST_CODE && permissions.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (!checkPermissionForCamera()) {
                    requestPermissionForCamera();
                } else {
                    onClick(null);
                }
            } else {
                showPermissionErrorPrompt();
            }
        } else if (requestCode == CAMERA_PERMISSION_REQUEST_CODE && permissions.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onClick(null);
            } else {
                showPermissionErrorPrompt();
            }
        }
    }

    private void showPermissionErrorPrompt() {
        if (getContext() == null) {
            return;
        }

        // The alert offers OK to dismiss and a second action that opens the app settings page.
        AlertView.AlertViewAction settingsAction =
            new AlertView.AlertViewAction(getString(R.string.go_to_settings), this::openAppSettings);
        AlertView.AlertViewAction okAction = AlertView.AlertViewAction.okAction(getContext());
        new AlertView(
            getContext(),
            AlertView.AlertViewType.ERROR,
            "",
            getString(R.string.tmed_permission_error),
            okAction,
            settingsAction,
            AlertView.AlertViewOrientation.VERTICAL)
            .show();
    }

    /**
     * Any exception while building or navigating to the conference fragment is printed and shown
     * as a video connection error. This fragment is passed as the end listener.
     */
    public void connectToVideoConference(TitanMedicalRequest medicalRequest) {
        try {
            videoConferenceFragment = MedicalRequestVideoConferenceFragment.newInstance(
                medicalRequest, medicalRequestCoordinator, sendButtonClicked, this);
            goToFragment(videoConferenceFragment);
        } catch (Exception e) {
            e.printStackTrace();
            showError(R.string.video_connection_error);
        }
    }

    @Override
    public void onQuestionnairesUpdated() {
        reloadOptionsMenu();
    }

    @Override
    public void medicalRequestEnded(TitanMedicalRequest medicalRequest) {
        // The ended request is attached to the shared event constant before notifying, so
        // listeners read it along with the event. The closing info is shown only while the
        // activity is not paused.
        BaseFragmentEvent.MEDICAL_REQUEST_ENDED.setRelevantObject(medicalRequest);
        notifyEvent(BaseFragmentEvent.MEDICAL_REQUEST_ENDED);
        goBackToRoot();
        hideLoadingView();
        if (getActivity() != null
            && !((MainActivity) getActivity()).isPaused()) {
            showInfo(getString(R.string.info_consultation_closed), null);
        }
    }
}
