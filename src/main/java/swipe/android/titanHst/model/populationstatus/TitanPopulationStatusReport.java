/*
 * Builds a summary of one status request from the server's status count array and response list.
 * It keeps a count for every known status, the responses grouped by status, and optional comments
 * keyed by response. Counts start at zero for the three built-ins and for each org unit option, so
 * statuses with no replies still appear. Any failure while parsing, including an unknown status
 * string, is rethrown as a single creation exception. The getters return the maps themselves, so
 * callers share the report's state.
 */
package swipe.android.titanHst.model.populationstatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;

public class TitanPopulationStatusReport implements Serializable {

    /**
     * Keys depend on TitanPopulationStatus equality by value and text.
     */
    private Map<TitanPopulationStatus, Integer> statusCounts = new HashMap<>();
    private Map<TitanPopulationStatus, List<TitanPopulationStatusResponse>> responsesMap = new HashMap<>();
    private Map<TitanPopulationStatusResponse, List<TitanPopulationStatusResponseComment>> comments = new HashMap<>();

    public TitanPopulationStatusReport(TitanPopulationStatusRequest request, JSONArray statusCountJson, List<TitanPopulationStatusResponse> responseList, Map<TitanPopulationStatusResponse, List<TitanPopulationStatusResponseComment>> responseListHashMap) {
        statusCounts.put(TitanPopulationStatus.SAFE, 0);
        statusCounts.put(TitanPopulationStatus.UNSAFE, 0);
        statusCounts.put(TitanPopulationStatus.NO_REPLY, 0);

        // These option keys equal the instances fromValue builds for the same option, since both
        // copy value and text from it, so counts in the JSON land on these zeros.
        for (TitanSafetyStatusOption statusOption : request.orgUnit.getExtraSafetyStatusOptions()) {
            statusCounts.put(new TitanPopulationStatus(statusOption), 0);
        }

        try {
            // First, tally the counts of each type
            for (int i = 0; i < statusCountJson.length(); i++) {
                JSONObject statusObj = statusCountJson.getJSONObject(i);
                String statusString = statusObj.optString("status");
                // optInt gives 0 when statusCount is missing, so that entry adds nothing. Example:
                // two Safe entries with counts 3 and 4 leave SAFE at 7.
                int count = statusObj.optInt("statusCount");
                TitanPopulationStatus status = TitanPopulationStatus.fromValue(statusString, request.orgUnit);
                Integer currentCount = statusCounts.get(status);
                // currentCount is null only for a status not seeded above; such a count starts
                // from the JSON value.
                statusCounts.put(status, currentCount == null? count : currentCount + count);
            }
            // Now, gather the responses for each status
            for (TitanPopulationStatusResponse response : responseList) {
                // Responses are grouped under their already-parsed status, and each list keeps the
                // order of responseList.
                List<TitanPopulationStatusResponse> responses = responsesMap.get(response.status);
                if (responses == null) responses = new ArrayList<>();
                responses.add(response);
                responsesMap.put(response.status, responses);
                // Comment lists are found by response equality, which is by id; a response with no
                // entry gets no key in comments.
                if(responseListHashMap != null){
                    List<TitanPopulationStatusResponseComment> currentComments = responseListHashMap.get(response);
                    if (currentComments != null) {
                        updateComments(response,currentComments);
                    }
                }

            }
        } catch (Exception ex) {
            throw new TitanObjectCreationException(TitanPopulationStatusReport.class);
        }
    }

    public Map<TitanPopulationStatus, Integer> getStatusCounts() {
        return statusCounts;
    }

    public Map<TitanPopulationStatus, List<TitanPopulationStatusResponse>> getResponsesMap() {
        return responsesMap;
    }

    public Map<TitanPopulationStatusResponse, List<TitanPopulationStatusResponseComment>> getComments() {
        return comments;
    }
    /**
     * Returns null, not an empty list, when the response has no comments.
     */
    public List<TitanPopulationStatusResponseComment> commentsForResponse(TitanPopulationStatusResponse response){
        return comments.get(response);
    }


    /**
     * Replaces any list already stored for this response.
     */
    public void updateComments(TitanPopulationStatusResponse response, List<TitanPopulationStatusResponseComment> comment){
        comments.put(response, comment);
    }

    /**
     * An unknown status yields a new empty list that is not stored, so adding to it leaves the
     * report unchanged.
     */
    public List<TitanPopulationStatusResponse> getResponses(TitanPopulationStatus status) {
        List<TitanPopulationStatusResponse> responses = responsesMap.get(status);
        if (responses == null) responses = new ArrayList<>();
        return responses;
    }

    /**
     * Appends to the stored list for this status, creating and storing the list when it is absent.
     */
    public void addResponses(TitanPopulationStatus status, List<TitanPopulationStatusResponse> responses) {
        if (responsesMap == null) return;

        List<TitanPopulationStatusResponse> currentResponses = responsesMap.get(status);
        if (currentResponses == null) currentResponses = new ArrayList<>();
        currentResponses.addAll(responses);
        responsesMap.put(status, currentResponses);
    }
}
