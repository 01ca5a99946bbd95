/*
 * Callback contract for being told that a medical request ended.
 */
package swipe.android.titanHst.fragments.tmed;

import swipe.android.titanHst.model.tmed.TitanMedicalRequest;

public interface MedicalRequestEndListener {
    void medicalRequestEnded(TitanMedicalRequest medicalRequest);
}
