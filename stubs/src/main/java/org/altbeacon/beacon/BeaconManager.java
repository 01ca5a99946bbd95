// Stand-in for AltBeacon's BeaconManager. There is no Bluetooth: a test reports the beacons in
// range with reportBeacons, and the manager passes them to the range notifiers of the ranged
// regions they match and tells monitor notifiers of regions entered and left.
package org.altbeacon.beacon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BeaconManager {
    private static BeaconManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BeaconParser> beaconParsers = new CopyOnWriteArrayList<>();
    private final List<BeaconConsumer> consumers = new CopyOnWriteArrayList<>();
    private final List<RangeNotifier> rangeNotifiers = new CopyOnWriteArrayList<>();
    private final List<MonitorNotifier> monitorNotifiers = new CopyOnWriteArrayList<>();
    private final List<Region> rangedRegions = new CopyOnWriteArrayList<>();
    private final Map<Region, Boolean> monitoredRegions = new HashMap<>();

    protected BeaconManager(Context context) {
    }

    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        if (instance == null) {
            instance = new BeaconManager(context);
        }
        return instance;
    }

    /** Stand-in only: these beacons are in range now (each report is one scan cycle). */
    public static void reportBeacons(Collection<Beacon> beacons) {
        BeaconManager manager;
        synchronized (BeaconManager.class) {
            manager = instance;
        }
        if (manager != null) {
            manager.scanned(new ArrayList<>(beacons));
        }
    }

    private void scanned(List<Beacon> beacons) {
        for (Region region : rangedRegions) {
            List<Beacon> matching = new ArrayList<>();
            for (Beacon beacon : beacons) {
                if (region.matchesBeacon(beacon)) {
                    matching.add(beacon);
                }
            }
            for (RangeNotifier notifier : rangeNotifiers) {
                notifier.didRangeBeaconsInRegion(matching, region);
            }
        }
        Map<Region, Boolean> regions;
        synchronized (monitoredRegions) {
            regions = new HashMap<>(monitoredRegions);
        }
        for (Map.Entry<Region, Boolean> entry : regions.entrySet()) {
            boolean inside = false;
            for (Beacon beacon : beacons) {
                inside |= entry.getKey().matchesBeacon(beacon);
            }
            if (inside != entry.getValue()) {
                synchronized (monitoredRegions) {
                    monitoredRegions.put(entry.getKey(), inside);
                }
                for (MonitorNotifier notifier : monitorNotifiers) {
                    if (inside) {
                        notifier.didEnterRegion(entry.getKey());
                    } else {
                        notifier.didExitRegion(entry.getKey());
                    }
                    notifier.didDetermineStateForRegion(inside ? MonitorNotifier.INSIDE : MonitorNotifier.OUTSIDE, entry.getKey());
                }
            }
        }
    }

    public List<BeaconParser> getBeaconParsers() {
        return beaconParsers;
    }

    /**
     * Unlike AltBeacon, this never calls the consumer's bindService. onBeaconServiceConnect is
     * only posted to the main looper, and it is dropped if unbind removes the consumer before it
     * runs; binding a consumer already held posts nothing.
     */
    public void bind(BeaconConsumer consumer) {
        if (!consumers.contains(consumer)) {
            consumers.add(consumer);
            handler.post(() -> {
                if (consumers.contains(consumer)) {
                    consumer.onBeaconServiceConnect();
                }
            });
        }
    }

    /**
     * Only forgets the consumer, whereas AltBeacon's unbind also calls the consumer's
     * unbindService.
     */
    public void unbind(BeaconConsumer consumer) {
        consumers.remove(consumer);
    }

    /**
     * This setter, the three below and applySettings do nothing here, whereas AltBeacon's change
     * scan timing; here a scan cycle happens only when reportBeacons is called.
     */
    public void setForegroundScanPeriod(long p) {
    }

    public void setBackgroundScanPeriod(long p) {
    }

    public void setForegroundBetweenScanPeriod(long p) {
    }

    public void setBackgroundBetweenScanPeriod(long p) {
    }

    public void applySettings() {
    }

    @Deprecated
    public void setRangeNotifier(RangeNotifier notifier) {
        rangeNotifiers.clear();
        if (notifier != null) {
            rangeNotifiers.add(notifier);
        }
    }

    public void removeAllRangeNotifiers() {
        rangeNotifiers.clear();
    }

    public void addMonitorNotifier(MonitorNotifier notifier) {
        if (notifier != null && !monitorNotifiers.contains(notifier)) {
            monitorNotifiers.add(notifier);
        }
    }

    public void removeAllMonitorNotifiers() {
        monitorNotifiers.clear();
    }

    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        if (!rangedRegions.contains(region)) {
            rangedRegions.add(region);
        }
    }

    public void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        rangedRegions.remove(region);
    }

    public void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        synchronized (monitoredRegions) {
            if (!monitoredRegions.containsKey(region)) {
                monitoredRegions.put(region, false);
            }
        }
    }

    public void stopMonitoringBeaconsInRegion(Region region) throws RemoteException {
        synchronized (monitoredRegions) {
            monitoredRegions.remove(region);
        }
    }

    public Collection<Region> getRangedRegions() {
        return new ArrayList<>(rangedRegions);
    }
}
