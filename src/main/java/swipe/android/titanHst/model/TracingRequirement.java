/*
 * Maps a free-text setting onto one of five tracing modes, falling back to NONE whenever the text
 * is blank or does not match a known mode.
 */
package swipe.android.titanHst.model;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public enum TracingRequirement implements Serializable {
    NONE, ENABLED, ONLY_REPORTS, ENABLED_WITH_REPORTS, FORCED;

    public static TracingRequirement fromString(String requirement) {
        if (StringUtils.isBlank(requirement)) {
            return NONE;
        }
        // The text is lower-cased and then trimmed, so matching ignores case and surrounding
        // whitespace. For example, " Only_Reports " becomes "only_reports" and yields
        // ONLY_REPORTS, while "only reports" falls through to NONE.
        requirement = requirement.toLowerCase().trim();
        switch (requirement) {
            case "enabled":
                return ENABLED;
            case "only_reports":
                return ONLY_REPORTS;
            case "enabled_with_reports":
                return ENABLED_WITH_REPORTS;
            case "forced":
                return FORCED;
            default:
                return NONE;
        }
    }
}
