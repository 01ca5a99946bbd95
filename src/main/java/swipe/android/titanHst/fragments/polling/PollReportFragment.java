/*
 * Shows the results of one poll request, keeps them current, and lets the user search replies,
 * filter by role, see reply locations on a map, resend, or end the poll. reloadPollResults fetches
 * per-choice results, filtered by filterByRoles, into results. resultsRefreshed then pushes them
 * to the adapter and calls loadResponses, whose parsed replies become markers once a map fragment
 * exists. While the request is active, a Timer repeats the reload every three seconds until
 * onDestroyView cancels it. Typing a query swaps the list to a search adapter, and a per-search id
 * drops stale replies. A non-null filter helper keeps the loading dim in place while the filter
 * menu is open.
 */
package swipe.android.titanHst.fragments.polling;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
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
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.PollReportAdapter;
import swipe.android.titanHst.adapters.PollReportUserSearchAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.PollApi;
import swipe.android.titanHst.data.PollRequestStore;
import swipe.android.titanHst.fragments.PollReportMapFragment;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.fragments.base.BaseFragmentEvent;
import swipe.android.titanHst.model.TitanIdentifier;
import swipe.android.titanHst.model.polling.TitanPollRequest;
import swipe.android.titanHst.model.polling.TitanPollResponse;
import swipe.android.titanHst.model.polling.TitanPollResult;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusSortByMethod;
import swipe.android.titanHst.utils.StatusReportFilterHelper;
import swipe.android.titanHst.utils.TitanBadgeDrawable;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.AlertView;

/**
 * Shows the poll report, which includes all results of a specific poll request.
 */
public class PollReportFragment extends BaseFragment implements SearchView.OnQueryTextListener, PollReportAdapter.PollReportAdapterListener, PollReportMapFragment.ContactMapFragmentListener, PollReportUserSearchAdapter.PollReportUserSearchAdapterListener, StatusReportFilterHelper.StatusReportFilterHelperListener {

    private static final String TAG = PollReportFragment.class.getSimpleName();
    /**
     * Bundle keys written by newInstance and read, then removed, in onCreate.
     */
    private static final String POLL_REQUEST_ARGUMENT = "POLL_REQUEST";
    private static final String POLL_REQUEST_STORE_ARGUMENT = "POLL_REQUEST_STORE";
    /**
     * Used both as the first delay and as the period of the auto-reload task.
     */
    private static final int RELOAD_REPORT_INTERVAL = 3000; //in millis

    /**
     * Cancelled and set to null in onDestroyView. onCreateView builds a new one when it is null,
     * because a cancelled java.util.Timer throws IllegalStateException on schedule.
     */
    private Timer reloadReportTimer;
    private PollReportAdapter pollReportAdapter;
    private PollReportUserSearchAdapter userSearchAdapter;
    private PollReportMapFragment contactMapFragment;
    /**
     * The one reply chosen for the map, or null when all locations are shown; setMapMarkers uses
     * it to decide which marker starts selected.
     */
    private TitanPollResponse selectedResponse;
    /**
     * Stays null until the first successful replies call; it is replaced as a whole on each later
     * load.
     */
    private List<TitanPollResponse> responses;
    private RecyclerView recyclerView;
    private ImageView filterBadgeView;
    private MenuItem resendMenu;
    private MenuItem showAllLocation;
    private TitanPollRequest pollRequest;
    private PollRequestStore pollRequestStore;
    public ArrayList<TitanPollResult> results;
    /**
     * One set object is shared across calls: it is passed to every results and search call, the
     * filter helper gets a copy of it, and filterHelperOptionSelected refills it in place.
     */
    Set<TitanIdentifier> filterByRoles;
    /**
     * Id of the newest search; a search callback whose id differs from this is ignored.
     */
    String currentSearchId;

    /**
     * Non-null only while the filter menu is open; it stops a second menu from opening and holds
     * back hideLoadingView.
     */
    private StatusReportFilterHelper helper = null;

