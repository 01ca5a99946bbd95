// Stand-in for Okta OIDC's Okta builders. There is no Okta service or browser: a sign-in answers
// with the access token a test gives (setSignInAnswer), fails with the error it is told
// (setSignInFailure) or is cancelled (the default). Results go through the callback executor.
package com.okta.oidc;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.okta.oidc.clients.sessions.SessionClient;
import com.okta.oidc.clients.web.WebAuthClient;
import com.okta.oidc.storage.OktaStorage;
import com.okta.oidc.util.AuthorizationException;

import java.util.concurrent.Executor;

public class Okta {
    private static String answerAccessToken;
    private static String failureMessage;

    /** Stand-in only: sign-ins succeed with this access token. */
    public static void setSignInAnswer(String accessToken) {
        answerAccessToken = accessToken;
        failureMessage = null;
    }

    /** Stand-in only: sign-ins fail with this message (null: the user cancels). */
    public static void setSignInFailure(String message) {
        answerAccessToken = null;
        failureMessage = message;
    }

    public static class WebAuthBuilder {
        private OIDCConfig config;
        private Context context;
        private Executor executor;
        private OktaStorage storage;

        public WebAuthBuilder withConfig(OIDCConfig config) {
            this.config = config;
            return this;
        }

        public WebAuthBuilder withContext(Context context) {
            this.context = context;
            return this;
        }

        /**
         * Ignored in this stub; the Okta library uses these browser package names to pick the
         * browser that shows the sign-in page.
         */
        public WebAuthBuilder supportedBrowsers(String... browsers) {
            return this;
        }

        /**
         * Ignored in this stub; the Okta library uses this colour for the custom tab's toolbar.
         */
        public WebAuthBuilder withTabColor(int color) {
            return this;
        }

        public WebAuthBuilder withCallbackExecutor(Executor executor) {
            this.executor = executor;
            return this;
        }

        public WebAuthBuilder withStorage(OktaStorage storage) {
            this.storage = storage;
            return this;
        }

        public WebAuthBuilder setRequireHardwareBackedKeyStore(boolean required) {
            return this;
        }

        public WebAuthClient create() {
            if (config == null || context == null || storage == null) {
                throw new IllegalStateException("config, context and storage are required");
            }
            Executor e = executor != null ? executor : new Handler(Looper.getMainLooper())::post;
            return new Client(e);
        }
    }

    private static final class Client implements WebAuthClient {
        private final Executor executor;
        /**
         * Tokens live only in this client's memory and the OktaStorage given to the builder is
         * never written, whereas the Okta library keeps its tokens in that storage.
         */
        private Tokens tokens;
        private ResultCallback<AuthorizationStatus, AuthorizationException> callback;
        private Runnable pendingResult;
        private boolean cancelled;

        private final SessionClient sessionClient = new SessionClient() {
            @Override
            public Tokens getTokens() throws AuthorizationException {
                synchronized (Client.this) {
                    if (tokens == null) {
                        throw new AuthorizationException("invalid_grant", "No tokens: not signed in");
                    }
                    return tokens;
                }
            }
        };

        Client(Executor executor) {
            this.executor = executor;
        }

        @Override
        public SessionClient getSessionClient() {
            return sessionClient;
        }

        private void deliver(java.util.function.Consumer<ResultCallback<AuthorizationStatus, AuthorizationException>> result) {
            executor.execute(() -> {
                ResultCallback<AuthorizationStatus, AuthorizationException> target;
                synchronized (this) {
                    if (cancelled) {
                        return;
                    }
                    target = callback;
                    if (target == null) {
                        pendingResult = () -> deliver(result);
                        return;
                    }
                }
                result.accept(target);
            });
        }

        @Override
        public void signIn(Activity activity, AuthenticationPayload payload) {
            String token = answerAccessToken;
            String failure = failureMessage;
            deliver(cb -> {
                if (token != null) {
                    synchronized (this) {
                        tokens = new Tokens(token, null, null);
                    }
                    cb.onSuccess(AuthorizationStatus.AUTHORIZED);
                } else if (failure != null) {
                    cb.onError(failure, new AuthorizationException("access_denied", failure));
                } else {
                    cb.onCancel();
                }
            });
        }

        @Override
        public void signOutOfOkta(Activity activity) {
            deliver(cb -> cb.onSuccess(AuthorizationStatus.SIGNED_OUT));
        }

        @Override
        public void signOut(Activity activity, RequestCallback<Integer, AuthorizationException> requestCallback) {
            // This stub only forgets the tokens and reports 0; the Okta library's signOut also
            // revokes the tokens and ends the browser session.
            executor.execute(() -> {
                synchronized (this) {
                    tokens = null;
                }
                requestCallback.onSuccess(0);
            });
        }

        @Override
        public void registerCallback(ResultCallback<AuthorizationStatus, AuthorizationException> resultCallback, Activity activity) {
            Runnable pending;
            synchronized (this) {
                callback = resultCallback;
                pending = pendingResult;
                pendingResult = null;
            }
            if (pending != null) {
                pending.run();
            }
        }

        @Override
        public synchronized void unregisterCallback() {
            callback = null;
        }

        @Override
        public synchronized void cancel() {
            cancelled = true;
            pendingResult = null;
        }
    }
}
