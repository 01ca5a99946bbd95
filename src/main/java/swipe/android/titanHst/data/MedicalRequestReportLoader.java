/*
 * Builds a report of medical requests in three statuses (waiting, treating and discharged) from
 * every user core that owns at least one of the filtered org units. loadReport starts one chain of
 * calls per core, in the order waiting, treating, then discharged. Each chain adds its raw
 * responses to arrays that all chains share. When the last chain ends, parseResponse flattens
 * those arrays into a TitanMedicalRequestReport and sets the three has-more flags. The loadMore
 * methods need that report first: they page one status further per core, with each core's offset
 * counted from the report, and append the results.
 */
package swipe.android.titanHst.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.TMedCoreApi;
import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.model.TitanCore;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusSortByMethod;
import swipe.android.titanHst.model.tmed.MedicalRequestStatusType;
import swipe.android.titanHst.model.tmed.TitanMedicalRequest;
import swipe.android.titanHst.model.tmed.TitanMedicalRequestReport;
import swipe.android.titanHst.model.user.TitanUser;

public class MedicalRequestReportLoader {
    private TitanUser user;
    private List<TitanCore> cores;

    /**
     * Set to true while loadReport's chains run and back to false when the last one ends; a
     * loadReport call made meanwhile is dropped.
     */
    private boolean isLoadingReport = false;
    /**
     * Set only where a report is built, so it stays false after a load that ended with a failed
     * core.
     */
    private boolean hasLoadedReport = false;
    private TitanMedicalRequestReport report;

    /**
     * These start true and are then set by parseResponse and by each loadMore call from the size
     * of the last page.
     */
    private boolean hasMoreWaitingRequests = true;
    private boolean hasMoreTreatingRequests = true;
    private boolean hasMoreDischargedRequests = true;

    /**
     * The limit asked of each core per call; a combined result at least this large marks that
     * status as having more.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Called once a load has ended, whether or not it produced a report.
     */
    public interface MedicalRequestsReportCompletion {
        void finishedLoadingReport();
    }

    public MedicalRequestReportLoader(TitanUser user) {
        this.user = user;
        cores = new ArrayList<>(user.allCores());
    }

    public boolean hasLoadedReport() { return hasLoadedReport; }
    public boolean isLoadingReport() { return isLoadingReport; }
    public boolean hasMoreWaitingRequests() { return hasMoreWaitingRequests; }
    public boolean hasMoreTreatingRequests() { return hasMoreTreatingRequests; }
    public boolean hasMoreDischargedRequests() { return hasMoreDischargedRequests; }
    public TitanMedicalRequestReport getReport() { return report; }

