package swipe.android.titanHst.utils.ble;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;

import swipe.android.titanHst.model.userinteractions.TitanBeaconTracingIdentity;
import swipe.android.titanHst.model.userinteractions.TitanTracingIdentity;

/**
 * This class is used to advertise beacons to a receiver
 */
public class BeaconAdvertiser {

    private static final String TAG = "BeaconAdvertiser";
    //Specifies time in milliseconds that each identity is advertised over
    public static final int ADVERTISE_TIME = 5000;
    public static final int CYCLE_DELAY_TIME = 10000;
    private Context context;
    private BeaconTransmitter beaconTransmitter;
    //List is the advertismentsQueue containing identities to advertise
    List<TitanBeaconTracingIdentity> advertismentsQueue = new ArrayList<>();
    private TitanBeaconTracingIdentity activeAdvertisement ;
    boolean advertsingCycleInProgress = false;
    int advertisementIndex = 0;

    /**
     * The transmitter is built once here; stopAllAdvertisements nulls it and nothing recreates it,
     * so a stopped advertiser ignores every later toggleAdvertisement call.
     */
    public BeaconAdvertiser(Context context) {
        this.context = context;
        //iBeacon layout
        BeaconParser beaconParser = new BeaconParser()
                .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
        beaconTransmitter = new BeaconTransmitter(context, beaconParser);
    }


    /**
     * Adds or removes advertisement from/to the queue of actively advertised identities.
     * This method starts advertisement if this is the first identity added to the queue
     * @param start If set to true, adds advertisement. If false, removes advertisement from queue.
     * @param titanBeaconTracingIdentity Identity to add to or remove from advertismentsQueue
     */
    public void toggleAdvertisement(boolean start, TitanBeaconTracingIdentity titanBeaconTracingIdentity) {
        Log.d(TAG, "toggleAdvertisement: enable: "+ start);
        // the transmitter is gone after stopAllAdvertisements, so dont attempt to use it
        if (beaconTransmitter == null)
            return;
        if (start) {
            // Duplicates are allowed: adding the same identity twice gives it two slots per round,
            // and remove drops only the first occurrence.
            advertismentsQueue.add(titanBeaconTracingIdentity);
            //If an advertising cycle isn't already in progress, starts an advertising cycle
            if(!advertsingCycleInProgress) {
                cycleAdvertisement();
            }
        } else {
            advertismentsQueue.remove(titanBeaconTracingIdentity);
        }
    }


    /**
     * Each step advertises one queued identity for ADVERTISE_TIME, then stopAdvertiser waits
     * CYCLE_DELAY_TIME before the next step. With three identities, each one is advertised once
     * every 45 s: 3 × (5000 + 10000) ms.
     */
    private void cycleAdvertisement() {
        if(advertismentsQueue.size() == 0 ){
            Log.e(TAG, "advertismentsQueue is empty. Nothing left to advertise.");
            advertsingCycleInProgress = false;
            return ;
        }

        Log.d(TAG, "advertismentsQueue has " + advertismentsQueue.size() + " items");
        // The index wraps to the front once it passes the end, including when removals have shrunk
        // the queue.
        if (advertisementIndex >= advertismentsQueue.size()) {
            advertisementIndex = 0;
        }
        activeAdvertisement = advertismentsQueue.get(advertisementIndex++);
        //Gets the current titan tracing identity for a specific iBeaconUUID
        TitanTracingIdentity currIdentity = activeAdvertisement.getCurrentIdentity();

        // When the picked entry has no current identity, the whole cycle ends here and no stop or
        // restart is posted. The next toggleAdvertisement(true, ...) starts it again.
        if(currIdentity == null){
            //No current identity is available, all the identities are expired
            advertsingCycleInProgress = false;
            Log.e(TAG, "cycleAdvertisement: All identities are expired for iBeacon UUID: "+
                    activeAdvertisement.iBeaconUUID);
            return;
        } else {
            advertsingCycleInProgress = true;
        }

        //Builder to build iBeacon transmission object
        Beacon beacon = new Beacon.Builder()
                .setId1(activeAdvertisement.iBeaconUUID) //iBeacon UUID
                .setId2(currIdentity.major) //Major number: First half of bluetooth identifier
                .setId3(currIdentity.minor) //Minor number: Second half of bluetooth identifier
                .setManufacturer(0x004C)
                .setTxPower(-59)
                .build();


        //Starts transmitting beacon object
        Log.e("TransmitData=","--transmitData--"+BeaconTransmitter.checkTransmissionSupported(context));
        beaconTransmitter.startAdvertising(beacon, new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                super.onStartSuccess(settingsInEffect);
            }

            @Override
            public void onStartFailure(int errorCode) {
                super.onStartFailure(errorCode);
            }
        });

        //After ADVERTISE_TIME milliseconds, this will stop the advertisement
        Handler stopRestartHandler = new Handler();
        // A Handler built with no Looper argument binds to the calling thread's looper, so this
        // must run on a thread that has one.
        stopRestartHandler.postDelayed(() -> {
            stopAdvertiser();
        }, ADVERTISE_TIME);
    }

    /**
     * The next cycle is scheduled only while the transmitter exists, so callbacks still pending
     * after stopAllAdvertisements end the chain.
     */
    private void stopAdvertiser() {
        if (beaconTransmitter != null) {
            beaconTransmitter.stopAdvertising();
            Handler stopRestartHandler = new Handler();
            stopRestartHandler.postDelayed(() -> {
                cycleAdvertisement();
            }, CYCLE_DELAY_TIME);
        }
    }

    /**
     * Stops advertisement
     */
    public void stopAllAdvertisements() {
        Log.d(TAG, "stopAllAdvertisements");
        // The queue is cleared before the transmitter is nulled, so a restart already posted finds
        // either an empty queue or a null transmitter.
        advertismentsQueue.clear();
        if (beaconTransmitter != null) {
            beaconTransmitter.stopAdvertising();
            beaconTransmitter = null;
        }
    }

}
