/*
 * Builds a medical provider from a JSON object by reading four required identity strings and
 * turning each entry of the memberships array into an inner membership object. Entries that fail
 * to parse are skipped one by one. A provider that ends up with no membership, or is missing any
 * top-level field or the array, is rejected with TitanObjectCreationException. Equality and
 * hashing rest on id alone.
 */
package swipe.android.titanHst.model.tmed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;

public class TitanMedicalProvider {

    public final String id;
    public final String email;
    public final String lastName;
    public final String firstName;

    public final ArrayList<TitanMedicalProviderMembership> memberships;

    public TitanMedicalProvider(JSONObject jsonObject) {

        try {
            // Parse basic JSON fields
            this.id = jsonObject.getString("id");
            this.email = jsonObject.getString("email");
            this.lastName = jsonObject.getString("lastName");
            this.firstName = jsonObject.getString("firstName");


            this.memberships = new ArrayList<>();
            JSONArray jsonMemberships = jsonObject.getJSONArray("memberships");

            for (int i = 0; i < jsonMemberships.length(); i++) {
                // A failed entry is dropped so that one malformed membership does not reject the
                // whole provider; for example, three entries where one lacks roleName give two
                // memberships.
                try {
                    this.memberships.add(new TitanMedicalProviderMembership(jsonMemberships.getJSONObject(i)));
                }
                catch (Exception e) {
                }
            }

            // This throw is caught by the outer catch just below, which raises the same exception
            // type again, so callers see one exception type for every failure.
            if(memberships.isEmpty()) {
                throw new TitanObjectCreationException(TitanMedicalProvider.class);
            }
        }
        catch (Exception e) {
            throw new TitanObjectCreationException(TitanMedicalProvider.class);
        }

    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    /**
     * Two providers with the same id compare equal even when their names or memberships differ,
     * which matches hashCode above.
     */
    @Override
    public boolean equals(Object object) {
        return object instanceof TitanMedicalProvider && this.id.equals(((TitanMedicalProvider) object).id);
    }

    /**
     * A non-static inner class, so each membership keeps a reference to the provider that created
     * it; all four fields are required strings, and any missing one throws.
     */
    public class TitanMedicalProviderMembership {
        public String role;
        public String orgUnit;
        public String roleName;
        public String orgUnitName;

        public TitanMedicalProviderMembership (JSONObject jsonObject) {
            try {
                this.role = jsonObject.getString("role");
                this.orgUnit = jsonObject.getString("orgUnit");
                this.roleName = jsonObject.getString("roleName");
                this.orgUnitName = jsonObject.getString("orgUnitName");
            }
            catch (Exception e) {
                throw new TitanObjectCreationException(TitanMedicalProviderMembership.class);
            }
        }
    }

}