    public void loadReport(TitanPopulationStatusSortByMethod orderBy, Set<TitanOrgUnit> orgUnitsFilter, MedicalRequestsReportCompletion completion) {
        // A call made while a load runs returns here without running its completion, so that
        // caller is never told when the running load ends.
        if (isLoadingReport) {
            return;
        }

        isLoadingReport = true;

        // Each array gets one response per core that answered that status, so the discharged
        // array's length is the number of cores whose whole chain succeeded. With three cores, two
        // finishing and one failing, 2 + 1 failed = 3 ends the load.
        final JSONArray allWaitingRequests = new JSONArray();
        final JSONArray allTreatingRequests  = new JSONArray();
        final JSONArray allDischargedRequests = new JSONArray();
        // Cores with none of the filtered units are never called, and their requests are absent
        // from the report.
        Map<TitanCore, Set<TitanOrgUnit>> coreOrgunitMap = getCoresMap(orgUnitsFilter);
        final List<TitanCore> coreList = new ArrayList<>(coreOrgunitMap.keySet());

        // With no core to ask, no call can finish the load, so the report is finished here, empty.
        if (coreList.isEmpty()) {
            report = parseResponse(allWaitingRequests, allTreatingRequests, allDischargedRequests);
            isLoadingReport = false;
            hasLoadedReport = true;
            completion.finishedLoadingReport();
        }

        final Set<TitanCore> failedCores = new HashSet<>();
        for (TitanCore core : coreList) {
            final TMedCoreApi api = ApiCache.coreApi(core, TMedCoreApi.class);
            // A failed call ends this core's chain without a report. Completion runs once, when the
            // last chain of all has ended, so the load is not taken as over while others still run.
            final Runnable chainFailed = () -> {
                failedCores.add(core);
                if (allDischargedRequests.length() + failedCores.size() == coreList.size()) {
                    completion.finishedLoadingReport();
                    isLoadingReport = false;
                }
            };
            // Every chain starts at offset 0, and each core gets only its own share of the filter.
            api.getMedicalRequestsForOrgs(0, PAGE_SIZE, coreOrgunitMap.get(core), MedicalRequestStatusType.WAITING, (success, response) -> {
                if (success && response != null) {
                    allWaitingRequests.put(response);
                    // Treating is asked only after waiting has succeeded, and discharged only
                    // after treating, so a failure at any step skips the steps after it.
                    api.getMedicalRequestsForOrgs(0, PAGE_SIZE, coreOrgunitMap.get(core), MedicalRequestStatusType.TREATING, (success1, response1) -> {
                        if (success1 && response1 != null) {
                            allTreatingRequests.put(response1);
                            api.getMedicalRequestsForOrgs(0, PAGE_SIZE, coreOrgunitMap.get(core), MedicalRequestStatusType.DISCHARGED, (success2, response2) -> {
                                if (success2 && response2 != null) {
                                    allDischargedRequests.put(response2);

                                    // The report is built once every core in coreList has finished
                                    // its third call, whichever core answers last.
                                    if (allDischargedRequests.length() == coreList.size()) {
                                        // Only reached when every core succeeded, so each array
                                        // holds exactly one response per core.
                                        report = parseResponse(allWaitingRequests, allTreatingRequests, allDischargedRequests);
                                        isLoadingReport = false;
                                        hasLoadedReport = true;
                                        completion.finishedLoadingReport();
                                    } else if (allDischargedRequests.length() + failedCores.size() == coreList.size()) {
                                        // Another core failed, so this last chain ends the load
                                        // without setting report or hasLoadedReport.
                                        completion.finishedLoadingReport();
                                        isLoadingReport = false;
                                    }
                                } else {
                                    chainFailed.run();
                                }
                            });
                        } else {
                            chainFailed.run();
                        }
                    });
                } else {
                    chainFailed.run();
                }
            });
        }
    }

    /**
     * Groups the filter by core, keeping only the user's cores that have at least one filtered org
     * unit. For example, units u1 and u2 on core A and u3 on core B give {A: {u1, u2}, B: {u3}},
     * and a core C with none is left out.
     */
    private Map<TitanCore, Set<TitanOrgUnit>> getCoresMap(Set<TitanOrgUnit> orgUnitsFilter) {
        Map<TitanCore, Set<TitanOrgUnit>> coreMap = new HashMap<>();
        for (TitanCore core : user.allCores()) {
            Set<TitanOrgUnit> coreOrgUnits = new HashSet<>();

            for (TitanOrgUnit orgUnit : orgUnitsFilter) {
                if (orgUnit.core.equals(core)) {
                    coreOrgUnits.add(orgUnit);
                }
            }

            if (!coreOrgUnits.isEmpty()) {
                coreMap.put(core, coreOrgUnits);
            }
        }
        return coreMap;
    }

