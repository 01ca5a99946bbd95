/*
 * Runs the signed-in user's tabbed main screen and owns the background work that lasts as long as
 * it does: fused location updates, BLE beacon scanning and advertising, geofence-driven
 * interaction tracing, a bound mesh service, push and connectivity receivers, and the voice call
 * manager. onCreate builds these in a fixed order: user check, data store, views and tab pager,
 * receivers, location, beacons, tracing, then mesh. stopMainServices tears them down, guarded by
 * servicesStopped, from whichever of logout or onDestroy runs first. Events arriving here (pushes,
 * connectivity changes, location fixes, found beacons, mesh payloads, fragment events) are handled
 * and then passed out to the fragment stacks of the tab containers held by the ViewPagerAdapter.
 * State the fragments share, such as the last known location, current stats, the paused flag and
 * the selected tab, is kept on the activity and read through its getters.
 */
package swipe.android.titanHst.activities.main;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.tabs.TabLayout;

import org.altbeacon.beacon.Beacon;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.leolin.shortcutbadger.ShortcutBadger;

import swipe.android.titanHst.R;
import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.activities.BaseActivity;
import swipe.android.titanHst.activities.LoginActivity;
import swipe.android.titanHst.activities.TitanMainActivity;
import swipe.android.titanHst.activities.VoiceConferenceActivity;
import swipe.android.titanHst.activities.handlers.MainTabHandler;
import swipe.android.titanHst.activities.tabs.TabType;
import swipe.android.titanHst.activities.tabs.ViewPagerAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.data.BroadcastMessagesStore;
import swipe.android.titanHst.data.MyDevicesCoordinator;
import swipe.android.titanHst.data.TitanDataStore;
import swipe.android.titanHst.data.UserChatMessageStore;
import swipe.android.titanHst.data.UserInteractionStore;
import swipe.android.titanHst.data.UserManager;
import swipe.android.titanHst.fcm.PushNotificationBroadcastReceiver;
import swipe.android.titanHst.fcm.TitanFirebaseMessagingService;
import swipe.android.titanHst.fragments.InboxFragment;
import swipe.android.titanHst.fragments.InternetConnectionAwareFragment;
import swipe.android.titanHst.fragments.SendFragment;
import swipe.android.titanHst.fragments.LocationAwareFragment;
import swipe.android.titanHst.fragments.TabContainerFragment;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.fragments.base.BaseFragmentEvent;
import swipe.android.titanHst.fragments.base.BaseFragmentEventResponder;
import swipe.android.titanHst.fragments.base.pushnotifications.NotificationReceiverFragment;
import swipe.android.titanHst.fragments.broadcasts.BroadcastMessageSharer;
import swipe.android.titanHst.fragments.userchat.ConversationsFragment;
import swipe.android.titanHst.model.TitanAccount;
import swipe.android.titanHst.model.TitanFileAttachment;
import swipe.android.titanHst.model.TitanLocation;
import swipe.android.titanHst.model.TitanPushNotification;
import swipe.android.titanHst.model.TitanStats;
import swipe.android.titanHst.model.peers.TitanPeerPayload;
import swipe.android.titanHst.model.peers.TitanPeerPayloadType;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.model.userinteractions.TitanBeaconTracingIdentity;
import swipe.android.titanHst.utils.AndroidGeofenceManager;
import swipe.android.titanHst.utils.InteractionsNotificationService;
import swipe.android.titanHst.utils.InternetConnectivityBroadcastReceiver;
import swipe.android.titanHst.utils.LocalInteractionsNotificationPublisher;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.utils.ble.BeaconAdvertiser;
import swipe.android.titanHst.utils.ble.BeaconScanner;
import swipe.android.titanHst.utils.meshNetwork.MeshBLEService;
import swipe.android.titanHst.views.ActiveCallBanner;
import swipe.android.titanHst.views.LoadingView;
import swipe.android.titanHst.views.LoadingViewHolder;
import swipe.android.titanHst.views.LockdownBanner;
import swipe.android.titanHst.views.NoInternetAccessBanner;

/**
 * The main screen: the bottom tabs for the signed-in user, and the services that run while it is
 * open (location, beacon scanning, tracing, mesh, push notifications and the voice call).
 */
