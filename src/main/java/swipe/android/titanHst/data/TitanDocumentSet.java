/*
 * Groups the documents of one org unit and converts that group to and from JSON under the keys
 * orgUnitId and files. The JSON constructor resolves the org unit through the user, and toJSON
 * writes the same shape back.
 */
package swipe.android.titanHst.data;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.model.TitanDocument;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.user.TitanUser;

public class TitanDocumentSet {
  public final TitanOrgUnit orgUnit;
  public final List<TitanDocument> documents;

  public TitanDocumentSet(TitanOrgUnit orgUnit, List<TitanDocument> documents) {
    this.orgUnit = orgUnit;
    this.documents = documents;
  }

  /**
   * Errors are printed and swallowed. An unknown org unit leaves orgUnit null with no documents. A
   * bad file entry ends the loop but keeps the documents parsed before it.
   */
  public TitanDocumentSet(TitanUser user, JSONObject json) {
    List<TitanDocument> documents = new ArrayList<>();
    TitanOrgUnit orgUnit = null;

    try {
      orgUnit = user.getOrgUnit(json.getString("orgUnitId"));

      if (orgUnit == null) {
        throw new TitanObjectCreationException(TitanDocumentSet.class);
      }

      JSONArray docArray = json.getJSONArray("files");

      for (int i = 0; i < docArray.length(); i++) {
        JSONObject docJson = docArray.getJSONObject(i);
        documents.add(new TitanDocument(orgUnit, docJson));
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    this.orgUnit = orgUnit;
    this.documents = documents;
  }

  /**
   * A null or empty id returns null without scanning; otherwise returns the first document with an
   * equal id.
   */
  public TitanDocument getDocumentById(String id) {
    if (StringUtils.isEmpty(id)) {
      return null;
    }

    for (TitanDocument d : documents) {
      if (id.equals(d.id)) {
        return d;
      }
    }

    return null;
  }

  /**
   * Returns null if building the JSON throws.
   */
  public JSONObject toJSON() {
    try {
      JSONObject json = new JSONObject();
      json.put("orgUnitId", orgUnit.id);

      JSONArray fileArray = new JSONArray();

      for (TitanDocument d : documents) {
        fileArray.put(d.toJSON());
      }

      json.put("files", fileArray);

      return json;
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return null;
  }
}
