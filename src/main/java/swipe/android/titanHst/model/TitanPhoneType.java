/*
 * Names the kinds of phone number and converts between each kind, the lowercase text used in data,
 * and its display label.
 */
package swipe.android.titanHst.model;

import android.content.Context;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;

public enum TitanPhoneType {

    MOBILE, HOME, WORK, OTHER;

    /**
     * Matching ignores case, and null, empty or unknown names fall back to OTHER, so it never
     * returns null. value() gives the text that maps back to the same constant.
     */
    public static TitanPhoneType fromName(String typeName){
        if(StringUtils.isEmpty(typeName)){
            return TitanPhoneType.OTHER;
        }
        switch(typeName.toLowerCase()) {
            case "mobile":
                return MOBILE;
            case "home":
                return HOME;
            case "work":
                return WORK;
            default:
                return OTHER;
        }
    }

    public String value(){
        switch (this){
            case MOBILE:
                return "mobile";
            case HOME:
                return "home";
            case WORK:
                return "work";
            case OTHER:
            default:
                return "other";
        }
    }

    /**
     * Labels come from string resources through the given Context; without a Context the method
     * returns the fixed English "Other" for every constant.
     */
    public String name(Context context){
        if(context == null){
            return "Other";
        }
        switch(this){
            case MOBILE:
                return context.getString(R.string.mobile);
            case HOME:
                return context.getString(R.string.home);
            case WORK:
                return context.getString(R.string.work);
            case OTHER:
                return context.getString(R.string.other);
            default:
                return "Other";
        }
    }
}
