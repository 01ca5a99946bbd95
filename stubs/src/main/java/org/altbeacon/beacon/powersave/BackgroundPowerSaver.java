// Stand-in for AltBeacon's BackgroundPowerSaver: nothing to save without a radio.
package org.altbeacon.beacon.powersave;

import android.content.Context;

public class BackgroundPowerSaver {
    public BackgroundPowerSaver(Context context) {
    }
}
