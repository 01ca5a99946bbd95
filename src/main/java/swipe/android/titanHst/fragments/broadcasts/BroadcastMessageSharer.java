/*
 * Shares an attachment into a broadcast message, given a path and a multipart flag.
 */
package swipe.android.titanHst.fragments.broadcasts;

import swipe.android.titanHst.model.TitanFileAttachment;

public interface BroadcastMessageSharer {

    void shareMediaInBroadcastMessage(String path, TitanFileAttachment fileAttachment, boolean multipartFormData);

}
