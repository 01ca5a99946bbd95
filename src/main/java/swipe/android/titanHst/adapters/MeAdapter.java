/*
 * Builds the rows of an account screen for a RecyclerView. A fixed profile row sits at position 0,
 * followed by MeItem rows that createItems assembles from the user's permissions, tabs,
 * memberships and region. Each row's view type picks the layout in onCreateViewHolder, the views
 * MeViewHolder looks up and the branch in onBindViewHolder, so these four places must agree on
 * every type constant. Taps are forwarded to MeAdapterListener as MeOption values, except the
 * support row, which opens a context menu the listener fills. The item list is built in the
 * constructor and rebuilt by setCovidTrackingEnabled, while the profile row reads the current user
 * on every bind.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.tabs.TabType;
import swipe.android.titanHst.model.TitanRegion;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanUtils;

public class MeAdapter extends RecyclerView.Adapter<MeAdapter.MeViewHolder>{
    /**
     * View-type ids returned by getItemViewType. They must stay distinct because RecyclerView
     * pools holders by type. item_user is used only for position 0 and is never stored in items.
     */
    private static final int item_spacer = 1;
    private static final int item_type_chevron = 3;
    private static final int section_type = 5;
    private static final int item_user = 8;
    private static final int item_switch_large = 12;
    private static final int item_type_text = 14;

    private Context context;
    /**
     * Read when the profile row binds and when the item list is rebuilt; replaced by
     * updateUserName.
     */
    private TitanUser user;
    /**
     * Shows the badge on the screening row; it is read only during binding.
     */
    private boolean hasPendingQuestionnaire = false;

    /**
     * Rows after the profile row; adapter position p maps to index p - 1 here.
     */
    private List<MeItem> items;

    /**
     * Receives row taps as MeOption values and builds the support context menu.
     */
    private MeAdapterListener listener;

    /**
     * Implemented by the host to act on a tapped option and to add entries to the support row's
     * context menu when that menu is created.
     */
    public interface MeAdapterListener {
        void clickedOption(MeOption option);
        void setupContactSupportMenu(ContextMenu menu);
    }

    public enum MeOption {
        PROFILE,
        DOCUMENTS,
        USER_LOCATIONS,
        COVID_SCREEN,
        COVID_TRACKING,
        WEBINARS,
        MY_DEVICES,
        LOCATION_TAGS,
        BEACONS,
        GATEWAYS,
        ALERT_BUTTONS,
        TUTORIALS,
        TRAINING_PORTAL,
        PRIVACY_POLICY,
        TERMS_SERVICE,
        SUPPORT,
        REPORT,
        LOGOUT;

        /**
         * Maps each constant to its string resource id. Every current constant has a case, so 0 is
         * returned only for a constant added without one.
         */
        public int titleId() {
            switch (this) {
                case PROFILE:
                    return R.string.my_account;
                case USER_LOCATIONS:
                    return R.string.user_tracking;
                case DOCUMENTS:
                    return R.string.documents_and_materials;
                case MY_DEVICES:
                    return R.string.my_devices;
                case LOCATION_TAGS:
                    return R.string.location_tags;
                case BEACONS:
                    return R.string.beacons;
                case GATEWAYS:
                    return R.string.gateways;
                case ALERT_BUTTONS:
                    return R.string.alert_buttons;
                case WEBINARS:
                    return R.string.webinars;
                case TUTORIALS:
                    return R.string.tutorials;
                case TRAINING_PORTAL:
                    return R.string.training_modules;
                case PRIVACY_POLICY:
                    return R.string.privacy_policy;
                case TERMS_SERVICE:
                    return R.string.terms_of_service;
                case SUPPORT:
                    return R.string.support;
                case REPORT:
                    return R.string.report_content;
                case LOGOUT:
                    return R.string.logout;
                case COVID_SCREEN:
                    return R.string.screening;
                case COVID_TRACKING:
                    return R.string.opt_in_interactions_tracking;
                default:
                    return 0;
            }
        }
    }

    /**
     * One row in items: a plain title with a view type for headers, spacers and the version text
     * (option null), or an option whose title is resolved from its titleId.
     */
    private class MeItem {
        final String title;
        final int viewType;
        final MeOption option;

        MeItem(String title, int viewType) {
            this.title = title;
            this.viewType = viewType;
            this.option = null;
        }

        /**
         * Option row with the chevron layout, the default for options.
         */
        MeItem(MeOption option, Context context) {
            this.title = context.getResources().getString(option.titleId());
            this.viewType = item_type_chevron;
            this.option = option;
        }

        /**
         * Option row with an explicit layout, used for the tracking switch.
         */
        MeItem(MeOption option, Context context, int viewType) {
            this.title = context.getResources().getString(option.titleId());
            this.viewType = viewType;
            this.option = option;
        }
    }

    public MeAdapter(Context context, TitanUser user, MeAdapterListener listener) {
        this.user = user;
        this.context = context;
        this.listener = listener;
        // Built once here; later changes to the user show up only after setCovidTrackingEnabled
        // rebuilds the list.
        this.items = createItems(user);
    }

    /**
     * Builds rows in display order: an optional resources section, optional devices and hardware
     * sections, the app section, then the centered version line between two spacers. Each section
     * header is added before its options.
     */
    private List<MeItem> createItems(TitanUser user) {
        List<MeItem> items = new ArrayList<>();

        // The resources header goes in first and is removed below if nothing follows it.
        String resources = context.getResources().getString(R.string.resources);
        items.add(new MeItem(resources, section_type));
        if (user.userTrackingAdmin) {
            items.add(new MeItem(MeOption.USER_LOCATIONS, context));
        }
        // Documents are listed here only when the user's tabs lack a files tab.
        if (!TabType.tabTypesForUser(user).contains(TabType.FILES)) {
            items.add(new MeItem(MeOption.DOCUMENTS, context));
        }
        // Screening also needs an org that grants covid report management. The tracking switch is
        // nested here so it never appears without the screening row.
        if (!TabType.tabTypesForUser(user).contains(TabType.SCREENING) && user.inOrgWithManageCovidReportsPermission()) {
            items.add(new MeItem(MeOption.COVID_SCREEN, context));

            // The tracking switch is added only when at least one org unit has background-tracking
            // geofences enabled.
            if (user.orgUnitsWithBackgroundTrackingEnabledGeofences().size() > 0) {
                items.add(new MeItem(MeOption.COVID_TRACKING, context, item_switch_large));
            }
        }

        // A size of 1 means only the resources header was added, e.g. a user who is not a tracking
        // admin and has both files and screening tabs. The header is then dropped so no empty
        // section shows.
        if (items.size() == 1) {
            items.clear();
        }

        // Devices section when the user has any memberships.
        if (user.memberships.size() > 0) {
            String devices = context.getResources().getString(R.string.devices);
            items.add(new MeItem(devices, section_type));
            items.add(new MeItem(MeOption.MY_DEVICES, context));
        }

        // Hardware section for IoT managers, with four options in fixed order.
        if (user.isIotManager()) {
            String hardware = context.getResources().getString(R.string.hardware);
            items.add(new MeItem(hardware, section_type));
            items.add(new MeItem(MeOption.BEACONS, context));
            items.add(new MeItem(MeOption.GATEWAYS, context));
            items.add(new MeItem(MeOption.ALERT_BUTTONS, context));
            items.add(new MeItem(MeOption.LOCATION_TAGS, context));
        }

        // The app section header is the application's own label, read from its label resource.
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        String application = context.getResources().getString(stringId);
        items.add(new MeItem(application, section_type));
        // Training portal only for the United States region.
        if (TitanUtils.getRegion(context) == TitanRegion.UNITED_STATES) {
            items.add(new MeItem(MeOption.TRAINING_PORTAL, context));
        }
        items.add(new MeItem(MeOption.TUTORIALS, context));
        items.add(new MeItem(MeOption.WEBINARS, context));
        items.add(new MeItem(MeOption.PRIVACY_POLICY, context));
        items.add(new MeItem(MeOption.TERMS_SERVICE, context));
        items.add(new MeItem(MeOption.SUPPORT, context));
        items.add(new MeItem(MeOption.REPORT, context));
        items.add(new MeItem(MeOption.LOGOUT, context));

        // The version line text is "v" followed by the package's versionName, framed by spacers at
        // the end of the list.
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String app_version = "v"+packageInfo.versionName;
        items.add(new MeItem("", item_spacer));
        items.add(new MeItem(app_version, item_type_text));
        items.add(new MeItem("", item_spacer));
        return items;
    }

    /**
     * Rebuilds all rows from the current user and redraws everything. The switch row reads its
     * checked state from TitanUtils.getCovidTrackingEnabled when bound.
     */
    public void setCovidTrackingEnabled(boolean enabled) {
        this.items = createItems(this.user);
        this.notifyDataSetChanged();
    }

    /**
     * Stores the flag without notifying; the badge changes when the screening row is next bound.
     */
    public void setHasPendingQuestionnaire(boolean hasPendingQuestionnaire) {
        this.hasPendingQuestionnaire = hasPendingQuestionnaire;
    }

    /**
     * Swaps in the new user and redraws only position 0, the profile row; the item list is not
     * rebuilt.
     */
    public void updateUserName(TitanUser user) {
        this.user = user;
        notifyItemChanged(0);
    }

    @Override
    public int getItemCount() {
        return items.size() + 1; // +1 for user profile section
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the profile row; all other positions are offset by one into items.
        if (position == 0) {
            return item_user;
        } else {
            return items.get(position - 1).viewType;
        }
    }

    @Override
    public MeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = 0;
        switch (viewType) {
            case section_type:
                layout = R.layout.section_header;
                break;
            case item_user:
                layout = R.layout.section_profile;
                break;
            case item_spacer:
                layout = R.layout.item_spacer;
                break;
            case item_type_chevron:
                layout = R.layout.item_me_chevron;
                break;
            case item_type_text:
                layout = R.layout.item_text;
                break;
            case item_switch_large:
                layout = R.layout.item_switch_large;
                break;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        // The adapter's context is passed so the holder can resolve colors for the version text
        // style.
        return new MeViewHolder(view, viewType, context);
    }

    @Override
    public void onBindViewHolder(MeViewHolder holder, int position) {
        // Focusability is reset on each bind; spacer rows turn it off below.
        holder.itemView.setFocusable(true);

        if (position == 0) {

            // The full name uses the untrimmed names, while the initials use trimmed ones so
            // leading spaces never become the initial.
            String name = user.getFirstName() + " " + user.getLastName();
            holder.userNameText.setText(name);

            String firstName = user.getFirstName().trim();
            String lastName = user.getLastName().trim();
            String firstInitial = "";
            String lastInitial = "";
            if (firstName.length() > 0) {
                // The first code point is taken rather than the first char, so a character stored
                // as a surrogate pair stays whole. offsetByCodePoints(0, 0) is just index 0.
                firstInitial += new StringBuilder().appendCodePoint(
                        firstName.codePointAt(firstName.offsetByCodePoints(0, 0))
                ).toString();
            }
            if (lastName.length() > 0) {
                lastInitial = new StringBuilder().appendCodePoint(
                        lastName.codePointAt(lastName.offsetByCodePoints(0, 0))
                ).toString();
            }
            // Example: first name "sam" and last name " ray" give "SR". An empty name contributes
            // nothing, so one blank name yields a single letter.
            String initials = firstInitial.toUpperCase() + lastInitial.toUpperCase();

            holder.initialsText.setText(initials.toUpperCase());
            // replace("", " ") inserts a space before, between and after every character, so "SR"
            // becomes " S R " and screen readers speak the letters one by one.
            holder.initialsText.setContentDescription(initials.replace("", " "));

            // With the negative-colors accessibility setting on, the text and the tinted
            // background switch to the accessibility palette. SRC_ATOP tints only the drawable's
            // painted pixels.
            if (TitanUtils.isAccessibilityNegativeColorsEnabled()) {
                holder.initialsText.setTextColor(context.getResources().getColor(R.color.acc_colorBasicText));
                holder.initialsText.getBackground().setColorFilter(context.getResources().getColor(R.color.acc_initials_back), PorterDuff.Mode.SRC_ATOP);
            }

            holder.itemView.setOnClickListener(v -> {
                listener.clickedOption(MeOption.PROFILE);
            });
        } else {
            // Index shifted by one for the profile row.
            final MeItem item = items.get(position - 1);
            switch (item.viewType) {
                case item_spacer: {
                    holder.itemView.setFocusable(false);
                    break;
                }
                case section_type: {
                    holder.sectionText.setText(item.title.toUpperCase());
                    break;
                }
                case item_type_chevron: {
                    holder.rowText.setText(item.title);
                    // Logout is red with no arrow. The else branch restores the color and arrow
                    // because a recycled holder may have shown logout before.
                    if (item.option == MeOption.LOGOUT) {
                        holder.rowText.setTextColor(ContextCompat.getColor(context, R.color.red));
                        holder.arrow.setVisibility(View.INVISIBLE);
                    } else {
                        holder.rowText.setTextColor(ContextCompat.getColor(context, R.color.colorText));
                        holder.arrow.setVisibility(View.VISIBLE);
                    }
                    // Listeners are set or cleared on every bind for the same reason. Clearing
                    // keeps a recycled support holder from carrying the support menu onto another
                    // option.
                    if (item.option == MeOption.SUPPORT) {
                        holder.itemView.setOnCreateContextMenuListener((menu, v, menuInfo) -> {
                            listener.setupContactSupportMenu(menu);
                        });
                    } else {
                        holder.itemView.setOnCreateContextMenuListener(null);
                    }
                    holder.itemView.setOnClickListener(v -> {
                        // Tapping support opens the context menu, whose entries come from
                        // setupContactSupportMenu; other options go straight to the listener.
                        if (item.option == MeOption.SUPPORT) {
                            holder.itemView.showContextMenu();
                        } else {
                            listener.clickedOption(item.option);
                        }
                    });
                    // Badge only on the screening row while a questionnaire is pending; GONE
                    // collapses it on all other rows.
                    if (item.option == MeOption.COVID_SCREEN && hasPendingQuestionnaire) {
                        holder.badgeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.badgeIcon.setVisibility(View.GONE);
                    }
                    break;
                }
                case item_type_text: {
                    holder.titleText.setText(item.title);
                    // The content description reads as the app version label, a colon and the
                    // version text.
                    holder.itemView.setContentDescription(context.getString(R.string.app_version) + ": " + item.title);
                    // Not clickable, so the version line ignores taps.
                    holder.itemView.setClickable(false);
                    break;
                }
                case item_switch_large: {
                    holder.titleText.setText(item.title);
                    // The old listener is removed before setChecked, so setting the stored state
                    // does not report a toggle through a previous binding.
                    holder.settingSwitch.setOnCheckedChangeListener(null);
                    if (item.option == MeOption.COVID_TRACKING) {
                        holder.settingSwitch.setChecked(TitanUtils.getCovidTrackingEnabled(context));
                        // A user toggle reports COVID_TRACKING only; the listener receives the
                        // option, not isChecked.
                        holder.settingSwitch.setOnCheckedChangeListener((v, isChecked) -> {
                            listener.clickedOption(item.option);
                        });
                    }
                    break;
                }
            }
        }
    }

    /**
     * Holds only the views of its own row type and leaves the others null, so each bind case may
     * touch only the fields its type looked up.
     */
    static class MeViewHolder extends RecyclerView.ViewHolder {
        TextView userNameText;
        TextView sectionText;
        TextView rowText;
        TextView titleText;
        TextView initialsText;
        ImageView arrow;

        ImageView badgeIcon;
        SwitchCompat settingSwitch;

        MeViewHolder(View v, int type, Context context) {
            super(v);
            switch (type) {
                case section_type:
                    sectionText = v.findViewById(R.id.header_text);
                    break;
                case item_user:
                    userNameText = v.findViewById(R.id.name_text);
                    initialsText = v.findViewById(R.id.initials_text);
                    break;
                case item_type_chevron:
                    rowText = v.findViewById(R.id.title_text);
                    arrow = v.findViewById(R.id.arrow_imageView);
                    badgeIcon = v.findViewById(R.id.badge_icon);
                    break;
                // The version text style is applied once at creation: size 12 in scaled pixels,
                // gray and centered.
                case item_type_text:
                    titleText = v.findViewById(R.id.title_text);
                    titleText.setTextSize(12);
                    titleText.setTextColor(ContextCompat.getColor(context, R.color.gray));
                    titleText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    break;
                case item_switch_large: {
                    titleText = v.findViewById(R.id.title_text);
                    settingSwitch = v.findViewById(R.id.switch_item);
                    break;
                }
            }
        }
    }
}
