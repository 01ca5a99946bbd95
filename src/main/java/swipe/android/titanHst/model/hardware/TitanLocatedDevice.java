/*
 * Abstract base for devices that report a name, id, last-seen date, status, location and
 * configuration. It adds one shared method that turns the location's floor and room into a label.
 */
package swipe.android.titanHst.model.hardware;

import android.content.Context;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;

public abstract class TitanLocatedDevice implements Serializable {
    abstract public String getName();

    abstract public String getId();

    abstract public Date getLastSeenDate();

    abstract public TitanDeviceStatus getStatus();

    abstract public TitanDeviceLocation getLocation();

    abstract public TitanDeviceConfiguration getConfiguration();

    /**
     * Floor comes before room: floor "2" with room "B" gives the floor label, " 2, ", the room
     * label and " B". Unlike TitanDeviceLocation.getDisplayString, whitespace-only values count as
     * present. It returns an empty string, never null, when nothing is set or location or context
     * is null.
     */
    public String getConfigurationDescription(final Context context) {
        if (context == null) {
            return "";
        }
        final String floor = (getLocation() != null && StringUtils.isNotEmpty(getLocation().floor)) ? getLocation().floor : "";
        final String room = (getLocation() != null && StringUtils.isNotEmpty(getLocation().room)) ? getLocation().room : "";
        if (StringUtils.isNotEmpty(floor) && StringUtils.isNotEmpty(room)) {
            return context.getString(R.string.floor) + " " + floor + ", " + context.getString(R.string.room) + " " + room;
        } else if (StringUtils.isNotEmpty(floor)) {
            return context.getString(R.string.floor) + " " + floor;
        } else if (StringUtils.isNotEmpty(room)) {
            return context.getString(R.string.room) + " " + room;
        } else {
            return "";
        }
    }
}
