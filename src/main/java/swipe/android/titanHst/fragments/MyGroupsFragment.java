/*
 * Lists the current user's groups in one vertical list, using items taken from the user group
 * store of the hosting MainActivity.
 */
package swipe.android.titanHst.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.adapters.MyGroupsAdapter;
import swipe.android.titanHst.data.UserGroupStore;
import swipe.android.titanHst.fragments.base.BaseFragment;

public class MyGroupsFragment extends BaseFragment {

    //region Vars

    private MyGroupsAdapter adapter;

    //endregion Vars

    //region Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Casts without a check, so a MainActivity host is required. The store's items are handed
        // to the adapter once, when the fragment is created, not each time the view is rebuilt.
        UserGroupStore userGroupStore = ((MainActivity) getActivity()).getDataStore().getUserGroupStore();
        this.adapter = new MyGroupsAdapter(getContext(), getCurrentUser(), userGroupStore.getItems());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_basic, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(this.adapter);

        return view;
    }

    //endregion Lifecycle

    @Override
    public int getTitleStringId() {
        return R.string.my_groups;
    }

}
