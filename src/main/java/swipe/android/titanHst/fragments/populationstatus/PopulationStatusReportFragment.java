/*
 * Shows the replies to one population status request and lets the user act on it. The screen has a
 * tabbed, swipe-refreshable list of safe, unsafe and no-reply responses, a name search, a role
 * filter, a map of reply locations, and menu actions to resend or end the request. Report data
 * comes from a PopulationStatusReportLoader built in onCreate. A load runs at creation, every 3
 * seconds while the request is active, on pull-to-refresh and on a sort or filter change, and each
 * load carries the current sort method and role set. Every load ends in reportFinishedLoading,
 * which pushes the report into the adapter, the tab counts and any open map. Typing in the search
 * view swaps the list's adapter for a search adapter fed by a separate API call.
 */
package swipe.android.titanHst.fragments.populationstatus;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.PopulationStatusReportAdapter;
import swipe.android.titanHst.adapters.PopulationStatusReportUserSearchAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.PopulationStatusApi;
import swipe.android.titanHst.data.PopulationStatusReportLoader;
import swipe.android.titanHst.data.PopulationStatusRequestStore;
import swipe.android.titanHst.data.UserManager;
import swipe.android.titanHst.fragments.PopulationStatusReportMapFragment;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.fragments.base.BaseFragmentEvent;
import swipe.android.titanHst.model.TitanIdentifier;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatus;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusReport;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusRequest;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusResponse;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusSortByMethod;
import swipe.android.titanHst.utils.StatusReportFilterHelper;
import swipe.android.titanHst.utils.TitanBadgeDrawable;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.StatusReportHeaderView;

