/*
 * Lists the preset broadcasts from every core the user belongs to and routes a tap on one to the
 * right next screen. loadPresetBroadcasts sends one request per core; the responses add to a
 * shared list, and loading ends when every core has answered. The `loading` flag keeps
 * onCreateView from starting a second load while one is running, and onResume uses it to decide
 * whether to hide the loading view. Deleting a preset, or a finished preset form, reloads the
 * list, and only the form's completion also navigates back.
 */
package swipe.android.titanHst.fragments.broadcasts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.broadcasts.PresetBroadcastsAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.BroadcastMessagesApi;
import swipe.android.titanHst.fragments.CreatePresetFragment;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanCore;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.broadcasts.TitanPresetBroadcastMessage;
import swipe.android.titanHst.model.user.TitanUser;

public class PresetBroadcastsFragment extends BaseFragment implements PresetBroadcastsAdapter.PresetBroadcastListener, PresetBroadcastFormFragment.PresetBroadcastCompletion {

    /**
     * When set, taps on presets that are not send-only are handed to this listener instead of
     * opening the send screen.
     */
    interface PresetBroadcastSelection {
        void selectedPresetBroadcast(TitanPresetBroadcastMessage broadcast);
    }

    /**
     * Written both to the instance and to the arguments; onCreate reads the argument and falls
     * back to the field's value.
     */
    private boolean emergency;
    private PresetBroadcastsAdapter adapter;
    private PresetBroadcastSelection selectionListener;
    /**
     * True from the start of a load until all cores answer, one fails, or the user has no cores.
     */
    private boolean loading = false;

    public PresetBroadcastsFragment() {
    }

