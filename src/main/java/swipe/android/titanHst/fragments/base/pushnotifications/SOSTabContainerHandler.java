/*
 * Handles push notifications for a tab whose initial fragment is an SOSFragment, acting only on an
 * alert that its active alert fragment already holds.
 */
package swipe.android.titanHst.fragments.base.pushnotifications;

import swipe.android.titanHst.fragments.TabContainerFragment;
import swipe.android.titanHst.fragments.alerts.ActiveAlertFragment;
import swipe.android.titanHst.fragments.alerts.SOSFragment;
import swipe.android.titanHst.model.TitanPushNotification;
import swipe.android.titanHst.model.alerts.TitanAlert;

public class SOSTabContainerHandler extends TabContainerHandler {

	public SOSTabContainerHandler(TabContainerFragment tabContainerFragment) {
		super(tabContainerFragment);
	}

	@Override
	public void handlePushNotification (TitanPushNotification notification) {
		//If the tab container fragment's initial fragment is not an SOS Fragment we do nothing
		if (!(getTabContainerFragment().getInitialFragment() instanceof SOSFragment))
			return;
		
		final SOSFragment sosFragment = (SOSFragment) getTabContainerFragment().getInitialFragment();
		
		final ActiveAlertFragment activeAlertFragment = sosFragment.getActiveAlertFragment();
		// Without an active alert fragment there is no alert to look the notification up in, so
		// the notification is dropped.
		if (activeAlertFragment == null)
			return;
		
		final TitanAlert alert = activeAlertFragment.getAlertById(notification.subType);
		if (alert == null)
			return;
		
		// The tab is not sent back to its root here. Messages open the alert's chat, and end
		// notifications tell the SOS fragment that the alert ended.
		switch (notification.type) {
		case ALERT_MESSAGE:
			activeAlertFragment.goToChat(alert);
			break;
			
		case ALERT_END:
			sosFragment.alertEnded(alert);
			break;
		default:
			break;
		}
	}
	
}
