/*
 * Abstract description of the media in a chat message: its document type, full media URL and
 * preview URL, all supplied by subclasses.
 */
package swipe.android.titanHst.model;

import java.io.Serializable;

public abstract class ChatMessageMedia implements Serializable {
    public abstract TitanDocumentType getType();

    public abstract String getMediaUrl();

    public abstract String getMediaPreviewUrl();
}
