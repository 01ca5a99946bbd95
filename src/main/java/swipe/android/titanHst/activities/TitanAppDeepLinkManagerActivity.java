/*
 * Receives app deep links and shows a pulsing logo while it works out where each link leads. It
 * then opens MainActivity, CompleteRegistrationActivity or a browser, or shows an alert offering
 * those. onCreate treats bare short-link-host links as a plain app launch, resolves other links on
 * that host off the main thread through parseShortLink, and hands any other URL to parseUrl.
 * parseUrl routes by path, running token checks, auto login or account merging through the API
 * classes. A 10 s timeout opens the saved link in a browser unless paused or activityHasEnded was
 * set first, and endActivity acts only once.
 */
package swipe.android.titanHst.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.api.LoginApi;
import swipe.android.titanHst.api.PushNotificationsApi;
import swipe.android.titanHst.api.RegisterApi;
import swipe.android.titanHst.data.UserManager;
import swipe.android.titanHst.model.TitanRegion;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.dialogs.PhoneVerificationDialog;

public class TitanAppDeepLinkManagerActivity extends AppCompatActivity implements PhoneVerificationDialog.PVActionListener {
    private final static String TAG = TitanAppDeepLinkManagerActivity.class.toString();
    private int maximumTime = 10000; //10 seconds -- if the deep link does not load in time, open the short link in browser.
    /**
     * Runs the timeout on the main thread and also carries the URL resolved in parseShortLink back
     * to it; onDestroy clears both.
     */
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    private boolean resultFinished = false; //whether the deep link routing finished
    /**
     * Set by every alert, the merge route and the account-screen navigations, so the timeout
     * cannot open a browser over them.
     */
    private boolean paused = false; //whether the timeout fallback should be skipped
    private boolean activityHasEnded = false; //whether the activity finished or not
    private RegisterApi registerApi;
    /**
     * Holds the short link, or the deep link itself when it is not on the short-link host; this is
     * what the timeout opens in the browser.
     */
    private String shortUrl; //save the shortUrl for later
    private ImageView logoImageView;
    private boolean shouldPulse; //animate the view
    /**
     * Read once in onCreate; logins that happen later in this activity do not change it.
     */
    private boolean userIsLoggedIn;
    private int pulseCount;
    /**
     * Kept so submitSelected can resend the merge request after the phone verification dialog
     * returns an account.
     */
    private String mergeAccountsToken;
    String pushToken;


    public TitanAppDeepLinkManagerActivity() {
        super();
        registerApi = new RegisterApi();
        shouldPulse = true;
        userIsLoggedIn = false;
        pulseCount = 0;
        mergeAccountsToken = "";
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_titan_app_deep_link_manager);

        this.logoImageView = findViewById(R.id.splash_logo);
        // The pulse loop starts even when the intent carries no link.
        new Handler(Looper.getMainLooper()).postDelayed(() -> pulse(false), 1000);

        //get the link that routes to the activity
        final Intent intent = getIntent();
        Uri data = intent.getData();
        // With no link the activity returns here, so no timeout is posted and the logo margin is
        // not adjusted.
        if (data == null) {
            return;
        }
        userIsLoggedIn = UserManager.getInstance().isAuthenticated();
        //for a normal link
        if (data.toString().equals("https://deeplink.example/dl") ||
                data.toString().equals("https://deeplink.example/") ||
                data.toString().equals("https://deeplink.example")) {
            // A bare link on the host carries nothing to route, so it just opens MainActivity.
            this.resultFinished = true;
            endActivity();
        } else {
            //Check if the link is on the short link host
            if ("deeplink.example".equalsIgnoreCase(data.getHost())) {
                // Short links must be resolved over the network first; parseUrl runs once the
                // final address is known.
                this.parseShortLink(data.toString());
            } else {
                try {
                    this.shortUrl = data.toString();
                    URL url = new URL(data.toString());
                    this.parseUrl(url);
                } catch (MalformedURLException mURLe) {
                    // A malformed link is only printed; with resultFinished still false, the
                    // timeout later tries to open shortUrl in the browser.
                    mURLe.printStackTrace();
                }
            }
        }

