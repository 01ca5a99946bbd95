/*
 * Shows the signed-in user's profile menu as a vertical list driven by MeAdapter, and turns each
 * tapped option into either a pushed screen or an action done in place: toggling interaction
 * tracing, logging out, or contacting support. The field autoGoToMySitesType is a one-shot
 * request: goToMySites only records it, and the next onCreateView opens the sites screen and
 * clears it. Turning tracing on goes through a disclaimer dialog. Saving the setting then asks the
 * host to reload the user. Logout first unregisters the device's push token with the server when
 * one is stored. The pending-questionnaire flag is seeded when the view is built and refreshed
 * through onQuestionnairesUpdated.
 */
package swipe.android.titanHst.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.TitanMainActivity;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.adapters.MeAdapter;
import swipe.android.titanHst.api.PushNotificationsApi;
import swipe.android.titanHst.data.TitanDeviceStore;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.fragments.hardware.MyDevicesFragment;
import swipe.android.titanHst.fragments.hardware.TitanAlertButtonsFragment;
import swipe.android.titanHst.fragments.hardware.TitanBeaconsFragment;
import swipe.android.titanHst.fragments.hardware.TitanGatewaysFragment;
import swipe.android.titanHst.fragments.hardware.TitanLocationTagsFragment;
import swipe.android.titanHst.fragments.questionnaire.QuestionnaireUpdateListener;
import swipe.android.titanHst.fragments.questionnaire.ScreeningsFragment;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.dialogs.ScrollableDialog;

/**
 * Serves as MeAdapter's listener for option taps and as a questionnaire listener, so the
 * pending-questionnaire state in the list can be updated while the screen is alive.
 */
public class MeFragment extends BaseFragment implements MeAdapter.MeAdapterListener, QuestionnaireUpdateListener {

    //region Vars

    private MeAdapter meAdapter;
    /**
     * Shared between showConfirmDialog_CovidTracking and the dialog's own button callbacks.
     */
    public ScrollableDialog tracingDialog;

    /**
     * One-shot request to open the sites screen, consumed the next time onCreateView runs; null
     * means nothing is pending.
     */
    public AutoGoToMySitesType autoGoToMySitesType = null;

    /**
     * Chooses whether the sites screen opens plainly or with the QR code scanner started straight
     * away.
     */
    public enum AutoGoToMySitesType {
        NORMAL,
        QR_CODE
    }

    //endregion Vars

    //region Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate rather than onCreateView, so the same adapter is reused each time the
        // view is rebuilt.
        this.meAdapter = new MeAdapter(getActivity(), getCurrentUser(), this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_basic, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(meAdapter);

        // Lets long-press context menus raised from the list reach onContextItemSelected below.
        registerForContextMenu(recyclerView);

        // Example: goToMySites(true) followed by a view rebuild opens MySitesFragment with its
        // scanner flag set. Clearing the field afterwards stops later rebuilds from opening it
        // again.
        if (autoGoToMySitesType != null) {
            goToFragment(MySitesFragment.newInstance(autoGoToMySitesType == AutoGoToMySitesType.QR_CODE));
            // reset to null so we dont keep opening this
            autoGoToMySitesType = null;
        }

        // Cast without a check, so creating the view requires a MainActivity host.
        MainActivity mainActivity = (MainActivity) getActivity();

        // Initial value only; later changes arrive through onQuestionnairesUpdated.
        boolean hasPending = mainActivity.getDataStore().getScreeningsStore().hasPendingQuestionnaire();
        this.meAdapter.setHasPendingQuestionnaire(hasPending);

        return view;
    }

