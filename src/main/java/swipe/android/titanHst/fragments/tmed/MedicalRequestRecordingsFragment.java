/*
 * Lists the recording files of one medical request and plays the chosen one. newInstance stores
 * the request; onCreate builds a MedicalRecordingsListAdapter from it with this fragment as
 * listener; onCreateView binds that adapter to a vertical RecyclerView with dividers; and a row
 * selection starts ExoPlayerActivity with the file's url.
 */
package swipe.android.titanHst.fragments.tmed;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.ExoPlayerActivity;
import swipe.android.titanHst.adapters.tmed.MedicalRecordingsListAdapter;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.tmed.TitanMedicalRequest;
import swipe.android.titanHst.model.tmed.TitanMedicalRequestFile;

public class MedicalRequestRecordingsFragment extends BaseFragment implements MedicalRecordingsListAdapter.MedicalRecordingsListAdapterListener {

    private MedicalRecordingsListAdapter adapter;
    /**
     * Set only by newInstance, and needed before onCreate, which hands it to the adapter.
     */
    private TitanMedicalRequest medicalRequest;

    public static MedicalRequestRecordingsFragment newInstance(TitanMedicalRequest medicalRequest) {
        MedicalRequestRecordingsFragment fragment = new MedicalRequestRecordingsFragment();
        fragment.medicalRequest = medicalRequest;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once per fragment instance, so each new view in onCreateView reattaches the same
        // adapter and its items.
        this.adapter = new MedicalRecordingsListAdapter(getContext(), medicalRequest, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain a RecyclerView with id recycler_view.
        View v = inflater.inflate(R.layout.fragment_basic, container, false);

        RecyclerView recyclerView = v.findViewById(R.id.recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Rows are stacked vertically, and the divider matches that orientation.
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        return v;
    }

    @Override
    public void onRecordingSelected(TitanMedicalRequestFile file) {
        Intent intent = new Intent(getActivity(), ExoPlayerActivity.class);
        intent.putExtra("VIDEO_URL_ARGUMENT", file.getUrl());
        startActivity(intent);
    }

    @Override
    public int getTitleStringId() {
        return R.string.recordings;
    }
}
