/*
 * Parses one email address and its verification flag from JSON. Equality and hashing use only the
 * address, so two instances with the same address but different verified flags are equal, and two
 * instances without an address are equal to each other.
 */
package swipe.android.titanHst.model;

import java.io.Serializable;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;

/***
 * Representation of an email associated with a {@link TitanUser}
 */
public class TitanUserEmail implements Serializable {

    /***
     * Email address
     */
    private final String emailAddress;

    /***
     * True if email address is verified, false otherwise.
     */
    private final boolean verified;

    public TitanUserEmail(JSONObject json) throws TitanObjectCreationException {
        try {
            // With a null fallback, a missing "emailAddress" key leaves the address null.
            emailAddress = json.optString("emailAddress", null);
            if (emailAddress == null) {
                // Final fields must be set on every path, so verified is fixed to false before the
                // early return and "verified" is not read.
                verified = false;
                return;
            }
            // Once an address is present, "verified" is required, and a missing or non-boolean
            // value fails construction.
            verified = json.getBoolean("verified");
        } catch (JSONException e) {
            throw new TitanObjectCreationException(TitanUserEmail.class);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(emailAddress);
    }

    @Override
    public boolean equals(Object object) {
        // Equality is decided by comparing the addresses themselves.
        return object != null && object instanceof TitanUserEmail && (object == this
                || Objects.equals(emailAddress, ((TitanUserEmail) object).getEmailAddress()));
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public boolean getVerified() {
        return verified;
    }
}
