/*
 * Loads the report for one population status request from the population status API and keeps it
 * for the caller. loadReport chains three calls in turn: stats, responses, and the first page of
 * no-replies. It then builds a new report from all three, carrying over the comments of the
 * previous report. loadMoreNoReplies appends further no-reply pages, using the count of no-reply
 * responses already held as the offset. loadComments attaches the comments of one response to the
 * report. Callers learn that a load has finished through the completion, then read the state
 * through the getters.
 */
package swipe.android.titanHst.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.PopulationStatusApi;
import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.model.TitanIdentifier;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatus;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusReport;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusRequest;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusResponse;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusResponseComment;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusSortByMethod;

public class PopulationStatusReportLoader {

    /**
     * Page size for the no-reply list. A page holding this many parsed entries means more may
     * follow.
     */
    private static final int PAGE_SIZE = 100;

    private TitanPopulationStatusRequest statusRequest;
    private TitanPopulationStatusReport report;
    private boolean isLoadingReport = false;
    private boolean hasLoadedReport = false;
    /**
     * Starts true, then is set from the parsed size of each no-reply page.
     */
    private boolean hasMoreNoReplies = true;
    /**
     * Responses whose comments are being fetched, so a second request for the same response is
     * ignored until the first callback returns.
     */
    private Set<TitanPopulationStatusResponse> commentsLoading = new HashSet<>();

    public interface PopulationStatusReportCompletion {
        void finishedLoadingReport();
    }

    public PopulationStatusReportLoader(TitanPopulationStatusRequest statusRequest) {

        this.statusRequest = statusRequest;
    }

    public boolean hasLoadedReport() { return hasLoadedReport; }

    public boolean isLoadingReport() { return isLoadingReport; }

    public boolean hasMoreNoReplies() { return hasMoreNoReplies; }

    public TitanPopulationStatusReport getReport() { return report; }

    public void loadReport(TitanPopulationStatusSortByMethod sortByMethod, Set<TitanIdentifier> filters, PopulationStatusReportCompletion completion) {
        // A call made while a load is running is dropped, and its completion never runs.
        if (isLoadingReport) {
            return;
        }
        isLoadingReport = true;
        PopulationStatusApi api = ApiCache.<PopulationStatusApi>coreApi(statusRequest.orgUnit.core, PopulationStatusApi.class);
        // Each call starts only after the previous one has succeeded. Any failure ends the load
        // with the report and hasLoadedReport left as they were. The completion runs after the
        // flag is reset.
        api.getPopulationStatusRequestStats(filters, statusRequest, (success, statsData) -> {
            if (!success || statsData == null) {
                isLoadingReport = false;
                completion.finishedLoadingReport();
                return;
            }

            api.getPopulationStatusReport(sortByMethod, filters, statusRequest, (reportSuccess, responseData) -> {

                if (!reportSuccess || responseData == null) {
                    isLoadingReport = false;
                    completion.finishedLoadingReport();
                    return;
                }

                // Requests the first page of no-replies at offset 0; later pages come from
                // loadMoreNoReplies.
                api.getPopulationStatusNoReplies(sortByMethod, filters, statusRequest,0, PAGE_SIZE, (nsuccess, noRespData) -> {

                    if (!nsuccess || noRespData == null) {
                        isLoadingReport = false;
                        completion.finishedLoadingReport();
                        return;
                    }
                    // If building the report fails, the previous report and hasLoadedReport stay
                    // as they were, but hasMoreNoReplies has already been updated inside
                    // parseResponse.
                    TitanPopulationStatusReport newReport = parseResponse(statsData, responseData, noRespData, report);
                    isLoadingReport = false;
                    if (newReport != null) {
                        report = newReport;
                        hasLoadedReport = true;
                    }
                    completion.finishedLoadingReport();
                });
            });

        });
    }

