package swipe.android.titanHst.model;

import java.io.Serializable;

/**
 * A server core, known by its base url. Equality and hash go by url alone, so cores read from
 * different places with the same url count as one.
 */
public class TitanCore implements Serializable {
    public final String url;

    public TitanCore(String url) {
        this.url = url;
    }

    @Override
    public int hashCode() {
        return url == null ? 0 : url.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TitanCore)) {
            return false;
        }
        String otherUrl = ((TitanCore) obj).url;
        return url == null ? otherUrl == null : url.equals(otherUrl);
    }

    @Override
    public String toString() {
        return url;
    }
}
