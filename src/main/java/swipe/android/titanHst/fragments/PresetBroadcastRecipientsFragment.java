/*
 * Lets the user choose broadcast recipients (zones, roles and individual people, grouped by org
 * unit) and hands the final choice to a PresetBroadcastRecipientsSelection listener. One factory
 * starts from a set of org units for a new broadcast; the other starts from an existing preset
 * message, and onCreate picks the matching adapter constructor depending on whether that message
 * is set. The adapter reports edits through recipientsChanged, which refreshes the save item's
 * enabled state. Picking individuals pushes a site picker or a user picker, whose doneSelected or
 * selectUsers callbacks pop back and feed the new selection into the adapter. The arguments Bundle
 * is left empty, so all state lives in fields assigned by the factories.
 */
package swipe.android.titanHst.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.adapters.broadcasts.PresetBroadcastsRecipientsAdapter;
import swipe.android.titanHst.data.ZonesStore;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.fragments.broadcasts.BroadcastIndividualRecipientsSitesFragment;
import swipe.android.titanHst.fragments.broadcasts.BroadcastIndividualRecipientsUsersFragment;
import swipe.android.titanHst.fragments.broadcasts.BroadcastType;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanRole;
import swipe.android.titanHst.model.broadcasts.TitanPresetBroadcastMessage;
import swipe.android.titanHst.model.hardware.TitanZone;
import swipe.android.titanHst.model.people.PeopleUser;
import swipe.android.titanHst.utils.BiometricAuthenticationHandler;
import swipe.android.titanHst.views.AlertView;

/**
 * Acts as the adapter's listener and as the callback target for both individual-recipient pickers
 * it pushes.
 */
public class PresetBroadcastRecipientsFragment extends BaseFragment implements PresetBroadcastsRecipientsAdapter.PresetBroadcastRecipientsListener, BroadcastIndividualRecipientsSitesFragment.BroadcastIndividualRecipientsSitesListener, BroadcastIndividualRecipientsUsersFragment.BroadcastIndividualRecipientsUsersListener {
    private PresetBroadcastsRecipientsAdapter adapter;
    private ZonesStore zonesStore;

    private PresetBroadcastRecipientsSelection selectionListener;
    private TitanPresetBroadcastMessage presetBroadcastMessage;

    /**
     * Has no default, unlike the sets below; both factories assign it, and it is both the source
     * of the sites offered for individual picks and the first argument of the final selection.
     */
    private Set<TitanOrgUnit> orgUnits;
    private Set<TitanZone> zones  = new HashSet<>();
    private Set<TitanRole> recipients = new HashSet<>();
    private Set<PeopleUser> individuals = new HashSet<>();

    private boolean editing = false;
    private boolean scheduled = false;
    private boolean isConferenceBridge = false;
    private BroadcastType type = BroadcastType.NORMAL;

    /**
     * Stops a second confirmation dialog being stacked on the first; each dialog action clears it
     * again.
     */
    private boolean goBackConfirmationIsDisplayed = false;

    /**
     * Starts a new broadcast. presetBroadcastMessage stays null, editing is forced to true and
     * scheduled to false. Only the listener, the org units and the conference flag are stored on
     * the instance.
     */
    public static PresetBroadcastRecipientsFragment newInstance (Set<TitanOrgUnit> orgUnits, boolean isConferenceBridge, PresetBroadcastRecipientsSelection selectionListener) {
        Bundle args = new Bundle();
        PresetBroadcastRecipientsFragment fragment = new PresetBroadcastRecipientsFragment();
        fragment.selectionListener = selectionListener;
        fragment.orgUnits = orgUnits;
        fragment.isConferenceBridge = isConferenceBridge;
        fragment.editing = true;
        fragment.scheduled = false;
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Wraps the preset's single org unit in a one-element set, so orgUnits is filled on this path
     * as well. Unlike the other factory, editing and scheduled come from the caller.
     */
    public static PresetBroadcastRecipientsFragment newInstance (TitanPresetBroadcastMessage presetBroadcastMessage, boolean editing, boolean scheduled, boolean isConferenceBridge, BroadcastType type) {
        Bundle args = new Bundle();
        PresetBroadcastRecipientsFragment fragment = new PresetBroadcastRecipientsFragment();
        fragment.zones = presetBroadcastMessage.getZones();
        fragment.recipients = presetBroadcastMessage.getRoles();
        fragment.individuals = presetBroadcastMessage.getIndividuals();
        fragment.presetBroadcastMessage = presetBroadcastMessage;
        fragment.isConferenceBridge = isConferenceBridge;
        fragment.type = type;

        Set<TitanOrgUnit> set = new HashSet<>();
        set.add(presetBroadcastMessage.orgUnit);
        fragment.orgUnits = set;
        fragment.editing = editing;
        fragment.scheduled = scheduled;

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be MainActivity, otherwise this cast throws.
        zonesStore = ((MainActivity)getActivity()).getDataStore().getZonesStore();

        if (presetBroadcastMessage != null) {
            adapter = new PresetBroadcastsRecipientsAdapter(getContext(), getUser(), zonesStore, type, presetBroadcastMessage, scheduled, editing, isConferenceBridge, this);
        } else {
            adapter = new PresetBroadcastsRecipientsAdapter(getContext(), getUser(), isConferenceBridge, orgUnits, zonesStore, this);
        }

        reloadOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_basic, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // Turning off change animations stops rows from cross-fading when the adapter reports an
        // item change.
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator != null) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        reloadOptionsMenu();

        return view;
    }

