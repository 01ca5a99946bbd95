// Stand-in for AltBeacon's UrlBeaconUrlCompressor: expands an Eddystone-URL encoded URL.
package org.altbeacon.beacon.utils;

public class UrlBeaconUrlCompressor {
    private static final String[] SCHEMES = {"http://www.", "https://www.", "http://", "https://"};
    private static final String[] EXPANSIONS = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/",
            ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    public static String uncompress(byte[] compressedURL) {
        if (compressedURL == null || compressedURL.length == 0) {
            return null;
        }
        StringBuilder url = new StringBuilder();
        int scheme = compressedURL[0] & 0xFF;
        if (scheme < SCHEMES.length) {
            url.append(SCHEMES[scheme]);
        } else {
            return null;
        }
        for (int i = 1; i < compressedURL.length; i++) {
            int b = compressedURL[i] & 0xFF;
            if (b < EXPANSIONS.length) {
                url.append(EXPANSIONS[b]);
            } else if (b > 0x20 && b < 0x7F) {
                url.append((char) b);
            }
        }
        return url.toString();
    }
}
