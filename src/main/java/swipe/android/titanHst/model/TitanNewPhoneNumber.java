/*
 * Mutable fields for entering a phone number, its uses, and a verification code.
 */
package swipe.android.titanHst.model;

public class TitanNewPhoneNumber {
    public TitanPhoneType phoneType;
    public String number;
    public String countryCode;
    public String extension;
    public boolean useForVoice;
    public boolean useForSms;
    public String verificationCode;

}
