// Stand-in for Play services' Auth: Google sign-in answers with the account a test gives it
// (setSignInAnswer) or with the failure it is told (setSignInFailure); by default the user cancels.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    private static GoogleSignInAccount answer;
    private static int failureCode = GoogleSignInStatusCodes.SIGN_IN_CANCELLED;

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (answer != null) {
                return new GoogleSignInResult(answer, Status.RESULT_SUCCESS);
            }
            return new GoogleSignInResult(null, new Status(failureCode));
        }

        @Override
        public PendingResult<Status> signOut(GoogleApiClient client) {
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }
    };

    private Auth() {
    }

    /** Stand-in only: the next sign-ins succeed with this account. */
    public static void setSignInAnswer(GoogleSignInAccount account) {
        answer = account;
    }

    /** Stand-in only: the next sign-ins fail with this GoogleSignInStatusCodes code. */
    public static void setSignInFailure(int statusCode) {
        answer = null;
        failureCode = statusCode;
    }
}
