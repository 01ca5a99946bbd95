/*
 * Shows the responses to one choice of a poll request as a list, with a map of response locations,
 * a name search, role filters, sorting, and menu actions that end or resend the request. A
 * PollReportLoader fetches the report, and every report load (initial, pull to refresh, sort or
 * filter change, load-more, comments) passes reportFinishedLoading as its callback, which pushes
 * the result into the list adapter and refreshes any open map. The report adapter and a separate
 * search adapter share one RecyclerView, swapped according to the search text. The sort method and
 * role filter are fields read by both report loads and name searches. Loading starts in onCreate,
 * before any view exists, so the callbacks check for a missing view, adapter or map first.
 */
package swipe.android.titanHst.fragments.polling;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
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
import java.util.UUID;

import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.PollReportResponseAdapter;
import swipe.android.titanHst.adapters.PollReportUserSearchAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.PollApi;
import swipe.android.titanHst.data.PollReportLoader;
import swipe.android.titanHst.data.PollRequestStore;
import swipe.android.titanHst.fragments.PollReportMapFragment;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.fragments.base.BaseFragmentEvent;
import swipe.android.titanHst.fragments.populationstatus.PopulationStatusReportFragment;
import swipe.android.titanHst.model.TitanIdentifier;
import swipe.android.titanHst.model.polling.TitanPollChoice;
import swipe.android.titanHst.model.polling.TitanPollReport;
import swipe.android.titanHst.model.polling.TitanPollRequest;
import swipe.android.titanHst.model.polling.TitanPollResponse;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusSortByMethod;
import swipe.android.titanHst.utils.StatusReportFilterHelper;
import swipe.android.titanHst.utils.TitanBadgeDrawable;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.AlertView;

/**
 * Listens to the map fragment, the search view, both adapters and the filter helper, so all of
 * their callbacks change this fragment's shared state.
 */
