/*
 * Lets the user pick a language and a content-translation setting, then saves them for the
 * account. The adapter reports each edit through languageSettingsChanged, which reloads the
 * options menu. Rebuilding the menu runs inflateMenu, which calls shouldSaveBeEnabled to enable
 * Save. That call also sets the unsaved-changes flag that shouldGoBack reads. Saving goes through
 * a confirmation dialog, the hub API, a profile refresh, and finally a reload request to the main
 * activity.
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
import swipe.android.titanHst.activities.TitanMainActivity;
import swipe.android.titanHst.adapters.LanguageSettingsAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.HubUserApi;
import swipe.android.titanHst.data.UserManager;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.views.AlertView;

public class LanguageSettingsFragment extends BaseFragment implements LanguageSettingsAdapter.LanguageSettingsListener {

    private LanguageSettingsAdapter adapter;
    /**
     * Written only as a side effect of shouldSaveBeEnabled, so it reflects the selection as of the
     * last menu rebuild. It is cleared as soon as the unsaved-changes dialog is shown.
     */
    private boolean needToWarnUserAboutUnsavedChanges = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built in onCreate with this fragment as listener, so edits in the list drive menu
        // refreshes from the start.
        adapter = new LanguageSettingsAdapter(getActivity(), getUser(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_basic, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        recyclerView.setAdapter(adapter);

        registerForContextMenu(recyclerView);

        return view;
    }

    /**
     * Reuses the send menu with its item retitled Save. Its enabled state is recomputed every time
     * the menu is inflated.
     */
    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.send_menu, menu);
        MenuItem sendItem = menu.findItem(R.id.send_item);

        sendItem.setTitle(R.string.save);
        sendItem.setEnabled(shouldSaveBeEnabled());
    }

    /**
     * With no user or adapter, Save is off. With no stored language, Save is on only when
     * translation is on. Otherwise Save is on when the selected language differs from the stored
     * one or translation is off. For example, stored English, selected English and translation on
     * gives false.
     */
    private boolean shouldSaveBeEnabled() {
        if(getUser() == null || adapter == null)
            return false;

        boolean saveShouldBeEnabled;

        if(getUser().getLanguage() == null) {
            saveShouldBeEnabled = adapter.getTranslateContentSetting();
        } else {
            saveShouldBeEnabled = getUser().getLanguage() != adapter.getSelectedLanguage() || !adapter.getTranslateContentSetting();
        }
        // The flag mirrors Save's state, so leaving with Save enabled triggers the unsaved-changes
        // prompt.
        this.needToWarnUserAboutUnsavedChanges = saveShouldBeEnabled;

        return saveShouldBeEnabled;
    }

    @Override
    public void languageSettingsChanged() {
        // Rebuilding the menu re-runs inflateMenu, which is what re-evaluates Save and the
        // unsaved-changes flag.
        reloadOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save never writes directly; it always goes through the confirmation dialog first.
        if(item.getItemId() == R.id.send_item) {
            showConfirmDialog();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back is refused only while the flag is set. The dialog clears the flag, so a second back
     * press goes through unless the menu is rebuilt and sets the flag again.
     */
    @Override
    public boolean shouldGoBack(){
        if(this.needToWarnUserAboutUnsavedChanges){
            showDontGoBackDialog();
            return false;
        }
        return true;
    }

    /**
     * Offers Save, which opens the save confirmation, or Don't save, which leaves the screen. The
     * flag is cleared right after showing the dialog, so the prompt appears once per unsaved
     * state.
     */
    private void showDontGoBackDialog(){

        if(getContext() == null) {
            return;
        }

        AlertView.AlertViewAction saveAction =
                new AlertView.AlertViewAction(getString(R.string.save), () -> {
                    showConfirmDialog();
                });

        AlertView.AlertViewAction dontSaveAction = new AlertView.AlertViewAction(getString(R.string.dont_save), this::goBack, AlertView.AlertViewActionColor.RED);
        String alertTitle = getString(R.string.hold_on);
        String alertMessage = getString(R.string.made_changes_prompt);

        AlertView saveLanguageAlert =
                new AlertView(getContext(), AlertView.AlertViewType.INFO, alertTitle, alertMessage,  saveAction, dontSaveAction);
        saveLanguageAlert.show();
        this.needToWarnUserAboutUnsavedChanges = false;

    }

    /**
     * Continue starts saveLanguageSetting; the red cancel action comes from
     * AlertViewAction.cancelAction and performs no save.
     */
    private void showConfirmDialog() {

        if(getContext() == null)
            return;

        AlertView.AlertViewAction yesAction =
                new AlertView.AlertViewAction(this.getContext().getResources().getString(R.string.continue_text), () -> saveLanguageSetting());

        AlertView.AlertViewAction cancelAction = AlertView.AlertViewAction.cancelAction(getContext());
        cancelAction.setColor(AlertView.AlertViewActionColor.RED);

        String alertTitle = this.getContext().getResources().getString(R.string.confirm);
        String alertMessage = this.getContext().getResources().getString(R.string.will_reload);

        AlertView savedConfirmAlert =
                new AlertView(this.getContext(), AlertView.AlertViewType.INFO, alertTitle, alertMessage,  yesAction, cancelAction);
        savedConfirmAlert.show();
    }

    /**
     * Sends both adapter values in one call. On failure it shows an error and hides the loader. On
     * success it refreshes the user profile before hiding the loader, then shows a success
     * message. When that message completes, it asks TitanMainActivity to reload; any other host
     * activity gets no reload.
     */
    private void saveLanguageSetting() {
        if(adapter == null)
            return;

        showLoadingView();
        boolean legacySetting = adapter.getTranslateContentSetting();
        swipe.android.titanHst.model.TitanLanguage selectedLanguageCode = adapter.getSelectedLanguage();

        ApiCache.hubApi(HubUserApi.class).updateLanguageSetting(legacySetting, selectedLanguageCode, (success, response) -> {
            if(!success) {
                showError(R.string.error);
                hideLoadingView();
            } else {
                UserManager.getInstance().refreshUserProfile(user -> {
                    hideLoadingView();
                    showSuccess(R.string.needs_reload, () -> {
                        if(this.getActivity() instanceof TitanMainActivity) {
                            TitanMainActivity activity = (TitanMainActivity) this.getActivity();
                            activity.userNeedsReload();
                        }
                    });
                });
            }
        });
    }

    @Override
    public int getTitleStringId() {
        return R.string.language_settings;
    }

}
