/*
 * Holds a user's registration input as a mutable, serializable form. Every field starts as an
 * empty string, so isValid can call methods on each one without a null check.
 */
package swipe.android.titanHst.model.registration;

import java.io.Serializable;

public class TitanRegisterUser implements Serializable
{
    public String email = "";
    public String password = "";
    public String firstName = "";
    public String lastName = "";
    public String orgUnitCode = "";
    public String confirmPassword = "";

    public String countryCode = "";
    public String phoneNumber = "";
    public String phoneVerificationCode = "";

    /**
     * The phone verification code is not checked. The password needs at least 8 characters and
     * must equal confirmPassword, so "abcdefgh" with the same confirmation passes. A field set to
     * null makes this throw.
     */
    public boolean isValid() {
        return !email.isEmpty() && !firstName.isEmpty() && !lastName.isEmpty() && !orgUnitCode.isEmpty() && !countryCode.isEmpty() && !phoneNumber.isEmpty() && password.length() >= 8 && password.equals(confirmPassword);
    }
}
