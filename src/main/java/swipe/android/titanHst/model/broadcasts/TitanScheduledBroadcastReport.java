/*
 * Wraps a list of scheduled broadcasts that can be read as a copy, extended and edited in place.
 * The list passed in is kept by reference, so appends and replacements also change the caller's
 * list.
 */
package swipe.android.titanHst.model.broadcasts;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.model.tmed.TitanMedicalRequestReport;

public class TitanScheduledBroadcastReport implements Serializable {

    private List<TitanBroadcastMessage> broadcastMessages;

    public TitanScheduledBroadcastReport(List<TitanBroadcastMessage> broadcastMessages) {

        try {
            this.broadcastMessages = broadcastMessages;
        } catch (Exception e) {
            throw new TitanObjectCreationException(TitanMedicalRequestReport.class);
        }

    }

    public List<TitanBroadcastMessage> getScheduledBroadcasts() {
        return new ArrayList<>(broadcastMessages);
    }

    public void addWaitingRequests(List<TitanBroadcastMessage> broadcastMessages) {
        this.broadcastMessages.addAll(broadcastMessages);
    }

    /**
     * Replaces the element at indexInList. An index outside 0 to size-1 throws
     * IndexOutOfBoundsException.
     */
    public void updateBroadcastMessage(int indexInList, TitanBroadcastMessage updatedMessage) {

        this.broadcastMessages.set(indexInList, updatedMessage);
    }
}
