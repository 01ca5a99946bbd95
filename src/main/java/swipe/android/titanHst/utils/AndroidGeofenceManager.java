package swipe.android.titanHst.utils;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.model.TitanGeofenceCircle;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.user.TitanUser;

// Registers the user's background tracking geofences with the android geofencing api and
// keeps track of which geofences the device is currently inside.
public class AndroidGeofenceManager {
  private static final String TAG = AndroidGeofenceManager.class.getSimpleName();

  private static final Object SINGLETON_LOCK = new Object();
  private static volatile AndroidGeofenceManager sInstance = null;
  private Context context;
  private HashMap<String, Boolean> monitoringGeofences = new HashMap<>();
  private TitanUser user;
  private AndroidGeofenceResponder responder;

  private AndroidGeofenceManager(Context context) {
    this.context = context;
  }

  public interface AndroidGeofenceResponder {
    void androidGeofencesTransitionNotification(boolean entering, @NonNull List<Geofence> triggeringGeofences);
  }

  public static AndroidGeofenceManager getInstanceForApplication(Context context) {
    // double-checked locking singleton implementation
    AndroidGeofenceManager localInstance = sInstance;
    if (localInstance == null) {
      synchronized (SINGLETON_LOCK) {
        localInstance = sInstance;
        if (localInstance == null) {
          sInstance = localInstance = new AndroidGeofenceManager(context);
        }
      }
    }
    return localInstance;
  }

  /**
   * Call this method if the android OS (Geofencing Client) should monitor geofences to detect when the user has gone in/out of geofence areas.
   */
  public void registerInteractionsTracingGeofences(Activity activity, TitanUser user, AndroidGeofenceResponder responderCallback) {
    if (user == null || user.orgUnitsWithBackgroundTrackingEnabledGeofences().size() == 0) {
      TitanApplication.log(TAG + " detectInteractionsEnabled: No covid geofences found");
      return;
    }
    this.user = user;
    this.responder = responderCallback;

    // remove the previously registered geofences, then register the new set
    clearOldGeofences(activity, () -> registerNewGeofences());

  }

  // Make requests to android api for new monitoring
  private void registerNewGeofences() {
    if (context == null) {
      return;
    }

    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) {
      TitanApplication.log(TAG + " Unable to set geofence detection due to 'ACCESS_FINE_LOCATION' permission not enabled");
      return;
    }

    GeofencingClient geofencingClient = LocationServices.getGeofencingClient(context);
    List<Geofence> gfs = new ArrayList<>();
    for (TitanOrgUnit unit : user.orgUnitsWithBackgroundTrackingEnabledGeofences()) {
      for (TitanGeofenceCircle covidGeofence : unit.getBackgroundTrackingEnabledGeofences()) {
        if (gfs.size() >= 100) {
          // register at most 100 geofences
          break;
        }

        if (!covidGeofence.enabled) {
          continue;
        }

        String id = generateSiteGeofenceId(unit, covidGeofence);
        monitoringGeofences.put(id, false);
        Geofence geofence = new Geofence.Builder()
                .setRequestId(id)
                .setCircularRegion(
                        covidGeofence.latitude,
                        covidGeofence.longitutde,
                        covidGeofence.getRadiusInMeters())
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
        gfs.add(geofence);
      }
    }

    if (gfs.size() == 0) {
      TitanApplication.log(TAG + " detectCovidTrackingEnabled: No geofences found.");
      return;
    }

    GeofencingRequest geofencingRequest = new GeofencingRequest.Builder()
            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            .addGeofences(gfs)
            .build();

    Intent intent = new Intent(context, AndroidGeofencesBroadcastReceiver.class);
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    geofencingClient.addGeofences(geofencingRequest, pendingIntent);
    TitanUtils.saveGeofenceRequests(context, gfs);
    TitanApplication.log(TAG + " Started Geofence tracker.");
  }

  private String generateSiteGeofenceId(TitanOrgUnit unit, TitanGeofenceCircle titanGeofenceCircle) {
    if (unit == null || titanGeofenceCircle == null) {
      return null;
    }
    return unit.id + "_" + titanGeofenceCircle.id;
  }

  /**
   * In cases where the android api does not provide the user with another enter trigger until they
   * have left and re-entered a geofence area, the app can use this method ot double check the
   * users location to trigger with enter & exit request.
   */
  public void manualScanForGeofenceTransition(TitanUser user, Location location) {
    if (context == null || user == null || location == null || responder == null) {
      return;
    }

    List<Geofence> triggeringEnterGeofences = new ArrayList<>();
    List<Geofence> triggeringExitGeofences = new ArrayList<>();
    for (TitanOrgUnit unit : user.orgUnitsWithBackgroundTrackingEnabledGeofences()) {
      for (TitanGeofenceCircle covidGeofence : unit.getBackgroundTrackingEnabledGeofences()) {
        if (!covidGeofence.enabled) {
          continue;
        }
        String id = generateSiteGeofenceId(unit, covidGeofence);
        Boolean isWithinLastState = monitoringGeofences.get(id);
        isWithinLastState = (isWithinLastState != null) ? isWithinLastState : false;
        Geofence geofence = () -> id;
        if (covidGeofence.contains(location)) {
          if (id != null && isWithinLastState) {
            continue; // skip if we are already reported as inside
          }
          monitoringGeofences.put(id, true);
          triggeringEnterGeofences.add(geofence);
        } else {
          if (isWithinLastState) {
            triggeringExitGeofences.add(geofence);
          }
          monitoringGeofences.put(id, false);
        }
      }
    }

    if (triggeringEnterGeofences.size() > 0) {
      responder.androidGeofencesTransitionNotification(true, triggeringEnterGeofences);
    }

    if (triggeringExitGeofences.size() > 0) {
      responder.androidGeofencesTransitionNotification(false, triggeringExitGeofences);
    }
  }

  /**
   * Request android API to remove last set of registered geofences based on cached copy of geofence request set.
   */
  private void clearOldGeofences(Activity activity, Runnable onComplete) {
    if (activity == null || onComplete == null) {
      return;
    }

    Set<String> oldGeofences = TitanUtils.getGeofenceRequests(activity);
    GeofencingClient geofencingClient = LocationServices.getGeofencingClient(activity);
    Log.d(TAG, "clearOldGeofences. remove " + oldGeofences.size() + " geofences");
    if (oldGeofences.size() > 0) {
      geofencingClient.removeGeofences(new ArrayList<>(oldGeofences))
              .addOnSuccessListener(activity, aVoid -> onComplete.run())
              .addOnFailureListener(activity, e -> onComplete.run());
    } else {
      onComplete.run();
    }
  }

  public void disableGeofenceMonitoring(Activity activity) {
    Log.d(TAG, "disableGeofenceMonitoring");
    if (context == null) {
      return;
    }

    // Use a delayed call to clear local vars after the android api responds.
    clearOldGeofences(activity, () -> {
      context = null;
      sInstance = null;
    });
  }

  /**
   * From onReceive call chain
   */
  public void automatedGeofencesTransition(boolean entering, @NonNull List<Geofence> triggeringGeofences) {
    // Mark android reported monitoring state,
    // then notify the responder.
    if (responder == null || CollectionUtils.isEmpty(triggeringGeofences)) {
      return;
    }

    for (Geofence gf : triggeringGeofences) {
      monitoringGeofences.put(gf.getRequestId(), entering);
    }
    responder.androidGeofencesTransitionNotification(entering, triggeringGeofences);
  }
}
