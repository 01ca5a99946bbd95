/*
 * Manages the user's site memberships: it lists them, joins a site by a typed or scanned code, and
 * removes either one role or every role held at a site. Each of these paths goes through a
 * confirmation alert and then a UserManager call. That call's callback hides the loading view and
 * shows either a mapped error or a success message whose callback asks a TitanMainActivity host to
 * reload the user. Before joining, the code is checked against the user's current memberships and
 * a reload warning must be accepted. newInstance can request that the QR scanner open once, when
 * the view is first created.
 */
package swipe.android.titanHst.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.TitanMainActivity;
import swipe.android.titanHst.adapters.SitesAdapter;
import swipe.android.titanHst.api.MembershipsApi;
import swipe.android.titanHst.data.UserManager;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.fragments.questionnaire.ScanSignUpQRCodeDialogFragment;
import swipe.android.titanHst.model.TitanMembership;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.dialogs.EnterTextDialog;

public class MySitesFragment extends BaseFragment implements SitesAdapter.CampusesAdapterListener {

    //region Vars

    private SitesAdapter adapter;
    /**
     * Set only through newInstance and cleared in onViewCreated once it has started the scanner.
     */
    private boolean autoOpenQRCodeScanner;

    //endregion Vars

    //region Static

    public static MySitesFragment newInstance(boolean autoOpenQRCodeScanner) {
        MySitesFragment fragment = new MySitesFragment();
        fragment.autoOpenQRCodeScanner = autoOpenQRCodeScanner;
        return fragment;
    }

    //endregion Static

    //region Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter reports swipes and button taps back to this fragment through the listener
        // methods below.
        this.adapter = new SitesAdapter(getContext(), getCurrentUser(), this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_basic, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(this.adapter);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The flag is cleared once used, so the scanner opens only the first time the view is
        // created.
        if (this.autoOpenQRCodeScanner) {
            this.autoOpenQRCodeScanner = false;
            this.selectedScanQRCode();
        }
    }

    //endregion Lifecycle

    //region SitesAdapterListener

    @Override
    public void deletedSite(TitanMembership membership) {
        // The keyboard is closed before the alert so it does not sit over the dialog.
        this.closeKeyboard();

        if (getContext() == null) {
            return;
        }

        // The title includes the site's name.
        String title = getString(R.string.remove_membership_prompt, membership.orgUnit.name);
        String message = getString(R.string.remove_membership_message);
        // Remove deletes every membership at this org unit, not just the one shown, because it
        // goes through removeOrgUnit.
        AlertView.AlertViewAction removeAction = new AlertView.AlertViewAction(getString(R.string.remove), () -> this.removeOrgUnit(membership.orgUnit.id), AlertView.AlertViewActionColor.RED);
        AlertView.AlertViewAction cancelAction = AlertView.AlertViewAction.cancelAction(getContext());

        new AlertView(getContext(), AlertView.AlertViewType.INFO, title, message, removeAction, cancelAction).show();
    }

    @Override
    public void selectedEnterSiteCode() {
        String title = getResources().getString(R.string.enter_site_code);
        String message = getResources().getString(R.string.enter_site_code_prompt);
        // The submitted text goes to verifySubmittedCode, the same check a scanned code goes
        // through.
        EnterTextDialog.newDialog(getContext(), title, message, null, title, this::verifySubmittedCode).show();
    }

    @Override
    public void selectedScanQRCode() {
        // A scanned code is never submitted directly: the user confirms it in an alert first, and
        // only then does it reach verifySubmittedCode.
        ScanSignUpQRCodeDialogFragment.newInstance(code -> {
            if (getContext() == null) {
                return;
            }
            String message = getString(R.string.would_you_like_to_submit_site_code, code);
            AlertView.AlertViewAction cancelActionAlert = AlertView.AlertViewAction.cancelAction(getContext());
            AlertView.AlertViewAction enterAction = new AlertView.AlertViewAction(getString(R.string.submit), () -> this.verifySubmittedCode(code));
            new AlertView(getContext(), AlertView.AlertViewType.INFO, null, message, enterAction, cancelActionAlert).show();
        }).show(getParentFragmentManager(), ScanSignUpQRCodeDialogFragment.TAG);
    }

