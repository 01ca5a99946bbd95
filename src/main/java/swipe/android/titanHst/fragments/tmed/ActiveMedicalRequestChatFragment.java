/*
 * Chat screen for a medical request that is still active, built on MedicalRequestChatFragment with
 * a coordinator and an end listener supplied by newInstance. Each resume asks the coordinator
 * whether the request's org unit still has an active request, and tells the end listener when it
 * does not. Its menu drops the location item and keeps the video item.
 */
package swipe.android.titanHst.fragments.tmed;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import swipe.android.titanHst.R;
import swipe.android.titanHst.data.MedicalRequestCoordinator;
import swipe.android.titanHst.model.tmed.TitanMedicalRequest;

public class ActiveMedicalRequestChatFragment extends MedicalRequestChatFragment {
    private MedicalRequestCoordinator medicalRequestCoordinator;
    private MedicalRequestEndListener endListener;

    public static ActiveMedicalRequestChatFragment newInstance(TitanMedicalRequest medicalRequest, MedicalRequestCoordinator medicalRequestCoordinator, MedicalRequestEndListener endListener) {
        ActiveMedicalRequestChatFragment fragment = new ActiveMedicalRequestChatFragment();
        // The request, coordinator and listener are set on fields rather than in the arguments
        // Bundle, so after recreation the coordinator is null and onResume skips its check.
        fragment.medicalRequest = medicalRequest;
        fragment.medicalRequestCoordinator = medicalRequestCoordinator;
        fragment.endListener = endListener;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Clearing the coordinator makes any later onResume return before the active check.
        medicalRequestCoordinator = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (medicalRequestCoordinator == null) return;

        // The check is per org unit, so the end is reported when the coordinator no longer has any
        // active request for that unit.
        if (!medicalRequestCoordinator.hasActiveMedicalRequest(medicalRequest.getOrgUnit())) {
            endListener.medicalRequestEnded(medicalRequest);
        }
    }

    @Override
    public boolean shouldGoBackToRoot() {
        return !medicalRequest.isActive();
    }

    @Override
    public void inflateMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.tmed_chat_menu, menu);
        //hide location for active
        menu.removeItem(R.id.location);
        videoMenu = menu.findItem(R.id.video);
    }
}
