/*
 * Lists the known hardware models and maps each one to a category, display title, model label and
 * image. Models with no case in a switch get null; for example, BEACON_PRO_BP1 has no category,
 * title, label or image, and ASSET_AB1 has a category and title but no label or image.
 * TitanDeviceType holds the reverse mapping from category to models.
 */
package swipe.android.titanHst.fragments.hardware;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;

public enum TitanDeviceModel {
    ASSET_AB1,
    USER_TAG_UTB1,
    USER_TAG_UTB2,
    BEACON_B1,
    BEACON_PRO_BP1,
    GATEWAY_DCMNG1,
    ALERT_BUTTON_SEAB1,
    ALERT_BUTTON_SEAC1,
    ;

    public boolean isAlertButton() {
        return this == TitanDeviceModel.ALERT_BUTTON_SEAB1 || this == TitanDeviceModel.ALERT_BUTTON_SEAC1;
    }

    /**
     * Only B1 counts; BEACON_PRO_BP1 returns false.
     */
    public boolean isBeacon() {
        return this == TitanDeviceModel.BEACON_B1;
    }

    public TitanDeviceType getCategory() {
        switch (this) {
            case ASSET_AB1:
                return TitanDeviceType.ASSET_TAG;
            case USER_TAG_UTB1:
            case USER_TAG_UTB2:
                return TitanDeviceType.USER_TAG;
            case BEACON_B1:
                return TitanDeviceType.BEACON;
            case GATEWAY_DCMNG1:
                return TitanDeviceType.GATEWAY;
            case ALERT_BUTTON_SEAC1:
            case ALERT_BUTTON_SEAB1:
                return TitanDeviceType.ALERT_BUTTON;
        }

        return null;
    }

    /**
     * Null context gives null. Both user tag models share one title, while the two alert models
     * get different titles.
     */
    public String getTitle(Context context) {
        if (context == null) return null;

        switch (this) {
            case ASSET_AB1:
                return context.getResources().getString(R.string.asset_beacon);
            case USER_TAG_UTB1:
            case USER_TAG_UTB2:
                return context.getResources().getString(R.string.user_tag);
            case BEACON_B1:
                return context.getResources().getString(R.string.location_beacon);
            case GATEWAY_DCMNG1:
                return context.getResources().getString(R.string.titan_gateway);
            case ALERT_BUTTON_SEAB1:
                return context.getResources().getString(R.string.alert_button);
            case ALERT_BUTTON_SEAC1:
                return context.getResources().getString(R.string.panic_card);
        }

        return null;
    }

    /**
     * Only the beacon, gateway and alert models have a label; the asset tag, user tags and
     * BEACON_PRO_BP1 get null.
     */
    public String getModelNumber() {
        switch (this) {
            case BEACON_B1:
                return "Model B1";
            case GATEWAY_DCMNG1:
                return "Model G1";
            case ALERT_BUTTON_SEAB1:
                return "Model SEAB1";
            case ALERT_BUTTON_SEAC1:
                return "Model SEAC1";
        }

        return null;
    }

    /**
     * Null for a null context, ASSET_AB1 and BEACON_PRO_BP1; each user tag model has its own
     * image.
     */
    public Drawable getDrawable(Context context) {
        if (context == null) return null;

        switch (this) {
            case USER_TAG_UTB1:
                return context.getResources().getDrawable(R.drawable.utb1);
            case USER_TAG_UTB2:
                return context.getResources().getDrawable(R.drawable.utb2);
            case BEACON_B1:
                return context.getResources().getDrawable(R.drawable.beacon_large);
            case GATEWAY_DCMNG1:
                return context.getResources().getDrawable(R.drawable.gateway);
            case ALERT_BUTTON_SEAB1:
                return context.getResources().getDrawable(R.drawable.alert_button);
            case ALERT_BUTTON_SEAC1:
                return context.getResources().getDrawable(R.drawable.alert_card);
        }

        return null;
    }

    /**
     * Builds a new list on each call, with SEAB1 before SEAC1.
     */
    public static List<TitanDeviceModel> getAlertButtonModels() {
        return new ArrayList<TitanDeviceModel>() {{
            add(TitanDeviceModel.ALERT_BUTTON_SEAB1);
            add(TitanDeviceModel.ALERT_BUTTON_SEAC1);
        }};
    }

    /**
     * Matches user tag names without regard to case: "utb2" gives USER_TAG_UTB2, while blank text,
     * other names such as "B1" and padded text such as " UTB1 " give null.
     */
    public static TitanDeviceModel parseModel(String query) {
        if (StringUtils.isBlank(query)) {
            return null;
        }

        String upperQuery = query.toUpperCase();
        switch (upperQuery) {
            case "UTB1":
                return USER_TAG_UTB1;
            case "UTB2":
                return USER_TAG_UTB2;
            default:
                return null;
        }
    }
}
