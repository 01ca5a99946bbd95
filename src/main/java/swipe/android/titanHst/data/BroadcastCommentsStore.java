/*
 * Holds the comments of one broadcast message for paging, refreshing, adding and per-comment
 * language reloads. Network calls go through the broadcast's core API, and each callback edits the
 * shared comment list. doImport merges each fetched page with the current list, drops duplicates,
 * and re-sorts newest first. A language chosen for a comment is kept in a map keyed by comment id
 * until clearData.
 */
package swipe.android.titanHst.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.BroadcastMessagesApi;
import swipe.android.titanHst.model.TitanLanguage;
import swipe.android.titanHst.model.broadcasts.TitanBroadcastComment;
import swipe.android.titanHst.model.broadcasts.TitanBroadcastMessage;
import swipe.android.titanHst.model.user.TitanUser;

public class BroadcastCommentsStore extends PagedDataStore<TitanBroadcastComment> implements Serializable {

    /**
     * Updated only by doImport and returned by hasMoreToLoad, so it stays false until a fetch
     * returns a full page.
     */
    private boolean hasMoreComments = false;
    private List<TitanBroadcastComment> comments = new ArrayList<>();
    private HashMap<String, TitanLanguage> broadcastCommentsLanguageMap = new HashMap<>();

    private TitanBroadcastMessage broadcastMessage;
    private static final int PAGE_SIZE = 20;

    public BroadcastCommentsStore(TitanUser context, TitanBroadcastMessage broadcastMessage) {
        super(context);
        this.broadcastMessage = broadcastMessage;
    }

    public interface AddCommentCompletion {
        void finishedAddingComment(TitanBroadcastComment comment, boolean success);
    }

    public interface BroadcastCommentUpdateCompletion {
        void broadcastCommentUpdated();
    }

    /**
     * Null for comments that have not been reloaded in another language since the last clearData.
     */
    public TitanLanguage currentCommentLanguage(TitanBroadcastComment comment) {
        return broadcastCommentsLanguageMap.get(comment.id);
    }

    /**
     * The callback always fires exactly once. It fires immediately if the comment is not in the
     * list, otherwise after the API replies, success or not. The index is looked up again in the
     * reply because the list may have changed meanwhile. The language is recorded even if the
     * comment is gone by then.
     */
    public void reloadBroadcastComment(final TitanBroadcastComment comment, final TitanLanguage language, final BroadcastCommentUpdateCompletion completion) {
        final int idx = comments.indexOf(comment);
        BroadcastMessagesApi api = ApiCache.coreApi(broadcastMessage.getOrgUnit().core, BroadcastMessagesApi.class);
        if (idx == -1) {
            completion.broadcastCommentUpdated();
            return;
        }
        api.getSingleBroadcastComment(this.broadcastMessage.getId(), comment.id, language, (succeeded, json) -> {
            if (succeeded && json != null) {
                TitanBroadcastComment newComment = new TitanBroadcastComment(json);
                final int currentIdx = comments.indexOf(comment);
                if (currentIdx != -1) {
                    comments.set(currentIdx, newComment);
                }
                broadcastCommentsLanguageMap.put(newComment.id, language);
                completion.broadcastCommentUpdated();
            } else {
                completion.broadcastCommentUpdated();
            }
        });
    }

    @Override
    public boolean hasMoreToLoad() {
        return hasMoreComments;
    }

    /**
     * A parsed comment goes to the front, matching the newest-first order. A failed request, null
     * JSON or a parse exception all end in the failure callback with a null comment.
     */
    public void addComment(String text, final AddCommentCompletion completion) {
        BroadcastMessagesApi api = ApiCache.coreApi(broadcastMessage.getOrgUnit().core, BroadcastMessagesApi.class);
        api.addComment(text, broadcastMessage, (succeeded, json) -> {
            if (succeeded && json != null) {
                try {
                    TitanBroadcastComment comment = new TitanBroadcastComment(json);
                    if (comments.size() == 0) {
                        comments.add(comment); // Just in case it's called on an empty list.
                    } else {
                        comments.add(0, comment);
                    }
                    completion.finishedAddingComment(comment, true);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            completion.finishedAddingComment(null, false);
        });
    }

    @Override
    protected void clearData() {
        comments.clear();
        broadcastCommentsLanguageMap.clear();
    }

    @Override
    protected void doImport(boolean loadMore, DataUpdateCompletion<TitanBroadcastComment> completion) {
        BroadcastMessagesApi api = ApiCache.coreApi(broadcastMessage.getOrgUnit().core, BroadcastMessagesApi.class);

        // Loading more starts at the current count, so with 40 comments held the request asks for
        // items 40..59. A refresh starts at 0.
        final int offset = loadMore ? comments.size() : 0;
        final int limit = PAGE_SIZE;

        api.getBroadcastComments(broadcastMessage, offset, limit, (success, json) -> {
            if (success && json != null) {
                // Equal comments from the old list and the new page collapse to one entry, based
                // on the comment's equals and hashCode. The set's unordered result is re-sorted
                // below.
                Set<TitanBroadcastComment> newComments = new HashSet<>(comments);
                List<TitanBroadcastComment> incomingComments = parseComments(json);
                newComments.addAll(incomingComments);

                // On a refresh, the flag is reset only while fewer than one page is held. With 20
                // or more comments it keeps its previous value.
                if (offset > 0) {
                    // Was load more results call.
                    hasMoreComments = incomingComments.size() >= limit;
                } else if (comments.isEmpty() || comments.size() < PAGE_SIZE) {
                    // Was initial fetch. Set this on the first import of the starting batch of posts.
                    hasMoreComments = incomingComments.size() >= limit;
                }

                comments.clear();
                comments.addAll(newComments);
                sortComments();
            }

            // Runs on failure as well, handing back the unchanged items.
            completion.dataUpdated(getItems());
        });
    }

    /**
     * A missing "comments" array gives an empty list, and an entry that fails to parse is logged
     * and skipped rather than aborting the page.
     */
    private List<TitanBroadcastComment> parseComments(final JSONObject json) {
        List<TitanBroadcastComment> broadcastComments = new ArrayList<>();
        final JSONArray jsonComments = json.optJSONArray("comments");
        if (jsonComments == null) {
            return broadcastComments;
        }
        for (int i = 0; i < jsonComments.length(); i++) {
            try {
                JSONObject broadcastCommentJson = jsonComments.getJSONObject(i);
                TitanBroadcastComment comment = new TitanBroadcastComment(broadcastCommentJson);
                broadcastComments.add(comment);
            } catch (Exception e) {
                System.out.println("Failed to parse broadcast comment: " + e.getMessage());
            }
        }
        return broadcastComments;
    }

    private void sortComments() {
        // Sort by broadcast comment timestamp descending.
        Collections.sort(comments, (reply1, reply2) -> reply2.timestamp.compareTo(reply1.timestamp));
    }

    @Override
    public List<TitanBroadcastComment> getItems() {
        // Returns a copy, so callers cannot change the store's list.
        return new ArrayList<>(comments);
    }

}
