/*
 * Turns a map from each identifier to its questionnaires into a flat list of RecyclerView rows: a
 * name header per identifier, followed by that identifier's questionnaires newest first.
 * Questionnaires for which isCovidTestResultRequired or isVaccinePassportRequired returns true are
 * left out. The map is first turned into QuestionnaireSet objects sorted by name, and buildItems
 * then flattens those sets into QuestionnaireItem rows. The constructor, updateQuestionnaires and
 * removeQuestionnaire each rebuild the whole row list and call notifyDataSetChanged. Each row's
 * view type picks its layout, the views its holder looks up and how it is bound, and tapping a
 * questionnaire row passes the identifier and questionnaire to the listener.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanIdentifier;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.questionnaire.TitanQuestionnaire;

public class GroupScreeningsAdapter extends RecyclerView.Adapter<GroupScreeningsAdapter.QuestionnaireViewHolder> {

    private Context context;
    private QuestionnairesAdapterListener listener;
    /**
     * Rebuilt by cleanQuestionnaireSets and kept sorted by name; the lists taken from the caller's
     * map are stored as they are, not copied, so sorting and removal here act on those same lists.
     */
    private List<QuestionnaireSet> questionnaireSets = new ArrayList<>();

    /**
     * Rows currently displayed; getItemCount and getItemViewType treat null as an empty list.
     */
    private List<QuestionnaireItem> items;

    public GroupScreeningsAdapter(Context context,
                                  Map<TitanIdentifier, List<TitanQuestionnaire>> questionnaires,
                                  QuestionnairesAdapterListener listener){
        this.context = context;
        this.listener = listener;
        // Must run before buildItems, which reads questionnaireSets; the map must be non-null
        // because cleanQuestionnaireSets calls isEmpty on it.
        this.cleanQuestionnaireSets(questionnaires);
        this.items = buildItems();

        notifyDataSetChanged();
    }

    /**
     * Example: Ann has A (older) and B (newer), and Bob's only questionnaire requires a vaccine
     * passport; this gives [header Ann, B, A], and Bob gets no header.
     */
    private List<QuestionnaireItem> buildItems(){
        List<QuestionnaireItem> result = new ArrayList<>();

        for (QuestionnaireSet set: questionnaireSets) {
            // Skips sets with no shown questionnaire, including the empty sets made for
            // identifiers without questionnaires, so a header always has at least one row under
            // it.
            if (!this.areQuestionnairesValid(set.questionnaires)) {
                continue;
            }
            result.add(new QuestionnaireItem(set.user.name, QuestionnaireItem.QUESTIONNAIRE_SET_HEADER_ID));

            // Comparing item2 to item1 gives descending created date, so the newest comes first;
            // the set's own list is sorted in place.
            Collections.sort(set.questionnaires, (item1, item2) -> item2.getCreatedDate().compareTo(item1.getCreatedDate()));

            for (TitanQuestionnaire questionnaire : set.questionnaires) {
                // Same filter as areQuestionnairesValid, which is what guarantees the header added
                // above is followed by at least one row.
                if (!questionnaire.isCovidTestResultRequired() && !questionnaire.isVaccinePassportRequired()) {
                    result.add(new QuestionnaireItem(set.user, questionnaire));
                }
            }
        }
        // With nothing to show, a divider row and an empty-state title row keep the list from
        // being blank.
        if (result.size() == 0) {
            result.add(new QuestionnaireItem("", QuestionnaireItem.DIVIDER_10_ID));
            result.add(new QuestionnaireItem(getStringResource(R.string.no_screenings, "No Screenings Available"), QuestionnaireItem.EMPTY_TITLE_ID));
        }

        return result;
    }

    /**
     * True as soon as one questionnaire passes the filter; a null or empty list gives false.
     */
    private boolean areQuestionnairesValid(List<TitanQuestionnaire> questionnaires) {
        if (questionnaires != null && !questionnaires.isEmpty()) {
            for (TitanQuestionnaire questionnaire : questionnaires) {
                if (!questionnaire.isCovidTestResultRequired() && !questionnaire.isVaccinePassportRequired()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * getString(resId, str) uses str as a format argument for the resource text, so the resource
     * text is what is shown; with no context the result is an empty string.
     */
    private String getStringResource(int resId, String str) {
        if (this.context == null) {
            return "";
        }
        else {
            return this.context.getResources().getString(resId, str);
        }
    }

    /**
     * Replaces every set and row rather than merging with the current ones.
     */
    public void updateQuestionnaires(Map<TitanIdentifier, List<TitanQuestionnaire>> questionnaires){
        this.cleanQuestionnaireSets(questionnaires);
        this.items = this.buildItems();
        notifyDataSetChanged();
    }

    /**
     * Clearing first keeps sets from an earlier map from lingering; an empty map leaves no sets,
     * and buildItems then shows the empty state.
     */
    private void cleanQuestionnaireSets(Map<TitanIdentifier, List<TitanQuestionnaire>> questionnaires){
        questionnaireSets.clear();

        if(questionnaires.isEmpty()){
            return;
        }
        // Each key gets exactly one set; a null or empty list becomes a new empty list.
        for(TitanIdentifier user : questionnaires.keySet()){

            // Users without questionnaires still get an empty set
            if(this.hasQuestionnaires(user, questionnaires)){
                questionnaireSets.add(new QuestionnaireSet(user, questionnaires.get(user)));
            }
            else{
                questionnaireSets.add(new QuestionnaireSet(user, new ArrayList<>()));
            }
        }
        this.questionnaireSets = this.alphabetizeQuestionnaireSets(this.questionnaireSets);
    }

    private boolean hasQuestionnaires(TitanIdentifier user, Map<TitanIdentifier, List<TitanQuestionnaire>> questionnaires){
        List<TitanQuestionnaire> userQuestionnaires = questionnaires.get(user);
        return !(userQuestionnaires == null || userQuestionnaires.size() == 0);
    }

    private List<QuestionnaireSet> alphabetizeQuestionnaireSets(List<QuestionnaireSet> questionnaireSets){
        // String.compareTo is case-sensitive, so "Zoe" sorts before "adam" because upper-case
        // letters have lower character values.
        Collections.sort(questionnaireSets, (set1, set2) -> set1.user.name.compareTo(set2.user.name));
        return questionnaireSets;
    }

    /**
     * Removes the questionnaire from the first set whose list contains it (by equals) and then
     * stops; the rows are rebuilt even when no set contained it, and a set left empty loses its
     * header.
     */
    public void removeQuestionnaire(TitanQuestionnaire questionnaire){

        for(QuestionnaireSet questionnaireSet : this.questionnaireSets){
            if(questionnaireSet.questionnaires.contains(questionnaire)){
                questionnaireSet.questionnaires.remove(questionnaire);
                break;
            }
        }
        this.items = this.buildItems();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (this.items == null) {
            return 0;
        }
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (this.items == null) {
            return 0;
        }
        return this.items.get(position).viewType;
    }

    @NonNull
    @Override
    public QuestionnaireViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Stays 0 for a view type not listed below.
        int layout = 0;
        switch (viewType){
            case QuestionnaireItem.EMPTY_TITLE_ID:
                layout = R.layout.item_empty_safe;
                break;
            case QuestionnaireItem.QUESTIONNAIRE_ITEM_ID:
                layout = R.layout.item_selectable_questionnaire;
                break;
            case QuestionnaireItem.QUESTIONNAIRE_SET_HEADER_ID:
                layout = R.layout.section_header;
                break;
            case QuestionnaireItem.DIVIDER_10_ID:
                layout = R.layout.item_divider_questionnaire;
                break;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new QuestionnaireViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull QuestionnaireViewHolder holder, int position) {
        QuestionnaireItem item = items.get(position);
        holder.itemView.setFocusable(true);

        switch (item.viewType){
            case QuestionnaireItem.EMPTY_TITLE_ID:
                holder.titleText.setText(item.title);
                break;
            case QuestionnaireItem.QUESTIONNAIRE_ITEM_ID:
                holder.titleText.setText(item.title);
                // The listener is set again on every bind because holders are reused for different
                // rows.
                holder.itemLayout.setOnClickListener(v -> listener.clickedQuestionnaire(item.user, item.questionnaire));
                holder.siteText.setText(getOrgUnitText(item.questionnaire.getOrgUnits()));

                // Any completion status other than FAILED or PASSED keeps the primary color and
                // the "not completed" text.
                int colorId = R.color.colorPrimary;
                String status = getStringResource(R.string.not_completed, "Not Completed");
                switch (item.questionnaire.getCompletionStatus()){
                    case FAILED:
                        status = getStringResource(R.string.self_reported_failed, "Self Reported: Failed");
                        colorId =  R.color.red;
                        break;
                    case PASSED:
                        status = getStringResource(R.string.self_reported_passed, "Self Reported: Passed");
                        colorId =  R.color.titan_green;
                        break;
                    default:
                        break;
                }

                holder.statusText.setTextColor(this.context.getResources().getColor(colorId));
                holder.statusText.setText(status);
                break;
            case QuestionnaireItem.QUESTIONNAIRE_SET_HEADER_ID:
                // toUpperCase() uses the default locale.
                holder.titleText.setText(item.title.toUpperCase());
                break;
            case QuestionnaireItem.DIVIDER_10_ID:
                // Divider holders look up no child views; only the row height is changed, to 160
                // pixels.
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                layoutParams.height = 160;
                holder.itemView.setLayoutParams(layoutParams);
                break;
        }
    }

    /**
     * Puts one org unit name per line; an empty set gives an empty string.
     */
    private String getOrgUnitText(Set<TitanOrgUnit> orgUnits){
        List<String> names = new ArrayList<>();
        for(TitanOrgUnit orgUnit : orgUnits){
            names.add(orgUnit.name);
        }

        return TextUtils.join("\n", names);
    }

    /**
     * A null list is replaced by a new empty list, so later code can iterate over questionnaires
     * without a null check.
     */
    public static class QuestionnaireSet {

        public final TitanIdentifier user;
        public final List<TitanQuestionnaire> questionnaires;

        public QuestionnaireSet(TitanIdentifier user, List<TitanQuestionnaire> questionnaires){
            this.user = user;
            this.questionnaires = questionnaires != null ? questionnaires : new ArrayList<>();
        }
    }

    /**
     * The constants serve both as RecyclerView view types and as switch cases in this file, so
     * they only need to stay distinct.
     */
    private class QuestionnaireItem {

        static final int EMPTY_TITLE_ID = 1;
        static final int QUESTIONNAIRE_ITEM_ID = 3;
        static final int QUESTIONNAIRE_SET_HEADER_ID = 5;
        static final int DIVIDER_10_ID = 18;

        final String title;
        final TitanIdentifier user;
        final TitanQuestionnaire questionnaire;
        final int viewType;

        /**
         * Header, divider and empty-title rows have null user and questionnaire; only
         * QUESTIONNAIRE_ITEM_ID rows may have those fields read.
         */
        QuestionnaireItem(String title, int viewType){
            this.title = title;
            this.viewType = viewType;
            this.user = null;
            this.questionnaire = null;
        }

        QuestionnaireItem(TitanIdentifier user, TitanQuestionnaire questionnaire){
            this.user = user;
            this.questionnaire = questionnaire;
            this.viewType = QUESTIONNAIRE_ITEM_ID;
            this.title = questionnaire.getName();
        }
    }

    /**
     * Fields a view type does not use stay null, and divider holders set none of them.
     */
    static class QuestionnaireViewHolder extends RecyclerView.ViewHolder {

        TextView titleText;
        TextView siteText;
        TextView statusText;
        View itemLayout;

        QuestionnaireViewHolder(@NonNull View itemView, int viewType) {
            super(itemView);

            switch (viewType){
                case QuestionnaireItem.EMPTY_TITLE_ID:
                    titleText = itemView.findViewById(R.id.empty_text);
                    break;
                case QuestionnaireItem.QUESTIONNAIRE_ITEM_ID:
                    titleText = itemView.findViewById(R.id.title_text);
                    siteText = itemView.findViewById(R.id.site_text);
                    statusText = itemView.findViewById(R.id.status_text);
                    itemLayout = itemView.findViewById(R.id.item_layout);
                    break;
                case QuestionnaireItem.QUESTIONNAIRE_SET_HEADER_ID:
                    titleText = itemView.findViewById(R.id.header_text);
                    break;
            }
        }
    }

    public interface QuestionnairesAdapterListener {

        void clickedQuestionnaire(TitanIdentifier user, TitanQuestionnaire questionnaire);
    }
}
