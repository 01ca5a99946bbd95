/*
 * Wraps a chat message attachment as ChatMessageMedia, storing its url, preview url and status as
 * given. The content type string is lowercased and mapped to a TitanDocumentType; the getters
 * return these values through the ChatMessageMedia overrides.
 */
package swipe.android.titanHst.model.tmed;

import java.io.Serializable;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.model.ChatMessageMedia;
import swipe.android.titanHst.model.TitanDocumentType;

public class TitanMedicalRequestMessageMedia extends ChatMessageMedia implements Serializable {

    public final String url;
    public final String status;
    public final String previewUrl;
    public final TitanDocumentType type;

    // region CONSTRUCTOR

    public TitanMedicalRequestMessageMedia(String url, String previewUrl, String status, String contentType) {
        try {
            this.url = url;
            this.status = status;
            this.previewUrl = previewUrl;
            // A null contentType throws NullPointerException at toLowerCase, and the catch turns
            // that into TitanObjectCreationException; the three string fields are stored unchecked
            // and may be null.
            this.type = TitanDocumentType.fromValue(contentType.toLowerCase());
        }
        catch (Exception e) {
            throw new TitanObjectCreationException(TitanMedicalRequestMessageMedia.class);
        }
    }

    // endregion

    // region OVERRIDE METHODS

    @Override
    public String getMediaUrl() {
        return this.url;
    }

    @Override
    public String getMediaPreviewUrl() {
        return this.previewUrl;
    }

    @Override
    public TitanDocumentType getType() {
        return this.type;
    }

    // endregion

}
