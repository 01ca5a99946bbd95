/*
 * Represents one user chat message and supplies the TitanChatMessage overrides for id, text,
 * sender, media URLs and message type. Instances come from server JSON or from a peer mesh
 * payload, or are built locally, with locally made ids, for text or media the user is sending.
 * getId prefers the client message id over id, and equals and hashCode follow getId, so a local
 * message and a parsed one can match. serverJSON and dataJSON build the outgoing send request,
 * while toJSON writes a full copy in the keys the JSON constructor reads.
 */
package swipe.android.titanHst.model.userchat;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.model.TitanChatMessage;
import swipe.android.titanHst.model.TitanDocumentType;
import swipe.android.titanHst.model.peers.TitanPeerPayload;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.chat.commons.models.IUser;

public class UserChatMessage extends TitanChatMessage implements Serializable {
    public final static String TAG = UserChatMessage.class.getSimpleName();

    public final String id;
    public final String conversationId;
    public final String senderUserId;
    public final String message;
    public final String clientMessageId;
    public final UserChatMessageType type;
    public final Date creationDate;
    public final UserChatMessageMedia media;
    public final String senderName;
    /**
     * Set only by the peer payload constructor.
     */
    private boolean isFromMesh = false;
    /**
     * UI flag toggled while a translation loads. toJSON does not write it.
     */
    private boolean isLoadingTranslation = false;

    /**
     * Local text message: the id is a random UUID, so identity rests on the caller's
     * clientMessageId.
     */
    private UserChatMessage(String message, String conversationId, TitanUser user, String clientMessageId) {
        this.message = message;
        this.type = UserChatMessageType.USER_MESSAGE;
        creationDate = new Date();
        id = UUID.randomUUID().toString();
        this.conversationId = conversationId;
        this.media = null;
        senderUserId = user.id;
        // The sender name is the first and last name joined by one space.
        senderName = user.getFirstName() + " " + user.getLastName();
        this.clientMessageId = clientMessageId;
    }

    /**
     * Server form. conversationId is taken from the caller rather than from the JSON, and only id
     * and type are required keys.
     */
    public UserChatMessage(JSONObject jsonObject, String conversationId) {
        try {
            id = jsonObject.getString("id");
            this.conversationId = conversationId;
            senderUserId = jsonObject.optString("senderId");
            senderName = jsonObject.optString("senderName");
            // isNull is true for a missing key as well as a JSON null. Either case leaves
            // clientMessageId null, and getId then falls back to id.
            clientMessageId = jsonObject.isNull("clientMessageId") ? null : jsonObject.optString("clientMessageId");

            UserChatMessageType messageTypeFromJson = UserChatMessageType.fromValue(jsonObject.getString("type"));
            // A type string that fromValue does not recognise is treated as a user message. A
            // missing type key still throws.
            type = messageTypeFromJson == null ? UserChatMessageType.USER_MESSAGE : messageTypeFromJson;

            JSONObject temp = jsonObject.optJSONObject("media");
            UserChatMessageMedia m = null;
            if (temp != null) {
                try {
                    m = new UserChatMessageMedia(temp);
                } catch (TitanObjectCreationException e) {
                    e.printStackTrace();
                }
            }
            media = m;

            message = jsonObject.isNull("text") ? null : jsonObject.optString("text");
            long millis = jsonObject.optLong("timestamp");
            // A missing or zero timestamp is replaced by the current time.
            creationDate = millis == 0L ? new Date() : new Date(millis);
        } catch (Exception e) {
            throw new TitanObjectCreationException(UserChatMessage.class);
        }
    }

    /**
     * Mesh form: the payload content is itself a JSON string holding conversationId and a message
     * object. Media and timestamp are read from the top level of that content, not from the
     * message object.
     */
    public UserChatMessage(TitanPeerPayload payload){

        try {
            senderUserId = payload.sender.id;
            senderName = payload.sender.name;
            JSONObject jsonObject = new JSONObject(payload.content);
            conversationId = jsonObject.getString("conversationId");

            JSONObject temp = jsonObject.getJSONObject("message");
            id = temp.optString("id");

            // optString yields an empty string for absent keys, so the isNotEmpty checks below
            // treat missing and empty alike, and clientMessageId wins over clientId.
            String clientMessageId_ = temp.optString("clientMessageId");
            String clientId_ = temp.optString("clientId");

            if(StringUtils.isNotEmpty(clientMessageId_)) {
                clientMessageId = clientMessageId_;
            }else if(StringUtils.isNotEmpty(clientId_)){
                clientMessageId = clientId_;
            }else {
                // This is empty rather than null, so getId and hashCode fall back to id.
                clientMessageId = "";
            }
            // Unlike the server form, absent text becomes an empty string rather than null, and
            // the type is always a user message.
            message = temp.optString("text");
            type = UserChatMessageType.USER_MESSAGE;


            temp = jsonObject.optJSONObject("media");
            UserChatMessageMedia m = null;
            if (temp != null) {
                try {
                    m = new UserChatMessageMedia(temp);
                } catch (TitanObjectCreationException e) {
                    e.printStackTrace();
                }
            }

            isFromMesh = true;
            media = m;

            long millis = jsonObject.optLong("timestamp");
            creationDate = millis == 0L ? new Date() : new Date(millis);

        }catch(Exception e){
            throw new TitanObjectCreationException(UserChatMessage.class);
        }
    }

