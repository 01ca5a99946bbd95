/*
 * Groups models into device categories and returns each category's models as a new set, the
 * reverse of TitanDeviceModel.getCategory.
 */
package swipe.android.titanHst.fragments.hardware;

import java.util.HashSet;
import java.util.Set;

public enum TitanDeviceType {
    BEACON,
    GATEWAY,
    ASSET_TAG,
    USER_TAG,
    ALERT_BUTTON;

    /**
     * A new set is built on each call, so callers can change it without affecting later calls.
     * BEACON_PRO_BP1 appears in no category's set, and every current constant has a case, so the
     * empty set at the end is only a fallback.
     */
    public Set<TitanDeviceModel> getModels() {
        switch (this) {
            case BEACON: {
                return new HashSet<TitanDeviceModel>() {{
                    add(TitanDeviceModel.BEACON_B1);
                }};
            }

            case GATEWAY: {
                return new HashSet<TitanDeviceModel>() {{
                    add(TitanDeviceModel.GATEWAY_DCMNG1);
                }};
            }

            case ASSET_TAG: {
                return new HashSet<TitanDeviceModel>() {{
                    add(TitanDeviceModel.ASSET_AB1);
                }};
            }

            case USER_TAG: {
                return new HashSet<TitanDeviceModel>() {{
                    add(TitanDeviceModel.USER_TAG_UTB1);
                    add(TitanDeviceModel.USER_TAG_UTB2);
                }};
            }

            case ALERT_BUTTON: {
                return new HashSet<TitanDeviceModel>() {{
                    add(TitanDeviceModel.ALERT_BUTTON_SEAB1);
                    add(TitanDeviceModel.ALERT_BUTTON_SEAC1);
                }};
            }
        }

        return new HashSet<>();
    }
}
