/*
 * Picks the notification handler that matches the type of a tab's initial fragment, checking
 * alerts first, then inbox, then SOS.
 */
package swipe.android.titanHst.fragments.base.pushnotifications;

import swipe.android.titanHst.fragments.InboxFragment;
import swipe.android.titanHst.fragments.TabContainerFragment;
import swipe.android.titanHst.fragments.alerts.AlertsFragment;
import swipe.android.titanHst.fragments.alerts.SOSFragment;
import swipe.android.titanHst.fragments.base.BaseFragment;

public class TabContainerHandlerFactory {

	public static TabContainerHandler getHandler (TabContainerFragment tabContainerFragment) {
		final BaseFragment initialFragment = tabContainerFragment.getInitialFragment();
		if (initialFragment instanceof AlertsFragment)
			return new AlertsTabContainerHandler(tabContainerFragment);
		else if (initialFragment instanceof InboxFragment)
			return new InboxTabContainerHandler(tabContainerFragment);
		else if(initialFragment instanceof SOSFragment)
		    return new SOSTabContainerHandler(tabContainerFragment);

		// Any other initial fragment yields null, so callers must check for null before passing
		// notifications on. Each handler still repeats its own type check when it handles a
		// notification.
		return null;
	}
	
}