    /**
     * Used only by the name search, where it sets the sort order of the matches.
     */
    TitanPopulationStatusSortByMethod sortByMethod;

    /**
     * Creates a report fragment for the given poll request
     * @param pollRequest the TitanPollRequest to show the report of
     * @param pollRequestStore the store keeping track of the poll requests
     * @return a new PollReportFragment with the given arguments
     */
    public static PollReportFragment newInstance(TitanPollRequest pollRequest, PollRequestStore pollRequestStore) {
        Bundle args = new Bundle();
        args.putSerializable(POLL_REQUEST_ARGUMENT, pollRequest);
        args.putSerializable(POLL_REQUEST_STORE_ARGUMENT, pollRequestStore);
        PollReportFragment fragment = new PollReportFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public PollReportFragment() {
        reloadReportTimer = new Timer();
        results = new ArrayList<>();
        filterByRoles = new HashSet<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sortByMethod = TitanPopulationStatusSortByMethod.FIRST_NAME; //default to first name sort

        if (getArguments() != null) {
            pollRequest = (TitanPollRequest) getArguments().getSerializable(POLL_REQUEST_ARGUMENT);
            pollRequestStore = (PollRequestStore) getArguments().getSerializable(POLL_REQUEST_STORE_ARGUMENT);

            // The entries are removed once read, so the arguments bundle no longer holds these
            // objects.
            getArguments().remove(POLL_REQUEST_ARGUMENT);
            getArguments().remove(POLL_REQUEST_STORE_ARGUMENT);
        }

        // pollRequest must be set at this point, which means the fragment has to come from
        // newInstance with a request.
        pollReportAdapter = new PollReportAdapter(getActivity(), pollRequest.question, this);

        // The loading view stays up until the first results callback hides it.
        showLoadingView();
        reloadPollResults();

        reloadTitle();
        reloadOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_poll_report, container, false);
        recyclerView = (RecyclerView) layout.findViewById(R.id.recycler_view);

        //set the layout manager before binding the adapter
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(pollReportAdapter);
        ((SwipeRefreshLayout) layout.findViewById(R.id.refresh)).setOnRefreshListener(() -> reloadPollResults());

        final SearchView searchView = (SearchView) layout.findViewById(R.id.searchView);
        // The search field stays expanded at full width. clearFocus stops it from starting focused
        // when the screen opens.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);
        searchView.setQueryHint(getString(R.string.search_all_users));
        searchView.setOnQueryTextListener(this);
        searchView.clearFocus();

        layout.findViewById(R.id.filter).setOnClickListener((View v) -> filterClicked(v));

        filterBadgeView = (ImageView) layout.findViewById(R.id.badge_view);
        // Applies the current filter to the new badge view, so a view rebuilt while a role filter
        // is set shows the count straight away.
        configureFilterBadgeView();

        // Only an active poll auto-refreshes; an ended poll's results are loaded once here and
        // afterwards only by pull-to-refresh or a change of filter.
        if (pollRequest.active) {
            // This is null after an earlier onDestroyView, for example when the fragment returns
            // from the back stack.
            if (reloadReportTimer == null) {
                reloadReportTimer = new Timer();
            }
            // The task runs on the Timer's own thread and posts each reload to the UI thread. The
            // first reload comes 3 s after the view is created, then every 3 s while the view exists.
            reloadReportTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        // The reload is posted to the main looper because it ends up touching the
                        // adapter and views, which must happen on the UI thread.
                        new Handler(Looper.getMainLooper()).post(() -> reloadPollResults());
                    }
                },
                RELOAD_REPORT_INTERVAL,
                RELOAD_REPORT_INTERVAL
            );
        }
        return layout;
    }

    @Override
    public void onDestroyView() {
        // Detaches the refresh listener and the adapter from the view that is being torn down.
        if (getView() != null) {
            ((SwipeRefreshLayout) getView().findViewById(R.id.refresh)).setOnRefreshListener(null);
            ((RecyclerView) getView().findViewById(R.id.recycler_view)).setAdapter(null);
        }

        // Stops any further timer reloads once the view is gone; setting the field to null lets
        // the next onCreateView schedule a new timer.
        if (reloadReportTimer != null) {
            reloadReportTimer.cancel();
            reloadReportTimer = null;
        }
        recyclerView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // A null adapter tells resultsRefreshed that a late API callback belongs to a destroyed
        // fragment.
        pollReportAdapter = null;
        contactMapFragment = null;
        super.onDestroy();
    }

    /**
     * Does nothing while no view exists, because recyclerView is null between onDestroyView and
     * the next onCreateView.
     */
    private void setRecyclerViewAdapter(RecyclerView.Adapter<?> adapter) {
        if (recyclerView != null) {
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * This is used to reset the results of the poll and refresh the view.
     */
    private void reloadPollResults() {
        // Each call sends the current filterByRoles. The callback hides the loading view whatever
        // the outcome; on failure the results stay as they were.
        ApiCache.coreApi(pollRequest.orgUnit.core, PollApi.class).getPollResults(pollRequest.id, filterByRoles, (success, data) -> {
            hideLoadingView();
            if (success) {
                // The parsed results replace the list as a whole rather than being merged into it.
                results = pollRequest.parseResults(data);
                resultsRefreshed();
            }
        });
    }

    private void resultsRefreshed() {
        if (pollReportAdapter == null) {
            return; //this has been destroyed and the api call returned asynchronously
        }
        pollReportAdapter.setResults(results);
        // The loading view is hidden here only when this fragment is the container's top fragment.
        if (getContainer().getTopFragment() == this) {
            hideLoadingView();
        }
        if (getView() != null) {
            ((SwipeRefreshLayout) getView().findViewById(R.id.refresh)).setRefreshing(false);
        }
        // Replies are fetched after every results refresh, so each timer tick or pull-to-refresh
        // leads to two requests.
        loadResponses();
    }

    /**
     * Shows the User's response on the map by going to its fragment
     * @param response the TitanPollResponse of the user
     */
    @Override
    public void selectedResponse(TitanPollResponse response) {
        selectedResponse = response;
        // The map title is the responder's name followed by "'s " and the response label.
        contactMapFragment = PollReportMapFragment.newInstance(this, selectedResponse.name + "'s " + getString(R.string.response));
        goToFragment(contactMapFragment);
    }

    @Override
    public void selectedNoGPSResponse(TitanPollResponse response) {
        // The no-location alert appears only if the poll asked for locations; otherwise the tap is
        // ignored.
        if (getActivity() != null && pollRequest.requestLocation) {
            Resources resources = getActivity().getResources();
            String message = response.name + " " + resources.getString(R.string.poll_no_location_message);
            AlertView.AlertViewAction action = new AlertView.AlertViewAction(resources.getString(R.string.ok), null);
            AlertView alertView = new AlertView(getActivity(), AlertView.AlertViewType.INFO, message, null, action);
            alertView.show();
        }
    }

    @Override
    public void onContactMapReady() {
        // The map callback is ignored when this fragment did not open the map.
        if (contactMapFragment == null) {
            return;
        }
        // The map is ready, so markers are added now; the first reply that has a location is
        // preselected when no single reply was chosen.
        setMapMarkers(true);
    }

    /**
     * Loads the reply content
     */
    private void loadResponses() {
        ApiCache.coreApi(pollRequest.orgUnit.core, PollApi.class).getPollReplies(pollRequest, (success, data) -> {
            hideLoadingView();
            if (success) {
                responses = new ArrayList<>();
                // A reply that fails to parse is logged and skipped, and the rest are still kept.
                for (int i = 0; i < data.length(); i++) {
                    try {
                        JSONObject response = data.getJSONObject(i);
                        responses.add(new TitanPollResponse(response));
                    } catch (Exception e) {
                        System.out.println("Failed to parse poll response: " + e);
                    }
                }
                // Markers are refreshed only when at least one reply parsed; an empty list still
                // replaces the earlier replies.
                if (!responses.isEmpty()) {
                    setMapMarkers(false); //make sure the map has been populated with the correct markers
                }
            }
        });
    }

    private void setMapMarkers(boolean selectFirstValid) {
        if (contactMapFragment == null) {
            return;
        }
        if (responses != null) {
            int index = 0;
            for (TitanPollResponse response : responses) {
                // index counts only replies that have a location. Example with no selected reply
                // and selectFirstValid true, replies [A no location, B, C]: A is skipped, B gets
                // index 0 and is selected, and C gets index 1 and is not. With a selected reply,
                // the match is made by id instead.
                boolean selected = selectedResponse != null? selectedResponse.id.equals(response.id) : (index == 0 && selectFirstValid && response.location != null);
                if (response.location != null) {
                    index++;
                    contactMapFragment.addPollResponse(response, selected);
                }
            }
        }
    }

    @Override
    public String getTitleString() {
        if (pollRequest == null) {
            return "";
        }
        // Locale.US gives English month names and "AM"/"PM" markers, so the replacements below
        // match. A value shaped like "MMM dd, yy hh:mmPM" becomes "MMM dd, 'yy hh:mmp".
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yy hh:mma", Locale.US);
        String title = sdf.format(pollRequest.creationDate);
        title = title.replace(", ", ", '");
        return title.replace("PM", "p").replace("AM", "a");
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater menuInflater) {
        if (getActivity() == null || pollRequest == null) {
            return; //no activity for resources or this hasn't been created yet
        }
        menuInflater.inflate(R.menu.status_report_menu, menu);
        // The overflow "more" item appears only while the poll is active.
        menu.findItem(R.id.more).setVisible(pollRequest.active);
        MenuItem endMenuItem = menu.findItem(R.id.end_option);
        resendMenu = menu.findItem(R.id.resend_option);
        showAllLocation = menu.findItem(R.id.all_location);
        menu.findItem(R.id.resend_to_not_safe_option).setVisible(false); //poll specific
        menu.findItem(R.id.sort_by_option).setVisible(false);

        if (!pollRequest.requestLocation) {
           showAllLocation.setVisible(false);
        }

        // The end option is tinted red and the resend option is tinted with the primary colour.
        SpannableString spannableString = new SpannableString(getResources().getString(R.string.end_poll_request));
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.titanRed)), 0, spannableString.length(), 0);
        endMenuItem.setTitle(spannableString);

        SpannableString spannableString2 = new SpannableString(getResources().getString(R.string.resend_notifications));
        spannableString2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 0, spannableString2.length(), 0);
        resendMenu.setTitle(spannableString2);

        // The extra cancel item is shown only when TalkBack is on.
        if (!TitanUtils.isAccessibilityTalkBackEnabled()) {
            MenuItem cancelMenuItem = menu.findItem(R.id.cancel);
            cancelMenuItem.setVisible(false);
        } else {
            SpannableString spannableString3 = new SpannableString(getResources().getString(R.string.cancel));
            spannableString3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.titanRed)), 0, spannableString3.length(), 0);
            menu.findItem(R.id.cancel).setTitle(spannableString3);
        }


        // An ended poll offers neither ending nor resending.
        if (!pollRequest.active) {
            endMenuItem.setVisible(false);
            resendMenu.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With no activity, context, or request there is nothing to act on, so the item goes to
        // the base handling.
        if (getActivity() == null || getContext() == null || pollRequest == null) {
            return super.onOptionsItemSelected(item);
        }

        // Each action also checks active, because the menu may still show options that were built
        // before the poll ended.
        if (item.getItemId() == R.id.end_option && pollRequest.active) {
            AlertView.AlertViewAction cancelAction = AlertView.AlertViewAction.cancelAction(getActivity());
            String ok = getActivity().getResources().getString(R.string.end);
            // The poll ends only if the user confirms with the red "end" action.
            AlertView.AlertViewAction endAction = new AlertView.AlertViewAction(ok, () -> endPollRequest(), AlertView.AlertViewActionColor.RED);
            String text = getActivity().getResources().getString(R.string.end_poll_confirmation);
            AlertView alert = new AlertView(getActivity(), AlertView.AlertViewType.INFO, "", text, endAction, cancelAction);
            alert.show();
            return true;
        } else if (item.getItemId() == R.id.resend_to_all_option && pollRequest.active) {
            showResendConfirmation(() -> resendPollRequest_ToAll());
            return true;
        } else if (item.getItemId() == R.id.resend_to_no_reply_option && pollRequest.active) {
            showResendConfirmation(() -> resendPollRequest_ToNoReplyUsers());
            return true;
        } else if (item.equals(showAllLocation)) {
            if (pollRequest.requestLocation) {
                selectedResponse = null;
                // Clearing selectedResponse makes setMapMarkers preselect the first reply that has
                // a location once the map is ready.
                contactMapFragment = PollReportMapFragment.newInstance(this, getContext().getResources().getString(R.string.poll_map_title));
                goToFragment(contactMapFragment);
            } else {
                showInfo(R.string.info, getString(R.string.poll_location_not_requested));
            }
        }
        // Handled end and resend items return above, so only the show-all item and unhandled items
        // reach this menu reload.
        reloadOptionsMenu();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Resends the poll request to all recipients.
     */
    private void resendPollRequest_ToAll() {
        showLoadingView();
        ApiCache.coreApi(pollRequest.orgUnit.core, PollApi.class).resendPollRequest(pollRequest, (success, data) -> {
            hideLoadingView();
            if (success) {
                showSuccess(R.string.poll_resend_success);
            }
        });
    }


    /**
     * Both resend options share this confirmation; the given listener runs only when the user taps
     * resend.
     */
    private void showResendConfirmation(AlertView.AlertActionListener actionListener) {
        if (getActivity() == null) {
            return;
        }
        AlertView.AlertViewAction cancelAction = AlertView.AlertViewAction.cancelAction(getActivity());
        String ok = getActivity().getResources().getString(R.string.resend);
        AlertView.AlertViewAction resendAction = new AlertView.AlertViewAction(ok, actionListener);
        String text = getActivity().getResources().getString(R.string.confirm);
        String detail = getActivity().getResources().getString(R.string.poll_resend_confirmation);
        AlertView view = new AlertView(getActivity(), AlertView.AlertViewType.INFO, text, detail, resendAction, cancelAction);
        view.show();
    }

    /**
     * Resends the poll request only to users who haven't replied.
     */
    private void resendPollRequest_ToNoReplyUsers() {
        showLoadingView();
        ApiCache.coreApi(pollRequest.orgUnit.core, PollApi.class).resendPollRequest_ToNoReplyUsers(pollRequest, (success, data) -> {
            hideLoadingView();
            if (success) {
                showSuccess(R.string.poll_resend_success);
            }
        });
    }

    /**
     * Ends the poll request.
     */
    private void endPollRequest() {
        showLoadingView();
        ApiCache.coreApi(pollRequest.orgUnit.core, PollApi.class).endPollRequest(pollRequest, (success, data) -> {
            hideLoadingView();
            if (success) {
                // After the poll ends, the store is refreshed and endedPollRequest runs once that
                // refresh completes.
                pollRequestStore.refresh((pollRequests) -> endedPollRequest());
                showSuccess(R.string.poll_has_ended);
            }
        });
    }

    private void endedPollRequest() {
        // Replaces the local request with the store's refreshed copy, so that the menu rebuilt
        // below reflects the store's state.
        pollRequest = pollRequestStore.getPollRequest(pollRequest.id);
        notifyEvent(BaseFragmentEvent.POLL_REQUESTS_UPDATED);
        reloadOptionsMenu();
    }

    //Disable back while loading
    @Override
    public boolean shouldGoBack() {
        return !loadingViewVisible();
    }

    //SEARCH METHODS
    @Override
    public boolean onQueryTextChange(String query) {
        // An empty query brings back the report list; the search adapter is kept so it can be
        // reused.
        if (query.length() == 0) {
            setRecyclerViewAdapter(pollReportAdapter);
            return false;
        }
        if (userSearchAdapter == null) {
            userSearchAdapter = new PollReportUserSearchAdapter(getContext(), this);
        }
        setRecyclerViewAdapter(userSearchAdapter);
        findUsersWithinText(query);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    private void findUsersWithinText(String text) {
        // A fresh UUID tags this search, so when replies come back out of order, only the latest
        // search updates the list.
        String searchId = UUID.randomUUID().toString();
        currentSearchId = searchId;
        ApiCache.coreApi(pollRequest.orgUnit.core, PollApi.class).getPollReport_SearchName(sortByMethod, filterByRoles, pollRequest, text, (success, data) -> {
            if (!searchId.equals(currentSearchId)) {
                return; //a newer search has been started
            } else if (data != null || !success) { //0 is valid
                if (success) {
                    List<TitanPollResponse> responses = new ArrayList<>();
                    for (int i = 0; i < data.length(); i++) {
                        try {
                            JSONObject response = data.getJSONObject(i);
                            responses.add(new TitanPollResponse(response));
                        } catch (Exception e) {
                            System.out.println("Failed to parse poll response: " + e);
                        }
                    }
                    // The search adapter may be null by the time a late reply arrives.
                    if (userSearchAdapter != null) {
                        userSearchAdapter.setSearchResults(responses);
                    }
                } else {
                    showError("Unable to search");
                }
            }
        });
    }

    @Override
    public boolean shouldAllowResponse() {
        return false;
    }

    @Override
    public void hideLoadingView() {
        // While the filter menu is open, hide requests are ignored, so the dim set by
        // filterClicked stays even if a reload finishes meanwhile.
        if (helper == null) {
            super.hideLoadingView();
        }
    }

    private void filterClicked(View v) {
        if (helper == null) {
            // The helper works on a copy of filterByRoles, so the live filter changes only in
            // filterHelperOptionSelected.
            helper = new StatusReportFilterHelper(pollRequest.getRoles(), new HashSet<>(filterByRoles), this);
            dimView();
            helper.showFilterMenu(v);
        }
    }

    @Override
    public void filterMenuDismissed() {
        // The helper is cleared first, so the hideLoadingView call that follows is no longer held
        // back.
        helper = null;
        hideLoadingView();
    }

    @Override
    public void filterHelperOptionSelected(StatusReportFilterHelper helper) {
        // filterByRoles is refilled in place rather than replaced, so every later call shares the
        // same updated set.
        filterByRoles.clear();
        filterByRoles.addAll(helper.getSelectedRoles());

        configureFilterBadgeView();
        reloadPollResults();
    }

    private void configureFilterBadgeView() {
        if (filterBadgeView == null) {
            return;
        } else if (filterByRoles == null || filterByRoles.size() == 0) {
            filterBadgeView.setVisibility(View.GONE);
        } else {
            TitanBadgeDrawable badge = new TitanBadgeDrawable.Builder()
                .badgeColor(ContextCompat.getColor(getActivity(), R.color.titanRed))
                .text(String.valueOf(filterByRoles.size()))
                .build();
            filterBadgeView.setVisibility(View.VISIBLE);
            filterBadgeView.setImageDrawable(badge);
        }
    }

    @Override
    public void selectedPollResponseOption(TitanPollResult result) {
        // The per-choice drill-down opens only for a choice that has replies; a choice with zero
        // replies shows an info alert instead.
        if (result.numberOfResponses > 0) {
            goToFragment(PollReportResponseFragment.newInstance(result.choice, pollRequest, pollRequestStore, filterByRoles));
        }
        else {
            if (getActivity() != null) {
                Resources resources = getActivity().getResources();
                String message = resources.getString(R.string.poll_no_users);
                AlertView.AlertViewAction action = new AlertView.AlertViewAction(resources.getString(R.string.ok), null);
                AlertView alertView = new AlertView(getActivity(), AlertView.AlertViewType.INFO, message, null, action);
                alertView.show();
            }
        }
    }
}
