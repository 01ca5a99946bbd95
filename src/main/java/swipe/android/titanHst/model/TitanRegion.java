/*
 * Enumerates service regions and converts them between stored names, short lowercase codes and
 * localized display names. fromName and fromCode both treat null input as UNITED_STATES but return
 * null for any unrecognised non-null string, so callers must handle both outcomes.
 */
package swipe.android.titanHst.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;

public enum TitanRegion implements Serializable {
    UNITED_STATES,
    EUROPE,
    UK,
    CANADA;

    /**
     * EUROPE is left out, so only three regions are offered, in the order United States, Canada,
     * UK.
     */
    public static List<TitanRegion> selectableRegions() {
        List<TitanRegion> regions = new ArrayList<>();
        regions.add(UNITED_STATES);
        regions.add(CANADA);
        regions.add(UK);
        return regions;
    }

    /**
     * This is an overload, not a replacement of Enum.name(); it resolves a localized string
     * resource, so a Context is required.
     */
    public String name(Context context) {
        switch (this) {
            case UNITED_STATES:
                return context.getString(R.string.united_states);
            case EUROPE:
                return context.getString(R.string.europe);
            case UK:
                return context.getString(R.string.united_kingdom);
            case CANADA:
                return context.getString(R.string.canada);
            default:
                return "";
        }
    }

    public static TitanRegion fromName(String name) {
        if (name == null) {
            return TitanRegion.UNITED_STATES;
        }
        switch(name) {
            case "UNITED_STATES": {
                return TitanRegion.UNITED_STATES;
            }
            // "NORTH_AMERICA" resolves to the same constant as "UNITED_STATES", while
            // fromName(r.name()) still round-trips for each constant.
            case "NORTH_AMERICA": {
                return TitanRegion.UNITED_STATES;
            }
            case "EUROPE": {
                return TitanRegion.EUROPE;
            }
            case "UK": {
                return TitanRegion.UK;
            }
            case "CANADA": {
                return TitanRegion.CANADA;
            }
            // If no region is found, return null
            default: {
                return null;
            }
        }
    }

    /**
     * Matching is case-sensitive: "ca" gives CANADA but "CA" gives null.
     */
    public static TitanRegion fromCode(String code) {
        if (code == null) {
            return TitanRegion.UNITED_STATES;
        }
        switch(code) {
            case "na": {
                return TitanRegion.UNITED_STATES;
            }
            case "eu": {
                return TitanRegion.EUROPE;
            }
            case "uk": {
                return TitanRegion.UK;
            }
            case "ca": {
                return TitanRegion.CANADA;
            }
            // If no region is found, return null
            default: {
                return null;
            }
        }
    }
}
