/*
 * Loads, decrypts, stores and clears the user's authentication material in shared preferences. The
 * constructor decrypts the stored JSON credentials with a key derived from their random field, and
 * only if that fails falls back to plain tokens stored under separate keys. updateCredentials
 * replaces the in-memory credentials and saves the server response as it came. It deletes
 * everything instead when the response is absent, reports NOT_FOUND or cannot be decrypted. The
 * derived key is kept so encrypt and decrypt can process other data with it.
 */
package swipe.android.titanHst.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.model.auth.TitanAuthentication;
import swipe.android.titanHst.model.auth.TitanCredentials;
import swipe.android.titanHst.model.auth.TitanEncryptedCredentials;
import swipe.android.titanHst.model.auth.TitanLegacyCredentials;
import swipe.android.titanHst.utils.CryptoUtils;
import swipe.android.titanHst.utils.TitanUtils;

public class UserCredentialsStore {
    private static final String ACCESS_TOKEN_KEY = "atk";
    private static final String REFRESH_TOKEN_KEY = "rtk";
    private static final String CREDENTIALS_KEY = "credentials";
    private static final String SESSION_ID_KEY = "sessionId";

    private Context context;
    private TitanLegacyCredentials legacyCredentials;
    /**
     * Null when neither stored nor received credentials decrypt; encrypt and decrypt then return
     * null.
     */
    private TitanCredentials decryptedCredentials;

    public UserCredentialsStore(Context context) {
        this.context = context;
        decryptedCredentials = decryptCredentials(storedCredentials());
        if (decryptedCredentials == null) {
            legacyCredentials = readLegacyCredentials();
        }
    }

    public TitanCredentials getCredentials() {
        return decryptedCredentials;
    }

    public TitanAuthentication getAuthentication() {
        // Prefers the decrypted credentials. The legacy tokens are only loaded when decryption
        // failed in the constructor, and both may be null.
        return decryptedCredentials == null ? legacyCredentials : decryptedCredentials;
    }

    public byte[] encrypt(byte[] input) {
        return cryptData(input, Cipher.ENCRYPT_MODE);
    }

    public byte[] decrypt(byte[] input) {
        return cryptData(input, Cipher.DECRYPT_MODE);
    }

    /**
     * Wraps the single input in a list for CryptoUtils.crypt and takes back the first result;
     * returns null if there is no key or the call gives no output.
     */
    private byte[] cryptData(byte[] input, int mode) {
        if (decryptedCredentials == null || decryptedCredentials.key == null) {
            return null;
        }

        List inputs = Collections.singletonList(input);
        List<byte[]> out = CryptoUtils.crypt(mode, decryptedCredentials.key, inputs);
        return out == null || out.size() == 0 ? null : out.get(0);
    }

    public void updateCredentials(JSONObject credentialsResult) {
        // optString returns an empty string for a missing key, so a response without errorCode
        // does not match here.
        if (credentialsResult == null || credentialsResult.optString("errorCode").equals("NOT_FOUND")) {
            deleteCredentials();
            return;
        }

        // Decryption is tried before anything is saved; a response that fails it deletes the
        // stored credentials instead of being saved.
        TitanCredentials credentials = decryptCredentials(new TitanEncryptedCredentials(credentialsResult));
        if (credentials == null) {
            deleteCredentials();
            return;
        }

        // Legacy tokens are dropped from memory once encrypted ones work, though their preference
        // entries stay until deleteCredentials.
        legacyCredentials = null;
        decryptedCredentials = credentials;

        // Saves the encrypted JSON, never the decrypted values; commit writes synchronously.
        saveCredentials(credentialsResult);
    }

    /**
     * Returns null when nothing is stored or the stored text is not valid JSON.
     */
    private TitanEncryptedCredentials storedCredentials() {
        try {
            String credsJsonStr = TitanUtils.getPreferences(context).getString(CREDENTIALS_KEY, null);
            if (credsJsonStr == null) {
                return null;
            }

            JSONObject credsJson = new JSONObject(credsJsonStr);
            return new TitanEncryptedCredentials(credsJson);
        } catch (JSONException e) {
            return null;
        }
    }

