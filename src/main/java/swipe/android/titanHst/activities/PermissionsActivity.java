/*
 * Runs a permissions flow for the user passed in the intent. The first step is a GPS and push
 * notifications screen, and a second, critical-notification prompt follows only on devices where
 * TitanUtils reports that notification channels can override Do Not Disturb. Each step is a
 * fragment added to frame_container with this activity as its listener, and the listener callbacks
 * decide whether to move on or finish. All fragments are removed before each step, so only one
 * step sits in the container, and skipping finishes the activity.
 */
package swipe.android.titanHst.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.Iterator;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.fragments.CriticalNotificationPromptPermissionsFragment;
import swipe.android.titanHst.fragments.GpsAndPushNotificationsPermissionsFragment;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanUtils;

public class PermissionsActivity extends AppCompatActivity
        implements GpsAndPushNotificationsPermissionsFragment.GpsAndPushNotificationsPermissionsFragmentListener,
        CriticalNotificationPromptPermissionsFragment.CriticalNotificationPromptPermissionsFragmentListener {
    public static final String USER_ARGUMENT = "USER";

    private TitanUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getSerializableExtra returns null when the extra is absent, and that value is passed
        // unchanged to both fragments.
        user = (TitanUser) getIntent().getSerializableExtra(USER_ARGUMENT);
        setup();
        goToGpsAndPushNotificationPermissions();
    }

    @Override protected void onPause() {
        super.onPause();
        TitanUtils.saveLastActivityTime(this);
    }

    private void setup() {
        setContentView(R.layout.activity_permissions);
        getSupportActionBar().hide();
        // After recreation the fragment manager restores earlier fragments, and onCreate always
        // adds a new first step, so clearing here keeps an old step from staying under the new
        // one.
        removeAllFragments();
    }

    private void goToGpsAndPushNotificationPermissions() {
        GpsAndPushNotificationsPermissionsFragment fragment =
                GpsAndPushNotificationsPermissionsFragment.newInstance(user, this);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.frame_container, fragment)
                .commit();
        // Running the transaction at once attaches the fragment before onCreate returns.
        getSupportFragmentManager().executePendingTransactions();
    }

    private void goToCriticalNotificationPromptPermissions() {
        CriticalNotificationPromptPermissionsFragment fragment =
                CriticalNotificationPromptPermissionsFragment.newInstance(user, this);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.frame_container, fragment)
                .commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override public void finishedGpsAndPushNotificationPermissions() {
        // On devices without the Do Not Disturb override, the flow ends after the first step.
        if (TitanUtils.doesDeviceSupportNotificationChannelOverrideDnD()) {
            removeAllFragments();
            goToCriticalNotificationPromptPermissions();
        } else {
            finish();
        }
    }

    private void removeAllFragments() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments.size() > 0) {
            Iterator<Fragment> fragmentIterator = fragments.iterator();
            while (fragmentIterator.hasNext()) {
                Fragment fragment = fragmentIterator.next();
                // Each removal is only committed here and runs at the executePendingTransactions
                // call below, so the list being iterated does not change during the loop.
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public void finishedCriticalNotificationPromptPermissions() {
        finish();
    }

    @Override
    public void skipClicked() {
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the result unchanged to the superclass; the activity adds no handling of its
        // own.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
