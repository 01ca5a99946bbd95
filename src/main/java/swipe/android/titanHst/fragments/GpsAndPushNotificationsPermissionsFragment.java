/*
 * Explains location permission, asks for it when the user taps the got it button, and tells the
 * listener once the flow ends or is skipped. On Android 10 and later fine location is requested
 * first and background location second, each in its own request; older versions need only the fine
 * location request. The request code routes each result: code 1 leads to the background request,
 * code 2 ends the flow. The user and listener arrive in the arguments as Serializable values.
 */
package swipe.android.titanHst.fragments;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.io.Serializable;

import swipe.android.titanHst.R;
import swipe.android.titanHst.data.ApplicationPermissionsManager;
import swipe.android.titanHst.model.user.TitanUser;

public class GpsAndPushNotificationsPermissionsFragment extends Fragment {

    private static final String USER_ARGUMENT = "USER_ARGUMENT";
    private static final String LISTENER_ARGUMENT = "LISTENER_ARGUMENT";

    private TitanUser user;
    private GpsAndPushNotificationsPermissionsFragmentListener listener;

    /**
     * The result of the foreground request on Android 10 and later leads to the background
     * request.
     */
    private final int LOCATION_REQUEST_CODE = 1;
    /**
     * Any result with this code ends the flow, including the fine location request on older
     * versions.
     */
    private final int BACKGROUND_LOCATION_REQUEST_CODE = 2;

    // Required empty public constructor
    public GpsAndPushNotificationsPermissionsFragment() {}

    public static GpsAndPushNotificationsPermissionsFragment newInstance(TitanUser user, GpsAndPushNotificationsPermissionsFragmentListener listener) {
        GpsAndPushNotificationsPermissionsFragment permissionsFragment = new GpsAndPushNotificationsPermissionsFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(USER_ARGUMENT, user);
        // Possible because the listener interface extends Serializable.
        arguments.putSerializable(LISTENER_ARGUMENT, listener);
        permissionsFragment.setArguments(arguments);
        return permissionsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            user = (TitanUser) getArguments().getSerializable(USER_ARGUMENT);
            listener = (GpsAndPushNotificationsPermissionsFragmentListener) getArguments().getSerializable(LISTENER_ARGUMENT);
            // Removing them after reading means a recreated fragment finds no user or listener in
            // its arguments, so listener stays null and the buttons then notify no one.
            getArguments().remove(USER_ARGUMENT);
            getArguments().remove(LISTENER_ARGUMENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_permissions_gps_and_push_notifications, container, false);

        rootView.findViewById(R.id.got_it_button).setOnClickListener(clickedView -> {
            // Checked on each tap, so a permission granted in the meantime moves the flow on to
            // the next step.
            boolean hasGivenLocationForegroundPermission = ApplicationPermissionsManager.permissionsGranted(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android 10 or higher, we need to also request background access
                boolean hasGivenLocationBackgroundPermission = ApplicationPermissionsManager.permissionsGranted(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                if (!hasGivenLocationForegroundPermission) {
                    // Request foreground location permission first
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
                } else if (!hasGivenLocationBackgroundPermission) {
                    // Request background location permission
                    requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, BACKGROUND_LOCATION_REQUEST_CODE);
                } else { // Both foreground and background permissions given, so we're done
                    if (listener != null) {
                        listener.finishedGpsAndPushNotificationPermissions();
                    }
                }
            } else { // Android 9 or lower, no need to request background location separately
                if (!hasGivenLocationForegroundPermission) {
                    // Uses the background code so the result goes straight to finishing, as these
                    // versions have no second step.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, BACKGROUND_LOCATION_REQUEST_CODE);
                } else {
                    if (listener != null) {
                        listener.finishedGpsAndPushNotificationPermissions();
                    }
                }
            }
        });

        rootView.findViewById(R.id.skip_button).setOnClickListener(clickedView -> {
            // Skipping ends the flow without asking for anything.
            if(listener != null) { listener.finishedGpsAndPushNotificationPermissions(); }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        user = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Asks for background location after the foreground answer, whatever the user chose for
        // foreground.
        if(requestCode == LOCATION_REQUEST_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, BACKGROUND_LOCATION_REQUEST_CODE);
        }
        else if (requestCode == BACKGROUND_LOCATION_REQUEST_CODE) {
            // End of either path; the grant results are not inspected, so a denial also ends the
            // flow.
            if (listener != null) {
                listener.finishedGpsAndPushNotificationPermissions();
            }
        }

    }

    /**
     * Serializable so an instance can be stored in the fragment arguments.
     */
    public interface GpsAndPushNotificationsPermissionsFragmentListener extends Serializable {
        void finishedGpsAndPushNotificationPermissions();
    }
}
