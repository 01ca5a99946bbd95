/*
 * Shows a form for changing a document's title and roles and submits the change. newInstance packs
 * the document into the fragment arguments, and onCreate reads it back and builds the adapter that
 * holds the form input. The adapter calls formUpdated on each edit, which reloads the options menu
 * so inflateMenu can enable submit only when the title is not blank, at least one role is selected
 * and no request is running. Pressing submit runs editDocument, which sets isUploading, sends the
 * update through the API for the document's org unit core, and on reply notifies the listener,
 * navigates back and shows a message, then clears isUploading.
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

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.EditDocumentAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.DocumentsApi;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanDocument;
import swipe.android.titanHst.model.TitanOrgUnit;

public class EditDocumentFragment
        extends BaseFragment
        implements EditDocumentAdapter.EditDocumentAdapterListener {
    /**
     * Bundle key under which newInstance stores the document and onCreate reads it back.
     */
    public static final String DOCUMENT_ARGUMENT = "DOCUMENT_ARGUMENT";

    private TitanDocument document;
    private EditDocumentAdapter adapter;
    private EditDocumentListener listener;
    /**
     * True from the moment submit is pressed until the update reply arrives; while it is set,
     * inflateMenu keeps submit disabled so a second tap cannot send the same update twice.
     */
    private boolean isUploading = false;


    public static EditDocumentFragment newInstance(TitanDocument document) {
        Bundle args = new Bundle();
        // putSerializable means the document travels as a Serializable copy inside the arguments
        // Bundle.
        args.putSerializable(DOCUMENT_ARGUMENT, document);

        EditDocumentFragment fragment = new EditDocumentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Relies on the arguments set by newInstance; a fragment created another way has null
        // arguments and fails here.
        document = (TitanDocument) getArguments().getSerializable(DOCUMENT_ARGUMENT);
        adapter = new EditDocumentAdapter(getActivity(), getUser(), document,
                this);

        reloadOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_basic, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onDestroy() {
        // With the adapter cleared, inflateMenu and editDocument return early if they are called
        // after destruction, and the listener is no longer notified.
        adapter = null;
        listener = null;
        super.onDestroy();
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        if (adapter == null) {
            return;
        }

        inflater.inflate(R.menu.send_menu, menu);
        menu.findItem(R.id.send_item).setTitle(R.string.submit);

        // Example: with title "Report" and no roles, or title "   " and one role, submit stays
        // disabled; "Report" with one role enables it.
        if (isUploading) {
            menu.findItem(R.id.send_item).setEnabled(false);
        } else {
            // StringUtils.isBlank treats null, "" and a title made only of spaces as no title, so
            // none of them enables submit.
            if (StringUtils.isBlank(adapter.getTitleInput()) ||
                    adapter.getSelectedRoles().isEmpty()) {
                menu.findItem(R.id.send_item).setEnabled(false);
            } else {
                menu.findItem(R.id.send_item).setEnabled(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.send_item) {
            editDocument();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void editDocument() {
        if (adapter == null) {
            return;
        }

        // The document's org unit must be set, because its core picks which API instance receives
        // the update.
        TitanOrgUnit orgUnit = document.orgUnit;
        String title = adapter.getTitleInput();
        // Copies the selected roles into a new list, so later edits to the form do not change the
        // list sent with the request.
        ArrayList roles = new ArrayList<>(adapter.getSelectedRoles());
        DocumentsApi documentsApi = ApiCache.coreApi(orgUnit.core,
                DocumentsApi.class);

        // disable the submit item while the request is running
        isUploading = true;
        reloadOptionsMenu();

        documentsApi.updateDocument(document, title, roles,
                (success, resp) -> {
            hideLoadingView();

            if (success) {
                // tell the listener that we successfully edited the document
                if (listener != null) {
                    listener.finishedEditingDocument();
                }

                goBack();

                showSuccess(R.string.edit_document_success);
            } else {
                showFailure();
            }

            // Reset after both success and failure, so after a failed request submit is enabled
            // again if the form is still valid.
            isUploading = false;
            reloadOptionsMenu();
        });
    }

    private void showFailure() {
        showError(R.string.edit_document_failure);
    }

    @Override
    public void formUpdated() {
        reloadOptionsMenu();
    }

    public void setListener(EditDocumentListener listener) {
        this.listener = listener;
    }

    @Override
    public int getTitleStringId() {
        return R.string.edit_document;
    }

    public interface EditDocumentListener {
        void finishedEditingDocument();
    }
}
