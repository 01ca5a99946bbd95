/*
 * Turns a user's questionnaires, grouped by account, into a flat RecyclerView list of typed rows:
 * an optional tracing opt-in banner, then per-account section headers followed by questionnaire
 * rows. Callers feed data through updateQuestionnaires, locationUpdated, setCovidTrackingEnabled
 * or removeQuestionnaire. Each of these rebuilds the row list with buildItems and notifies the
 * view. The integer view type stored on each row drives layout choice in onCreateViewHolder, view
 * lookup in the view holder and binding in onBindViewHolder. User actions go back out through the
 * listener interface.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.tabs.TabType;
import swipe.android.titanHst.model.TitanAccount;
import swipe.android.titanHst.model.TitanGeofenceCircle;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.questionnaire.TitanQuestionnaire;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanUtils;

public class ScreeningsAdapter extends RecyclerView.Adapter<ScreeningsAdapter.QuestionnaireViewHolder> {


    private Context context;
    private TitanUser user;
    private QuestionnairesAdapterListener listener;
    private Location lastLocation;
    /**
     * Stays null until one of the rebuilding methods runs, so the constructor alone yields zero
     * rows.
     */
    private List<QuestionnaireItem> items;
    /**
     * Already padded and sorted by cleanQuestionnaireSets; removeQuestionnaire edits these lists
     * in place.
     */
    private List<QuestionnaireSet> questionnaireSets;

    public ScreeningsAdapter(Context context, TitanUser user, List<QuestionnaireSet> questionnaireSets, Location lastLocation, QuestionnairesAdapterListener listener) {
        this.context = context;
        this.user = user;
        this.listener = listener;
        this.lastLocation = lastLocation;
        this.questionnaireSets = cleanQuestionnaireSets(questionnaireSets);
    }

    /**
     * Receives the row click, the info-button tap and the new opt-in switch state.
     */
    public interface QuestionnairesAdapterListener {
        void clickedQuestionnaire(TitanQuestionnaire questionnaire);
        void clickInfoButton();
        void clickedOptIn(boolean optIn);
    }

    /**
     * Row order is fixed: the tracing banner (type 12) comes first when the user has
     * background-tracking geofences and the screening tab. Then either a divider (18) plus the "no
     * screenings" text (1), or per-account headers (5) each followed by questionnaire rows (3).
     */
    private List<QuestionnaireItem> buildItems() {

        List<QuestionnaireItem> items = new ArrayList<>();

        if (this.user.orgUnitsWithBackgroundTrackingEnabledGeofences().size() > 0 && TabType.tabTypesForUser(user).contains(TabType.SCREENING)) {
            items.add(new QuestionnaireItem(getStringResource(R.string.opt_in_interactions_tracking), 12));
        }
        if (questionnaireSets.isEmpty()) {
            items.add(new QuestionnaireItem("", 18));
            items.add(new QuestionnaireItem(getStringResource(R.string.no_screenings), 1));
            return items;
        }

        for (QuestionnaireSet questionnaireSet : questionnaireSets) {
            // Sets with no questionnaires add no header, so accounts padded in by
            // cleanQuestionnaireSets stay invisible.
            if (questionnaireSet.questionnaires.isEmpty()) {
                continue;
            }
            items.add(new QuestionnaireItem(questionnaireSet.account.name, 5));

            // Sorts newest first by comparing o2 to o1. It reorders the set's own list, so the
            // caller's list changes too.
            Collections.sort(questionnaireSet.questionnaires, (o1, o2) -> o2.getCreatedDate().compareTo(o1.getCreatedDate()));
            for (TitanQuestionnaire questionnaire : questionnaireSet.questionnaires) {
                items.add(new QuestionnaireItem(questionnaire));
            }
        }
        return items;
    }

    private String getStringResource(int res) {
        // Returns an empty string when there is no context, so row titles can be blank rather than
        // throwing.
        if (context == null) {
            return "";
        }
        return context.getResources().getString(res);
    }

    private String getStringResource(int res, String arg) {
        if (context == null) {
            return "";
        }
        return context.getResources().getString(res, arg);
    }

    public void locationUpdated(Location lastLocation) {
        // The location only affects the geofence text in the banner, but the whole row list is
        // rebuilt anyway.
        this.lastLocation = lastLocation;
        this.items = buildItems();
        this.notifyDataSetChanged();
    }

    public void updateQuestionnaires(List<QuestionnaireSet> questionnaireSets) {
        this.questionnaireSets = cleanQuestionnaireSets(questionnaireSets);
        this.items = buildItems();
        this.notifyDataSetChanged();
    }

    private List<QuestionnaireSet> cleanQuestionnaireSets(List<QuestionnaireSet> questionnaireSets) {

        // An empty input returns a fresh empty list without padding. This keeps buildItems on its
        // "no screenings" branch even when the user has accounts.
        if (questionnaireSets.isEmpty()) {
            return new ArrayList<>();
        }

        // add empty set for accounts without questionnaires
        for (TitanAccount account : this.user.getAccounts()) {

            // Appends to the caller's list, so that list gains an empty set for every account it
            // lacked.
            if (!hasQuestionnaires(account, questionnaireSets)) {
                QuestionnaireSet set = new QuestionnaireSet(account, new ArrayList<>());
                questionnaireSets.add(set);
            }
        }

        return alphabetizeQuestionnaireSets(questionnaireSets);

    }

    private boolean hasQuestionnaires(TitanAccount account, List<QuestionnaireSet> questionnaireSets) {
        // Matches on account equality alone, so a set with an empty questionnaire list still
        // counts as present.
        for (QuestionnaireSet questionnaireSet : questionnaireSets) {
            if (questionnaireSet.account.equals(account)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only rebuilds and redraws so the banner re-reads the stored tracking flag; it stores nothing
     * itself.
     */
    public void setCovidTrackingEnabled() {
        this.items = buildItems();
        this.notifyDataSetChanged();
    }

    private List<QuestionnaireSet> alphabetizeQuestionnaireSets(List<QuestionnaireSet> questionnaireSets) {
        // Uses case-sensitive String.compareTo, so uppercase names sort before lowercase, e.g.
        // "Zeta" before "alpha".
        Collections.sort(questionnaireSets, (o1, o2) -> o1.account.name.compareTo(o2.account.name));
        return questionnaireSets;
    }

    public void removeQuestionnaire(TitanQuestionnaire questionnaire) {
        // Removes the questionnaire from the first set that holds it and stops there.
        for (QuestionnaireSet questionnaireSet : questionnaireSets) {
            if (questionnaireSet.questionnaires.contains(questionnaire)) {
                questionnaireSet.questionnaires.remove(questionnaire);
                break;
            }
        }
        this.items = buildItems();
        this.notifyDataSetChanged();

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
        // Each type emitted by buildItems has its own layout here; type 14 also has one.
        int resource = 0;
        switch (viewType) {
            case 5:
                resource = R.layout.section_header;
                break;
            case 3:
                resource = R.layout.item_selectable_questionnaire;
                break;
            case 12:
                resource = R.layout.item_covid_tracing;
                break;
            case 18:
                resource = R.layout.item_divider_questionnaire;
                break;
            case 1:
                resource = R.layout.item_empty_safe;
                break;
            case 14:
                resource = R.layout.item_poor_wifi_banner;
                break;
            default:
                break;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
        return new QuestionnaireViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull QuestionnaireViewHolder holder, final int position) {
        QuestionnaireItem item = items.get(position);
        // Every row is made focusable for keyboard and accessibility navigation.
        holder.itemView.setFocusable(true);

        switch (item.viewType) {
            // empty text and poor wifi banner
            case 1:
            case 14:
                holder.titleText.setText(item.title);
                break;
            // section header
            case 5:
                holder.titleText.setText(item.title.toUpperCase());
                break;
            // questionnaire list item
            case 3:
                TitanQuestionnaire questionnaire = item.questionnaire;

                holder.titleText.setText(item.title);
                // The lambda captures this row's questionnaire, so a recycled holder gets a fresh
                // listener on each bind.
                holder.itemLayout.setOnClickListener(v -> {
                    listener.clickedQuestionnaire(questionnaire);
                });
                holder.siteText.setText(getOrgUnitText(questionnaire.getOrgUnits()));

                // Defaults to "not completed" in the primary colour; only FAILED (red) and PASSED
                // (green) change it.
                String statusString = getStringResource(R.string.not_completed);
                int statusColor = R.color.colorPrimary;

                switch (questionnaire.getCompletionStatus()) {
                    case FAILED:
                        statusString = getStringResource(R.string.self_reported_failed);
                        statusColor = R.color.red;
                        break;
                    case PASSED:
                        statusString = getStringResource(R.string.self_reported_passed);
                        statusColor = R.color.titan_green;
                        break;
                    default:
                        break;
                }

                holder.statusText.setTextColor(context.getResources().getColor(statusColor));
                holder.statusText.setText(statusString);

                break;

            // tracing opt-in banner
            case 12:
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemLayout.getLayoutParams();
                float dpi = context.getResources().getDisplayMetrics().density;
                // Converts 20dp to pixels, rounding to nearest. At density 2.0 that is 40.5
                // truncated to 40px; at 1.5 it is 30.5, giving 30px.
                params.topMargin = (int) ((20 * dpi) + 0.5f);

                holder.itemView.setLayoutParams(params);
                holder.titleText.setText(item.title);


                // Clears the old listener before setChecked below, so restoring the stored state
                // on a recycled holder does not fire clickedOptIn.
                holder.settingSwitch.setOnCheckedChangeListener(null);

                String geofenceString = getGeofenceString();
                // Active sites are shown only when tracking is on and the current location falls
                // inside at least one geofence.
                if (TitanUtils.getCovidTrackingEnabled(context) && StringUtils.isNotEmpty(geofenceString)) {
                    holder.siteText.setText(getStringResource(R.string.actively_tracing, geofenceString));
                    holder.siteText.setVisibility(View.VISIBLE);
                } else {
                    holder.siteText.setVisibility(View.GONE);
                }
                holder.infoImage.setOnClickListener((e) -> {
                    listener.clickInfoButton();
                });

                holder.settingSwitch.setChecked(TitanUtils.getCovidTrackingEnabled(context));
                holder.settingSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    // Reports the switch's new checked state; the adapter stores nothing and
                    // leaves the response to the listener.
                    listener.clickedOptIn(holder.settingSwitch.isChecked());
                });

                break;

            // divider
            case 18:
                RecyclerView.LayoutParams dividerParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                // Height is set in raw pixels, not converted from dp like the banner margin.
                dividerParams.height = 160;
                holder.itemView.setLayoutParams(dividerParams);
                break;
            default:
                break;
        }

    }

    /**
     * Empty when no location is known. Otherwise it appends an org unit's name once for each of
     * its tracking geofences containing the location. A newline follows unless that unit is the
     * last in the filtered list. Example: units A and B, location inside one circle of each, gives
     * "A\nB".
     */
    public String getGeofenceString() {
        String geofenceString = "";

        if (this.lastLocation == null) {
            return geofenceString;
        }

        List<TitanOrgUnit> orgUnitsFilteredByPermission = this.user.orgUnitsWithBackgroundTrackingEnabledGeofences();
        for (TitanOrgUnit orgUnit : orgUnitsFilteredByPermission) {
            for (TitanGeofenceCircle geofenceCircle : orgUnit.getBackgroundTrackingEnabledGeofences()) {
                if (geofenceCircle.contains(lastLocation)) {
                    geofenceString += orgUnit.name;
                    if (orgUnitsFilteredByPermission.indexOf(orgUnit) != orgUnitsFilteredByPermission.size() - 1) {
                        geofenceString += "\n";
                    }
                }
            }
        }

        return geofenceString;
    }


    /**
     * Joins unit names with newlines in the set's iteration order.
     */
    private String getOrgUnitText(Set<TitanOrgUnit> titanOrgUnits) {
        List<String> sites = new ArrayList();
        for (TitanOrgUnit unit : titanOrgUnits) {
            sites.add(unit.name);
        }
        return TextUtils.join("\n", sites);
    }

    /**
     * Only the views for its own view type are looked up; the rest stay null. The divider type
     * looks up none, so binding must touch only fields that its type sets.
     */
    static class QuestionnaireViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView siteText;
        TextView statusText;
        View itemLayout;
        SwitchCompat settingSwitch;
        ImageView infoImage;

        QuestionnaireViewHolder(@NonNull View itemView, int viewType) {
            super(itemView);
            switch (viewType) {
                case 1:
                    titleText = itemView.findViewById(R.id.empty_text);
                    break;
                case 5:
                    titleText = itemView.findViewById(R.id.header_text);
                    break;
                case 14:
                    titleText = itemView.findViewById(R.id.signal_strength_banner);
                    break;
                case 3:
                    itemLayout = itemView.findViewById(R.id.item_layout);
                    titleText = itemView.findViewById(R.id.title_text);
                    siteText = itemView.findViewById(R.id.site_text);
                    statusText = itemView.findViewById(R.id.status_text);
                    break;
                case 12:
                    itemLayout = itemView.findViewById(R.id.item_layout);
                    titleText = itemView.findViewById(R.id.title_text);
                    siteText = itemView.findViewById(R.id.active_sites_text);
                    settingSwitch = itemView.findViewById(R.id.switch_item);
                    infoImage = itemView.findViewById(R.id.info_button);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * One list row. Text-only rows carry a null questionnaire, and questionnaire rows are always
     * type 3 with the questionnaire's name as title.
     */
    private class QuestionnaireItem {
        final TitanQuestionnaire questionnaire;
        final int viewType;
        final String title;

        QuestionnaireItem(String title, int viewType) {
            this.title = title;
            this.viewType = viewType;
            this.questionnaire = null;
        }

        QuestionnaireItem(TitanQuestionnaire questionnaire) {
            this.viewType = 3;
            this.questionnaire = questionnaire;
            this.title = questionnaire.getName();
        }
    }

    /**
     * Pairs an account with a mutable list that the adapter sorts and removes from in place.
     */
    public static class QuestionnaireSet {
        public final TitanAccount account;
        public final List<TitanQuestionnaire> questionnaires;

        public QuestionnaireSet(TitanAccount account, List<TitanQuestionnaire> questionnaires) {
            this.account = account;
            this.questionnaires = questionnaires;
        }
    }
}