        //the timeout to load short links. after 'maximumTime,' load the short URL in browser,
        // unless the main activity has started in app already.
        timeoutHandler.postDelayed(() -> {
            // After 10000 ms an unfinished route falls back to the browser and a finished one
            // opens MainActivity. An alert, dialog or navigation that set paused or
            // activityHasEnded cancels both.
            if (!this.paused && !this.activityHasEnded) {
                if (!this.resultFinished) {
                    this.pushToBrowser(shortUrl);
                } else {
                    this.endActivity();
                }
            }
        }, maximumTime);


        //adjust the margins for the splash image to clear the titlebar still
        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            // The layout gets a top margin equal to the theme's action bar height, left at 0 when
            // the theme defines none.
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        RelativeLayout frameLayout = findViewById(R.id.splash_layout);
        // The cast requires the layout's parent to be a FrameLayout; any other parent throws
        // ClassCastException.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams ) frameLayout.getLayoutParams();
        params.setMargins(0, actionBarHeight, 0, 0);
        frameLayout.setLayoutParams(params);
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback on this handler, so neither the timeout nor
        // a resolved short link acts after the activity is destroyed.
        timeoutHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    //called to start the main activity
    private void endActivity() {
        // The timeout, alert buttons and the end of parseUrl can all call this; the flag, also set
        // by every other navigation here, makes only the first call navigate.
        if (this.activityHasEnded) {
            return;
        }
        final Intent intent = new Intent(this, MainActivity.class);
        this.activityHasEnded = true;
        this.finish();
        startActivity(intent);
    }


    /**Resolves a short link to its original URL and routes that URL
     *
     * @param short_url         The short URL
     */
    private void parseShortLink(final String short_url) {
        this.shortUrl = short_url;
        System.out.println("Short URL: " + this.shortUrl);

        AsyncTask.execute(() -> {
            // If no connection opens, nothing is routed and the timeout falls back to the browser.
            URLConnection con = connectURL(this.shortUrl);
            if (con == null) {
                return;
            }
            final URL url;
            try {
                // getHeaderFields makes the request happen; when the connection follows redirects,
                // getURL then returns the address the redirects ended at.
                con.getHeaderFields();
                System.out.println("Original URL: " + con.getURL());
                url = con.getURL();
            } finally {
                if (con instanceof HttpURLConnection) {
                    ((HttpURLConnection) con).disconnect();
                }
            }
            // parseUrl touches views and starts activities, so it is posted back to the main
            // thread.
            timeoutHandler.post(() -> parseUrl(url));
        });
    }

