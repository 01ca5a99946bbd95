package swipe.android.titanHst.utils.chat.commons.models;

import java.util.Date;

/**
 * A message shown in the chat list. The id identifies it for update and delete.
 */
public interface IMessage {
    String getId();

    String getText();

    IUser getUser();

    Date getCreatedAt();
}
