/*
 * Lets the user choose whether app files are kept for offline access and how large that cache may
 * be, then saves the choice to the server. The stored size read in onCreate is the baseline, while
 * the adapter holds the current toggle and selected size. Each edit calls
 * selectedCacheSizeChanged, which rebuilds the menu so the save item's enabled state is
 * recomputed. That recomputation also records whether leaving should prompt about unsaved changes,
 * which shouldGoBack consults. Saving sends null when the toggle is off, updates local preferences
 * from the response, notifies the listener and navigates back.
 */
package swipe.android.titanHst.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.OfflineAccessAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.HubUserApi;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.model.user.TitanUserPreferences;
import swipe.android.titanHst.views.AlertView;

public class OfflineAccessFragment extends BaseFragment implements OfflineAccessAdapter.OfflineAccessSettingListener {
    private OfflineAccessAdapter adapter;
    private OfflineAccessFragmentListener listener;
    /**
     * Null when the user has no preferences or they hold no size; shouldSaveBeEnabled then looks
     * only at the toggle.
     */
    private Integer originalOfflineAccessCacheSizeSetting = null;
    /**
     * Written only as a side effect of shouldSaveBeEnabled and cleared after the warning dialog is
     * shown, so it reflects the last menu rebuild.
     */
    private boolean needToWarnUserAboutUnsavedChanges = false;

    public static OfflineAccessFragment newInstance(OfflineAccessFragmentListener listener) {
        OfflineAccessFragment fragment = new OfflineAccessFragment();
        // The listener lives in a field rather than in arguments, so an instance not made by this
        // factory has none; saveOfflineCacheSetting checks for null before calling it.
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TitanUserPreferences preferences = getUser().getUserPreferences();
        if (preferences != null) {
            originalOfflineAccessCacheSizeSetting = preferences.getAppFilesCacheSizeMegabytes();
        }
        adapter = new OfflineAccessAdapter(getActivity(), originalOfflineAccessCacheSizeSetting, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_basic, container, false);
        RecyclerView topicList = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        topicList.setLayoutManager(new LinearLayoutManager(getActivity()));
        topicList.setAdapter(this.adapter);
        registerForContextMenu(topicList);
        return rootView;
    }

    @Override
    public void selectedCacheSizeChanged() {
        reloadOptionsMenu();
    }

    public void inflateMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.send_menu, menu);
        menu.findItem(R.id.send_item).setTitle(R.string.save);
        // Evaluated on every menu rebuild, which also refreshes the unsaved-changes flag.
        menu.findItem(R.id.send_item).setEnabled(shouldSaveBeEnabled());
    }

    private boolean shouldSaveBeEnabled() {
        boolean resultHolder = false;
        TitanUser currentUser = getUser();
        if (currentUser == null || adapter == null) {
            return false;
        }
        else if (originalOfflineAccessCacheSizeSetting == null) {
            resultHolder = adapter.getSaveFilesForOfflineAccessSetting();
        }
        else {
            // Example: baseline 500 with 500 selected and the toggle on gives false; 1000
            // selected, or the toggle off, gives true.
            boolean cacheSizeChanged = originalOfflineAccessCacheSizeSetting.equals(adapter.getSelectedCacheSize()) == false || adapter.getSaveFilesForOfflineAccessSetting() == false;
            resultHolder = cacheSizeChanged;
        }
        needToWarnUserAboutUnsavedChanges = resultHolder;
        return resultHolder;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.send_item)
        {
            saveOfflineCacheSetting();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean shouldGoBack()
    {
        if (needToWarnUserAboutUnsavedChanges) {
            // Returning false keeps the screen open; the dialog's buttons either save, which goes
            // back on success, or go back without saving.
            showDontGoBackDialog();
            return false;
        }
        else {
            return true;
        }
    }

    private void showDontGoBackDialog() {
        if (getContext() == null) {
            return;
        }
        AlertView.AlertViewAction actionSave = new AlertView.AlertViewAction(getString(R.string.save), () -> {
            saveOfflineCacheSetting();
        });
        AlertView.AlertViewAction actionDontSave = new AlertView.AlertViewAction(getString(R.string.dont_save), this::goBack, AlertView.AlertViewActionColor.RED);

        String title = getString(R.string.hold_on);
        String message = getString(R.string.made_changes_prompt);

        AlertView alertView = new AlertView(getContext(), AlertView.AlertViewType.INFO, title, message, actionSave, actionDontSave);
        alertView.show();

        // Cleared right after showing, so a second back press with no further edits leaves without
        // another prompt, unless a menu rebuild sets the flag again.
        needToWarnUserAboutUnsavedChanges = false;
    }

    private void saveOfflineCacheSetting() {
        if (adapter == null) { return; }

        Integer cacheSize = adapter.getSelectedCacheSize();
        // When the toggle is off the size is sent as null, whatever size is selected.
        Integer cacheSizeToSave =  adapter.getSaveFilesForOfflineAccessSetting() == false ? null : cacheSize;

        HubUserApi api = ApiCache.hubApi(HubUserApi.class);
        api.updatePreferences(cacheSizeToSave, (success, rootJson) -> {
            if (success) {
                try {
                    // Any exception while applying the response locally, including a missing user
                    // or preferences, is reported as a save error and the screen stays open.
                    getUser().getUserPreferences().update(rootJson);
                    if (listener != null) {
                        listener.fileCacheSettingsChanged();
                    }
                    goBack();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    showSaveSettingError();
                }
            } else {
                showSaveSettingError();
            }
        });
    }

    private void showSaveSettingError()
    {
        hideLoadingView();
        showError(R.string.problem_updating_profile);
    }

    public int getTitleStringId() {
        return R.string.offline_access;
    }

    public interface OfflineAccessFragmentListener {
        void fileCacheSettingsChanged();
    }
}