    /** Pushes a URL into the browser
     *
     * @param originalURL the URL to push in the browser
     */
    public void pushToBrowser(String originalURL) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(originalURL));
        // The link opens in a new task, in Chrome when that package can take it.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setPackage("com.android.chrome");
        try {
            startActivity(i);
        } catch (Exception ex) {
            // Chrome browser presumably not installed so allow user to choose instead
            i.setPackage(null);
            // When the Chrome launch throws, the package restriction is dropped so any app that
            // handles the link may open it.
            startActivity(i);
        }
        //finish this activity
        this.activityHasEnded = true;
        this.finish();
    }

    private void parseUrl(URL url) {
        // An empty URL skips routing; only a logged-in user then moves on, via the check at the
        // end.
        if (url.toString().length() > 0) {
            if (url.getPath().equals("/subscription/complete")) {
                // Logged-in users skip the token check and go straight to MainActivity.
                if (userIsLoggedIn) {
                    this.resultFinished = true;
                    endActivity();
                    return;
                }
                UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url.toString());

                sanitizer.parseUrl(url.toString());
                final String token = sanitizer.getValue("token");
                // The region comes from the link's "region" query value, falling back to the
                // stored one when fromCode returns null; it is saved only if no region was set
                // before.
                TitanRegion region = TitanRegion.fromCode(sanitizer.getValue("region"));
                if (region==null) {
                    region = TitanUtils.getRegion(this);
                }
                if (!TitanUtils.isRegionSet(this)) {
                    TitanUtils.setRegion(this, region);
                }
                // resultFinished is not set on this path, so if no answer arrives within the
                // timeout, the browser opens the saved link.
                registerApi.verifyCompleteRegisterTokenValid(token, error -> {
                    if (error != null) {
                        // These two errors send the user to MainActivity; any other error shows
                        // the expired-link alert.
                        if (error == RegisterApi.CompleteRegistrationError.ALREADY_EXISTS ||
                                error == RegisterApi.CompleteRegistrationError.NOT_FOUND) {
                            this.paused = true;
                            endActivity();
                        } else {
                            //link expired
                            this.showLinkExpired();
                        }
                    } else {
                        //link is valid
                        goToCompleteRegistrationActivity(token);
                    }
                });
            } else if (url.getPath().equals("/login/auto")) {
                if (userIsLoggedIn) {
                    this.resultFinished = true;
                    endActivity();
                    return;
                }

                UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url.toString());
                sanitizer.parseUrl(url.toString());
                final String token = sanitizer.getValue("token");

                TitanRegion region = TitanRegion.fromCode(sanitizer.getValue("region"));
                if (region==null) {
                    region = TitanUtils.getRegion(this);
                }
                if (!TitanUtils.isRegionSet(this)) {
                    TitanUtils.setRegion(this, region);
                }

                LoginApi loginApi = new LoginApi();
                // An error or a login that yields no user shows the auto-login alert; success logs
                // the user in and opens MainActivity.
                loginApi.login(token, new LoginApi.LoginResponse() {
                    @Override
                    public void receivedError(LoginApi.LoginError error) {
                        showAutoLoginError(token);
                    }

                    @Override
                    public void receivedResponse(JSONObject response) {
                        resultFinished = true;
                        UserManager.getInstance().loginUser(response, user -> {
                            if (user != null) {
                                gotoAutoLogin();
                            } else {
                                showAutoLoginError(token);
                            }
                        });
                    }
                });
            } else if (url.getPath().equals("/subscription/merge")) {
                // paused is set before anything else, so the timeout never fires for merge links,
                // whether or not the user is logged in.
                this.paused = true;
                if (userIsLoggedIn) {
                    this.resultFinished = true;
                    endActivity();
                    return;
                }

                UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url.toString());
                sanitizer.parseUrl(url.toString());
                final String token = sanitizer.getValue("token");

                TitanRegion region = TitanRegion.fromCode(sanitizer.getValue("region"));
                if (region==null) {
                    region = TitanUtils.getRegion(this);
                }
                if (!TitanUtils.isRegionSet(this)) {
                    TitanUtils.setRegion(this, region);
                }

                this.mergeAccounts(token, "");
            } else if (url.getPath().equals("/viewer") || (url.getPath().contains("media"))) {
                //Show the link in browser
                this.resultFinished = true;
                this.pushToBrowser(url.toString());
            } else if (url.getPath().equals("/screening/survey")) {
                this.resultFinished = true;
                this.pushToBrowser(url.toString());
            } else if (url.getPath().contains("/sharelocation")) {
                this.resultFinished = true;
                this.pushToBrowser(url.toString());
            } else if (url.getPath().contains("/consultation")) {
                this.resultFinished = true;
                this.pushToBrowser(url.toString());
            } else {
                this.resultFinished = true;
                this.pushToBrowser(url.toString());
            }
        }

        // For a logged-in user this opens MainActivity after any route that did not navigate
        // already; endActivity's guard absorbs the other cases.
        if (this.userIsLoggedIn) {
            this.resultFinished = true;
            endActivity();
        }
    }

    @Override
    public void submitSelected(String accountId) {
        // Called by the phone verification dialog with the chosen account; the merge is resent
        // with the saved token.
        this.mergeAccounts(mergeAccountsToken, accountId);
    }

    private void mergeAccounts(String token, String accountId) {
        // The token is saved before the request so a later submitSelected can reuse it.
        mergeAccountsToken = token;
        LoginApi loginApi = new LoginApi();
        loginApi.mergeRequest(token, accountId, new LoginApi.LoginResponse() {
            @Override
            public void receivedError(LoginApi.LoginError error) {
                // A phone needing verification opens the dialog, whose answer returns through
                // submitSelected. A user that cannot be found gets the used-or-expired message,
                // and any other error gets a generic sign-in error; each alert's button then opens
                // MainActivity.
                if (error == LoginApi.LoginError.PHONE_NEEDS_VERIFICATION) {
                    showPhoneVerificationDialog();
                } else if (error == LoginApi.LoginError.USER_NOT_FOUND) {
                    showError(getString(R.string.error_link_used_or_expired), () -> endActivity());
                } else {
                    resultFinished = true;
                    showError(getString(R.string.error_signing_in), () -> endActivity());
                }
            }

            @Override
            public void receivedResponse(JSONObject response) {
                resultFinished = true;
                UserManager.getInstance().loginUser(response, user -> {
                    if (user != null) {
                        gotoAutoLogin();
                    } else {
                        showAutoLoginError(token);
                    }
                });
            }
        });
    }

    private void showPhoneVerificationDialog() {
        PhoneVerificationDialog dialog = PhoneVerificationDialog.newDialog(this, this);
        dialog.show();
    }

    private void showAutoLoginError(String token) {
        // Pausing keeps the timeout from replacing this alert with the browser.
        paused = true;
        TitanAppDeepLinkManagerActivity activity = this;
        AlertView.AlertActionListener cancel = () -> activity.endActivity();
        // Requesting another email exchanges the same token; a failed exchange shows this alert
        // again, so the loop ends only on success or cancel.
        AlertView.AlertActionListener requestAnotherEmail = () -> exchangeAutoLoginToken(token);

        AlertView.AlertViewAction cancelAction = new AlertView.AlertViewAction(getString(R.string.cancel), cancel);
        AlertView.AlertViewAction requestAnotherEmailAction = new AlertView.AlertViewAction(getString(R.string.request_another_email), requestAnotherEmail);
        new AlertView(this, AlertView.AlertViewType.ERROR, getString(R.string.error), getString(R.string.invalid_auto_login), requestAnotherEmailAction, cancelAction, AlertView.AlertViewOrientation.VERTICAL).show();
    }

    private void exchangeAutoLoginToken(String token) {
        LoginApi api = new LoginApi();

        api.exchangeLoginToken(token, (success, response) -> {
            TitanAppDeepLinkManagerActivity activity = TitanAppDeepLinkManagerActivity.this;
            if (!success) {
                showAutoLoginError(token);
                return;
            }

            AlertView.AlertActionListener listener = () -> activity.endActivity();
            AlertView.AlertViewAction action = new AlertView.AlertViewAction(getString(R.string.ok), listener);
            // On success a confirmation alert is shown, and its OK button opens MainActivity.
            AlertView alertView = new AlertView(this, AlertView.AlertViewType.SUCCESS, getString(R.string.success), getString(R.string.forgot_password_success), action);
            alertView.show();
        });
    }

    private void sendPushToken() {
        // Same flow as in SplashActivity: a token is fetched and registered only when none is
        // stored, and recorded only after the server accepts it.
        pushToken = TitanUtils.getFireBaseToken(this);
        if (pushToken == null) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    TitanApplication.log(TAG + ", Fetching FCM registration token failed, due to: " + task.getException());
                    return;
                }
                pushToken = task.getResult();
                PushNotificationsApi pushNotificationsApi = new PushNotificationsApi();
                pushNotificationsApi.registerPushToken(this, pushToken, (success, response) -> {
                    if (success) {
                        TitanUtils.sentFirebaseToken(this, pushToken);
                    }
                });
            });
        }
    }

    private void gotoAutoLogin() {
        paused = true;
        sendPushToken();
        // An auto login or merge also switches mesh networking on before MainActivity opens.
        TitanUtils.saveMeshNetworkingEnabled(this, true);
        final Intent main = new Intent(this, MainActivity.class);
        this.activityHasEnded = true;
        this.finish();
        startActivity(main);
    }

    private void goToCompleteRegistrationActivity(String token) {
        this.paused = true;
        final Intent intent = new Intent(this, CompleteRegistrationActivity.class);
        // The registration screen receives the link's token under the "URL_TOKEN_TAG" extra.
        intent.putExtra("URL_TOKEN_TAG", token);
        this.activityHasEnded = true;
        this.finish();
        startActivity(intent);
    }

    /** Opens a connection to the given URL.
     * @param strURL    The input URL
     * @return          The connection, or null if it could not be opened
     */
    URLConnection connectURL(String strURL) {
        URLConnection conn = null;
        try {
            URL inputURL = new URL(strURL);
            // openConnection only prepares the connection; the request is made when parseShortLink
            // reads the headers. A malformed URL or I/O failure is printed and yields null.
            conn = inputURL.openConnection();
        }catch(MalformedURLException e) {
            System.out.println("Please input a valid URL");
        }catch(IOException ioe) {
            System.out.println("Can not connect to the URL");
        }
        return conn;
    }

    public void showLinkExpired() {
        // Pausing keeps the timeout from opening the browser while this alert is up; dismissing it
        // opens MainActivity.
        this.paused = true;
        AlertView.AlertActionListener listener = () -> endActivity();
        AlertView.AlertViewAction action = new AlertView.AlertViewAction(getString(R.string.dismiss), listener);
        String errorKey = getString(R.string.registration_link_expired);
        AlertView alertView = new AlertView(this, AlertView.AlertViewType.INFO, getString(R.string.link_expired), errorKey, action);
        alertView.show();
    }

    public void showError(String errorTextKey, AlertView.AlertActionListener alertListener) {
        // Pausing keeps the timeout from opening the browser over the error; the caller's listener
        // decides what follows.
        this.paused = true;
        AlertView.AlertViewAction action = new AlertView.AlertViewAction(getString(R.string.ok), alertListener);
        AlertView alertView = new AlertView(this, AlertView.AlertViewType.ERROR, getString(R.string.error), errorTextKey, action);
        alertView.show();
    }




    /**
     * Grows the logo icon and shrinks it back down to normal size.
     * @param waitBeforeGrowing indicates whether there should be a delay before growing,
     * or whether to just immediately begin growing.
     */
    private void pulse(boolean waitBeforeGrowing) {
        PropertyValuesHolder propertyValuesHolder1 = PropertyValuesHolder.ofFloat("scaleX", 1.2f);
        PropertyValuesHolder propertyValuesHolder2 = PropertyValuesHolder.ofFloat("scaleY", 1.2f);
        ObjectAnimator scaleAnim = ObjectAnimator.ofPropertyValuesHolder(this.logoImageView, propertyValuesHolder1, propertyValuesHolder2);
        scaleAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }
            @Override
            public void onAnimationEnd(Animator animator) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> checkProgress(), 400);
            }
            @Override
            public void onAnimationCancel(Animator animator) {

            }
            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        scaleAnim.setDuration(300);
        scaleAnim.setRepeatCount(1);
        scaleAnim.setStartDelay(waitBeforeGrowing ? 500 : 0);
        // Same curve as in SplashActivity: from a resting 1.0 the logo peaks at 1.1 at mid-run and
        // returns to 1.0, twice per pulse.
        scaleAnim.setInterpolator(t -> t < 0.5 ? t : Math.abs(t - 1.0f));
        scaleAnim.start();
    }
    /**
     * Checks the animation progress.  While the deep link routing has not finished, the shield keeps pulsing,
     * otherwise it scales up and fades out.
     */
    private void checkProgress() {
        if (shouldPulse) {
            // The logo pulses until a route sets resultFinished, then grows and fades; navigation
            // itself happens elsewhere, not from this loop.
            if (++pulseCount >= 5 && !resultFinished) {
                pulse(true);
            } else if (!resultFinished) {
                pulse(true);
            } else {
                scaleShield();
            }
        } else {
            pulse(true);
        }
    }

    private void scaleShield() {
        // Adds 2 to the logo's scale, so 1.0 becomes 3.0, while the layout fades out over the same
        // 360 ms.
        logoImageView.animate()
                .setDuration(360)
                .scaleXBy(2)
                .scaleYBy(2)
                .start();

        findViewById(R.id.splash_layout).animate().setDuration(360).alpha(0f).start();
    }

}
