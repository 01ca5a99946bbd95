/*
 * Reacts to a push notification inside a tab whose initial fragment is an AlertsFragment. Alert
 * start and end notifications return the tab to its root. Alert messages also ask the alerts
 * fragment to open the alert named by the notification's subType. Any other type, or any other
 * initial fragment, leaves the tab unchanged.
 */
package swipe.android.titanHst.fragments.base.pushnotifications;

import swipe.android.titanHst.fragments.TabContainerFragment;
import swipe.android.titanHst.fragments.alerts.AlertsFragment;
import swipe.android.titanHst.model.TitanPushNotification;

public class AlertsTabContainerHandler extends TabContainerHandler {

	public AlertsTabContainerHandler(TabContainerFragment tabContainerFragment) {
		super(tabContainerFragment);
	}

	@Override
	public void handlePushNotification(TitanPushNotification notification) {
		
		//If the tab container fragment's initial fragment is not an Alert Fragment we do nothing
		if (!(getTabContainerFragment().getInitialFragment() instanceof AlertsFragment))
			return;
		
		final AlertsFragment alertsFragment = (AlertsFragment) getTabContainerFragment().getInitialFragment();
		switch (notification.type) {
		case ALERT_START:
			getTabContainerFragment().goBackToRoot();
			break;

		case ALERT_END:
			getTabContainerFragment().goBackToRoot();
			break;

		case ALERT_MESSAGE:
			getTabContainerFragment().goBackToRoot();
			alertsFragment.goToAlert(notification.subType);
			break;

		default:
			break;
		}

	}

}