    /**
     * Media message being sent: the client message id doubles as id, there is no text, and the
     * media preview URL equals its URL.
     */
    public UserChatMessage(TitanUser user, String clientMessageId, String mediaUrl, String mediaId,
                           TitanDocumentType type, UserChatConversation conversation) {
        try {
            id = clientMessageId;
            conversationId = conversation.id;
            senderUserId = user.id;
            senderName = user.getFirstName() + " " + user.getLastName();
            this.clientMessageId = clientMessageId;

            this.type = UserChatMessageType.USER_MESSAGE;
            media = new UserChatMessageMedia(mediaId, type, mediaUrl);
            message = null;
            creationDate = new Date();
        } catch (Exception e) {
            throw new TitanObjectCreationException(UserChatMessage.class);
        }
    }

    /**
     * Local media placeholder whose text is empty rather than null.
     */
    private UserChatMessage(UserChatMessageMedia media, String conversationId, TitanUser user, String clientMessageId) {
        this.message = StringUtils.EMPTY;
        this.media = media;
        this.type = UserChatMessageType.USER_MESSAGE;
        creationDate = new Date();
        id = UUID.randomUUID().toString();
        this.conversationId = conversationId;
        senderUserId = user.id;
        senderName = user.getFirstName() + " " + user.getLastName();
        this.clientMessageId = clientMessageId;
    }

    public static UserChatMessage temporaryMessage(String message, String conversationId, String clientMessageId, TitanUser user) {

        return new UserChatMessage(message, conversationId, user, clientMessageId);

    }

    /**
     * The media id is passed as the clientMessageId, so getId of the placeholder returns the media
     * id.
     */
    public static UserChatMessage temporaryMessage(String mediaId, String conversationId, String mediaUrl, TitanDocumentType type, TitanUser user) {
        UserChatMessageMedia media = new UserChatMessageMedia(mediaId, type, mediaUrl);
        return new UserChatMessage(media, conversationId, user, mediaId);

    }

    /**
     * Wraps dataJSON under the send_user_message topic. If building fails it logs and returns
     * null.
     */
    public JSONObject serverJSON() {
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("topic", "send_user_message");
            requestObject.put("data", dataJSON());
            return requestObject;
        } catch (Exception e) {
            TitanApplication.log("Failed to send chat message: " +e.getMessage());
            return null;
        }
    }

    /**
     * Carries only the text, the client id and the conversation id. Media, sender and timestamps
     * are not sent.
     */
    public JSONObject dataJSON() {
        JSONObject dataObject = new JSONObject();
        JSONObject message = new JSONObject();
        try {
            message.put("text", this.message);
            message.put("clientId", this.clientMessageId);
            dataObject.put("conversationId", this.conversationId);
            dataObject.put("message", message);
            return dataObject;
        } catch (Exception e) {
            TitanApplication.log("Failed to send chat message: " +e.getMessage());
            return null;
        }
    }

    /**
     * Writes the same value under both "clientMessageId" and "clientId". timestamp is epoch
     * millis, as the server sends it and the JSON constructor reads it. A null media drops the key.
     */
    public JSONObject toJSON() {
        try {
            JSONObject jo = new JSONObject();
            jo.put("id", id);
            jo.put("conversationId", conversationId);
            jo.put("senderId", senderUserId);
            jo.put("senderName", senderName);
            jo.put("clientMessageId", clientMessageId);
            jo.put("clientId", clientMessageId);
            jo.put("type", type.toString());
            jo.put("media", media != null ? media.toJSON() : null);
            jo.put("text", message);
            jo.put("timestamp", creationDate.getTime());
            return jo;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public UserChatMessageMedia getMedia() {
        return media;
    }

    /**
     * Hashes getId, so it agrees with equals.
     */
    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UserChatMessage)) {
            return false;
        }
        UserChatMessage comparison = (UserChatMessage) obj;
        // Two messages with the same non-empty clientMessageId are equal even when their id values
        // differ, for example a temporaryMessage with a random UUID id and a parsed copy carrying
        // that clientMessageId.
        return getId().equals(comparison.getId());
    }

    @Override
    public String mediaUrl() {
        return media != null ? media.url : null;
    }

    @Override
    public boolean isMediaMessage() {
        return media != null;
    }

    @Override
    public String mediaPreviewUrl() {
        return media != null ? media.previewUrl : null;
    }

    @Override
    public boolean isGeneratedMessage() {
        return type == UserChatMessageType.CONVERSATION_EVENT;
    }

    @Override
    public String getImageUrl() {
        // Returns the preview URL, the same value mediaPreviewUrl gives.
        return media == null ? null : media.previewUrl;
    }

    @Override
    public String getId() {
        // An empty or null client id falls back to id.
        if(StringUtils.isNotEmpty(clientMessageId)) {
            return clientMessageId;
        }
        return id;
    }

    @Override
    public String getText() {
        return message;
    }

    @Override
    public IUser getUser() {
        // A new sender object is built on every call from the stored id and name.
        return new ChatMessageSender(senderUserId, senderName);
    }

    @Override
    public Date getCreatedAt() {
        return creationDate;
    }

    public void setIsLoadingTranslation(boolean isLoadingTranslation) {
        this.isLoadingTranslation = isLoadingTranslation;
    }

    @Override
    public boolean isLoadingTranslation() {
        return isLoadingTranslation;
    }

    @Override
    public MessageType messageType() {
        // Text-only messages are TEXT, and media types other than image, video and document also
        // fall back to TEXT.
        if (media == null) {
            return MessageType.TEXT;
        }
        switch (media.type) {
            case IMAGE:
                return MessageType.IMAGE;
            case VIDEO:
                return MessageType.VIDEO;
            case DOCUMENT:
                return MessageType.DOCUMENT;
            default:
                return MessageType.TEXT;
        }
    }

    @Override
    public String senderRole() {
        return null;
    }

    public boolean isFromMesh() {
        return isFromMesh;
    }
}