    /**
     * Only records the request; the navigation itself happens in onCreateView.
     */
    public void goToMySites(boolean qrCode) {
        if (qrCode) {
            autoGoToMySitesType = AutoGoToMySitesType.QR_CODE;
        } else {
            autoGoToMySitesType = AutoGoToMySitesType.NORMAL;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is null after onDestroy. Otherwise the shown name is refreshed on every
        // resume, so edits made on other screens appear when the user returns.
        if (this.meAdapter != null) {
            this.meAdapter.updateUserName(this.getCurrentUser());
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the adapter makes late callbacks such as onQuestionnairesUpdated hit their null
        // check and return early.
        this.meAdapter = null;
        super.onDestroy();
    }

    //endregion Lifecycle

    //region MeAdapterListener

    @Override
    public void clickedOption(MeAdapter.MeOption option) {
        // The device stores are read before the switch, so every tap needs a MainActivity host and
        // is ignored otherwise.
        if (getActivity() == null || !(getActivity() instanceof MainActivity)) {
            return;
        }

        // Used only by the four hardware screens below: beacons, gateways, alert buttons and
        // location tags.
        List<TitanDeviceStore> deviceStores = ((MainActivity) getActivity()).getDataStore().getDeviceStores();

        switch (option) {
            case USER_LOCATIONS: {
                goToFragment(new UserLocationsFragment());
                break;
            }
            case DOCUMENTS: {
                goToFragment(DocumentsFragment.newInstance(((MainActivity) getActivity()).getDataStore().getDocumentsStore(), false));
                break;
            }
            case COVID_SCREEN: {
                goToFragment(ScreeningsFragment.newInstance(((MainActivity) getActivity()).getDataStore().getScreeningsStore()));
                break;
            }
            // The only option that does not push a screen; it flips the tracing setting in place.
            case COVID_TRACKING: {
                toggleCovidTracking();
                break;
            }
            case MY_DEVICES: {
                goToFragment(MyDevicesFragment.newInstance(((MainActivity) getActivity()).getDataStore().getMyDevicesCoordinator()));
                break;
            }
            case BEACONS: {
                goToFragment(TitanBeaconsFragment.newInstance(getCurrentUser(), deviceStores));
                break;
            }
            case GATEWAYS: {
                goToFragment(TitanGatewaysFragment.newInstance(getCurrentUser(), deviceStores));
                break;
            }
            case ALERT_BUTTONS: {
                goToFragment(TitanAlertButtonsFragment.newInstance(getCurrentUser(), deviceStores));
                break;
            }
            case LOCATION_TAGS: {
                goToFragment(TitanLocationTagsFragment.newInstance(getCurrentUser(), deviceStores));
                break;
            }
            case TERMS_SERVICE: {
                goToFragment(WebViewFragment.newInstance(TitanUtils.termsOfServiceUrl(), option.titleId()));
                break;
            }
            case PRIVACY_POLICY: {
                goToFragment(WebViewFragment.newInstance(TitanUtils.privacyPolicyUrl(), option.titleId()));
                break;
            }
            // Uses the boolean factory rather than a URL and title pair, unlike the other web
            // options.
            case TRAINING_PORTAL: {
                goToFragment(WebViewFragment.newInstance(true));
                break;
            }
            case TUTORIALS: {
                goToFragment(WebViewFragment.newInstance(TitanUtils.tutorialsUrl(), option.titleId()));
                break;
            }
            case REPORT: {
                goToFragment(new ReportIssueFragment());
                break;
            }
            case WEBINARS: {
                goToFragment(WebViewFragment.newInstance(TitanUtils.webinarsUrl(), option.titleId()));
                break;
            }
            case PROFILE: {
                goToFragment(new ProfileFragment());
                break;
            }
            // Logging out is not immediate; the user must confirm it in an alert first.
            case LOGOUT: {
                showLogoutConfirmation();
                break;
            }
        }
    }

    //endregion MeAdapterListener

    //region COVID Tracking

    private void toggleCovidTracking() {
        // Turning tracing on requires the user to accept a disclaimer, while turning it off is
        // saved at once.
        if (!TitanUtils.getCovidTrackingEnabled(getContext())) {
            showConfirmDialog_CovidTracking();
        } else {
            saveCovidTrackingFeatures(false);
        }
    }

    private void showConfirmDialog_CovidTracking() {
        if (getContext() == null) {
            return;
        }

        // Default text, used when no org unit supplies its own disclaimer.
        String message = getString(R.string.enable_interactions_tracing);

        // When any org unit has a custom disclaimer, those texts replace the default entirely. For
        // units A and B the message becomes "A\n\ndisclaimerA\n\nB\n\ndisclaimerB", and trim
        // removes the trailing blank lines.
        ArrayList<TitanOrgUnit> customTracingDisclaimerOrgUnits = getCurrentUser().orgUnitsWithCustomCovidTracingDisclaimers();
        if (customTracingDisclaimerOrgUnits != null && customTracingDisclaimerOrgUnits.size() > 0) {
            String disclaimers = "";
            for (TitanOrgUnit orgUnit : customTracingDisclaimerOrgUnits) {
                String disclaimer = orgUnit.getCovidTracingDisclaimer();
                disclaimers = disclaimers + orgUnit.name + "\n\n" + disclaimer + "\n\n";
            }

            message = disclaimers.trim();
        }

        // A non-null dialog means one is already up, so a second one is not stacked. Cancel and
        // submit set it back to null.
        if (this.tracingDialog == null) {

            // Cancel sets the adapter's tracing toggle back to off without saving anything. Submit
            // saves the enabled state. Both buttons clear tracingDialog so the dialog can be shown
            // again later.
            this.tracingDialog = ScrollableDialog.newDialog(getContext(), null, message, getString(R.string.i_understand), true, new ScrollableDialog.DialogActionListener() {
                @Override
                public void cancelSelected() {
                    tracingDialog = null;
                    meAdapter.setCovidTrackingEnabled(false);
                }

                @Override
                public void submitSelected() {
                    tracingDialog = null;
                    saveCovidTrackingFeatures(true);
                }
            });

            this.tracingDialog.setAllowLinks(true);
            this.tracingDialog.showIcon(true);
            this.tracingDialog.show();

        }
    }

    private void saveCovidTrackingFeatures(boolean enabled) {
        if (getContext() == null) {
            return;
        }
        // The setting is saved first, then a success message is shown. Its callback asks for a
        // user reload only when the host is a TitanMainActivity.
        TitanUtils.saveCovidTrackingEnabled(getContext(), enabled);
        this.showSuccess(R.string.needs_reload, () -> {
            FragmentActivity lifecycleActivity = this.getActivity();
            if (lifecycleActivity instanceof TitanMainActivity) {
                ((TitanMainActivity) lifecycleActivity).userNeedsReload();
            }
        });
    }

    //endregion COVID Tracking

    //region System Web App

    public void openSystemWebApp(String url) {
        // Open in system web-app
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        this.getContext().startActivity(intent);
    }

    //endregion System Web App

    //region Log Out

    private void showLogoutConfirmation() {
        if (this.getActivity() == null) {
            return;
        }

        // Strings are read through the activity checked just above.
        Resources r = this.getActivity().getResources();
        String title = r.getString(R.string.confirm);
        String message = r.getString(R.string.confirm_logout);

        // Choosing Logout runs logout(). The cancel action has no callback, so choosing it only
        // dismisses the alert.
        AlertView.AlertViewAction logoutAction = new AlertView.AlertViewAction(r.getString(R.string.logout), this::logout, AlertView.AlertViewActionColor.RED);
        AlertView.AlertViewAction cancelAction = new AlertView.AlertViewAction(r.getString(R.string.cancel), null);
        new AlertView(this.getActivity(), AlertView.AlertViewType.INFO, title, message, logoutAction, cancelAction).show();
    }

    private void logout() {
        if (this.getActivity() == null || !(this.getActivity() instanceof MainActivity)) {
            return;
        }

        // With no stored push token there is nothing to unregister, so logout happens straight
        // away.
        String token = TitanUtils.getFireBaseToken(this.getActivity());

        if (token == null) {
            ((MainActivity) this.getActivity()).logout(false);
        } else {
            // The tracing session is turned off before the server call, and it stays off even if
            // removing the token then fails.
            this.showLoadingView();
            ((MainActivity) this.getActivity()).setTracingSessionStatus(false);
            // Logout completes only after the server confirms the token is removed. On failure, or
            // if the fragment has detached in the meantime, an error is shown and the user stays
            // logged in.
            new PushNotificationsApi().removePushToken(token, (success, error) -> {
                this.hideLoadingView();
                if ((this.getActivity() == null) || (!success)) {
                    this.showError(R.string.logout_error);
                } else {
                    ((MainActivity) this.getActivity()).logout(false);
                }
            });
        }
    }

    //endregion Log Out

    @Override
    public int getTitleStringId() {
        return R.string.titan_hst_profile;
    }

    @Override
    public void onQuestionnairesUpdated() {
        // Guards against callbacks that arrive after onDestroy, before attachment, or while the
        // screenings store is absent.
        if     (this.meAdapter == null
                || this.getActivity() == null
                || ((MainActivity) this.getActivity()).getDataStore().getScreeningsStore() == null) {
            return;
        }

        boolean hasPending = ((MainActivity) this.getActivity()).getDataStore().getScreeningsStore().hasPendingQuestionnaire();
        this.meAdapter.setHasPendingQuestionnaire(hasPending);
        // A full refresh, because the rows that show the pending state are not tracked by position
        // here.
        this.meAdapter.notifyDataSetChanged();
    }

    /**
     *
     * ----------------- Support
     *
     */

    @Override
    public void setupContactSupportMenu(ContextMenu menu) {
        // Builds the support menu from contact_menu. The call item is removed when the device
        // cannot place calls, and the header title depends on how many contact actions were
        // counted.
        if(getContext() == null) { return ;}

        int enabledCount = 0;
        Context context = getContext();
        MenuInflater inflater = new MenuInflater(context);
        inflater.inflate(R.menu.contact_menu, menu);

        // Hide phone option if not available
        if (!TitanUtils.isPhoneAvailable(context)) {
            menu.removeItem(R.id.call);
        } else {
            enabledCount++;
        }

        // Change header if no actions to support
        if (enabledCount == 2) {
            // Nothing supported
            (menu.findItem(R.id.cancel)).setTitle(getResources().getString(R.string.ok));
            menu.setHeaderTitle(getResources().getString(R.string.titan_support_info));
        } else {
            menu.setHeaderTitle(getResources().getString(R.string.support_header_title));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Calling needs CALL_PHONE at runtime. If the permission is missing it is requested
            // with code 100, and the call is placed from onRequestPermissionsResult once it is
            // granted.
            case R.id.call:
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 100);
                } else {
                    doCallIntent();
                }
                return true;
            case R.id.email:
                emailClicked();
                return true;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Calls only when the first result is a grant. A denial, or an empty result from a
        // cancelled request, does nothing.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            doCallIntent();
        }
    }

    private void emailClicked() {
        // ACTION_SENDTO with a bare "mailto:" URI limits the choices to email apps; the recipient
        // and subject travel as extras.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL ,new String[] { TitanUtils.supportEmailAddress()});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_email_subject));

        startActivity(Intent.createChooser(emailIntent, getString(R.string.select_email_sender)));
    }


    private void doCallIntent() {
        // ACTION_CALL dials without asking the user, which is why CALL_PHONE is checked before
        // reaching here.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + TitanUtils.titanPhoneNumber()));
        startActivity(intent);
    }
}
