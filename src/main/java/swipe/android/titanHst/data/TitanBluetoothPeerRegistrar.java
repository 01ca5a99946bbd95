/*
 * Keeps this device's peer identity and the identities of peers it has accepted, and turns
 * payloads into signed, encrypted packets and back. The constructor derives the local key from a
 * random value stored once in shared preferences, so the key stays the same across launches. Peers
 * are registered from JSON identity data whose certificate must verify against the ca, and each
 * one keeps its own key derived from the random value it sent. Incoming payloads are decrypted
 * with the sender's key and checked against its public key. A per-peer set records lowercase ids
 * and messages known to have passed to or from that peer.
 */
package swipe.android.titanHst.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import swipe.android.titanHst.model.auth.TitanCredentials;
import swipe.android.titanHst.model.peers.TitanPeerIdentity;
import swipe.android.titanHst.model.peers.TitanPeerPacket;
import swipe.android.titanHst.model.peers.TitanPeerPayload;
import swipe.android.titanHst.utils.CryptoUtils;
import swipe.android.titanHst.utils.TitanUtils;

public class TitanBluetoothPeerRegistrar {

    /**
     * Peer identities by subject; registerPeer keys them by lowercase sender id,
     * registerNearbyPeer by the subject exactly as passed.
     */
    private Map<String, TitanPeerIdentity> registeredPeers;
    /**
     * For each peer, the lowercase ids and messages recorded as received from it or confirmed as
     * received by it.
     */
    private Map<TitanPeerIdentity, Set<String>> receivedAndSentSubjects;
    public X509Certificate ca;
    public TitanPeerIdentity localIdentity;
    /**
     * Packet built from the local identity, kept for sending to peers.
     */
    public byte[] identityData;
    private TitanCredentials credentials;
    private Set<String> rejectedPeers;
    private static final String RAND = "rand";
    private Context context;

    /**
     * If key derivation or packet building yields null, the constructor returns early and every
     * field but context stays null; preparePeerPacket then returns null because credentials is
     * null.
     */
    public TitanBluetoothPeerRegistrar(final String senderId, TitanCredentials credentials, Context context) {
        this.context = context;
        String random = getRandom();
        byte[] decryptionKey = CryptoUtils.deriveKey(random);
        if (decryptionKey == null) {
            return;
        }
        TitanPeerIdentity localIdentity = new TitanPeerIdentity(senderId, random, credentials.certificateData, credentials.publicKey, decryptionKey);
        byte[] identityData = localIdentity.buildPacket();
        if (identityData == null) {
            return;
        }
        this.ca = credentials.ca;
        this.localIdentity = localIdentity;
        this.credentials = credentials;
        this.identityData = identityData;
        this.rejectedPeers = new HashSet<>();
        this.registeredPeers = new HashMap<>();
        this.receivedAndSentSubjects = new HashMap<>();
    }

    public TitanPeerPacket preparePeerPacket(byte[] payloadData) {
        if (credentials == null || payloadData == null) {
            return null;
        }
        // The plaintext is signed before it is encrypted, so the receiving side verifies after
        // decrypting.
        byte[] signature = CryptoUtils.sign(payloadData, credentials.privateKey);
        if (signature == null) {
            return null;
        }
        // Encrypts with the key derived from the local random value; registerPeer on the other
        // side derives the same key with the same deriveKey call from the random field of the
        // identity data.
        byte[] encryptedPayloadData = CryptoUtils.encrypt(payloadData, localIdentity.decryptionKey);
        if (encryptedPayloadData == null) {
            return null;
        }
        return new TitanPeerPacket(encryptedPayloadData, signature);
    }

    public TitanPeerPacket receivedPacket(byte[] data) {
        try {
            // Bytes are decoded with the platform default charset; a packet that fails to parse
            // yields null instead of an exception.
            return new TitanPeerPacket(new String(data));
        } catch (Exception err) {
            err.printStackTrace();
        }
        return null;
    }
    public TitanPeerPacket receivedNearbyPacket(byte[] data) {
        // Same parse as receivedPacket, but any exception reaches the caller.
        return new TitanPeerPacket(new String(data));
    }
    public TitanPeerPayload decryptPacketIntoPayload(TitanPeerPacket packet, TitanPeerIdentity identity) {
        try {
            byte[] signature = packet.signature;
            // Decryption and verification both use the given identity's key and public key.
            byte[] payloadData = CryptoUtils.decrypt(packet.payload, identity.decryptionKey);
            boolean verified = CryptoUtils.verify(signature, payloadData, identity.publicKey);
            if (payloadData == null || !verified) {
                return null;
            }

            // Update receivedAndSentSubjects with received subject
            addReceivedSubject(identity, new TitanPeerPayload(new String(payloadData)).clientId);

            return new TitanPeerPayload(new String(payloadData));
        } catch (Exception err) {
            err.printStackTrace();
        }
        return null;
    }
    private void addReceivedSubject(TitanPeerIdentity identity, String subject) {
        // Creates the set on the first subject from a peer and stores it back each time.
        Set<String> receivedFromPeer = receivedAndSentSubjects.get(identity);
        if (receivedFromPeer == null) {
            receivedFromPeer = new HashSet<>();
        }
        receivedFromPeer.add(subject.toLowerCase());
        receivedAndSentSubjects.put(identity, receivedFromPeer);
    }

