/*
 * Covers contact tracing around one campus geofence. The tests cover opting in and out on the
 * screening tab, and geofence transitions and location fixes that start and stop tracing. They
 * also cover beacon meetings that reach the stub server only inside the campus, the reminder alarm
 * and its notices, and logout. Tracing state is read from four places: the stub server's store
 * (tracing sessions, identities, interactions), the request ids registered with GeofencingClient,
 * BeaconManager's ranged regions, and ShadowAlarmManager's next alarm. Small helpers prepare the
 * phone, filter identities by user, build location fixes, wait for a reloaded main screen and find
 * notifications by title.
 */
package swipe.android.titanHst.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import swipe.android.titanHst.App;
import swipe.android.titanHst.Host;
import swipe.android.titanHst.R;
import swipe.android.titanHst.Screen;
import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.activities.DummyNotificationActivity;
import swipe.android.titanHst.activities.main.BackgroundLocationListener;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.activities.tabs.TabType;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.devices.Devices;
import swipe.android.titanHst.data.UserManager;
import swipe.android.titanHst.fcm.TitanFirebaseMessagingService;
import swipe.android.titanHst.stubserver.Store;
import swipe.android.titanHst.stubserver.StubServer;
import swipe.android.titanHst.utils.AndroidGeofenceManager;
import swipe.android.titanHst.utils.InteractionsNotificationService;
import swipe.android.titanHst.utils.TitanUtils;

@RunWith(RobolectricTestRunner.class)
public class TracingTest {

    /**
     * The request id under which the app registers the campus geofence. Tests check that the id is
     * registered and report transitions on it.
     */
    private static final String CAMPUS = "ou-north_gc-north-campus";

    /** Each test is a new app process on its own phone: no geofence manager (holding an earlier test's app) and no geofences left. */
    @Before
    public void newProcess() throws ReflectiveOperationException {
        Field instance = AndroidGeofenceManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // Clearing the private static field means the next lookup cannot hand back the instance
        // built in an earlier test.
        instance.set(null, null);
        Field beacons = BeaconManager.class.getDeclaredField("instance");
        beacons.setAccessible(true);
        // The same reset for the beacon manager, so ranged regions checked later belong to this
        // test's app.
        beacons.set(null, null);
        // The registered ids are read through a static method, so they carry over between tests.
        // Removing them all starts each test with no geofences.
        LocationServices.getGeofencingClient(RuntimeEnvironment.getApplication()).removeGeofences(GeofencingClient.getRegisteredRequestIds());
    }

    /** The user's phone: location allowed, Bluetooth on. */
    private static void phone() {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions, including background location, are granted before the main screen
        // starts in every caller, so the app sees them from launch.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    private static List<JSONObject> identitiesOf(String userId) {
        List<JSONObject> all = StubServer.store().tracingIdentities();
        // Keeps only identities whose userId equals the given one. Callers compare the count
        // before and after an event, so one new identity for that user shows as a rise of exactly
        // one.
        all.removeIf(identity -> !userId.equals(identity.optString("userId")));
        return all;
    }

