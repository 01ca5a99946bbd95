/*
 * Keeps five public, mutable lists of devices: asset tags, user tags, beacons, gateways and alert
 * buttons. Callers fill them with the add or set methods and replace changed entries with the
 * update methods. Beacons, gateways and alert buttons can be looked up by id.
 */
package swipe.android.titanHst.model.hardware;

import java.util.ArrayList;
import java.util.List;

public class TitanDevices {

    public List<TitanAssetTag> assets = new ArrayList<>();
    public List<TitanUserTag> userTags = new ArrayList<>();
    public List<TitanBeaconSummary> beacons = new ArrayList<>();
    public List<TitanGatewaySummary> gateways = new ArrayList<>();
    public List<TitanAlertButton> alertButtons = new ArrayList<>();

    /**
     * Appends without a duplicate check, so adding the same list twice doubles every entry.
     */
    public void addAssets(final List<TitanAssetTag> assets) {
        this.assets.addAll(assets);
    }

    public void addUserTags(final List<TitanUserTag> userTags) {
        this.userTags.addAll(userTags);
    }

    public void addBeacons(final List<TitanBeaconSummary> beacons) {
        this.beacons.addAll(beacons);
    }

    public void addGateways(final List<TitanGatewaySummary> gateways) {
        this.gateways.addAll(gateways);
    }

    public void addAlertButtons(final List<TitanAlertButton> alertButtons) {
        this.alertButtons.addAll(alertButtons);
    }

    /**
     * Replaces, in place, every element that equals the given asset by the element's own equals.
     * If nothing matches, the asset is not added, so new items must go through addAssets.
     */
    public void updateAsset(final TitanAssetTag asset) {
        for (int i = 0; i < assets.size(); i++) {
            if (assets.get(i).equals(asset)) {
                assets.set(i, asset);
            }
        }
    }

    public void updateBeacon(final TitanBeaconSummary beacon) {
        for (int i = 0; i < beacons.size(); i++) {
            if (beacons.get(i).equals(beacon)) {
                beacons.set(i, beacon);
            }
        }
    }

    public void updateGateway(final TitanGatewaySummary gatewaySummary) {
        for (int i = 0; i < gateways.size(); i++) {
            if (gateways.get(i).equals(gatewaySummary)) {
                gateways.set(i, gatewaySummary);
            }
        }
    }

    public void updateAlertButton(final TitanAlertButton alertButton) {
        for (int i = 0; i < alertButtons.size(); i++) {
            if (alertButtons.get(i).equals(alertButton)) {
                alertButtons.set(i, alertButton);
            }
        }
    }

    /**
     * Linear scan that returns the first beacon whose getId equals id, or null when none matches.
     * Each stored beacon needs a non-null getId, because equals is called on it.
     */
    public TitanBeaconSummary getBeacon(String id) {
        for (int i = 0; i < beacons.size(); i++) {
            final TitanBeaconSummary beacon = beacons.get(i);
            if (beacon.getId().equals(id)) {
                return beacon;
            }
        }
        return null;
    }

    public TitanGatewaySummary getGateway(String id) {
        for (int i = 0; i < gateways.size(); i++) {
            final TitanGatewaySummary gateway = gateways.get(i);
            if (gateway.getId().equals(id)) {
                return gateway;
            }
        }
        return null;
    }

    public TitanAlertButton getAlertButton(String id) {
        for (int i = 0; i < alertButtons.size(); i++) {
            final TitanAlertButton button = alertButtons.get(i);
            if (button.getId().equals(id)) {
                return button;
            }
        }
        return null;
    }

    /**
     * Stores the given list itself, so later changes made through either reference affect both.
     */
    public void setAssets(List<TitanAssetTag> assets) {
        this.assets = assets;
    }

    public void setUserTags(List<TitanUserTag> userTags) {
        this.userTags = userTags;
    }

    public void setBeacons(List<TitanBeaconSummary> beacons) {
        this.beacons = beacons;
    }

    public void setGateways(List<TitanGatewaySummary> gateways) {
        this.gateways = gateways;
    }

    public void setAlertButtons(List<TitanAlertButton> alertButtons) {
        this.alertButtons = alertButtons;
    }
}
