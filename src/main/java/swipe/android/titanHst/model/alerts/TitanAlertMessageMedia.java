/*
 * Describes the media attached to a chat message: its URL, preview URL, loading status and
 * document type. The type string is lower-cased before TitanDocumentType.fromValue resolves it. A
 * null type, which fails at toLowerCase, or any exception from that lookup is rethrown as
 * TitanObjectCreationException, so no half-built media object escapes.
 */
package swipe.android.titanHst.model.alerts;

import java.io.Serializable;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.model.ChatMessageMedia;
import swipe.android.titanHst.model.TitanDocumentType;

public class TitanAlertMessageMedia extends ChatMessageMedia implements Serializable {
    public final String url;
    public final String status;
    public final String previewUrl;
    public final TitanDocumentType type;

    public TitanAlertMessageMedia(String url, String previewUrl, String status, String type) {
        try {
            this.url = url;
            this.status = status;
            this.previewUrl = previewUrl;
            this.type = TitanDocumentType.fromValue(type.toLowerCase());
        } catch (Exception e) {
            throw new TitanObjectCreationException(TitanAlertMessageMedia.class);
        }
    }

    @Override
    public String getMediaUrl() {
        return url;
    }

    @Override
    public String getMediaPreviewUrl() {
        return previewUrl;
    }

    @Override
    public TitanDocumentType getType() {
        return type;
    }
}
