/*
 * Lets a chat screen ask its owner whether a medical request is still active and get a refreshed
 * copy through MedicalRequestCheckCompletion.
 */
package swipe.android.titanHst.fragments.tmed;

import swipe.android.titanHst.model.tmed.TitanMedicalRequest;

public interface ActiveMedicalRequestChecker {

    interface MedicalRequestCheckCompletion {
        void medicalRequestUpdated(TitanMedicalRequest medicalRequest);
    }

    boolean medicalRequestStillActive(TitanMedicalRequest medicalRequest);
    void refreshMedicalRequest(TitanMedicalRequest medicalRequest, MedicalRequestCheckCompletion completion);
}
