/*
 * Wraps the device endpoints of the IoT service: beacons, assets and asset categories, user tags,
 * gateways and alert buttons. Each public method builds a URL from the base returned by
 * urlWithEndpoint, optionally builds a nested JSON body, and hands both to makeJsonRequest from
 * the parent class. The result always comes back through the caller's TitanResponseListener: true
 * with the response on success, false with extractErrorResponse's output on a network error. The
 * paged list methods share one pattern: a null page answers false at once, and a non-empty org
 * unit set is added as one comma-separated query value. Beacon and gateway edits share
 * editDeviceConfiguration and differ only in the path segment.
 */
package swipe.android.titanHst.api;

import android.net.Uri;

import com.android.volley.Request.Method;
import com.google.android.gms.common.util.CollectionUtils;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.model.TitanLocation;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.hardware.TitanNewDeviceConfiguration;
import swipe.android.titanHst.model.hardware.TitanUpdatedAssetTag;
import swipe.android.titanHst.utils.TitanUtils;

/**
 * The only state held is the constant tag; every call builds its own URL and body, so instances
 * keep nothing between requests.
 */
public class DevicesApi extends TitanApi {
	private static final String TAG = "DevicesApi";
	@Override
	public String urlWithEndpoint(String endpoint) {
		// Every endpoint in this class is resolved against the IoT base URL rather than the hub
		// URL, e.g. "v1/beacons/42" becomes base + "/v1/beacons/42".
		return TitanUtils.getIOTUrl(TitanApplication.getContext()) + "/" + endpoint;
	}
	public void getBeacon(String beaconId, final TitanResponseListener listener)
	{
		// The id is concatenated without encoding, so it must already be safe for a URL path.
		String url = urlWithEndpoint("v1/beacons/"+beaconId);
		makeJsonRequest(Method.GET, url, null,
				response -> listener.responseCompleted(true, response),
				error -> listener.responseCompleted(false, extractErrorResponse(error)));
	}
	/**
	 * Lists one page of beacons for an account, optionally narrowed to a set of org units; size
	 * and page go straight into the query string.
	 */
	public void getBeacons(String accountId, int size, Integer page, Set<TitanOrgUnit> orgUnits, final TitanResponseListener listener)
	{
		// A null page is treated as "no page to load": the listener gets false with a null
		// response and no request is sent.
		if (page == null) {
			listener.responseCompleted(false, null);
			return;
		}
		// accountId is appended unencoded, so it must contain no reserved URL characters.
		String url = urlWithEndpoint("v1/beacons?accountId="+accountId+"&size="+size+"&page="+page);
		// CollectionUtils.isEmpty is true for both null and empty sets, so in either case the
		// orgUnits parameter is left off entirely.
		if(!CollectionUtils.isEmpty(orgUnits)) {
			url += "&orgUnits=";
			for(TitanOrgUnit ou: orgUnits){
				url += ou.id + ",";
			}
			// Each id is followed by a comma inside the loop, so the last one is stripped here;
			// ids "a" and "b" give "&orgUnits=a,b". The order follows the set's iteration order.
			url = StringUtils.removeEnd(url, ",");
		}
		makeJsonRequest(Method.GET, url, null,
				response -> listener.responseCompleted(true, response),
				error -> listener.responseCompleted(false, extractErrorResponse(error)));
	}

	public void getBeaconsByName(String accountId, int size, int currentPage, String name, final TitanResponseListener listener){
		// The name is encoded with Uri.encode and wrapped in literal percent signs sent as %25, so
		// "Lab 1" becomes "&name=%25Lab%201%25". Only accountId and name reach the query.
		String url = urlWithEndpoint("v1/beacons?accountId="+accountId+"&name=%25"+Uri.encode(name)+"%25");
		makeJsonRequest(Method.GET, url, null,
				response -> listener.responseCompleted(true, response),
				error -> listener.responseCompleted(false, extractErrorResponse(error)));
	}

