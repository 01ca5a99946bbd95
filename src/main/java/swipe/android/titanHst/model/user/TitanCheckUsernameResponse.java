/*
 * Reads the list of single sign-on configurations from a username-check JSON response, building
 * one TitanSSO per array element.
 */
package swipe.android.titanHst.model.user;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;

public class TitanCheckUsernameResponse {
    private List<TitanSSO> ssoConfigurations = new ArrayList<>();

    public TitanCheckUsernameResponse(JSONObject jsonObject) {
        try {
            // A missing or non-array ssoConfigurations leaves the list empty rather than failing.
            JSONArray ssoConfigurationsArray = jsonObject.optJSONArray("ssoConfigurations");
            if (ssoConfigurationsArray != null) {
                for (int i = 0; i < ssoConfigurationsArray.length(); i++) {
                    JSONObject ssoObject = ssoConfigurationsArray.getJSONObject(i);
                    ssoConfigurations.add(new TitanSSO(ssoObject));
                }
            }
        } catch (Exception e) {
            // Any element that is not an object, or any TitanSSO that fails, aborts the whole
            // response, so no partial list is kept.
            throw new TitanObjectCreationException(TitanCheckUsernameResponse.class, e.getMessage());
        }
    }

    public List<TitanSSO> getSsoConfigurations() {
        return ssoConfigurations;
    }
}