    /**
     * Each core is asked from its own offset, the number of waiting requests already in the report
     * from that core's filtered org units. A failed response is skipped instead of stopping the
     * load. With no report yet, completion runs at once and nothing is fetched.
     */
    public void loadMoreWaitingReplies(TitanPopulationStatusSortByMethod orderBy, Set<TitanOrgUnit> orgUnitsFilter, MedicalRequestsReportCompletion completion) {
        if (report == null) {
            completion.finishedLoadingReport();
            return;
        }

        Map<TitanCore, Set<TitanOrgUnit>> coreOrgunitMap = getCoresMap(orgUnitsFilter);
        final List<TitanCore> coreList = new ArrayList<>(coreOrgunitMap.keySet());
        final JSONArray newWaitingReplies = new JSONArray();
        final Set<TitanCore> answeredCores = new HashSet<>();

        for (final TitanCore core : coreList) {
            // The offset is counted per core from the report, so one core's extra rows do not
            // shift where another core resumes.
            ApiCache.coreApi(core, TMedCoreApi.class).getMedicalRequestsForOrgs(coreOffset(report.getWaitingRequests(), coreOrgunitMap.get(core)), PAGE_SIZE, coreOrgunitMap.get(core), MedicalRequestStatusType.WAITING, (success, response) -> {
                if (success && response != null) {
                    newWaitingReplies.put(response);
                }

                // A failed answer is counted too, so completion runs once when every core has
                // answered. If no core has filtered units, no call is made and completion does not
                // run.
                answeredCores.add(core);
                if (answeredCores.size() == coreList.size()) {
                    // Do we have more to load?
                    List<TitanMedicalRequest> moreRequests = parseResponses(newWaitingReplies);
                    // The flag comes from the total across cores, not from each core. Two cores
                    // returning 12 and 10 give 22, so the flag is true; 8 and 7 give 15, so it is
                    // false.
                    hasMoreWaitingRequests = moreRequests.size() < PAGE_SIZE ? false : true;
                    report.addWaitingRequests(moreRequests);
                    completion.finishedLoadingReport();
                }
            });
        }
    }

    /**
     * Works like loadMoreWaitingReplies, but over the report's treating list and the TREATING
     * status.
     */
    public void loadMoreTreatingReplies(TitanPopulationStatusSortByMethod orderBy, Set<TitanOrgUnit> orgUnitsFilter, MedicalRequestsReportCompletion completion) {
        if (report == null) {
            completion.finishedLoadingReport();
            return;
        }

        Map<TitanCore, Set<TitanOrgUnit>> coreOrgunitMap = getCoresMap(orgUnitsFilter);
        final List<TitanCore> coreList = new ArrayList<>(coreOrgunitMap.keySet());
        final JSONArray newTreatingReplies = new JSONArray();
        final Set<TitanCore> answeredCores = new HashSet<>();

        for (final TitanCore core : coreList) {
            // The offset comes from the report's current treating list, so two overlapping calls
            // could compute the same offset.
            ApiCache.coreApi(core, TMedCoreApi.class).getMedicalRequestsForOrgs(coreOffset(report.getTreatingRequests(), coreOrgunitMap.get(core)), PAGE_SIZE, coreOrgunitMap.get(core), MedicalRequestStatusType.TREATING, (success, response) -> {
                if (success && response != null) {
                    newTreatingReplies.put(response);
                }

                answeredCores.add(core);
                if (answeredCores.size() == coreList.size()) {
                    // Do we have more to load?
                    List<TitanMedicalRequest> moreRequests = parseResponses(newTreatingReplies);
                    // Set from the combined size of every core's page, as in the waiting case.
                    hasMoreTreatingRequests = moreRequests.size() < PAGE_SIZE ? false : true;
                    report.addTreatingRequests(moreRequests);
                    completion.finishedLoadingReport();
                }
            });
        }
    }

    /**
     * Works like loadMoreWaitingReplies, but over the report's discharged list and the DISCHARGED
     * status.
     */
    public void loadMoreDischargedReplies(TitanPopulationStatusSortByMethod orderBy, Set<TitanOrgUnit> orgUnitsFilter, MedicalRequestsReportCompletion completion) {
        if (report == null) {
            completion.finishedLoadingReport();
            return;
        }

        Map<TitanCore, Set<TitanOrgUnit>> coreOrgunitMap = getCoresMap(orgUnitsFilter);
        final List<TitanCore> coreList = new ArrayList<>(coreOrgunitMap.keySet());
        final JSONArray newDischargedReplies = new JSONArray();
        final Set<TitanCore> answeredCores = new HashSet<>();

        for (final TitanCore core : coreList) {
            // The offset comes from the report's current discharged list, filtered to this core's
            // units.
            ApiCache.coreApi(core, TMedCoreApi.class).getMedicalRequestsForOrgs(coreOffset(report.getDischargedRequests(), coreOrgunitMap.get(core)), PAGE_SIZE, coreOrgunitMap.get(core), MedicalRequestStatusType.DISCHARGED, (success, response) -> {
                if (success && response != null) {
                    newDischargedReplies.put(response);
                }

                answeredCores.add(core);
                if (answeredCores.size() == coreList.size()) {
                    // Do we have more to load?
                    List<TitanMedicalRequest> moreRequests = parseResponses(newDischargedReplies);
                    // Set from the combined size of every core's page, as in the waiting case.
                    hasMoreDischargedRequests = moreRequests.size() < PAGE_SIZE ? false : true;
                    report.addDischargedRequests(moreRequests);
                    completion.finishedLoadingReport();
                }
            });
        }
    }