    private static Location at(double latitude, double longitude) {
        Location fix = new Location("fused");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /** The main screen that replaced this one when the app reloaded the user. */
    private static MainActivity reloaded(MainActivity main) {
        TitanApplication app = (TitanApplication) RuntimeEnvironment.getApplication();
        // The wait needs both checks. The current activity can be null while the old screen is
        // gone and the new one is not yet current, and it stays the same object until the reload
        // happens.
        App.waitFor(() -> app.getCurrentActivity() != null && app.getCurrentActivity() != main);
        return (MainActivity) app.getCurrentActivity();
    }

    /** J31: opting in on the screening tab registers the campus geofence; entering it gets a beacon identity, leaving it ends tracing. */
    @Test
    public void j31OptInAndGeofenceTransitionsStartAndStopTracing() {
        App.signIn("student@example.org", "Student123!");
        phone();
        MainActivity main = App.startMain();
        // The screening tab is selected by its position in the tab list, which is the index the
        // pager uses.
        main.getViewPager().setCurrentItem(main.getTabTypes().indexOf(TabType.SCREENING));
        App.settle();
        Screen.tap(main, "switch_item");
        // Turning the switch on brings up a consent dialog and then a confirmation. Confirming
        // reloads the user and replaces the main screen, so later steps use the screen returned by
        // reloaded.
        Screen.tapText(main, "I understand");
        App.settle();
        Screen.tapText(main, "OK");
        MainActivity reloaded = reloaded(main);

        // The session id is read after the reload. It is used both to find the new tracing session
        // and, after opting out, to see that session disappear.
        String session = UserManager.getInstance().getCredentialStore().sessionIdentifier();
        App.waitFor(() -> StubServer.store().tracingSession(session) != null);
        assertEquals("FULLY_ENABLED", StubServer.store().tracingSession(session).optString("tracingStatus"));
        assertTrue(GeofencingClient.getRegisteredRequestIds().contains(CAMPUS));

        int before = identitiesOf("u-student").size();
        // Entering the campus must create exactly one new identity for the student, which shows as
        // before + 1.
        GeofencingClient.reportTransition(reloaded, CAMPUS, Geofence.GEOFENCE_TRANSITION_ENTER);
        App.waitFor(() -> identitiesOf("u-student").size() == before + 1);
        assertTrue(reloaded.userIsInGeofenceAndTrackingEnabled());

        GeofencingClient.reportTransition(reloaded, CAMPUS, Geofence.GEOFENCE_TRANSITION_EXIT);
        App.settle();
        assertFalse(reloaded.userIsInGeofenceAndTrackingEnabled());

        // Opting out ends the session, the reminder and the geofence.
        Screen.tap(reloaded, "switch_item");
        App.settle();
        Screen.tapText(reloaded, "OK");
        // Opting out reloads the screen again. Only the wait matters here; the returned screen is
        // not used.
        reloaded(reloaded);
        App.waitFor(() -> StubServer.store().tracingSession(session) == null);
        assertFalse(GeofencingClient.getRegisteredRequestIds().contains(CAMPUS));
        Application app = RuntimeEnvironment.getApplication();
        // No scheduled alarm left means the tracing reminder was cancelled.
        assertEquals(null, Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }

    /** The student's phone with tracing turned on, on the main screen. */
    private static MainActivity tracingStudent() {
        App.signIn("student@example.org", "Student123!");
        phone();
        // Saving the tracing setting before the screen starts skips the opt-in dialogs that the
        // first test goes through.
        TitanUtils.saveCovidTrackingEnabled(RuntimeEnvironment.getApplication(), true);
        return App.startMain();
    }

    /** The OS may give no enter event (the phone was already inside): a location fix inside the campus starts tracing, one away from it ends it; one inside a geofence the site turned off starts nothing. */
    @Test
    @SuppressWarnings("unchecked")
    public void locationFixesInsideAndOutsideTheCampusStartAndStopTracing() throws ReflectiveOperationException, JSONException {
        // North High also has a tracing geofence, away from the campus, that it turned off.
        StubServer.start();
        // The extra circle is written straight into the stub store's private orgUnits map, read by
        // reflection. This happens before the student signs in, so the app receives the circle
        // with the site.
        Field orgUnits = Store.class.getDeclaredField("orgUnits");
        orgUnits.setAccessible(true);
        ((Map<String, JSONObject>) orgUnits.get(StubServer.store())).get("ou-north").getJSONArray("geofenceCircles").put(new JSONObject()
                .put("id", "gc-north-field").put("radius", 0.3).put("latitude", 40.01).put("longitude", -75.01).put("enabled", false).put("backgroundTrackingEnabled", true));
        MainActivity main = tracingStudent();
        int before = identitiesOf("u-student").size();
        Application app = RuntimeEnvironment.getApplication();

        // This fix, at 40.0017, -75.0022, is inside the campus. It must start tracing without any
        // enter event, which shows as one new identity.
        app.sendBroadcast(new Intent(BackgroundLocationListener.LOCATION_BROADCAST_NAME).putExtra(BackgroundLocationListener.LOCATION_EXTRA_KEY, at(40.0017, -75.0022)));
        App.waitFor(() -> identitiesOf("u-student").size() == before + 1);
        assertTrue(main.userIsInGeofenceAndTrackingEnabled());

        // This fix lies 0.02 degrees north and 0.03 degrees west of the last one, outside the
        // campus, so tracing must stop.
        app.sendBroadcast(new Intent(BackgroundLocationListener.LOCATION_BROADCAST_NAME).putExtra(BackgroundLocationListener.LOCATION_EXTRA_KEY, at(40.02, -75.03)));
        App.settle();
        assertFalse(main.userIsInGeofenceAndTrackingEnabled());

        // This fix sits on the centre of the field circle at 40.01, -75.01. That circle has
        // enabled set to false, so nothing starts and the identity count stays at before + 1.
        app.sendBroadcast(new Intent(BackgroundLocationListener.LOCATION_BROADCAST_NAME).putExtra(BackgroundLocationListener.LOCATION_EXTRA_KEY, at(40.01, -75.01)));
        App.settle();
        assertFalse(main.userIsInGeofenceAndTrackingEnabled());
        assertEquals(before + 1, identitiesOf("u-student").size());
    }

    /** The user opens the app and closes it at once: the beacon scan it was about to start does not start once it is gone. */
    @Test
    public void closingTheAppAtOnceStartsNoBeaconScan() {
        App.signIn("teacher@example.org", "Teacher123!");
        phone();
        Host.bindServices();
        Host.online();
        // The activity runs its whole create-to-destroy cycle in one chain. Idling the main looper
        // for 10 s then runs anything it had posted with a delay, and the beacon manager must
        // still be ranging no regions.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication()).getRangedRegions().isEmpty());
    }

    /** J32: a traced student meets a teacher whose phone advertises its tracing beacon; only inside the campus does the interaction reach the server. */
    @Test
    public void j32MeetingAPeerInsideTheCampusReachesTheServer() throws Exception {
        App.signIn("teacher@example.org", "Teacher123!");
        AtomicReference<JSONObject> teacher = new AtomicReference<>();
        // The teacher's identity is fetched through the location API with the teacher's session.
        // The response holds the beacon UUID and, under identity, the major and minor used to
        // build the peer beacon.
        ApiCache.getLocationApi().generateUserInteractionIdentity(UserManager.getInstance().getCredentialStore().sessionIdentifier(),
                "acct-riverside", (success, response) -> teacher.set(response));
        App.waitFor(() -> teacher.get() != null);
        JSONObject identity = teacher.get().getJSONObject("identity");
        List<Beacon> peer = Collections.singletonList(new Beacon.Builder().setId1(teacher.get().getString("iBeaconUuid"))
                .setId2(identity.getString("major")).setId3(identity.getString("minor")).setRssi(-58).build());

        MainActivity main = tracingStudent();
        int before = StubServer.store().interactions().size();
        // Beacons are reported only after ranging has started, so the report below is made against
        // an active ranged region.
        App.waitFor(() -> !BeaconManager.getInstanceForApplication(main).getRangedRegions().isEmpty());
        BeaconManager.reportBeacons(peer);
        App.settle();
        // Before entering the campus the meeting must not be sent, so the interaction count stays
        // unchanged.
        assertEquals(before, StubServer.store().interactions().size());

        GeofencingClient.reportTransition(main, CAMPUS, Geofence.GEOFENCE_TRANSITION_ENTER);
        String uuid = teacher.get().getString("iBeaconUuid");
        // Once inside the campus, the student's store must be able to map the teacher's beacon
        // UUID to an account before meetings are reported.
        App.waitFor(() -> main.getDataStore().getUserInteractionStore().getAccountForBeaconUUID(uuid) != null);
        // The beacon is reported on every poll until the server holds a new interaction. The first
        // new interaction sits at index before.
        App.waitFor(() -> {
            BeaconManager.reportBeacons(peer);
            return StubServer.store().interactions().size() > before;
        });
        JSONObject met = StubServer.store().interactions().get(before);
        assertEquals("u-student", met.getString("userId"));
        assertEquals("u-teacher", met.getString("peerUserId"));
        // -58 is the RSSI set on the peer beacon, recorded as the first measurement.
        assertEquals(-58, met.getJSONArray("measurements").getJSONObject(0).getInt("rssi"));
    }

    private static Notification postedWithTitle(String title) {
        Application app = RuntimeEnvironment.getApplication();
        // Scans every posted notification and returns the first whose title equals the given text,
        // or null if none matches. Tests pass titles taken from string resources.
        for (Notification posted : Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (title.equals(posted.extras.getString(Notification.EXTRA_TITLE))) {
                return posted;
            }
        }
        return null;
    }

    /** J32: while tracing is on, a reminder comes every 15 minutes and its tap opens screening; closing the app says tracing runs on; logging out ends both. */
    @Test
    @Config(qualifiers = "w400dp-h2400dp")
    public void j32TracingReminderAppClosedNoticeAndLogOut() throws Exception {
        App.signIn("student@example.org", "Student123!");
        phone();
        Application app = RuntimeEnvironment.getApplication();
        TitanUtils.saveCovidTrackingEnabled(app, true);
        Host.bindServices();
        Host.online();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        App.settle();
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The first scheduled alarm must repeat at the app's reminder interval.
        assertEquals(TitanUtils.getTracingReminderIntervalMillis(), alarm.getIntervalMs());
        // Firing the alarm by hand must post the reminder, which is then found by its title.
        alarms.fireAlarm(alarm);
        App.settle();
        Notification reminder = postedWithTitle(app.getString(R.string.interactions_tracing));
        reminder.contentIntent.send();
        // The tap opens DummyNotificationActivity first. Setting that activity up with the tap
        // intent must switch the existing main screen to the screening tab.
        Intent tap = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(DummyNotificationActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(DummyNotificationActivity.class, tap).setup();
        MainActivity main = controller.get();
        assertEquals(main.getTabTypes().indexOf(TabType.SCREENING), main.getViewPager().getCurrentItem());

        // The user closes the app; Android runs the service it starts, which stops itself.
        main.finish();
        controller.pause().stop().destroy();
        // Closing the app starts InteractionsNotificationService. Robolectric only records the
        // start, so the test builds and runs the service from that intent.
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(InteractionsNotificationService.class.getName(), started.getComponent().getClassName());
        ServiceController<InteractionsNotificationService> service = Robolectric.buildService(InteractionsNotificationService.class, started).create().startCommand(0, 1);
        // The service must stop itself. Once it is destroyed, the app-closed notice must have been
        // posted.
        App.waitFor(() -> Shadows.shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertTrue(postedWithTitle(app.getString(R.string.app_closed)) != null);

        // Back in the app, the user logs out from Me (the phone has a push token).
        Robolectric.buildService(TitanFirebaseMessagingService.class).create().get().onNewToken("device-token-1");
        App.waitFor(() -> StubServer.store().user("student@example.org").rec.optJSONArray("pushTokens") != null);
        main = App.startMain();
        // Tracing stayed on through closing and reopening the app, so the campus geofence is still
        // registered.
        assertTrue(GeofencingClient.getRegisteredRequestIds().contains(CAMPUS));
        Devices.open(main, main.getString(R.string.logout));
        Screen.tapText(main, main.getString(R.string.logout));
        App.waitFor(() -> !UserManager.getInstance().isAuthenticated());
        // Logging out must cancel the reminder alarm and remove the campus geofence.
        assertEquals(null, alarms.peekNextScheduledAlarm());
        assertFalse(GeofencingClient.getRegisteredRequestIds().contains(CAMPUS));
    }
}
