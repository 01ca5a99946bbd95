/*
 * Parses one file attached to a medical request from JSON, requiring an id, a timestamp string
 * turned into a Date by TitanUtils.extractDate, a url and a mediaId. Only the url and timestamp
 * are exposed through getters.
 */
package swipe.android.titanHst.model.tmed;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.utils.TitanUtils;

public class TitanMedicalRequestFile implements Serializable {
    // region ATTRIBUTES

    private String id;
    private Date timestamp;
    private String url;
    private String mediaId;
    // endregion

    // region CONSTRUCTOR

    public TitanMedicalRequestFile(JSONObject jsonObject) {
        // Any missing field or unparsable timestamp prints the stack trace and raises
        // TitanObjectCreationException, which TitanMedicalRequest then turns into its own creation
        // failure.
        try {
            this.id = jsonObject.getString("id");
            this.timestamp = TitanUtils.extractDate(jsonObject.getString("timestamp"));
            this.url = jsonObject.getString("url");
            this.mediaId = jsonObject.getString("mediaId");
        } catch (Exception e) {
            e.printStackTrace();
            throw new TitanObjectCreationException(TitanMedicalRequestFile.class);
        }
    }

    // endregion

    // region GETTERS

    public String getUrl() {
        return this.url;
    }

    public Date getTimestamp() {
        return this.timestamp;
    }

    // endregion
}
