/*
 * Relationship states, matched from status strings by exact constant name.
 */
package swipe.android.titanHst.model;

import java.io.Serializable;

public enum TitanRelationshipStatus implements Serializable {
    PENDING,
    ACCEPTED,
    BLOCKED
}
