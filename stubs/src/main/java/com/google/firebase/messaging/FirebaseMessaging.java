// Stand-in for Firebase's FirebaseMessaging: getToken() answers this device's token, made up once
// per process, or the one a test sets; set to null, it fails as without Play services.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static String token = "stand-in-fcm-" + java.util.UUID.randomUUID();

    public static synchronized FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** Stand-in only: the token getToken() answers; null makes it fail. */
    public static void setToken(String value) {
        token = value;
    }

    public Task<String> getToken() {
        String value = token;
        if (value == null) {
            return Tasks.forException(new java.io.IOException("SERVICE_NOT_AVAILABLE"));
        }
        return Tasks.forResult(value);
    }
}
