/*
 * Loads the replies to one poll request from the poll API, in pages of 100, and keeps them as a
 * report. loadReport fetches the first page at offset 0 and rebuilds the report, keeping the
 * comments of any earlier report. loadMoreReplies then appends pages starting at repliesOffset,
 * and it needs a report to exist first. loadComments fetches the comments of one reply and stores
 * them in the report. Each load that actually starts reports back through the caller's completion
 * from the API callback, and boolean flags stop the same load from running twice at once.
 */
package swipe.android.titanHst.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.PollApi;
import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.model.TitanIdentifier;
import swipe.android.titanHst.model.polling.TitanPollComment;
import swipe.android.titanHst.model.polling.TitanPollReport;
import swipe.android.titanHst.model.polling.TitanPollRequest;
import swipe.android.titanHst.model.polling.TitanPollResponse;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusSortByMethod;

public class PollReportLoader {

    /**
     * Page size asked of the server. A returned page with fewer entries than this means no more
     * replies follow.
     */
    private static final int PAGE_SIZE = 100;

    private TitanPollRequest pollRequest;
    /**
     * Passed unchanged to every replies request, both the first page and each later page.
     */
    private String choiceId;
    private TitanPollReport report;
    private boolean isLoadingReport = false;
    private boolean hasLoadedReport = false;
    /**
     * Starts true so paging is allowed before anything has loaded. It is then set from the length
     * of each returned page.
     */
    private boolean hasMoreReplies = true;
    private boolean isLoadingMoreReplies = false;
    /**
     * Number of entries the server has returned so far, parsed or not, used as the next offset.
     */
    private int repliesOffset = 0;
    /**
     * Replies whose comments are being fetched. Lookups rely on TitanPollResponse equality and
     * hashing, and they block a second fetch for the same reply until the first callback removes
     * it.
     */
    private Set<TitanPollResponse> commentsLoading = new HashSet<>();

    public interface PollReportCompletion {
        void finishedLoadingReport();
    }

    public PollReportLoader(TitanPollRequest pollRequest, String choiceId) {

        this.pollRequest = pollRequest;
        this.choiceId = choiceId;
    }

    public boolean hasLoadedReport() { return hasLoadedReport; }

    public boolean isLoadingReport() { return isLoadingReport; }

    public boolean hasMoreReplies() { return hasMoreReplies; }

    public TitanPollReport getReport() { return report; }

    public void loadReport(TitanPopulationStatusSortByMethod sortByMethod, Set<TitanIdentifier> filters, PollReportCompletion completion) {
        // A call made while the first page is loading is dropped, and its completion never runs.
        if (isLoadingReport) {
            return;
        }
        isLoadingReport = true;

        // Always asks for offset 0, so a reload replaces the replies rather than appending to
        // them.
        ApiCache.<PollApi>coreApi(pollRequest.orgUnit.core, PollApi.class)
                .getPollRepliesById(pollRequest, sortByMethod, filters, choiceId, 0, PAGE_SIZE, (success, object) -> {

                    if (!success || object == null) {
                        completion.finishedLoadingReport();
                        isLoadingReport = false;
                        return;
                    }
                    // The old report is passed in so its comments carry over into the rebuilt one.
                    // If the constructor throws, report becomes null while hasLoadedReport is
                    // still set below.
                    report = parseResponse(object, report);
                    // For example, 100 entries with 3 unparsable still give an offset of 100, so
                    // the next page starts after all of them.
                    repliesOffset = object.length();
                    isLoadingReport = false;
                    hasLoadedReport = true;
                    completion.finishedLoadingReport();
                });
    }

    public void loadMoreReplies(TitanPopulationStatusSortByMethod sortByMethod, Set<TitanIdentifier> filters, PollReportCompletion completion) {
        // Paging needs a base report to append to. Without one, the completion runs at once and
        // nothing is requested.
        if (report == null) {
            completion.finishedLoadingReport();
            return;
        }
        // Overlapping page requests are dropped without a completion, so the same offset is never
        // asked for twice at the same time.
        if (isLoadingMoreReplies) {
            return;
        }
        isLoadingMoreReplies = true;
        ApiCache.<PollApi>coreApi(pollRequest.orgUnit.core, PollApi.class)
                .getPollRepliesById(pollRequest, sortByMethod, filters, choiceId, repliesOffset, PAGE_SIZE, (success, object) -> {

                    if (success && object != null) {
                        List<TitanPollResponse> responses = parseResponses(object);
                        // A page of 100 keeps hasMoreReplies true, while a page of 40 sets it
                        // false. A failed request leaves both this flag and the offset unchanged.
                        hasMoreReplies = object.length() >= PAGE_SIZE;
                        repliesOffset += object.length();
                        report.addReplies(responses);
                    }
                    isLoadingMoreReplies = false;
                    completion.finishedLoadingReport();
                });
    }

    public void loadComments(TitanPollResponse response, PollReportCompletion completion) {
        if (commentsLoading.contains(response)) {
            return;
        }
        commentsLoading.add(response);
        ApiCache.<PollApi>coreApi(pollRequest.orgUnit.core, PollApi.class)
                .getPollRequestComments(pollRequest, response, (success, array) -> {
                    // Comments are dropped if no report has loaded yet, but the reply is still
                    // cleared from the in-flight set below.
                    if (success && array != null && report != null) {
                        List<TitanPollComment> comments = parseComments(array);
                        report.updateComments(response, comments);
                    }
                    commentsLoading.remove(response);
                    completion.finishedLoadingReport();
                });
    }

    /**
     * Builds a new report from the first page and sets hasMoreReplies from the raw page length.
     * Returns null if the report constructor throws.
     */
    private TitanPollReport parseResponse(JSONArray responses, TitanPollReport report) {

        List<TitanPollResponse> responseList = parseResponses(responses);
        hasMoreReplies = responses.length() >= PAGE_SIZE;
        try {
            if (report != null) {
                return new TitanPollReport(responseList, report.getComments());
            } else {
                return new TitanPollReport(responseList, null);
            }
        } catch (TitanObjectCreationException e) {
            System.out.println("Failed to create poll report: " + e);
            return null;
        }
    }

    /**
     * Entries that fail to parse are skipped. They still count toward the page size used for
     * hasMoreReplies.
     */
    private List<TitanPollResponse> parseResponses(JSONArray responses) {
        List<TitanPollResponse> responseList = new ArrayList<>();
        for (int i = 0; i < responses.length(); i++) {
            try {
                JSONObject poll = responses.getJSONObject(i);
                responseList.add(new TitanPollResponse(poll));
            } catch (Exception ex) {
                System.out.println("Failed to parse poll response: " + ex);
            }
        }
        return responseList;
    }

    /**
     * Skips entries that throw while parsing, as well as comments whose message is null or empty.
     */
    private List<TitanPollComment> parseComments(JSONArray array) {
        List<TitanPollComment> commentList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject comment = array.getJSONObject(i);
                TitanPollComment resp = new TitanPollComment(comment);
                if (StringUtils.isNotEmpty(resp.message)) { // skip comments without a message
                    commentList.add(resp);
                }
            } catch (Exception ex) {
                System.out.println("Failed to parse poll response comment: " + ex);
            }
        }
        return commentList;
    }
}
