/*
 * Builds a user's profile settings screen as one RecyclerView list of mixed rows: section headers,
 * the name row with a change button, chevron rows, rows listing email addresses and phone numbers,
 * switches and trailing spacers. buildItems turns the TitanUser and the constructor flags into an
 * ordered list of ProfileItem. getItemViewType, onCreateViewHolder, ProfileViewHolder and
 * onBindViewHolder all switch on the same integer view type to pick a layout, look up its views
 * and fill them. Taps and switch changes are forwarded to the ProfileAdapterListener, and chevron
 * rows are matched to a ProfileOption by comparing their title with localized strings. The switch
 * states live in fields read at bind time, so their setters only refresh the list, while a new
 * user needs the rows rebuilt.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanPhoneNumber;
import swipe.android.titanHst.model.TitanUserEmail;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.BiometricAuthenticationHandler;
import swipe.android.titanHst.utils.TitanUtils;

public class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.ProfileViewHolder> {

    public static final String TAG = "ProfileAdapter";

    /**
     * View type codes shared by getItemViewType, onCreateViewHolder, ProfileViewHolder and
     * onBindViewHolder; the values only need to be distinct, and a new type has to be handled in
     * all four switches.
     */
    private static final int VIEW_TYPE_SPACER = 1;
    private static final int VIEW_TYPE_LIST_BUTTON = 3;
    private static final int VIEW_TYPE_SECTION_HEADER = 5;
    private static final int VIEW_TYPE_PROFILE_BUTTON = 7;
    private static final int VIEW_TYPE_BUTTON_SWITCH = 12;
    private static final int VIEW_TYPE_BUTTON_CHEVRON = 14;

    private Context context;
    private ProfileAdapterListener listener;
    private TitanUser user;
    /**
     * The first three flags are read in onBindViewHolder on every bind, while hasUserGroupsEnabled
     * is read only in buildItems, so it only decides whether the groups row exists when the rows
     * are built.
     */
    private boolean isAccessibilityFeaturesEnabled, isAuthenticationRequired, isMeshNetworkingEnabled, hasUserGroupsEnabled;

    /**
     * Rows in display order; adapter positions are indexes into this list, which buildItems
     * replaces as a whole rather than editing in place.
     */
    private List<ProfileItem> items;

    /**
     * Receives every user action from the list: a ProfileOption for tapped rows and for the name's
     * change button, and the new boolean for each of the three switches.
     */
    public interface ProfileAdapterListener {
        void selectedProfileOption(ProfileOption profileOption);
        void accessibilityFeaturesToggled(boolean enabled);
        void meshNetworkingToggled(boolean enabled);
        void requireAuthenticationToggled(boolean required);
    }


    public enum ProfileOption {
        NAME,
        PASSWORD,
        MY_SITES,
        LANGUAGE_SETTINGS,
        PHONE,
        USER_GROUPS,
        EMERGENCY_CONTACTS,
        EMAIL,
        ACCESSIBILITY_STATEMENT,
        CRITICAL_NOTIFICATIONS;
    }

    private enum ToggleType {
        ACCESSIBILITY,
        MESH_NETWORKING,
        AUTHENTICATION,
    }

    /**
     * The user must be non-null, because buildItems reads its names, emails, phone numbers and
     * emergency-contact setting right away; the rows are built once here.
     */
    public ProfileAdapter(
            Context context,
            TitanUser user,
            boolean isAccessibilityFeaturesEnabled,
            boolean isMeshNetworkingEnabled,
            boolean isAuthenticationRequired,
            boolean hasUserGroupsEnabled,
            ProfileAdapterListener listener
            ) {
        this.user = user;
        this.context = context;
        this.listener = listener;
        this.isAccessibilityFeaturesEnabled = isAccessibilityFeaturesEnabled;
        this.isMeshNetworkingEnabled = isMeshNetworkingEnabled;
        this.isAuthenticationRequired = isAuthenticationRequired;
        this.hasUserGroupsEnabled = hasUserGroupsEnabled;
        this.items = buildItems();
    }

    /**
     * Only the bound switch state depends on this flag, so a refresh without rebuilding rows is
     * enough: the accessibility row rebinds and calls setChecked with the new value.
     */
    public void setAccessibilityFeatures(boolean accessibilityFeaturesEnabled){
        this.isAccessibilityFeaturesEnabled = accessibilityFeaturesEnabled;
        notifyDataSetChanged();
    }

    public void setMeshNetworkingEnabled(boolean meshNetworkingEnabled){
        this.isMeshNetworkingEnabled = meshNetworkingEnabled;
        notifyDataSetChanged();
    }

    public void setAuthenticationRequiredEnabled(boolean requireAuthentication){
        this.isAuthenticationRequired = requireAuthentication;
        notifyDataSetChanged();
    }

    /**
     * All rows are rebuilt because the name, emails, phones and emergency contact row come from
     * the user.
     */
    public void updateUser(TitanUser user){
        this.user = user;
        this.items = buildItems();
        notifyDataSetChanged();
    }

    /**
     * Row order is fixed: profile section, contact section, accessibility section, additional
     * preferences, then two spacers. The groups row, the emergency contact row and the
     * authentication switch are optional, so the positions of later rows shift with those
     * conditions.
     */
    private List<ProfileItem> buildItems(){
        List<ProfileItem> items = new ArrayList<>();
        items.add(new ProfileItem(getString(R.string.profile), VIEW_TYPE_SECTION_HEADER));
        // Name parts are joined with one space, e.g. "Jane" and "Doe" give "Jane Doe".
        items.add(new ProfileItem(user.getFirstName() + " " + user.getLastName(), VIEW_TYPE_PROFILE_BUTTON));
        items.add(new ProfileItem(getString(R.string.password), VIEW_TYPE_BUTTON_CHEVRON));
        items.add(new ProfileItem(getString(R.string.my_sites), VIEW_TYPE_BUTTON_CHEVRON));
        items.add(new ProfileItem(getString(R.string.language_settings), VIEW_TYPE_BUTTON_CHEVRON));
        if(hasUserGroupsEnabled){
            items.add(new ProfileItem(getString(R.string.my_groups), VIEW_TYPE_BUTTON_CHEVRON));
        }

        items.add(new ProfileItem(getString(R.string.contact_information), VIEW_TYPE_SECTION_HEADER));

        List<String> emails = new ArrayList<>();
        // Collections.sort below sorts the list object returned by getEmails itself;
        // Boolean.compare with swapped arguments puts true before false, and the sort is stable,
        // so addresses with the same verified state keep their order.
        List<TitanUserEmail> emailObjects = user.getEmails();
        // verified addresses first
        Collections.sort(emailObjects, (o1, o2) -> Boolean.compare(o2.getVerified(), o1.getVerified()));
        for(TitanUserEmail emailObject : emailObjects){
            emails.add(emailObject.getEmailAddress());
        }
        // The list constructor makes this a VIEW_TYPE_LIST_BUTTON row whose addresses become
        // subtitle lines; an empty list hides the subtitle at bind time.
        items.add(new ProfileItem(getString(R.string.email_addresses), emails));

        List<String> phoneNumbers = new ArrayList<>();
        for(TitanPhoneNumber phoneNumber : user.getPhoneNumbers()){
            String extension = "";
            // Example: country code 1, number 5551234 and extension 22 give "+1 5551234 x22"; with
            // no extension the text ends in the separating space.
            if(StringUtils.isNotEmpty(phoneNumber.extension)) extension = "x" + phoneNumber.extension;
            phoneNumbers.add("+" + phoneNumber.countryCode + " " + phoneNumber.number + " " + extension);
        }
        items.add(new ProfileItem(getString(R.string.phone_numbers), phoneNumbers));

        if (!user.emergencyContactsDisabled()) {
            items.add(new ProfileItem(getString(R.string.emergency_contact_info), VIEW_TYPE_BUTTON_CHEVRON));
        }

        items.add(new ProfileItem(getString(R.string.accessibility), VIEW_TYPE_SECTION_HEADER));
        items.add(new ProfileItem(getString(R.string.accessibility_features), ToggleType.ACCESSIBILITY));
        items.add(new ProfileItem(getString(R.string.accessibility_statement), VIEW_TYPE_BUTTON_CHEVRON));

        items.add(new ProfileItem(getString(R.string.additional_preferences), VIEW_TYPE_SECTION_HEADER));
        items.add(new ProfileItem(getString(R.string.mesh_networking), ToggleType.MESH_NETWORKING));
        // Device biometric support is checked only when rows are built, so a change shows up only
        // after updateUser rebuilds them.
        if (BiometricAuthenticationHandler.deviceHasBiometricAuthentication(context)) {
            items.add(new ProfileItem(getString(R.string.require_authentication), ToggleType.AUTHENTICATION));
        }
        items.add(new ProfileItem(getString(R.string.critical_push_notifications), VIEW_TYPE_BUTTON_CHEVRON));
        // Spacer rows have no case in onBindViewHolder and no views looked up in
        // ProfileViewHolder; they only add inflated item_spacer layouts after the last setting.
        items.add(new ProfileItem(null, VIEW_TYPE_SPACER));
        items.add(new ProfileItem(null, VIEW_TYPE_SPACER));

        return items;
    }

    /**
     * Returns an empty string when there is no context; row titles and the title comparisons in
     * onBindViewHolder both go through this method.
     */
    private String getString(int resourceId){
        if(context != null)return context.getResources().getString(resourceId);
        else return "";
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    @Override
    public ProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        int layoutID = 0;

        // Each view type maps to one layout, and ProfileViewHolder must look up ids that exist in
        // the layout chosen here.
        switch (viewType) {
            case VIEW_TYPE_BUTTON_SWITCH:
                layoutID = R.layout.item_switch_large;
                break;
            case VIEW_TYPE_BUTTON_CHEVRON:
                layoutID = R.layout.item_simple_chevron;
                break;
            case VIEW_TYPE_SECTION_HEADER:
                layoutID = R.layout.section_header;
                break;
            case VIEW_TYPE_LIST_BUTTON:
                layoutID = R.layout.item_profile_chevron;
                break;
            case VIEW_TYPE_SPACER:
                layoutID = R.layout.item_spacer;
                break;
            case VIEW_TYPE_PROFILE_BUTTON:
                layoutID = R.layout.item_text_button;
                break;
        }

        itemView = LayoutInflater.from(parent.getContext()).inflate(layoutID, parent, false);

        return new ProfileViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(ProfileViewHolder holder, final int position) {
        ProfileItem item = items.get(position);
        // Every row is made focusable, headers and spacers included.
        holder.itemView.setFocusable(true);

        switch (item.viewType){

            case VIEW_TYPE_SECTION_HEADER:
                // toUpperCase without a locale argument uses the device's default locale.
                holder.titleText.setText(item.title.toUpperCase());
                break;

            case VIEW_TYPE_LIST_BUTTON:
                // Rows are identified by comparing titles with the same localized strings used in
                // buildItems, so two options sharing a label would always route to the first
                // branch that matches.
                if (item.title.equals(getString(R.string.email_addresses))) holder.itemView.setOnClickListener(v -> listener.selectedProfileOption(ProfileOption.EMAIL));
                else if(item.title.equals(getString(R.string.phone_numbers))) holder.itemView.setOnClickListener(v -> listener.selectedProfileOption(ProfileOption.PHONE));

                holder.titleText.setText(item.title);
                // A null or empty list hides the subtitle; otherwise the entries are passed to
                // TitanUtils.formatList with a newline separator, e.g. two addresses on two lines.
                if(item.subTitleList != null && item.subTitleList.size() == 0)holder.altText.setVisibility(View.GONE);
                else{
                    if(item.subTitleList != null) {
                        holder.altText.setVisibility(View.VISIBLE);
                        holder.altText.setText(TitanUtils.formatList(item.subTitleList, "\n"));
                    }
                    else holder.altText.setVisibility(View.GONE);
                }
                break;

            case VIEW_TYPE_BUTTON_CHEVRON:
                // Same title matching as for list rows; the order of comparisons decides which
                // option wins for equal labels, and a title matching none sets no listener in this
                // call.
                if(item.title.equals(getString(R.string.password)))holder.itemView.setOnClickListener(v -> listener.selectedProfileOption(ProfileOption.PASSWORD));
                else if(item.title.equals(getString(R.string.my_sites)))holder.itemView.setOnClickListener(v -> listener.selectedProfileOption(ProfileOption.MY_SITES));
                else if(item.title.equals(getString(R.string.language_settings)))holder.itemView.setOnClickListener((v -> listener.selectedProfileOption(ProfileOption.LANGUAGE_SETTINGS)));
                else if(item.title.equals(getString(R.string.my_groups)))holder.itemView.setOnClickListener(v -> listener.selectedProfileOption(ProfileOption.USER_GROUPS));
                else if(item.title.equals(getString(R.string.emergency_contact_info))) holder.itemView.setOnClickListener(v -> listener.selectedProfileOption(ProfileOption.EMERGENCY_CONTACTS));
                else if(item.title.equals(getString(R.string.accessibility_statement))) holder.itemView.setOnClickListener(v -> listener.selectedProfileOption(ProfileOption.ACCESSIBILITY_STATEMENT));
                else if(item.title.equals(getString(R.string.critical_push_notifications))) holder.itemView.setOnClickListener(v -> listener.selectedProfileOption(ProfileOption.CRITICAL_NOTIFICATIONS));

                holder.titleText.setText(item.title);
                break;

            case VIEW_TYPE_BUTTON_SWITCH:
                holder.titleText.setText(item.title);

                // The listener is cleared first because setChecked fires the switch's current
                // listener; on a recycled holder that would report the previous row's toggle to
                // ProfileAdapterListener.
                holder.settingSwitch.setOnCheckedChangeListener(null);
                if(item.toggleType == ToggleType.ACCESSIBILITY) {
                    // The checked state comes from the field at bind time, which is why the
                    // setters only need notifyDataSetChanged.
                    holder.settingSwitch.setChecked(isAccessibilityFeaturesEnabled);
                    holder.settingSwitch.setOnCheckedChangeListener((compoundButton, enabled) -> listener.accessibilityFeaturesToggled(enabled));
                }
                else if(item.toggleType == ToggleType.MESH_NETWORKING) {
                    holder.settingSwitch.setChecked(isMeshNetworkingEnabled);
                    holder.settingSwitch.setOnCheckedChangeListener((compoundButton, enabled) -> listener.meshNetworkingToggled(enabled));
                }
                else if(item.toggleType == ToggleType.AUTHENTICATION){
                    holder.settingSwitch.setChecked(isAuthenticationRequired);
                    holder.settingSwitch.setOnCheckedChangeListener((compoundButton, enabled) -> listener.requireAuthenticationToggled(enabled));
                }
                break;

            case VIEW_TYPE_PROFILE_BUTTON:
                // Lets long names wrap: unlimited lines, bold text and a WRAP_CONTENT parent
                // height; the cast requires the title's parent in item_text_button to be a
                // LinearLayout, or it throws ClassCastException.
                holder.titleText.setMaxLines(Integer.MAX_VALUE);
                holder.titleText.setTypeface(Typeface.DEFAULT_BOLD);
                ViewGroup.LayoutParams layoutParams = ((LinearLayout)holder.titleText.getParent()).getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                ((LinearLayout) holder.titleText.getParent()).setLayoutParams(layoutParams);
                holder.titleText.setText(item.title);
                // Visibility is set in both branches on every bind, so the button follows the
                // current user after updateUser.
                if(user.hasProfileEditingNotAllowed()) holder.button.setVisibility(View.GONE);
                else {
                    holder.button.setVisibility(View.VISIBLE);
                    holder.button.setOnClickListener(v -> listener.selectedProfileOption(ProfileOption.NAME));
                    holder.button.setText(getString(R.string.change).toUpperCase());
                    holder.button.setTextColor(TitanUtils.getTitanColor(context, R.attr.colorPrimary));
                }
                break;
        }
    }

    /**
     * Each constructor fixes which fields apply: (title, viewType) for headers, chevrons, the name
     * row and spacers; (title, ToggleType) forces a switch row; (title, List) forces a list row.
     * Fields that do not apply are null.
     */
    private class ProfileItem{

        final String title;
        final int viewType;
        final List<String> subTitleList;
        final ToggleType toggleType;

        ProfileItem(String title, int viewType){
            this.title = title;
            this.viewType = viewType;
            this.subTitleList = null;
            this.toggleType = null;
        }

        ProfileItem(String title, ToggleType toggleType){
            this.title = title;
            this.toggleType = toggleType;
            this.subTitleList = null;
            this.viewType = VIEW_TYPE_BUTTON_SWITCH;
        }

        ProfileItem(String title, List<String> subTitleList){
            this.title = title;
            this.subTitleList = subTitleList;
            this.viewType = VIEW_TYPE_LIST_BUTTON;
            this.toggleType = null;
        }
    }

    /**
     * Only the views its view type uses are looked up; the other fields stay null, so
     * onBindViewHolder may touch only those for the row's type, and spacer holders keep all four
     * null.
     */
    static class ProfileViewHolder extends RecyclerView.ViewHolder {

        TextView titleText, altText;
        Button button;
        SwitchCompat settingSwitch;

        ProfileViewHolder(View itemView, int viewType) {
            super(itemView);

            switch (viewType){
                case VIEW_TYPE_PROFILE_BUTTON:
                    titleText = (TextView) itemView.findViewById(R.id.display_text);
                    button = (Button) itemView.findViewById(R.id.text_btn);
                    break;
                case VIEW_TYPE_BUTTON_CHEVRON:
                    titleText = (TextView) itemView.findViewById(R.id.title_text);
                    break;
                case VIEW_TYPE_BUTTON_SWITCH:
                    titleText = (TextView) itemView.findViewById(R.id.title_text);
                    settingSwitch = (SwitchCompat) itemView.findViewById(R.id.switch_item);
                    break;
                case VIEW_TYPE_SECTION_HEADER:
                    titleText = (TextView) itemView.findViewById(R.id.header_text);
                    break;
                case VIEW_TYPE_LIST_BUTTON:
                    titleText = (TextView) itemView.findViewById(R.id.title_text);
                    altText = (TextView) itemView.findViewById(R.id.list_text);
                    break;
                case VIEW_TYPE_SPACER:
                    break;
            }
        }
    }
}
