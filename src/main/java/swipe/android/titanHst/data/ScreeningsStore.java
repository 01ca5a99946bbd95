/*
 * Holds the questionnaires from every core in the inherited paging list in one merged list, and
 * submits answers or fetches the user's results for a questionnaire it already holds. doImport
 * sends one request per core that needs data, tracks which cores have replied, and rebuilds the
 * list once every core has been accounted for. The submit and results calls look a questionnaire
 * up by id in that list to learn which core to call. Before a load has brought the questionnaire
 * in, they do nothing and never call their completion.
 */
package swipe.android.titanHst.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.QuestionnaireApi;
import swipe.android.titanHst.model.PagingStatus;
import swipe.android.titanHst.model.TitanCore;
import swipe.android.titanHst.model.TitanMembership;
import swipe.android.titanHst.model.questionnaire.TitanQuestionnaire;
import swipe.android.titanHst.model.questionnaire.TitanQuestionnaireAttachment;
import swipe.android.titanHst.model.questionnaire.TitanQuestionnaireOption;
import swipe.android.titanHst.model.questionnaire.TitanQuestionnaireQuestion;
import swipe.android.titanHst.model.user.TitanUser;

public class ScreeningsStore extends PagedDataStore<TitanQuestionnaire> implements Serializable {
    /**
     * A core is marked as having more data only when it returned exactly this many questionnaires.
     */
    private static final int PAGE_SIZE = 200;

    /**
     * Replaced as a whole when an import finishes. Lookups by id and the pending check read only
     * this list.
     */
    private List<TitanQuestionnaire> allQuestionnaires = new ArrayList<>();



    public void submitQuestionnaireResponse(Map<TitanQuestionnaireQuestion, List<TitanQuestionnaireOption>> answers,
                                            TitanQuestionnaireAttachment file,
                                            TitanQuestionnaireAttachment audioFile,
                                            String questionnaireId,
                                            SendQuestionnaireResponseCompletion completion) {
        // The core is taken from the held questionnaire, so the id must come from a questionnaire
        // loaded into this store.
        TitanQuestionnaire quest = findQuestionnaire(questionnaireId);
        if (quest == null) {
            // Client side logic error - questionnaire not found
            return;
        }


        ApiCache.coreApi(quest.getCore(), QuestionnaireApi.class).submitAnswers(answers, file, audioFile,
                questionnaireId, (success, response ) -> {
            // The completion receives only the success flag; the reply body is not used.
            if (success) {
                completion.questionnaireResponseSent(true);
            } else {
                // todo add alert message
                completion.questionnaireResponseSent(false);
            }
        });
    }

    public void getQuestionnaireResults(String questionnaireId, QuestionnaireResultCompletion completion) {
        TitanQuestionnaire quest = findQuestionnaire(questionnaireId);
        if (quest == null) {
            // Client side logic error - questionnaire not found
            return;
        }


        // The reply goes into updateWithAnswerResult whatever the success flag is. The held
        // questionnaire object is updated in place and then passed to the completion.
        ApiCache.coreApi(quest.getCore(), QuestionnaireApi.class).getQuestionnaireAnswersForMe(questionnaireId, (success, response) -> {
            quest.updateWithAnswerResult(response);
            completion.questionnaireResult(quest);
        });


    }

    /**
     * Linear scan that returns the first questionnaire with an equal id, or null.
     */
    private TitanQuestionnaire findQuestionnaire(String id) {
        for (TitanQuestionnaire questionnaire: allQuestionnaires) {
            if (questionnaire.getId().equals(id)) {
                return questionnaire;
            }
        }

        return null;
    }

    public ScreeningsStore(TitanUser user) {
        super(user, true);
    }


    @Override
    protected void clearData() {
        allQuestionnaires.clear();
    }