    public static PresetBroadcastsFragment newInstance(boolean emergency) {
        Bundle args = new Bundle();
        args.putBoolean("emergency", emergency);
        PresetBroadcastsFragment fragment = new PresetBroadcastsFragment();
        fragment.emergency = emergency;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) emergency = getArguments().getBoolean("emergency", emergency);
        adapter = new PresetBroadcastsAdapter(getUser(),getContext(),new ArrayList<>(), emergency,this);
        // The first load starts in onCreate, so the list can fill before the view exists.
        showLoadingView();
        loadPresetBroadcasts(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_swipe_refresh_recyclerview,container,false);
        RecyclerView recyclerView = root.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        SwipeRefreshLayout refreshLayout = root.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(() -> loadPresetBroadcasts(false));
        // Starts a fresh load when the view is rebuilt after an earlier load has ended, for
        // example on returning to this screen.
        if (!loading) {
            showLoadingView();
            loadPresetBroadcasts(false);
        }
        reloadOptionsMenu();
        return root;
    }

    @Override
    public int getTitleStringId() {
        return R.string.preset_broadcasts;
    }

    private void loadPresetBroadcasts(boolean goBackWhenDone) {
        TitanUser user = getUser();
        if (user == null) return;
        loading = true;
        // Records which cores have answered; the load is complete only when its size equals the
        // number of cores. With three cores, the third successful callback triggers
        // finishedLoadingPresetBroadcasts with the merged list.
        Set<TitanCore> coreSet = new HashSet<>();
        List<TitanPresetBroadcastMessage> presetBroadcasts = new ArrayList<>();
        for (TitanCore core : user.allCores()) {
            ApiCache.coreApi(core, BroadcastMessagesApi.class).getPresetBroadcastMessages((success, response) -> {
                // A failed core is not added to coreSet, so the count check never completes this
                // load; the error's callback finishes it with a null list instead.
                if (!success) {
                    hideLoadingView();
                    loading = false;
                    showError(R.string.there_was_an_error_loading_preset_messages, () -> finishedLoadingPresetBroadcasts(null, goBackWhenDone));
                    return;
                }
                if (response != null) {
                    List<TitanPresetBroadcastMessage> broadcasts = parsePresetBroadcasts(response,user);
                    presetBroadcasts.addAll(broadcasts);
                }
                coreSet.add(core);
                if (coreSet.size() == user.allCores().size()) {
                    loading = false;
                    finishedLoadingPresetBroadcasts(presetBroadcasts,goBackWhenDone);
                }
            });
        }
        // With no cores no request is sent, so the load is finished here with the empty list.
        if (user.allCores().size() == 0) {
            loading = false;
            finishedLoadingPresetBroadcasts(presetBroadcasts,goBackWhenDone);
        }
    }

    /**
     * The response maps org unit keys to arrays of presets. Keys that are not arrays or do not
     * match one of the user's org units are skipped, and any entry that fails to parse is logged
     * and left out.
     */
    private List<TitanPresetBroadcastMessage> parsePresetBroadcasts(JSONObject object, TitanUser user) {
        List<TitanPresetBroadcastMessage> presetBroadcasts = new ArrayList<>();
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) {
            String orgUnitKey = iterator.next();
            JSONArray broadcasts = object.optJSONArray(orgUnitKey);
            TitanOrgUnit orgUnit = user.getOrgUnit(orgUnitKey);
            if (broadcasts == null || orgUnit == null) continue;
            for (int i = 0; i < broadcasts.length(); i++) {
                try {
                    JSONObject broadcast = broadcasts.getJSONObject(i);
                    presetBroadcasts.add(new TitanPresetBroadcastMessage(broadcast,orgUnit));
                } catch (Exception e) { System.out.println("Exception parsing preset broadcasts: " + e.getMessage()); }
            }
        }
        return presetBroadcasts;
    }

    /**
     * presetBroadcasts is null when a core failed. The refresh spinner is stopped only while the
     * view exists.
     */
    private void finishedLoadingPresetBroadcasts(List<TitanPresetBroadcastMessage> presetBroadcasts, boolean goBackWhenDone) {
        hideLoadingView();
        adapter.updatePresetBroadcasts(presetBroadcasts);
        if (getView() != null) {
            SwipeRefreshLayout refresh = getView().findViewById(R.id.refresh);
            refresh.setRefreshing(false);
        }
        // True only when reached from finishedChangingPresetBroadcast, so after a form save the
        // list reloads and then leaves the form.
        if (goBackWhenDone) goBack();
    }

    /*********************************************/
    /*                 Lifecycle                 */
    /*********************************************/

    @Override
    public void onResume() {
        super.onResume();
        if (!loading) hideLoadingView();
    }

    /*********************************************/
    /*                Adapter listener           */
    /*********************************************/

    @Override
    public void selectedPresetBroadcast(TitanPresetBroadcastMessage broadcast) {
        if (selectionListener != null) {
            if (getUser() != null && getUser().orgUnitsWithSendOnlyPresetPermissions().contains(broadcast.orgUnit)) {
                goToFragment(CreatePresetFragment.newInstance(emergency, broadcast,false));
            } else {
                selectionListener.selectedPresetBroadcast(broadcast);
            }
        } else {
            goToFragment(SendBroadcastFragment.newInstance(emergency, broadcast));
        }
    }

    @Override
    public void deletePresetBroadcast(TitanPresetBroadcastMessage broadcast) {
        // The delete goes to the core that owns the preset's org unit. On success the list
        // reloads, which hides the loading view when it completes.
        BroadcastMessagesApi api = ApiCache.coreApi(broadcast.orgUnit.core, BroadcastMessagesApi.class);
        showLoadingView();
        api.deletePresetBroadcast(broadcast.id, (success, response) -> {
            if (success) loadPresetBroadcasts(false);
            else {
                hideLoadingView();
                showError(getString(R.string.failed_to_delete_document));
            }
        });
    }

    @Override
    public void editPresetBroadcast(TitanPresetBroadcastMessage broadcast) {
        goToFragment(CreatePresetFragment.newInstance(false, broadcast, true));
    }


    /*********************************************/
    /*                Form Completion            */
    /*********************************************/

    @Override
    public void finishedChangingPresetBroadcast() {
        loadPresetBroadcasts(true);
    }

    /*********************************************/
    /*                   Menu                    */
    /*********************************************/

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        // The add item is shown when the user is not yet known or can send broadcasts.
        if (getUser() == null || getUser().sendsBroadcasts) {
            inflater.inflate(R.menu.add_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add_item) {
            goToFragment(CreatePresetFragment.newInstance());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setSelectionListener(PresetBroadcastSelection listener) {
        this.selectionListener = listener;
    }
}