public class MainActivity extends BaseActivity implements MainTabHandler, TitanMainActivity,
        ViewPager.OnPageChangeListener,
        BroadcastMessagesStore.BroadcastMessageStoreMainListener,
        MyDevicesCoordinator.MyAlertButtonsCoordinatorListener,
        UserInteractionStore.UserTracingIdentityListener,
        UserChatMessageStore.UserChatMessageStoreMainListener,
        VoiceCallHolder, VoiceCallManager.PrimaryVoiceCallManagerListener,
        GoogleApiClientListener,
        BeaconScanner.BeaconScannerHandler, BeaconScanner.BeaconScannerListener,
        AndroidGeofenceManager.AndroidGeofenceResponder,
        MeshBLEService.MeshBLEHandler,
        PushNotificationBroadcastReceiver.PushNotificationResponder,
        InternetConnectivityBroadcastReceiver.InternetConnectivityNotificationResponder,
        TabContainerFragment.TabContainerListener,
        BaseFragmentEventResponder, BroadcastMessageSharer, LoadingViewHolder {

    private static final String TAG = "MainActivity";
    /**
     * Intent extra key for a push notification that should be acted on when the screen opens;
     * handleStartupPush reads it and then removes it from the intent.
     */
    private static final String STARTUP_PUSH_ARGUMENT = "STARTUP_PUSH";
    /**
     * Passed as the id for every local notification posted through the one-argument
     * generateLocalNotification.
     */
    private static final int LOCAL_NOTIFICATION_ID = 3;
    /**
     * Requested fix interval of 15,000 ms; the fastest interval below caps deliveries at one per
     * 5,000 ms when the fused provider has fixes sooner.
     */
    private static final long LOCATION_INTERVAL = 15 * 1000;
    private static final long LOCATION_FASTEST_INTERVAL = 5 * 1000;

    /**
     * Null when nobody is signed in: onCreate then finishes at once, and onResume,
     * stopMainServices and foundBeacons return early.
     */
    private TitanUser user;
    private TitanDataStore dataStore;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ViewPagerAdapter viewPagerAdapter;
    private List<TabType> tabTypes;
    /**
     * Index of the selected tab, starting at 0; onPageSelected uses it to deselect the old tab
     * before storing the new position.
     */
    private int previousTab = 0;
    /**
     * Written by fragments through setCurrentStats and read back through getCurrentStats; the
     * activity itself only stores it.
     */
    private Set<TitanStats> currentStats;
    private boolean refreshingStats = false;
    /**
     * Set and cleared by the IN_MEDICAL_VIDEO_CALL and LEFT_MEDICAL_VIDEO_CALL fragment events,
     * each of which also calls updateBadges.
     */
    private boolean inMedicalVideoCall = false;

    private LockdownBanner lockdownBanner;
    private ActiveCallBanner activeCallBanner;
    private NoInternetAccessBanner noInternetAccessBanner;
    private LoadingView loadingView;

    /**
     * Starts true, so isPendingNotification reports pushes as pending until the first onResume
     * clears it.
     */
    private boolean isPaused = true;
    /**
     * Set by onPause and consumed by onResume, so containers are told of a return to the
     * foreground once for each trip to the background.
     */
    private boolean enteredBackground = false;
    /**
     * Once true, stopMainServices does nothing, and onDestroy no longer starts the interactions
     * notification service.
     */
    private boolean servicesStopped = false;

    private PushNotificationBroadcastReceiver pushNotificationReceiver;
    private InternetConnectivityBroadcastReceiver internetConnectivityReceiver;

    private VoiceCallManager voiceCallManager;

    private GoogleApiClient googleApiClient;
    /**
     * The same listener object receives the connection callbacks and the foreground fixes, and
     * stopLocationUpdates must pass this same object to removeLocationUpdates.
     */
    private WeakGoogleApiClientListener googleApiClientListener;
    /**
     * Stays null unless onConnected found a tracing or location-sharing requirement for the user.
     */
    private PendingIntent backgroundLocationIntent;
    private Location lastKnownLocation;
    /**
     * Receives fixes broadcast by BackgroundLocationListener and sends them through the same
     * onLocationChanged path as foreground fixes. An intent without the location extra is ignored.
     */
    private BroadcastReceiver backgroundLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Location location = intent.getParcelableExtra(BackgroundLocationListener.LOCATION_EXTRA_KEY);
            if (location != null) {
                onLocationChanged(location);
            }
        }
    };

    private BeaconScanner beaconScanner;
    private BeaconAdvertiser beaconAdvertiser;

    private MeshBLEService meshService;
    /**
     * Holds bindService's result, so unbindService is only called after a bind that succeeded.
     */
    private boolean meshServiceBound = false;
    private ServiceConnection meshServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            meshService = ((MeshBLEService.LocalBinder) service).getService();
            // Registers the activity as the service's handler, so mesh payloads and the service's
            // own destruction are reported back here.
            meshService.setHandler(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes messageForPeers drop outgoing messages until the
            // service connects again.
            meshService = null;
        }
    };

    // region Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The accessibility manager must be in place before the checks below, and both themes must
        // be set before super.onCreate and setContentView inflate any views.
        TitanUtils.setAccessibilityManager((AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE));
        if (TitanUtils.getAccessibilityFeaturesEnabled(this)) {
            setTheme(R.style.AppTheme_Accessible);
        }
        // Checked after the accessible theme, so when both settings are on, the later setTheme
        // wins and the negative-colors theme is used.
        if (TitanUtils.isAccessibilityNegativeColorsEnabled()) {
            setTheme(R.style.AppTheme_NegativeColors);
        }
        // The tabs are built afresh (a reload recreates the screen for a changed user); restored
        // fragments would run before the user and data stores exist.
        super.onCreate(null);

        // With no user the screen sends the user to login and returns before any view, store,
        // receiver or service exists; later callbacks check user or viewPagerAdapter for this
        // case.
        user = UserManager.getInstance().getUser();
        if (user == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        // The data store has to exist before the tabs are built and before prioritizeBeaconScanner
        // runs, since both read from it.
        dataStore = new TitanDataStore(savedInstanceState, user, this);
        setDataStore(dataStore);
        // When the group list comes back, the options menu is rebuilt so its items match the
        // refreshed groups.
        dataStore.getUserGroupStore().refresh(groups -> invalidateOptionsMenu());

        lockdownBanner = findViewById(R.id.lockdown_banner);
        activeCallBanner = findViewById(R.id.active_call_banner);
        // Tapping the banner reopens the current call: the null token makes startCall skip ending
        // the call and setting new call data.
        activeCallBanner.setOnClickListener(v -> {
            if (isInActiveCall()) {
                startCall(voiceCallManager.getCallType(), null, getActiveCallId(), null, null, null);
            }
        });
        noInternetAccessBanner = findViewById(R.id.no_internet_banner);
        loadingView = findViewById(R.id.loading_view);
        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tabs);

        tabTypes = TabType.tabTypesForUser(user);
        // A limit equal to the tab count keeps every tab's page alive once created, so the
        // broadcasts to allContainers below reach all tabs, not just those beside the current one.
        viewPager.setOffscreenPageLimit(tabTypes.size());
        setupViewPager();
        // setupViewPager must run first so the TabLayout builds one tab per adapter page; the tab
        // icons and the selected styling can only be applied after those tabs exist.
        tabLayout.setupWithViewPager(viewPager);
        setupTabIcons();
        updateTabItemView(previousTab);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) { }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting the current tab returns its stack to the root fragment, but only
                // when the top fragment agrees through shouldGoBackToRoot.
                TabContainerFragment container = viewPagerAdapter.containerAt(tab.getPosition());
                if (container.getTopFragment() != null && container.getTopFragment().shouldGoBackToRoot()) {
                    container.goBackToRoot();
                }
            }
        });

        voiceCallManager = new VoiceCallManager(this);
        // The conference screen reads the manager from this static field, so it is set here and
        // set again in startCall.
        VoiceConferenceActivity.voiceCallManager = voiceCallManager;

        pushNotificationReceiver = new PushNotificationBroadcastReceiver(this, this);
        // All three receivers registered here are unregistered only in stopMainServices; that
        // method's user check matches this path, which is reached only with a user.
        registerReceiver(pushNotificationReceiver, new IntentFilter(TitanFirebaseMessagingService.PUSH_BROADCAST_KEY));
        internetConnectivityReceiver = new InternetConnectivityBroadcastReceiver(this);
        registerReceiver(internetConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(backgroundLocationReceiver, new IntentFilter(BackgroundLocationListener.LOCATION_BROADCAST_NAME));

        // Connecting is asynchronous; the location requests themselves are made in onConnected.
        startLocationUpdates();

        beaconScanner = new BeaconScanner(this);
        beaconScanner.addListener(this);
        beaconAdvertiser = new BeaconAdvertiser(this);
        // The scanner starts at the priority the current settings, geofence state and alert
        // buttons call for.
        prioritizeBeaconScanner();

        // With tracing turned on, the tracing geofences are registered and the server is told the
        // tracing session is active, which also sets the repeating reminder alarm.
        if (TitanUtils.getCovidTrackingEnabled(this)) {
            AndroidGeofenceManager.getInstanceForApplication(getApplicationContext()).registerInteractionsTracingGeofences(this, user, this);
            setTracingSessionStatus(true);
        }

        if (isMeshNetworkingEnabled()) {
            // The mesh service is bound only when the setting is on; meshServiceBound records
            // whether the bind succeeded.
            meshServiceBound = bindService(new Intent(this, MeshBLEService.class), meshServiceConnection, Context.BIND_AUTO_CREATE);
        }

        refreshStats();
        lockdownsUpdated();
        // Posted so the action bar is updated after the pager's first layout has created the tab
        // fragments.
        viewPager.post(this::updateActionBar);
        // The app's start counts as entering the foreground, once the pager's first layout has made
        // the tab pages and their root fragments.
        viewPager.post(() -> viewPagerAdapter.allContainers().forEach(TabContainerFragment::notifyAppEnteredForeground));
        // Handles a push carried by the launching intent, after the tabs exist for
        // respondToPushNotification to switch to.
        handleStartupPush(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A push delivered to this existing instance is handled the same way as one that launched
        // it.
        handleStartupPush(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reached after onCreate finished early for lack of a user; nothing here has been set up.
        if (user == null) {
            return;
        }
        // An expired session logs out and keeps the credential store; the return skips the
        // foreground work for a screen that is closing.
        if (TitanUtils.hasUsersSessionTimedout(user, dataStore, this)) {
            logout(true);
            return;
        }
        isPaused = false;
        // Only a return from onPause notifies the containers. The first onResume after onCreate
        // does not, because onCreate posts its own foreground notification.
        if (enteredBackground) {
            enteredBackground = false;
            for (TabContainerFragment container : viewPagerAdapter.allContainers()) {
                container.notifyAppEnteredForeground();
            }
        }
        // Settings or geofence state may have changed while paused, so the scan priority and stats
        // are refreshed each time the screen shows.
        prioritizeBeaconScanner();
        refreshStats();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
        enteredBackground = true;
        // Records when the screen was left, alongside the session-timeout check made in onResume.
        TitanUtils.saveLastActivityTime(this);
    }

    @Override
    protected void onDestroy() {
        // The app is closed while tracing stays on (a log-out stops the services first; recreate() does not finish).
        if (isFinishing() && user != null && !servicesStopped && TitanUtils.getCovidTrackingEnabled(this)) {
            startService(new Intent(this, InteractionsNotificationService.class));
        }
        // Does nothing if logout already stopped the services, or if there was never a user.
        stopMainServices();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Without a pager or adapter, as after the early return in onCreate, back keeps its
        // default behaviour.
        if (viewPager == null || viewPagerAdapter == null) {
            super.onBackPressed();
            return;
        }
        TabContainerFragment container = viewPagerAdapter.containerAt(viewPager.getCurrentItem());
        // Within a tab with more than its root fragment, back pops that tab's stack. A top
        // fragment can refuse by returning false from shouldGoBack, and the press is consumed
        // either way.
        if (container.getFragmentStack().size() > 1) {
            BaseFragment fragment = container.getTopFragment();
            if (fragment == null || fragment.shouldGoBack()) {
                container.goBack();
            }
            return;
        }
        // At a tab's root, back falls through to the default activity behaviour.
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow behaves exactly like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void handleStartupPush(Intent intent) {
        if (intent == null) {
            return;
        }
        TitanPushNotification startupPush = (TitanPushNotification) intent.getSerializableExtra(STARTUP_PUSH_ARGUMENT);
        if (startupPush != null) {
            // Removing the extra before handling it means a later pass over the same intent, such
            // as onCreate after recreate(), does not act on the push a second time.
            intent.removeExtra(STARTUP_PUSH_ARGUMENT);
            respondToPushNotification(startupPush);
        }
    }

    /**
     * Runs once, from logout or onDestroy, whichever comes first.
     */
    private void stopMainServices() {
        // A null user means onCreate returned before registering anything, so there is nothing to
        // undo.
        if (servicesStopped || user == null) {
            return;
        }
        servicesStopped = true;
        unregisterReceiver(pushNotificationReceiver);
        unregisterReceiver(internetConnectivityReceiver);
        unregisterReceiver(backgroundLocationReceiver);
        stopLocationUpdates();
        if (beaconScanner != null) {
            beaconScanner.removeListener(this);
            // Removing the listener and turning the scan OFF stops both delivery to this activity
            // and the scanning itself.
            beaconScanner.setScan(BeaconScanner.Priority.OFF);
        }
        if (beaconAdvertiser != null) {
            beaconAdvertiser.stopAllAdvertisements();
        }
        // Only a bind that succeeded is undone, and the service reference is cleared with it.
        if (meshServiceBound) {
            unbindService(meshServiceConnection);
            meshServiceBound = false;
            meshService = null;
        }
        // An ongoing voice call does not outlive the main screen's services.
        if (isInActiveCall()) {
            voiceCallManager.endCall();
        }
    }

    // endregion

    // region Members the fragments use

    public TitanDataStore getDataStore() {
        return dataStore;
    }

    public boolean isPaused() {
        return isPaused;
    }

    public BeaconScanner getBeaconScanner() {
        return beaconScanner;
    }

    /**
     * Puts the scan back to the priority the main screen needs, after a device screen raised it.
     */
    public void prioritizeBeaconScanner() {
        // Null before onCreate reaches the scanner set-up, so calls made earlier do nothing.
        if (beaconScanner == null) {
            return;
        }
        Set<?> alertButtons = dataStore.getMyDevicesCoordinator().getAlertButtons();
        // High-frequency scanning wins over everything else. Without it, being inside a tracing
        // geofence or owning any alert button gives MEDIUM. For example, one paired alert button
        // outside any geofence gives MEDIUM, and with no buttons and no geofence it is LOW.
        if (TitanUtils.getHighFrequencyScanningEnabled(this)) {
            beaconScanner.setScan(BeaconScanner.Priority.HIGH);
        } else if (userIsInGeofenceAndTrackingEnabled() || (alertButtons != null && !alertButtons.isEmpty())) {
            beaconScanner.setScan(BeaconScanner.Priority.MEDIUM);
        } else {
            beaconScanner.setScan(BeaconScanner.Priority.LOW);
        }
    }

    public void logout(boolean retainCredentialStore) {
        // Stopping services first also sets servicesStopped, so the onDestroy that follows
        // finish() does not start the interactions notification service.
        stopMainServices();
        if (dataStore != null) {
            dataStore.clearAllDataStores();
        }
        UserManager.getInstance().logoutUser(retainCredentialStore);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
        ShortcutBadger.removeCount(this);
        Intent intent = new Intent(this, LoginActivity.class);
        // Clearing the task leaves the login screen as the only activity, so back cannot return to
        // this signed-out screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    public void setTracingSessionStatus(boolean trackingEnabled) {
        String sessionId = UserManager.getInstance().getCredentialStore().sessionIdentifier();
        // The server update runs asynchronously and its result is only logged; the local alarm and
        // geofence changes below do not wait for it.
        ApiCache.getLocationApi().updateUserTracingSession(this, sessionId, trackingEnabled, (success, response) -> {
            TitanApplication.log(TAG + " tracing session updated: " + trackingEnabled + " success: " + success);
        });
        // While tracing is on, the reminder is posted at its interval; when tracing ends it stops, and so does geofence monitoring.
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The same request code and intent are used in both branches, so cancel matches the
        // PendingIntent that setRepeating registered earlier.
        PendingIntent reminder = PendingIntent.getBroadcast(this, 0, new Intent(this, LocalInteractionsNotificationPublisher.class), PendingIntent.FLAG_UPDATE_CURRENT);
        if (trackingEnabled) {
            long interval = TitanUtils.getTracingReminderIntervalMillis();
            // The first reminder fires one interval from now, then every interval after that; for
            // example, a one-hour interval first fires an hour after tracing starts.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, reminder);
        } else {
            alarmManager.cancel(reminder);
            AndroidGeofenceManager.getInstanceForApplication(getApplicationContext()).disableGeofenceMonitoring(this);
        }
    }

    public void generateLocalNotification(String message) {
        generateLocalNotification(getString(R.string.app_name), message, LOCAL_NOTIFICATION_ID);
    }

    public String getActiveCallId() {
        // Null whenever no call is active, even if the manager still holds an old reference id.
        return isInActiveCall() ? voiceCallManager.referenceId : null;
    }

    public boolean isInActiveCall() {
        // Safe to call before onCreate has created the manager; it reports no active call then.
        return voiceCallManager != null && voiceCallManager.isCallActive();
    }

    public Location getLastKnownLocation() {
        return lastKnownLocation;
    }

    public void setFragmentShowTabLayoutPreference(boolean showTabLayout) {
        // GONE rather than INVISIBLE, so the pager can take the tab bar's space while it is
        // hidden.
        tabLayout.setVisibility(showTabLayout ? View.VISIBLE : View.GONE);
    }

    // endregion

    // region MainTabHandler

    @Override
    public MainActivity getActivity() {
        // Fragments get the concrete activity through this getter, giving them the public members
        // above as well as the interface methods.
        return this;
    }

    @Override
    public Set<TitanStats> getCurrentStats() {
        return currentStats;
    }

    @Override
    public LockdownBanner getLockdownBanner() {
        return lockdownBanner;
    }

    @Override
    public int getPreviousTab() {
        return previousTab;
    }

    @Override
    public List<TabType> getTabTypes() {
        return tabTypes;
    }

    @Override
    public TabLayout getTablayout() {
        return tabLayout;
    }

    @Override
    public int getTitanColor(int attribute) {
        return TitanUtils.getTitanColor(this, attribute);
    }

    @Override
    public TitanUser getCurrentUser() {
        return user;
    }

    @Override
    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public ViewPagerAdapter getViewPagerAdapter() {
        return viewPagerAdapter;
    }

    @Override
    public boolean isInMedicalVideoCall() {
        return inMedicalVideoCall;
    }

    @Override
    public boolean isRefreshingStats() {
        return refreshingStats;
    }

    @Override
    public void setCurrentStats(Set<TitanStats> stats) {
        currentStats = stats;
    }

    @Override
    public void setRefreshingStats(boolean refreshingStats) {
        this.refreshingStats = refreshingStats;
    }

    @Override
    public void setViewPagerAdapter(ViewPagerAdapter viewPagerAdapter) {
        this.viewPagerAdapter = viewPagerAdapter;
    }

    // endregion

    // region ViewPager.OnPageChangeListener

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageSelected(int position) {
        // The old tab is deselected only if it differs from the new one and is a valid index. For
        // a move from tab 0 to tab 2, container 0 is told it lost focus and gets its unselected
        // icon, then container 2 is told it gained focus and previousTab becomes 2.
        if (previousTab != position && previousTab >= 0 && previousTab < tabTypes.size()) {
            viewPagerAdapter.containerAt(previousTab).onTabChanged(false);
            TabLayout.Tab tab = tabLayout.getTabAt(previousTab);
            if (tab != null && tab.getCustomView() != null) {
                ImageView tabImageView = tab.getCustomView().findViewById(R.id.tab_image);
                tabImageView.setImageDrawable(getTabImage(tabTypes.get(previousTab), false));
            }
        }
        // The new tab is always notified, even when it is the same as the old one.
        viewPagerAdapter.containerAt(position).onTabChanged(true);
        previousTab = position;
        updateTabItemView(position);
        updateActionBar();
        updateBadges();
    }

    @Override
    public void onPageScrollStateChanged(int state) { }

    @Override
    public void tabChangedToFragment(TabType type, BaseFragment fragment) {
        updateActionBar();
    }

    // endregion

    // region TitanMainActivity

    @Override
    public void userNeedsReload() {
        // Tracing that was turned off ends here, as the reload makes the setting take effect.
        if (!TitanUtils.getCovidTrackingEnabled(this)) {
            setTracingSessionStatus(false);
        }
        // recreate() builds a new instance for the refreshed user. Its onDestroy stops the
        // services, but since the activity is not finishing it starts no interactions notification
        // service.
        UserManager.getInstance().refreshUser(refreshedUser -> recreate());
    }

    // endregion

    // region Fragment events and loading view

    @Override
    public void respondToEvent(BaseFragmentEvent fragmentEvent) {
        // Events without a case of their own only refresh the stats.
        switch (fragmentEvent) {
            case USER_ALERT_SELECTED:
                selectedUserSelfAlert();
                break;
            case IN_MEDICAL_VIDEO_CALL:
                inMedicalVideoCall = true;
                updateBadges();
                break;
            case LEFT_MEDICAL_VIDEO_CALL:
                inMedicalVideoCall = false;
                updateBadges();
                break;
            case LOCKDOWNS_UPDATED:
                lockdownsUpdated();
                break;
            case BROADCAST_MARKED_READ:
                // The unread count is lowered first so the inbox reads the updated number when it
                // reloads.
                decrementUnreadBroadcasts(fragmentEvent);
                inboxBroadcastsUpdated();
                break;
            case BROADCASTS_UPDATED:
                refreshStats();
                inboxBroadcastsUpdated();
                break;
            case CHECK_IN_REQUESTS_UPDATED:
                statusRequestsUpdated();
                break;
            case POLL_REQUESTS_UPDATED:
                pollRequestsUpdated();
                break;
            default:
                refreshStats();
                break;
        }
    }

    private void inboxBroadcastsUpdated() {
        // Nothing happens when the user has no inbox tab or its root fragment is not an
        // InboxFragment.
        TabContainerFragment inboxContainer = viewPagerAdapter.containerWith(TabType.INBOX);
        if (inboxContainer != null && inboxContainer.getInitialFragment() instanceof InboxFragment) {
            ((InboxFragment) inboxContainer.getInitialFragment()).broadcastsUpdated();
        }
    }

    @Override
    public void dimView() {
        loadingView.dim();
    }

    @Override
    public void showLoadingView() {
        loadingView.show();
    }

    @Override
    public void hideLoadingView() {
        loadingView.hide();
    }

    @Override
    public void shareMediaInBroadcastMessage(String path, TitanFileAttachment fileAttachment, boolean multipartFormData) {
        // Users without a send tab cannot share; the request is dropped.
        final int sendIndex = tabTypes.indexOf(TabType.SEND);
        if (sendIndex < 0) {
            return;
        }
        viewPager.setCurrentItem(sendIndex);
        TabContainerFragment container = viewPagerAdapter.containerAt(sendIndex);
        // Returning to the root puts the SendFragment on top before it receives the shared media.
        container.goBackToRoot();
        if (container.getInitialFragment() instanceof SendFragment) {
            ((SendFragment) container.getInitialFragment()).shareMediaInBroadcastMessage(path, fileAttachment, multipartFormData);
        }
    }

    // endregion

    // region Push notifications

    public void respondToPushNotification(TitanPushNotification pushNotification) {
        // Pushes that arrive before the tabs are built are ignored.
        if (pushNotification == null || viewPagerAdapter == null) {
            return;
        }
        final int tabIndex = pushNotificationTabIndex(pushNotification);
        // A negative index means no tab of this user handles the push, so it is ignored.
        if (tabIndex < 0) {
            return;
        }
        viewPager.setCurrentItem(tabIndex);
        viewPagerAdapter.containerAt(tabIndex).handlePushNotification(pushNotification);
    }

    @Override
    public boolean isPendingNotification(TitanPushNotification pushNotification) {
        // Every push counts as pending while the screen is paused, whatever its content.
        return isPaused;
    }

    @Override
    public void receivedPushNotification(TitanPushNotification pushNotification) {
        // Every fragment in every stack is offered the push, not only the top ones, and stats are
        // refreshed afterwards.
        for (TabContainerFragment container : viewPagerAdapter.allContainers()) {
            // A copy: a fragment that handles the push may pop the stack.
            for (BaseFragment fragment : new ArrayList<>(container.getFragmentStack())) {
                if (fragment instanceof NotificationReceiverFragment) {
                    ((NotificationReceiverFragment) fragment).receivedPushNotification(pushNotification);
                }
            }
        }
        refreshStats();
    }

    @Override
    public void internetConnectivityNotification(boolean hasInternet) {
        // The global flag and the banner are updated before the fragments are told, so anything
        // they read reflects the new state.
        TitanUtils.setDeviceHasInternet(hasInternet);
        noInternetAccessBanner.show(!hasInternet);
        dataStore.getBroadcastMessagesStore().internetConnectivityStatusChanged(hasInternet);
        for (TabContainerFragment container : viewPagerAdapter.allContainers()) {
            // Like pushes, the change reaches every fragment in each stack, not only the top one.
            for (BaseFragment fragment : container.getFragmentStack()) {
                if (fragment instanceof InternetConnectionAwareFragment) {
                    ((InternetConnectionAwareFragment) fragment).internetConnectivityStatusChange(hasInternet);
                }
            }
        }
    }

    // endregion

    // region Voice call

    @Override
    public ActiveCall getActiveCall() {
        if (!isInActiveCall()) {
            return null;
        }
        // Each call builds a fresh snapshot of the manager's reference id, call and type.
        return new ActiveCall(voiceCallManager.referenceId, voiceCallManager.activeCall, voiceCallManager.getCallType());
    }

    /**
     * The callers pass the reference id third and the token fourth. A null token reopens the call
     * already held.
     */
    @Override
    public void startCall(CallType type, Object referenceObject, String referenceId, String voiceToken, String callerName, String callerDetailedName) {
        // A new token ends any current call before storing the new call's data. For example, with
        // call A active, a token for call B ends A first, while a null token, as the banner sends,
        // leaves A running and just reopens it.
        if (voiceToken != null) {
            if (isInActiveCall()) {
                voiceCallManager.endCall();
            }
            voiceCallManager.setNewCallData(type, referenceObject, voiceToken, referenceId, callerName, callerDetailedName);
        }
        // Set again here so the conference screen always finds this activity's manager.
        VoiceConferenceActivity.voiceCallManager = voiceCallManager;
        Intent intent = new Intent(this, VoiceConferenceActivity.class);
        intent.putExtra(VoiceConferenceActivity.USER_ARGUMENT, user);
        // The conference screen is told whether it is joining the ongoing call or starting a new
        // one.
        intent.putExtra(VoiceConferenceActivity.OPEN_ONGOING_ARGUMENT, voiceToken == null);
        voiceCallManager.setVoiceCallActivityIntent(intent);
        startActivity(intent);
    }

    @Override
    public void endCall() {
        voiceCallManager.endCall();
    }

    @Override
    public void onCallConnected() {
        // Posted to the UI thread because the banner is a view.
        runOnUiThread(() -> activeCallBanner.show(true));
    }

    @Override
    public void onCallDisconnected() {
        runOnUiThread(() -> {
            // Hiding is skipped when the banner is already hidden.
            if (activeCallBanner.isVisible()) {
                activeCallBanner.show(false);
            }
        });
    }

    @Override
    public void voiceCallChatSelected() {
        // A CHAT call opens the chat tab and every other call type opens the SOS tab; if the user
        // lacks that tab, the selection is ignored.
        int tabIndex = voiceCallManager.getCallType() == CallType.CHAT ? tabTypes.indexOf(TabType.CHAT) : tabTypes.indexOf(TabType.SOS);
        if (tabIndex >= 0) {
            viewPager.setCurrentItem(tabIndex);
        }
    }

    // endregion

    // region Location

    private void startLocationUpdates() {
        // Connection and foreground fixes both go to this listener; the location requests are made
        // once onConnected runs.
        googleApiClientListener = new WeakGoogleApiClientListener(this);
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(googleApiClientListener)
                .addOnConnectionFailedListener(googleApiClientListener)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();
    }

    private void stopLocationUpdates() {
        if (googleApiClient == null) {
            return;
        }
        // Updates can only be removed from a connected client, but disconnect runs in every case.
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, googleApiClientListener);
            if (backgroundLocationIntent != null) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, backgroundLocationIntent);
            }
        }
        googleApiClient.disconnect();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Without fine location permission no updates are requested and lastKnownLocation stays
        // null until a background fix arrives.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            TitanApplication.log(TAG + " location updates not started: no location permission");
            return;
        }
        LocationRequest request = LocationRequest.create()
                .setInterval(LOCATION_INTERVAL)
                .setFastestInterval(LOCATION_FASTEST_INTERVAL)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // The cached fix seeds lastKnownLocation, so beacon updates and alert triggers have a
        // location before the first update arrives.
        Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        if (location != null) {
            lastKnownLocation = location;
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, googleApiClientListener);
        // Users whose roles require tracing or location sharing keep sending fixes in the
        // background, through BackgroundLocationListener.
        if (TitanUtils.userHasTracingRequirement(user) || TitanUtils.userHasLocationSharingRequirement(user)) {
            // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent, which
            // stopLocationUpdates later removes with the same object.
            backgroundLocationIntent = PendingIntent.getService(this, 0,
                    new Intent(this, BackgroundLocationListener.class), PendingIntent.FLAG_UPDATE_CURRENT);
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, backgroundLocationIntent);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        TitanApplication.log(TAG + " location client suspended: " + i);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        TitanApplication.log(TAG + " location client failed: " + connectionResult.getErrorCode());
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stored before anything else, so the getter and beacon handling see the newest fix even
        // while the tabs do not exist yet.
        lastKnownLocation = location;
        // Before the adapter exists an empty list is used; after that, only the top fragment of
        // each tab is offered the fix.
        for (TabContainerFragment container : viewPagerAdapter == null ? new ArrayList<TabContainerFragment>() : viewPagerAdapter.allContainers()) {
            if (container.getTopFragment() instanceof LocationAwareFragment) {
                ((LocationAwareFragment) container.getTopFragment()).locationReceived(location);
            }
        }
        // With tracing on, each fix is also checked against the tracing geofences directly.
        if (TitanUtils.getCovidTrackingEnabled(this)) {
            AndroidGeofenceManager.getInstanceForApplication(getApplicationContext()).manualScanForGeofenceTransition(user, location);
        }
    }

    // endregion

    // region Beacons and tracing

    /**
     * Location beacons go to the location update, the user's own alert buttons are triggered, and
     * while tracing, other users' tracing beacons are recorded as interactions of their account.
     */
    @Override
    public void foundBeacons(ArrayList<Beacon> foundBeacons) {
        if (user == null || dataStore == null) {
            return;
        }
        List<Beacon> locationBeacons = new ArrayList<>();
        Map<TitanAccount, List<Beacon>> interactionBeacons = new HashMap<>();
        // Computed once, so the whole batch of beacons is sorted against the same tracing state.
        boolean tracing = userIsInGeofenceAndTrackingEnabled();
        for (Beacon beacon : foundBeacons) {
            // An alert card's beacon has no identifiers, only its address, which the device screens read.
            if (beacon.getIdentifiers().isEmpty()) {
                continue;
            }
            // The checks run in order, so a beacon that is a valid location beacon is never also
            // treated as an alert device or a tracing beacon.
            if (BeaconScanner.isBeaconValidForIdentifier(beacon)) {
                locationBeacons.add(beacon);
            } else if (BeaconScanner.isBeaconAnAlertDevice(beacon)) {
                dataStore.getMyDevicesCoordinator().triggerIfBeaconIsMyAlertButton(beacon, lastKnownLocation);
            } else if (tracing) {
                // Tracing beacons from unknown accounts are ignored.
                TitanAccount account = dataStore.getUserInteractionStore().getAccountForBeaconUUID(beacon.getId1().toString());
                if (account != null) {
                    // Beacons are grouped by account, so three beacons from two accounts, two from
                    // one and one from the other, make two interaction records.
                    if (!interactionBeacons.containsKey(account)) {
                        interactionBeacons.put(account, new ArrayList<>());
                    }
                    interactionBeacons.get(account).add(beacon);
                }
            }
        }
        if (!locationBeacons.isEmpty()) {
            // The location update is sent even with no known fix, in which case it carries a null
            // location.
            TitanLocation location = lastKnownLocation == null ? null : new TitanLocation(lastKnownLocation);
            ApiCache.getLocationApi().sendLocationUpdate(locationBeacons, location, (success, response) -> { });
        }
        // One request is sent per account, carrying all of that account's beacons from this batch.
        for (Map.Entry<TitanAccount, List<Beacon>> entry : interactionBeacons.entrySet()) {
            ApiCache.getLocationApi().recordUserInteraction(entry.getKey().id, entry.getValue(), (success, response) -> { });
        }
    }

    @Override
    public void myAlertDeviceHasBeenTriggered() {
        // Stats refresh and the self-alert screen opens only after the active alerts are updated,
        // on the UI thread.
        dataStore.getAlertCoordinator().updateActiveAlerts(() -> runOnUiThread(() -> {
            refreshStats();
            selectedUserSelfAlert();
        }));
    }

    @Override
    public void androidGeofencesTransitionNotification(boolean entering, @NonNull List<Geofence> triggeringGeofences) {
        // Entering or leaving a tracing geofence changes the tracing state, so the scan priority
        // is then recomputed from it.
        dataStore.getUserInteractionStore().toggleTracings(true, entering, triggeringGeofences);
        prioritizeBeaconScanner();
    }

    @Override
    public void toggleUserInteractionTracing(boolean enable, TitanBeaconTracingIdentity identity) {
        // Advertising follows the tracing state, and the scan priority is recomputed afterwards as
        // well.
        beaconAdvertiser.toggleAdvertisement(enable, identity);
        prioritizeBeaconScanner();
    }

    // endregion

    // region Mesh

    @Override
    public boolean isMeshNetworkingEnabled() {
        // The setting is read at each call, not cached, so a change takes effect at the next
        // check.
        return TitanUtils.getMeshNetworkingEnabled(this);
    }

    @Override
    public void messageForPeers(TitanPeerPayload peerPayload, Date expiry) {
        // Messages are dropped while no service is connected.
        if (meshService != null) {
            meshService.sendMessage(peerPayload, expiry);
        }
    }

    /**
     * A broadcast that carries a forwarding token has not reached the server yet, so the store
     * treats it as new and sends it on.
     */
    @Override
    public void receivedMeshPayload(TitanPeerPayload payload) {
        if (payload == null || payload.type == null) {
            return;
        }
        if (payload.type == TitanPeerPayloadType.BROADCAST_MESSAGE) {
            // The second argument is true exactly when the payload carries a forwarding token;
            // stats refresh on the UI thread once the store is done.
            dataStore.getBroadcastMessagesStore().receivedNewMeshBroadcastMessage(payload, payload.forwardingToken != null, true,
                    (broadcastMessage, isNew) -> runOnUiThread(this::refreshStats));
        } else if (payload.type == TitanPeerPayloadType.CHAT_MESSAGE) {
            // Chat payloads go to the chat tab; payloads of any other type are ignored.
            receivedMeshPayloadData(payload);
        }
    }

    @Override
    public void receivedMeshPayloadData(TitanPeerPayload payload) {
        // Delivered only when the chat tab exists and its root fragment is a
        // ConversationsFragment.
        TabContainerFragment chatContainer = viewPagerAdapter.containerWith(TabType.CHAT);
        if (chatContainer != null && chatContainer.getInitialFragment() instanceof ConversationsFragment) {
            // Posted to the UI thread, since the fragment updates its views.
            runOnUiThread(() -> ((ConversationsFragment) chatContainer.getInitialFragment()).receivedMeshChatMessage(payload));
        }
    }

    @Override
    public void meshServiceDestroyed() {
        // Messages to peers are dropped until the service connects again.
        meshService = null;
    }

    // endregion
}
