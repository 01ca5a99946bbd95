/*
 * Callback that receives the alert which has just ended.
 */
package swipe.android.titanHst.fragments.alerts;

import swipe.android.titanHst.model.alerts.TitanAlert;

public interface AlertEndListener {
    void alertEnded(TitanAlert alert);
}