    private void verifySubmittedCode(String code) {
        // A code matching any current membership's org unit is rejected. Otherwise the reload
        // warning is shown, and joining starts only after Continue is chosen.
        boolean isCurrentUserMemberOfOrgUnit = isMemberOfOrgUnit(code);
        if (isCurrentUserMemberOfOrgUnit) {
            this.showError(R.string.already_site_member);
        } else {
            this.showReloadConfirmation(() -> this.joinOrgUnit(code));
        }
    }

    /**
     * Builds a context menu with one item per role held, followed by Remove all and Cancel. Remove
     * all takes its org unit from the first entry, so the list must be non-empty and is treated as
     * belonging to one site.
     */
    @Override
    public void deletedSiteWithMultimembership(ContextMenu menu, List<TitanMembership> memberships) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        MenuInflater inflater = new MenuInflater(context);
        // Inflating an empty menu leaves the items to be added one by one below.
        inflater.inflate(R.menu.empty_menu, menu);

        for (TitanMembership membership: memberships) {
            String role = membership.role.name;
            menu.add(role).setOnMenuItemClickListener(item -> {
                this.promptRemoveSelectedMembership(membership);
                return true;
            });
        }

        SpannableString str = new SpannableString(getString(R.string.remove_all));
        // The red span covers the whole label, from 0 to its length.
        str.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.red)), 0, str.length(), 0);

        menu.add(str).setOnMenuItemClickListener(menuItem -> {
           this.promptRemoveAllMemberships(memberships.get(0).orgUnit);
            return true;
        });

        // Cancel consumes the click, which only closes the menu.
        menu.add(getString(R.string.cancel)).setOnMenuItemClickListener(item -> true);
        menu.setHeaderTitle(getString(R.string.select_a_role_to_remove) + ":");
    }

    private void promptRemoveAllMemberships(TitanOrgUnit org) {
        if (getContext() == null) {
            return;
        }
        String title = getString(R.string.remove_all_memberships_from_site_prompt, org.name);
        String message = getString(R.string.you_will_no_longer_receive_emergency_notifications_from_this_site);
        AlertView.AlertViewAction removeAction = new AlertView.AlertViewAction(getString(R.string.remove), () -> this.removeOrgUnit(org.id), AlertView.AlertViewActionColor.RED);
        AlertView.AlertViewAction cancelAction = AlertView.AlertViewAction.cancelAction(getContext());

        new AlertView(getContext(), AlertView.AlertViewType.INFO, title, message, removeAction, cancelAction).show();
    }

    private void promptRemoveSelectedMembership(TitanMembership membership) {
        if (getContext() == null) {
            return;
        }
        String role = membership.role.name;
        String orgName = membership.orgUnit.name;
        String title = getString(R.string.remove_role_prompt, role, orgName);

        AlertView.AlertViewAction removeAction = new AlertView.AlertViewAction(getString(R.string.remove), () -> this.removeMembership(membership), AlertView.AlertViewActionColor.RED);
        AlertView.AlertViewAction cancelAction = AlertView.AlertViewAction.cancelAction(getContext());

        new AlertView(getContext(), AlertView.AlertViewType.INFO, title, null, removeAction, cancelAction).show();
    }

    private void joinOrgUnit(String code) {
        this.showLoadingView();
        UserManager.getInstance().joinOrgUnit(code, error -> {
            this.hideLoadingView();
            if (error != null) {
                this.showMembershipError(error);
            } else {
                this.orgUnitOperationSuccess();
            }
        });
    }

    private void removeOrgUnit(String orgUnitId) {
        this.showLoadingView();
        UserManager.getInstance().removeAllOrgUnitMemberships(orgUnitId, error -> {
            this.hideLoadingView();
            if (error != null) {
                this.showMembershipError(error);
            } else {
                this.orgUnitOperationSuccess();
            }
        });
    }

    private void removeMembership(TitanMembership membership) {
        this.showLoadingView();
        // A membership without an id cannot be removed singly. It is reported as REMOVE_ERROR
        // without a network call, and the loading view is hidden again at once.
        if (membership.id == null) {
            this.hideLoadingView();
            this.showMembershipError(MembershipsApi.MembershipError.REMOVE_ERROR);
        } else {
            UserManager.getInstance().removeOrgUnitMembership(membership.id, error -> {
                this.hideLoadingView();
                if (error != null) {
                    this.showMembershipError(error);
                } else {
                    this.orgUnitOperationSuccess();
                }
            });
        }
    }

    private void showMembershipError(MembershipsApi.MembershipError error) {
        // Maps each API error to its message. For example, INVALID_ORG_UNIT_CODE shows the invalid
        // site code text.
        switch(error) {
            case NO_DEFAULT_ROLE:
                this.showError(R.string.no_public_signups);
                break;
            case INVALID_ORG_UNIT_CODE:
                this.showError(R.string.invalid_site_code);
                break;
            case JOIN_ERROR:
                this.showError(R.string.add_site_error);
                break;
            case REMOVE_ERROR:
                this.showError(R.string.remove_site_error);
                break;
        }
    }

    private void orgUnitOperationSuccess() {
        // The reload is requested only when the host is a TitanMainActivity.
        this.showSuccess(R.string.needs_reload, () -> {
            FragmentActivity lifecycleActivity = this.getActivity();
            if (lifecycleActivity instanceof TitanMainActivity) {
                ((TitanMainActivity) lifecycleActivity).userNeedsReload();
            }
        });
    }

    //endregion SitesAdapterListener

    //region ReloadConfirmation

    private interface ReloadConfirmation {
        /**
         * Lets any deferred action run only after the user accepts the reload warning.
         */
        void reloadConfirmed();
    }

    private void showReloadConfirmation(ReloadConfirmation confirmation) {
        if (getContext() == null) {
            return;
        }
        String reloadMessage = getContext().getString(R.string.will_reload);
        String title = getContext().getString(R.string.confirm);
        String continueText = getContext().getString(R.string.continue_text);
        AlertView.AlertViewAction cancelAction = AlertView.AlertViewAction.cancelAction(getContext());
        // Continue runs the deferred action. Cancel only dismisses the alert, so nothing is sent
        // to the server.
        AlertView.AlertViewAction continueAction = new AlertView.AlertViewAction(continueText, confirmation::reloadConfirmed, AlertView.AlertViewActionColor.RED);
        new AlertView(getContext(), AlertView.AlertViewType.INFO, title, reloadMessage, continueAction, cancelAction).show();
    }

    //endregion ReloadConfirmation

    //region User Updates

    private boolean isMemberOfOrgUnit(String orgUnitCode) {
        // Linear scan that stops at the first match. The comparison is exact and case-sensitive,
        // so "ABC" does not match "abc".
        boolean isCurrentUserMemberOfOrgUnit = false;
        for (TitanMembership membership : getCurrentUser().memberships) {
            if (membership.orgUnit.code.equals(orgUnitCode) ) {
                isCurrentUserMemberOfOrgUnit = true;
                break;
            }
        }
        return isCurrentUserMemberOfOrgUnit;
    }

    @Override
    public void userUpdated(@Nullable TitanUser user) {
        super.userUpdated(user);
        // Passes the updated user, which may be null, to the adapter so the list reflects joins
        // and removals.
        this.adapter.updateUser(user);
    }

    //endregion User Updates

    //region Public

    @Override
    public boolean shouldGoBack() {
        // Back navigation is blocked while the loading view is visible, which is the case during
        // membership requests.
        return !this.loadingViewVisible();
    }

    @Override
    public int getTitleStringId() {
        return R.string.my_sites;
    }

    //endregion Public
}
