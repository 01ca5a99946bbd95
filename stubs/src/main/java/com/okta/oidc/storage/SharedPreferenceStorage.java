// Stand-in for Okta OIDC's SharedPreferenceStorage: keeps values in shared preferences.
package com.okta.oidc.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceStorage implements OktaStorage {
    private final SharedPreferences prefs;

    public SharedPreferenceStorage(Context context) {
        prefs = context.getSharedPreferences("Okta", Context.MODE_PRIVATE);
    }
}