public class PollReportResponseFragment extends BaseFragment implements
        PollReportMapFragment.ContactMapFragmentListener,
        SearchView.OnQueryTextListener,
        PollReportUserSearchAdapter.PollReportUserSearchAdapterListener,
        StatusReportFilterHelper.StatusReportFilterHelperListener,
        PollReportResponseAdapter.PollReportResponseAdapterListener
{
    private static final String TAG = PopulationStatusReportFragment.class.getSimpleName();
    private static final int RELOAD_REPORT_INTERVAL = 3000;

    private static final String POLL_REQUEST_ARGUMENT = "POLL_REQUEST";
    private static final String POLL_REQUEST_STORE_ARGUMENT = "POLL_REQUEST_STORE";
    private ImageView filterBadgeView;

    // The poll request being reported on
    private TitanPollRequest pollRequest;
    private PollRequestStore pollRequestStore;
    // The poll choice whose responses this fragment displays
    private TitanPollChoice selectedPollChoice;
    private TitanPollResponse selectedResponse;

    private PollReportResponseAdapter pollReportResponseAdapter;
    private PollReportUserSearchAdapter userSearchAdapter;

    private PollReportMapFragment contactMapFragment;

    private RecyclerView recyclerView;

    // Sort by option
    TitanPopulationStatusSortByMethod sortByMethod;
    // Only allow users of the roles in the list to be included in the poll report. Empty
    // list would mean that all roles
    Set<TitanIdentifier> filterByRoles;

    // Methods for loading the poll report, including individual responses from the poll
    private PollReportLoader pollReportLoader;

    /**
     * Cancelled in onDestroy and again when the poll is ended; onDestroy also sets it to null,
     * which is why endedPollRequest checks for null before cancelling.
     */
    private Timer reloadReportTimer = new Timer();
    /**
     * Captured in inflateMenu; showAllLocation is matched by object equality in
     * onOptionsItemSelected rather than by id.
     */
    private MenuItem resendMenu, showAllLocation;

    // Id of the latest search; results that arrive for older searches are ignored
    String currentSearchId;

    /**
     * Non-null only while the filter menu is open; it blocks a second menu and stops
     * hideLoadingView from clearing the dimmed view.
     */
    private StatusReportFilterHelper helper = null;

    public PollReportResponseFragment() {
        // Created in the constructor so newInstance can add roles to it before the fragment is
        // attached.
        filterByRoles = new HashSet<TitanIdentifier>();
    }

    /**
     * Only the request and the store go into the arguments bundle; the choice and the roles are
     * set directly on the new instance's fields. The roles are copied, so later changes to the
     * caller's set do not reach this fragment.
     */
    public static PollReportResponseFragment newInstance(TitanPollChoice pollChoice,
                                                         TitanPollRequest request,
                                                         PollRequestStore pollRequestStore,
                                                         Set<TitanIdentifier> filterByRoles) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(POLL_REQUEST_ARGUMENT, request);
        arguments.putSerializable(POLL_REQUEST_STORE_ARGUMENT, pollRequestStore);
        PollReportResponseFragment fragment = new PollReportResponseFragment();
        fragment.selectedPollChoice = pollChoice;
        fragment.filterByRoles.addAll(filterByRoles);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sortByMethod = TitanPopulationStatusSortByMethod.FIRST_NAME;
        if (getArguments() != null) {
            pollRequest = (TitanPollRequest) getArguments()
                    .getSerializable(POLL_REQUEST_ARGUMENT);
            pollRequestStore = (PollRequestStore) getArguments()
                    .getSerializable(POLL_REQUEST_STORE_ARGUMENT);
            // Both entries are removed from the arguments once they have been read into fields.
            getArguments().remove(POLL_REQUEST_STORE_ARGUMENT);
            getArguments().remove(POLL_REQUEST_ARGUMENT);
        }
        // Requires selectedPollChoice to have been set through newInstance, because its id is read
        // here.
        pollReportLoader = new PollReportLoader(pollRequest, selectedPollChoice.id);
        pollReportResponseAdapter = new PollReportResponseAdapter(getActivity(), this);
        // The first load uses the full loading view. Later reloads from the refresh gesture show
        // the SwipeRefreshLayout spinner instead.
        showLoadingView();
        loadPollReport();
        reloadTitle();
        reloadOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_poll_report, container, false);

        recyclerView = view.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                getActivity(),
                DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(pollReportResponseAdapter);

        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(() -> loadPollReport());
        // Only a reload of an already loaded report shows the refresh spinner here; the first load
        // is already covered by the loading view from onCreate.
        if (pollReportLoader.isLoadingReport() && pollReportLoader.hasLoadedReport()) {
            refreshLayout.setRefreshing(true);
        }

        SearchView searchView = (SearchView) view.findViewById(R.id.searchView);
        // Expanded with no width cap so the search field fills its row, and cleared of focus so it
        // does not start focused.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);
        searchView.setQueryHint(getString(R.string.search_all_users));
        searchView.setOnQueryTextListener(this);
        searchView.clearFocus();

        view.findViewById(R.id.filter).setOnClickListener(v -> filterClicked(v));
        filterBadgeView = view.findViewById(R.id.badge_view);
        // Called only once filterBadgeView is assigned; before that, configureFilterBadgeView
        // returns without doing anything.
        configureFilterBadgeView();

        return view;
    }

    @Override
    public void onDestroyView() {
        // The adapter lives from onCreate to onDestroy, longer than this view. Detaching it and
        // the refresh listener keeps them from holding the old view hierarchy.
        if (getView() != null) {
            final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.refresh);
            refreshLayout.setOnRefreshListener(null);
            ((RecyclerView) getView().findViewById(R.id.recycler_view)).setAdapter(null);
        }
        recyclerView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Setting this to null makes reportFinishedLoading ignore loads that finish after the
        // fragment is destroyed.
        pollReportResponseAdapter = null;
        contactMapFragment = null;
        reloadReportTimer.cancel();
        reloadReportTimer = null;
        super.onDestroy();
    }

    /**
     * A search can change adapters after the view is gone, so the RecyclerView is checked for null
     * first.
     */
    private void setRecyclerViewAdapter(RecyclerView.Adapter adapter) {
        if (recyclerView != null) {
            recyclerView.setAdapter(adapter);
        }
    }

    private void loadPollReport() {
        pollReportLoader.loadReport(sortByMethod, filterByRoles, () -> reportFinishedLoading());
    }

    /**
     * Shared completion callback for full loads, load-more and comment loads. It always pushes the
     * loader's whole current report, together with whether more replies can be fetched.
     */
    private void reportFinishedLoading() {
        if (pollReportResponseAdapter == null || pollReportLoader == null) {
            return;
        }

        pollReportResponseAdapter.setReport(pollReportLoader.getReport(),
                pollReportLoader.hasMoreReplies());

        // Only hide the loading view if this fragment is still the one on top.
        if (getContainer().getTopFragment() == this) {
            hideLoadingView();
        }

        if (getView() != null) {
            final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.refresh);
            refreshLayout.setRefreshing(false);
        }
        // Passes false so that refreshing an open map does not move the selection to the first
        // located contact.
        setMapMarkers(false);
    }

    @Override
    public void loadMoreReached() {
        pollReportLoader.loadMoreReplies(sortByMethod, filterByRoles, () -> reportFinishedLoading());
    }

    @Override
    public void selectedResponse(TitanPollResponse response) {
        selectedResponse = response;

        // Each selected response opens a new map fragment titled with the responder's name. That
        // map later calls onContactMapReady, which selects the matching marker by id.
        contactMapFragment = PollReportMapFragment.newInstance(this,
                selectedResponse.name + "'s " + getString(R.string.response));
        goToFragment(contactMapFragment);
    }

    @Override
    public void selectedNoGPSResponse(TitanPollResponse response) {
        // The no-location alert appears only when the poll asked for locations; otherwise a
        // missing location is expected and nothing is shown.
        if (getActivity() != null && pollRequest.requestLocation) {
            Resources resources = getActivity().getResources();
            String message = response.name + " " + resources.getString(R.string.poll_no_location_message);
            AlertView.AlertViewAction cancelAction =
                    new AlertView.AlertViewAction(resources.getString(R.string.ok), null);
            new AlertView(getActivity(), AlertView.AlertViewType.INFO, message, null,
                    cancelAction).show();
        }
    }

    @Override
    public void onContactMapReady() {
        // contactMapFragment is set to null in onDestroy, so a late ready callback is ignored
        // here.
        if (contactMapFragment == null) {
            // This has already been removed
            return;
        }
        setMapMarkers(true);
    }

    /**
     * Adds a marker for each response that has a location. For example, with no selected response,
     * selectFirstUserWithLocation true and responses A (no location), B and C (both located): A is
     * skipped, B is selected while the count is still 0, and C is not selected because the count
     * is already 1.
     */
    private void setMapMarkers(boolean selectFirstUserWithLocation) {
        if (contactMapFragment == null) {
            // This means that the user has already returned to the report screen
            return;
        }

        // With no report loaded yet, no markers are added; reportFinishedLoading calls this again
        // once a load completes.
        TitanPollReport report = pollReportLoader.getReport();
        if (report == null) {
            return;
        }

        int numberOfContactsWithLocation = 0;
        for (TitanPollResponse response : report.getResponses()) {
            boolean isSelected;
            if (selectedResponse != null) {
                // A single response was picked, so select the marker that matches it.
                isSelected = selectedResponse.id.equals(response.id);
            } else {
                // Otherwise select only the first contact with a location
                isSelected = numberOfContactsWithLocation == 0 &&
                        selectFirstUserWithLocation &&
                        response.location != null;
            }

            if (response.location == null) {
                continue;
            }
            ++numberOfContactsWithLocation;
            contactMapFragment.addPollResponse(response, isSelected);
        }
    }

    @Override
    public void selectedComments(TitanPollResponse response) {
        // Comments load through the same callback, so the whole report is pushed back into the
        // adapter afterwards.
        pollReportLoader.loadComments(response, () -> reportFinishedLoading());
    }

    @Override
    public String getTitleString() {
        // Returns an empty title when no choice was set.
        return selectedPollChoice == null ? "" : selectedPollChoice.value;
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater menuInflater) {
        if (pollRequest == null || getActivity() == null) {
            return;
        }

        menuInflater.inflate(R.menu.status_report_menu, menu);
        menu.findItem(R.id.more).setVisible(true);
        MenuItem endMenu = menu.findItem(R.id.end_option);

        resendMenu = menu.findItem(R.id.resend_option);
        showAllLocation = menu.findItem(R.id.all_location);

        // The all-locations map is hidden when locations were not requested or the choice id is
        // empty.
        if (!pollRequest.requestLocation || selectedPollChoice.id.isEmpty()) {
            showAllLocation.setVisible(false);
        }
        menu.findItem(R.id.resend_to_not_safe_option).setVisible(false);

        SpannableString endPollRequest = new SpannableString(getResources().getString(R.string.end_poll_request));
        endPollRequest.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.titanRed)), 0,
                endPollRequest.length(), 0);
        endMenu.setTitle(endPollRequest);

        SpannableString resendNotifications = new SpannableString(getResources().getString(R.string.resend_notifications));
        resendNotifications.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 0,
                resendNotifications.length(), 0);
        resendMenu.setTitle(resendNotifications);

        // The Cancel item is shown only when TalkBack is on.
        if (!TitanUtils.isAccessibilityTalkBackEnabled()) {
            MenuItem cancelMenu = menu.findItem(R.id.cancel);
            cancelMenu.setVisible(false);
        } else {
            SpannableString cancel = new SpannableString(getResources().getString(R.string.cancel));
            cancel.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.titanRed)), 0,
                    cancel.length(), 0);
            menu.findItem(R.id.cancel).setTitle(cancel);
        }

        MenuItem sortByMenu = null;
        switch (sortByMethod) {
            case MOST_RECENT: sortByMenu = menu.findItem(R.id.sort_by_most_recent);
                break;
            case OLDEST: sortByMenu = menu.findItem(R.id.sort_by_oldest);
                break;
            case FIRST_NAME: sortByMenu = menu.findItem(R.id.sort_by_first_name);
                break;
            case LAST_NAME: sortByMenu = menu.findItem(R.id.sort_by_last_name);
                break;
            default: break;
        }
        // The current sort option is shown in bold. reloadOptionsMenu after a sort change rebuilds
        // the menu, so the bold moves to the new choice.
        if (sortByMenu != null) {
            SpannableString spannable = new SpannableString(sortByMenu.getTitle());
            spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(), 0);
            sortByMenu.setTitle(spannable);
        }

        // If the request is no longer active then we can't end the poll request or re-send it
        if (!pollRequest.active) {
            endMenu.setVisible(false);
            resendMenu.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without a request or attached context, the item goes straight to the superclass, and
        // reloadOptionsMenu is skipped.
        if (pollRequest == null || getActivity() == null || getContext() == null) {
            return super.onOptionsItemSelected(item);
        }

        // End and both resend actions also check that the request is active, so an item left over
        // from an older menu does nothing once the poll has ended.
        if (item.getItemId() == R.id.end_option && pollRequest.active) {
            AlertView.AlertViewAction cancelAction =
                    AlertView.AlertViewAction.cancelAction(getActivity());
            String ok = getActivity().getResources().getString(R.string.end);
            AlertView.AlertViewAction okAction = new AlertView.AlertViewAction(ok, () -> endPollRequest(),
                    AlertView.AlertViewActionColor.RED);
            String title = getActivity().getResources().getString(R.string.confirm);
            String message = getActivity()
                    .getResources().getString(R.string.end_poll_confirmation);
            new AlertView(getActivity(), AlertView.AlertViewType.INFO,
                    title, message, okAction, cancelAction).show();
            return true;
        } else if (item.getItemId() == R.id.resend_to_all_option && pollRequest.active) {
            showResendConfirmation(()->resendPollRequest_ToAll());
            return true;
        } else if (item.getItemId() == R.id.resend_to_no_reply_option && pollRequest.active) {
            showResendConfirmation(()->resendPollRequest_ToNoReplyUsers());
            return true;
        }else if(item.equals(showAllLocation)){
            if(pollRequest.requestLocation) {
                // Clearing selectedResponse makes onContactMapReady select the first located
                // contact instead of a specific one.
                selectedResponse = null;
                contactMapFragment = PollReportMapFragment
                        .newInstance(this, getContext().getResources().getString(R.string.poll_map_title));
                goToFragment(contactMapFragment);
            }else {
                showInfo(R.string.info, getString(R.string.poll_location_not_requested));
            }
        }else if (item.getItemId() == R.id.sort_by_first_name) {
            // Selecting the sort already in use does not reload the report.
            if (sortByMethod != TitanPopulationStatusSortByMethod.FIRST_NAME) {
                sortByMethod = TitanPopulationStatusSortByMethod.FIRST_NAME;
                showLoadingView();
                loadPollReport();
            }
        } else if (item.getItemId() == R.id.sort_by_last_name) {
            if (sortByMethod != TitanPopulationStatusSortByMethod.LAST_NAME) {
                sortByMethod = TitanPopulationStatusSortByMethod.LAST_NAME;
                showLoadingView();
                loadPollReport();
            }
        } else if (item.getItemId() == R.id.sort_by_most_recent) {
            if (sortByMethod != TitanPopulationStatusSortByMethod.MOST_RECENT) {
                sortByMethod = TitanPopulationStatusSortByMethod.MOST_RECENT;
                showLoadingView();
                loadPollReport();
            }
        } else if (item.getItemId() == R.id.sort_by_oldest) {
            if (sortByMethod != TitanPopulationStatusSortByMethod.OLDEST) {
                sortByMethod = TitanPopulationStatusSortByMethod.OLDEST;
                showLoadingView();
                loadPollReport();
            }
        }
        // Reached by every branch except end and resend, which return early; it redraws the menu
        // to match the new sort or state.
        reloadOptionsMenu();
        return super.onOptionsItemSelected(item);
    }

    /**
     * The loading view is hidden whether or not the call succeeded. A failure shows no message
     * here.
     */
    private void resendPollRequest_ToAll() {
        showLoadingView();
        PollApi pollApi = ApiCache.coreApi(pollRequest.orgUnit.core, PollApi.class);
        pollApi.resendPollRequest(pollRequest, (success, data) -> {
            hideLoadingView();
            if (success) {
                showSuccess(R.string.poll_resend_success);
            }
        });
    }

    private void resendPollRequest_ToNoReplyUsers() {
        showLoadingView();
        PollApi pollApi = ApiCache.coreApi(pollRequest.orgUnit.core, PollApi.class);
        pollApi.resendPollRequest_ToNoReplyUsers(pollRequest, (success, data) -> {
            hideLoadingView();
            if (success) {
                showSuccess(R.string.poll_resend_success);
            }
        });
    }

    private void showResendConfirmation(AlertView.AlertActionListener listener) {
        if (getActivity() == null) {
            return;
        }

        AlertView.AlertViewAction cancelAction = AlertView.AlertViewAction.cancelAction(getActivity());
        String resend = getActivity().getResources().getString(R.string.resend);
        AlertView.AlertViewAction yesAction = new AlertView.AlertViewAction(resend, listener);
        String title = getActivity().getResources().getString(R.string.confirm);
        String message = getActivity()
                .getResources().getString(R.string.poll_resend_confirmation);
        new AlertView(getActivity(), AlertView.AlertViewType.INFO, title, message, yesAction,
                cancelAction).show();
    }

    private void endPollRequest() {
        showLoadingView();

        PollApi pollApi = ApiCache.coreApi(pollRequest.orgUnit.core, PollApi.class);
        // On success the store is refreshed and the success message is shown at once, without
        // waiting for the refresh to finish.
        pollApi.endPollRequest(pollRequest, (success, data) -> {
            hideLoadingView();
            if (success) {
                pollRequestStore.refresh(success1 -> endedPollRequest());
                showSuccess(R.string.poll_has_ended);
            }
        });
    }

    private void endedPollRequest() {
        // Replaces the local request with the store's refreshed copy so that its active flag
        // reflects the end. reloadOptionsMenu then hides the End and Resend items.
        pollRequest = pollRequestStore.getPollRequest(pollRequest.id);
        if (reloadReportTimer != null) {
            reloadReportTimer.cancel();
        }

        notifyEvent(BaseFragmentEvent.POLL_REQUESTS_UPDATED);
        reloadOptionsMenu();
    }

    @Override
    public boolean shouldGoBack() {
        // Back navigation is blocked while the loading view is showing.
        return !loadingViewVisible();
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // An empty query puts the report adapter back. Any other text switches to the search
        // adapter, created on first use, and starts a new search for each change.
        if (s.length() == 0) {
            setRecyclerViewAdapter(pollReportResponseAdapter);
        } else {
            if (userSearchAdapter == null) {
                userSearchAdapter = new PollReportUserSearchAdapter(getContext(), this);
            }
            setRecyclerViewAdapter(userSearchAdapter);
            findUsersWithinText(s);
        }
        return false;
    }

    private void findUsersWithinText(String text) {
        // Each search gets a fresh id, and callbacks whose id is no longer current are dropped.
        // For example, typing "an" and then "ann" starts two searches; if the "an" reply arrives
        // last, its id no longer matches and it is discarded.
        final String searchId = UUID.randomUUID().toString();
        currentSearchId = searchId;
        PollApi pollApi = ApiCache.coreApi(pollRequest.orgUnit.core, PollApi.class);
        // The search uses the same sort, roles and choice as the report, so its results follow the
        // list's current ordering and filter.
        pollApi.getPollReport_SearchNameForChoice(sortByMethod, filterByRoles, selectedPollChoice.id,
                pollRequest, text, (success, data) -> {
                    // A successful null payload ends the callback; a failure shows the error message.
                    if (!searchId.equals(currentSearchId) || (success && data == null)) {
                        return;
                    }

                    if (success) {
                        List<TitanPollResponse> pollResponses = new ArrayList<>();
                        // An entry that fails to parse is logged and skipped; the other entries
                        // are still shown.
                        for (int i=0;i<data.length();++i) {
                            try {
                                JSONObject object = data.getJSONObject(i);
                                pollResponses.add(new TitanPollResponse(object));
                            } catch (Exception e) {
                                System.out.println("Failed to parse poll response: " + e);
                            }
                        }

                        // The search adapter is checked again because this callback runs later,
                        // after the search was started.
                        if (userSearchAdapter != null) {
                            userSearchAdapter.setSearchResults(pollResponses);
                        }
                    } else {
                        showError("Unable to search");
                    }
                });
    }

    @Override
    public boolean shouldAllowResponse() {
        return false;
    }

    @Override
    public void hideLoadingView() {
        // While the filter menu is showing, the view stays dimmed until the menu is dismissed.
        if (helper == null) {
            super.hideLoadingView();
        }
    }

    /**
     * Only one filter menu can be open at a time. The helper gets a copy of the roles, so its
     * edits do not change filterByRoles until an option is selected.
     */
    private void filterClicked(View view) {
        if (helper != null) {
            return;
        }

        helper = new StatusReportFilterHelper(this.pollRequest.getRoles(),
                new HashSet<>(this.filterByRoles),
                this);
        dimView();
        // The dimming from dimView stays in place until filterMenuDismissed clears helper and
        // calls hideLoadingView.
        helper.showFilterMenu(view);
    }

    @Override
    public void filterMenuDismissed() {
        // The helper dimmed the view when the menu was shown, so clear it and undo the dimming.
        helper = null;
        hideLoadingView();
    }

    @Override
    public void filterHelperOptionSelected(StatusReportFilterHelper helper) {
        // Replaces the role filter with the helper's selection, then updates the badge and reloads
        // the report with the new filter; this reload does not show the loading view.
        filterByRoles.clear();
        filterByRoles.addAll(helper.getSelectedRoles());

        configureFilterBadgeView();
        loadPollReport();
    }

    private void configureFilterBadgeView() {
        if (filterBadgeView == null) {
            return;
        }

        // The badge shows the number of selected roles, so two roles show "2"; with no roles
        // selected, meaning all roles, it is hidden.
        if (filterByRoles == null || filterByRoles.size() == 0) {
            filterBadgeView.setVisibility(View.GONE);
        } else {
            TitanBadgeDrawable conversationTagBackground = new TitanBadgeDrawable.Builder()
                    .badgeColor(ContextCompat.getColor(getActivity(), R.color.titanRed))
                    .text(String.valueOf(filterByRoles.size()))
                    .build();

            filterBadgeView.setVisibility(View.VISIBLE);
            filterBadgeView.setImageDrawable(conversationTagBackground);
        }
    }
}
