/*
 * Wraps the org unit file ("document") endpoints of the core service: listing, reading a file's
 * size, creating, renaming, changing roles, swapping media and deleting. Each call hands its
 * result to the caller's listener; failures in the array, size and V3 calls always report false
 * with a null response. Write calls build a JSON body first, and a JSONException reports false
 * without sending anything.
 */
package swipe.android.titanHst.api;

import com.android.volley.Request.Method;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.model.TitanCore;
import swipe.android.titanHst.model.TitanDocument;
import swipe.android.titanHst.model.TitanDocumentType;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanRole;

public class DocumentsApi extends CoreApi {

	/**
	 * The core object goes to CoreApi, which supplies the request helpers used below.
	 */
	public DocumentsApi(TitanCore core) {
		super(core);
	}

	public void getDocuments(TitanOrgUnit orgUnit, TitanArrayResponseListener listener)
	{
		String url = urlWithEndpoint("orgunits/"+orgUnit.id+"/files");

		// Errors report only false with a null response; no error body is extracted.
		makeJsonArrayRequest(Method.GET, url,
				response -> listener.responseCompleted(true, response),
				error -> listener.responseCompleted(false, null));

	}

	public void getDocumentFileSize(TitanDocument document, final TitanResponseListener listener) {
		// The size request targets the document's own url rather than an API endpoint.
		makeFileSizeRequest(document.url, response -> listener.responseCompleted(true, response),
				error -> listener.responseCompleted(false, null));
	}

	public void getAllDocuments(final TitanResponseListener listener)
	{
		// A successful V3 response is unwrapped to its "files" object; optJSONObject yields null
		// when that key is missing, so the listener can get true with null.
		makeV3Request(Method.GET, "orgunits/files", null, (success, response) -> {
			if(success)
				listener.responseCompleted(true, response.optJSONObject("files"));
			else
				listener.responseCompleted(false, null);
		});
	}

	public void createDocument(String mediaId, TitanDocumentType fileType, String fileName, TitanOrgUnit orgUnit, List<TitanRole> roles, final TitanResponseListener listener)
	{
		JSONObject param = new JSONObject();
		String path = "orgunits/"+orgUnit.id+"/files";
		try {
			param.put("mediaId", mediaId);
			param.put("name",fileName);
			param.put("fileType", fileType.toString());

			// A null list and an empty list differ: an empty list sends "roles": [], while null
			// goes through put with a null value, which removes the key in Android's org.json, so
			// no roles field is sent.
			if (roles != null) {
				JSONArray jsonRoles = new JSONArray();

				for (int i = 0; i < roles.size(); ++i) {
					// Only role ids go into the array, in list order.
					jsonRoles.put(i, roles.get(i).id);
				}

				param.put("roles", jsonRoles);

			} else {
				param.put("roles", null);
			}
		}catch (JSONException e)
		{
			listener.responseCompleted(false, null);
			return;
		}
		makeV1Request(Method.POST, path, param, listener);
	}

	public void replaceSiteFileMedia(String mediaId, TitanDocument siteFile, final TitanResponseListener listener)
	{
		JSONObject param = new JSONObject();
		JSONObject fileObj = new JSONObject();
		// The file is addressed by its own id alone, without the org unit, unlike deleteDocument.
		String path = "orgunits/files/"+siteFile.id;
		try {
			fileObj.put("mediaId", mediaId);
			param.put("orgUnitFile", fileObj);
		}catch (JSONException e)
		{
			listener.responseCompleted(false, null);
			return;
		}
		makeV1Request(Method.PATCH, path, param, listener);
	}

	/**
	 * roles must not be null here, since its size is read directly; an empty list sends an empty
	 * roles array.
	 */
	public void updateDocument(TitanDocument siteFile, String fileName, List<TitanRole> roles, final TitanResponseListener listener)
	{
		JSONObject param = new JSONObject();
		JSONObject fileObj = new JSONObject();
		String path = "orgunits/files/"+siteFile.id;
		try {
			fileObj.put("name", fileName);

			JSONArray jsonRoles = new JSONArray();

			for (int i = 0; i < roles.size(); ++i)
			{
				jsonRoles.put(i, roles.get(i).id);
			}

			fileObj.put("roles", jsonRoles);
			param.put("orgUnitFile", fileObj);
		}catch (JSONException e)
		{
			listener.responseCompleted(false, null);
			return;
		}
		makeV1Request(Method.PATCH, path, param, listener);
	}

	public void deleteDocument(TitanDocument document, final TitanResponseListener listener){
		// Deletion needs both the owning org unit's id and the file id, so document.orgUnit must
		// be set.
		String path = "orgunits/"+document.orgUnit.id + "/files/"+document.id;
		makeV1Request(Method.DELETE, path, null, listener);
	}
}
