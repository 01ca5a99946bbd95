package swipe.android.titanHst.model;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import swipe.android.titanHst.model.user.TitanUser;

/**
 * Data class to represent an org unit's lockdown, limited to
 * the roles in the roles list.
 */
public class TitanLockdown implements Serializable {
    public final Set<TitanRole> roles;
    public final TitanOrgUnit orgUnit;

    /**
     * Creates a new titan lockdown.
     * @param orgUnit the org unit to lock down
     * @param roles the set of roles to lock down to
     */
    public TitanLockdown(TitanOrgUnit orgUnit, Set<TitanRole> roles) {
        this.roles = roles;
        this.orgUnit = orgUnit;
    }

    /**
     * Identity is the org unit id alone. Two lockdowns of one unit with different roles are equal,
     * so a set keeps only one of them. A null orgUnit throws here.
     */
    @Override
    public int hashCode() {
        return this.orgUnit.id.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TitanLockdown)) {
            return false;
        }
        return this.orgUnit.id.equals(((TitanLockdown) o).orgUnit.id);
    }

    /**
     * Tests if this lockdown is activated for the given user
     * @return true if the user has a membership in the orgUnit with any of the roles for the lockdown
     */
    public boolean isActiveForUser(TitanUser user) {
        // A null or empty membership list gives false. Matching relies on TitanRole's equals
        // through roles.contains.
        List<TitanMembership> memberships = user.getMemberships(this.orgUnit);
        if (memberships != null) {
            for (TitanMembership membership : memberships) {
                if (roles.contains(membership.role)) {
                    return true;
                }
            }
        }
        return false;

    }
}
