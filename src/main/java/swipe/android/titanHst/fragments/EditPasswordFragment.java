/*
 * Shows a form for changing the user's password. The adapter calls formDataChanged on edits, which
 * reloads the menu, and the save item is enabled according to adapter.canPasswordBeSaved. Pressing
 * save runs tryToSavePassword, which checks the inputs locally in a fixed order and shows the
 * first matching error. Only when every check passes does savePassword send the current and new
 * password to the hub user API and tell the listener about a success.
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
import swipe.android.titanHst.adapters.EditPasswordAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.HubUserApi;
import swipe.android.titanHst.fragments.base.BaseFragment;

public class EditPasswordFragment
        extends BaseFragment
        implements EditPasswordAdapter.EditPasswordAdapterListener {
    public interface EditPasswordListener {
        void updatedPassword();
    }

    private EditPasswordAdapter adapter;
    /**
     * Told only after the server accepts the change. On failure an error is shown and the listener
     * is not called.
     */
    public EditPasswordListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new EditPasswordAdapter(getActivity(), getUser(), this);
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

        // Without an adapter, the item is still added but stays disabled.
        if (adapter != null) {
            menu.findItem(R.id.send_item).setEnabled(adapter.canPasswordBeSaved());
        } else {
            menu.findItem(R.id.send_item).setEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.send_item) {
            tryToSavePassword();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void tryToSavePassword() {
        if (adapter == null) {
            // An absent adapter gives the same generic error as missing input.
            showError(getString(R.string.unable_to_save_password));
            return;
        }

        String currentPassword = adapter.getCurrentPassword();
        String newPassword = adapter.getNewPassword();
        String confirmNew = adapter.getConfirmNewPassword();

        // The null check must come first, so the length and equals calls below never run on null.
        // Example: new "abc12345" (8 characters) with confirmation "abc1234" passes the length
        // check and fails the match check.
        if (currentPassword == null || newPassword == null || confirmNew == null) {
            showError(getString(R.string.unable_to_save_password));
        } else if (newPassword.length() < 8 || newPassword.length() > 255) {
            showError(getString(R.string.password_too_short));
        } else if (!newPassword.equals(confirmNew)) {
            showError(getString(R.string.new_passwords_must_match));
        } else if (newPassword.equals(currentPassword)) {
            showError(getString(R.string.new_password_must_differ_from_current));
        } else {
            savePassword();
        }
    }

    private void savePassword() {
        if (adapter == null) {
            return;
        }

        // Reads the values from the adapter again; savePassword is called only synchronously from
        // tryToSavePassword, so they are the ones just validated.
        String currentPassword = adapter.getCurrentPassword();
        String newPassword = adapter.getNewPassword();
        closeKeyboard();
        showLoadingView();

        HubUserApi userApi = ApiCache.hubApi(HubUserApi.class);
        userApi.updatePassword(currentPassword, newPassword,
                (updatePasswordSuccessful, resp) -> {
                    // The loading view is hidden before either outcome is handled.
                    hideLoadingView();

                    if (!updatePasswordSuccessful) {
                        showError(R.string.password_update_failed);
                    } else if (listener != null) {
                        listener.updatedPassword();
                    }
                });
    }

    @Override
    public void formDataChanged() {
        reloadOptionsMenu();
    }

    @Override
    public int getTitleStringId() {
        return R.string.edit_password;
    }
}
