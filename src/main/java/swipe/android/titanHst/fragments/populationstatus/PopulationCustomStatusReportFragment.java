/*
 * Shows a live report of responses to one population status request. The report can be sorted and
 * filtered by role, searched by name, shown on a map, and the request can be ended or resent. The
 * request and its store arrive in the arguments bundle. PopulationStatusReportLoader fetches the
 * report using the current sortByMethod and filterByRoles, and reportFinishedLoading pushes the
 * result into the list adapter and into any open map. If the request is active at creation, a
 * Timer reloads the report every few seconds until onDestroy cancels it. selectedResponse,
 * contactMapFragment, sortByMethod and filterByRoles are shared by the menu, map, search and
 * filter paths, so a change to the sort or filter takes effect only on the next loadStatusReport
 * call.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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

import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.PopulationCustomStatusReportAdapter;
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
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusResult;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusSortByMethod;
import swipe.android.titanHst.utils.StatusReportFilterHelper;
import swipe.android.titanHst.utils.TitanBadgeDrawable;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.AlertView.AlertViewAction;
import swipe.android.titanHst.views.AlertView.AlertViewActionColor;
import swipe.android.titanHst.views.AlertView.AlertViewType;

/**
 * Acts as the listener for the map screen, the search field, the search result adapter, the filter
 * helper, the check-in response screen and the report adapter, so callbacks from all of them
 * arrive here and work on the fields below.
 */
