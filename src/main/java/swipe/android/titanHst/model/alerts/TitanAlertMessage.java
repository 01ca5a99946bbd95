/*
 * Represents one chat message in an alert conversation, built either from a server JSON object or
 * locally for a message the user is sending. Both paths fill the same final fields. Media is
 * attached only when a media path and type are known, and a content type containing "event" marks
 * the message as generated. Equality prefers clientMessageId, so a local message and a server
 * message with the same clientMessageId count as one despite different ids. The chat interface
 * methods derive the image URL, media flag and message type from contentPath, previewUrl and
 * contentType.
 */
package swipe.android.titanHst.model.alerts;

import com.google.android.gms.common.util.Strings;

import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.model.TitanChatMessage;
import swipe.android.titanHst.model.TitanDocumentType;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.utils.chat.commons.models.IUser;

public class TitanAlertMessage extends TitanChatMessage {

    private static final String TAG = "TitanAlertMessage";

    public final String id;

    public final String message;

    public final String contentPath;

    public final String contentType;

    public final Date creationDate;

    public final double microTimestamp;

    public final String clientMessageId;

    public final TitanAlertMessageSender sender;

    public final String previewUrl;

    public final TitanAlertMessageMedia media;

    private boolean isEvent = false;
    private boolean isLoadingTranslation = false;

    public final TitanAlert alert;

    /**
     * Requires id, message, contentPath, contentMimeType, microTimeStamp, timestamp and the
     * _embedded object; any failure becomes TitanObjectCreationException.
     */
    public TitanAlertMessage(TitanAlert alert, JSONObject data) {
        try {
            this.alert = alert;
            this.id = data.getString("id");
            this.message = data.getString("message");
            this.contentPath = data.getString("contentPath");
            this.contentType = data.getString("contentMimeType");
            this.microTimestamp = data.getDouble("microTimeStamp");
            this.clientMessageId = TitanUtils.optString(data, "clientMessageId", null);
            this.creationDate = TitanUtils.extractDate(data.getString("timestamp"));

            // A JSON null previewUrl becomes Java null rather than the text "null".
            this.previewUrl = (data.isNull("previewUrl") ? null : data.optString("previewUrl", null));
            // Media needs all three values to be non-blank. A message with a path and type but no
            // preview gets no media object, although isMediaMessage() can still report true.
            if (!Strings.isEmptyOrWhitespace(contentPath)
                    && !Strings.isEmptyOrWhitespace(contentType)
                    && !Strings.isEmptyOrWhitespace(previewUrl)) {
                this.media = new TitanAlertMessageMedia(contentPath, previewUrl, "Ready", contentType);
            } else {
                this.media = null;
            }

            // This is a substring match, so any MIME type containing "event" sets isEvent.
            if (contentType.contains("event")) {
                isEvent = true;
            }
            // _embedded is required but its user is optional; without a user, the sender has an
            // empty name, role and id.
            JSONObject senderData = data.getJSONObject("_embedded").optJSONObject("user");
            if (senderData != null) {
                String name = TitanUtils.optString(senderData, "name", null);
                String senderId = TitanUtils.optString(senderData, "id", null);
                String role = TitanUtils.optString(senderData, "role", null);
                this.sender = new TitanAlertMessageSender(name, role, senderId);
            } else {
                this.sender = new TitanAlertMessageSender("", "", "");
            }
        } catch (Exception e) {
            throw new TitanObjectCreationException(TitanAlertMessage.class);
        }
    }

    /**
     * Builds an outgoing message locally: the id is a fresh random UUID, the creation time is now,
     * and there is no preview. documentType is read only when mediaUrl is non-blank.
     */
    public TitanAlertMessage(TitanUser user, String clientMessageId, String messageText, String mediaUrl, TitanDocumentType documentType, TitanAlert alert) {
        this.id = UUID.randomUUID().toString();
        this.message = messageText;
        this.alert = alert;

        this.creationDate = new Date();
        this.previewUrl = null;
        this.contentPath = mediaUrl;
        // On this path microTimestamp holds milliseconds since the epoch from Date.getTime(),
        // stored as a double.
        this.microTimestamp = creationDate.getTime();
        this.clientMessageId = clientMessageId;

        // The sender name joins first and last name with one space; the role is left null.
        this.sender = new TitanAlertMessageSender(user.getFirstName() + " " + user.getLastName(), null, user.id);

        if (!Strings.isEmptyOrWhitespace(mediaUrl)) {
            this.contentType = documentType.toString();
            // The media URL doubles as its own preview, and the status is LOADING rather than
            // Ready.
            this.media = new TitanAlertMessageMedia(mediaUrl, mediaUrl, "LOADING", contentType);
        } else {
            this.contentType = "text/plain";
            this.media = null;
        }
    }

    public TitanAlertMessageMedia getMedia() {
        return this.media;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getText() {
        return message;
    }

    @Override
    public IUser getUser() {
        return sender;
    }

    @Override
    public Date getCreatedAt() {
        return creationDate;
    }

    /**
     * Prefers previewUrl, then contentPath. The literal text "null" in contentPath counts as no
     * image, so a null previewUrl with contentPath "null" returns null.
     */
    @Override
    public String getImageUrl() {
        if (previewUrl != null)
            return previewUrl;
        if ((contentPath != null) && (!contentPath.equals("null")))
            return contentPath;
        return null;
    }

    /**
     * Hashes clientMessageId when present, otherwise id.
     */
    @Override
    public int hashCode() {
        return (this.clientMessageId != null) ? this.clientMessageId.hashCode() : this.id.hashCode();
    }

    /**
     * Matching clientMessageIds decide equality when both are set; otherwise, or when they differ,
     * the ids are compared.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof TitanAlertMessage)) {
            return false;
        }
        final TitanAlertMessage message = (TitanAlertMessage) other;

        if ((message.clientMessageId != null) && (this.clientMessageId != null))
            if (message.clientMessageId.equals(this.clientMessageId))
                return true;

        return (message == this) || (message.id.equals(this.id));
    }

    @Override
    public String mediaUrl() {
        return this.contentPath;
    }

    @Override
    public String senderRole() {
        return this.sender.getRole();
    }

    @Override
    public boolean isGeneratedMessage() {
        return isEvent;
    }

    @Override
    public boolean isMediaMessage() {
        return (this.contentPath != null) && (!this.contentPath.equals("null"));
    }

    @Override
    public String mediaPreviewUrl() {
        return this.previewUrl;
    }

    public void setIsLoadingTranslation(boolean isLoadingTranslation) {
        this.isLoadingTranslation = isLoadingTranslation;
    }

    @Override
    public boolean isLoadingTranslation() {
        return isLoadingTranslation;
    }

    /**
     * Checks contentType by substring in this order: "video/mp4" gives VIDEO, "image/png" gives
     * IMAGE, anything containing "document" gives DOCUMENT, and "text/plain" or an event type
     * gives TEXT.
     */
    @Override
    public TitanChatMessage.MessageType messageType() {
        if (contentType.contains("video")) {
            return TitanChatMessage.MessageType.VIDEO;
        } else if (contentType.contains("image")) {
            return TitanChatMessage.MessageType.IMAGE;
        } else if (contentType.contains("document")) {
            return TitanChatMessage.MessageType.DOCUMENT;
        } else {
            return TitanChatMessage.MessageType.TEXT;
        }
    }
}
