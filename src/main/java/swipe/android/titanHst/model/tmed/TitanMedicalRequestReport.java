/*
 * Groups medical requests into waiting, treating and discharged lists passed in by the caller. The
 * getters return new copies so callers can change them without touching the report, while the add
 * methods append to the stored lists, so those lists must be mutable.
 */
package swipe.android.titanHst.model.tmed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;

public class TitanMedicalRequestReport implements Serializable {
    private List<TitanMedicalRequest> waitingRequests;
    private List<TitanMedicalRequest> treatingRequests;
    private List<TitanMedicalRequest> dischargedRequests;

    /**
     * The three lists are stored by reference, not copied, so later changes to them by the caller
     * also show in the report.
     */
    public TitanMedicalRequestReport(List<TitanMedicalRequest> waitingRequests, List<TitanMedicalRequest> treatingRequests, List<TitanMedicalRequest> dischargedRequests) {
        try {
            this.waitingRequests = waitingRequests;
            this.treatingRequests = treatingRequests;
            this.dischargedRequests = dischargedRequests;
        }
        catch (Exception e) {
            throw new TitanObjectCreationException(TitanMedicalRequestReport.class);
        }
    }

    /**
     * Copying a null list throws NullPointerException, so each list passed to the constructor must
     * not be null.
     */
    public List<TitanMedicalRequest> getWaitingRequests() {
        return new ArrayList<>(this.waitingRequests);
    }

    public List<TitanMedicalRequest> getTreatingRequests() {
        return new ArrayList<>(this.treatingRequests);
    }

    public List<TitanMedicalRequest> getDischargedRequests() {
        return new ArrayList<>(this.dischargedRequests);
    }

    /**
     * Appends into the list given to the constructor; an unmodifiable list such as one from
     * Collections.emptyList throws UnsupportedOperationException here.
     */
    public void addWaitingRequests(List<TitanMedicalRequest> waitingRequests) {
        this.waitingRequests.addAll(waitingRequests);
    }

    public void addTreatingRequests(List<TitanMedicalRequest> treatingRequests) {
        this.treatingRequests.addAll(treatingRequests);
    }

    public void addDischargedRequests(List<TitanMedicalRequest> dischargedRequests) { this.dischargedRequests.addAll(dischargedRequests); }
}