public class PopulationCustomStatusReportFragment extends BaseFragment implements
        PopulationStatusReportMapFragment.ContactMapFragmentListener,
        SearchView.OnQueryTextListener,
        PopulationStatusReportUserSearchAdapter.PopulationStatusReportUserSearchAdapterListener,
        StatusReportFilterHelper.StatusReportFilterHelperListener,
        CheckInResponseFragment.CheckInResponseListener,
        PopulationCustomStatusReportAdapter.PopulationCustomStatusReportAdapterListener {

    // Notified when the status request turns out to be inactive
    public interface PopulationStatusReportListener {
        /**
         * Called only from statusRequestInactive, before the store refresh starts and before
         * goBack.
         */
        void statusRequestReturnedInactive();
    }

    private static final String TAG = "PopulationCustomStatusReportFragment";
    /**
     * Bundle keys read once in onCreate and then removed from the arguments.
     */
    private static final String STATUS_REQUEST_ARGUMENT = "STATUS_REQUEST";
    private static final String STATUS_REQUEST_STORE_ARGUMENT = "STATUS_REQUEST_STORE";
    /**
     * Milliseconds, used as both the initial delay and the period of the reload timer.
     */
    private static final int RELOAD_REPORT_INTERVAL = 3000;

    /**
     * Replaced by the store's copy with the same id after the request is ended or reported
     * inactive. Its active flag gates the timer, the end and resend actions, and responding for a
     * user.
     */
    private TitanPopulationStatusRequest statusRequest;
    private PopulationStatusRequestStore statusRequestStore;
    
    private PopulationStatusReportLoader statusReportLoader;
    private PopulationCustomStatusReportAdapter statusReportAdapter;
    private PopulationStatusReportUserSearchAdapter userSearchAdapter;
    /**
     * Non-null only while a map screen opened from here is alive. contactMapDestroyed and
     * onDestroy clear it, and setMapMarkers does nothing while it is null.
     */
    private PopulationStatusReportMapFragment contactMapFragment;

    /**
     * The response the map should focus on. It is set by tapping a response and cleared by "show
     * all locations", which makes setMapMarkers zoom to fit every marker instead.
     */
    private TitanPopulationStatusResponse selectedResponse;
    private RecyclerView recyclerView;
    /**
     * Both items are captured in inflateMenu. showAllLocation is later matched by equals in
     * onOptionsItemSelected, not by id.
     */
    private MenuItem resendMenu;
    private MenuItem showAllLocation;

    /**
     * Assigned directly by newInstance rather than stored in the arguments, so it is not restored
     * with them.
     */
    private PopulationStatusReportListener listener;

    /**
     * Created with the fragment and cancelled in onDestroy. A cancelled java.util.Timer cannot be
     * scheduled again.
     */
    private Timer reloadReportTimer = new Timer();
    
    /**
     * The request and store are stored with putSerializable, so both types must be Serializable.
     * The listener is set on the instance directly.
     */
    public static PopulationCustomStatusReportFragment newInstance(TitanPopulationStatusRequest statusRequest,
                                                             PopulationStatusRequestStore statusRequestStore,
                                                             PopulationStatusReportListener listener) {

        Bundle args = new Bundle();
        args.putSerializable(STATUS_REQUEST_ARGUMENT, statusRequest);
        args.putSerializable(STATUS_REQUEST_STORE_ARGUMENT, statusRequestStore);

        PopulationCustomStatusReportFragment fragment = new PopulationCustomStatusReportFragment();
        fragment.listener = listener;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default sort must be set before loadStatusReport below, because the loader receives
        // it on every call.
        sortByMethod = TitanPopulationStatusSortByMethod.FIRST_NAME;

        // Get any arguments.
        if (getArguments() != null) {
            statusRequest = (TitanPopulationStatusRequest) getArguments().getSerializable(STATUS_REQUEST_ARGUMENT);
            statusRequestStore = (PopulationStatusRequestStore) getArguments().getSerializable(STATUS_REQUEST_STORE_ARGUMENT);
            getArguments().remove(STATUS_REQUEST_ARGUMENT);
            getArguments().remove(STATUS_REQUEST_STORE_ARGUMENT);
        }

        // The loader is built once from the request as read from the arguments. Later
        // reassignments of statusRequest do not rebuild it.
        statusReportLoader = new PopulationStatusReportLoader(statusRequest);
        statusReportAdapter = new PopulationCustomStatusReportAdapter(getActivity(), this);
        
        // reportFinishedLoading hides this loading view only while this fragment is the
        // container's top fragment.
        showLoadingView();

        loadStatusReport();
        reloadTitle();
        reloadOptionsMenu();

        // Periodic reloads start only when the request is active at creation. The TimerTask runs
        // on the Timer's own background thread and posts each load to the main thread.
        if (statusRequest.active) {
            // With delay and period both 3000 ms, the task first runs about 3 s after creation and
            // then every 3 s (roughly 3 s, 6 s, 9 s and so on).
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
        View rootView = inflater.inflate(R.layout.fragment_custom_status_report, container, false);
        
        recyclerView = rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is created in onCreate, not here, so the same instance and its results
        // survive view recreation.
        recyclerView.setAdapter(statusReportAdapter);

        SwipeRefreshLayout refreshLayout = rootView.findViewById(R.id.refresh);
        // Pull-to-refresh uses the same load path as the timer, the sort options and the filter.
        refreshLayout.setOnRefreshListener(this::loadStatusReport);
        // The refresh spinner appears only when a load is running and a report already exists. The
        // first load relies on the loading view instead.
        if (statusReportLoader.isLoadingReport() && statusReportLoader.hasLoadedReport()) {
            refreshLayout.setRefreshing(true);
        }

        // Setup the search view
        SearchView searchView = rootView.findViewById(R.id.searchView);
        searchView.setMaxWidth(Integer.MAX_VALUE);

        // Not iconified means the field shows expanded. clearFocus, called after the listener is
        // attached, keeps the field from holding focus when the screen opens.
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);
        searchView.setQueryHint(getString(R.string.search_all_users));

        searchView.setOnQueryTextListener(this);
        searchView.clearFocus();

        // Setup the filter button
        View filter = rootView.findViewById(R.id.filter);
        filter.setOnClickListener(this::filterClicked);
        // Kept so configureFilterBadgeView can show the role count after a filter is chosen.
        filterBadgeView = rootView.findViewById(R.id.badge_view);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter unregisters the RecyclerView from it. This matters because the
        // adapter outlives the view.
        if (getView() != null) {
            SwipeRefreshLayout refreshLayout = getView().findViewById(R.id.refresh);
            refreshLayout.setOnRefreshListener(null);
            
            RecyclerView recyclerView = getView().findViewById(R.id.recycler_view);
            recyclerView.setAdapter(null);
        }
        // With this field null, setRecyclerViewAdapter becomes a no-op until the next
        // onCreateView.
        this.recyclerView = null;
        
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Nulling the adapter makes later load and store callbacks return early through their null
        // checks.
        statusReportAdapter = null;
        contactMapFragment = null;

        // Stops future ticks. A tick already posted to the main thread can still call
        // loadStatusReport, and its completion then finds statusReportAdapter null and returns.
        reloadReportTimer.cancel();
        reloadReportTimer = null;
        
        super.onDestroy();
    }

    /**
     * Guards the window between onDestroyView and the next onCreateView, when search can still
     * switch adapters.
     */
    private void setRecyclerViewAdapter(RecyclerView.Adapter<?> adapter) {
        if (recyclerView != null) {
            recyclerView.setAdapter(adapter);
        }
    }


    /**
     * Every reload passes the current sortByMethod and filterByRoles, read at call time.
     */
    private void loadStatusReport() {

        statusReportLoader.loadReport(sortByMethod, filterByRoles, () -> {
            reportFinishedLoading();
        });
    }
    
    private void reportFinishedLoading() {
        // Either field may already be null if the fragment was destroyed before the load
        // completed.
        if (statusReportAdapter == null || statusReportLoader == null) {
            return;
        }
        
        statusReportAdapter.setResults(statusReportLoader.getReport(), statusReportLoader.hasMoreNoReplies());
        // Only the top fragment hides the loading view. A load that finishes while another screen
        // is pushed leaves the loading view as it is.
        if (getContainer().getTopFragment() == this) {
            hideLoadingView();
        }
        if (getView() != null) {
            SwipeRefreshLayout refreshLayout = getView().findViewById(R.id.refresh);
            refreshLayout.setRefreshing(false);
        }
        
        // Refreshes markers on an open map without zooming. Zooming happens only from
        // onContactMapReady.
        setMapMarkers(false);
    }

    // User picked a status result; show the responses for that status
    @Override
    public void selectedStatusResponseOption(TitanPopulationStatusResult result) {
        
        // The current role filter is passed along, so the response list for that status uses the
        // same roles.
        goToFragment(PopulationCustomStatusReportResponseFragment.newInstance(
                result.status,
                statusRequest,
                statusRequestStore,
                filterByRoles));
    }

    // User clicked on a existing response
    @Override
    public void selectedResponse(TitanPopulationStatusResponse response) {

        selectedResponse = response;

        // The map title reads "<name>'s <response>". Markers are added later, when the map calls
        // onContactMapReady.
        contactMapFragment = PopulationStatusReportMapFragment.newInstance(statusRequest, this, selectedResponse.name + "'s " + getString(R.string.response));
        goToFragment(contactMapFragment);
    }
    
    @Override
    public void selectedNoGPSResponse(TitanPopulationStatusResponse response) {
        // Returns when detached, because the message and button text come from the activity's
        // resources.
        if (getActivity() == null) {
            return;
        }

        Resources resources = getActivity().getResources();
        String message = response.name + " " + resources.getString(R.string.no_location_message);
        AlertViewAction action = new AlertViewAction(resources.getString(R.string.ok), null);
        AlertView alertView = new AlertView(getActivity(), AlertViewType.INFO, message, null, action);
        alertView.show();
    }

    @Override
    public boolean shouldAllowResponse() {
        return canRespondForUser();
    }

    @Override
    public void onContactMapReady() {
        // A ready signal is ignored when no map is tracked, for example after contactMapDestroyed.
        if (contactMapFragment == null) {
            return;
        }

        setMapMarkers(true);
    }

    @Override
    public void contactMapDestroyed() {
        contactMapFragment = null;
    }

    /**
     * Walks every response of every status. The first response equal to selectedResponse is
     * flagged as selected, responses without a location get no marker, and the view zooms to all
     * markers only when shouldZoomToShow is true and no selected response was found.
     */
    private void setMapMarkers(boolean shouldZoomToShow) {

        // If there is no map to add markers to, just return.
        if (contactMapFragment == null) {
            return;
        }

        TitanPopulationStatusReport statusReport = statusReportLoader.getReport();
        if (statusReport == null) {
            return;
        }

        Map<TitanPopulationStatus, List<TitanPopulationStatusResponse>> allResponses = statusReport.getResponsesMap();

        boolean didFocusSelectedResponse = false;
        for (TitanPopulationStatus status : allResponses.keySet()) {

            for (TitanPopulationStatusResponse response : allResponses.get(status)) {

                // If we haven't found a selected response, try and select one
                boolean isSelectedResponse = false;
                // Once a match is found, later responses are not compared, so at most one marker
                // is flagged as selected.
                if (!didFocusSelectedResponse && selectedResponse != null) {
                    // Matching happens before the location check. A selected response without a
                    // location still counts as found and suppresses the zoom below, even though it
                    // gets no marker.
                    isSelectedResponse = selectedResponse.equals(response);
                    didFocusSelectedResponse = isSelectedResponse;
                }

                if (response.location == null || contactMapFragment == null) {
                    continue;
                }

                contactMapFragment.addStatusResponse(response, isSelectedResponse);
            }
        }

        if (!didFocusSelectedResponse && shouldZoomToShow && contactMapFragment != null) {
            // The zoom runs 100 ms later. contactMapFragment is checked again inside because the
            // map can be destroyed during that delay.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (contactMapFragment != null) {
                    contactMapFragment.zoomToShowAllMarkers();
                }
            }, 100);
        }
    }

    // Action called when the user attempts to respond
    public void selectedNoResponse(TitanPopulationStatusResponse response) {
        // This fragment is passed as the check-in listener, so checkInStatusSent or
        // statusRequestInactive is called back here.
        goToFragment(CheckInResponseFragment.newInstance(statusRequest, response, statusRequestStore, this));
    }

    // User clicked on a "No Response" row
    @Override
    public void showRespondConfirmation(TitanPopulationStatusResponse statusResponse) {
        AlertViewAction cancelAction = new AlertViewAction(getString(R.string.cancel), null);
        // The Respond action opens the check-in screen only after the user confirms.
        AlertViewAction submitAction = new AlertViewAction(getString(R.string.respond), () -> selectedNoResponse(statusResponse));
        
        String title = "";
        // Compares the response's userId with the signed-in user's id to choose between responding
        // for yourself and responding for someone else. userId must be non-null because equals is
        // called on it.
        String message = statusResponse.userId.equals(UserManager.getInstance().getUser().id)
                ? getString(R.string.respond_confirmation)
                : getString(R.string.respond_for_user_confirmation, statusResponse.name);
        
        AlertView alertView = new AlertView(getContext(), null, title, message, submitAction, cancelAction);
        alertView.show();
    }

    /**
     * An inactive request never allows responding. For an active request, the user needs
     * send-request permission on the request's org unit.
     */
    private boolean canRespondForUser() {
        if (!statusRequest.active) {
            return false;
        }

        // Check if the user has permission to send a check in request for this org unit
        return UserManager.getInstance().getUser().orgUnitsWithSendStatusRequestPermissions().contains(statusRequest.orgUnit);
    }

    // Options Menu and title
    
    @Override
    public String getTitleString() {
        if (statusRequest == null) {
            return "";
        }

        // Locale.US keeps the month names and the AM/PM text in English, so the replacements below
        // always match. The replacements add an apostrophe before the two-digit year and shorten
        // "PM" to "p" and "AM" to "a", so ", yy hh:mmPM" becomes ", 'yy hh:mmp".
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yy hh:mma", Locale.US);
        String dateString = formatter.format(statusRequest.creationDate);

        return dateString.replace(", ", ", '").replace("PM", "p").replace("AM", "a");
    }
    
    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        
        // Without a request or an activity, no items are added and the menu stays empty.
        if (statusRequest == null || getActivity() == null) {
            return;
        }
        
        inflater.inflate(R.menu.status_report_menu, menu);
        
        MenuItem moreItem = menu.findItem(R.id.more);
        moreItem.setVisible(true);
        
        // Style the end menu item
        MenuItem endMenuItem = menu.findItem(R.id.end_option);
        resendMenu = menu.findItem(R.id.resend_option);

        showAllLocation = menu.findItem(R.id.all_location);
        
        SpannableString title = new SpannableString(getResources().getString(R.string.end_status_request));
        // The color span covers the whole title, from 0 to its length.
        title.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.titanRed)), 0, title.length(), 0);
        endMenuItem.setTitle(title);

        // Style the resend menu item
        title = new SpannableString(getResources().getString(R.string.resend_notifications));
        title.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 0, title.length(), 0);
        resendMenu.setTitle(title);

        // if Talkback we want to show the cancel option because the more options item can open up on first click and hide the cancel.
        // but if we are showing the cancel button we dont want to show the more options as talkback will have it show up when pressing the cancel button
        if (!TitanUtils.isAccessibilityTalkBackEnabled()) {
            menu.findItem(R.id.cancel).setVisible(false);
        } else {
            // Style the cancel menu item
            title = new SpannableString(getResources().getString(R.string.cancel));
            title.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.titanRed)), 0, title.length(), 0);

            MenuItem selectedMenuItem = menu.findItem(R.id.cancel);
            selectedMenuItem.setTitle(title);
        }

        // Make the selected sort item bold
        MenuItem selectedMenuItem = null;

        // Only the item for the current sort gets a bold title. An unmatched sort value leaves
        // every item plain.
        switch (sortByMethod) {
            case FIRST_NAME:
                selectedMenuItem = menu.findItem(R.id.sort_by_first_name);
                break;
            case LAST_NAME:
                selectedMenuItem = menu.findItem(R.id.sort_by_last_name);
                break;
            case OLDEST:
                selectedMenuItem = menu.findItem(R.id.sort_by_oldest);
                break;
            case MOST_RECENT:
                selectedMenuItem = menu.findItem(R.id.sort_by_most_recent);
                break;
            default:
                break;
        }

        if (selectedMenuItem != null) {
            title = new SpannableString(selectedMenuItem.getTitle());
            title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), 0);
            selectedMenuItem.setTitle(title);
        }
        // For an inactive request, End and Resend are hidden while sorting and "show all
        // locations" stay available.
        if (!statusRequest.active) {
            endMenuItem.setVisible(false);
            resendMenu.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without a request or a context, the item goes straight to the superclass.
        if (statusRequest == null || getActivity() == null || getContext() == null) {
            return super.onOptionsItemSelected(item);
        }

        // Check for end pressed
        if (item.getItemId() == R.id.end_option && statusRequest.active) {
            AlertViewAction cancelAction = AlertViewAction.cancelAction(getActivity());

            String endString = getActivity().getResources().getString(R.string.end);
            AlertViewAction endAction = new AlertViewAction(endString, this::endStatusRequest, AlertViewActionColor.RED);
            
            String title = getActivity().getResources().getString(R.string.confirm);
            String message = getActivity().getResources().getString(R.string.end_status_confirmation);
            AlertView alertView = new AlertView(getActivity(), AlertViewType.INFO, title, message, endAction, cancelAction);
            alertView.show();

            return true;
        }

        // Check for resend pressed
        if (item.getItemId() == R.id.resend_to_all_option && statusRequest.active) {
            resendStatusRequest_ToAll();
            return true;
        }

        // Check for resend pressed
        if (item.getItemId() == R.id.resend_to_not_safe_option && statusRequest.active) {
            resendStatusRequest_ToNotSafeUsers();
            return true;
        }

        // Check for resend pressed
        if (item.getItemId() == R.id.resend_to_no_reply_option && statusRequest.active) {
            resendStatusRequest_ToNoReplyUsers();
            return true;
        }

        // There is no return here, so this falls through to the sort checks (none of which match)
        // and to reloadOptionsMenu. Clearing selectedResponse makes the new map zoom to fit all
        // markers.
        if(item.equals(showAllLocation)) {
            selectedResponse = null;
            contactMapFragment = PopulationStatusReportMapFragment.newInstance(statusRequest, this, getContext().getResources().getString(R.string.status_map_title));
            goToFragment(contactMapFragment);
        }

        // Check for sort pressed
        if (item.getItemId() == R.id.sort_by_first_name && sortByMethod != TitanPopulationStatusSortByMethod.FIRST_NAME) {
            sortByMethod = TitanPopulationStatusSortByMethod.FIRST_NAME;
            showLoadingView();
            loadStatusReport();
        } else if (item.getItemId() == R.id.sort_by_last_name && sortByMethod != TitanPopulationStatusSortByMethod.LAST_NAME) {
            sortByMethod = TitanPopulationStatusSortByMethod.LAST_NAME;
            showLoadingView();
            loadStatusReport();
        } else if (item.getItemId() == R.id.sort_by_most_recent && sortByMethod != TitanPopulationStatusSortByMethod.MOST_RECENT) {
            sortByMethod = TitanPopulationStatusSortByMethod.MOST_RECENT;
            showLoadingView();
            loadStatusReport();
        } else if (item.getItemId() == R.id.sort_by_oldest && sortByMethod != TitanPopulationStatusSortByMethod.OLDEST) {
            sortByMethod = TitanPopulationStatusSortByMethod.OLDEST;
            showLoadingView();
            loadStatusReport();
        }

        // Reload the option item
        reloadOptionsMenu();
        
        return super.onOptionsItemSelected(item);
    }

    private void resendStatusRequest_ToAll() {
        showLoadingView();
        // Only success shows a message. A failure just hides the loading view.
        ApiCache.coreApi(statusRequest.orgUnit.core, PopulationStatusApi.class).resendPopulationStatusRequest(statusRequest, (success, status) -> {
            hideLoadingView();
            if (success) {
                showSuccess(R.string.status_resend_success);
            }
        });
    }

    private void resendStatusRequest_ToNotSafeUsers() {
        showLoadingView();
        ApiCache.coreApi(statusRequest.orgUnit.core, PopulationStatusApi.class).resendPopulationStatusRequest_ToNotSafeUsers(statusRequest, (success, status) -> {
            hideLoadingView();
            if (success) {
                showSuccess(R.string.status_resend_success);
            }
        });
    }

    private void resendStatusRequest_ToNoReplyUsers() {
        showLoadingView();
        ApiCache.coreApi(statusRequest.orgUnit.core, PopulationStatusApi.class).resendPopulationStatusRequest_ToNoReplyUsers(statusRequest, (success, status) -> {
            hideLoadingView();
            if (success) {
                showSuccess(R.string.status_resend_success);
            }
        });
    }

    private void endStatusRequest() {
        showLoadingView();
        ApiCache.coreApi(statusRequest.orgUnit.core, PopulationStatusApi.class).endPopulationStatusRequest(statusRequest, (success, status) -> {
            hideLoadingView();
            if (success) {
                // The success message shows at once, while the store refresh runs and calls
                // endedStatusRequest when it finishes.
                statusRequestStore.refresh(statuses -> endedStatusRequest());
                showSuccess(R.string.status_end_success);
            }
        });
    }

    private void endedStatusRequest() {
        // Taking the store's fresh copy updates the active flag, so the rebuilt menu hides End and
        // Resend.
        statusRequest = statusRequestStore.getStatusRequest(statusRequest.id);
        notifyEvent(BaseFragmentEvent.CHECK_IN_REQUESTS_UPDATED);
        
        reloadOptionsMenu();
    }
    
    @Override
    public boolean shouldGoBack() {
        // Back navigation is blocked while the loading view is visible.
        return !loadingViewVisible();
    }

    // Search
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Searching happens on each text change instead. Returning false lets SearchView carry out
        // its default submit behaviour.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {

        // An empty query switches back to the report list without clearing the search adapter.
        if (query.length() == 0) {
            setRecyclerViewAdapter(statusReportAdapter);
            return false;
        }

        // The search adapter is created on the first non-empty query and reused after that.
        if (userSearchAdapter == null) {
            userSearchAdapter = new PopulationStatusReportUserSearchAdapter(getContext(), this);
        }
        
        setRecyclerViewAdapter(userSearchAdapter);
        findUsersWithinText(query);
        return false;
    }

    /**
     * The id of the most recent search. Callbacks from earlier searches no longer match it and are
     * dropped.
     */
    String currentSearchId;
    TitanPopulationStatusSortByMethod sortByMethod;

    private void findUsersWithinText(String searchText) {
        // Generate a random identifier so that we don't accidentally use responses from an old load
        String identifier = UUID.randomUUID().toString();
        currentSearchId = identifier;

        // The name search uses the same sort order and role filter as the main report.
        ApiCache.coreApi(statusRequest.orgUnit.core, PopulationStatusApi.class).getPopulationStatusReport_SearchName(sortByMethod, filterByRoles, statusRequest, searchText, (success, results) -> {
            // Make sure we're processing the latest response
            if (!identifier.equals(currentSearchId) || (success && results == null)) {
                return;
            }

            if (success) {
                List<TitanPopulationStatusResponse> responses = new ArrayList<>();
                for (int i = 0; i < results.length(); i++) {
                    // Each element is parsed on its own, so a malformed entry is skipped and the
                    // rest are still shown.
                    try {
                        JSONObject responseJSON = results.getJSONObject(i);
                        responses.add(new TitanPopulationStatusResponse(responseJSON, statusRequest));

                    } catch (Exception e) {
                        System.out.println("Failed to parse status response: " + e);
                    }
                }

                if (userSearchAdapter != null) {
                    userSearchAdapter.setSearchResults(responses);
                }

            } else {
                // Only the latest search can show this error, because stale callbacks returned
                // above.
                showError("Unable to search");
            }
        });
    }

    // Filter
    
    private StatusReportFilterHelper helper = null;

    /**
     * Changed in place, by clearing and refilling, rather than reassigned. filterClicked gives the
     * helper a copy, so the helper's selections reach this set only through
     * filterHelperOptionSelected.
     */
    Set<TitanIdentifier> filterByRoles = new HashSet<>();
    private ImageView filterBadgeView;
    
    /**
     * While the filter menu is open (helper non-null), hide calls are ignored, so a reload
     * finishing during that time leaves the loading view up.
     */
    @Override
    public void hideLoadingView() {
        if (helper == null) {
            super.hideLoadingView();
        }
    }

    private void filterClicked(View view) {
        // Only one filter menu can be open at a time. A second tap does nothing until the menu is
        // dismissed.
        if (helper == null) {
            helper = new StatusReportFilterHelper(statusRequest.getRoleIdentifiers(), new HashSet<>(filterByRoles), this);
            dimView();
            helper.showFilterMenu(view);
        }
    }
    
    @Override
    public void filterMenuDismissed() {
        // helper must be nulled before hiding, otherwise the hideLoadingView override would ignore
        // the call.
        helper = null;
        hideLoadingView();
    }

    @Override
    public void filterHelperOptionSelected(StatusReportFilterHelper helper) {
        // The loading view shows before the roles are replaced. The reload that follows uses the
        // new set.
        showLoadingView();

        filterByRoles.clear();
        filterByRoles.addAll(helper.getSelectedRoles());
        configureFilterBadgeView();
        
        loadStatusReport();
    }

    private void configureFilterBadgeView() {
        if (filterBadgeView == null) {
            return;
        }
        
        // An empty role set hides the badge.
        if (filterByRoles == null || filterByRoles.size() == 0) {
            filterBadgeView.setVisibility(View.GONE);
            return;
        }

        // The badge shows the number of selected roles, so three roles display "3" on a red badge.
        TitanBadgeDrawable drawable = new TitanBadgeDrawable.Builder()
                .badgeColor(ContextCompat.getColor(getActivity(), R.color.titanRed))
                .text(String.valueOf(filterByRoles.size()))
                .build();

        filterBadgeView.setVisibility(View.VISIBLE);
        filterBadgeView.setImageDrawable(drawable);
    }

    @Override
    public void checkInStatusSent() {
        // The update event is sent before goBack.
        notifyEvent(BaseFragmentEvent.CHECK_IN_REQUESTS_UPDATED);
        goBack();
    }

    @Override
    public void statusRequestInactive() {

        if (statusRequestStore != null) {
            // The listener is lost when the system recreates the fragment, so it may be null.
            if (listener != null) {
                listener.statusRequestReturnedInactive();
            }
            statusRequestStore.refresh(statuses -> {
                // The fragment may have been destroyed before the refresh finished. onDestroy
                // nulls the adapter, which ends this callback.
                if (statusRequestStore == null || statusReportAdapter == null) {
                    return;
                }

                statusRequest = statusRequestStore.getStatusRequest(statusRequest.id);
                // The adapter gets the loader's current report again rather than a newly loaded
                // one.
                statusReportAdapter.updateStatusRequests(statusReportLoader.getReport(), statusReportLoader.hasMoreNoReplies());
                if (getView() != null) {
                    SwipeRefreshLayout refreshLayout = getView().findViewById(R.id.refresh);
                    refreshLayout.setRefreshing(false);
                }
            });
        }

        goBack();
    }
}
