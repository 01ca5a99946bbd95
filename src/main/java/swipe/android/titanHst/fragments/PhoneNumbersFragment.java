/*
 * Shows the current user's phone numbers in a list and opens PhoneNumberFormFragment for adding or
 * editing. Deletion is confirmed first, then sent, and the profile is reloaded. Refreshed users
 * arrive from the form's callback, from a finished deletion or from userUpdated; each one is
 * pushed into the adapter and passed on to this fragment's own listener. The adapter is cleared in
 * onDestroy, and the null checks before each use let late callbacks skip it.
 */
package swipe.android.titanHst.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.PhoneNumbersAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.PhoneNumbersApi;
import swipe.android.titanHst.data.UserManager;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanPhoneNumber;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.views.AlertView;

public class PhoneNumbersFragment extends BaseFragment implements PhoneNumbersAdapter.PhoneNumbersListener, PhoneNumberFormFragment.PhoneNumbersFormFragmentListener{
    private PhoneNumbersAdapter adapter;
    /**
     * Receives each refreshed user this fragment sees, so the parent can update its own display.
     */
    public PhoneNumbersFragmentListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is built from the current user once the base fragment has been created.
        adapter = new PhoneNumbersAdapter(getContext(), getCurrentUser(), this);
    }

    @Override
    public void onDestroy() {
        // Delete and form callbacks can finish after destruction; clearing the adapter makes their
        // null checks skip it.
        adapter = null;
        super.onDestroy();
    }

    @Override
    public void userUpdated(TitanUser user) {
        super.userUpdated(user);

        if(adapter != null){
            adapter.updateUser(user);
        }

        if(listener != null){
            listener.updatedPhones(user);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = (inflater.inflate(R.layout.fragment_basic, container, false));

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager((getActivity())));

        recyclerView.setAdapter(adapter);

        registerForContextMenu(recyclerView);

        return view;
    }

    //Adds phone
    @Override
    public void selectedAddPhoneNumber() {
        // A null number opens the form in add mode. Registering this fragment as the form's
        // listener sends newly added numbers back through updatedPhones.
        PhoneNumberFormFragment frag = PhoneNumberFormFragment.newInstance(null, getCurrentUser());
        frag.listener = this;
        goToFragment(frag);
    }

    //Deletes Phone
    @Override
    public void selectedDeletePhoneNumber(TitanPhoneNumber number) {

        // The confirmation alert needs a context, so a detached fragment does nothing.
        if(getContext()==null) {
            return;
        }

        // The delete request runs only when the red confirm action is chosen; cancel leaves
        // everything unchanged.
        AlertView.AlertViewAction confirmAction = new AlertView.AlertViewAction(getString(R.string.delete), () -> PhoneNumbersFragment.this.deletePhoneNumber(number), AlertView.AlertViewActionColor.RED);
        AlertView.AlertViewAction cancelAction = AlertView.AlertViewAction.cancelAction(getContext());

        String countryCode = "+" + number.countryCode;
        String phoneNumber = number.number;
        String phoneNumberDisplay = countryCode + " " + phoneNumber;

        String message = getString(R.string.confirm_delete_phone_prompt, phoneNumberDisplay);

        new AlertView(getContext(), AlertView.AlertViewType.INFO, null, message, confirmAction, cancelAction).show();
    }

    private void deletePhoneNumber(TitanPhoneNumber number) {
        showLoadingView();

        PhoneNumbersApi apiService = ApiCache.hubApi(PhoneNumbersApi.class);


        // On success the profile is reloaded before the list is updated, so the adapter shows the
        // server's list rather than removing the row locally.
        apiService.deletePhoneNumber(number.id, (boolean success, JSONObject response) -> {
            if(success){
                UserManager.getInstance().refreshUserProfile((TitanUser user) -> {
                    hideLoadingView();
                    if(adapter != null){
                        adapter.updateUser(user);
                    }
                    if(listener != null){
                        listener.updatedPhones(user);
                    }
                    showSuccess(R.string.phone_delete_success);
                });
            } else {
                hideLoadingView();
                showError(R.string.phone_delete_failure);
            }
        });
    }

    /**
     * Called by the form fragment after an add; it refreshes the list and passes the user upward.
     */
    @Override
    public void updatedPhones(TitanUser user) {
        if(adapter != null){
            adapter.updateUser(user);
        }
        if(listener != null){
            listener.updatedPhones(user);
        }
    }

    //Edits phone
    @Override
    public void selectedEditPhoneNumber(TitanPhoneNumber currentNumber) {
        // Passing the existing number opens the form in edit mode, with this fragment as its
        // listener.
        PhoneNumberFormFragment frag = PhoneNumberFormFragment.newInstance(currentNumber, getCurrentUser());
        frag.listener = this;
        goToFragment(frag);
    }


    @Override
    public int getTitleStringId(){
        return R.string.phone_numbers;
    }

    public interface PhoneNumbersFragmentListener {
        void updatedPhones(TitanUser user);
    }
}
