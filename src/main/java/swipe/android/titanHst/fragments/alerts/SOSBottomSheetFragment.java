/*
 * Shows a bottom sheet where the user picks an org unit and swipes through that unit's sendable
 * alert types, then sends the chosen alert. On creation the user's org units are loaded and sorted
 * by name, and the pager adapter is filled with the alert types of the unit at the selected index.
 * Picking another unit through the spinner popup or the auto-detection callback swaps the
 * adapter's types and resets the pager, page dots and arrows. Sending passes through optional
 * prompts, a location-permission check, optional biometric authentication and a location lookup
 * with one delayed retry before AlertCoordinator is called, and the listener is told when an alert
 * goes out or the sheet closes.
 */
package swipe.android.titanHst.fragments.alerts;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.OrgUnitAutoDetectionAdapter;
import swipe.android.titanHst.adapters.SOSViewPagerAdapter;
import swipe.android.titanHst.data.AlertCoordinator;
import swipe.android.titanHst.data.ApplicationPermissionsManager;
import swipe.android.titanHst.fragments.AlertViewDialogFragment;
import swipe.android.titanHst.fragments.AlertViewDialogFragment.AlertViewAction;
import swipe.android.titanHst.fragments.AlertViewDialogFragment.AlertViewActionColor;
import swipe.android.titanHst.fragments.AlertViewDialogFragment.AlertViewOrientation;
import swipe.android.titanHst.fragments.AlertViewDialogFragment.AlertViewType;
import swipe.android.titanHst.model.TitanLocation;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanOrgUnitConfiguration;
import swipe.android.titanHst.model.alerts.TitanAlertType;
import swipe.android.titanHst.model.alerts.TitanAlertTypeConfigurationKey;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.BiometricAuthenticationHandler;
import swipe.android.titanHst.utils.OrgUnitSpinnerListHelper;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.CustomOrgUnitSpinner;
import swipe.android.titanHst.views.LoadingView;
import swipe.android.titanHst.views.PageDotsView;

public class SOSBottomSheetFragment extends BottomSheetDialogFragment implements View.OnClickListener, OrgUnitSpinnerListHelper.OrgUnitSpinnerListHelperListener, OrgUnitAutoDetectionAdapter.OrgUnitListAdapterListener {

    public static final String TAG = "SOSBottomSheetFragment";

    private static final String ALERT_COORDINATOR_ARGUMENT = "ALERT_COORDINATOR";

    /**
     * Set only through newInstance. It supplies the user location and the authentication setting,
     * and receives the sent and dismissed callbacks.
     */
    private SOSBottomSheetFragmentListener listener;

    private TitanUser user;

    private TitanOrgUnit selectedOrgUnit;
    /**
     * Index into orgUnits of the current unit. updateOrgUnitSelection keeps it in step with
     * selectedOrgUnit, and onCreate uses its initial 0 to pick which unit's alert types fill the
     * adapter first.
     */
    private int selectedOrgUnitIndex = 0;
    private List<TitanOrgUnit> orgUnits;

    /**
     * True only while the delayed location retry in sendAlertAuthenticated is pending. The retry
     * runs only if the flag is still set, so clearing it in onDestroy makes a pending retry do
     * nothing.
     */
    private boolean isSendingAlert = false;

    /**
     * Tracks whether the arrow buttons are visible, so updateArrows changes visibility only on a
     * real transition.
     */
    private boolean arrowsDisplayed = true;
    private SOSViewPagerAdapter sosAdapter;
    private ViewPager alertTypePager;
    private Button sendAlertButton;
    private AlertCoordinator alertCoordinator;
    CustomOrgUnitSpinner spinner;
    OrgUnitSpinnerListHelper orgUnitSpinnerListHelper;
    /**
     * Delay in milliseconds passed to Handler.postDelayed before the single location retry.
     */
    private static final int MAX_TIME_TO_WAIT_FOR_LOCATION = 5000;

    private TextView sosHeader;
    private Button leftArrow, rightArrow;

