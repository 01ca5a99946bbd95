/*
 * Runs the emergency alert screen: the user picks an org unit, swipes a pager to choose one of
 * that org's sendable alert types, and sends it through an AlertCoordinator. Location callbacks
 * drive automatic org selection, so one matching geofenced org is selected directly and several
 * open the org selector popup; a choice made there is kept in static fields that every instance
 * shares. A send press runs through onClick, an optional prompt or confirmation dialog, the
 * location permission check, optional biometric authentication and a wait of up to five seconds
 * for a location before sendAlert calls the coordinator. Whenever the coordinator reports an
 * active alert and this fragment is on top, the screen moves on to an ActiveAlertFragment, and
 * alertEnded later returns to the root.
 */
package swipe.android.titanHst.fragments.alerts;

import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.activities.tabs.TabType;
import swipe.android.titanHst.adapters.OrgUnitAutoDetectionAdapter;
import swipe.android.titanHst.adapters.SOSViewPagerAdapter;
import swipe.android.titanHst.data.AlertCoordinator;
import swipe.android.titanHst.data.ApplicationPermissionsManager;
import swipe.android.titanHst.fragments.LocationAwareFragment;
import swipe.android.titanHst.fragments.MeFragment;
import swipe.android.titanHst.fragments.SendTipFragment;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.fragments.base.BaseFragmentEvent;
import swipe.android.titanHst.fragments.questionnaire.QuestionnaireUpdateListener;
import swipe.android.titanHst.model.TitanLocation;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanOrgUnitConfiguration;
import swipe.android.titanHst.model.alerts.TitanAlert;
import swipe.android.titanHst.model.alerts.TitanAlertType;
import swipe.android.titanHst.model.alerts.TitanAlertTypeConfigurationKey;
import swipe.android.titanHst.utils.BiometricAuthenticationHandler;
import swipe.android.titanHst.utils.OrgUnitSpinnerListHelper;
import swipe.android.titanHst.utils.TitanActionItemBadge;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.CustomOrgUnitSpinner;
import swipe.android.titanHst.views.LocatingView;
import swipe.android.titanHst.views.PageDotsView;

/**
 * Acts as the listener for its own buttons, location updates, alert endings, questionnaire
 * changes, the org selector popup and the org list adapter, so all of these callbacks read and
 * write the same fields below.
 */
