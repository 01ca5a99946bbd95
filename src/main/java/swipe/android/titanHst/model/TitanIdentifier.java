/*
 * Pairs an id with a name, read from JSON, given directly, or copied from roles.
 */
package swipe.android.titanHst.model;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;

/**
 * A lightweight identity object holding only
 * an id and a name, e.g. of a role.
 */
public class TitanIdentifier {
    public final String id;
    public final String name;

    public TitanIdentifier(JSONObject jsonIdentifier) {
        try {
            // Both keys are required; a missing one raises TitanObjectCreationException.
            id = jsonIdentifier.getString("id");
            name = jsonIdentifier.getString("name");
        } catch (JSONException e) {
            throw new TitanObjectCreationException(TitanRole.class);
        }
    }

    public TitanIdentifier(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * A null set gives an empty set, and null roles are skipped. equals and hashCode are not
     * overridden, so two roles with the same id still give two entries.
     */
    public static Set<TitanIdentifier> convertRolesListToIdentifiers(Set<TitanRole> roles) {
        final Set<TitanIdentifier> identifiers = new HashSet<>();
        if (roles == null) {
            return identifiers;
        }
        for (final TitanRole role : roles) {
            if (role == null) {
                continue;
            }
            identifiers.add(new TitanIdentifier(role.id, role.name));
        }
        return identifiers;
    }
}
