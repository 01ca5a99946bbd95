/*
 * Holds one emergency contact as an immutable value, built either from a server JSON object or
 * from plain fields, with the phone number kept as separate number and country code strings.
 */
package swipe.android.titanHst.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;

public class TitanEmergencyContact implements Serializable {
    public final String name;
    public final String phoneNumber;
    public final String countryCode;
    public final String relationship;
    public final int id;

    public TitanEmergencyContact(JSONObject jsonEmergencyContact) {
        try {
            // id, name and relationship are required: a missing key or wrong type raises
            // JSONException, which is rethrown as TitanObjectCreationException.
            this.id = jsonEmergencyContact.getInt("id");
            this.name = jsonEmergencyContact.getString("name");
            this.relationship = jsonEmergencyContact.getString("relationship");
            // The nested phone object is optional, so both phone fields end up null when it is
            // absent; when it is present but lacks a key, optString yields an empty string
            // instead.
            JSONObject objPhoneNumber = jsonEmergencyContact.optJSONObject("phoneNumber");
            if (objPhoneNumber != null) {
                this.phoneNumber = objPhoneNumber.optString("number");
                this.countryCode = objPhoneNumber.optString("countryCode");
            }
            else {
                this.phoneNumber = null;
                this.countryCode = null;
            }
        } catch (JSONException e) {
            throw new TitanObjectCreationException(TitanEmergencyContact.class);
        }
    }

    // constructor for a contact that has no id yet
    public TitanEmergencyContact(String name, String relationship, String phoneNumber, String countryCode) {
        // An id of 0 marks a contact that has not been given an id yet.
        this.id = 0; // default id
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.countryCode = countryCode;
        this.relationship = relationship;
    }

    public TitanEmergencyContact(int id, String name, String relationship, String phoneNumber, String countryCode) {
        this.id = id;
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.countryCode = countryCode;
        this.relationship = relationship;
    }

}