    public boolean isIdentified(final String subject) {
        return (identity(subject.toLowerCase()) != null);
    }
    public TitanPeerIdentity identity(final String subject) {
        return registeredPeers.get(subject.toLowerCase());
    }
    /**
     * Looks up the subject as given, matching the keys made by registerNearbyPeer.
     */
    public TitanPeerIdentity nearbyIdentity(final String subject) {
        return registeredPeers.get(subject);
    }
    /**
     * Records the message, lowercased, against the subject's peer; unknown subjects are ignored.
     */
    public void confirmReceipt(final String message, final String subject) {
        TitanPeerIdentity identity = registeredPeers.get(subject.toLowerCase());
        if (identity != null) {
            addReceivedSubject(identity, message.toLowerCase());
        }
    }
    public void confirmPeerReceivedIdentity(String subject) {
        TitanPeerIdentity receiverIdentity = registeredPeers.get(subject.toLowerCase());
        if (receiverIdentity != null) {
            // Recording the local id is what makes hasPeerReceivedIdentity return true for this
            // subject.
            addReceivedSubject(receiverIdentity, localIdentity.id.toLowerCase());
        }
    }
    public boolean hasPeerReceived(final String subject, final String message) {
        // Neither argument is lowercased here, while stored messages are, so a match needs the
        // caller to pass lowercase values.
        TitanPeerIdentity receiverIdentity = registeredPeers.get(subject);
        if (receiverIdentity == null) {
            return false;
        }
        Set<String> receivedFromReceiver = receivedAndSentSubjects.get(receiverIdentity);
        if (receivedFromReceiver == null) {
            return false;
        }
        return receivedFromReceiver.contains(message);
    }
    public boolean hasPeerReceivedIdentity(final String subject) {
        try {
            // A missing peer or set throws inside the chain, and that is turned into false.
            return receivedAndSentSubjects.get(registeredPeers.get(subject.toLowerCase())).contains(localIdentity.id.toLowerCase());
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Parses the id, cert and random fields, checks the certificate against ca and derives the
     * peer key; returns null without registering when the certificate does not verify or a field
     * is missing or malformed.
     */
    public TitanPeerIdentity registerNearbyPeer(final String subject, byte[] data) {
        try {
            String idData = new String(data);
            JSONObject jsonObject = new JSONObject(idData);
            String senderId = jsonObject.getString("id");
            String certEncoded = jsonObject.getString("cert");
            String random = jsonObject.getString("random");
            byte[] certData = Base64.decode(certEncoded, Base64.NO_WRAP);
            byte[] decryptionKey = CryptoUtils.deriveKey(random);
            PublicKey publicKey = CryptoUtils.verifyCertificateAndBuildPublicKey(certData, this.ca);
            if (publicKey == null) {
                return null;
            }
            TitanPeerIdentity identity = new TitanPeerIdentity(senderId, random, certData, publicKey, decryptionKey);
            registeredPeers.put(subject, identity);
            return identity;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    public TitanPeerIdentity registerPeer(byte[] data) {
        try {
            String idData = new String(data);
            JSONObject jsonObject = new JSONObject(idData);
            String senderId = jsonObject.getString("id");
            String certEncoded = jsonObject.getString("cert");
            String random = jsonObject.getString("random");
            byte[] certData = Base64.decode(certEncoded, Base64.NO_WRAP);
            byte[] decryptionKey = CryptoUtils.deriveKey(random);
            PublicKey publicKey = CryptoUtils.verifyCertificateAndBuildPublicKey(certData, this.ca);
            if (publicKey == null) {
                return null;
            }
            TitanPeerIdentity identity = new TitanPeerIdentity(senderId, random, certData, publicKey, decryptionKey);
            // Keyed by the peer's own id in lowercase, so the lowercasing lookups above find it
            // whatever case the caller uses.
            registeredPeers.put(senderId.toLowerCase(), identity);
            return identity;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void unregisterPeer(final String subject) {
        registeredPeers.remove(subject.toLowerCase());
    }

    private void rejectPeer(final String subject) {
        rejectedPeers.add(subject.toLowerCase());
    }

    public boolean isRejected(final String subject) {
        return rejectedPeers.contains(subject.toLowerCase());
    }

    /**
     * Generates the value only when none is stored under the rand key; commit writes it
     * synchronously so later calls and launches reuse the same value.
     */
    public String getRandom() {
        SharedPreferences prefs = TitanUtils.getPreferences(context);
        String randomString = prefs.getString(RAND, null);
        if (randomString == null) {
            randomString = CryptoUtils.generateRandom();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(RAND, randomString);
            editor.commit();
        }
        return randomString;
    }
}
