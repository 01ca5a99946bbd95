/*
 * Shows the user's screening questionnaires in a swipe-to-refresh list, grouped by account and
 * sorted by account name. A refresh can start from onCreate, from onResume when the store is idle,
 * from the pull gesture, or from a questionnaire push notification. Each completed refresh runs
 * screeningsRefreshed, which rebuilds the groups from the store's items and hands them to the
 * adapter. Adapter callbacks send questionnaire taps to the form or results screen and drive the
 * tracing opt-in dialog. Saving the tracing preference asks the host activity to reload the user.
 */
package swipe.android.titanHst.fragments.questionnaire;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.TitanMainActivity;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.activities.tabs.TabType;
import swipe.android.titanHst.adapters.ScreeningsAdapter;
import swipe.android.titanHst.data.ScreeningsStore;
import swipe.android.titanHst.data.UserGroupStore;
import swipe.android.titanHst.fragments.LocationAwareFragment;
import swipe.android.titanHst.fragments.MeFragment;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.fragments.base.pushnotifications.NotificationReceiverFragment;
import swipe.android.titanHst.model.TitanAccount;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanPushNotification;
import swipe.android.titanHst.model.questionnaire.TitanQuestionnaire;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.dialogs.ScrollableDialog;

public class ScreeningsFragment extends BaseFragment
    implements ScreeningsAdapter.QuestionnairesAdapterListener, LocationAwareFragment, QuestionnaireUpdateListener,
    NotificationReceiverFragment {

  private UserGroupStore groupStore;
  private ScreeningsAdapter screeningsAdapter;
  private ScreeningsStore screeningsStore;

  /**
   * Stays true until the first screeningsRefreshed. While it is true, onCreateView does not show
   * the pull spinner, because the loading view already covers the first fetch.
   */
  private boolean initialLoad = true;

  /**
   * Non-null while a tracing dialog is open, so a second one is never stacked on top. Both dialog
   * callbacks set it back to null.
   */
  private ScrollableDialog tracingDialog;

  /**
   * The store is kept in a field. A fragment the system recreates without newInstance takes it
   * from MainActivity's data store in onCreate.
   */
  public static ScreeningsFragment newInstance(ScreeningsStore store) {
    ScreeningsFragment screeningsFragment = new ScreeningsFragment();
    screeningsFragment.screeningsStore = store;

    return screeningsFragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Assumes the host is MainActivity; any other host throws ClassCastException here.
    groupStore = ((MainActivity) getActivity()).getDataStore().getUserGroupStore();
    if (screeningsStore == null) {
      screeningsStore = ((MainActivity) getActivity()).getDataStore().getScreeningsStore();
    }

    // Starts with an empty list so the RecyclerView can attach the adapter before data arrives.
    // Later refreshes replace the contents.
    screeningsAdapter = new ScreeningsAdapter(getActivity(), getUser(),
        new ArrayList<>(), getLastRecentLocation(), this);
    refreshScreenings();

    showLoadingView();

    reloadOptionsMenu();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_swipe_refresh_recyclerview, container, false);

    RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

    SwipeRefreshLayout refreshLayout = view.findViewById(R.id.refresh);
    refreshLayout.setOnRefreshListener(this::refreshScreenings);

    // Shows the pull spinner only for a refresh still running after the first load, such as when
    // the view is recreated mid-refresh.
    if (screeningsStore.isRefreshing() && !initialLoad) {
      refreshLayout.setRefreshing(true);
    }

    if (screeningsAdapter != null) {
      recyclerView.setAdapter(screeningsAdapter);
    }

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // While a refresh is already running, for example the one onCreate started, this skips a
    // second request and a second loading view.
    if (!screeningsStore.isRefreshing()) {
      showLoadingView();
      refreshScreenings();
    }
  }

  private void refreshScreenings() {
    if (screeningsStore != null) {
      // The callback ignores the list it receives; screeningsRefreshed reads the store's items
      // itself.
      screeningsStore.refresh(list -> screeningsRefreshed());
    }
  }

  private void screeningsRefreshed() {
    // Still hides the loading view on this early exit so it is not left on screen.
    if (screeningsStore == null || screeningsAdapter == null) {
      hideLoadingView();
      return;
    }

    List<ScreeningsAdapter.QuestionnaireSet> setViews = new ArrayList<>();
    List<TitanQuestionnaire> list = screeningsStore.getItems();
    // An empty store leaves setViews empty, so the adapter is cleared rather than keeping stale
    // groups.
    if (!list.isEmpty()) {
      HashMap<TitanAccount, List<TitanQuestionnaire>> questionnairesSet = createQuestionnaireSet(
          list);
      Iterator<TitanAccount> accounts = questionnairesSet.keySet().iterator();
      while (accounts.hasNext()) {
        TitanAccount nextAccount = accounts.next();
        setViews.add(new ScreeningsAdapter.QuestionnaireSet(nextAccount, questionnairesSet.get(nextAccount)));
      }
    }

    hideLoadingView();
    initialLoad = false;

    // HashMap key order is unspecified, so the groups are sorted here. String.compareTo is
    // case-sensitive, so "Zeta" sorts before "alpha".
    Collections.sort(setViews, (e1, e2) -> e1.account.name.compareTo(e2.account.name));
    screeningsAdapter.updateQuestionnaires(setViews);

    // getView is null when the refresh finishes with no view attached. If onCreateView ran while
    // the adapter was still null, the adapter is attached here instead.
    if (getView() != null) {
      ((SwipeRefreshLayout) getView().findViewById(R.id.refresh)).setRefreshing(false);
      if (((RecyclerView) getView().findViewById(R.id.recycler_view)).getAdapter() == null) {
        ((RecyclerView) getView().findViewById(R.id.recycler_view)).setAdapter(screeningsAdapter);
      }
    }
  }

  @Override
  public void clickedOptIn(boolean optIn) {
    toggleCovidTracking();
  }

  private void toggleCovidTracking() {
    // Decides from the stored preference, not from the optIn argument.
    boolean shouldEnable = (TitanUtils.getCovidTrackingEnabled(getContext()) == false);
    // Turning tracking on needs confirmation in a dialog; turning it off is saved at once.
    if (shouldEnable) {
      showConfirmDialog_CovidTracking(true);
    } else {
      saveCovidTrackingFeatures(false);
    }
  }


  private void showConfirmDialog_CovidTracking(boolean shouldTurnFeatureOn) {
    Context context = getContext();
    if (context == null) {
      return;
    }

    String featureText = getString(R.string.enable_interactions_tracing);
    ArrayList<TitanOrgUnit> orgUnitsWithCustomDisclaimer = getUser()
        .orgUnitsWithCustomCovidTracingDisclaimers();
    // With org units "A" (disclaimer d1) and "B" (disclaimer d2), the text becomes
    // "A:\nd1\n\nB:\nd2" after trim.
    if (orgUnitsWithCustomDisclaimer != null && orgUnitsWithCustomDisclaimer.size() > 0) {
      //If there are custom disclaimers, build a new string to display.
      featureText = "";
      for (TitanOrgUnit orgUnit : orgUnitsWithCustomDisclaimer) {
        String disclaimerForOrg = orgUnit.getCovidTracingDisclaimer();
        featureText += orgUnit.name + ":\n" + disclaimerForOrg + "\n\n";
      }
      featureText = featureText.trim();//Remove the last two new lines
    }

    if (tracingDialog == null) {
      tracingDialog = ScrollableDialog.newDialog(getContext(), null, featureText,
          getString(R.string.i_understand), shouldTurnFeatureOn, new ScrollableDialog.DialogActionListener() {
            @Override
            public void submitSelected() {
              if (shouldTurnFeatureOn) {
                saveCovidTrackingFeatures(true);
              }
              tracingDialog = null;
            }

            @Override
            public void cancelSelected() {
              // Cancel saves nothing and calls the adapter's setCovidTrackingEnabled.
              screeningsAdapter.setCovidTrackingEnabled();
              tracingDialog = null;
            }
          });

      tracingDialog.setAllowLinks(true);
      tracingDialog.showIcon(true);
      tracingDialog.show();
    }
  }

  private void saveCovidTrackingFeatures(boolean enable) {
    if (getContext() == null) {
      return;
    }
    // The preference is saved first. The success message's action asks the activity to reload the
    // user, but only when the host is a TitanMainActivity.
    TitanUtils.saveCovidTrackingEnabled(getContext(), enable);
    showSuccess(R.string.needs_reload, () -> {
      FragmentActivity activity = getActivity();
      if (activity instanceof TitanMainActivity) {
        ((TitanMainActivity) activity).userNeedsReload();
      }
    });
  }

  @Override
  public void clickedQuestionnaire(TitanQuestionnaire questionnaire) {
    if (questionnaire == null) {
      return;
    }
    // PENDING opens the form; every other status opens the results screen.
    if (questionnaire.getCompletionStatus() == TitanQuestionnaire.TitanQuestionnaireCompletionStatus.PENDING) {
      goToFragment(ScreeningFragment.newInstance(questionnaire, screeningsStore));
    } else {
      goToFragment(ScreeningResultsFragment.newInstance(questionnaire, screeningsStore, false));
    }
  }

  @Override
  public void clickInfoButton() {
    showConfirmDialog_CovidTracking(false);
  }

  private HashMap<TitanAccount, List<TitanQuestionnaire>> createQuestionnaireSet(
      List<TitanQuestionnaire> screenings) {
    // A questionnaire goes under every account that shares at least one org unit with it. Accounts
    // with no match get no entry. Matching depends on the equals of TitanOrgUnit and on
    // TitanAccount as a hash key.
    HashMap<TitanAccount, List<TitanQuestionnaire>> questionnairesByAccount = new HashMap<>();

    TitanUser user = getUser();
    if (user != null) {
      for (TitanAccount account : user.getAccounts()) {
        for (TitanQuestionnaire questionnaire : screenings) {
          for (TitanOrgUnit orgUnit : questionnaire.getOrgUnits()) {
            if (account.orgUnits.contains(orgUnit)) {
              List<TitanQuestionnaire> accountQuestionnaires = questionnairesByAccount.get(account);
              if (accountQuestionnaires == null) {
                // A new list is put into the map only after its first add, so the map never holds
                // an empty list.
                accountQuestionnaires = new ArrayList<>();
              }
              if (accountQuestionnaires.contains(questionnaire)) {
                // If questionnaire Q has org units U1 and U2, both in account A, the second match
                // lands here, so Q is listed once under A.
                continue;
              }
              //Add to the collection and hash map if not already present
              accountQuestionnaires.add(questionnaire);
              questionnairesByAccount.put(account, accountQuestionnaires);
            }
          }
        }
      }
    }

    return questionnairesByAccount;
  }

  @Override
  public void inflateMenu(Menu menu, MenuInflater inflater) {
    TitanUser user = getUser();
    // With no user, no menu items are inflated at all.
    if (user == null) {
      return;
    }

    inflater.inflate(R.menu.covid_tab_menu, menu);

    MenuItem qrCodeItem = menu.findItem(R.id.scan_item);
    MenuItem meMenuItem = menu.findItem(R.id.me);

    qrCodeItem.setTitle(R.string.scan_qr);
    // The scan entry shows only for users flagged as entry checkers.
    qrCodeItem.setVisible(user.entryChecker);

    meMenuItem.setVisible(TabType.tabTypesForUser(user).contains(TabType.SCREENING));

    MenuItem groupsItem = menu.findItem(R.id.groups_item);
    groupsItem.setTitle(R.string.my_groups);
    // The groups entry depends on the group store, the same store that is passed to
    // GroupScreeningsFragment.
    groupsItem.setVisible(groupStore.hasGroupsEnabled());
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.me) {
      goToFragment(new MeFragment());
      // Only the "me" entry returns true directly. Scan and groups navigate and then return
      // whatever the superclass returns.
      return true;
    } else if (item.getItemId() == R.id.scan_item) {
      goToFragment(ScanQuestionnaireQRCodeFragment.newInstance());
    } else if (item.getItemId() == R.id.groups_item) {
      goToFragment(GroupScreeningsFragment.newInstance(groupStore));
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public int getTitleStringId() {
    return R.string.screening;
  }

  @Override
  public boolean shouldGoBack() {
    // Back navigation is blocked while the loading view is visible.
    return !loadingViewVisible();
  }

  @Override
  public void locationReceived(Location location) {
    // Location updates that arrive before the adapter exists are dropped.
    if (screeningsAdapter == null) {
      return;
    }
    screeningsAdapter.locationUpdated(location);
  }

  @Override
  public void onQuestionnairesUpdated() {
    // Rebuilds the list from the store's current items without starting a new refresh.
    screeningsRefreshed();
  }

  @Override
  public void receivedPushNotification(TitanPushNotification notification) {
    // Push notifications of any other type are ignored here.
    if (notification.type == TitanPushNotification.PushNotificationType.COVID_QUESTIONNAIRE) {
      refreshScreenings();
    }
  }
}
