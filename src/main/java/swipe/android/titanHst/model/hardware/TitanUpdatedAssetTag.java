/*
 * Copy of a TitanAssetTag that also carries the id of newly chosen media, which stays null until
 * setNewMediaId is called.
 */
package swipe.android.titanHst.model.hardware;

import java.io.Serializable;

public class TitanUpdatedAssetTag extends TitanAssetTag implements Serializable {
    public static final String TAG = "TitanUpdatedAssetTag";
    private String newMediaId;

    public TitanUpdatedAssetTag(TitanAssetTag assetTag) {
        super(assetTag);
    }

    @Override
    public boolean equals(final Object o) {
        // Only another TitanUpdatedAssetTag with the same getId is equal, so a plain TitanAssetTag
        // with that id does not match from this side.
        if (o instanceof TitanUpdatedAssetTag) {
            TitanUpdatedAssetTag anotherAssetTag = (TitanUpdatedAssetTag) o;
            return anotherAssetTag.getId().equals(this.getId());
        }
        return false;
    }

    public String getNewMediaId() {
        return newMediaId;
    }

    public void setNewMediaId(String mediaId) {
        this.newMediaId = mediaId;
    }
}
