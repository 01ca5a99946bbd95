/*
 * Lists the supported languages and gives each a display name and a lowercase code. fromCode maps
 * a locale-style code back to a constant by its first two letters.
 */
package swipe.android.titanHst.model;

public enum TitanLanguage {
    EN, ES, FR, CN_S, // Chinese (Simplified)
    KO, VI, DE,
    AR, JA, FA,
    IW, // Hebrew
    HY, // Armenian
    IT, HT, SR, SV, TL, HI, PT;

    /**
     * Every constant has a case; the empty-string default would only apply to a constant added
     * without one.
     */
    public String toString() {
        switch (this) {
            case EN:
                return "English";
            case ES:
                return "Spanish";
            case FR:
                return "French";
            case CN_S:
                return "Chinese (Simplified)";
            case KO:
                return "Korean";
            case VI:
                return "Vietnamese";
            case AR:
                return "Arabic";
            case JA:
                return "Japanese";
            case DE:
                return "German";
            case FA:
                return "Farsi";
            case IW:
                return "Hebrew";
            case IT:
                return "Italian";
            case HY:
                return "Armenian";
            case HT:
                return "Haitian Creole";
            case SR:
                return "Serbian";
            case SV:
                return "Swedish";
            case TL:
                return "Tagalog (Filipino)";
            case HI:
                return "Hindi";
            case PT:
                return "Portuguese";
            default:
                return "";
        }
    }

    /**
     * Each code is the lowercase constant name except CN_S, which gives "zh-cn" rather than
     * "cn_s"; a constant added without a case falls back to its lowercase name.
     */
    public String code() {
        switch (this) {
            case EN:
                return "en";
            case ES:
                return "es";
            case FR:
                return "fr";
            case CN_S:
                return "zh-cn";
            case KO:
                return "ko";
            case VI:
                return "vi";
            case AR:
                return "ar";
            case JA:
                return "ja";
            case DE:
                return "de";
            case FA:
                return "fa";
            case IW:
                return "iw";
            case IT:
                return "it";
            case HY:
                return "hy";
            case HT:
                return "ht";
            case SR:
                return "sr";
            case SV:
                return "sv";
            case TL:
                return "tl";
            case HI:
                return "hi";
            case PT:
                return "pt";
            default:
                return name().toLowerCase();
        }

    }

    /**
     * The code is lowercased and matched by prefix, so region suffixes are ignored: "zh-TW" gives
     * CN_S and "pt_BR" gives PT. No two prefixes overlap, so the order of the checks does not
     * matter. Every code() value parses back to its own constant. A null code throws when
     * lowercased.
     */
    public static TitanLanguage fromCode(String code) {
        code = code.toLowerCase();

        if (code.startsWith("en")) return EN;

        if (code.startsWith("es")) return ES;

        if (code.startsWith("fr")) return FR;

        if (code.startsWith("zh")) return TitanLanguage.CN_S;

        if (code.startsWith("ko")) return TitanLanguage.KO;

        if (code.startsWith("vi")) return TitanLanguage.VI;

        if (code.startsWith("ar")) return TitanLanguage.AR;

        if (code.startsWith("ja")) return TitanLanguage.JA;

        if (code.startsWith("de")) return TitanLanguage.DE;

        if (code.startsWith("fa")) return TitanLanguage.FA;

        if (code.startsWith("iw")) return TitanLanguage.IW;

        if (code.startsWith("it")) return TitanLanguage.IT;

        if (code.startsWith("hy")) return TitanLanguage.HY;

        if (code.startsWith("ht")) return TitanLanguage.HT;

        if (code.startsWith("sr")) return TitanLanguage.SR;

        if (code.startsWith("sv")) return TitanLanguage.SV;

        if (code.startsWith("tl")) return TitanLanguage.TL;

        if (code.startsWith("hi")) return TitanLanguage.HI;

        if (code.startsWith("pt")) return TitanLanguage.PT;

        // A code with no matching prefix, such as "he", returns null, so callers must handle a
        // missing language.
        return null;
    }
}
