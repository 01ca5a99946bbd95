/*
 * Lists the current user's emergency contacts fetched from the server and lets the user add, edit
 * or remove them. The adapter starts with no contacts, is filled when the fetch returns, and calls
 * back into the fragment for edits and removals. Adding or editing opens
 * EmergencyContactFormFragment, with the contact set on it for edits. A removal is confirmed in a
 * dialog and sent to the server, then applied to the list on success or followed by a fresh fetch
 * on failure.
 */
package swipe.android.titanHst.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.EmergencyContactsAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.EmergencyContactsApi;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanEmergencyContact;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.AlertView.AlertViewAction;
import swipe.android.titanHst.views.AlertView.AlertViewActionColor;
import swipe.android.titanHst.views.AlertView.AlertViewType;

public class EmergencyContactsFragment extends BaseFragment implements EmergencyContactsAdapter.EmergencyContactsAdapterListener {

    private EmergencyContactsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created with a null list; the contacts reach it later through updateEmergencyContacts
        // when getEmergencyContacts returns.
        adapter = new EmergencyContactsAdapter(getContext(), getCurrentUser(), null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.new_conversation_fragment, container, false);

        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);
        // Runs each time the view is created, so the list is fetched again whenever the view is
        // rebuilt.
        getEmergencyContacts();
        recyclerView.setAdapter(adapter);
        reloadOptionsMenu();

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.add_person) {
            // A form with no contact set works in create mode.
            goToFragment(new EmergencyContactFormFragment());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu.
        if(getCurrentUser() == null) { return; }
        inflater.inflate(R.menu.add_user_menu, menu);
    }

    @Override
    public int getTitleStringId() {
        return R.string.emergency_contact_info;
    }

    private void getEmergencyContacts() {
        showLoadingView();
        ApiCache.hubApi(EmergencyContactsApi.class).getEmergencyContactsForCurrentUser((successful, jsonAnswer) -> {


            // A failed request or missing body leaves this list empty, and the empty list is still
            // passed to the adapter.
            List<TitanEmergencyContact> emergencyContacts = new ArrayList<>();
            if (successful && jsonAnswer != null) {
                emergencyContacts = parseContacts(jsonAnswer);
            }

            hideLoadingView();
            // The answer may arrive after the view is gone; the result is then dropped and the
            // adapter is left untouched.
            if(getView() != null) {
                // With no adapter yet, one is built from the fetched list and attached to the list
                // view; otherwise the existing adapter receives the list.
                if(adapter == null) {
                    adapter = new EmergencyContactsAdapter(getContext(), getCurrentUser(), emergencyContacts, this);
                    ((RecyclerView) getView().findViewById(R.id.recycler_view)).setAdapter(adapter);
                }
                else {
                    adapter.updateEmergencyContacts(emergencyContacts);
                }
            }
        });
    }

    private List<TitanEmergencyContact> parseContacts(JSONObject data) {
        // Expects an object with an emergencyContacts array; if the key is missing or not an
        // array, the result is an empty list.
        JSONArray contacts = data.optJSONArray("emergencyContacts");

        if (contacts == null) { return new ArrayList<>(); }

        List<TitanEmergencyContact> emergencyContacts = new ArrayList<>();

        // Each element is parsed on its own: an element that is not an object, or that the
        // TitanEmergencyContact constructor rejects, is logged and skipped, so three entries with
        // one bad entry give a list of two.
        for (int i = 0; i < contacts.length(); i++) {
            try {
                JSONObject jsonObject = contacts.getJSONObject(i);
                TitanEmergencyContact emergencyContact = new TitanEmergencyContact(jsonObject);
                emergencyContacts.add(emergencyContact);
            } catch (Exception e) {
                System.out.println("Error parsing emergency contact: " + e.getMessage());
            }

        }

        return emergencyContacts;
    }

    @Override
    public void removeEmergencyContact(TitanEmergencyContact emergencyContact) {
        // Nothing is deleted until the user confirms in the dialog.
        showEmergencyContactConfirmation(emergencyContact);
    }

    private void showEmergencyContactConfirmation(TitanEmergencyContact emergencyContact) {
        // Without an attached activity no dialog can be built, so the request is ignored.
        if(getActivity() == null) { return; }

        Resources resources = getActivity().getResources();
        String alertViewTitle = resources.getString(R.string.confirm);
        String alertViewMessage = getString(R.string.are_you_sure_you_want_to_remove_emergency_contact);

        AlertViewAction cancelAction = new AlertViewAction(resources.getString(R.string.cancel), null);

        // Only the red remove action starts the server delete.
        AlertViewAction confirmAction = new AlertViewAction(resources.getString(R.string.remove), () -> {
            deleteEmergencyContact(emergencyContact);
        }, AlertViewActionColor.RED);

        AlertView alertView = new AlertView(getActivity(), AlertViewType.INFO, alertViewTitle, alertViewMessage, confirmAction, cancelAction);
        alertView.show();
    }

    private void deleteEmergencyContact(TitanEmergencyContact emergencyContact) {
        showLoadingView();
        ApiCache.hubApi(EmergencyContactsApi.class).deleteEmergencyContact(emergencyContact,  (successful, jsonAnswer) -> {
            hideLoadingView();
            if(successful) {
               if(adapter != null) {
                   // On success the contact is removed from the list locally, without a new fetch.
                   adapter.removeEmergencyContact(emergencyContact);
               }
            }
            else {
                showError(R.string.unable_to_delete_emergency_contact);
                // After a failed delete the list is fetched again so it matches the server.
                getEmergencyContacts();
            }
        });
    }

    @Override
    public void editEmergencyContact(TitanEmergencyContact emergencyContact) {
        EmergencyContactFormFragment emergencyContactFormFragment = new EmergencyContactFormFragment();
        // Set before navigation so the form's onCreate sees it and opens in edit mode.
        emergencyContactFormFragment.emergencyContact = emergencyContact;
        goToFragment(emergencyContactFormFragment);
    }
}
