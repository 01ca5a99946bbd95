/*
 * Holds a peer's identity and turns the shareable part of it into a JSON packet. Equality and
 * hashing use only the lower-cased id, so ids that differ only in case compare equal.
 */
package swipe.android.titanHst.model.peers;

import android.util.Base64;

import java.security.PublicKey;

import org.json.JSONObject;

public class TitanPeerIdentity {

  public final String id;
  private final byte[] cert;
  private final String random;
  public final PublicKey publicKey;
  public final byte[] decryptionKey;

  public TitanPeerIdentity(String id, String random, byte[] cert, PublicKey publicKey, byte[] decryptionKey) {
    // Lower-casing the id here is what lets equals and hashCode ignore case.
    this.id = id.toLowerCase();
    this.cert = cert;
    this.random = random;
    this.publicKey = publicKey;
    this.decryptionKey = decryptionKey;
  }

  public byte[] buildPacket() {
    try {
      JSONObject json = new JSONObject();
      json.put("id", id);
      json.put("random", random);
      // Only id, random and the unwrapped Base64 certificate go into the packet. The public key
      // and decryption key are left out.
      json.put("cert", Base64.encodeToString(cert, Base64.NO_WRAP));
      return json.toString().getBytes();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public boolean equals(Object object){
    if(!(object instanceof TitanPeerIdentity)){
      return false;
    }
    return id.equals(((TitanPeerIdentity) object).id);
  }
}
