/*
 * Shows the AndroidX biometric prompt for a fragment and reports the outcome through a one-method
 * listener, and separately tells whether the device can authenticate with biometrics. Prompt
 * callbacks go through a Handler created on the calling thread, so the listener runs on that
 * thread's looper.
 */
package swipe.android.titanHst.utils;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;

import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;

public class BiometricAuthenticationHandler {

    public interface BiometricAuthenticationHandlerListener {
        void onAuthenticate(boolean state);
    }

    /**
     * Static and replaced on each call to showBiometricPrompt, so callbacks go to the looper of
     * the thread that most recently showed a prompt.
     */
    private static Handler handler;
    private static Executor executor;

    public static void showBiometricPrompt(Fragment activity, String titleString, String subtitleString, BiometricAuthenticationHandlerListener listener) {
        // A null or empty title or subtitle becomes an empty string, so the builder always gets a
        // non-null value.
        if (StringUtils.isEmpty(titleString)) {
            titleString = "";
        }

        if (StringUtils.isEmpty(subtitleString)) {
            subtitleString = "";
        }

        // new Handler() binds to the current thread's Looper, so showBiometricPrompt must be
        // called on a thread that has one, normally the main thread.
        handler = new Handler();
        executor = command -> handler.post(command);

        String finalTitleString = titleString;
        String finalSubtitleString = subtitleString;

        // Device credential is allowed, so the user can fall back to PIN, pattern or password;
        // confirmation required asks for an explicit confirm after a passive biometric match.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt
                .PromptInfo.Builder()
                .setTitle(finalTitleString)
                .setSubtitle(finalSubtitleString)
                .setDeviceCredentialAllowed(true)
                .setConfirmationRequired(true)
                .build();

        BiometricPrompt myBiometricPrompt = new BiometricPrompt(activity, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // Any error, including the user dismissing the dialog, reports false to the
                // listener.
                listener.onAuthenticate(false);
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                listener.onAuthenticate(true);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }
        });

        myBiometricPrompt.authenticate(promptInfo);

    }

    public static boolean deviceHasBiometricAuthentication(Context context) {
        if (context == null) {
            return false;
        }
        // True only for BIOMETRIC_SUCCESS; missing hardware, no enrolled biometrics or any other
        // state gives false, as does a null context.
        return BiometricManager.from(context).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }
}
