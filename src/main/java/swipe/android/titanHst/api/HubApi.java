/*
 * Resolves endpoints against the hub base URL, which the emergency contact and user subclasses
 * use.
 */
package swipe.android.titanHst.api;

import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.utils.TitanUtils;

public class HubApi extends TitanApi {
	
	@Override
	public String urlWithEndpoint(String endpoint) {
		return TitanUtils.getHubUrl(TitanApplication.getContext()) + "/" + endpoint;
	}

}
