/*
 * Contract for fragments that take a delivered push notification through one callback.
 */
package swipe.android.titanHst.fragments.base.pushnotifications;

import swipe.android.titanHst.model.TitanPushNotification;

public interface NotificationReceiverFragment{
	
	public void receivedPushNotification (TitanPushNotification notification);
	
}
