/*
 * Adds nothing to TitanComment; JSON parsing is fully delegated to the superclass.
 */
package swipe.android.titanHst.model.broadcasts;

import org.json.JSONObject;

import swipe.android.titanHst.model.TitanComment;

public class TitanBroadcastComment extends TitanComment {
    public TitanBroadcastComment(JSONObject json) {
        super(json);
    }
}
