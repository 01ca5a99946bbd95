/*
 * Maps the four kinds of attachment to lowercase wire strings and back; unrecognised strings fall
 * back to IMAGE, and each toString output parses back to its constant.
 */
package swipe.android.titanHst.model;

public enum TitanDocumentType {
    IMAGE, VIDEO, AUDIO, DOCUMENT;

    public String toString() {
        return name().toLowerCase();
    }

    public static TitanDocumentType fromValue(String value) {
        switch (value) {
            case "audio":
                return AUDIO;
            case "video":
                return VIDEO;
            case "document":
                return DOCUMENT;
            case "image":
            default:
                return IMAGE;
        }
    }
}
