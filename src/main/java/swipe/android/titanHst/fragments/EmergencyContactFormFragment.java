/*
 * Shows an editable emergency contact form in a list and sends it to the server when the save menu
 * item is tapped. The emergencyContact field chooses the mode: null creates a new contact,
 * otherwise the existing one is saved and the title reads as an edit. The adapter holds the form's
 * values and calls back when saving should be allowed or the country code picker is wanted, and
 * the picked code is written back into it.
 */
package swipe.android.titanHst.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.EmergencyContactFormAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.EmergencyContactsApi;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanEmergencyContact;

public class EmergencyContactFormFragment extends BaseFragment implements EmergencyContactFormAdapter.EmergencyContactFormAdapterListener, DialogInterface.OnClickListener {

    /**
     * Must be set on the instance before onCreate runs, because onCreate hands it to the adapter;
     * it is not kept in the arguments.
     */
    public TitanEmergencyContact emergencyContact;
    /**
     * Starts false, so the save item stays disabled until the adapter reports a savable form
     * through shouldSaveBeEnabled.
     */
    private boolean saveEnabled;

    private EmergencyContactFormAdapter adapter;

    public EmergencyContactFormFragment() {
        this.saveEnabled = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new EmergencyContactFormAdapter(getContext(), getCurrentUser(), emergencyContact, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.new_conversation_fragment, container, false);

        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);

        recyclerView.setAdapter(adapter);
        reloadOptionsMenu();

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.save_item) {
            // The mode follows the field passed in, not the adapter's copy: a null field means the
            // contact did not exist before.
            if(emergencyContact == null) {
                createEmergencyContact();
            }
            else {
                saveEmergencyContact();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu.
        if(getCurrentUser() == null) { return; }
        inflater.inflate(R.menu.save_menu, menu);
        // Enabled only while the adapter last reported the form as savable.
        menu.findItem(R.id.save_item).setEnabled(saveEnabled);
    }

    @Override
    public int getTitleStringId() {
        if(emergencyContact != null) {
            return R.string.edit_contact;
        }
        else {
            return R.string.add_contact;
        }
    }

    private void saveEmergencyContact() {
        // The adapter builds the contact from the form; a null result sends nothing and shows no
        // loading view.
        TitanEmergencyContact emergencyContact = adapter.getEmergencyContact();
        if(emergencyContact == null) {return;}
        showLoadingView();

        // The loading view is hidden in the callback whatever the outcome; success leaves the form
        // through goBack, failure keeps it open with a generic error so the user can try again.
        ApiCache.hubApi(EmergencyContactsApi.class).saveEmergencyContact(emergencyContact, (successful, jsonAnswer) -> {
            hideLoadingView();
            if(successful) {
                goBack();
            }
            else {
                showError(R.string.error);
            }
        });
    }

    /**
     * Same flow as saveEmergencyContact, but calls the create endpoint, used when no contact was
     * passed in.
     */
    private void createEmergencyContact() {
        TitanEmergencyContact emergencyContact = adapter.getEmergencyContact();
        if(emergencyContact == null) {return;}
        showLoadingView();

        ApiCache.hubApi(EmergencyContactsApi.class).createEmergencyContact(emergencyContact, (successful, jsonAnswer) -> {
            hideLoadingView();
            if(successful) {
                goBack();
            }
            else {
                showError(R.string.error);
            }
        });
    }

    @Override
    public void shouldSaveBeEnabled(boolean shouldBeEnabled) {
        saveEnabled = shouldBeEnabled;
        // Reloads the menu so inflateMenu applies the new enabled state to the save item.
        reloadOptionsMenu();
    }

    @Override
    public void selectedCountryCodePicker() {
        // The fragment itself is the dialog's click listener, so onClick receives the position of
        // the tapped entry in getDisplayCountryCodes.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getContext().getString(R.string.select_country_code))
        .setItems(adapter.getDisplayCountryCodes(), this)
        .create().show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the index into the list the adapter supplied; tapping the third entry passes 2.
        adapter.setCountryCodeAtIndex(which);
    }
}