    public void loadMoreNoReplies(TitanPopulationStatusSortByMethod sortByMethod, Set<TitanIdentifier> filters, PopulationStatusReportCompletion completion) {
        // A loaded report supplies both the offset and the list that new entries join. Without
        // one, the completion runs at once.
        if (report == null) {
            completion.finishedLoadingReport();
            return;
        }
        ApiCache.<PopulationStatusApi>coreApi(statusRequest.orgUnit.core, PopulationStatusApi.class)
                .getPopulationStatusNoReplies(sortByMethod, filters, statusRequest, report.getResponses(TitanPopulationStatus.NO_REPLY).size(), PAGE_SIZE, (success, respData) -> {

                    if (success && respData != null) {
                        List<TitanPopulationStatusResponse> responses = parseResponses(respData);
                        // Measured on parsed entries, so a full page with one bad entry gives 99
                        // and ends paging.
                        hasMoreNoReplies = responses.size() >= PAGE_SIZE;
                        report.addResponses(TitanPopulationStatus.NO_REPLY, responses);
                    }
                    completion.finishedLoadingReport();
                });
    }

    public void loadComments(TitanPopulationStatusResponse response, PopulationStatusReportCompletion completion) {
        if (commentsLoading.contains(response)) {
            return;
        }
        commentsLoading.add(response);
        ApiCache.<PopulationStatusApi>coreApi(statusRequest.orgUnit.core, PopulationStatusApi.class)
                .getPopulationStatusRequestComments(statusRequest, response, (success, array) -> {
                    if (success && array != null) {
                        List<TitanPopulationStatusResponseComment> comments = parseComments(array);
                        report.updateComments(response, comments);
                    }
                    commentsLoading.remove(response);
                    completion.finishedLoadingReport();
                });
    }

    /**
     * Joins the responses and the first no-reply page into one list, so the report receives both.
     * hasMoreNoReplies comes from the parsed no-reply count. Returns null if the report
     * constructor throws.
     */
    private TitanPopulationStatusReport parseResponse(JSONArray responseStats, JSONArray responses, JSONArray noReplies, TitanPopulationStatusReport report) {

        List<TitanPopulationStatusResponse> responseList = parseResponses(responses);
        List<TitanPopulationStatusResponse> noReplyList = parseResponses(noReplies);

        responseList.addAll(noReplyList);
        hasMoreNoReplies = noReplyList.size() >= PAGE_SIZE;
        try {
            if (report != null) {
                return new TitanPopulationStatusReport(statusRequest, responseStats, responseList, report.getComments());
            } else {
                return new TitanPopulationStatusReport(statusRequest, responseStats, responseList, null);
            }
        } catch (TitanObjectCreationException e) {
            System.out.println("Failed to create status report: " + e);
            return null;
        }
    }

    /**
     * Each entry is built together with the owning request. Entries that throw are logged and
     * skipped.
     */
    private List<TitanPopulationStatusResponse> parseResponses(JSONArray responses) {
        List<TitanPopulationStatusResponse> responseList = new ArrayList<>();
        for (int i = 0; i < responses.length(); i++) {
            try {
                JSONObject statusResponse = responses.getJSONObject(i);
                responseList.add(new TitanPopulationStatusResponse(statusResponse, statusRequest));
            } catch (Exception ex) {
                System.out.println("Failed to parse status response: " + ex);
            }
        }
        return responseList;
    }

    /**
     * Each comment is built with the owning request. Entries that throw are logged and skipped.
     */
    private List<TitanPopulationStatusResponseComment> parseComments(JSONArray array) {
        List<TitanPopulationStatusResponseComment> commentList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject comment = array.getJSONObject(i);
                TitanPopulationStatusResponseComment resp = new TitanPopulationStatusResponseComment(comment, statusRequest);
                if (resp.getStatus() != null) { // skip comments without a status
                    commentList.add(resp);
                }
            } catch (Exception ex) {
                System.out.println("Failed to parse status response comment: " + ex);
            }
        }
        return commentList;
    }
}