    @Override
    public void onDestroy() {
        // Once these are cleared, sendBroadcastAuthenticated does nothing and inflateMenu disables
        // the save item, because both check adapter for null.
        adapter = null;
        selectionListener = null;
        super.onDestroy();
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.save_menu, menu);

        MenuItem menuItem = menu.findItem(R.id.save_item);
        if (menuItem != null) {
            // A scheduled broadcast shows the schedule title, a non-editing one shows send, and
            // editing keeps the title from the menu resource.
            if (scheduled) {
                menuItem.setTitle(R.string.schedule);
            } else {
                if (!editing) {
                    menuItem.setTitle(R.string.send);                }
            }

            // Outside editing the item needs at least one recipient. Example: sending a preset
            // with nothing selected leaves it disabled until recipientsChanged reloads the menu
            // after a pick. It is also disabled while the listener reports that a send is in
            // progress.
            if (adapter != null && !selectionListener.isSendingBroadcast() && (editing || adapter.hasRecipients())) {
                menuItem.setEnabled(true);
            } else {
                menuItem.setEnabled(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save_item) {
            // Only sends, not edits, go through the biometric prompt. If it fails, the loading
            // view is hidden and the cancellation text and the unable-to-send text are shown,
            // joined by a newline.
            if (isAuthenticationRequired() && !editing) {
                BiometricAuthenticationHandler.showBiometricPrompt(this, "Send Broadcast", "Authenticate to send a broadcast", success -> {
                    if (success) {
                        sendBroadcastAuthenticated();
                    } else {
                        hideLoadingView();
                        showError(getString(R.string.authentication_cancelled) + "\n" + getString(R.string.unable_to_send_broadcast));
                    }
                });
            } else {
                sendBroadcastAuthenticated();
            }

            // Refreshes the save item so its enabled state picks up the listener's
            // isSendingBroadcast flag after dispatch.
            reloadOptionsMenu();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void sendBroadcastAuthenticated() {
        if (selectionListener != null && adapter != null) {
            // Sends the org units together with the adapter's zone, role and individual maps, each
            // keyed by org unit.
            selectionListener.presetBroadcastRecipientsSelected(orgUnits, adapter.getZones(), adapter.getRecipients(), adapter.getSelectedIndividuals());
        }
    }

    @Override
    public void recipientsChanged() {
        reloadOptionsMenu();
    }

    public void setSelectionListener(PresetBroadcastRecipientsSelection selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public boolean shouldGoBackToRoot() {
        // Returning false blocks the default navigation. The confirmation dialog is shown instead,
        // and only its discard action calls goBackToRoot.
        showGoBackConfirmation();
        return false;
    }

    @Override
    public int getTitleStringId() {
        return R.string.select_recipients;
    }

    @Override
    public boolean shouldGoBack() {
        return true;
    }

    private void showGoBackConfirmation() {
        if (getActivity() != null && !goBackConfirmationIsDisplayed) {
            String message = getString(R.string.prompt_to_send_your_broadcast_recipients);

            AlertView alertView = new AlertView(
                    getActivity(),
                    AlertView.AlertViewType.INFO,
                    "",
                    message,
                    new AlertView.AlertViewAction(getString(R.string.got_it), () -> {
                        goBackConfirmationIsDisplayed = false;
                    }),
                    new AlertView.AlertViewAction(getString(R.string.discard_broadcast), () -> {
                        goBackConfirmationIsDisplayed = false;
                        goBackToRoot();
                    }, AlertView.AlertViewActionColor.RED),
                    AlertView.AlertViewOrientation.VERTICAL
            );
            alertView.show();
            goBackConfirmationIsDisplayed = true;
        }
    }

    @Override
    public void selectIndividuals(Map<TitanOrgUnit, Set<PeopleUser>> individuals) {
        if (getUser() == null) {return;}
        if (presetBroadcastMessage == null) {
            // New broadcast: of the org units held here, only those the user may send individual
            // broadcasts to are counted.
            Set<TitanOrgUnit> sitesSet = getOrgUnitsWithSendToIndividualsPermissions();

            if (sitesSet != null && sitesSet.size() > 1) {
                // With more than one permitted unit, the site picker opens with the full orgUnits
                // set and scheduled set to false. Otherwise the user picker opens directly for the
                // first permitted unit.
                goToFragment(BroadcastIndividualRecipientsSitesFragment.newInstance(this, individuals, orgUnits, false));
            } else if (sitesSet != null){
                ArrayList<TitanOrgUnit> list = new ArrayList<>(sitesSet);
                TitanOrgUnit orgUnit = list.get(0);
                goToFragment(BroadcastIndividualRecipientsUsersFragment.newInstance(this, orgUnit, individuals.get(orgUnit)));
            }
        } else {
            // Editing a preset, or holding send-only-preset permission on its org unit, limits the
            // choice to that single unit.
            if (editing || (getUser() != null && getUser().orgUnitsWithSendOnlyPresetPermissions().contains(presetBroadcastMessage.orgUnit))) {
                goToFragment(BroadcastIndividualRecipientsUsersFragment.newInstance(this, presetBroadcastMessage.orgUnit, individuals.get(presetBroadcastMessage.orgUnit)));
            } else if (!editing && getUser() != null) {
                List<TitanOrgUnit> units;

                // The permitted units depend on scheduled and type. Example: a scheduled emergency
                // broadcast uses the emergency individuals-and-schedule permission list.
                if (scheduled) {
                    if (type == BroadcastType.NORMAL) {
                        units = getUser().orgUnitsWithSendBroadcastsToIndividualsAndSchedulePermissions();
                    } else {
                        units = getUser().orgUnitsWithSendEmergencyBroadcastsToIndividualsAndSchedulePermissions();
                    }
                } else {
                    if (type == BroadcastType.NORMAL) {
                        units = getUser().orgUnitsWithSendBroadcastsToIndividualsPermissions();
                    } else {
                        units = getUser().orgUnitsWithSendEmergencyBroadcastsToIndividualsPermissions();
                    }
                }

                // With several permitted units the site picker opens and receives the scheduled
                // flag; with one, the user picker opens directly for that unit.
                if (units.size() > 1) {
                    goToFragment(BroadcastIndividualRecipientsSitesFragment.newInstance(this, individuals, new HashSet<>(units), scheduled));
                } else {
                    TitanOrgUnit orgUnit = units.get(0);
                    goToFragment(BroadcastIndividualRecipientsUsersFragment.newInstance(this, orgUnit, individuals.get(orgUnit)));
                }
            }
        }
    }

    @Override
    public void doneSelected(TitanOrgUnit orgUnit, Set<PeopleUser> users) {
        // Called by the user picker. It pops back first, then passes a map with this unit's users,
        // or an empty map when none were chosen.
        goBack();
        Map<TitanOrgUnit, Set<PeopleUser>> map = new HashMap<>();
        if (!users.isEmpty()) {
            map.put(orgUnit, users);
        }

        adapter.updateSelectedRecipients(map);

        // The menu is reloaded only outside editing, because in editing mode the save item's title
        // and enabled state do not depend on recipients.
        if (!editing) {
            reloadOptionsMenu();
        }
    }

    @Override
    public void selectUsers(Map<TitanOrgUnit, Set<PeopleUser>> users) {
        // Called by the site picker, which already supplies a complete map keyed by org unit, so
        // the map is passed to the adapter unchanged.
        goBack();
        adapter.updateSelectedRecipients(users);

        if (!editing) {
            reloadOptionsMenu();
        }
    }

    /**
     * Returns the subset of this.orgUnits that appears in the user's individual-broadcast
     * permission list, or null when there is no user. Example: orgUnits {A, B} with permissions
     * {B, C} returns {B}.
     */
    public Set<TitanOrgUnit> getOrgUnitsWithSendToIndividualsPermissions() {
        if (getUser() == null) {return null;}
        Set<TitanOrgUnit> orgUnits = new HashSet<>();
        for(TitanOrgUnit orgUnit: this.orgUnits) {
            if (getUser().orgUnitsWithSendBroadcastsToIndividualsPermissions().contains(orgUnit)) {
                orgUnits.add(orgUnit);
            }
        }
        return orgUnits;
    }

    /**
     * Receives the final selection. isSendingBroadcast is checked on every menu rebuild to keep
     * the save item disabled while a send is in progress.
     */
    public interface PresetBroadcastRecipientsSelection {
        void presetBroadcastRecipientsSelected(
                Set<TitanOrgUnit> orgUnits,
                Map<TitanOrgUnit, Set<TitanZone>> zones,
                Map<TitanOrgUnit, Set<TitanRole>> recipients,
                Map<TitanOrgUnit, Set<PeopleUser>> individuals
        );

        boolean isSendingBroadcast();
    }
}
