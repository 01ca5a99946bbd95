/*
 * A comment on a status response that keeps its request, so the status in its metadata can be
 * resolved against the request's org unit.
 */
package swipe.android.titanHst.model.populationstatus;

import org.json.JSONObject;

import swipe.android.titanHst.model.TitanComment;

public class TitanPopulationStatusResponseComment extends TitanComment {

    
    private TitanPopulationStatusRequest statusRequest;

    public TitanPopulationStatusResponseComment(JSONObject jsonObject, TitanPopulationStatusRequest statusRequest) {
        super(jsonObject);
        this.statusRequest = statusRequest;
    }

    /**
     * Any failure, such as a null request or an unknown status value, gives null instead of an
     * exception.
     */
    public TitanPopulationStatus getStatus() {
        try {
            final String value = this.metadataValue("status");
            return TitanPopulationStatus.fromValue(value, this.statusRequest.orgUnit);
        } catch (Exception ex) {
            return null;
        }
    }
}
