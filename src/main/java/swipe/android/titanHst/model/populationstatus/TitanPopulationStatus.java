/*
 * Represents a safety status as a value plus display text, covering three built-in statuses and
 * custom ones taken from an org unit's extra safety status options. fromValue turns server strings
 * into statuses: built-ins return the shared constants, custom values return a new instance built
 * from the matching option, and anything else throws. Text is filled by textString during
 * construction and takes part in equals and hashCode alongside value. locationRequired starts true
 * and changes only when copied from an option.
 */
package swipe.android.titanHst.model.populationstatus;

import android.content.Context;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.model.TitanOrgUnit;

public class TitanPopulationStatus implements Serializable {

    /**
     * Each built-in is built with no request, so textString gives it the fixed text Safe, Unsafe
     * or No Reply; fromValue hands back these same instances.
     */
    public static final TitanPopulationStatus SAFE = new TitanPopulationStatus("Safe");
    public static final TitanPopulationStatus UNSAFE = new TitanPopulationStatus("Unsafe");
    public static final TitanPopulationStatus NO_REPLY = new TitanPopulationStatus("NO_REPLY");

    private String value;
    private String text;
    /**
     * Defaults to true; only the option constructor or a matching option found inside textString
     * overwrites it.
     */
    private boolean locationRequired = true;

    /**
     * For a custom value this leaves text as an empty string, because textString reads text while
     * it is still null.
     */
    public TitanPopulationStatus(String value) {
        this.value = value;
        this.text = textString(null);
    }

    /**
     * For a custom value, textString scans the request's org unit options and sets text and
     * locationRequired on a match; with no match text ends up as an empty string.
     */
    public TitanPopulationStatus(String value, TitanPopulationStatusRequest request) {
        this.value = value;
        this.text = textString(request);
    }

    /**
     * Copies all three fields straight from the option without calling textString, so text is null
     * whenever the option's text was null.
     */
    public TitanPopulationStatus(TitanSafetyStatusOption statusOption) {
        this.value = statusOption.value;
        this.text = statusOption.text;
        this.locationRequired = statusOption.locationRequired;
    }

    /**
     * This produces a self describing string. Built-in statuses are retrieved from the resource file, custom statuses use the text string
     *
     * @param context Context used to read the resources
     * @return String descriptor of self, or an empty string if value, text or context is null
     */
    public String selfDescriptionString(Context context) {

        // A null text returns an empty string even for a built-in value, since this check runs
        // before the value comparisons.
        if (value == null || text == null || context == null) return "";
        if (value.equals("Safe")) {
            return context.getResources().getString(R.string.safe_status);
        } else if (value.equals("Unsafe")) {
            return context.getResources().getString(R.string.unsafe_status);
        } else if (value.equals("NO_REPLY")) {
            return context.getResources().getString(R.string.no_reply_title);
        } else return text;
    }


    /**
     * This produces a legacy string from text or value
     *
     * @return legacy string representation of the value
     */
    private String textString(TitanPopulationStatusRequest statusRequest) {

        // A null value yields an empty string, which the constructors then store as text.
        if (value == null) return "";

        if (value.equals("Safe")) {
            return "Safe";
        }
        else if (value.equals("Unsafe")) {
            return "Unsafe";
        }
        else if (value.equals("NO_REPLY")) {
            return "No Reply";
        }
        else {
            if (statusRequest != null) {
                // The loop does not stop at the first match, so when several options share this
                // value the last one sets text and locationRequired.
                for (TitanSafetyStatusOption option : statusRequest.orgUnit.getExtraSafetyStatusOptions()) {
                    if (value.equals(option.value)) {
                        text = option.text;
                        this.locationRequired = option.locationRequired;
                    }
                }
            }
        }

        // Text is read after the loop, so it is the option's text on a match and an empty string
        // otherwise.
        return text == null ? "" : text;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return text;
    }

    public boolean isLocationRequired() {
        return locationRequired;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TitanPopulationStatus that = (TitanPopulationStatus) o;
        // Both value and text must match. A custom status from the one-argument constructor has
        // text '' and so differs from one built from its option with the same value.
        return Objects.equals(value, that.value) && Objects.equals(text, that.text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, text);
    }

    /**
     * Value must not be null, since toLowerCase is called on it. Example: SafeOnCampus lowercases
     * to safeoncampus and returns SAFE, and No_Reply lowercases to no_reply, which matches
     * NO_REPLY's own value.
     */
    public static TitanPopulationStatus fromValue(String value, TitanOrgUnit orgUnit) {
        // Built-in statuses are matched case-insensitively, including their "oncampus" and "noreply" forms
        String lowerValue = value.toLowerCase();
        if (lowerValue.equals(SAFE.value.toLowerCase()) || lowerValue.equals("safeoncampus")) {
            return SAFE;
        } else if (lowerValue.equals(UNSAFE.value.toLowerCase()) || lowerValue.equals("unsafeoncampus")) {
            return UNSAFE;
        } else if (lowerValue.equals(NO_REPLY.value.toLowerCase()) || lowerValue.equals("noreply")) {
            return NO_REPLY;
        }

        // Custom values are compared case-sensitively, and options whose value or text is empty
        // are skipped.
        if (orgUnit != null && orgUnit.getExtraSafetyStatusOptions().size() > 0) {
            for (TitanSafetyStatusOption option : orgUnit.getExtraSafetyStatusOptions()) {
                if (!StringUtils.isEmpty(option.value) && !StringUtils.isEmpty(option.text)) {
                    if (value.equals(option.value)) {
                        return new TitanPopulationStatus(option);
                    }
                }
            }
        }
        // Unknown values throw here; the report and response constructors catch this and rethrow
        // their own creation exception.
        throw new TitanObjectCreationException(TitanPopulationStatus.class);


    }
}