	public void editBeaconConfiguration(String beaconId, TitanNewDeviceConfiguration configuration, final TitanResponseListener listener)
	{
		// Beacons and gateways share the same body shape; only the "beacons" path segment differs.
		editDeviceConfiguration(beaconId, "beacons", configuration, listener);
	}
	public void getAssets(String accountId, int size, Integer page, Set<TitanOrgUnit> orgUnits, final TitanResponseListener listener)
	{
		// Same null-page shortcut as the other list calls: the listener gets false and null, and
		// nothing is sent.
		if (page == null) {
			listener.responseCompleted(false, null);
			return;
		}
		String url = urlWithEndpoint("v1/assets?accountId="+accountId+"&size="+size+"&page="+page);
		if(!CollectionUtils.isEmpty(orgUnits)) {
			url += "&orgUnits=";
			for(TitanOrgUnit ou: orgUnits){
				url += ou.id + ",";
			}
			url = StringUtils.removeEnd(url, ",");
		}
		makeJsonRequest(Method.GET, url, null,
				response -> listener.responseCompleted(true, response),
				error -> listener.responseCompleted(false, extractErrorResponse(error)));

	}

	public void getAssetsByName(String accountId, int size, int currentPage, String name, final TitanResponseListener listener){
		// Unlike the beacon and gateway name searches, assets are filtered with the "search"
		// parameter, with the same %25 wrapping around the encoded text.
		String url = urlWithEndpoint("v1/assets?accountId="+accountId+"&search=%25"+Uri.encode(name)+"%25");
		makeJsonRequest(Method.GET, url, null,
				response -> listener.responseCompleted(true, response),
				error -> listener.responseCompleted(false, extractErrorResponse(error)));
	}
	public void editAssetConfiguration(String assetId, TitanUpdatedAssetTag tag, final TitanResponseListener listener)
	{
		// Sends a PATCH to v1/assets/{id} whose body is {"asset": {...}}, and includes only the
		// fields the tag actually carries.
		String url = urlWithEndpoint("v1/assets/"+assetId);
		JSONObject parameters = new JSONObject();
		try {
			JSONObject asset = new JSONObject();
			// A non-null name is sent even when empty, so an empty string can be set.
			if (tag.getName() != null)
				asset.put("name", tag.getName());
			// Blank descriptions (null, empty or whitespace) are left out rather than sent.
			if (!StringUtils.isBlank(tag.getDescription()))
				asset.put("description", tag.getDescription());
			// mediaId is always present: either the new id or an explicit JSON null, never an
			// absent key.
			if (tag.getNewMediaId() != null)
				asset.put("mediaId", tag.getNewMediaId());
			else
				asset.put("mediaId",  JSONObject.NULL);
			// Only the category's name is sent, not the whole category object.
			if (tag.getCategory() != null)
				asset.put("category", tag.getCategory().name);
			if (!StringUtils.isBlank(tag.getOrgUnitId()))
				asset.put("orgUnit", tag.getOrgUnitId());
			parameters.put("asset", asset);
		}catch (Exception e)
		{
			// If building the body throws, the trace is printed and the PATCH below still goes out
			// with whatever had been added to the body so far.
			e.printStackTrace();
		}
		makeJsonRequest(Method.PATCH, url, parameters,
				response -> listener.responseCompleted(true, response),
				error -> listener.responseCompleted(false, extractErrorResponse(error)));

	}

	public void getAsset(String assetId, final TitanResponseListener listener)
	{
		String url = urlWithEndpoint("v1/assets/"+assetId);
		makeJsonRequest(Method.GET, url, null,
				response -> listener.responseCompleted(true, response),
				error -> listener.responseCompleted(false, extractErrorResponse(error)));
	}

	public void getAssetCategories(String accountId, final TitanResponseListener listener)
	{
		// Categories are looked up per account through a query parameter, not a path segment.
		String url = urlWithEndpoint("v1/assets/categories?accountId="+accountId);
		makeJsonRequest(Method.GET, url, null,
				response -> listener.responseCompleted(true, response),
				error -> listener.responseCompleted(false, extractErrorResponse(error)));
	}

