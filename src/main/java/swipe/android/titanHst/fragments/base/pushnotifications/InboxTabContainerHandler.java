/*
 * Routes a push notification within a tab whose initial fragment is an InboxFragment. Every
 * handled type first returns the tab to its root. Poll and population status notifications then
 * open the request identified by subType, and zone density notifications open the zone
 * notification. Broadcast and lockdown notifications only return to root, while any other type, or
 * any other initial fragment, changes nothing.
 */
package swipe.android.titanHst.fragments.base.pushnotifications;

import swipe.android.titanHst.fragments.InboxFragment;
import swipe.android.titanHst.fragments.TabContainerFragment;
import swipe.android.titanHst.model.TitanPushNotification;

public class InboxTabContainerHandler extends TabContainerHandler {

	public InboxTabContainerHandler(TabContainerFragment tabContainerFragment) {
		super(tabContainerFragment);
	}

	@Override
	public void handlePushNotification(TitanPushNotification notification) {
		//If the tab container fragment's initial fragment is not an Inbox Fragment we do nothing
		if (!(getTabContainerFragment().getInitialFragment() instanceof InboxFragment))
			return;
		
		final InboxFragment inboxFragment = (InboxFragment) getTabContainerFragment().getInitialFragment();
		switch (notification.type) {
		case BROADCAST:
			getTabContainerFragment().goBackToRoot();
			break;

		case POLL:
			getTabContainerFragment().goBackToRoot();
			inboxFragment.goToPollRequest(notification.subType);
			break;

		case POPULATION_STATUS:
			getTabContainerFragment().goBackToRoot();
			inboxFragment.goToStatusRequest(notification.subType);
			break;

		case LOCKDOWN:
			getTabContainerFragment().goBackToRoot();
			break;

		case ZONE_DENSITY:
			getTabContainerFragment().goBackToRoot();
			inboxFragment.goToZoneNotification();
			break;
		
		default:
			return;
		}
	}

}
