/*
 * Walks the alert-device screens under Me for several users under Robolectric against the stub
 * server. The first test adds an alert card: it feeds the camera preview a QR payload and the
 * Bluetooth scanner a result for the card's address, assigns the card, then finds it in My devices
 * and passes a readiness check. The others show and unassign a button's registration, start a
 * trigger test while the server is held, and find a student's user tag. Devices and Screen do the
 * tapping and reading; the stub server's store, shared by tests in the same JVM, is checked for
 * each change.
 */
package swipe.android.titanHst.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.VideoView;

import com.google.android.gms.vision.CameraSource;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import swipe.android.titanHst.App;
import swipe.android.titanHst.R;
import swipe.android.titanHst.Screen;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.fragments.hardware.AddAlertButtonRegisteredFragment;
import swipe.android.titanHst.fragments.hardware.AlertButtonDetailsFragment;
import swipe.android.titanHst.fragments.hardware.MyDevicesFragment;
import swipe.android.titanHst.fragments.hardware.TitanAlertButtonsFragment;
import swipe.android.titanHst.model.hardware.TitanAlertButton;
import swipe.android.titanHst.stubserver.StubServer;
import swipe.android.titanHst.utils.TitanSerializationUtils;

/**
 * A 2400 dp tall screen keeps long device lists and detail screens laid out in full, so rows are
 * found by text without scrolling.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class MyDevicesTest {

    /** J28: an alert card is added (type, power on with its video, QR code, pairing), registered, assigned, listed in My devices, and passes its readiness test. */
    @Test
    public void j28AddAnAlertCardAndFindItInMyDevices() throws Exception {
        App.signIn("admin@example.org", "Admin123!");
        MainActivity main = App.startMain();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Bluetooth must be on for the pairing step to start a scan.
        BluetoothAdapter.getDefaultAdapter().enable();

        Devices.open(main, "Alert buttons");
        Shadows.shadowOf(main).clickMenuItem(R.id.add_item);
        App.settle();
        Devices.tapRow(main, "Panic card");
        App.settle();
        assertTrue(Screen.text(main).contains("Power on the Alert Card"));
        // The video's URI ends in a raw resource id; resolving its entry name checks which video
        // is played.
        Uri video = Uri.parse(Shadows.shadowOf((VideoView) Screen.find(main, "video_view")).getVideoURIString());
        assertEquals("alert_card_power_on", main.getResources().getResourceEntryName(Integer.parseInt(video.getLastPathSegment())));
        byte[] head = new byte[8];
        // Bytes 4 to 7 of an ISO base media (MP4) file hold the type of its first box, ftyp, so
        // this checks the resource is a real video.
        assertEquals(8, main.getContentResolver().openInputStream(video).read(head));
        assertEquals("ftyp", new String(head, 4, 4));
        Screen.tap(main, "button");
        App.settle();

        SurfaceView preview = (SurfaceView) Screen.find(main, "camerapreview");
        // No real surface is created in tests, so the callbacks are invoked by hand to make the
        // preview code start the camera.
        for (SurfaceHolder.Callback callback : Shadows.shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        CameraSource.showToCamera("https://safety-vendor.example/b/c2f1?sn=C2F1A9B3D4E5");
        // Either the out-of-range view or the positioning hint shows that the QR step is done and
        // pairing has begun.
        App.waitFor(() -> Screen.find(main, "device_out_of_range") != null || Screen.text(main).contains("near the right side"));

        // The scan result's address carries the same hex digits as the serial number in the QR
        // payload; RSSI -40 is a strong signal and the timestamp is 0.
        ScanResult card = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C2:F1:A9:B3:D4:E5"), null, -40, 0);
        // Every scan callback the app registered gets the result, as a real scanner would deliver
        // it.
        for (ScanCallback callback : Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(0, card);
        }
        App.waitFor(() -> Devices.top(main) instanceof AddAlertButtonRegisteredFragment);
        assertTrue(Screen.text(main).contains("Alert Card Registered"));

        Screen.tap(main, "assign_to_user_btn");
        App.settle();
        Devices.tapRow(main, "North High School");
        App.settle();
        // type returns whether the search field was found and filled.
        assertTrue(Screen.type(main, "search_src_text", "Morgan"));
        App.settle();
        Devices.tapRow(main, "Alex Morgan");
        assertTrue(Screen.text(main).contains("assign this Alert Button to Alex Morgan?"));
        Screen.tapText(main, "Assign");
        App.waitFor(() -> Devices.top(main) instanceof TitanAlertButtonsFragment);

        // Index 2 is the third panic button in the store, after the ones present before this test.
        JSONObject registered = StubServer.store().devices("panicButtons").get(2);
        assertEquals("C2F1A9B3D4E5", registered.optString("serialNumber"));
        assertEquals("u-admin", registered.optJSONObject("registration").optJSONObject("user").optString("id"));
        assertEquals("ou-north", registered.optJSONObject("registration").optJSONObject("orgUnit").optString("id"));

        main.onBackPressed();
        App.settle();
        Devices.tapRow(main, "My devices");
        // The list shows the serial's last five characters, 3D4E5 for C2F1A9B3D4E5.
        App.waitFor(() -> Screen.text(main).contains("3D4E5"));
        assertTrue(Devices.top(main) instanceof MyDevicesFragment);

        BluetoothAdapter.getDefaultAdapter().enable();
        Devices.tapRow(main, "3D4E5");
        App.settle();
        Screen.tapText(main, "Card readiness");
        Beacon near = new Beacon.Builder().setBluetoothAddress("C2:F1:A9:B3:D4:E5").setRssi(-45).build();
        // The beacon is reported again on every poll, so it arrives whenever the readiness check
        // begins listening, not just once before it.
        App.waitFor(() -> {
            BeaconManager.reportBeacons(Collections.singletonList(near));
            return Screen.text(main).contains("The alert card is ready.");
        });
    }

    /** J28: an alert button's details show whom it is assigned to; the administrator unassigns it. */
    @Test
    public void j28AlertButtonDetailsAndUnassign() throws Exception {
        App.signIn("admin@example.org", "Admin123!");
        MainActivity main = App.startMain();
        Devices.open(main, "Alert buttons");
        App.waitFor(() -> Devices.withText(main, "Taylor Reed") != null);
        Devices.tapRow(main, "Taylor Reed");
        App.settle();
        assertTrue(Devices.top(main) instanceof AlertButtonDetailsFragment);
        // Screen.text marks each line after the first with a [text] prefix, so this checks the
        // detail lines appear in exactly this order.
        assertTrue(Screen.text(main).contains("7E902\n[text] Last triggered: Never\n[text] Last tested: Never\n[text] ASSIGNED TO\n[text] Taylor Reed\n[text] North High School"));

        // The assigned button, as the store lists it, serializes with its registration.
        AtomicReference<List<TitanAlertButton>> listed = new AtomicReference<>();
        // The search answers through a callback; the reference is null until it runs, so the test
        // waits for it.
        main.getDataStore().getDeviceStores().get(0).searchAlertButtons("Taylor Reed", listed::set);
        App.waitFor(() -> listed.get() != null);
        assertEquals("Taylor Reed", listed.get().get(0).getRegistration().getUser().getName());
        assertNotNull(TitanSerializationUtils.serialize(listed.get().get(0)));

        // A trigger test cancelled as soon as its searching dialog shows records no success from the button's beacon.
        BluetoothAdapter.getDefaultAdapter().enable();
        Devices.tapRow(main, "Test");
        Screen.tapText(main, "Trigger test");
        // Polls for up to 10,000 ms, sleeping 20 ms and running the main looper each time, until
        // the searching dialog shows.
        long end = System.currentTimeMillis() + 10_000;
        while (!Screen.text(main).contains("Searching for the alert device") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        Screen.tapText(main, "Cancel");
        App.settle();
        Beacon button = new Beacon.Builder().setId1("0x74636f0a5ddd1af593f4").setId2("0x0a1b2c3d4e5f").setBluetoothAddress("D3:A1:C5:B7:E9:02").build();
        // Five reports of the button's beacon after the cancel give the test several chances to be
        // counted; lastTested must stay null.
        for (int i = 0; i < 5; i++) {
            BeaconManager.reportBeacons(Collections.singletonList(button));
            App.settle();
        }
        assertTrue(StubServer.store().devices("panicButtons").get(0).isNull("lastTested"));

        Devices.tapRow(main, "Unassign");
        App.settle();
        Screen.tapText(main, "Unassign");
        // The registration is removed on the server only after the confirm tap; the screen text is
        // checked once that has happened.
        App.waitFor(() -> !StubServer.store().devices("panicButtons").get(0).has("registration"));
        App.settle();
        assertTrue(Screen.text(main).contains("This alert button is not assigned to a user."));
    }

    /** J28: the server starts a trigger test of the teacher's alert button only after the teacher has left My devices. */
    @Test
    public void j28TriggerTestStartedAfterLeavingMyDevices() throws Exception {
        App.signIn("teacher@example.org", "Teacher123!");
        MainActivity main = App.startMain();
        BluetoothAdapter.getDefaultAdapter().enable();
        BaseFragment myDevices = Devices.open(main, "My devices");
        App.waitFor(() -> Screen.text(main).contains("7E902"));
        Devices.tapRow(main, "7E902");
        App.settle();
        // The server is busy until the teacher has left the screen.
        synchronized (StubServer.store()) {
            Screen.tapText(main, "Trigger test");
            main.onBackPressed();
            App.waitFor(() -> myDevices.getContext() == null);
        }
        // Released, the server sets the button into testing mode, which now happens with the user
        // off My devices.
        App.waitFor(() -> StubServer.store().devices("panicButtons").get(0).optBoolean("inTestingMode"));
        App.settle();
        assertTrue(Screen.text(main).contains("My devices"));

        // The button as seeded, for the tests that follow in this JVM.
        StubServer.store().devices("panicButtons").get(0).put("inTestingMode", false);
    }

    /** J28: the student, who has no site devices, finds the assigned user tag in the user tags tab of My devices. */
    @Test
    public void j28UserTagInMyDevices() {
        // A student has no site devices, so Me shows My devices but no Gateways row.
        App.signIn("student@example.org", "Student123!");
        MainActivity main = App.startMain();
        Shadows.shadowOf(main).clickMenuItem(R.id.me);
        App.settle();
        assertTrue(Screen.text(main).contains("My devices") && !Screen.text(main).contains("Gateways"));
        Devices.open(main, "My devices");
        Screen.tapText(main, "USER TAGS");
        App.waitFor(() -> Screen.text(main).contains("4A596"));
        // The exact lines check that the tag shows its school, serial ending and last-triggered
        // time in this order.
        assertTrue(Screen.text(main).contains("North High School\n[text] 4A596\n[text] Last triggered: Jan 08, 07:50 AM"));
    }
}
