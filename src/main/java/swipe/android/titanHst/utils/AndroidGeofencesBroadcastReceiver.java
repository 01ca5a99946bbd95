/*
 * Receives geofence broadcasts from Google Play services, turns each intent into a GeofencingEvent
 * and passes enter or exit transitions, with their triggering geofences, to the application-wide
 * AndroidGeofenceManager, which records the inside or outside state and notifies its responder.
 */
package swipe.android.titanHst.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Forwards geofence transition events to the AndroidGeofenceManager instance.
 */
public class AndroidGeofencesBroadcastReceiver extends BroadcastReceiver {
  private static final String TAG = AndroidGeofencesBroadcastReceiver.class.getSimpleName();

  @Override
  public void onReceive(Context context, Intent intent) {
    // Use the application wide manager for handling geofence transition alerts.
    AndroidGeofenceManager interactionManagerinstance = AndroidGeofenceManager.getInstanceForApplication(context.getApplicationContext());
    // The manager is fetched before the error check, so an instance is created even when the event
    // turns out to carry an error.
    GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
    // An error event is logged with its readable status string and dropped, so the manager never
    // sees it.
    if (geofencingEvent.hasError()) {
      String errorMessage = GeofenceStatusCodes.getStatusCodeString(geofencingEvent.getErrorCode());
      Log.e(TAG, errorMessage);
      return;
    }

    // Get the transition type.
    int geofenceTransition = geofencingEvent.getGeofenceTransition();
    // Only enter and exit lead to a manager call; any other transition value falls through the
    // switch and is ignored.
    switch (geofenceTransition) {
      case Geofence.GEOFENCE_TRANSITION_ENTER:
        interactionManagerinstance.automatedGeofencesTransition(true, geofencingEvent.getTriggeringGeofences());
        break;
      case Geofence.GEOFENCE_TRANSITION_EXIT:
        interactionManagerinstance.automatedGeofencesTransition(false, geofencingEvent.getTriggeringGeofences());
        break;
    }
  }
}
