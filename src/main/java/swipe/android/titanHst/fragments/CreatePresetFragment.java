/*
 * Reuses the send-broadcast screen to create, edit or send a preset broadcast, and picks the next
 * screen when the send menu item is pressed. The factories set the preset and the editing flag
 * directly on the instance, while the emergency and scheduled flags go into the arguments. Without
 * a preset, the flow goes to org-unit selection, then to recipients; this fragment receives the
 * org-unit choice in selectedOrgUnit. With a preset, the broadcast is sent at once when allowed,
 * and otherwise the recipients screen opens for that preset.
 */
package swipe.android.titanHst.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.Set;

import swipe.android.titanHst.R;
import swipe.android.titanHst.fragments.broadcasts.SendBroadcastFragment;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.broadcasts.TitanBroadcastNotificationMethod;
import swipe.android.titanHst.model.broadcasts.TitanPresetBroadcastMessage;

/**
 * Extend the send broadcast fragment to get the create preset copy
 */

public class CreatePresetFragment extends SendBroadcastFragment implements PresetOrgUnitsFragment.PresetOrgUnitsListener {

    /**
     * Presets created here are never scheduled. selectedPreset and editingPreset are plain fields
     * and are not stored in the arguments.
     */
    public static CreatePresetFragment newInstance(boolean isEmergency, TitanPresetBroadcastMessage titanPresetBroadcastMessage, boolean editing) {
        Bundle args = new Bundle();
        CreatePresetFragment fragment = new CreatePresetFragment();
        fragment.selectedPreset = titanPresetBroadcastMessage;
        fragment.editingPreset = editing;
        args.putBoolean("IS_EMERGENCY_KEY", isEmergency);
        args.putBoolean("IS_SCHEDULED_KEY", false);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * There is no preset and editing is true. getTitleStringId still returns create_preset,
     * because it checks selectedPreset first.
     */
    public static CreatePresetFragment newInstance() {
        Bundle args = new Bundle();
        CreatePresetFragment fragment = new CreatePresetFragment();
        fragment.editingPreset = true;
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.send_item) {
            adapter.sendClicked();
            // conferenceCalling is true when CONFERENCE is among the adapter's selected
            // notification methods. It is passed on to the recipients screen.
            boolean conferenceCalling = adapter.selectedNotificationMethods().contains(TitanBroadcastNotificationMethod.CONFERENCE);
            if (selectedPreset == null) {
                // When exactly one org unit allows sending broadcasts, the org-unit picker is
                // skipped and that single unit goes straight to recipient selection.
                if (getUser() != null && getUser().orgUnitsWithSendBroadcastPermissions().size() == 1) {
                    goToFragment(PresetBroadcastRecipientsFragment.newInstance(new HashSet<>(getUser().orgUnitsWithSendBroadcastPermissions()), conferenceCalling, this));
                } else {
                    goToFragment(PresetOrgUnitsFragment.newInstance(this));
                }
            } else {
                // A direct send needs all three conditions: a user, the preset's org unit among
                // the units limited to sending presets, and a preset that already has recipients.
                // Failing any one opens the recipients editor.
                if (getUser() != null && getUser().orgUnitsWithSendOnlyPresetPermissions().contains(selectedPreset.orgUnit) && selectedPreset.hasRecipients()) {
                    authenticateAndSendPresetBroadcast();
                } else {
                    PresetBroadcastRecipientsFragment editBroadcastRecipientsFragment = PresetBroadcastRecipientsFragment.newInstance(selectedPreset, editingPreset, isScheduled, conferenceCalling, broadcastType);
                    editBroadcastRecipientsFragment.setSelectionListener(this);
                    goToFragment(editBroadcastRecipientsFragment);
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void selectedOrgUnit(Set<TitanOrgUnit> titanOrgUnits) {
        // The conference flag is read again when the org units are chosen, so it reflects the
        // methods selected at that moment.
        goToFragment(PresetBroadcastRecipientsFragment.newInstance(titanOrgUnits, adapter.selectedNotificationMethods().contains(TitanBroadcastNotificationMethod.CONFERENCE), this));
    }

    @Override
    public int getTitleStringId() {
        // A missing preset always means create. Otherwise the editing flag chooses between edit
        // and send.
        if (selectedPreset == null) {
            return R.string.create_preset;
        } else if (editingPreset)
            return R.string.edit_preset_broadcast;
        else
            return R.string.send_broadcast;
    }
}
