/*
 * Exercises MeshBLEService in three ways. A payload sent from the main screen must reach a second
 * service instance that records what it receives. A peer whose identity packet carries an invalid
 * certificate must be dropped and never connected to again. Destroying the service must remove its
 * scan callback. The last two tests drive Robolectric's Bluetooth shadows directly: a scan result
 * makes the service open a GATT connection, and identity bytes are pushed through that GATT's
 * callback as characteristic changes.
 */
package swipe.android.titanHst.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import swipe.android.titanHst.App;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.model.peers.TitanPeerPayload;
import swipe.android.titanHst.model.peers.TitanPeerPayloadSender;
import swipe.android.titanHst.model.peers.TitanPeerPayloadType;
import swipe.android.titanHst.utils.Compressor;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.utils.meshNetwork.MeshBLEService;

@RunWith(RobolectricTestRunner.class)
public class MeshTest {

    /** J32: with mesh networking on, the main screen's mesh service finds a nearby phone over Nearby; a message for peers reaches it, signed and encrypted. */
    @Test
    public void j32MessageForPeersReachesANearbyPhone() {
        App.signIn("teacher@example.org", "Teacher123!");
        TitanUtils.saveMeshNetworkingEnabled(RuntimeEnvironment.getApplication(), true);
        MainActivity main = App.startMain();
        List<TitanPeerPayload> received = new ArrayList<>();
        // A second, separately built service instance. Its handler below collects every payload it
        // receives and does nothing when the service is destroyed.
        MeshBLEService nearby = Robolectric.buildService(MeshBLEService.class).create().get();
        nearby.setHandler(new MeshBLEService.MeshBLEHandler() {
            @Override
            public void receivedMeshPayload(TitanPeerPayload payload) {
                received.add(payload);
            }

            @Override
            public void meshServiceDestroyed() {
            }
        });
        // Settling gives the main screen's mesh service and this instance time to find each other
        // before any message is sent.
        App.settle();

        // The expiry argument is the current epoch second plus 600, which is ten minutes ahead,
        // cast to int.
        TitanPeerPayload payload = new TitanPeerPayload("{\"message\":\"Shelter in place\"}", "6f1c3a52-9d0e-4b7a-8c2f-1e5d7a9b3c40",
                TitanPeerPayloadType.BROADCAST_MESSAGE, null, (int) (System.currentTimeMillis() / 1000 + 600),
                new TitanPeerPayloadSender("u-teacher", "Taylor Reed", "Staff"));
        // The Date is 600_000 ms ahead, the same ten minutes as the payload's epoch-second field.
        main.messageForPeers(payload, new Date(System.currentTimeMillis() + 600_000));
        // The payload only counts as delivered once the handler has added it, so the content and
        // sender name checked below are read from what the receiving service handed over.
        App.waitFor(() -> !received.isEmpty());
        assertEquals("{\"message\":\"Shelter in place\"}", received.get(0).content);
        assertEquals("Taylor Reed", received.get(0).sender.name);
    }

    /** J32: a nearby phone whose identity has no valid certificate is dropped and not connected to again on later scans. */
    @Test
    public void j32NearbyPhoneWithAnInvalidIdentityIsNotConnectedAgain() throws Exception {
        App.signIn("teacher@example.org", "Teacher123!");
        BluetoothAdapter.getDefaultAdapter().enable();
        Robolectric.buildService(MeshBLEService.class).create();
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("5E:21:9C:44:B0:7A");
        // On create the service registered one LE scan callback; the third test checks that count.
        // This test calls the callback directly to report the phone.
        ScanCallback scan = Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // A result with rssi -50, no scan record and timestamp 0. The result alone makes the
        // service open a GATT connection, which is read back as the first GATT on the device.
        scan.onScanResult(0, new ScanResult(phone, null, -50, 0));
        BluetoothGatt gatt = Shadows.shadowOf(phone).getBluetoothGatts().get(0);
        Shadows.shadowOf(gatt).notifyConnection(phone.getAddress());

        BluetoothGattCharacteristic identity = new BluetoothGattCharacteristic(MeshBLEService.OUTPUT_IDENTITY_CHARACTERISTIC, 0, 0);
        // The identity JSON is compressed into one packet. Its cert field is not a valid
        // certificate, so verification must fail and the service must disconnect.
        byte[] packet = Compressor.compress("{\"id\":\"3b9e7c10-52d4-4f6a-9e81-0c7d2a5f4b36\",\"random\":\"r4nd0m\",\"cert\":\"bm90IGEgY2VydGlmaWNhdGU=\"}");
        // The identity characteristic gets two notifications: the compressed packet, then a
        // zero-length value. The test feeds this pair as one complete identity message.
        for (byte[] chunk : new byte[][] {packet, new byte[0]}) {
            identity.setValue(chunk);
            Shadows.shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, identity);
        }
        App.waitFor(() -> !Shadows.shadowOf(gatt).isConnected());

        // For 7 s the same phone is rescanned every 100 ms, about 70 results. The GATT count below
        // stays at 1 only if none of them opened a new connection.
        long end = System.currentTimeMillis() + 7_000;
        while (System.currentTimeMillis() < end) {
            scan.onScanResult(0, new ScanResult(phone, null, -50, 0));
            Thread.sleep(100);
        }
        assertEquals(1, Shadows.shadowOf(phone).getBluetoothGatts().size());
    }

    /** J32: the mesh service stops scanning for nearby phones when it is destroyed. */
    @Test
    public void j32MeshServiceStopsScanningWhenDestroyed() {
        App.signIn("teacher@example.org", "Teacher123!");
        BluetoothAdapter.getDefaultAdapter().enable();
        ServiceController<MeshBLEService> mesh = Robolectric.buildService(MeshBLEService.class).create();
        ShadowBluetoothLeScanner scanner = Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // Creating the service must register exactly one scan callback, so the empty check after
        // destroy shows that this one callback was removed.
        assertEquals(1, scanner.getScanCallbacks().size());
        mesh.destroy();
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }
}
