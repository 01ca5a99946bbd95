/*
 * Sets up process-wide services when the app starts: night mode that follows the system, App
 * Center analytics and crash reporting, a shared Volley request queue and a remote logger, and it
 * also deletes an old zoom-table file. The static accessors for context, queue and logging depend
 * on onCreate having run first. Foreground state comes from process lifecycle callbacks.
 * Separately, a timer sets wasInBackground two seconds after startActivityTransitionTimer unless
 * stopActivityTransitionTimer cancels it first. Each log entry becomes a JSON string carrying the
 * user id, app version, OS release and device model.
 */
package swipe.android.titanHst;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.logentries.logger.AndroidLogger;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import swipe.android.titanHst.activities.BaseActivity;
import swipe.android.titanHst.data.UserManager;
import swipe.android.titanHst.model.user.LoggingUser;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanUtils;

public class TitanApplication extends MultiDexApplication implements LifecycleObserver {
    private static final String TAG = TitanApplication.class.getSimpleName();

    public boolean wasInBackground;
    /**
     * Grace period for switching between activities: if no stop call arrives within 2000 ms,
     * wasInBackground becomes true.
     */
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;
    private static AndroidLogger logger;
    private static TitanApplication instance;
    private static RequestQueue requestQueue;

    public static boolean appIsInForeground = false;

    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;
    private BaseActivity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        AppCenter.start(this, TitanUtils.getAppCenterKey(), Analytics.class, Crashes.class);
        instance = this;
        requestQueue = Volley.newRequestQueue(getApplicationContext());
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        try {
            boolean isDebug = false;
            if (BuildConfig.DEBUG) {
                isDebug = true;
            }
            // Debug mode mirrors BuildConfig.DEBUG. If this throws, logger stays null, and log()
            // and logWithoutUser() then print a failure message instead of sending.
            logger = AndroidLogger.createInstance(this.getApplicationContext(), isDebug, true, false, null, 0, TitanUtils.logsToken(), true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            File oldZoomFile = new File(getFilesDir(), "ZoomTables.data");
            // delete() returns false when the file is absent, so this runs on every start without
            // harm.
            oldZoomFile.delete();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public void startActivityTransitionTimer() {
        this.mActivityTransitionTimer = new Timer();
        // The task runs on the Timer's own background thread, so wasInBackground is written off
        // the main thread.
        this.mActivityTransitionTimerTask = new TimerTask() {
            public void run() {
                TitanApplication.this.wasInBackground = true;
            }
        };

        this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
                MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    public void stopActivityTransitionTimer() {
        if (this.mActivityTransitionTimerTask != null) {
            this.mActivityTransitionTimerTask.cancel();
        }

        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer.cancel();
        }

        // This is cleared even if the task has already fired, so a detected background lasts only
        // until the next stop call.
        this.wasInBackground = false;
    }

    public static RequestQueue requestQueue() { return requestQueue; }

    public static Context getContext(){
        // Throws NullPointerException if called before onCreate has set instance.
        return instance.getApplicationContext();
    }

    /** Log a message to logEntries */
    public static void log(String message){

        TitanUser user = UserManager.getInstance().getUser();
        if (user == null){
           // Without a signed-in user the entry is still sent, using the literal user id "null".
           logWithoutUser(message);
           return;
        }
        String userID = user.id;
        String appVersion = TitanUtils.getCurrentAppVersion(getContext());
        String version = Build.VERSION.RELEASE;
        String model = Build.MANUFACTURER + " " + Build.MODEL;

        LoggingUser loggingUser = new LoggingUser(message, userID, appVersion, version, model);
        String data = loggingUser.buildJSONString();

        // A null logger means creation failed in onCreate; the entry is then only echoed locally.
        if(logger != null) {
            logger.log("\n"+data);
            Log.d(TAG, "Logged!: "+data);
        }
        else {
            Log.d(TAG, "Log Failed!: " +data);
        }
    }

    public static void logWithoutUser(String message){

        String userID = "null";
        String appVersion = TitanUtils.getCurrentAppVersion(getContext());
        String version = Build.VERSION.RELEASE;
        String model = Build.MANUFACTURER + " " + Build.MODEL;
        LoggingUser loggingUser = new LoggingUser(message, userID, appVersion, version, model);
        String data = loggingUser.buildJSONString();

        if(logger != null) {
            logger.log("\n"+data);
            // Unlike log(), the local echo here goes to standard output instead of Logcat.
            System.out.println("Logged!: "+data);
        }
        else {
            System.out.println("Log Failed!: " +data);
        }
    }


    public BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(BaseActivity currentActivity) {
        this.currentActivity = currentActivity;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onEnterForeground() {
        Log.d(TAG, "onEnterForeground");
        // ProcessLifecycleOwner sends ON_START when the first activity starts and ON_STOP after
        // the last one stops, so this flag covers the whole app rather than one screen.
        appIsInForeground = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onEnterBackground() {
        Log.d(TAG, "onEnterBackground");
        appIsInForeground = false;
    }

    public static boolean isAppInForeground(){return appIsInForeground;}
}
