// Stand-in for Logentries' AndroidLogger: there is no logging service here, so each line goes to
// the Android log under the tag "Logentries".
package com.logentries.logger;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

public class AndroidLogger {
    private static AndroidLogger instance;

    private final String token;

    private AndroidLogger(String token) {
        this.token = token;
    }

    public static synchronized AndroidLogger createInstance(Context context, boolean useHttpPost, boolean useSsl,
                                                            boolean isUsingDataHub, String dataHubAddr, int dataHubPort,
                                                            String token, boolean logHostName) throws IOException {
        if (!isUsingDataHub && (token == null || token.isEmpty())) {
            throw new IOException("Token is empty");
        }
        instance = new AndroidLogger(token);
        return instance;
    }

    public void log(String message) {
        Log.i("Logentries", message);
    }
}
