/*
 * Loads the scheduled broadcasts a user may see, builds a report from the first page of each core,
 * and appends later pages when asked. The cores used are those holding an org unit where the user
 * has schedule or emergency-schedule broadcast permission. loadReport sends one request per core,
 * gathers the replies in a shared array, and builds the report when the last reply arrives,
 * recording how many broadcasts each core returned. loadMoreScheduledBroadcasts needs a report
 * from loadReport first and asks each core from its recorded count. reloadBroadcastMessage fetches
 * one broadcast in a chosen language and replaces it in the report; its text is then reused
 * whenever that broadcast is parsed again.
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
import swipe.android.titanHst.api.BroadcastMessagesApi;
import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.model.TitanCore;
import swipe.android.titanHst.model.TitanLanguage;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.broadcasts.TitanBroadcastMessage;
import swipe.android.titanHst.model.broadcasts.TitanScheduledBroadcastReport;
import swipe.android.titanHst.model.user.TitanUser;

public class ScheduledBroadcastReportLoader {
    /**
     * Page size for each core's request. hasMore compares it with the total parsed across all
     * cores, not with any single core's count.
     */
    private static final int PAGE_SIZE = 20;

    private TitanUser user;
    private TitanScheduledBroadcastReport report;
    /**
     * Set while a loadReport fan-out is outstanding, so a second call made meanwhile returns
     * without doing anything.
     */
    private boolean isLoadingReport = false;
    /**
     * Becomes true when loadReport finishes, whether it built a report, failed, or found no cores.
     */
    private boolean hasLoadedReport = false;
    /**
     * Starts true and is recomputed after each successful parse in parseResponse or
     * loadMoreScheduledBroadcasts.
     */
    private boolean hasMore = true;
    /**
     * Raw count of broadcasts each core has returned so far, taken before org-unit filtering. It
     * is the start offset for that core's next page.
     */
    private Map<TitanCore, Integer> coreOffsets = new HashMap<>();

    /**
     * Broadcast id to the language last chosen in reloadBroadcastMessage. parseResponses uses the
     * presence of an entry as the signal to reuse the stored text.
     */
    private HashMap<String, TitanLanguage> broadcastMessagesLanguageMap = new HashMap<>();
    /**
     * Broadcast id to the message text from the last reload. It is read only when the language map
     * has an entry for the same id.
     */
    private HashMap<String, String> broadcastMessagesMap = new HashMap<>();

    public ScheduledBroadcastReportLoader(TitanUser user) {
        this.user = user;
    }

    public boolean hasLoadedReport() {
        return hasLoadedReport;
    }

    public boolean isLoadingReport() {
        return isLoadingReport;
    }

    public boolean hasMore() { return hasMore; }

    public TitanScheduledBroadcastReport getReport() {
        return report;
    }

    public void loadReport(ScheduledBroadcastReportCompletion completion) {
        if (isLoadingReport) {
            return;
        }

        isLoadingReport = true;

        // Shared by every callback below. Each core's reply object is appended in the order the
        // replies arrive.
        JSONArray reports = new JSONArray();
        Map<TitanCore, Set<TitanOrgUnit>> coresMap = getCoresMap();
        List<TitanCore> coresList = new ArrayList<>(coresMap.keySet());
        // With no permitted core, no request is made. The report keeps its previous value, which
        // is null before any successful load.
        if (coresList.isEmpty()) {
            isLoadingReport = false;
            hasLoadedReport = true;
            completion.finishedLoadingReport();
            return;
        }
        // Single-element arrays let the lambdas change the counter and the failure flag.
        int[] pending = {coresList.size()};
        boolean[] failed = {false};
        Map<TitanCore, Integer> offsets = new HashMap<>();
        for (TitanCore core : coresList) {
            ApiCache.coreApi(core, BroadcastMessagesApi.class).getScheduledBroadcastMessages(0, PAGE_SIZE,
                    (success, response) -> {
                // After one core fails, the replies from the other cores are dropped, so the
                // completion runs only once for that load.
                if (failed[0]) {
                    return;
                }
                // On failure the report and coreOffsets keep their previous values.
                if (!success || response == null) {
                    failed[0] = true;
                    completion.finishedLoadingReport();
                    isLoadingReport = false;
                    hasLoadedReport = true;
                    return;
                }

                reports.put(response);
                // Offsets go into a local map and replace coreOffsets only when every core has
                // succeeded, so a failed load never leaves partial offsets behind.
                offsets.put(core, broadcastCount(response));

                // The report is built when the callback for the last outstanding core arrives.
                if (--pending[0] == 0) {
                    // parseResponse returns null if the report cannot be created. With a null
                    // report, loadMoreScheduledBroadcasts returns at once and reloads find no
                    // index.
                    report = parseResponse(reports);
                    coreOffsets = offsets;
                    isLoadingReport = false;
                    hasLoadedReport = true;
                    completion.finishedLoadingReport();
                }
            });
        }
    }

    /**
     * Merges both permission sets, so a unit holding both permissions appears once, then groups
     * the units by core. Only cores from user.allCores() are considered, and cores with no
     * matching unit are left out of the map.
     */
    private Map<TitanCore, Set<TitanOrgUnit>> getCoresMap() {
        Set<TitanOrgUnit> units = new HashSet<>(user.orgUnitsWithScheduleBroadcastPermissions());
        units.addAll(user.orgUnitsWithScheduleEmergencyBroadcastPermissions());

        Map<TitanCore, Set<TitanOrgUnit>> coresMap = new HashMap<>();
        for (TitanCore core : user.allCores()) {
            Set<TitanOrgUnit> orgUnits = new HashSet<>();

            for (TitanOrgUnit unit : units) {
                if (unit.core.equals(core)) {
                    orgUnits.add(unit);
                }
            }

            if (!orgUnits.isEmpty()) {
                coresMap.put(core, orgUnits);
            }
        }
        return coresMap;
    }

    /**
     * Each core is asked from the number of broadcasts that core has returned so far. A failed core
     * is skipped, not treated as the end.
     */
    public void loadMoreScheduledBroadcasts(ScheduledBroadcastReportCompletion completion) {
        if (report == null) {
            completion.finishedLoadingReport();
            return;
        }

        Map<TitanCore, Set<TitanOrgUnit>> coresMap = getCoresMap();
        List<TitanCore> coresList = new ArrayList<>(coresMap.keySet());
        JSONArray reports = new JSONArray();
        int[] pending = {coresList.size()};

        for (TitanCore core : coresList) {
            // A core absent from coreOffsets, for example one that gained permissions after
            // loadReport, starts again from 0.
            int offset = coreOffsets.containsKey(core) ? coreOffsets.get(core) : 0;
            ApiCache.coreApi(core, BroadcastMessagesApi.class).getScheduledBroadcastMessages(
                    offset, PAGE_SIZE, (success, response) -> {
                // A failed core adds nothing and keeps its offset, but it still counts down, so
                // the other cores' results are still appended.
                if (success && response != null) {
                    reports.put(response);
                    coreOffsets.put(core, offset + broadcastCount(response));
                }

                if (--pending[0] == 0) {
                    List<TitanBroadcastMessage> messages = parseResponses(reports);

                    // Example: two cores returning 12 and 9 parsed broadcasts give 21, which is at
                    // least 20, so hasMore is true. Results of 5 and 3 give false.
                    hasMore = (messages.size() >= PAGE_SIZE);

                    // New pages are appended to the existing report.
                    report.addWaitingRequests(messages);
                    completion.finishedLoadingReport();
                }
            });
        }
    }

    private int broadcastCount(JSONObject response) {
        JSONArray broadcasts = response.optJSONArray("broadcasts");
        // A reply without a "broadcasts" array counts as 0, so that core's offset does not move.
        return broadcasts == null ? 0 : broadcasts.length();
    }

    /**
     * Sets hasMore from the first page's parsed total. It returns null if the report cannot be
     * created; the error is only printed.
     */
    private TitanScheduledBroadcastReport parseResponse(JSONArray response) {
        List<TitanBroadcastMessage> messages = parseResponses(response);
        hasMore = (messages.size() >= PAGE_SIZE);

        try {
            return new TitanScheduledBroadcastReport(messages);
        } catch (TitanObjectCreationException e) {
            System.out.println("Failed to create scheduled broadcast report: " + e);
            return null;
        }
    }

    /**
     * Each element of the array is one core's reply. A broadcast is skipped when user.getOrgUnit
     * finds no unit for its embedded org unit id.
     */
    private List<TitanBroadcastMessage> parseResponses(JSONArray response) {
        List<TitanBroadcastMessage> messages = new ArrayList<>();

        for (int i = 0; i < response.length(); i++) {
            // The try covers a whole core's reply, so an exception at one broadcast drops it and
            // every later broadcast in that reply. Broadcasts already added are kept.
            try {
                JSONObject object = response.getJSONObject(i);

                JSONArray broadcasts = object.optJSONArray("broadcasts");
                if (broadcasts != null) {
                    for (int j = 0; j < broadcasts.length(); j++) {
                        JSONObject messageObject = broadcasts.getJSONObject(j);

                        JSONObject orgUnitObject = messageObject.getJSONObject("_embedded")
                                .getJSONObject("orgUnit");
                        TitanOrgUnit orgUnit = user.getOrgUnit(orgUnitObject.getString("id"));

                        if (orgUnit != null) {
                            TitanBroadcastMessage message = new TitanBroadcastMessage(messageObject, orgUnit);

                            // A broadcast reloaded earlier in some language keeps the reloaded
                            // text when its page is parsed again.
                            if (broadcastMessagesLanguageMap.get(message.getId()) != null) {
                                message.setMessage(broadcastMessagesMap.get(message.getId()));
                            }

                            messages.add(message);
                        }
                    }
                }
            } catch (Exception e) {
                System.out.println("Failed to parse scheduled broadcast message: " + e.getMessage());
            }
        }
        return messages;
    }

    /**
     * Only a broadcast already in the report can be reloaded; otherwise the completion gets null.
     * The index is found again when the reply arrives; if the broadcast has left the report by
     * then, the completion gets null.
     */
    public void reloadBroadcastMessage(TitanBroadcastMessage message, TitanLanguage language,
                                                  ScheduledBroadcastReportUpdatedCompletion completion) {
        // The index only checks that the broadcast is in the report now. It is looked up again
        // inside the callback.
        int index = getBroadcastIndex(message);
        BroadcastMessagesApi api = ApiCache.coreApi(message.getOrgUnit().core, BroadcastMessagesApi.class);

        if (index == -1) {
            completion.broadcastMessageUpdated(null);
            return;
        }

        api.getSingleBroadcast(message.getId(), language, (success, response) -> {
            if (!success || response == null) {
                completion.broadcastMessageUpdated(null);
                return;
            }

            TitanBroadcastMessage newMessage = new TitanBroadcastMessage(response, message.getOrgUnit());

            // The report may have been replaced or extended while the request was pending, so the
            // earlier index can be stale.
            int currentIndex = getBroadcastIndex(message);
            if (currentIndex == -1) {
                completion.broadcastMessageUpdated(null);
                return;
            }

            report.updateBroadcastMessage(currentIndex, newMessage);

            // These entries make later parses of the same broadcast keep this text, and
            // currentMessageLanguage report this language.
            broadcastMessagesLanguageMap.put(newMessage.getId(), language);
            broadcastMessagesMap.put(newMessage.getId(), newMessage.getMessage());

            completion.broadcastMessageUpdated(newMessage);
        });
    }

    /**
     * Returns null for a broadcast that has never been reloaded.
     */
    public TitanLanguage currentMessageLanguage(TitanBroadcastMessage message) {
        return broadcastMessagesLanguageMap.get(message.getId());
    }

    /**
     * Linear scan that matches by id, not by object. It returns the first matching index, or -1
     * when there is no report or no match.
     */
    private int getBroadcastIndex(TitanBroadcastMessage message) {
        if (report == null) {
            return -1;
        }

        for (int i = 0; i < report.getScheduledBroadcasts().size(); i++) {
            TitanBroadcastMessage broadcastMessage = report.getScheduledBroadcasts().get(i);
            if (message.getId().equals(broadcastMessage.getId())) {
                return i;
            }
        }

        return -1;
    }




    public interface ScheduledBroadcastReportCompletion {
        void finishedLoadingReport();
    }

    public interface ScheduledBroadcastReportUpdatedCompletion {
        void broadcastMessageUpdated(TitanBroadcastMessage message);
    }
}
