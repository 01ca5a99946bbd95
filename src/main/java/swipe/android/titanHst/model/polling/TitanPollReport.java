/*
 * Collects the responses to a poll together with each response's comments. Comments are keyed by
 * the response, whose equality compares ids. getResponses returns a copy, while getComments
 * returns the live map.
 */
package swipe.android.titanHst.model.polling;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;

public class TitanPollReport implements Serializable {

	private List<TitanPollResponse> responses;
	private Map<TitanPollResponse, List<TitanPollComment>> comments = new HashMap<>();

	public TitanPollReport(List<TitanPollResponse> responses, Map<TitanPollResponse, List<TitanPollComment>> comments) {
		try {
			// The list is kept by reference, so addReplies also grows the caller's list.
			this.responses = responses;
			if (comments != null) {
				// Only comment lists that are non-null and belong to responses in the list are
				// copied in; other map entries are ignored.
				for (TitanPollResponse point : responses) {
					if (comments.get(point) != null) {
						updateComments(point, comments.get(point));
					}
				}
			}
		} catch (Exception e) {

			throw new TitanObjectCreationException(TitanPollReport.class);
		}
	}

	public List<TitanPollResponse> getResponses() {
		return new ArrayList<>(responses);
	}

	public Map<TitanPollResponse, List<TitanPollComment>> getComments() {
		return comments;
	}

	public List<TitanPollComment> commentsForResponse(TitanPollResponse response) {
		// Returns null when a response has no comments.
		return comments.get(response);
	}

	public void updateComments(TitanPollResponse response, List<TitanPollComment> comments) {
		this.comments.put(response, comments);
	}

	public void addReplies(List<TitanPollResponse> replies) {
        this.responses.addAll(replies);
	}
}
