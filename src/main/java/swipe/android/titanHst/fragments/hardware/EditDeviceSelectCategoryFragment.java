/*
 * Shows device categories from a TitanDeviceStore in a searchable list and reports the tapped one
 * to an EditDeviceSelectCategoryListener before going back. The adapter starts from the store's
 * current categories, and loaded() replaces them and hides the loading view when the store's load
 * completes. Each change in the search text filters the adapter by name. The add menu item opens
 * AddDeviceCategoryDialog, whose submitAction adds the category and then reloads the list through
 * the same loaded() path.
 */
package swipe.android.titanHst.fragments.hardware;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.hardware.SelectDeviceCategoryAdapter;
import swipe.android.titanHst.data.TitanDeviceStore;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.hardware.TitanDeviceCategory;
import swipe.android.titanHst.views.dialogs.AddDeviceCategoryDialog;

public class EditDeviceSelectCategoryFragment extends BaseFragment implements SearchView.OnQueryTextListener,
        SelectDeviceCategoryAdapter.SelectCategoryAdapterListener, TitanDeviceStore.AssetCategoriesLoadedCompletion, AddDeviceCategoryDialog.AddDeviceCategoryListener {

    private static final String TAG = "EditDeviceSelectCategoryFragment";
    private SelectDeviceCategoryAdapter categoryAdapter;
    private EditDeviceSelectCategoryListener listener;
    private RecyclerView recyclerView;
    private TitanDeviceStore deviceStore;

    /**
     * The store and listener are held only in fields; no arguments bundle is set.
     */
    public static EditDeviceSelectCategoryFragment newInstance(final TitanDeviceStore deviceStore, final EditDeviceSelectCategoryListener listener) {
        final EditDeviceSelectCategoryFragment fragment = new EditDeviceSelectCategoryFragment();
        fragment.listener = listener;
        fragment.deviceStore = deviceStore;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loading view stays up until loaded() runs. Meanwhile the adapter is seeded with the
        // categories the store already holds and is updated in loaded().
        showLoadingView();
        deviceStore.loadAssetCategoriesForDisplay(this);
        this.categoryAdapter = new SelectDeviceCategoryAdapter(getContext(), getCurrentUser(), deviceStore.getDeviceCategories(), this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_search_and_list_users, container, false);

        this.recyclerView = view.findViewById(R.id.recycler_view);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter is created in onCreate; if it is somehow null, the list is left without an
        // adapter.
        if (this.categoryAdapter != null) {
            setRecyclerViewAdapter(this.categoryAdapter);
        }

        final SearchView searchView =  view.findViewById(R.id.searchView);
        // Full width and expanded when shown. Focus is then cleared after setIconified(false), so
        // the field starts unfocused.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);
        searchView.setQueryHint(getStringResource(R.string.search_categories));
        searchView.setOnQueryTextListener(this);
        searchView.clearFocus();

        return view;
    }

    @Override
    public void onDestroy() {
        // Dropping the listener turns any later categorySelected into a no-op, and a null
        // recyclerView makes setRecyclerViewAdapter skip its work.
        this.listener = null;
        this.recyclerView = null;
        super.onDestroy();
    }

    private void setRecyclerViewAdapter(RecyclerView.Adapter<?> adapter) {
        if (this.recyclerView != null) {
            this.recyclerView.setAdapter(adapter);
        }
    }

    private String getStringResource(int id) {
        // Returns an empty string when detached, so the title and search hint fall back to empty
        // text.
        if (this.getContext() == null) return "";
        return this.getContext().getResources().getString(id);
    }

    @Nullable
    @Override
    public String getTitleString() {
        return getStringResource(R.string.select_category);
    }
    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.add_menu, menu);
        final MenuItem item = menu.findItem(R.id.add_item);
        if (item != null) {
            item.setTitle(R.string.add_category);
        }
    }
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.add_item) {
            addCategory();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView; filtering already happens on
        // each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (this.categoryAdapter != null) {
            this.categoryAdapter.setNameFilter(newText);
        }
        return false;
    }

    @Override
    public void categorySelected(final TitanDeviceCategory category) {
        // The choice is reported and the fragment goes back only when a listener is set; otherwise
        // the tap has no effect.
        if (this.listener != null) {
            this.listener.categorySelected(category);
            goBack();
        }
    }

    @Override
    public void loaded(List<TitanDeviceCategory> categories) {
        hideLoadingView();
        categoryAdapter.updateCategories(categories);
    }

    @Override
    public void submitAction(String categoryName) {
        showLoadingView();
        // The first loading view is hidden when the add result arrives. On success a second
        // loading view covers the reload, while a failure only shows an error.
        deviceStore.addAssetCategory(categoryName, success -> {
            hideLoadingView();
            if (success) {
                showSuccess(R.string.category_added);
                showLoadingView();
                deviceStore.loadAssetCategoriesForDisplay(this);
            } else {
                showError(R.string.category_not_added);
            }
        });
    }

    private void addCategory() {
        AddDeviceCategoryDialog.newDialog(getContext(), this).show();
    }
    public interface EditDeviceSelectCategoryListener {
        void categorySelected(@NonNull TitanDeviceCategory category);
    }
}
