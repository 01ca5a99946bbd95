/*
 * Lets the user choose one org unit that accepts tips and send it a tip by SMS. The tippable units
 * are the union of units with anonymous tips and units with non-anonymous tips enabled. The
 * adapter lists them and reports selection changes, which enable the send button only when a unit
 * is selected. On send, the selected unit's two tip codes decide whether to show an error, open
 * the tip form directly, or first ask which mode to use. The form then opens the SMS app addressed
 * to TitanUtils.titanSMSNumber() with a body of "TIP", the code and the message.
 */
package swipe.android.titanHst.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.util.Strings;

import java.util.HashSet;
import java.util.Set;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.SendTipAdapter;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.dialogs.SendTipFormDialog;

public class SendTipFragment extends BaseFragment implements SendTipAdapter.SendTipListener {

    public static final String TAG = "SendTipFragment";
    /**
     * Bundle key for the menu flag, the only state newInstance stores in the arguments.
     */
    private static final String ARG_SHOW_ME_TAB_MENU = "showMeTabMenu";

    private boolean showMeTabMenu = false;
    private SendTipAdapter adapter;
    /**
     * A set, so a unit in both tip-enabled lists appears once when TitanOrgUnit equality matches.
     */
    private Set<TitanOrgUnit> tippableOrgUnits;

    private Button sendTipButton;

    /**
     * The menu flag is kept in the arguments. The org units are rebuilt from the user in onCreate
     * when the fragment is recreated without this factory.
     */
    public static SendTipFragment newInstance(boolean showMeTabMenu, TitanUser user) {
        SendTipFragment fragment = new SendTipFragment();
        // Set directly on the instance; after recreation onCreate restores the flag from the
        // arguments and rebuilds the org units from the current user.
        fragment.showMeTabMenu = showMeTabMenu;
        fragment.tippableOrgUnits = new HashSet<>(user.orgUnitsWithEnabledAnonymousTips());
        fragment.tippableOrgUnits.addAll(user.orgUnitsWithEnabledNonAnonymousTips());
        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_ME_TAB_MENU, showMeTabMenu);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            showMeTabMenu = getArguments().getBoolean(ARG_SHOW_ME_TAB_MENU, false);
        }
        // Rebuilds the set only when the factory did not supply it; it stays null if there is no
        // current user.
        if (tippableOrgUnits == null && getCurrentUser() != null) {
            tippableOrgUnits = new HashSet<>(getCurrentUser().orgUnitsWithEnabledAnonymousTips());
            tippableOrgUnits.addAll(getCurrentUser().orgUnitsWithEnabledNonAnonymousTips());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_send_tip, container, false);

        // A new adapter is made for each created view, using the set built earlier.
        adapter = new SendTipAdapter(getActivity(), getCurrentUser(), tippableOrgUnits, this);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        registerForContextMenu(recyclerView);

        sendTipButton = view.findViewById(R.id.update_status);
        sendTipButton.setOnClickListener(view1 -> sendTipButtonSelected());

        return view;
    }

    @Override
    public int getTitleStringId() {
        return R.string.send_tip;
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater menuInflater) {
        // Without the flag no menu items are added, so the me action is unavailable.
        if (showMeTabMenu) {
            menuInflater.inflate(R.menu.me_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.me) {
            goToFragment(new MeFragment());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void orgUnitSelectionChanged() {
        // Selection can change before the view exists, when there is no button to update.
        if (sendTipButton == null) {
            return;
        }

        // With no selection the button is disabled and dimmed to 40% opacity; a selection restores
        // full opacity.
        if (adapter == null || adapter.getSelectedOrgunit() == null) {
            sendTipButton.setEnabled(false);
            sendTipButton.setAlpha(0.4f);
        } else if (adapter.getSelectedOrgunit() != null) {
            sendTipButton.setEnabled(true);
            sendTipButton.setAlpha(1.0f);
        }
    }

    public void sendTipButtonSelected() {
        // Nothing happens without a selected unit or an attached context, which the dialogs need.
        if (adapter == null || adapter.getSelectedOrgunit() == null || getContext() == null) {
            return;
        }

        TitanOrgUnit selectedOrgUnit = adapter.getSelectedOrgunit();
        String anonymousCode = selectedOrgUnit.getAnonymousTipCode();
        String nonAnonymousCode = selectedOrgUnit.getNonAnonymousTipCode();

        // Null or zero-length in both codes means the unit has no tip code, so an error naming the
        // unit is shown.
        if ((anonymousCode == null || anonymousCode.length() == 0) &&
                (nonAnonymousCode == null || nonAnonymousCode.length() == 0)) {
            showError(getString(R.string.problem_loading_tips_data_message) + " " +
                    selectedOrgUnit.name + System.lineSeparator() +
                    getString(R.string.please_try_again_later));
            return;
        } else if (Strings.isEmptyOrWhitespace(anonymousCode) && !Strings.isEmptyOrWhitespace(nonAnonymousCode)) {
            displaySendTipForm(nonAnonymousCode, false);
            return;
        } else if (Strings.isEmptyOrWhitespace(nonAnonymousCode)) {
            displaySendTipForm(anonymousCode, true);
            return;
        }

        //both are present
        String message = getString(R.string.would_you_like_to_send_your_tip_anonymously);
        String anonymous = getString(R.string.anonymously);
        String nonAnonymous = getString(R.string.non_anonymously);

        AlertView.AlertViewAction anonymousAction = new AlertView.AlertViewAction(anonymous, () -> displaySendTipForm(anonymousCode, true));
        AlertView.AlertViewAction nonAnonymousAction = new AlertView.AlertViewAction(nonAnonymous, () -> displaySendTipForm(nonAnonymousCode, false));
        AlertView.AlertViewAction cancel = AlertView.AlertViewAction.redCancelAction(getContext());

        AlertView alertView = new AlertView(getContext(), AlertView.AlertViewType.INFO, null, message, anonymousAction, nonAnonymousAction, cancel);
        alertView.show();
    }

    private void displaySendTipForm(String tipCode, boolean isAnonymous){

        // The dialog's callback receives the typed message; for code "AB" and message "help" the
        // SMS body becomes "TIP AB help".
        SendTipFormDialog sendTipFormDialog = SendTipFormDialog.newDialog(getContext(), isAnonymous, message -> {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("sms:" + TitanUtils.titanSMSNumber()));
            intent.putExtra("sms_body", "TIP " + tipCode + " " + message);
            startActivity(intent);
        });
        sendTipFormDialog.show();
    }
}
