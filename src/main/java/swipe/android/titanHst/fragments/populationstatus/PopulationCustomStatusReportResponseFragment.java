/*
 * Shows the responses for one status option of a population status request and lets the user act
 * on them. A PopulationStatusReportLoader fetches the report using the current sortByMethod and
 * filterByRoles. Every load path, including the initial load, polling, swipe refresh, sort and
 * filter changes, load-more and comments, ends in reportFinishedLoading, which feeds the list
 * adapter and any open map fragment. Typing in the search view swaps the RecyclerView over to a
 * name-search adapter, and clearing the text swaps it back. The options menu ends or resends the
 * request and changes the sort, and the refreshed request from PopulationStatusRequestStore
 * replaces statusRequest so the active flag drives polling and menu visibility. Instances must
 * come from newInstance, because onCreate reads statusRequest and statusOption directly.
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.PopulationCustomStatusReportResponseAdapter;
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

public class PopulationCustomStatusReportResponseFragment extends BaseFragment implements SearchView.OnQueryTextListener,
        StatusReportFilterHelper.StatusReportFilterHelperListener, PopulationStatusReportMapFragment.ContactMapFragmentListener,
        PopulationStatusReportUserSearchAdapter.PopulationStatusReportUserSearchAdapterListener,
        PopulationCustomStatusReportResponseAdapter.PopulationCustomStatusReportResponseAdapterListener,
        CheckInResponseFragment.CheckInResponseListener {

    /**
     * Polling period in milliseconds, used as both the initial delay and the repeat period of the
     * reload timer.
     */
    private static final int RELOAD_REPORT_INTERVAL = 3_000;
    private static final String TAG = PopulationStatusReportFragment.class.getSimpleName();

    /**
     * Created in the constructor and cancelled both in onDestroy and once the request has ended; a
     * cancelled java.util.Timer cannot schedule new tasks.
     */
    private Timer reloadReportTimer;

    private RecyclerView recyclerView;
    private PopulationCustomStatusReportResponseAdapter responseAdapter;
    private PopulationStatusRequestStore statusRequestStore;
    private PopulationStatusReportLoader statusReportLoader;
    private PopulationStatusReportMapFragment contactMapFragment;
    private TitanPopulationStatusRequest statusRequest;
    private PopulationStatusReportUserSearchAdapter userSearchAdapter;
    /**
     * The response whose map was opened from a row; setMapMarkers marks the marker with the same
     * id as selected, and show-all-locations clears it.
     */
    private TitanPopulationStatusResponse selectedResponse;
    /**
     * Set to FIRST_NAME in onCreate and passed to every report load and name search, so a change
     * only takes effect on the next load.
     */
    TitanPopulationStatusSortByMethod sortByMethod;

    private ImageView filterBadgeView;
    private TitanPopulationStatus statusOption;

    /**
     * Non-null only while the filter menu is open; hideLoadingView checks it to keep the dimmed
     * state during that time.
     */
    private StatusReportFilterHelper helper = null;
    /**
     * One Set instance for the fragment's lifetime: filled by newInstance and later cleared and
     * refilled by filter selections, then passed to every load and search.
     */
    Set<TitanIdentifier> filterByRoles;

    private MenuItem resendMenu;
    private MenuItem showAllLocation;
    /**
     * Token of the latest name search; callbacks from older searches compare against it and are
     * dropped.
     */
    String currentSearchId;

    /**
     * The timer and role set must exist before newInstance runs, because newInstance adds the role
     * identifiers straight into filterByRoles.
     */
    public PopulationCustomStatusReportResponseFragment() {
        this.reloadReportTimer = new Timer();
        this.filterByRoles = new HashSet<>();
    }

    /**
     * Fields are assigned directly on the new instance rather than through an arguments Bundle.
     * The role identifiers are copied into this fragment's own set, so later changes to the
     * caller's set do not reach it, and a null set throws from addAll.
     */
    public static PopulationCustomStatusReportResponseFragment newInstance(TitanPopulationStatus statusOption,
                                                                           TitanPopulationStatusRequest statusRequest,
                                                                           PopulationStatusRequestStore statusRequestStore,
                                                                           Set<TitanIdentifier> roleIdentifiers) {
        PopulationCustomStatusReportResponseFragment fragment = new PopulationCustomStatusReportResponseFragment();
        fragment.statusOption = statusOption;
        fragment.statusRequest = statusRequest;
        fragment.statusRequestStore = statusRequestStore;
        fragment.filterByRoles.addAll(roleIdentifiers);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sortByMethod = TitanPopulationStatusSortByMethod.FIRST_NAME;
        // The loader is bound to the request given at creation; later replacements of
        // statusRequest after an end or refresh do not rebuild it.
        statusReportLoader = new PopulationStatusReportLoader(statusRequest);

        // Created before any view exists so that a load finishing before onCreateView can already
        // fill it; onCreateView then attaches it.
        responseAdapter = new PopulationCustomStatusReportResponseAdapter(getActivity(), statusOption, this);

        // The loading view stays up until reportFinishedLoading hides it, and only if this
        // fragment is then on top.
        showLoadingView();
        this.loadStatusReport();
        reloadTitle();
        reloadOptionsMenu();

        // Only active requests poll. The first scheduled reload comes one interval (3 s) after the
        // immediate load above. TimerTask runs on the Timer's own thread and posts each load to the
        // main thread.
        if (statusRequest.active) {
            // reload report every so often
            reloadReportTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Each tick creates a Handler on the main looper so that loadStatusReport and
                    // its callbacks run on the UI thread, not on the Timer thread.
                    new Handler(Looper.getMainLooper()).post(() -> loadStatusReport());
                }
            }, RELOAD_REPORT_INTERVAL, RELOAD_REPORT_INTERVAL);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_poll_report, container, false);

        recyclerView = view.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(),
                DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(responseAdapter);

        SwipeRefreshLayout refreshLayout = view.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(() -> loadStatusReport());
        // The pull-to-refresh spinner is restored only when a reload of an already loaded report
        // is in flight; the very first load is covered by the loading view instead.
        if (statusReportLoader.isLoadingReport() && statusReportLoader.hasLoadedReport()) {
            refreshLayout.setRefreshing(true);
        }

        SearchView searchView = view.findViewById(R.id.searchView);
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setIconifiedByDefault(false);
        // Expanding the search view and then calling clearFocus keeps the field open without
        // giving it focus when the screen appears.
        searchView.setIconified(false);
        searchView.setQueryHint(getString(R.string.search_all_users));
        searchView.setOnQueryTextListener(this);
        searchView.clearFocus();

        view.findViewById(R.id.filter).setOnClickListener(v -> filterClicked(v));

        filterBadgeView =  view.findViewById(R.id.badge_view);
        // Called here as well because the badge view did not exist when newInstance filled
        // filterByRoles.
        configureFilterBadgeView();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Detaches the refresh listener and the adapter from the old view; nulling recyclerView
        // makes setRecyclerViewAdapter ignore search changes until a new view is built.
        if (getView() != null) {
            SwipeRefreshLayout refreshLayout = getView().findViewById(R.id.refresh);
            refreshLayout.setOnRefreshListener(null);
            RecyclerView recyclerView = getView().findViewById(R.id.recycler_view);
            recyclerView.setAdapter(null);
        }
        this.recyclerView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // With responseAdapter null, any load still in flight, or a runnable already posted by the
        // timer, returns early in reportFinishedLoading. The timer is cancelled so that no further
        // reloads are posted.
        responseAdapter = null;
        contactMapFragment = null;
        reloadReportTimer.cancel();
        reloadReportTimer = null;
        super.onDestroy();
    }

    private void setRecyclerViewAdapter(RecyclerView.Adapter adapter) {
        // don't set recycler adapters if view is destroyed
        if (recyclerView != null) {
            recyclerView.setAdapter(adapter);
        }
    }

    private void loadStatusReport() {
        // The loader receives the live sort and role set, and every completion goes through
        // reportFinishedLoading.
        statusReportLoader.loadReport(sortByMethod, filterByRoles, () -> reportFinishedLoading());
    }

    /**
     * Returns early after onDestroy, when responseAdapter is null. Otherwise it pushes the report
     * and the has-more flag to the adapter, hides the loading view only when this fragment is the
     * top one so a pushed map or check-in screen keeps its own state, stops the spinner, and
     * refreshes map markers without zooming.
     */
    private void reportFinishedLoading() {
        if (responseAdapter == null) {
            return;
        }
        if (statusReportLoader == null) {
            return;
        }
        responseAdapter.setReport(statusReportLoader.getReport(), statusReportLoader.hasMoreNoReplies());

        // only hide loading view if this is the top fragment
        if (getContainer().getTopFragment() == this) {
            hideLoadingView();
        }
        if (getView() != null) {
            SwipeRefreshLayout refreshLayout = getView().findViewById(R.id.refresh);
            refreshLayout.setRefreshing(false);
        }
        setMapMarkers(false);
    }

    @Override
    public void loadMoreReached() {
        // Raised by the adapter at the end of the list; fetches further no-reply entries with the
        // same sort and filter, then refreshes through reportFinishedLoading.
        statusReportLoader.loadMoreNoReplies(sortByMethod, filterByRoles, () -> reportFinishedLoading());
    }

    @Override
    public void selectedResponse(TitanPopulationStatusResponse response) {
        selectedResponse = response;

        // load map fragment
        contactMapFragment = PopulationStatusReportMapFragment.newInstance(statusRequest, this, selectedResponse.name + "'s " + getString(R.string.response));

        goToFragment(contactMapFragment);
    }

    @Override
    public void showRespondConfirmation(TitanPopulationStatusResponse response) {
        // Confirm the user wants to respond
        AlertView.AlertViewAction cancelAction = new AlertView.AlertViewAction(getString(R.string.cancel), null);
        AlertView.AlertViewAction respondAction = new AlertView.AlertViewAction(getString(R.string.respond), () -> { selectedNoResponse(response); });

        // The wording depends on whether the response belongs to the signed-in user; either way,
        // confirming routes into selectedNoResponse.
        String message = response.userId.equals(UserManager.getInstance().getUser().id) ? getString(R.string.respond_confirmation) : getString(R.string.respond_for_user_confirmation, response.name);

        AlertView alertView = new AlertView(getContext(), null, "", message, respondAction, cancelAction);
        alertView.show();
    }

    @Override
    public void selectedNoResponse(TitanPopulationStatusResponse response) {
        // load check in response fragment so the user can check in on behalf of this user
        goToFragment(CheckInResponseFragment.newInstance(statusRequest, response, statusRequestStore, this));
    }

    /**
     * Same rule as shouldAllowResponse: the request must be active and the user must hold send
     * permission for its org unit.
     */
    public boolean shouldAllowSwipeResponse() {
        return canRespondForUser();
    }

    @Override
    public void selectedNoGPSResponse(TitanPopulationStatusResponse response) {
        String message;
        // Returns without showing anything when the fragment is detached, since the resources come
        // from the activity.
        if (getActivity() == null) {
            return;
        }
        Resources res = getActivity().getResources();

        message = response.name + " " + res.getString(R.string.no_location_message);
        AlertView.AlertViewAction action = new AlertView.AlertViewAction(res.getString(R.string.ok), null);
        AlertView alertView = new AlertView(getActivity(), AlertView.AlertViewType.INFO, message, null, action);
        alertView.show();
    }

    public boolean shouldAllowResponse() {
        return canRespondForUser();
    }

    private boolean canRespondForUser() {
        // Both conditions are required. An inactive request, or a user whose permitted org units
        // lack the request's orgUnit, gets false.
        return statusRequest.active && UserManager.getInstance().getUser().orgUnitsWithSendStatusRequestPermissions().contains(statusRequest.orgUnit);
    }

    @Override
    public void onContactMapReady() {
        // The map calls back when it is ready. Zooming is requested only here, not on the later
        // refreshes that come from reportFinishedLoading.
        if (contactMapFragment == null) {
            return;
        }

        setMapMarkers(true);
    }

    @Override
    public void contactMapDestroyed() {
        // Clearing the reference makes setMapMarkers a no-op until a new map is opened.
        contactMapFragment = null;
    }

    /**
     * Adds one marker per response of this status option that has a location. The zoomToResponse
     * flag lets only the first response whose id matches selectedResponse be marked selected. If
     * the selected response has no location, the flag is still set, so neither a selected marker
     * nor zoom-to-all happens.
     */
    private void setMapMarkers(boolean shouldZoomToMarkers) {
        if (contactMapFragment == null) {
            return;
        }
        TitanPopulationStatusReport report = statusReportLoader.getReport();
        if (report == null) {
            return;
        }

        boolean zoomToResponse = false;
        // Example: with responses 3, 7 and 9 and selected id 7, only 7 is marked selected and
        // zoom-to-all is skipped; with no selection, zoom-to-all is scheduled when requested.
        for (TitanPopulationStatusResponse response : report.getResponses(statusOption)) {
            boolean isSelected = !zoomToResponse && selectedResponse != null && selectedResponse.id.equals(response.id);
            if (isSelected) {
                zoomToResponse = true;
            }

            if (response.location != null) {
                contactMapFragment.addStatusResponse(response, isSelected);
            }
        }

        if (!zoomToResponse && shouldZoomToMarkers) {
            // Zoom-to-all runs 100 ms later on the main thread and checks the map reference again,
            // because the map may have been closed in the meantime.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (contactMapFragment != null) {
                    contactMapFragment.zoomToShowAllMarkers();
                }
            }, 100);
        }
    }

    @Override
    public void selectedComments(TitanPopulationStatusResponse response) {
        // Comments load into the loader's report, and reportFinishedLoading then redraws the list
        // with them.
        statusReportLoader.loadComments(response, () -> reportFinishedLoading());
    }


    @Override
    public String getTitleString() {
        // The title falls back to an empty string when the fragment was built without a status
        // option.
        if (statusOption == null) {
            return "";
        }
        return statusOption.getText();
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater menuInflater) {
        // Without a request or an activity, no menu is inflated, so resendMenu and showAllLocation
        // keep their previous values.
        if (statusRequest == null || getActivity() == null) {
            return;
        }

        menuInflater.inflate(R.menu.status_report_menu, menu);

        menu.findItem(R.id.more).setVisible(true);
        MenuItem endOption = menu.findItem(R.id.end_option);
        resendMenu = menu.findItem(R.id.resend_option);
        showAllLocation = menu.findItem(R.id.all_location);

        // The map of all locations is hidden for the no-reply list.
        if (statusOption == TitanPopulationStatus.NO_REPLY) {
            showAllLocation.setVisible(false);
        }

        // Each targeted resend appears only on its matching list: no-reply on NO_REPLY, not-safe
        // on UNSAFE.
        menu.findItem(R.id.resend_to_no_reply_option).setVisible(statusOption == TitanPopulationStatus.NO_REPLY);
        menu.findItem(R.id.resend_to_not_safe_option).setVisible(statusOption == TitanPopulationStatus.UNSAFE);

        Resources resources = getResources();

        SpannableString endOptionTitle = new SpannableString(resources.getString(R.string.end_status_request));
        endOptionTitle.setSpan(new ForegroundColorSpan(resources.getColor(R.color.titanRed)), 0, endOptionTitle.length(), 0);
        endOption.setTitle(endOptionTitle);

        SpannableString resendOptionTitle = new SpannableString(resources.getString(R.string.resend_notifications));
        resendOptionTitle.setSpan(new ForegroundColorSpan(resources.getColor(R.color.colorPrimary)), 0, resendOptionTitle.length(), 0);
        resendMenu.setTitle(resendOptionTitle);

        // The explicit cancel entry is shown only when TalkBack is on; otherwise it stays hidden.
        if (!TitanUtils.isAccessibilityTalkBackEnabled()) {
            menu.findItem(R.id.cancel).setVisible(false);
        } else {
            SpannableString cancelOptionTitle = new SpannableString(resources.getString(R.string.cancel));
            cancelOptionTitle.setSpan(new ForegroundColorSpan(resources.getColor(R.color.titanRed)), 0, cancelOptionTitle.length(), 0);
            menu.findItem(R.id.cancel).setTitle(cancelOptionTitle);
        }

        // set the current selected sort method to bold
        MenuItem selectedItem = null;
        // Only the four listed sort methods get a bold entry; any other value leaves selectedItem
        // null and nothing bold.
        switch (sortByMethod) {
            case FIRST_NAME:
                selectedItem = menu.findItem(R.id.sort_by_first_name);
                break;
            case LAST_NAME:
                selectedItem = menu.findItem(R.id.sort_by_last_name);
                break;
            case OLDEST:
                selectedItem = menu.findItem(R.id.sort_by_oldest);
                break;
            case MOST_RECENT:
                selectedItem = menu.findItem(R.id.sort_by_most_recent);
                break;
        }
        if (selectedItem != null) {
            SpannableString str = new SpannableString(selectedItem.getTitle());
            str.setSpan(new StyleSpan(Typeface.BOLD), 0, str.length(), 0);
            selectedItem.setTitle(str);
        }

        // make not visible if status request is no longer active
        if (!statusRequest.active) {
            endOption.setVisible(false);
            resendMenu.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every action that changes the request also requires statusRequest.active. End, resend
        // and show-all items run their action, and sort items reload only when the sort actually
        // changes. The show-all and sort branches fall through to reloadOptionsMenu so the bold
        // entry follows the new sort.
        if (statusRequest == null || getActivity() == null || getContext() == null) {
            return super.onOptionsItemSelected(item);
        }

        if (item.getItemId() == R.id.end_option && statusRequest.active) {
            // Confirm the user intends to end the status request
            AlertView.AlertViewAction cancelAction = AlertView.AlertViewAction.cancelAction(getActivity());
            AlertView.AlertViewAction endAction = new AlertView.AlertViewAction(getActivity().getResources().getString(R.string.end),
                    () -> endStatusRequest(),
                    AlertView.AlertViewActionColor.RED);
            String confirmText = getActivity().getResources().getString(R.string.confirm);
            String alertText = getActivity().getResources().getString(R.string.end_status_confirmation);
            AlertView alertView = new AlertView(getActivity(), AlertView.AlertViewType.INFO, confirmText, alertText, endAction, cancelAction);
            alertView.show();

            return true;
        } else if (item.getItemId() == R.id.resend_to_all_option && statusRequest.active) {
            resendStatusRequest_ToAll();
            return true;
        } else if (item.getItemId() == R.id.resend_to_no_reply_option && statusRequest.active) {
            resendStatusRequest_ToNoReplyUsers();
            return true;
        } else if (item.equals(showAllLocation)) {
            selectedResponse = null;
            contactMapFragment = PopulationStatusReportMapFragment.newInstance(statusRequest, this, getContext().getResources().getString(R.string.status_map_title));
            goToFragment(contactMapFragment);
        } else if (item.getItemId() == R.id.resend_to_not_safe_option && statusRequest.active) {
            resendStatusRequest_ToNotSafeUsers();
            return true;
        } else if (item.getItemId() == R.id.sort_by_first_name && sortByMethod != TitanPopulationStatusSortByMethod.FIRST_NAME) {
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

        reloadOptionsMenu();
        return super.onOptionsItemSelected(item);
    }

    /**
     * The loading view covers the call; on success a message is shown, and on failure the callback
     * only hides the loading view.
     */
    private void resendStatusRequest_ToAll() {
        showLoadingView();
        // The API instance comes from ApiCache keyed by the core of the request's org unit; the
        // same lookup is used by every server call here.
        ApiCache.coreApi(statusRequest.orgUnit.core, PopulationStatusApi.class).resendPopulationStatusRequest(statusRequest, (success, responseJSON) -> {
            hideLoadingView();
            if (success)
                showSuccess(R.string.status_resend_success);
        });
    }

    private void resendStatusRequest_ToNoReplyUsers() {
        showLoadingView();
        ApiCache.coreApi(statusRequest.orgUnit.core, PopulationStatusApi.class).resendPopulationStatusRequest_ToNoReplyUsers(statusRequest, (success, responseJSON) -> {
            hideLoadingView();
            if (success)
                showSuccess(R.string.status_resend_success);
        });
    }

    private void resendStatusRequest_ToNotSafeUsers() {
        showLoadingView();
        ApiCache.coreApi(statusRequest.orgUnit.core, PopulationStatusApi.class).resendPopulationStatusRequest_ToNotSafeUsers(statusRequest, (success, responseJSON) -> {
            hideLoadingView();
            if (success)
                showSuccess(R.string.status_resend_success);
        });
    }

    /**
     * After the server ends the request, the store is refreshed before endedStatusRequest runs.
     * The success message is shown at once and does not wait for that refresh.
     */
    private void endStatusRequest() {
        showLoadingView();
        ApiCache.coreApi(statusRequest.orgUnit.core, PopulationStatusApi.class).endPopulationStatusRequest(statusRequest, (success, responseJSON) -> {
            hideLoadingView();

            if (success) {
                statusRequestStore.refresh(statusRequests -> endedStatusRequest());
                showSuccess(R.string.status_end_success);
            }
        });
    }

    private void endedStatusRequest() {
        // Replaces the local request with the store's refreshed copy so that its active flag
        // reflects the end. The timer is cancelled but not nulled, so the later cancel in
        // onDestroy still finds it.
        statusRequest = statusRequestStore.getStatusRequest(statusRequest.id);

        if (reloadReportTimer != null) {
            reloadReportTimer.cancel();
        }

        notifyEvent(BaseFragmentEvent.CHECK_IN_REQUESTS_UPDATED);

        // Rebuilding the menu hides end and resend now that the request is no longer active.
        reloadOptionsMenu();
    }

    @Override
    public boolean shouldGoBack() {
        // Don't let the user go back when it shows the loading view
        return !loadingViewVisible();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Clearing the text restores the report adapter. The search adapter is created once and
        // reused for later searches.
        if (newText.length() == 0) {
            // set back to original adapter
            setRecyclerViewAdapter(responseAdapter);
            return false;
        }

        if (userSearchAdapter == null) {
            userSearchAdapter = new PopulationStatusReportUserSearchAdapter(getContext(), this);
        }
        setRecyclerViewAdapter(userSearchAdapter);

        findUsersWithinText(newText);

        return false;
    }

    private void findUsersWithinText(String searchText) {
        // Each search gets a fresh UUID. Typing "a" then "an" issues searches A and B; if A's
        // reply arrives after B started, currentSearchId is B and A is ignored.
        final String searchId = UUID.randomUUID().toString();
        currentSearchId = searchId;
        PopulationStatusApi api = ApiCache.coreApi(statusRequest.orgUnit.core, PopulationStatusApi.class);
        // Search results use the same sort and role filter as the main report.
        api.getPopulationStatusReport_SearchName(sortByMethod, filterByRoles, statusRequest, searchText, (success, searchResult) -> {
            // A successful null result is ignored even when the id matches.
            if (!searchId.equals(currentSearchId) || (success && searchResult == null)) {
                return; // make sure this is the current search id
            }

            if (success) {
                List<TitanPopulationStatusResponse> searchResponses = new ArrayList<>();
                // An entry that fails to parse is logged and skipped, so the adapter receives only
                // the entries that parsed.
                for (int i = 0; i < searchResult.length(); i++) {
                    try {
                        JSONObject response = searchResult.getJSONObject(i);
                        searchResponses.add(new TitanPopulationStatusResponse(response, statusRequest));
                    } catch (Exception e) {
                        System.out.println("Failed to parse status response: " + e);
                    }
                }
                // A null adapter here means the search started but the adapter was gone by the
                // time the reply came, so the results are dropped.
                if (userSearchAdapter != null) {
                    userSearchAdapter.setSearchResults(searchResponses);
                }
            } else {
                showError("Unable to search");
            }
        });
    }

    /**
     * While the filter helper exists, hiding is suppressed, so report loads that finish with the
     * filter menu open do not undo dimView. filterMenuDismissed clears the helper first so its own
     * call goes through.
     */
    @Override
    public void hideLoadingView() {
        if (helper == null) {
            super.hideLoadingView();
        }
    }

    /*** FILTER BY ROLES HELPER ***/
    private void filterClicked(View view) {
        // The guard prevents a second menu while one is open. The helper gets a copy of the roles,
        // so the live set changes only in filterHelperOptionSelected.
        if (helper == null) {
            helper = new StatusReportFilterHelper(statusRequest.getRoleIdentifiers(), new HashSet<>(filterByRoles), this);
            dimView();
            helper.showFilterMenu(view);
        }
    }

    @Override
    public void filterMenuDismissed() {
        helper = null;
        hideLoadingView();
    }

    @Override
    public void filterHelperOptionSelected(StatusReportFilterHelper helper) {
        // The set is refilled in place because the same instance is handed to the loader and to
        // searches.
        filterByRoles.clear();
        filterByRoles.addAll(helper.getSelectedRoles());
        configureFilterBadgeView();

        loadStatusReport();
    }

    /**
     * Shows a red badge with the number of selected roles, so two roles show "2", and hides it
     * when none are selected. Before onCreateView, the null view makes it return.
     */
    private void configureFilterBadgeView() {
        if (filterBadgeView == null) {
            return;
        }
        if (filterByRoles != null && filterByRoles.size() != 0) {
            TitanBadgeDrawable badgeDrawable = new TitanBadgeDrawable.Builder()
                    .badgeColor(ContextCompat.getColor(getActivity(), R.color.titanRed))
                    .text(String.valueOf(filterByRoles.size()))
                    .build();
            filterBadgeView.setVisibility(View.VISIBLE);
            filterBadgeView.setImageDrawable(badgeDrawable);
        } else {
            filterBadgeView.setVisibility(View.GONE);
        }
    }

    /*** CHECK-IN RESPONSE DELEGATE ***/
    @Override
    public void checkInStatusSent() {
        notifyEvent(BaseFragmentEvent.CHECK_IN_REQUESTS_UPDATED);
        goBack();
    }

    @Override
    public void statusRequestInactive() {
        // The store refresh runs asynchronously. Its callback checks for a destroyed fragment,
        // swaps in the refreshed request and redraws the existing report without a new load, while
        // goBack runs at once without waiting.
        if (statusRequestStore != null) {
            statusRequestStore.refresh(statusRequests -> {
                if (statusRequestStore == null || responseAdapter == null) {
                    return;
                }
                statusRequest = statusRequestStore.getStatusRequest(statusRequest.id);
                responseAdapter.setReport(statusReportLoader.getReport(), statusReportLoader.hasMoreNoReplies());
                if (getView() != null) {
                    SwipeRefreshLayout refreshLayout = getView().findViewById(R.id.refresh);
                    refreshLayout.setRefreshing(false);
                }
            });
        }

        goBack();
    }
}
