/*
 * Holds a mesh message's id, payload bytes and expiry date in final fields.
 */
package swipe.android.titanHst.utils.meshNetwork;

import java.util.Date;
import java.util.UUID;

public class MeshMessage {
    public final UUID id;
    public final byte[] data;
    public final Date expirationDate;

    public MeshMessage(UUID id, byte[] data, Date expirationDate) {
        this.id = id;
        this.data = data;
        this.expirationDate = expirationDate;
    }

    /**
     * True once expirationDate is strictly before now; a null date throws NullPointerException.
     */
    public boolean isExpired() {
        return expirationDate.before(new Date());
    }
}
