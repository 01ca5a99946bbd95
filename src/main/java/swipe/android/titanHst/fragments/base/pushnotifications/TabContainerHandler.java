package swipe.android.titanHst.fragments.base.pushnotifications;

import swipe.android.titanHst.fragments.TabContainerFragment;
import swipe.android.titanHst.model.TitanPushNotification;

/**
 * Base class for per-tab notification routing. Subclasses read the container's initial fragment on
 * every call rather than storing it.
 */
public abstract class TabContainerHandler {

	/**
	 * The Tab Container Fragment that is connected to this Handler.
	 */
	private TabContainerFragment tabContainerFragment;
	
	/**
	 * Default Constructor, sets the Tab Container Fragment.
	 * @param tabContainerFragment
	 * 		The Tab Container Fragment that is connected to this Handler
	 */
	public TabContainerHandler (TabContainerFragment tabContainerFragment) {
		// Stored as given, without a null check.
		this.tabContainerFragment = tabContainerFragment;
	}
	
	/**
	 * Method used to handle arrived push notifications
	 * @param notification
	 * 		The notification that arrived
	 */
	public abstract void handlePushNotification (TitanPushNotification notification);

	/**
	 * Getter for the connected Tab Container Fragment
	 * @return
	 * 		the connected Tab Container Fragment
	 */
	protected TabContainerFragment getTabContainerFragment() {
		return tabContainerFragment;
	}
	
	
}
