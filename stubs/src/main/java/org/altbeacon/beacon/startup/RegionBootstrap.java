// Stand-in for AltBeacon's RegionBootstrap: monitors the region with the BeaconManager stand-in
// and tells the notifier when beacons of it are reported.
package org.altbeacon.beacon.startup;

import android.os.RemoteException;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;

public class RegionBootstrap {
    private final BootstrapNotifier application;
    private final Region region;

    public RegionBootstrap(BootstrapNotifier application, Region region) {
        if (application.getApplicationContext() == null) {
            throw new NullPointerException("The BootstrapNotifier instance is returning null from its getApplicationContext() method. Have you implemented this method?");
        }
        this.application = application;
        this.region = region;
        BeaconManager manager = BeaconManager.getInstanceForApplication(application.getApplicationContext());
        manager.addMonitorNotifier(application);
        // A RemoteException is rethrown here as IllegalStateException, while the library's
        // RegionBootstrap logs it instead and starts monitoring only once its service connects.
        try {
            manager.startMonitoringBeaconsInRegion(region);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public void disable() {
        BeaconManager manager = BeaconManager.getInstanceForApplication(application.getApplicationContext());
        try {
            manager.stopMonitoringBeaconsInRegion(region);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
