/*
 * Shows a form for changing the user's first and last name. The adapter holds the input and calls
 * formDataChanged on every edit, which reloads the menu; shouldSaveBeEnabled decides whether save
 * is enabled. saveName sends the trimmed names to the hub user API, and on success
 * refreshUserProfile reloads the profile through UserManager. It then hands the updated user to
 * the listener, or navigates back if there is none. The loading view stays up from the request
 * until the refresh returns or the update fails.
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
import swipe.android.titanHst.adapters.EditNameAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.HubUserApi;
import swipe.android.titanHst.data.UserManager;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.user.TitanUser;

public class EditNameFragment
        extends BaseFragment
        implements EditNameAdapter.EditNameAdapterListener {
    private EditNameAdapter adapter;
    /**
     * Set by the caller. When it is null, the fragment navigates back on its own after a
     * successful save.
     */
    public EditNameListener listener;

    public interface EditNameListener {
        void updatedName(TitanUser updatedUser);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new EditNameAdapter(getActivity(), getUser(),
                this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_basic, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.setAdapter(adapter);

        registerForContextMenu(recyclerView);

        reloadOptionsMenu();

        return view;
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.send_menu, menu);
        menu.findItem(R.id.send_item).setTitle(R.string.save);
        menu.findItem(R.id.send_item).setEnabled(shouldSaveBeEnabled());
    }

    /**
     * Save is enabled only when both inputs exist, at least one differs from the stored name, and
     * neither is blank after trimming. Example: stored "Ann Lee" with inputs "Ann" and "  "
     * differs, but the last name is blank, so save stays off.
     */
    private boolean shouldSaveBeEnabled() {
        boolean saveEnabled = false;

        if (getUser() != null && adapter != null && adapter.getFirstName() != null &&
                adapter.getLastName() != null) {
            // Compares the raw inputs, untrimmed, with the stored names.
            if (!getUser().getFirstName().equals(adapter.getFirstName()) ||
                    !getUser().getLastName().equals(adapter.getLastName())) {
                if (adapter.getFirstName().trim().length() != 0 &&
                        adapter.getLastName().trim().length() != 0) {
                    saveEnabled = true;
                }
            }
        }

        return saveEnabled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.send_item) {
            saveName();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void saveName() {
        if (adapter == null) {
            return;
        }

        // Closes the keyboard and shows the loading view before the request. On success the view
        // is hidden only in the profile refresh callback.
        closeKeyboard();
        showLoadingView();

        HubUserApi userApi = ApiCache.hubApi(HubUserApi.class);
        // Trimming here means surrounding spaces typed in the form are never sent.
        userApi.updateUserName(adapter.getFirstName().trim(), adapter.getLastName().trim(),
                (success, resp) -> {
                    if (!success) {
                        hideLoadingView();
                        this.showError(R.string.problem_updating_profile);
                    } else {
                        refreshUserProfile();
                    }
                });
    }

    private void refreshUserProfile() {
        UserManager userManager = UserManager.getInstance();
        // Refreshing after the update gives the listener the user object as returned by
        // UserManager, not one built locally from the inputs.
        userManager.refreshUserProfile(updatedUser -> {
            hideLoadingView();

            if (listener != null) {
                listener.updatedName(updatedUser);
            } else {
                goBack();
            }
        });
    }

    @Override
    public void formDataChanged() {
        reloadOptionsMenu();
    }

    @Override
    public int getTitleStringId() {
        return R.string.edit_name;
    }


}