    /**
     * Counts the requests of these org units, one core's share of the filter. That core has sent
     * just these, so its next page starts there.
     */
    private int coreOffset(List<TitanMedicalRequest> requests, Set<TitanOrgUnit> coreOrgUnits) {
        // If the report holds 25 requests and 15 of them belong to units u1 or u2 of core A, A's
        // offset is 15.
        int offset = 0;
        for (TitanMedicalRequest request : requests) {
            // A request counts only when its org unit is in the set, so requests from other cores
            // add nothing.
            if (coreOrgUnits.contains(request.getOrgUnit())) {
                offset++;
            }
        }
        return offset;
    }

    /**
     * Each status list is the flattened alerts of all cores. The has-more flags test the total
     * against PAGE_SIZE, so 20 or more sets a flag to true.
     */
    private TitanMedicalRequestReport parseResponse(JSONArray waitingRequests, JSONArray treatingRequests, JSONArray dischargedRequests) {
        List<TitanMedicalRequest> parsedWaitingRequests = parseResponses(waitingRequests);
        List<TitanMedicalRequest> parsedTreatingRequests = parseResponses(treatingRequests);
        List<TitanMedicalRequest> parsedDischargedRequests = parseResponses(dischargedRequests);

        hasMoreWaitingRequests = parsedWaitingRequests.size() >= PAGE_SIZE;
        hasMoreTreatingRequests = parsedTreatingRequests.size() >= PAGE_SIZE;
        hasMoreDischargedRequests = parsedDischargedRequests.size() >= PAGE_SIZE;

        // If the report can't be built, the error is printed and null is returned. loadReport
        // still stores that null, so each loadMore call then runs its completion at once.
        try {
            return new TitanMedicalRequestReport(parsedWaitingRequests, parsedTreatingRequests, parsedDischargedRequests);
        } catch (TitanObjectCreationException ex) {
            System.out.println("Failed to create medical request report: " + ex);
        }
        return null;
    }

    /**
     * Turns each response's "alerts" entries into requests, and resolves each entry's org unit
     * from _embedded.orgUnit.id through the user.
     */
    private List<TitanMedicalRequest> parseResponses(JSONArray responses) {
        List<TitanMedicalRequest> requests = new ArrayList<>();

        for (int i = 0; i < responses.length(); i++) {
            // The try covers a whole response, so one bad alert drops it and every alert after it
            // in that response, while other responses still parse.
            try {
                // A response without an "alerts" array adds nothing and raises no error.
                JSONArray alerts = responses.getJSONObject(i).optJSONArray("alerts");
                if (alerts != null) {
                    for (int ii = 0; ii < alerts.length(); ii++) {
                        JSONObject alertJSON = alerts.getJSONObject(ii);
                        JSONObject orgUnitJSON = alertJSON.getJSONObject("_embedded").getJSONObject("orgUnit");
                        TitanOrgUnit orgUnit = user.getOrgUnit(orgUnitJSON.getString("id"));
                        requests.add(new TitanMedicalRequest(alertJSON, orgUnit));
                    }
                }
            } catch (Exception ex) {
                System.out.println("Failed to parse medical request: " + ex);
            }
        }

        return requests;
    }
}
