/*
 * Models one chat message inside a tip. It is built either from server JSON or locally when the
 * user sends text or a file. The message exposes the chat UI contract inherited from
 * TitanChatMessage: type, sender, text and media URLs. A TitanTipMessageSender holds the author.
 * Any attachment is a TitanTipMessageMedia, which starts as a "LOADING" placeholder for local
 * files. equals lets a locally created message match its server echo.
 */
package swipe.android.titanHst.model.tips;

import com.google.android.gms.common.util.Strings;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.model.TitanChatMessage;
import swipe.android.titanHst.model.TitanDocumentType;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.utils.chat.commons.models.IUser;

public class TitanTipMessage extends TitanChatMessage implements Serializable {
    public static final String TAG = "TitanTipMessage";

    private TitanTip tip;

    private final String id;

    public final Date creationDate;

    private TitanTipMessageMedia media;

    // Text of the message
    private String message;

    private String contentType;

    private String contentPath;

    private TitanTipMessageSender messageSender;

    private String clientMessageId;

    /**
     * The keys id, text, type, _embedded and timestamp are required, and any failure becomes
     * TitanObjectCreationException. When _embedded has no user, a placeholder sender named "Tip
     * Sender" with empty id, email, phone and role is used. A missing clientMessageId becomes an
     * empty string.
     */
    public TitanTipMessage(TitanTip tip, JSONObject jsonMessage) {
        try {
            id = jsonMessage.getString("id");
            this.tip = tip;

            contentPath = null;
            message = jsonMessage.getString("text");
            contentType = jsonMessage.getString("type");


            JSONObject jsonUser = jsonMessage.getJSONObject("_embedded").optJSONObject("user");

            if (jsonUser != null)
                messageSender = new TitanTipMessageSender(jsonUser);
            else
                messageSender = new TitanTipMessageSender("", "Tip Sender", "", "", "");

            creationDate = TitanUtils.extractDate(jsonMessage.getString("timestamp"));

            JSONObject jsonMedia = jsonMessage.optJSONObject("media");
            if (jsonMedia != null)
                media = new TitanTipMessageMedia(jsonMedia);

            clientMessageId = jsonMessage.optString("clientMessageId");
        } catch (Exception e) {
            e.printStackTrace();
            throw new TitanObjectCreationException(TitanTipMessage.class);
        }
    }

    private boolean isLoadingTranslation = false;

    /**
     * Builds an outgoing message before the server assigns an id, so a random UUID stands in and
     * creationDate is the current time. The tip must be non-null because its org unit is read to
     * find the sender's role.
     */
    public TitanTipMessage(TitanUser user, String clientMessageId, String message, String filePath, TitanDocumentType type, TitanTip tip) {
        id = UUID.randomUUID().toString();
        this.message = message;
        this.tip = tip;

        this.contentPath = filePath;
        creationDate = new Date();
        this.clientMessageId = clientMessageId;

        // Only the first email and the first phone number are used. A phone becomes "countryCode
        // number", for example "+1 5551234".
        String email = user.getEmails() != null && user.getEmails().size() > 0 ? user.getEmails().get(0).getEmailAddress() : "";
        String phone = user.getPhoneNumbers() != null && user.getPhoneNumbers().size() > 0 ? user.getPhoneNumbers().get(0).countryCode + " " + user.getPhoneNumbers().get(0).number : "";
        // The role comes from the first membership the user holds in the tip's org unit, and is
        // empty when there is none.
        String role = user.getMemberships(tip.getOrgUnit()).size() > 0 ? user.getMemberships(tip.getOrgUnit()).get(0).role.name : "";
        messageSender = new TitanTipMessageSender(user.id, user.getFirstName() + " " + user.getLastName(), email, phone, role);

        // A blank or whitespace-only path means a text message. Otherwise a placeholder media
        // entry uses the file path as its id, URL and preview, and contentType stays null.
        if (Strings.isEmptyOrWhitespace(filePath)) {
            contentType = "text/plain";
        }
        else {
            media = new TitanTipMessageMedia(filePath, "LOADING", type);
        }
    }

    @Override
    public int hashCode()
    {
        return getId().hashCode();
    }

    /**
     * Matching clientMessageIds count as equal even when the ids differ. The other message's
     * clientMessageId must be non-null and non-empty for that check.
     */
    @Override
    public boolean equals(Object other) {
        // The clientMessageId check reads the other message's value. If the other side's value is
        // empty, the comparison falls through to the ids, even when this message has one.
        if (!(other instanceof TitanTipMessage))
            return false;

        TitanTipMessage otherTipMessage = (TitanTipMessage)other;

        if (otherTipMessage.clientMessageId != null && !otherTipMessage.clientMessageId.isEmpty() && otherTipMessage.clientMessageId.equals(clientMessageId))
            return true;

        return otherTipMessage == this || otherTipMessage.id.equals(id);
    }

    public TitanTip getTip() {
        return tip;
    }

    public Date getCreationDate() {
        return creationDate;
    }


    @Override
    public MessageType messageType()
    {
        // A message with no media is always TEXT. Media types outside IMAGE, VIDEO and DOCUMENT
        // also fall back to TEXT.
        if (media == null)
            return MessageType.TEXT;

        switch (media.type)
        {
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
        // "Anonymous" appears only when there is no sender. The placeholder sender from the JSON
        // constructor gives an empty role.
        if (messageSender == null)
            return "Anonymous";

        return messageSender.role;
    }

    @Override
    public boolean isGeneratedMessage()
    {
        return false;
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public String getText()
    {
        return message;
    }

    @Override
    public Date getCreatedAt()
    {
        return creationDate;
    }

    @Override
    public IUser getUser()
    {
        return messageSender;
    }

    @Override
    public boolean isMediaMessage()
    {
        return media != null;
    }

    @Override
    public String getImageUrl() {
        // The media preview comes first. For a local attachment that preview is the file path
        // itself. Without media, contentPath is used unless it is blank or the literal text
        // "null".
        if (media != null && media.previewUrl != null)
            return media.previewUrl;

        return !Strings.isEmptyOrWhitespace(contentPath) && !contentPath.equals("null") ? contentPath : null;
    }

    @Override
    public String mediaPreviewUrl() {
        if (media != null)
            return media.previewUrl;

        return null;
    }

    @Override
    public String mediaUrl() {
        if (media != null)
            return media.url;

        return null;
    }

    public void setIsLoadingTranslation(boolean isLoadingTranslation) {
        this.isLoadingTranslation = isLoadingTranslation;
    }

    @Override
    public boolean isLoadingTranslation() {
        return isLoadingTranslation;
    }


    public String getClientMessageId()
    {
        return clientMessageId;
    }

    public String getMessage() {
        return message;
    }

    public String getContentType() {
        return contentType;
    }

    public TitanTipMessageMedia getMedia() {
        return media;
    }

    public TitanTipMessageSender getMessageSender() {
        return messageSender;
    }
}
