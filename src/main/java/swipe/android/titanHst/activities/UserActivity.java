/*
 * Contract for activities that can supply the current user.
 */
package swipe.android.titanHst.activities;

import swipe.android.titanHst.model.user.TitanUser;

public interface UserActivity {
    TitanUser getCurrentUser();
}