    private TitanCredentials decryptCredentials(final TitanEncryptedCredentials encryptedCredentials) {
        if (encryptedCredentials == null) {
            return null;
        }

        byte[] key = CryptoUtils.deriveKey(encryptedCredentials.random);
        if (key == null) {
            return null;
        }

        // The order ca, pk, cert, accessToken, refreshToken fixes the indices read below: 0 the
        // CA, 1 the private key, 2 the certificate, 3 the access token, 4 the refresh token.
        List<byte[]> crypted = crypt(Cipher.DECRYPT_MODE, key, new ArrayList<String>() {{
            add(encryptedCredentials.ca);
            add(encryptedCredentials.pk);
            add(encryptedCredentials.cert);
            add(encryptedCredentials.accessToken);
            add(encryptedCredentials.refreshToken);
        }});

        String accessToken;
        String refreshToken;
        X509Certificate ca;
        PublicKey publicKey;
        PrivateKey privateKey;

        // Any result other than exactly five outputs counts as a failed decryption.
        if (crypted == null || crypted.size() != 5) {
            return null;
        }

        accessToken = new String(crypted.get(3), StandardCharsets.UTF_8);
        refreshToken = new String(crypted.get(4), StandardCharsets.UTF_8);
        ca = CryptoUtils.buildCA(crypted.get(0));
        if (ca == null) {
            return null;
        }

        // The certificate yields a public key only if it verifies against the decrypted CA; any
        // null in these steps makes the whole result null.
        publicKey = CryptoUtils.verifyCertificateAndBuildPublicKey(crypted.get(2), ca);
        privateKey = CryptoUtils.buildPrivateKey(crypted.get(1));
        if (publicKey == null || privateKey == null) {
            return null;
        }

        return new TitanCredentials(ca, crypted.get(2), publicKey, privateKey, accessToken, refreshToken, key);
    }

    private List<byte[]> crypt(int mode, byte[] random, List<String> input) {
        List<byte[]> data = new ArrayList<>();
        for (String str : input) {
            // Each stored field is Base64 without line wrapping and is decoded to raw bytes before
            // decryption.
            data.add(Base64.decode(str, Base64.NO_WRAP));
        }

        return CryptoUtils.crypt(mode, random, data);
    }

    private void saveCredentials(JSONObject credentialsJson) {
        SharedPreferences.Editor editor = TitanUtils.getPreferences(context).edit();
        editor.putString(CREDENTIALS_KEY, credentialsJson.toString());
        editor.commit();
    }

    /**
     * Removes the legacy entries, the encrypted entry and the session id, so the next
     * sessionIdentifier() call creates a new id.
     */
    public void deleteCredentials() {
        SharedPreferences.Editor editor = TitanUtils.getPreferences(context).edit();
        editor.remove(ACCESS_TOKEN_KEY);
        editor.remove(REFRESH_TOKEN_KEY);
        editor.remove(CREDENTIALS_KEY);
        editor.remove(SESSION_ID_KEY);
        editor.commit();
        legacyCredentials = null;
        decryptedCredentials = null;
    }

    private TitanLegacyCredentials readLegacyCredentials() {
        SharedPreferences prefs = TitanUtils.getPreferences(context);
        String accessToken = prefs.getString(ACCESS_TOKEN_KEY, null);
        String refreshToken = prefs.getString(REFRESH_TOKEN_KEY, null);
        // Both tokens must be present; one alone counts as no legacy credentials.
        if (accessToken == null || refreshToken == null) {
            return null;
        }
        return new TitanLegacyCredentials(accessToken, refreshToken);
    }

    /**
     * Creates and saves a random UUID on the first call, then returns that same value until
     * deleteCredentials clears it.
     */
    public String sessionIdentifier() {
        SharedPreferences prefs = TitanUtils.getPreferences(context);
        String sessionId = prefs.getString(SESSION_ID_KEY, null);
        if (sessionId == null) {
            sessionId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(SESSION_ID_KEY, sessionId);
            editor.commit();
        }
        return sessionId;
    }
}
