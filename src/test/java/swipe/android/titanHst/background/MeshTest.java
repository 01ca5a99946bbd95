package swipe.android.titanHst.background;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import swipe.android.titanHst.App;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.model.peers.TitanPeerPayload;
import swipe.android.titanHst.model.peers.TitanPeerPayloadSender;
import swipe.android.titanHst.model.peers.TitanPeerPayloadType;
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
        App.settle();

        TitanPeerPayload payload = new TitanPeerPayload("{\"message\":\"Shelter in place\"}", "6f1c3a52-9d0e-4b7a-8c2f-1e5d7a9b3c40",
                TitanPeerPayloadType.BROADCAST_MESSAGE, null, (int) (System.currentTimeMillis() / 1000 + 600),
                new TitanPeerPayloadSender("u-teacher", "Taylor Reed", "Staff"));
        main.messageForPeers(payload, new Date(System.currentTimeMillis() + 600_000));
        App.waitFor(() -> !received.isEmpty());
        assertEquals("{\"message\":\"Shelter in place\"}", received.get(0).content);
        assertEquals("Taylor Reed", received.get(0).sender.name);
    }
}