public class PopulationStatusReportFragment extends BaseFragment
        implements PopulationStatusReportAdapter.StatusReportAdapterListener,
                    StatusReportHeaderView.StatusReportHeaderViewListener,
                    PopulationStatusReportMapFragment.ContactMapFragmentListener,
                    SearchView.OnQueryTextListener,
                    PopulationStatusReportUserSearchAdapter.PopulationStatusReportUserSearchAdapterListener,
                    StatusReportFilterHelper.StatusReportFilterHelperListener,
                    CheckInResponseFragment.CheckInResponseListener
{
    private static final String TAG = "PopulationStatusReportFragment";

    /**
     * Bundle key under which newInstance stores the request; onCreate reads it and then removes
     * it.
     */
    private static final String STATUS_REQUEST_ARGUMENT       = "STATUS_REQUEST";
    /**
     * Bundle key for the request store, handled the same way as the request key.
     */
    private static final String STATUS_REQUEST_STORE_ARGUMENT = "STATUS_REQUEST_STORE";

    /**
     * Both the first delay and the period, in milliseconds, of the polling timer set up in
     * onCreate.
     */
    private static final int RELOAD_REPORT_INTERVAL = 3000; //Every 3 seconds

    /**
     * Set only by newInstance, straight onto the instance rather than through the arguments
     * bundle. It is told when a check-in finds the request inactive.
     */
    private PopulationStatusReportListener listener;

    public interface PopulationStatusReportListener {
        void statusRequestReturnedInactive();
    }

    /**
     * Store the request list is refreshed from after the request is ended or found inactive, and
     * from which statusRequest is then re-read by id.
     */
    private PopulationStatusRequestStore statusRequestStore;
    /**
     * Built in onCreate from statusRequest; holds the current report and is the source for counts,
     * tabs and map markers.
     */
    private PopulationStatusReportLoader statusReportLoader;
    private PopulationStatusReportAdapter statusReportAdapter;
    /**
     * Made on the first non-empty search text and kept for later searches.
     */
    private PopulationStatusReportUserSearchAdapter userSearchAdapter;

    /**
     * The request whose report is shown. It is replaced by the store's copy after the request ends
     * or is found inactive, so later checks of active use the refreshed object.
     */
    private TitanPopulationStatusRequest statusRequest;

    /**
     * Menu item for the all-locations map; onOptionsItemSelected matches it by equality, not by
     * id.
     */
    private MenuItem showAllLocation;

    // Status Response Map
    private PopulationStatusReportMapFragment contactMapFragment;
    /**
     * Response whose map was opened, or null when the map shows all locations; setMapMarkers flags
     * its marker as selected and then skips the zoom-to-all step.
     */
    private TitanPopulationStatusResponse selectedResponse;

    /**
     * Created in the constructor, scheduled in onCreate only for active requests, and cancelled
     * and nulled in onDestroy.
     */
    private Timer reloadReportTimer;

    /**
     * Set to FIRST_NAME in onCreate and passed to every load, load-more and name search.
     */
    TitanPopulationStatusSortByMethod sortByMethod;
    /**
     * Roles the report is narrowed to; empty means no filter and no badge. The same set object is
     * kept and refilled in place by filterHelperOptionSelected.
     */
    Set<TitanIdentifier> filterByRoles;

    private MenuItem resendMenu;

    /**
     * Id of the newest name search; a search reply carrying any other id is ignored.
     */
    String currentSearchId;

    private StatusReportHeaderView tabsHeaderView;

    /**
     * 0 is the safe tab, 1 unsafe, 2 no reply. onCreate sets 1, and onCreateView uses the value to
     * restore the tab when the view is rebuilt.
     */
    private int selectedTabIndex = 0;

    /**
     * Cleared in onDestroyView so setRecyclerViewAdapter does nothing while no view exists.
     */
    private RecyclerView recyclerView;

    /**
     * Non-null only while the filter menu is open; it blocks a second menu and makes
     * hideLoadingView a no-op.
     */
    private StatusReportFilterHelper helper = null;

    /**
     * Badge image showing how many roles are filtered; null until onCreateView runs.
     */
    private ImageView filterBadgeView;

    /**
     * The request and store go into the bundle as Serializable values, so both must be
     * serializable; the listener is assigned directly to the new instance.
     */
    public static PopulationStatusReportFragment newInstance(TitanPopulationStatusRequest statusRequest,
                                                             PopulationStatusRequestStore statusRequestStore, PopulationStatusReportListener listener) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(STATUS_REQUEST_ARGUMENT, statusRequest);
        arguments.putSerializable(STATUS_REQUEST_STORE_ARGUMENT, statusRequestStore);
        PopulationStatusReportFragment instance = new PopulationStatusReportFragment();
        instance.listener = listener;
        instance.setArguments(arguments);
        return instance;
    }

    /**
     * The timer and the role set are made here so they exist before onCreate schedules polling or
     * any load reads the set.
     */
    public PopulationStatusReportFragment() {
        super();
        reloadReportTimer = new Timer();
        filterByRoles = new HashSet<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opens on the unsafe tab and sorts by first name on every creation.
        selectedTabIndex = 1;
        sortByMethod = TitanPopulationStatusSortByMethod.FIRST_NAME;

        if (getArguments() != null) {
            this.statusRequest = (TitanPopulationStatusRequest) getArguments().getSerializable(STATUS_REQUEST_ARGUMENT);
            this.statusRequestStore = (PopulationStatusRequestStore) getArguments().getSerializable(STATUS_REQUEST_STORE_ARGUMENT);

            // The keys are removed once read, so the bundle no longer holds the serialized request
            // and store.
            getArguments().remove(STATUS_REQUEST_ARGUMENT);
            getArguments().remove(STATUS_REQUEST_STORE_ARGUMENT);
        }

        statusReportLoader = new PopulationStatusReportLoader(statusRequest);
        statusReportAdapter = new PopulationStatusReportAdapter(getActivity(), this);

        // The loading view covers the screen until the first reportFinishedLoading hides it.
        showLoadingView();

        loadStatusReport();

        // Title and menu depend on statusRequest, so they are refreshed once it has been read.
        reloadTitle();
        reloadOptionsMenu();

        // Only active requests are polled. The TimerTask runs on the Timer's own thread every
        // 3000 ms after a first 3000 ms wait, and posts each load to the main thread.
        if(this.statusRequest.active) {
            reloadReportTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    new Handler(Looper.getMainLooper()).post(() -> loadStatusReport());
                }
            }, RELOAD_REPORT_INTERVAL, RELOAD_REPORT_INTERVAL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_status_report, container, false);

        // Set up Recycler View
        recyclerView = view.findViewById(R.id.recycler_view);
        // Vertical list with a divider between rows, showing the report adapter made in onCreate.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(statusReportAdapter);

        // Configure Swipe to Refresh layout
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.refresh);
        // Pull-to-refresh runs the same load as polling, with the current sort and filter.
        swipeRefreshLayout.setOnRefreshListener(() -> PopulationStatusReportFragment.this.loadStatusReport());
        // The spinner is shown only when a reload is running over a report already loaded; the
        // first load is covered by the loading view instead.
        if (statusReportLoader.isLoadingReport() && statusReportLoader.hasLoadedReport()) {
            swipeRefreshLayout.setRefreshing(true);
        }

        tabsHeaderView = view.findViewById(R.id.tabs_header);
        tabsHeaderView.setTabSelectionListener(this);
        // The inflated view is passed in because getView() is still null while onCreateView runs.
        updateCounts(view);

        // Restores the last chosen tab; on first creation this is the unsafe tab.
        switch (selectedTabIndex) {
            case 0:
                tabsHeaderView.setSafeTab();
                break;
            case 1:
                tabsHeaderView.setUnsafeTab();
                break;
            case 2:
                tabsHeaderView.setNoReplyTab();
                break;
        }

        // Search field is full width and always expanded; clearing focus keeps it from holding
        // focus as the screen opens.
        SearchView searchView = view.findViewById(R.id.searchView);
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);
        searchView.setQueryHint(getString(R.string.search_all_users));
        searchView.setOnQueryTextListener(this);
        searchView.clearFocus();

        // The filter button passes itself to filterClicked so the filter menu is anchored to it.
        view.findViewById(R.id.filter).setOnClickListener(v -> filterClicked(v));
        filterBadgeView = view.findViewById(R.id.badge_view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Detaches listeners and the adapter so the old views hold no references to this fragment
        // or its adapter.
        if(getView() != null) {
            SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)getView().findViewById(R.id.refresh);
            swipeRefreshLayout.setOnRefreshListener(null);

            RecyclerView recyclerView = getView().findViewById(R.id.recycler_view);
            recyclerView.setAdapter(null);

            StatusReportHeaderView headerView = getView().findViewById(R.id.tabs_header);
            headerView.setTabSelectionListener(null);
        }
        this.recyclerView = null;

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // With the adapter null, reportFinishedLoading does nothing for loads still in flight;
        // cancelling the timer stops further polls.
        this.statusReportAdapter = null;
        this.contactMapFragment = null;
        reloadReportTimer.cancel();
        reloadReportTimer = null;
        super.onDestroy();
    }

    /**
     * Swaps the list between the report adapter and the search adapter, only while a view exists.
     */
    private void setRecyclerViewAdapter(RecyclerView.Adapter adapter) {
        if(this.recyclerView != null) {
            this.recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Each load uses the current sort and role filter and ends in reportFinishedLoading.
     */
    private void loadStatusReport() {
        statusReportLoader.loadReport(sortByMethod, filterByRoles,() -> reportFinishedLoading());
    }

    /**
     * Shared completion for loads, load-more and comment loads; it does nothing once onDestroy has
     * nulled the adapter.
     */
    private void reportFinishedLoading(){
        if (statusReportAdapter != null && statusReportLoader !=null) {
            // Always applies the latest report to the adapter, together with whether more no-reply
            // entries can be fetched.
            statusReportAdapter.setReport(statusReportLoader.getReport(), statusReportLoader.hasMoreNoReplies());
            // The loading view is hidden only while this fragment is the container's top fragment.
            if(getContainer().getTopFragment() == this) {
                hideLoadingView();
            }
            // Stops the pull-to-refresh spinner and refreshes the tab counts only while the view
            // exists.
            if(getView() != null) {
                SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)getView().findViewById(R.id.refresh);
                swipeRefreshLayout.setRefreshing(false);
                updateCounts(getView());
            }

            // Focus is not allowed, so a poll refreshes the map's markers without zooming it
            // again.
            setMapMarkers(false);
        }
    }

    /**
     * With no report, all three counts are set to 0. Otherwise only statuses present in the counts
     * map are set, so a status missing from the map keeps its earlier count. For example, with
     * {SAFE: 4, UNSAFE: 1} the tabs show 4 and 1, and the no-reply count is left as it was.
     */
    private void updateCounts(View view) {
        if(view == null)
            return;

        StatusReportHeaderView statusReportHeaderView = view.findViewById(R.id.tabs_header);

        if (statusReportLoader.getReport() == null) {
            statusReportHeaderView.setSafeCount(0);
            statusReportHeaderView.setUnsafeCount(0);
            statusReportHeaderView.setNoReplyCount(0);
        }
        else {
            Map<TitanPopulationStatus, Integer> statusCounts = statusReportLoader.getReport().getStatusCounts();
            for (TitanPopulationStatus status : statusCounts.keySet()) {
                Integer count = statusCounts.get(status);
                if (status == TitanPopulationStatus.SAFE) {
                    statusReportHeaderView.setSafeCount(count);
                }
                else if (status == TitanPopulationStatus.UNSAFE) {
                    statusReportHeaderView.setUnsafeCount(count);
                }
                else if (status == TitanPopulationStatus.NO_REPLY) {
                    statusReportHeaderView.setNoReplyCount(count);
                }
            }
        }
    }

    // STATUS REPORT HEADER VIEW LISTENER METHODS

    @Override
    public void safeSelected() {
        // The safe tab passes false for more entries; only the no-reply tab passes the loader's
        // hasMoreNoReplies.
        selectedTabIndex = 0;
        TitanPopulationStatusReport statusReport = statusReportLoader.getReport();
        statusReportAdapter.setReport(statusReport, PopulationStatusReportAdapter.ResponseType.SAFE, false);
    }

    @Override
    public void unsafeSelected() {
        // Unsafe tab, also with no further page to load.
        selectedTabIndex = 1;
        TitanPopulationStatusReport statusReport = statusReportLoader.getReport();
        statusReportAdapter.setReport(statusReport, PopulationStatusReportAdapter.ResponseType.UNSAFE, false);
    }

    @Override
    public void noReplySelected() {
        // The no-reply tab is the only list that can ask for more entries, through
        // loadMoreReached.
        selectedTabIndex = 2;
        TitanPopulationStatusReport statusReport = statusReportLoader.getReport();
        statusReportAdapter.setReport(statusReport, PopulationStatusReportAdapter.ResponseType.NO_REPLY, statusReportLoader.hasMoreNoReplies());
    }

    // CONTACT RESPONSE LISTENER METHODS

    @Override
    public void selectedResponse(TitanPopulationStatusResponse response) {
        // Opens a map focused on one response, titled with the person's name followed by "'s" and
        // the localized response word.
        this.selectedResponse = response;
        this.contactMapFragment = PopulationStatusReportMapFragment.newInstance(this.statusRequest, this, this.selectedResponse.name + "'s " + getString(R.string.response));

        goToFragment(this.contactMapFragment);
    }

    @Override
    public void selectedNoGPSResponse(TitanPopulationStatusResponse response) {
        // Responses without GPS get an info alert with a single OK button instead of a map.
        if(getActivity() == null)
            return;

        Resources resources = getActivity().getResources();
        String msg = response.name + " " + resources.getString(R.string.no_location_message);

        AlertView.AlertViewAction action = new AlertView.AlertViewAction(resources.getString(R.string.ok),null );

        AlertView alertView = new AlertView(getActivity(), AlertView.AlertViewType.INFO, msg, null, action);
        alertView.show();
    }

    /**
     * The adapter asks this before letting the user respond on someone's behalf.
     */
    @Override
    public boolean shouldAllowResponse() {
        return canRespondForUser();
    }

    // MAP FRAGMENT LISTENER METHODS	

    @Override
    public void onContactMapReady() {
        // Runs once the map is ready; markers are added with focus allowed so an all-locations map
        // can zoom to fit.
        if(this.contactMapFragment == null) return;

        setMapMarkers(true);
    }

    @Override
    public void contactMapDestroyed() {
        // Clearing the reference stops setMapMarkers from feeding a destroyed map.
        this.contactMapFragment = null;
    }

    /**
     * Adds a marker for every response in every status list that has a location, marking the
     * selected one. If no response matched and focus is allowed, the map zooms to all markers
     * after 100 ms on the main thread. The map is checked again inside the delayed block because
     * it may be destroyed during the wait.
     */
    private void setMapMarkers(boolean allowFocus) {
        if(this.contactMapFragment == null) return;

        TitanPopulationStatusReport statusReport = this.statusReportLoader.getReport();

        if(statusReport == null) return;

        Map<TitanPopulationStatus, List<TitanPopulationStatusResponse>> statusMap = statusReport.getResponsesMap();
        Set<TitanPopulationStatus> statusKeys = statusMap.keySet();

        boolean isSelected = false;

        for(TitanPopulationStatus key : statusKeys) {
            List<TitanPopulationStatusResponse> responses = statusMap.get(key);

            for(TitanPopulationStatusResponse response : responses) {
                // isSelected is set before the location check, so a selected response without a
                // location still stops the zoom.
                boolean responseSelected = this.selectedResponse != null && this.selectedResponse.equals(response);
                if(responseSelected) {
                    isSelected = true;
                }

                if(response.location != null && this.contactMapFragment != null) {
                    this.contactMapFragment.addStatusResponse(response, responseSelected);
                }
            }
        }

        // Opened from the menu, selectedResponse is null, so no response matches and the map zooms
        // to show all markers. Opened from one response, that response matches and no zoom
        // happens.
        if(!isSelected && allowFocus && this.contactMapFragment != null) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.postDelayed(() -> {
                if (contactMapFragment != null) {
                    contactMapFragment.zoomToShowAllMarkers();
                }
            }, 100);
        }
    }

    /**
     * Fetches the next no-reply entries with the same sort and filter; the shared completion
     * redraws the list.
     */
    @Override
    public void loadMoreReached() {
        this.statusReportLoader.loadMoreNoReplies(sortByMethod, filterByRoles, () -> reportFinishedLoading());
    }

    @Override
    public void selectedComments(TitanPopulationStatusResponse response) {
        // Comments are fetched through the loader, and the list is redrawn from the loader's
        // report when they arrive.
        this.statusReportLoader.loadComments(response, () -> reportFinishedLoading());
    }

    // NO RESPONSE LISTENER METHODS

    @Override
    public void selectedNoResponse(TitanPopulationStatusResponse response) {
        // Opens the check-in screen for this response; this fragment is its listener and closes it
        // with goBack.
        goToFragment(CheckInResponseFragment.newInstance(statusRequest, response, statusRequestStore, this));
    }

    /**
     * Asks before responding. The wording depends on whether the response belongs to the signed-in
     * user, and only the Respond action goes on to selectedNoResponse.
     */
    @Override
    public void showRespondConfirmation(TitanPopulationStatusResponse response) {
        String message;

        AlertView.AlertViewAction cancelAction = new AlertView.AlertViewAction(getString(R.string.cancel),null);
        AlertView.AlertViewAction respondAction = new AlertView.AlertViewAction(getString(R.string.respond),() -> this.selectedNoResponse(response));

        if (response.userId.equals(UserManager.getInstance().getUser().id)) {
            message = getString(R.string.respond_confirmation);
        }
        else {
            message = getString(R.string.respond_for_user_confirmation, response.name);
        }

        AlertView alertView = new AlertView(getContext(), null, "", message, respondAction, cancelAction);
        alertView.show();
    }

    @Override
    public boolean shouldAllowSwipeResponse() {
        return canRespondForUser();
    }

    /**
     * Responding for others needs an active request and send-status-request permission in the
     * request's org unit; both tapping and swiping use this check.
     */
    private boolean canRespondForUser() {
        return statusRequest.active && UserManager.getInstance().getUser().orgUnitsWithSendStatusRequestPermissions().contains(statusRequest.orgUnit);
    }

    // TITAN FRAGMENT COMMUNICATION METHODS

    @Override
    public String getTitleString() {
        // Formats the creation date in the US locale, then puts an apostrophe before the two-digit
        // year and shortens the meridiem. For example, a time of 02:30PM is shown as 02:30p.
        // Without a request the title is empty.
        if(this.statusRequest == null) return "";

        DateFormat outputFormatter = new SimpleDateFormat("MMM dd, yy hh:mma", Locale.US);
        String formatedCreationDate = outputFormatter.format(this.statusRequest.creationDate);
        String updatedDate = formatedCreationDate.replace(", ",", '");
        updatedDate = updatedDate.replace("PM","p");
        updatedDate = updatedDate.replace("AM","a");

        return updatedDate;
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater menuInflater) {
        // No menu is built without a request or an activity.
        if(this.statusRequest == null) return;

        if(getActivity() == null) return;

        menuInflater.inflate(R.menu.status_report_menu, menu);
        menu.findItem(R.id.more).setVisible(true);

        MenuItem cancelMenu = menu.findItem(R.id.end_option);
        this.resendMenu = menu.findItem(R.id.resend_option);
        this.showAllLocation = menu.findItem(R.id.all_location);

        // End Menu Item
        Resources resources = getResources();

        SpannableString endString = new SpannableString(resources.getString(R.string.end_status_request));

        // The end item is drawn in the app's red and the resend item in the primary color.
        endString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.titanRed)), 0, endString.length(), 0);
        cancelMenu.setTitle(endString);

        SpannableString resendString = new SpannableString(resources.getString(R.string.resend_notifications));
        resendString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.colorPrimary)), 0, resendString.length(), 0);

        this.resendMenu.setTitle(resendString);

        // The cancel item appears only while TalkBack is on, and then in red.
        if(!TitanUtils.isAccessibilityTalkBackEnabled()) {
            menu.findItem(R.id.cancel).setVisible(false);
        }
        else {
            SpannableString cancelString = new SpannableString(resources.getString(R.string.cancel));
            cancelString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.titanRed)), 0, cancelString.length(), 0);
            menu.findItem(R.id.cancel).setTitle(cancelString);
        }

        // The item for the current sort is shown in bold. An unmatched sort method leaves every
        // sort item plain.
        MenuItem sortByMenuItem = null;
        switch (this.sortByMethod) {
            case FIRST_NAME: sortByMenuItem = menu.findItem(R.id.sort_by_first_name); break;
            case LAST_NAME: sortByMenuItem = menu.findItem(R.id.sort_by_last_name); break;
            case OLDEST: sortByMenuItem = menu.findItem(R.id.sort_by_oldest); break;
            case MOST_RECENT: sortByMenuItem = menu.findItem(R.id.sort_by_most_recent); break;
        }

        if (sortByMenuItem != null) {
            SpannableString sortByMethodString = new SpannableString(sortByMenuItem.getTitle());
            sortByMethodString.setSpan(new StyleSpan(Typeface.BOLD), 0, sortByMethodString.length(), 0);

            sortByMenuItem.setTitle(sortByMethodString);
        }

        // Ended requests cannot be ended or resent, so those items are hidden.
        if (!this.statusRequest.active) {
            cancelMenu.setVisible(false);
            this.resendMenu.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // End and the three resend actions act only on an active request, and End first asks for
        // confirmation. A sort choice reloads only if it differs from the current one. The menu is
        // rebuilt after every selection so the bold sort item and item visibility stay current.
        if(this.statusRequest == null) return super.onOptionsItemSelected(item);

        if(getActivity()  == null || getContext() == null) return super.onOptionsItemSelected(item);

        if(item.getItemId() == R.id.end_option && this.statusRequest.active) {
            AlertView.AlertViewAction cancelAction = AlertView.AlertViewAction.cancelAction(getActivity());

            String buttonTitle = getActivity().getResources().getString(R.string.end);

            AlertView.AlertViewAction endAction = new AlertView.AlertViewAction(buttonTitle,() -> endStatusRequest(), AlertView.AlertViewActionColor.RED);

            String title = getActivity().getResources().getString(R.string.confirm);

            String bodyText = getActivity().getResources().getString(R.string.end_status_confirmation);

            AlertView alertView = new AlertView(getActivity(), AlertView.AlertViewType.INFO, title, bodyText, endAction, cancelAction);
            alertView.show();

            return true;
        }
        else if(item.getItemId() == R.id.resend_to_all_option && this.statusRequest.active) {
            // Returns at once, so reloadOptionsMenu is not reached for resend actions.
            this.resendStatusRequest_ToAll(); return true;
        }

        else if(item.getItemId() == R.id.resend_to_not_safe_option && this.statusRequest.active) {
            this.resendStatusRequest_ToNotSafeUsers(); return true;
        }

        else if(item.getItemId() == R.id.resend_to_no_reply_option && this.statusRequest.active) {
            this.resendStatusRequest_ToNoReplyUsers(); return true;
        }

        else if(item.equals(showAllLocation)) {
            this.selectedResponse = null;
            this.contactMapFragment = PopulationStatusReportMapFragment.newInstance(this.statusRequest, this, getContext().getResources().getString(R.string.status_map_title));

            goToFragment(this.contactMapFragment);
        }
        else if (item.getItemId() == R.id.sort_by_first_name) {
            // Choosing the sort already in use does nothing, avoiding a needless reload.
            if (this.sortByMethod != TitanPopulationStatusSortByMethod.FIRST_NAME) {
                this.sortByMethod = TitanPopulationStatusSortByMethod.FIRST_NAME;

                showLoadingView();
                loadStatusReport();
            }
        }
        else if (item.getItemId() == R.id.sort_by_last_name) {
            if (this.sortByMethod != TitanPopulationStatusSortByMethod.LAST_NAME) {
                this.sortByMethod = TitanPopulationStatusSortByMethod.LAST_NAME;

                showLoadingView();
                loadStatusReport();
            }
        }
        else if (item.getItemId() == R.id.sort_by_most_recent) {
            if (this.sortByMethod != TitanPopulationStatusSortByMethod.MOST_RECENT) {
                this.sortByMethod = TitanPopulationStatusSortByMethod.MOST_RECENT;

                showLoadingView();
                loadStatusReport();
            }
        }
        else if (item.getItemId() == R.id.sort_by_oldest) {
            if (this.sortByMethod != TitanPopulationStatusSortByMethod.OLDEST) {
                this.sortByMethod = TitanPopulationStatusSortByMethod.OLDEST;

                showLoadingView();
                loadStatusReport();
            }
        }

        reloadOptionsMenu();

        return super.onOptionsItemSelected(item);
    }

    // API METHODS

    private void resendStatusRequest_ToAll() {
        this.showLoadingView();

        // The API instance is picked by the core of the request's org unit.
        PopulationStatusApi populationStatusApi = ApiCache.coreApi(this.statusRequest.orgUnit.core, PopulationStatusApi.class);
        populationStatusApi.resendPopulationStatusRequest(this.statusRequest, (boolean success, JSONObject response) -> {
            PopulationStatusReportFragment.this.hideLoadingView();

            if(success) {
                PopulationStatusReportFragment.this.showSuccess(R.string.status_resend_success);
            }
        });
    }

    /**
     * Same flow as resending to all, sent only to users who are not safe.
     */
    private void resendStatusRequest_ToNotSafeUsers() {
        this.showLoadingView();

        PopulationStatusApi populationStatusApi = ApiCache.coreApi(this.statusRequest.orgUnit.core, PopulationStatusApi.class);
        populationStatusApi.resendPopulationStatusRequest_ToNotSafeUsers(this.statusRequest, (boolean success, JSONObject response) -> {
            PopulationStatusReportFragment.this.hideLoadingView();

            if(success) {
                PopulationStatusReportFragment.this.showSuccess(R.string.status_resend_success);
            }
        });
    }

    /**
     * Same flow, sent only to users who have not replied.
     */
    private void resendStatusRequest_ToNoReplyUsers() {
        this.showLoadingView();

        PopulationStatusApi populationStatusApi = ApiCache.coreApi(this.statusRequest.orgUnit.core, PopulationStatusApi.class);
        populationStatusApi.resendPopulationStatusRequest_ToNoReplyUsers(this.statusRequest, (boolean success, JSONObject response) -> {
            PopulationStatusReportFragment.this.hideLoadingView();

            if(success) {
                PopulationStatusReportFragment.this.showSuccess(R.string.status_resend_success);
            }
        });
    }

    /**
     * On success the store is refreshed and endedStatusRequest runs when the refresh completes.
     * The success message is shown right away and does not wait for the refresh.
     */
    private void endStatusRequest() {
        this.showLoadingView();

        PopulationStatusApi populationStatusApi = ApiCache.coreApi(this.statusRequest.orgUnit.core, PopulationStatusApi.class);
        populationStatusApi.endPopulationStatusRequest(this.statusRequest, (boolean success, JSONObject response) -> {
            PopulationStatusReportFragment.this.hideLoadingView();

            if(success) {
                PopulationStatusReportFragment.this.statusRequestStore.refresh(list -> PopulationStatusReportFragment.this.endedStatusRequest());
                PopulationStatusReportFragment.this.showSuccess(R.string.status_end_success);
            }
        });
    }

    // Fragment specific helpers

    private void endedStatusRequest() {
        // Re-reads the request from the refreshed store by id so active and the menu match the
        // stored state, then tells other screens the requests changed.
        this.statusRequest = this.statusRequestStore.getStatusRequest(this.statusRequest.id);
        notifyEvent(BaseFragmentEvent.CHECK_IN_REQUESTS_UPDATED);
        reloadOptionsMenu();
    }

    // SEARCH VIEW DELEGATE METHODS

    @Override
    public boolean shouldGoBack() {
        // Back navigation is blocked while the loading view is showing.
        return !loadingViewVisible();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Clearing the text restores the tabs and the report list. Any other text hides the tabs,
        // shows the search adapter and starts a new search for each change.
        if (newText.length() == 0) {
            tabsHeaderView.setVisibility(View.VISIBLE);
            setRecyclerViewAdapter(statusReportAdapter);
        }
        else {
            tabsHeaderView.setVisibility(View.GONE);

            if (userSearchAdapter == null) {
                userSearchAdapter = new PopulationStatusReportUserSearchAdapter(getContext(), this);
            }

            setRecyclerViewAdapter(userSearchAdapter);

            findUsersWithinText(newText);
        }
        return false;
    }

    /**
     * The server does the search using the same request, sort and role filter as the report.
     */
    private void findUsersWithinText(String userText) {
        // Each search gets a random id. A reply whose id no longer matches currentSearchId came
        // from an older query and is dropped. A null response of a successful search is dropped
        // with no error shown; a failed search shows the error.
        String searchId = UUID.randomUUID().toString();
        currentSearchId = searchId;

        PopulationStatusApi populationStatusApi = ApiCache.coreApi(this.statusRequest.orgUnit.core, PopulationStatusApi.class);

        populationStatusApi.getPopulationStatusReport_SearchName(sortByMethod, filterByRoles, statusRequest, userText, (boolean success, JSONArray response) -> {
            if (!searchId.equals(currentSearchId) || (success && response == null)) {
                return;
            }

            if (success) {
                List<TitanPopulationStatusResponse> statusResponses = new ArrayList<>();

                // Entries that fail to parse are logged and skipped; the rest are still shown.
                for(int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject jsonResponse = response.getJSONObject(i);
                        TitanPopulationStatusResponse statusResponse = new TitanPopulationStatusResponse(jsonResponse, statusRequest);
                        statusResponses.add(statusResponse);
                    }
                    catch(Exception e) {
                        System.out.println("Failed to parse status response: " + e);
                    }
                }

                if (userSearchAdapter != null) {
                    userSearchAdapter.setSearchResults(statusResponses);
                }
            }
            else {
                showError("Unable to search");
            }
        });
    }

    @Override
    public void hideLoadingView() {
        if (this.helper == null) {
            super.hideLoadingView();
        }
    }

    /**
     * The helper gets a copy of the current roles, so changes in the menu reach filterByRoles only
     * through filterHelperOptionSelected. A second click while the menu is open does nothing.
     */
    private void filterClicked(View clickedView) {
        if (this.helper == null) {
            this.helper = new StatusReportFilterHelper(this.statusRequest.getRoleIdentifiers(), new HashSet<TitanIdentifier>(this.filterByRoles), this);
            dimView();
            helper.showFilterMenu(clickedView);
        }
    }

    // Filter helper listener methods

    @Override
    public void filterMenuDismissed() {
        // Clear helper first; otherwise the following hideLoadingView would still be ignored.
        this.helper = null;
        hideLoadingView();
    }

    @Override
    public void filterHelperOptionSelected(StatusReportFilterHelper filterHelper) {
        this.filterByRoles.clear();
        this.filterByRoles.addAll(filterHelper.getSelectedRoles());
        configureFilterBadgeView();
        loadStatusReport();
    }

    /**
     * Hidden when no roles are filtered; otherwise a red badge shows the count, so three roles
     * show "3".
     */
    private void configureFilterBadgeView() {
        if (filterBadgeView == null) {
            return;
        }

        if (filterByRoles == null || filterByRoles.size() == 0) {
            filterBadgeView.setVisibility(View.GONE);
        }
        else {
            TitanBadgeDrawable badge = new TitanBadgeDrawable.Builder()
                    .badgeColor(ContextCompat.getColor(getActivity(), R.color.titanRed))
                    .text(String.valueOf(filterByRoles.size()))
                    .build();

            filterBadgeView.setVisibility(View.VISIBLE);
            filterBadgeView.setImageDrawable(badge);
        }
    }

    // Check In Response Listener Methods

    @Override
    public void checkInStatusSent() {
        // After a check-in is sent, other screens are told the requests changed and the check-in
        // screen is closed.
        notifyEvent(BaseFragmentEvent.CHECK_IN_REQUESTS_UPDATED);
        goBack();
    }

    @Override
    public void statusRequestInactive() {
        if (this.statusRequestStore != null) {
            listener.statusRequestReturnedInactive();

            this.statusRequestStore.refresh(list -> {
                // The store and adapter are checked again because the refresh may finish after
                // onDestroy has nulled the adapter.
                if(statusRequestStore != null && statusReportAdapter != null) {
                    statusRequest = statusRequestStore.getStatusRequest(statusRequest.id);
                    statusReportAdapter.updateStatusRequests(statusReportLoader.getReport(), statusReportLoader.hasMoreNoReplies());

                    //Need to update pull down refresh
                    View view = getView();
                    if (view != null) {
                        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.refresh);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            });
        }

        this.goBack();
    }
}
