/*
 * Lets the user choose a document's recipients, a map from org units to sets of roles, in a list
 * driven by DocumentRecipientsAdapter, and hands the final choice back through
 * DocumentRecipientsSelection when Done is tapped. onCreate gives the adapter a copy of the map
 * passed to newInstance. Each change the adapter reports through recipientsChanged reloads the
 * options menu, so Done is enabled only while the adapter has recipients. setSelectionListener
 * must be called before Done is tapped; without a listener the choice is dropped and the screen
 * simply goes back.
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
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.DocumentRecipientsAdapter;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanRole;

public class DocumentRecipientsFragment extends BaseFragment implements DocumentRecipientsAdapter.DocumentRecipientsListener {
	
	private HashMap<TitanOrgUnit, Set<TitanRole>> selectedRecipients;
	private DocumentRecipientsSelection selectionListener;
	private DocumentRecipientsAdapter adapter;
	
	public static DocumentRecipientsFragment newInstance(HashMap<TitanOrgUnit, Set<TitanRole>> recipients) {
		Bundle args = new Bundle();
		DocumentRecipientsFragment fragment = new DocumentRecipientsFragment();
		fragment.setArguments(args);
		// The map is stored in a field, not in the Bundle, so a fragment recreated by the system
		// has it null and onCreate starts from an empty selection.
		fragment.selectedRecipients = recipients;
		return fragment;
	}
	
	@Override
	public int getTitleStringId() {
		return R.string.select_recipients;
	}
	
	@Override
	public void inflateMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.done_menu, menu);
		// The adapter is null before onCreate builds it and after onDestroy clears it; Done stays
		// disabled then.
		if (adapter == null) {
			menu.findItem(R.id.done_item).setEnabled(false);
		} else {
			menu.findItem(R.id.done_item).setEnabled(adapter.hasRecipients());
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// HashMap.clone is shallow: adding or removing org units does not touch the caller's map,
		// but the Set values are the same objects the caller holds.
		HashMap<TitanOrgUnit, Set<TitanRole>> localCopyOfRecipients = selectedRecipients == null
				? new HashMap<TitanOrgUnit, Set<TitanRole>>()
				: (HashMap<TitanOrgUnit, Set<TitanRole>>) selectedRecipients.clone();
		
		adapter = new DocumentRecipientsAdapter(getUser(), this, localCopyOfRecipients);
		// Runs inflateMenu again now that the adapter exists, so Done reflects the initial
		// selection.
		reloadOptionsMenu();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_basic, container, false);
		
		RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setAdapter(adapter);
		// The cast assumes the animator is a SimpleItemAnimator, as the default one is; disabling
		// change animations stops rows cross-fading on each update.
		if (recyclerView.getItemAnimator() != null) {
			((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
		}
		
		return rootView;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.done_item) {
			if (selectionListener != null && adapter != null) {
				// Sends the adapter's current recipients, not the map given to newInstance.
				selectionListener.documentRecipientsSelected(adapter.getRecipients());
			}
			// Goes back even when no listener is set.
			goBack();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onDestroy() {
		adapter = null;
		selectionListener = null;
		super.onDestroy();
	}
	
	@Override
	public void recipientsChanged() {
		reloadOptionsMenu();
	}
	
	public void setSelectionListener(DocumentRecipientsSelection selectionListener) {
		this.selectionListener = selectionListener;
	}
	
	/**
	 * Implemented by whoever opens this screen to receive the chosen org units and their roles.
	 */
	public interface DocumentRecipientsSelection {
		void documentRecipientsSelected(Map<TitanOrgUnit, Set<TitanRole>> recipients);
	}
}