    @Override
    protected void doImport(boolean addingMoreData, DataUpdateCompletion<TitanQuestionnaire> completion) {
        // Stays false when a load for more finds no core with more data. The completion is then
        // called synchronously at the end.
        boolean hasUnloadedCore = false;
        Set<TitanCore> coresUpdated = new HashSet<>();
        List<TitanQuestionnaire> newQuestionnaires = new ArrayList<>();

        // A full reload requests every core from 0. A load for more requests only cores with
        // hasMoreData, starting at the count already loaded.
        for (PagingStatus page : paging) {
            if (!addingMoreData || page.hasMoreData) {
                int start = (addingMoreData) ? page.totalItemsLoaded : 0;
                hasUnloadedCore = true;
                QuestionnaireApi api = ApiCache.coreApi(page.core, QuestionnaireApi.class);

                api.getAllQuestionnaires(start, PAGE_SIZE, (success, response) -> {
                    // A failed or empty reply still marks the core as updated, leaving its paging
                    // counters unchanged.
                    if (success && response != null) {
                        List<TitanQuestionnaire> questionnaires = parseQuestionnaires(response, page.core);
                        newQuestionnaires.addAll(questionnaires);

                        // Both branches set hasMoreData the same way. Only the total differs: it
                        // accumulates when adding and is reset on a full reload.
                        if (addingMoreData) {
                            page.totalItemsLoaded += questionnaires.size();
                            page.hasMoreData = (questionnaires.size() == PAGE_SIZE);
                        } else {
                            page.totalItemsLoaded = questionnaires.size();
                            page.hasMoreData = (questionnaires.size() == PAGE_SIZE);
                        }
                    }

                    // The merge runs when the set of replied and skipped cores reaches the number
                    // of paging entries. Example: with three cores where only one has more, two
                    // are added by the else branch, and that core's reply makes three.
                    coresUpdated.add(page.core);

                    if (coresUpdated.size() == paging.size()) {
                        if (addingMoreData) {
                            // When adding, the new page goes before the questionnaires already
                            // held.
                            newQuestionnaires.addAll(allQuestionnaires);
                        }

                        allQuestionnaires.clear();
                        allQuestionnaires.addAll(newQuestionnaires);
                        completion.dataUpdated(getItems());
                    }
                });
            } else {
                coresUpdated.add(page.core);
            }
        }

        if (!hasUnloadedCore) {
            completion.dataUpdated(getItems());
        }
    }

    /**
     * Distinct cores of the org units in the user's memberships; several memberships in one core
     * yield one entry.
     */
    private Set<TitanCore> questionnaireCores() {
        Set<TitanCore> cores = new HashSet<>();

        for (TitanMembership membership : user.memberships) {
            cores.add(membership.orgUnit.core);
        }

        return cores;
    }

    /**
     * A reply without a "questionnaires" array gives an empty list. Each entry that fails to build
     * is printed and skipped, and the others are kept.
     */
    public List<TitanQuestionnaire> parseQuestionnaires(JSONObject response, TitanCore core) {
        JSONArray jsonQuests = response.optJSONArray("questionnaires");

        List<TitanQuestionnaire> questionnaires = new ArrayList<>();

        if (jsonQuests == null) {
            return questionnaires;
        }

        for (int i = 0; i < jsonQuests.length(); i++) {
            try {
                JSONObject object = jsonQuests.getJSONObject(i);
                questionnaires.add(new TitanQuestionnaire(object, user, core));
            } catch (Exception ex) {
                System.out.println("Failed to parse questionnaire: " + ex.getMessage());
            }
        }

        return questionnaires;
    }

    @Override
    public List<TitanQuestionnaire> getItems() {
        // A new list holding the same questionnaire objects, so changes to the list do not affect
        // the store.
        return new ArrayList<>(allQuestionnaires);
    }

    public TitanQuestionnaire getQuestionnaire(String id) {
        for (TitanQuestionnaire questionnaire: allQuestionnaires) {
            if (questionnaire.getId().equals(id)) {
                return questionnaire;
            }
        }

        return null;
    }


    /**
     * True when any held questionnaire has PENDING completion status; false for an empty store.
     */
    public boolean hasPendingQuestionnaire() {
        for (TitanQuestionnaire questionnaire: allQuestionnaires) {
            if (questionnaire.getCompletionStatus() == TitanQuestionnaire.TitanQuestionnaireCompletionStatus.PENDING) {
                return true;
            }
        }

        return false;
    }

    public interface SendQuestionnaireResponseCompletion {
        void questionnaireResponseSent(boolean successful);
    }

    public interface QuestionnaireResultCompletion {
        void questionnaireResult(TitanQuestionnaire result);
    }
}
