/*
 * An immutable link between a role and an org unit, under its membership id.
 */
package swipe.android.titanHst.model;

import java.io.Serializable;

public class TitanMembership implements Serializable {
    public final String id;
    public final TitanRole role;
    public final TitanOrgUnit orgUnit;

    public TitanMembership(String id, TitanRole role, TitanOrgUnit orgUnit) {
        this.id = id;
        this.role = role;
        this.orgUnit = orgUnit;
    }

}
