package swipe.android.titanHst.fragments.alerts;

import swipe.android.titanHst.model.alerts.TitanAlert;

/**
 * An interface for checking if an alert is still active and refreshing it.
 */
public interface ActiveAlertChecker {

    public interface AlertCheckCompletion {
        public void alertUpdated(TitanAlert alert);
    }

    public abstract boolean alertStillActive(TitanAlert alert);

    /**
     * The refreshed alert arrives through the completion handler rather than as a return value.
     */
    public void refreshAlert(TitanAlert alert, AlertCheckCompletion completionHandler);
}