	public void addAssetCategory(String accountId, String categoryName, final TitanResponseListener listener)
	{
		// Creates a category with a POST body of the form {"category": {"accountId": ..., "name":
		// ...}}.
		String url = urlWithEndpoint("v1/assets/categories");
		JSONObject parameters = new JSONObject();
		JSONObject category = new JSONObject();
		try {
			category.put("accountId", accountId);
			category.put("name", categoryName);
			parameters.put("category", category);
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		makeJsonRequest(Method.POST, url, parameters,
				response -> listener.responseCompleted(true, response),
				error -> listener.responseCompleted(false, extractErrorResponse(error)));
	}

	public void getUserTags(String accountId, int size, Integer page, Set<TitanOrgUnit> orgUnits, final TitanResponseListener listener)
	{
		if (page == null) {
			listener.responseCompleted(false, null);
			return;
		}
		// Paged user tag list; same null-page shortcut and org unit filter as beacons and assets.
		String url = urlWithEndpoint("v1/usertags?accountId="+accountId+"&size="+size+"&page="+page);
		if(!CollectionUtils.isEmpty(orgUnits)) {
			url += "&orgUnits=";
			for(TitanOrgUnit ou: orgUnits){
				url += ou.id + ",";
			}
			url = StringUtils.removeEnd(url, ",");
		}
		makeJsonRequest(Method.GET, url, null,
				response -> listener.responseCompleted(true, response),
				error -> listener.responseCompleted(false, extractErrorResponse(error)));
	}

	public void getUserTagsByName(String accountId, int size, int currentPage , String name, final TitanResponseListener listener){
		// Uses the "search" parameter with %25 wrapping, like the asset search.
		String url = urlWithEndpoint("v1/usertags?accountId="+accountId+"&search=%25"+Uri.encode(name)+"%25");
		makeJsonRequest(Method.GET, url, null,
				response -> listener.responseCompleted(true, response),
				error -> listener.responseCompleted(false, extractErrorResponse(error)));
	}

	public void getUserTag(String tagId, final TitanResponseListener listener)
	{
		String url = urlWithEndpoint("v1/usertags/"+tagId);
		makeJsonRequest(Method.GET, url, null,
				response -> listener.responseCompleted(true, response),
				error -> listener.responseCompleted(false, extractErrorResponse(error)));
	}

	public void assignUserTag(String tagId, String orgUnitId, String userId, final TitanResponseListener listener)
	{
		// The assignment sub-resource takes a PUT with orgUnitId and userId; unassignUserTag sends
		// a DELETE to the same path with no body.
		String url = urlWithEndpoint("v1/usertags/"+tagId+"/assignment");
		JSONObject parameters = new JSONObject();
		try {
			JSONObject assignment = new JSONObject();
			assignment.put("orgUnitId", orgUnitId);
			assignment.put("userId", userId);
			parameters.put("assignment", assignment);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		makeJsonRequest(Method.PUT, url, parameters,
				response -> listener.responseCompleted(true, response),
				error -> listener.responseCompleted(false, extractErrorResponse(error)));
	}

	public void unassignUserTag(String tagId, final TitanResponseListener listener)
	{
		// The same path as assignUserTag, with DELETE and no body.
		String url = urlWithEndpoint("v1/usertags/"+tagId+"/assignment");
		makeJsonRequest(Method.DELETE, url, null,
				response -> listener.responseCompleted(true, response),
				error -> listener.responseCompleted(false, extractErrorResponse(error)));
	}

	public void getGateway(String gatewayId, final TitanResponseListener listener)
	{
		// Same single-item pattern as getBeacon, under the gateways path.
		String url = urlWithEndpoint("v1/gateways/"+gatewayId);
		makeJsonRequest(Method.GET, url, null,
				response -> listener.responseCompleted(true, response),
				error -> listener.responseCompleted(false, extractErrorResponse(error)));
	}

	public void getGateways(String accountId, int size, Integer page, Set<TitanOrgUnit> orgUnits, final TitanResponseListener listener)
	{
		if (page == null) {
			listener.responseCompleted(false, null);
			return;
		}
		// Same null-page shortcut and comma-joined orgUnits filter as the other paged lists.
		String url = urlWithEndpoint("v1/gateways?accountId="+accountId+"&size="+size+"&page="+page);
		if(!CollectionUtils.isEmpty(orgUnits)) {
			url += "&orgUnits=";
			for(TitanOrgUnit ou: orgUnits){
				url += ou.id + ",";
			}
			url = StringUtils.removeEnd(url, ",");
		}
		makeJsonRequest(Method.GET, url, null,
				response -> listener.responseCompleted(true, response),
				error -> listener.responseCompleted(false, extractErrorResponse(error)));
	}

	public void getGatewaysByName(String accountId, int size, int currentPage, String name, final TitanResponseListener listener){
		// Gateways use "name" like beacons, not "search" like assets and user tags.
		String url = urlWithEndpoint("v1/gateways?accountId="+accountId+"&name=%25"+Uri.encode(name)+"%25");
		makeJsonRequest(Method.GET, url, null,
				response -> listener.responseCompleted(true, response),
				error -> listener.responseCompleted(false, extractErrorResponse(error)));
	}

	public void editGatewayConfiguration(String gatewayId, TitanNewDeviceConfiguration configuration, final TitanResponseListener listener)
	{
		// Reuses editDeviceConfiguration with the "gateways" path segment.
		editDeviceConfiguration(gatewayId, "gateways", configuration, listener);
	}

	public void getMyAssignedUserTags(TitanResponseListener listener) {
		// The same path as getUserTags but with no query at all: no account, paging or org unit
		// filter is added.
		String url = urlWithEndpoint("v1/usertags");
		makeJsonRequest(Method.GET, url, null,
				response -> listener.responseCompleted(true, response),
				error -> listener.responseCompleted(false, extractErrorResponse(error)));
	}

	public void getMyAssignedAlertButtons(TitanResponseListener listener) {
		// Like getMyAssignedUserTags, this sends no query parameters.
		String url = urlWithEndpoint("v1/panicbuttons");
		makeJsonRequest(Method.GET, url, null,
				response -> listener.responseCompleted(true, response),
				error -> listener.responseCompleted(false, extractErrorResponse(error)));
	}

	
	public void getAlertButtons(String accountId, int size, Integer page, String search, Set<TitanOrgUnit> orgUnits, final TitanResponseListener listener)
	{
		if (page == null) {
			listener.responseCompleted(false, null);
			return;
		}
		// Paged alert button list with the same null-page shortcut and org unit filter as the
		// other lists.
		String url = urlWithEndpoint("v1/panicbuttons?accountId="+accountId+"&size="+size+"&page="+page);
		if(!CollectionUtils.isEmpty(orgUnits)) {
			url += "&orgUnits=";
			for(TitanOrgUnit ou: orgUnits){
				url += ou.id + ",";
			}
			url = StringUtils.removeEnd(url, ",");
		}
		// The search text is added after any orgUnits value and only when non-null and non-empty;
		// unlike the name searches it is encoded but not wrapped in %25.
		if (StringUtils.isNotEmpty(search)) {
			url = url+"&search="+Uri.encode(search);
		}
		makeJsonRequest(Method.GET, url, null,
				response -> listener.responseCompleted(true, response),
				error -> listener.responseCompleted(false, extractErrorResponse(error)));
	}

	public void registerAlertButton(String accountId, String serialNumber, String advertisingUrl, final TitanResponseListener listener)
	{
		// POSTs a registration body with accountId, serialNumber and advertisingUrl nested under
		// "registration".
		String url = urlWithEndpoint("v1/panicbuttons/registrations");
		JSONObject parameters = new JSONObject();
		try {
			JSONObject registration = new JSONObject();
			registration.put("accountId", accountId);
			registration.put("serialNumber", serialNumber);
			registration.put("advertisingUrl", advertisingUrl);
			parameters.put("registration", registration);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		makeJsonRequest(Method.POST, url, parameters,
				response -> listener.responseCompleted(true, response),
				error -> listener.responseCompleted(false, extractErrorResponse(error)));
	}

	public void assignAlertButton(String buttonId, String orgUnitId, String userId, final TitanResponseListener listener)
	{
		// Same assignment body and PUT as assignUserTag, under the panicbuttons path.
		String url = urlWithEndpoint("v1/panicbuttons/"+buttonId+"/assignment");
		JSONObject parameters = new JSONObject();
		try {
			JSONObject assignment = new JSONObject();
			assignment.put("orgUnitId", orgUnitId);
			assignment.put("userId", userId);
			parameters.put("assignment", assignment);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		makeJsonRequest(Method.PUT, url, parameters,
				response -> listener.responseCompleted(true, response),
				error -> listener.responseCompleted(false, extractErrorResponse(error)));
	}

	public void unassignAlertButton(String buttonId, final TitanResponseListener listener)
	{
		// Removes the assignment with a DELETE to the path assignAlertButton PUTs to.
		String url = urlWithEndpoint("v1/panicbuttons/"+buttonId+"/assignment");
		makeJsonRequest(Method.DELETE, url, null,
				response -> listener.responseCompleted(true, response),
				error -> listener.responseCompleted(false, extractErrorResponse(error)));
	}

	public void triggerAlertButton(String buttonId, TitanLocation loc, final TitanResponseListener listener)
	{
		// POSTs to the button's discovery path a body shaped {"discovery": {"location": {...}}}.
		String url = urlWithEndpoint("v1/panicbuttons/"+buttonId+"/discovery");
		JSONObject parameters = new JSONObject();
		try {
			JSONObject assignment = new JSONObject();
			JSONObject location = new JSONObject();
			// With no location the location object stays empty but is still sent, so the body is
			// {"discovery": {"location": {}}}.
			if(loc!=null){
				location.put("longitude", loc.longitude);
				location.put("latitude", loc.latitude);
				location.put("altitude", loc.altitude);
			}
			assignment.put("location", location);
			parameters.put("discovery", assignment);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		makeJsonRequest(Method.POST, url, parameters,
				response -> listener.responseCompleted(true, response),
				error -> listener.responseCompleted(false, extractErrorResponse(error)));
	}
	
	/**
	 * Shared PATCH for beacons and gateways; deviceType is the path segment, so ("7", "gateways")
	 * targets v1/gateways/7 with a body of {"configuration": {...}}.
	 */
	private void editDeviceConfiguration(String deviceId, String deviceType, TitanNewDeviceConfiguration configuration, final TitanResponseListener listener)
	{
		String url = urlWithEndpoint("v1/"+deviceType+"/"+deviceId);
		JSONObject parameters = new JSONObject();
		try {
			JSONObject deviceConfig = new JSONObject();
			if (configuration.getName() != null)
				deviceConfig.put("name", configuration.getName());
			// Notes, like name, are sent whenever non-null, including empty strings.
			if (configuration.getNotes() != null)
				deviceConfig.put("notes", configuration.getNotes());
			// As with assets, mediaId is always sent, and an explicit JSON null stands for no
			// media.
			if (configuration.getMediaId() != null)
				deviceConfig.put("mediaId", configuration.getMediaId());
			else
				deviceConfig.put("mediaId",  JSONObject.NULL);
			// The location is serialised by its own getJson, so its field layout lives in that
			// class.
			if (configuration.getLocation() != null)
				deviceConfig.put("location", configuration.getLocation().getJson());
			// A blank org unit id is left out rather than sent as empty.
			if (!StringUtils.isBlank(configuration.getOrgUnitId()))
				deviceConfig.put("orgUnit", configuration.getOrgUnitId());
			parameters.put("configuration", deviceConfig);
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		makeJsonRequest(Method.PATCH, url, parameters,
				response -> listener.responseCompleted(true, response),
				error -> listener.responseCompleted(false, extractErrorResponse(error)));

	}
}