public class SOSFragment extends BaseFragment
        implements
                View.OnClickListener,
                LocationAwareFragment,
                AlertEndListener,
                QuestionnaireUpdateListener,
                OrgUnitSpinnerListHelper.OrgUnitSpinnerListHelperListener,
                OrgUnitAutoDetectionAdapter.OrgUnitListAdapterListener
{
    /**
     * Arguments key for the serialized coordinator; onCreate reads the entry and then removes it
     * from the arguments.
     */
    private static final String ALERT_COORDINATOR_ARGUMENT = "ALERT_COORDINATOR";
    private static final String TAG = "SOSFragment";

    private ViewPager alertTypePager;
    private LocatingView locatingView;
    private RelativeLayout activityHome;
    private ImageView locationIcon;
    private TextView sosHeader;
    private RelativeLayout select_emergency_layout;

    private SOSViewPagerAdapter sosAdapter;
    private Button           sendAlertButton;
    private Button           leftArrow;
    private Button           rightArrow;

    private AlertCoordinator alertCoordinator;
    private ActiveAlertFragment activeAlertFragment;
    private TitanOrgUnit selectedOrgUnit;

    /**
     * Org units the screen can alert to, kept sorted by name through setOrgUnits; setupSpinner can
     * swap in a geofence subset, and the spinner click handler restores the full permission list.
     */
    private List<TitanOrgUnit> orgUnits;
    private boolean isFirstCreate          = false;
    /**
     * Position of the selected org inside orgUnits; because that list is replaced and re-sorted,
     * updateOrgUnitSelection and the spinner click handler recompute it by looking the org up
     * again.
     */
    private int selectedOrgUnitIndex = 0;

    /**
     * Milliseconds sendAlertAuthenticated waits for a fresh location before falling back to the
     * invalid-location dialog or an error.
     */
    private static final int MAX_TIME_TO_WAIT_FOR_LOCATION = 5000;

    /**
     * True while a location callback may still auto-select an org; set when the view is built or
     * the screen is opened, and cleared once a geofence lookup finishes, a cached list is shown,
     * an active alert appears or another fragment is opened.
     */
    private boolean needToCheckOrgUnitGeofences = false;
    /**
     * Set when a send is waiting for a location; whichever of locationReceived or the delayed
     * timer sees it first clears it and finishes the send, so only one of them acts.
     */
    private boolean isSendingAlert              = false;
    private boolean sendAlertClicked            = false;
    /**
     * Prevents overlapping updateActiveAlerts requests; set by checkForActiveAlert and cleared at
     * the end of activeAlertsUpdated.
     */
    private boolean isCheckingForActiveAlert    = false;
    /**
     * Remembers whether the pager arrows are shown, so updateArrows only toggles their visibility
     * when that state has to change.
     */
    private boolean arrowsDisplayed              = true;

    /**
     * Static, so once the user picks an org from the selector popup, every later instance also
     * skips the locating view and geofence lookups; it is only ever set to true here.
     */
    private static boolean hasSelectedGeofenceOrg = false;
    /**
     * Static cache of the last org subset that setupSpinner popped up automatically; when it holds
     * more than one org, onCreateView and fragmentOpened reopen the selector with it instead of
     * waiting for a new location.
     */
    private static List<TitanOrgUnit> automatedOrgUnitList;

    private boolean isFragmentVisible = false;
    CustomOrgUnitSpinner spinner;
    OrgUnitSpinnerListHelper orgUnitSpinnerListHelper;
    /**
     * True between fragmentOpened and fragmentDismissed; setupSpinner only pops the selector up on
     * its own while it is set.
     */
    boolean fragmentIsOpen = false;

    /**
     * Builds the fragment with the coordinator stored in its arguments, where onCreate picks it
     * up.
     */
    public static SOSFragment newInstance(AlertCoordinator alertCoordinator)
    {
        Bundle bundle = new Bundle();
        bundle.putSerializable(ALERT_COORDINATOR_ARGUMENT, alertCoordinator);
        SOSFragment fragment = new SOSFragment();
        fragment.isFirstCreate = true;
        fragment.setArguments(bundle);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
        {
            alertCoordinator = (AlertCoordinator) getArguments().getSerializable(ALERT_COORDINATOR_ARGUMENT);
            // Once removed, later reads of the arguments no longer see the coordinator; the field
            // keeps the reference.
            getArguments().remove(ALERT_COORDINATOR_ARGUMENT);
        }

        // Loads the user's alert-capable orgs sorted by name, so index 0 is the alphabetically
        // first org until a selection changes it.
        setOrgUnits(getCurrentUser().orgUnitsWithSendAlertPermissions());

        // The adapter starts with the alert types of the currently indexed org; the callback
        // handed to it re-runs updateSendAlertButtonState against whatever view exists at that
        // moment.
        sosAdapter = new SOSViewPagerAdapter(getContext(), getCurrentUser().getSendableAlertTypesByOrg(orgUnits.get(selectedOrgUnitIndex)), () ->
        {
            updateSendAlertButtonState(getView());
        });
        checkForActiveAlert();
        reloadTitle();
        reloadOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_sos, container, false);
        spinner = v.findViewById(R.id.org_unit_selector);
        locatingView = v.findViewById(R.id.locatingView);
        locationIcon = v.findViewById(R.id.location_icon);
        sosHeader = v.findViewById(R.id.sos_header);
        // The location icon marks a geofence-based choice, so it starts hidden and only an
        // automated updateOrgUnitSelection shows it.
        locationIcon.setVisibility(View.GONE);

        leftArrow = (Button) v.findViewById(R.id.leftArrow);
        rightArrow = (Button) v.findViewById(R.id.rightArrow);

        // A fresh view resets the arrow state and the send guard, so updateArrows below starts
        // from the shown state and a new send can begin.
        arrowsDisplayed = true;
        sendAlertClicked = false;

        // Arrows only get a tint and a click listener when accessibility features are on; with
        // them off, updateArrows hides both.
        if(TitanUtils.getAccessibilityFeaturesEnabled(getContext())) {
            leftArrow.getBackground().setColorFilter(TitanUtils.getTitanColor(getContext(), R.attr.colorPrimary), PorterDuff.Mode.SRC_ATOP);
            rightArrow.getBackground().setColorFilter(TitanUtils.getTitanColor(getContext(), R.attr.colorPrimary), PorterDuff.Mode.SRC_ATOP);
            leftArrow.setOnClickListener(this);
            rightArrow.setOnClickListener(this);
        }
        updateArrows(0);

        setAlertTypePagerAdapter(v, sosAdapter);

        activityHome = (RelativeLayout) v.findViewById(R.id.activity_home);
        activityHome.requestFocus();
        select_emergency_layout = (RelativeLayout) v.findViewById(R.id.select_emergency_layout);

        // Posted to the spinner's message queue so it runs after onCreateView has returned the
        // view; it fills the selector with every alert-capable org and, unless there is exactly
        // one org or none, starts the delayed geofence check.
        spinner.post(() -> {
            setupSpinner(new ArrayList<TitanOrgUnit>(getCurrentUser().orgUnitsWithSendAlertPermissions()), false);

            if((orgUnits.size() != 1) && (getCurrentUser().orgUnitsWithSendAlertPermissions().size() != 0))
            {
                checkForUserInGeofence();
            }
            else
            {
                needToCheckOrgUnitGeofences = false;
            }
        });

        sendAlertButton = (Button) v.findViewById(R.id.send_alert_button);
        sendAlertButton.setOnClickListener(this);

        // Resets the adapter before the button state is computed from its selected alert type.
        sosAdapter.reset();
        updateSendAlertButtonState(v);
        // Drops the reference to any earlier active alert screen before asking the coordinator
        // again.
        activeAlertFragment = null;
        checkForActiveAlert();

        //If the user has selected an org through a geofence, hide the locating view
        if (hasSelectedGeofenceOrg)
        {
            needToCheckOrgUnitGeofences = false;
            hideLocatingView();
        }
        //Have not selected a geofenced org, check to see if we should show org selector and/or the locating view
        else
        {
            //Hide the location bounding area if the user only has one alert-able org, or the user has an empty list of alertable orgs
            if (!(getCurrentUser().orgUnitsWithSendAlertPermissions().size() > 1))
            {
                needToCheckOrgUnitGeofences = false;
                hideLocatingView();
            }
            else
            {

                //Display the org selector drop down list if there is a cached list meaning a geofence has already been hit before by the user
                //Need to set animate to true here so the spinner scrolls just like it normally would
                //Also set the needToCheckOrgUnitGeofences so this setupSpinner doesn't get hit twice
                if ((automatedOrgUnitList != null) && (automatedOrgUnitList.size() > 1))
                {
                    setupSpinner(new ArrayList<TitanOrgUnit>(automatedOrgUnitList), true);
                    needToCheckOrgUnitGeofences = false;
                }

                //Show the location bounding area
                else
                {
                    needToCheckOrgUnitGeofences = true;
                    showLocatingView();
                }
            }
        }

        //Refresh the menu items once more after a short delay
        new  Handler(Looper.getMainLooper()).postDelayed(() -> {
            reloadOptionsMenu();
        }, 2500);

        return v;
    }

    /**
     * The dots take their count from the field adapter while the pager gets the parameter;
     * onCreateView passes the field, so both match there.
     */
    public void setAlertTypePagerAdapter(View v, SOSViewPagerAdapter sosAdapter)
    {
        if(v == null)
        {
            return;
        }

        final PageDotsView pageDots = v.findViewById(R.id.page_dots);
        // With one alert type or none, the dots are hidden rather than showing a single dot.
        if(this.sosAdapter.getCount() > 1)
        {
            pageDots.setNumberOfDots(this.sosAdapter.getCount());
        }
        else
        {
            pageDots.setVisibility(View.GONE);
        }

        alertTypePager = (ViewPager) v.findViewById(R.id.view_pager);
        // Keeps up to five pages on each side of the current one alive, so swiping between alert
        // types does not rebuild them.
        alertTypePager.setOffscreenPageLimit(5);
        alertTypePager.setAdapter(sosAdapter);

        // Only page selection is handled: it moves the arrow state and the highlighted dot to the
        // new position.
        alertTypePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                updateArrows(position);
                pageDots.selectDotAtIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();

        isFragmentVisible = false;
    }

    /**
     * With accessibility features off, both arrows are hidden once and the method stops. Otherwise
     * arrows are shown again when more than one alert type exists and hidden when exactly one
     * does, then both are re-enabled at full opacity and the arrow at an edge is disabled and
     * dimmed to half opacity. With 3 types, index 0 disables the left arrow, index 2 (count minus
     * one) disables the right arrow, and index 1 leaves both active.
     */
    private void updateArrows(int index)
    {
        if(!TitanUtils.getAccessibilityFeaturesEnabled(getContext()))
        {
            if(arrowsDisplayed)
            {
                leftArrow.setEnabled(false);
                rightArrow.setEnabled(false);
                leftArrow.setVisibility(View.GONE);
                rightArrow.setVisibility(View.GONE);
                arrowsDisplayed = false;
            }
            return;
        }

        if(arrowsDisplayed == false)
        {
            if(sosAdapter.getCount() > 1)
            {
                leftArrow.setVisibility(View.VISIBLE);
                rightArrow.setVisibility(View.VISIBLE);

                leftArrow.setEnabled(true);
                rightArrow.setEnabled(true);
                arrowsDisplayed = true;
            }
        }
        else if(sosAdapter.getCount() == 1)
        {
            leftArrow.setEnabled(false);
            rightArrow.setEnabled(false);
            leftArrow.setVisibility(View.GONE);
            rightArrow.setVisibility(View.GONE);
            arrowsDisplayed = false;
        }

        leftArrow.setAlpha(1.0f);
        rightArrow.setAlpha(1.0f);
        leftArrow.setEnabled(true);
        rightArrow.setEnabled(true);

        if(index == 0)
        {
            leftArrow.setEnabled(false);
            leftArrow.setAlpha(0.5f);
        }
        else if(index == sosAdapter.getCount() -1)
        {
            rightArrow.setEnabled(false);
            rightArrow.setAlpha(0.5f);
        }
    }

    /**
     * Disconnects the adapter from the pager before the view is torn down.
     */
    @Override
    public void onDestroyView()
    {
        if (getView() != null)
        {
            ViewPager viewPager = getView().findViewById(R.id.view_pager);
            viewPager.setAdapter(null);
        }
        super.onDestroyView();
    }

    /**
     * Refreshes the send button and the active-alert redirect from the coordinator's current state
     * unless a fetch is already running, whose callback does the same; then schedules the geofence
     * check.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if (!isCheckingForActiveAlert)
        {
            activeAlertsUpdated();
        }

        checkForUserInGeofence();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Rebuilds the menu each time the screen resumes, so the tip item and questionnaire badge
        // reflect current data.
        reloadOptionsMenu();

        isFragmentVisible = true;

        if (activityHome != null)
        {
            activityHome.requestFocus();
        }
    }

    /**
     * Nulls the adapter, which updateOrgUnitSelection checks before using, and closes the selector
     * popup so it does not outlive the fragment.
     */
    @Override
    public void onDestroy()
    {
        sosAdapter = null;

        if(orgUnitSpinnerListHelper != null){
            orgUnitSpinnerListHelper.dismissPopupWindow();
            orgUnitSpinnerListHelper = null;
        }

        super.onDestroy();
    }

    /**
     * Re-arms geofence checks each time the screen is shown; if an earlier geofence subset is
     * cached and the view exists (locationIcon is only set once onCreateView ran), the selector
     * reopens with that list instead of waiting for a location.
     */
    @Override
    public void fragmentOpened()
    {
        needToCheckOrgUnitGeofences = true;
        fragmentIsOpen = true;

        checkForActiveAlert();

        if (!hasSelectedGeofenceOrg)
        {
            if (automatedOrgUnitList != null && (automatedOrgUnitList.size() > 1))
            {
                if(locationIcon != null)
                {
                    setupSpinner(new ArrayList<TitanOrgUnit>(automatedOrgUnitList), true);
                    needToCheckOrgUnitGeofences = false;
                }
            }
        }
    }

    @Override
    public void fragmentDismissed()
    {
        // Stops geofence auto-selection while the screen is hidden.
        needToCheckOrgUnitGeofences = false;
        fragmentIsOpen = false;

        //Hide the spinner if the fragment is dismissed while spinner is expanded
        if(orgUnitSpinnerListHelper != null) {
            orgUnitSpinnerListHelper.dismissPopupWindow();
        }
    }

    @Override
    public void appEnteredForeground()
    {
        //if we don't have any alerts then double check that the active alert fragment isn't out of sync with the backend.
        if (alertCoordinator != null && alertCoordinator.currentlyActiveAlerts().size() == 0)
        {
            checkForActiveAlert();
        }

        // Also re-runs the delayed geofence check after the app returns to the foreground.
        checkForUserInGeofence();
    }

    //Hides the locating view, and after a delay shows the org selector if the user can alert to several orgs
    private void checkForUserInGeofence()
    {
        //The user has already selected a geofenced org
        if (hasSelectedGeofenceOrg)
        {
            hideLocatingView();
        }
        else if ((getCurrentUser() != null) && (getCurrentUser().orgUnitsWithSendAlertPermissions().size() > 1))
        {
            // Waits three seconds before hiding the locating view; if no location callback has
            // finished the geofence check by then (the flag is still set), setupSpinner runs with
            // the full alert-capable list, which caches that list and pops the selector up while
            // the screen is open.
            new  Handler(Looper.getMainLooper()).postDelayed(() -> {
                hideLocatingView();

                //If the user is inside of a geofence make sure they should be auto selected to an org
                if (needToCheckOrgUnitGeofences)
                {
                    setupSpinner(new ArrayList<TitanOrgUnit>(getCurrentUser().orgUnitsWithSendAlertPermissions()), true);
                }
            }, 3000);
        }
        //If the user is already alerting to a single org do not check for needed orgs to alert to
        else
        {
            hideLocatingView();
        }
    }

    /**
     * Get the latest status of the alert.  If the current client user is in an active alert the fragment transactions to the active alert.
     * Otherwise shows the SOS send alert screen to allow a client user to alert.
     */
    public void checkForActiveAlert()
    {
        // Skips when a fetch is already running or no coordinator exists; the guard is cleared in
        // activeAlertsUpdated, which the coordinator's callback runs.
        if (isCheckingForActiveAlert || alertCoordinator == null)
        {
            return;
        }

        isCheckingForActiveAlert = true;
        alertCoordinator.updateActiveAlerts(() ->
        {
            activeAlertsUpdated();
        });
    }

    /**
     * Updates the send button and goes to the ActiveAlertFragment if there is an active alert and this fragment is on top.
     */
    private void activeAlertsUpdated()
    {
        // Without a coordinator or a container there is nothing to route to, but the guard is
        // still cleared so later checks can run.
        if (alertCoordinator == null || getContainer() == null)
        {
            isCheckingForActiveAlert = false;
            return;
        }

        // Hides the loading view only when a selector helper exists and its popup is closed;
        // orgUnitSpinnerMenuDismissed hides it once the popup closes.
        if (orgUnitSpinnerListHelper != null && !orgUnitSpinnerListHelper.isShowing()){
            hideLoadingView();
        }

        updateSendAlertButtonState(getView());

        // Redirects only when this fragment is the container's top fragment, so an active alert
        // screen already on top is not pushed again.
        if (alertCoordinator.currentlyActiveAlerts().size() > 0 && getContainer().getTopFragment() == this)
        {
            needToCheckOrgUnitGeofences = false;
            if (orgUnitSpinnerListHelper != null)
                orgUnitSpinnerListHelper.dismissPopupWindow();
            activeAlertFragment = ActiveAlertFragment.newInstance(alertCoordinator, this);
            goToFragment(activeAlertFragment);

            notifyEvent(BaseFragmentEvent.ALERT_SENT);
        }

        isCheckingForActiveAlert = false;
    }

    /**
     * Enables the button only when the coordinator is not refreshing and the pager has a selected
     * alert type, and shows the progress bar exactly while the coordinator refreshes. For example,
     * a refresh in progress with a type selected gives a disabled button and a visible progress
     * bar; once the refresh ends, the next call enables the button and hides the bar.
     */
    private void updateSendAlertButtonState(View view)
    {
        if (view != null)
        {
            Button button = view.findViewById(R.id.send_alert_button);
            ProgressBar progress = view.findViewById(R.id.progress_bar);
            boolean disableButton = alertCoordinator.isRefreshingStatus();

            if((alertCoordinator.isRefreshingStatus() == false && sosAdapter.getSelectedAlertType() != null)){
                button.setEnabled(true);
            }

            else{
                button.setEnabled(false);
                disableButton = true;
            }

            // With negative colors a disabled button is hidden instead of greyed out
            if(TitanUtils.isAccessibilityNegativeColorsEnabled()){
                if(disableButton){
                    // Save the space
                    button.setVisibility(View.INVISIBLE);
                }
                else{
                    button.setVisibility(View.VISIBLE);
                    button.getBackground().setColorFilter(getTitanColor(R.attr.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                }
            }

            else{
                button.setVisibility(View.VISIBLE);
                button.setTextColor(getTitanColor(R.attr.colorBasicText));
                // Outside negative-colors mode the button stays visible and the primary tint is
                // only applied with accessibility features on; otherwise any earlier tint is
                // cleared so the default background shows.
                if(isAccessibilityFeaturesEnabled()){
                    button.getBackground().setColorFilter(getTitanColor(R.attr.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                }
                else{
                    button.getBackground().clearColorFilter();
                }
            }

            progress.setVisibility(alertCoordinator.isRefreshingStatus() ? View.VISIBLE : View.GONE);
        }
    }

    public void showLocatingView()
    {
        if (locatingView != null)
        {
            locatingView.show();
        }
    }

    public void hideLocatingView()
    {
        if (locatingView != null)
        {
            locatingView.hide();
        }
    }

    /**
     * Entry point for when a new location is available.
     *
     * @param location the new location
     */
    @Override
    public void locationReceived(final Location location)
    {
        // Ignores locations when there is no view or no geofence check is pending, so a send
        // waiting for a location is only completed here while that flag is set and otherwise by
        // the timer in sendAlertAuthenticated.
        if (getView() == null || !needToCheckOrgUnitGeofences)
        {
            return;
        }

        // Posts to the main thread because the work below touches views and the flags shared with
        // the send timer.
        new  Handler(Looper.getMainLooper()).post(() -> {
            // A pending send takes priority: the flag is cleared first so the delayed timer in
            // sendAlertAuthenticated finds it false and does nothing.
            if (isSendingAlert)
            {
                isSendingAlert = false;
                sendAlert(location);
                return;
            }

            // Auto-selection stops once the user has chosen an org from the selector, or while any
            // alert is active.
            if (!needToCheckOrgUnitGeofences || hasSelectedGeofenceOrg || alertCoordinator.currentlyActiveAlerts().size() != 0)
            {
                return;
            }

          // The callback receives the orgs matching the location: one is selected directly with
          // the location icon shown, several open the selector, and an empty or null set keeps the
          // current choice; in every case this lookup ends further checks.
          TitanUtils.findAlertableOrgUnits(location, getCurrentUser(), (set) -> {
                hideLocatingView();

                //Select the user's org if they are in a single geofence
                if (set != null && set.size() == 1)
                {
                    updateOrgUnitSelection(new ArrayList<TitanOrgUnit>(set).get(0), true);
                }
                //If multiple geofenced orgs are found display org selector to user
                else if (set != null && set.size() > 1)
                {
                    setupSpinner(new ArrayList<TitanOrgUnit>(set), true);
                }

                needToCheckOrgUnitGeofences = false;
            });
        });
    }

    /**
     * Select the given org unit.
     *
     * @param orgUnit org unit the user picked
     */
    @Override
    public void selectedOrgUnit(TitanOrgUnit orgUnit)
    {
        // A manual pick from the adapter list reveals the alert type area and passes false so the
        // location icon is hidden.
        select_emergency_layout.setVisibility(View.VISIBLE);
        updateOrgUnitSelection(orgUnit, false);
    }

    /**
     * The sendAlertButton was pressed.  Check for configurations and sends an actual alert if required configurations are met.
     *
     * @param v the view clicked
     */
    @Override
    public void onClick(View v)
    {
        // Dialogs are chosen in this order: an alert type with a non-empty configuration shows its
        // prompt text if it has one and otherwise sends at once, without checking the org's
        // confirm setting; only a type with no configuration falls through to the org's
        // CONFIRM_BEFORE_SENDING_ALERT check. Each path ends in sendAlertButtonClicked.
        if (v.getId() == R.id.send_alert_button)
        {
            TitanOrgUnit orgUnit = orgUnits.get(selectedOrgUnitIndex);

            if (orgUnit == null)
            {
                return;
            }

            //If the Alert Type has configurations, check for a prompt
            if ((sosAdapter.getSelectedAlertType().configuration != null) && !sosAdapter.getSelectedAlertType().configuration.isEmpty())
            {
                final String promptText = sosAdapter.getSelectedAlertType().configuration.get(TitanAlertTypeConfigurationKey.PROMPT_TEXT);

                //If the Alert Type has a prompt when sending an alert, display the prompt text
                if (promptText != null)
                {
                    showSendAlertPrompt(promptText);
                }
                //If the Alert Type has no prompt
                else
                {
                    sendAlertButtonClicked();
                }
            }
            //If the alert type has no configurations display the confirm before sending alert if needed
            else
            {
                //If the org unit requires the user to confirm before an alert can be sent
                if (orgUnit.hasConfiguration(TitanOrgUnitConfiguration.CONFIRM_BEFORE_SENDING_ALERT))
                {
                    showSendAlertConfirmation();
                }
                else
                {
                    sendAlertButtonClicked();
                }
            }
        }
        else if (v.getId() == R.id.leftArrow)
        {
            // Arrow clicks step the pager one page with animation; updateArrows disables the arrow
            // at each end.
            alertTypePager.setCurrentItem(alertTypePager.getCurrentItem() -1, true);
        }
        else if (v.getId() == R.id.rightArrow)
        {
            alertTypePager.setCurrentItem(alertTypePager.getCurrentItem() + 1, true);
        }
    }

    /**
     * Display a warning popup if the Alert Type has one to display when sending an alert
     */
    private void showSendAlertPrompt(String promptMessage)
    {
        // A detached fragment has no context to build the dialog, so nothing is shown and nothing
        // is sent.
        if (getContext() == null)
        {
            return;
        }

        String title = getString(R.string.warning) + "!";
        String sendText = getString(R.string.send_alert);

        // Confirming continues the normal send flow; the red cancel action gets no callback here.
        AlertView.AlertViewAction send = new AlertView.AlertViewAction(sendText, () -> {
            sendAlertButtonClicked();
        });

        AlertView.AlertViewAction cancel = AlertView.AlertViewAction.cancelAction(getContext());
        cancel.setColor(AlertView.AlertViewActionColor.RED);

        new AlertView(getContext(), AlertView.AlertViewType.WARNING, title, promptMessage, send, cancel).show();
    }

    /**
     * Display a confirmation dialog to the client user before they send their alert.
     */
    private void showSendAlertConfirmation()
    {
        if (getContext() == null)
        {
            return;
        }

        String title = getString(R.string.warning) + "!";
        String sendText = getString(R.string.send_alert);
        // Same dialog as the prompt, but with the fixed confirmation text in place of the alert
        // type's own message.
        String message = getString(R.string.confirm_send_alert);

        AlertView.AlertViewAction send = new AlertView.AlertViewAction(sendText, () -> {
            sendAlertButtonClicked();
        });

        AlertView.AlertViewAction cancel = AlertView.AlertViewAction.cancelAction(getContext());
        cancel.setColor(AlertView.AlertViewActionColor.RED);

        new AlertView(getContext(), AlertView.AlertViewType.WARNING, title, message, send, cancel).show();
    }

    /**
     * Offered when no usable location is available and the org allows alerts with an invalid
     * location.
     */
    private void showSendAlertWithBadLocationConfirmation()
    {
        if (getContext() == null)
        {
            return;
        }

        // The loading view is hidden while the dialog waits for the user's choice.
        hideLoadingView();

        String title = getString(R.string.cannot_determine_your_location);
        String sendText = getString(R.string.send_without_location);
        String message = getString(R.string.unable_to_get_accurate_location) + '\n' + getString(R.string.send_without_location_prompt);

        AlertView.AlertViewAction send = new AlertView.AlertViewAction(sendText, () -> {
            // Sending without a location passes null, which sendAlert forwards as a null
            // TitanLocation.
            sendAlert(null);
        });

        AlertView.AlertViewAction cancel = AlertView.AlertViewAction.cancelAction(getContext());
        cancel.setColor(AlertView.AlertViewActionColor.RED);

        new AlertView(getContext(), AlertView.AlertViewType.WARNING, title, message, send, cancel, AlertView.AlertViewOrientation.VERTICAL).show();
    }

    /**
     * Checks the location permission and, if required, authenticates the user before sending the alert.
     */
    private void sendAlertButtonClicked()
    {
        if (getActivity() == null)
        {
            return;
        }

        // Without fine location permission the send stops here with an error dialog that offers
        // the app settings; the loading view has not been shown yet, so nothing needs hiding.
        if (!ApplicationPermissionsManager.permissionsGranted(getActivity(), "android.permission.ACCESS_FINE_LOCATION"))
        {
            String message = getContext().getString(R.string.location_disabled) + ' ' + getContext().getString(R.string
                    .prompt_alerts_location_disabled) + "\n\n" + getContext().getString(R.string.note_location_disabled);
            AlertView.AlertViewAction openSettings = new AlertView.AlertViewAction(getString(R.string.go_to_settings), this::openAppSettings);
            AlertView.AlertViewAction okAction = AlertView.AlertViewAction.okAction(getContext());

            new AlertView(getContext(), AlertView.AlertViewType.ERROR, getString(R.string.cannot_determine_your_location), message, openSettings, okAction, AlertView.AlertViewOrientation.VERTICAL).show();
            return;
        }

        // Shown before authentication so it covers both the biometric prompt and any wait for a
        // location; the failure paths below hide it again.
        showLoadingView();

        //If authentication is required, send the alert only after the
        //user successfully authenticates.
        if (isAuthenticationRequired())
        {
            BiometricAuthenticationHandler.showBiometricPrompt
                    (
                            this,
                            "Send Alert",
                            "Authenticate to send an alert",
                            signInSuccessfull ->
                            {
                                // A failed or cancelled authentication hides the loading view and
                                // reports that the alert was not sent.
                                if (signInSuccessfull)
                                {
                                    sendAlertAuthenticated();
                                }
                                else
                                {
                                    hideLoadingView();
                                    String message = getString(R.string.authentication_cancelled) + '\n'
                                            + getString(R.string.unable_to_send_your_alert);
                                    showError(message);
                                }
                            }
                    );
        }
        else
        {
            //Otherwise, send the alert without biometric authentication.
            sendAlertAuthenticated();
        }
    }

    /*
     * If a lastRecentLocation is currently available, then the alert will be sent immediately.  Otherwise,
     * the send will be delayed until the next location callback, or a period of time has elapsed without a fresh location.
     */
    private void sendAlertAuthenticated()
    {
        final Location clientLocation = getLastRecentLocation();

        if (clientLocation != null)
        {
            sendAlert(clientLocation);
        }
        else if (orgUnits.get(selectedOrgUnitIndex).hasConfiguration
                (TitanOrgUnitConfiguration.ALLOW_INVALID_ALERT_LOCATION))
        {
            showSendAlertWithBadLocationConfirmation();
        }
        else
        {
            // Otherwise waits MAX_TIME_TO_WAIT_FOR_LOCATION ms; if locationReceived has not
            // cleared isSendingAlert by then, the org is re-read by index and the location checked
            // once more before giving up.
            isSendingAlert = true;
            new  Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (isSendingAlert)
                {
                    isSendingAlert = false;
                    TitanOrgUnit orgUnit = orgUnits.get(selectedOrgUnitIndex);
                    Location location = getLastRecentLocation();

                    if (location != null)
                    {
                        sendAlert(location);
                    }
                    else if (orgUnit.hasConfiguration
                            (TitanOrgUnitConfiguration.ALLOW_INVALID_ALERT_LOCATION))
                    {
                        showSendAlertWithBadLocationConfirmation();
                    }
                    else
                    {
                        //Prompt the user that we couldn't determine their location
                        hideLoadingView();
                        showError(R.string.inaccurate_location);
                    }
                }
            }, MAX_TIME_TO_WAIT_FOR_LOCATION);
        }
    }

    /**
     * Sends an alert to the server.  A reference to the AlertCoordinator is used, and so this method should not be called on a fragment that does
     * not have an AlertCoordinator.
     *
     * @param location the location of the alert
     */
    private void sendAlert(final Location location)
    {
        // Guards against sending twice, since a timer, a location callback and a dialog can each
        // reach this method. The flag is cleared on the two success branches below, after a failed
        // send, and when the view is recreated in onCreateView.
        if (sendAlertClicked)
            return;

        sendAlertClicked = true;

        // Org and alert type are read when the send happens, so a selection change during the
        // location wait is what gets sent.
        TitanOrgUnit orgUnit = orgUnits.get(selectedOrgUnitIndex);
        TitanAlertType alertType = sosAdapter.getSelectedAlertType();
        TitanLocation alertLocation = null;

        if (location != null)
        {
            alertLocation = new TitanLocation(location);
        }

        alertCoordinator.sendAlert(orgUnit, alertType, alertLocation, error ->
        {
            // The success path runs when there is no error and also when the fragment has lost its
            // context, which keeps error.message from being called with a null context.
            if (error == null || getContext() == null)
            {
                hideLoadingView();
                showSuccess(R.string.send_alert_success);
                activeAlertsUpdated();
                notifyEvent(BaseFragmentEvent.ALERT_SENT);
                sendAlertClicked = false;
                return;
            }

            // When the server reports an existing alert, the screen routes to it: directly if the
            // coordinator already lists it, otherwise after fetching the active alerts.
            if (error == AlertCoordinator.AlertActionError.ALERT_EXISTS)
            {
                if (alertCoordinator.currentlyActiveAlerts().size() > 0)
                {
                    activeAlertsUpdated();
                }
                else
                {
                    checkForActiveAlert();
                }
                return;
            }

            // An error while an active alert is present is still handled like a successful send.
            if (!alertCoordinator.currentlyActiveAlerts().isEmpty())
            {
                hideLoadingView();
                showSuccess(R.string.send_alert_success);
                activeAlertsUpdated();
                notifyEvent(BaseFragmentEvent.ALERT_SENT);
                sendAlertClicked = false;
                return;
            }

            // A plain failure shows the error's message and clears the send guard so the user can
            // retry.
            hideLoadingView();
            showError(error.message(getContext()));
            sendAlertClicked = false;
            notifyEvent(BaseFragmentEvent.ALERT_SENT);
        });
    }

    /**
     * Checks to see if the alert has actually ended.  If so, goes back to the root fragment.  If not, this alert ending is ignored.
     *
     * @param alert the alert that ended
     */
    @Override
    public void alertEnded(final TitanAlert alert)
    {
        // Ignores the end while any alert is still active, so ending one of several keeps the
        // active alert screen.
        if (alertCoordinator.currentlyActiveAlerts().size() > 0)
        {
            return;
        }

        BaseFragmentEvent alertEndedEvent = BaseFragmentEvent.ALERT_ENDED;
        // Attaches the ended alert to the event before it is broadcast.
        alertEndedEvent.setRelevantObject(alert);
        notifyEvent(alertEndedEvent);

        if (alertCoordinator.currentlyActiveAlerts().size() == 0)
        {
            goBackToRoot();
            hideLoadingView();
        }

        // The resolved message is only shown while the main activity is not paused.
        if (getActivity() != null && !((MainActivity)getActivity()).isPaused())
        {
            String alertEndedText = getActivity().getResources().getString(R.string.alert_resolved);
            showInfo(alertEndedText, null);
        }
    }

    @Override
    public void goToFragment(BaseFragment fragment)
    {
        // Navigating away stops geofence auto-selection and closes the selector popup.
        super.goToFragment(fragment);

        needToCheckOrgUnitGeofences = false;

        if(orgUnitSpinnerListHelper != null) {
            orgUnitSpinnerListHelper.dismissPopupWindow();
        }
    }

    private void setupSpinner(ArrayList<TitanOrgUnit> orgUnits, boolean delay)
    {
        // Leaves an open popup untouched, so a list arriving while the user is choosing does not
        // replace it.
        if (orgUnitSpinnerListHelper != null && orgUnitSpinnerListHelper.isShowing())
        {
            return;
        }

        // Proceeds only when the list has an entry at the current index, and for a delayed
        // (automatic) call only while geofence checks are still pending. Example: with
        // selectedOrgUnitIndex 2 and a two-org list, nothing happens; with index 0 the first org
        // by name is selected, flagged as automated only when the list has exactly one org.
        if (orgUnits.size() > selectedOrgUnitIndex && ((!delay) || needToCheckOrgUnitGeofences))
        {
            //Display the org selector dropdown menu
            setOrgUnits(orgUnits);
            updateOrgUnitSelection(orgUnits.get(selectedOrgUnitIndex), delay && orgUnits.size() == 1);

            selectedOrgUnit = orgUnits.get(selectedOrgUnitIndex);
            if(StringUtils.isNotBlank(selectedOrgUnit.getSelectAlertHeader()))
            {
                sosHeader.setText(selectedOrgUnit.getSelectAlertHeader());
            }
            else
            {
                sosHeader.setText(R.string.select_your_alert);
            }

            // A new helper is built on each pass, replacing any earlier one.
            orgUnitSpinnerListHelper = new OrgUnitSpinnerListHelper(orgUnits, TitanUtils.getDeviceDisplayRect(), this);

            if (spinner != null)
            {
                spinner.setOrgUnitName(selectedOrgUnit.name);
                // Tapping the spinner restores the full alert-capable list, re-sorts it and looks
                // the index up again so it points at the same org in the larger list before the
                // menu opens.
                spinner.setOnClickListener(v -> {
                    if (orgUnitSpinnerListHelper != null)
                    {
                        setOrgUnits(getCurrentUser().orgUnitsWithSendAlertPermissions());
                        int fullListIndex = this.orgUnits.indexOf(selectedOrgUnit);
                        if (fullListIndex != -1)
                        {
                            selectedOrgUnitIndex = fullListIndex;
                        }
                        orgUnitSpinnerListHelper.setOrgUnits(this.orgUnits);
                        orgUnitSpinnerListHelper.showOrgUnitSpinnerMenu(spinner, false, selectedOrgUnit, null);
                        dimView();
                    }
                });

                // Only automatic calls while the screen is open cache the list in the static field
                // for later reopening and pop the selector up with its second argument true.
                if(delay && fragmentIsOpen)
                {
                    automatedOrgUnitList = orgUnits;
                    orgUnitSpinnerListHelper.showOrgUnitSpinnerMenu(spinner, true, selectedOrgUnit, null);
                    dimView();
                }
            }
        }
    }

    @Override
    public void orgUnitSpinnerMenuDismissed()
    {
        // Closing the selector popup hides the loading view that activeAlertsUpdated leaves up
        // while the popup shows.
        hideLoadingView();
    }

    @Override
    public void orgUnitSpinnerOptionSelected(OrgUnitSpinnerListHelper helper, TitanOrgUnit orgUnit)
    {
        //if the user closes the menu without selecting an org, just dismiss it
        if(orgUnit == null){
            helper.dismissPopupWindow();
            return;
        }

        // Recording the pick in the static flag keeps geofence auto-selection off for this and
        // later instances.
        hasSelectedGeofenceOrg = true;
        updateOrgUnitSelection(orgUnit, false);
        helper.dismissPopupWindow();
    }

    /**
     * Finds the org by equals in the current list, then sets the location icon even if nothing
     * else changes. The header, alert types, pager page, dots and arrows are only rebuilt when the
     * org is a different object from the current selection and was found; an org missing from
     * orgUnits leaves everything but the icon untouched.
     */
    private void updateOrgUnitSelection(TitanOrgUnit orgUnit, boolean automatedSelection)
    {
        int selectedIndex = -1;
        for (int i = 0; i < orgUnits.size(); i++)
        {
            TitanOrgUnit org = orgUnits.get(i);

            if(orgUnit.equals(org)){
                selectedIndex = i;
                break;
            }
        }

        if (locationIcon != null)
        {
            //Show the location icon if the org was selected by being auto geofenced
            if (automatedSelection)
            {
                locationIcon.setVisibility(View.VISIBLE);
            }
            //Hide the location icon if the org was selected by the user
            else
            {
                locationIcon.setVisibility(View.GONE);
            }
        }

        if (this.selectedOrgUnit != orgUnit && selectedIndex != -1)
        {
            this.selectedOrgUnit = orgUnit;
            selectedOrgUnitIndex = selectedIndex;

            if(StringUtils.isNotBlank(orgUnit.getSelectAlertHeader()))
            {
                sosHeader.setText(this.selectedOrgUnit.getSelectAlertHeader());
            }
            else
            {
                sosHeader.setText(R.string.select_your_alert);
            }

            if(sosAdapter != null){
                // Loads the new org's alert types into the existing adapter; the pager is then
                // moved back to its first page.
                sosAdapter.updateAlertTypes(getCurrentUser().getSendableAlertTypesByOrg(orgUnits.get(selectedIndex)));
            }

            updateSendAlertButtonState(getView());

            if (getView() != null)
            {
                //Go to the first swipable alert type fragment
                ViewPager sendAlertPager = getView().findViewById(R.id.view_pager);
                sendAlertPager.setCurrentItem(0);

                //Update the dots below send to reflect the number of send alert types this user has permissions to
                PageDotsView pageDots = getView().findViewById(R.id.page_dots);
                pageDots.setNumberOfDots(sosAdapter.getCount());

                if(sosAdapter.getCount() > 1)
                {
                    pageDots.setNumberOfDots(sosAdapter.getCount());
                    pageDots.setVisibility(View.VISIBLE);
                }
                else
                {
                    pageDots.setVisibility(View.GONE);
                }

                updateArrows(0);
                spinner.setOrgUnitName(orgUnit.name);
            }
        }
    }

    /**
     * Reports whether any part of the view's on-screen rectangle overlaps the display size from
     * the resources; intersect also trims viewRect to the overlap, which only the log sees.
     */
    private boolean isVisible(View view)
    {
        if (view == null || !view.isShown() || getContext() == null)
        {
            Log.d(TAG, "isVisible: nullable things");
            return false;
        }

        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;

        Rect viewRect = new Rect();
        view.getGlobalVisibleRect(viewRect);

        Rect screenRect = new Rect(0, 0, screenWidth, screenHeight);

        boolean visible = viewRect.intersect(screenRect);
        Log.d(TAG, "isVisible: (" + visible + ")" +
                screenWidth + " x " + screenHeight + " " +
                viewRect + "   " + screenRect);

        return visible;
    }

    /**
     * Sorts the given list in place by name with String.compareTo, so uppercase letters sort
     * before lowercase, and keeps that same list object; callers that pass a new ArrayList leave
     * their source list untouched.
     */
    private void setOrgUnits(List<TitanOrgUnit> orgUnits)
    {
        this.orgUnits = orgUnits;

        if (orgUnits != null)
        {
            Collections.sort(this.orgUnits, (orgUnit, other) -> orgUnit.name.compareTo(other.name));
        }
    }

    public ActiveAlertFragment getActiveAlertFragment()
    {
        return activeAlertFragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The Me and send-tip items open their screens through goToFragment, which also stops
        // geofence checks.
        if (item.getItemId() == R.id.me)
        {
            goToFragment(new MeFragment());
            return true;
        }
        else if (item.getItemId() == R.id.send_tip)
        {
            goToFragment(SendTipFragment.newInstance(false, getCurrentUser()));
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.sos_menu, menu);

        MenuItem item = menu.findItem(R.id.me);
        if(item != null)
        {
            item.setTitle(getString(R.string.me_button));
        }

        // The tip item is only made visible when at least one org accepts anonymous or named tips.
        if (getCurrentUser().orgUnitsWithEnabledAnonymousTips().size() > 0 || getCurrentUser().orgUnitsWithEnabledNonAnonymousTips().size() > 0)
        {
            menu.findItem(R.id.send_tip).setVisible(true);
        }

        // A pending questionnaire badges the Me item with an exclamation mark, but only when the
        // user's tab set lacks the screening tab.
        if (getActivity() != null && ((MainActivity) getActivity()).getDataStore().getScreeningsStore().hasPendingQuestionnaire() && getCurrentUser() != null && !TabType.tabTypesForUser(getCurrentUser()).contains(TabType.SCREENING))
        {
            ContextCompat.getColor(getActivity(), R.color.titanRed);
            Drawable drawable = item.getIcon();

            TitanActionItemBadge.update(getActivity(), item, "", drawable, "!");
        }
    }

    @Override
    public void onQuestionnairesUpdated()
    {
        // Rebuilds the menu so the questionnaire badge follows the latest pending state.
        reloadOptionsMenu();
    }

    @Override
    public int getTitleStringId()
    {
        return R.string.sos_title;
    }
}