    // The activity's home screen view.
    private RelativeLayout activityHome;

    private RelativeLayout select_emergency_layout;

    private LoadingView loadingView;

    /**
     * Host callbacks. getUserLocation returning null is treated as no usable location, and
     * isAuthenticationRequired decides whether the biometric prompt runs before sending.
     */
    public interface SOSBottomSheetFragmentListener {
        void anotherAlertSent();
        void sosBottomDialogDismissed();
        Location getUserLocation();
        boolean isAuthenticationRequired();
    }

    /**
     * Stores the collaborators directly in fields rather than in the arguments bundle, so the
     * fragment is usable only when built through this factory.
     */
    public static SOSBottomSheetFragment newInstance(TitanUser user, AlertCoordinator alertCoordinator, SOSBottomSheetFragmentListener listener) {
        SOSBottomSheetFragment fragment = new SOSBottomSheetFragment();
        fragment.user = user;
        fragment.listener = listener;
        fragment.alertCoordinator = alertCoordinator;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setOrgUnits();
        // The adapter's change callback resets the send button through the current view, which is
        // null until onCreateView has run, in which case updateSendAlertButtonState does nothing.
        sosAdapter = new SOSViewPagerAdapter(getContext(), user.getSendableAlertTypesByOrg(orgUnits.get(selectedOrgUnitIndex)), () -> updateSendAlertButtonState(getView()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sos_bottom_sheet, container, false);

        spinner = view.findViewById(R.id.org_unit_selector);

        sosHeader = view.findViewById(R.id.sos_header);
        leftArrow = view.findViewById(R.id.leftArrow);
        rightArrow = view.findViewById(R.id.rightArrow);

        loadingView = view.findViewById(R.id.loading_view);

        arrowsDisplayed = true;
        // Arrows are tinted and made clickable only when accessibility features are on. Otherwise
        // the updateArrows(0) call below hides them, because arrowsDisplayed starts out true.
        if (TitanUtils.getAccessibilityFeaturesEnabled(getContext())) {
            leftArrow.getBackground().setColorFilter(TitanUtils.getTitanColor(getContext(), R.attr.colorPrimary), PorterDuff.Mode.SRC_ATOP);
            rightArrow.getBackground().setColorFilter(TitanUtils.getTitanColor(getContext(), R.attr.colorPrimary), PorterDuff.Mode.SRC_ATOP);

            leftArrow.setOnClickListener(this);
            rightArrow.setOnClickListener(this);
        }
        updateArrows(0);

        setAlertTypePagerAdapter(view, sosAdapter);
        activityHome = view.findViewById(R.id.activity_home);
        activityHome.requestFocus();

        select_emergency_layout = view.findViewById(R.id.select_emergency_layout);

        // Posting defers setupSpinner until the spinner has been attached, so the header and
        // spinner name are filled after the view hierarchy exists.
        spinner.post(() -> setupSpinner());

        sendAlertButton = (Button) view.findViewById(R.id.send_alert_button);
        sendAlertButton.setOnClickListener(this);

        View cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);

        // Resets the adapter's selection state before the button is set to its idle look.
        sosAdapter.reset();
        updateSendAlertButtonState(view);

        if (getContext() != null && TitanUtils.isNightModeEnabled(getContext())) {
            view.setBackgroundColor(getResources().getColor(R.color.black));
        } else {
            view.setBackgroundColor(getResources().getColor(R.color.white));
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener removes itself on the first layout pass, so the sheet is forced open fully
        // once. A peek height of 0 means collapsing the sheet leaves no visible part.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from((FrameLayout) getDialog().findViewById(R.id.design_bottom_sheet));
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior.setPeekHeight(0);
            }
        });
    }

    /**
     * Both dismiss and cancel notify the listener that the sheet has closed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.sosBottomDialogDismissed();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.sosBottomDialogDismissed();
        }
    }

    /**
     * Page counts are read from the sosAdapter field, not the adapter parameter, so the two are
     * expected to be the same object, as in onCreateView.
     */
    public void setAlertTypePagerAdapter(View view, SOSViewPagerAdapter adapter) {
        if (view == null) { return; }

        PageDotsView pageDots = view.findViewById(R.id.page_dots);
        // If there's more then one dot display dots otherwise don't display any dots
        if (sosAdapter.getCount() > 1) {
            pageDots.setNumberOfDots(sosAdapter.getCount());
        } else {
            pageDots.setVisibility(View.GONE);
        }

        alertTypePager = (ViewPager) view.findViewById(R.id.view_pager);
        // Keeps up to five pages on each side of the current one alive, so swiping across a few
        // alert types does not rebuild their pages.
        alertTypePager.setOffscreenPageLimit(5);
        alertTypePager.setAdapter(adapter);
        alertTypePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) { }

            @Override
            public void onPageSelected(int i) {
                updateArrows(i);

                pageDots.selectDotAtIndex(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) { }
        });
    }

    /**
     * Sets arrow visibility, enabled state and alpha for the page at index. With accessibility off
     * the arrows are hidden once and the method returns early. Otherwise arrows are shown when
     * there are several pages and hidden when there is exactly one, then both are re-enabled and
     * the one at an edge is dimmed. For example, with 3 pages, index 0 dims the left arrow and
     * index 2 dims the right arrow. Because index 0 is checked first, with a single page only the
     * left arrow is dimmed.
     */
    private void updateArrows(int index) {
        if (!TitanUtils.getAccessibilityFeaturesEnabled(getContext())) {
            if (arrowsDisplayed) {
                leftArrow.setEnabled(false);
                rightArrow.setEnabled(false);
                leftArrow.setVisibility(View.GONE);
                rightArrow.setVisibility(View.GONE);
                arrowsDisplayed = false;
            }
            return;
        }

        if (!arrowsDisplayed) {
            if (sosAdapter.getCount() > 1) {
                leftArrow.setVisibility(View.VISIBLE);
                rightArrow.setVisibility(View.VISIBLE);
                leftArrow.setEnabled(true);
                rightArrow.setEnabled(true);
                arrowsDisplayed = true;
            }
        } else {
            if (sosAdapter.getCount() == 1) {
                leftArrow.setEnabled(false);
                rightArrow.setEnabled(false);
                leftArrow.setVisibility(View.GONE);
                rightArrow.setVisibility(View.GONE);
                arrowsDisplayed = false;
            }
        }

        leftArrow.setAlpha(1.0f);
        rightArrow.setAlpha(1.0f);
        leftArrow.setEnabled(true);
        rightArrow.setEnabled(true);

        if (index == 0) {
            leftArrow.setEnabled(false);
            leftArrow.setAlpha(0.5f);
        } else if (index == sosAdapter.getCount() - 1) {
            rightArrow.setEnabled(false);
            rightArrow.setAlpha(0.5f);
        }
    }

    /**
     * Detaches the adapter from the pager before the view is torn down.
     */
    @Override
    public void onDestroyView() {
        if (getView() != null) {
            ((ViewPager) getView().findViewById(R.id.view_pager)).setAdapter(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (activityHome != null) {
            activityHome.requestFocus();
        }
    }

    /**
     * Clearing isSendingAlert cancels the effect of any pending location retry. The spinner popup
     * is closed so that it does not outlive the fragment.
     */
    @Override
    public void onDestroy() {
        isSendingAlert = false;
        sosAdapter = null;
        if (orgUnitSpinnerListHelper != null) {
            orgUnitSpinnerListHelper.dismissPopupWindow();
            orgUnitSpinnerListHelper = null;
        }
        super.onDestroy();
    }

    /**
     * Always returns the button to its idle, enabled look and hides the progress bar, whatever
     * alert type is selected. Nothing happens when the view is null.
     */
    private void updateSendAlertButtonState(View view) {
        if (view != null) {
            Button sendAlertButton = (Button) view.findViewById(R.id.send_alert_button);

            ProgressBar sendAlertProgressSpinner;
            sendAlertProgressSpinner = (ProgressBar) view.findViewById(R.id.progress_bar);
            sendAlertProgressSpinner.setVisibility(View.GONE);
            sendAlertButton.setEnabled(true);
            sendAlertButton.setVisibility(View.VISIBLE);
            sendAlertButton.setTextColor(getResources().getColor(R.color.colorBasicText));
            sendAlertButton.getBackground().clearColorFilter();
        }
    }

    /**
     * Auto-detection callback: reveals the alert selection area, which may start hidden, then
     * applies the unit as the current selection.
     */
    @Override
    public void selectedOrgUnit(TitanOrgUnit orgUnit) {
        select_emergency_layout.setVisibility(View.VISIBLE);
        updateOrgUnitSelection(orgUnit);
    }

    /**
     * Send flow: an alert type whose configuration map holds prompt text shows that prompt first.
     * A non-empty configuration without prompt text sends straight away and skips the org unit's
     * confirm setting. Only an empty or null configuration falls through to the org unit's
     * confirm-before-sending check.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.send_alert_button) {
            TitanOrgUnit selectedOrgUnit = orgUnits.get(selectedOrgUnitIndex);
            // Nothing is sent when no alert type is selected in the pager.
            if (selectedOrgUnit == null || sosAdapter.getSelectedAlertType() == null) { return; }

            TitanAlertType alertType = sosAdapter.getSelectedAlertType();
            if (alertType.configuration != null && !alertType.configuration.isEmpty()) {
                String promptText = alertType.configuration.get(TitanAlertTypeConfigurationKey.PROMPT_TEXT);
                if (promptText != null) {
                    showSendAlertPrompt(promptText);
                } else {
                    sendAlertButtonClicked();
                }
            } else if (selectedOrgUnit.hasConfiguration(TitanOrgUnitConfiguration.CONFIRM_BEFORE_SENDING_ALERT)) {
                showSendAlertConfirmation();
            } else {
                sendAlertButtonClicked();
            }
        } else if (v.getId() == R.id.leftArrow) {
            alertTypePager.setCurrentItem(alertTypePager.getCurrentItem() - 1, true);
        } else if (v.getId() == R.id.rightArrow) {
            alertTypePager.setCurrentItem(alertTypePager.getCurrentItem() + 1, true);
        } else if (v.getId() == R.id.cancel_button) {
            dismiss();
        }
    }

    private void showSendAlertPrompt(String promptText) {
        if (getContext() == null) { return; }

        String title = getString(R.string.warning) + "!";
        String sendAlert = getString(R.string.send_alert);

        // The send action re-enters sendAlertButtonClicked, so the permission check and
        // authentication still run after the user confirms.
        AlertViewAction send = new AlertViewAction(sendAlert, () -> sendAlertButtonClicked());
        AlertViewAction cancel = AlertViewAction.cancelAction(getContext());
        cancel.setColor(AlertViewActionColor.RED);

        AlertViewDialogFragment confirmSendAlertFragment = AlertViewDialogFragment.newInstance(getContext(), AlertViewType.WARNING, title, promptText, send, cancel);
        confirmSendAlertFragment.show(getFragmentManager(), AlertViewDialogFragment.TAG);
    }

    private void showSendAlertConfirmation() {
        if (getContext() == null) { return; }

        String title = getString(R.string.warning) + "!";
        String sendAlert = getString(R.string.send_alert);
        String confirmSendAlert = getString(R.string.confirm_send_alert);

        AlertViewAction send = new AlertViewAction(sendAlert, () -> sendAlertButtonClicked());
        AlertViewAction cancel = AlertViewAction.cancelAction(getContext());
        cancel.setColor(AlertViewActionColor.RED);

        AlertViewDialogFragment confirmSendAlertFragment = AlertViewDialogFragment.newInstance(getContext(), AlertViewType.WARNING, title, confirmSendAlert, send, cancel);
        confirmSendAlertFragment.show(getFragmentManager(), AlertViewDialogFragment.TAG);
    }

    /**
     * Offered when no location is available but the org unit allows alerts with an invalid
     * location. Its send action calls sendAlert(null) directly, because authentication has already
     * passed by the time this dialog appears.
     */
    private void showSendAlertWithBadLocationConfirmation() {
        if (getContext() == null) { return; }

        String title = getString(R.string.cannot_determine_your_location);
        String sendAlert = getString(R.string.send_without_location);

        String confirmSendAlert = getString(R.string.unable_to_get_accurate_location);
        confirmSendAlert += "\n" + getString(R.string.send_without_location_prompt);

        AlertViewAction send = new AlertViewAction(sendAlert, () -> sendAlert(null));
        AlertViewAction cancel = AlertViewAction.cancelAction(getContext());
        cancel.setColor(AlertViewActionColor.RED);

        AlertViewDialogFragment confirmSendAlertFragment = AlertViewDialogFragment.newInstance(getContext(), AlertViewType.WARNING, title, confirmSendAlert, send, cancel, AlertViewOrientation.VERTICAL);
        confirmSendAlertFragment.show(getFragmentManager(), AlertViewDialogFragment.TAG);
    }

    /**
     * Checks fine-location permission first. When it is missing, a dialog offers app settings and
     * the method returns before the loading view is shown. Otherwise the loading view covers the
     * sheet, and the send continues either directly or only after a successful biometric prompt. A
     * failed or cancelled prompt hides the loading view and shows an error.
     */
    private void sendAlertButtonClicked() {
        if (getActivity() == null) { return; }

        if (!ApplicationPermissionsManager.permissionsGranted(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            String body = getContext().getString(R.string.location_disabled) + " " + getContext().getString(R.string.prompt_alerts_location_disabled);
            body += "\n\n" + getContext().getString(R.string.note_location_disabled);

            AlertViewAction goToSettings = new AlertViewAction(getString(R.string.go_to_settings), () -> TitanUtils.openAppSettings(SOSBottomSheetFragment.this));
            AlertViewDialogFragment dialog = AlertViewDialogFragment.newInstance(getContext(), AlertViewType.ERROR, getString(R.string.cannot_determine_your_location), body, goToSettings, AlertViewAction.okAction(getContext()), AlertViewOrientation.VERTICAL);
            dialog.show(getFragmentManager(), AlertViewDialogFragment.TAG);

            return;
        }

        showLoadingView();

        // Check if user has enabled authentication for sending alerts
        if (listener.isAuthenticationRequired()) {
            BiometricAuthenticationHandler.showBiometricPrompt(this, "Send Alert", "Authenticate to send an alert", success -> {
                if (success) {
                    sendAlertAuthenticated();
                } else {
                    hideLoadingView();
                    String error = getString(R.string.authentication_cancelled) + "\n" + getString(R.string.unable_to_send_your_alert);
                    showError(error);
                }
            });
        } else {
            sendAlertAuthenticated();
        }
    }

    /**
     * Sends immediately when the listener has a location. With no location, units that allow an
     * invalid location get the send-without-location dialog. All other units wait
     * MAX_TIME_TO_WAIT_FOR_LOCATION once and try again, ending in an inaccurate-location error if
     * there is still no location. The retry reads the unit at selectedOrgUnitIndex again, so it
     * uses whichever unit is selected when the delay ends.
     */
    private void sendAlertAuthenticated() {
        Location currentUserLocation = listener.getUserLocation();
        if (currentUserLocation != null) {
            sendAlert(currentUserLocation);
        } else if (orgUnits.get(selectedOrgUnitIndex).hasConfiguration(TitanOrgUnitConfiguration.ALLOW_INVALID_ALERT_LOCATION)) {
            showSendAlertWithBadLocationConfirmation();
        } else {
            isSendingAlert = true;

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (isSendingAlert) {
                    isSendingAlert = false;
                    TitanOrgUnit orgUnit = orgUnits.get(selectedOrgUnitIndex);
                    Location currentLocation = listener.getUserLocation();
                    if (currentLocation != null) {
                        sendAlert(currentLocation);
                    } else if (orgUnit.hasConfiguration(TitanOrgUnitConfiguration.ALLOW_INVALID_ALERT_LOCATION)) {
                        showSendAlertWithBadLocationConfirmation();
                    } else {
                        hideLoadingView();
                        showError(R.string.inaccurate_location);
                    }
                }
            }, MAX_TIME_TO_WAIT_FOR_LOCATION);
        }
    }

    /**
     * Sends the pager's selected alert type for the selected unit. A null location becomes a null
     * TitanLocation, which sends the alert without position data.
     */
    private void sendAlert(Location location) {
        TitanOrgUnit selectedOrgUnit = orgUnits.get(selectedOrgUnitIndex);
        TitanAlertType alertType = sosAdapter.getSelectedAlertType();
        TitanLocation alertLocation = location != null ? new TitanLocation(location) : null;
        // ALERT_EXISTS closes the sheet with no message, as the active alert screen's polling
        // brings in the alert that exists. Any other error is shown only when no alert is active;
        // otherwise, and when the context is gone, the callback falls through to the success path
        // below.
        alertCoordinator.sendAlert(selectedOrgUnit, alertType, alertLocation, e -> {
            if (e != null && getContext() != null) {
                if (e == AlertCoordinator.AlertActionError.ALERT_EXISTS) { hideLoadingView(); dismiss(); return; }

                if (alertCoordinator.currentlyActiveAlerts().isEmpty()) {
                    hideLoadingView();
                    showError(e.message(getContext()));
                    return;
                }
            }

            // On success the sheet closes only when a listener is set. Without one, the loading
            // view stays and the sheet stays open.
            if (listener != null) {
                listener.anotherAlertSent();
                hideLoadingView();
                dismiss();
            }
        });
    }

    /**
     * Does nothing while the spinner popup is showing, or when selectedOrgUnitIndex is past the
     * end of orgUnits, as with an empty list. On the first run selectedOrgUnit is still null, so
     * updateOrgUnitSelection applies the unit at the index and loads its alert types. The header
     * is then set again here, falling back to the generic text when the unit's header is blank.
     */
    private void setupSpinner() {
        if (orgUnitSpinnerListHelper == null || !orgUnitSpinnerListHelper.isShowing()) {
            if (orgUnits.size() <= selectedOrgUnitIndex) {
                return;
            }

            updateOrgUnitSelection(orgUnits.get(selectedOrgUnitIndex));

            selectedOrgUnit = orgUnits.get(selectedOrgUnitIndex);
            if (StringUtils.isNotBlank(selectedOrgUnit.getSelectAlertHeader())) {
                sosHeader.setText(selectedOrgUnit.getSelectAlertHeader());
            } else {
                sosHeader.setText(R.string.select_your_alert);
            }
            // The helper sizes its popup from the device display rectangle and reports menu events
            // back through this fragment.
            orgUnitSpinnerListHelper = new OrgUnitSpinnerListHelper(orgUnits, TitanUtils.getDeviceDisplayRect(), this);

            if (spinner != null) {
                spinner.setOrgUnitName(selectedOrgUnit.name);
                spinner.setOnClickListener(view -> {
                    if (orgUnitSpinnerListHelper != null) {
                        //this will update the list
                        orgUnitSpinnerListHelper.setOrgUnits(orgUnits);
                        //this will show the popup menu attached to the spinner
                        orgUnitSpinnerListHelper.showOrgUnitSpinnerMenu(spinner, false, selectedOrgUnit, null);
                        // Dims the sheet behind the popup. orgUnitSpinnerMenuDismissed undoes this
                        // through hideLoadingView.
                        dimView();
                    }
                });
            }
        }
    }

    @Override
    public void orgUnitSpinnerMenuDismissed() {
        hideLoadingView();
    }

    /**
     * A null selection only closes the popup. Otherwise the selection is applied before the popup
     * is dismissed.
     */
    @Override
    public void orgUnitSpinnerOptionSelected(OrgUnitSpinnerListHelper source, TitanOrgUnit newOrgUnitSelected) {
        if (newOrgUnitSelected == null) {
            source.dismissPopupWindow();
            return;
        }
        updateOrgUnitSelection(newOrgUnitSelected);
        source.dismissPopupWindow();
    }

    /**
     * Finds the unit's position with equals, but compares it to the current selection by
     * reference, so an equal but different object is still applied. Nothing changes when the unit
     * is the same instance or is not in orgUnits. For example, with orgUnits [A, B, C] and C
     * chosen, index becomes 2, C's sendable alert types replace the adapter's, the pager returns
     * to page 0 and dots and arrows are recomputed for the new count.
     */
    private void updateOrgUnitSelection(TitanOrgUnit newOrgUnitSelected) {
        int index = -1;
        for (int i = 0; i < orgUnits.size(); i++) {
            if (newOrgUnitSelected.equals(orgUnits.get(i))) {
                index = i;
                break;
            }
        }

        if (selectedOrgUnit != newOrgUnitSelected && index != -1) {
            selectedOrgUnit = newOrgUnitSelected;
            selectedOrgUnitIndex = index;

            if (StringUtils.isNotBlank(selectedOrgUnit.getSelectAlertHeader())) {
                sosHeader.setText(selectedOrgUnit.getSelectAlertHeader());
            } else {
                sosHeader.setText(R.string.select_your_alert);
            }

            if (sosAdapter != null) {
                sosAdapter.updateAlertTypes(user.getSendableAlertTypesByOrg(orgUnits.get(index)));
            }

            updateSendAlertButtonState(getView());

            // The view-dependent reset is skipped when the view is gone, while the index and
            // adapter contents are still updated.
            if (getView() != null) {
                ((ViewPager) getView().findViewById(R.id.view_pager)).setCurrentItem(0);
                PageDotsView pageDots = getView().findViewById(R.id.page_dots);
                pageDots.setNumberOfDots(sosAdapter.getCount());
                // If there's more then one dot display dots otherwise don't display any dots
                if (sosAdapter.getCount() > 1) {
                    pageDots.setNumberOfDots(sosAdapter.getCount());
                    pageDots.setVisibility(View.VISIBLE);
                } else {
                    pageDots.setVisibility(View.GONE);
                }
                updateArrows(0);
                spinner.setOrgUnitName(selectedOrgUnit.name);
            }
        }
    }

    /**
     * Keeps only units where the user may send multiple alerts, then sorts them by name with
     * String.compareTo. That order is case-sensitive, so "Zeta" sorts before "alpha". The sorted
     * order defines what selectedOrgUnitIndex points to.
     */
    private void setOrgUnits() {
        orgUnits = user.orgUnitsWithSendMultipleAlertsPermissions();
        Log.d(TAG, "setOrgUnits: " + orgUnits.size());
        if (orgUnits != null) {
            Collections.sort(orgUnits, (o1, o2) -> o1.name.compareTo(o2.name));
        }
    }

    /**
     * Loading view helpers do nothing before onCreateView has found the view.
     */
    private void showLoadingView() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.show();
        }
    }

    private void hideLoadingView() {
        if (loadingView != null) {
            loadingView.hide();
        }
    }

    private void dimView() {
        if (loadingView != null) {
            loadingView.dim();
        }
    }

    /**
     * Resolves the string resource and shows it through the String overload, only while the
     * fragment has a context.
     */
    private void showError(int errorId) {
        if (getContext() != null) {
            String error = getContext().getResources().getString(errorId);
            showError(error);
        }
    }

    /**
     * Builds the error dialog with the bottom sheet dialog's own context, with a single OK action
     * that has no callback.
     */
    private void showError(String error) {
        if (getContext() == null) { return; }

        AlertViewAction ok = new AlertViewAction(getString(R.string.ok), null);
        AlertViewDialogFragment errorDialog = AlertViewDialogFragment.newInstance(getDialog().getContext(), AlertViewType.ERROR, getString(R.string.error), error, ok);
        errorDialog.show(getFragmentManager(), AlertViewDialogFragment.TAG);
    }
}
