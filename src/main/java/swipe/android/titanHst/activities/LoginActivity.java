/*
 * Runs the login screen and every way a user can sign in. On launch it either sends a user who is
 * already authenticated, and whose session has not timed out, on to the splash screen, or it
 * builds the welcome UI. It then swaps the region, login and password fragments in one container;
 * those fragments report the user's choices back through listener callbacks. Password, Google,
 * Microsoft and Okta sign-ins each post a credential to LoginApi, pass the JSON reply to
 * UserManager.loginUser and finish in loggedIn; a biometric relogin goes through
 * UserManager.reloginUser instead. Failures go through showLoginError or showError, which show
 * AlertView dialogs. Okta needs selectedOktaLogin, then setupOkta, then createWebClient, and its
 * results arrive off the main thread on the registered callback.
 */
package swipe.android.titanHst.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.messaging.FirebaseMessaging;
import com.okta.oidc.AuthenticationPayload;
import com.okta.oidc.AuthorizationStatus;
import com.okta.oidc.OIDCConfig;
import com.okta.oidc.Okta;
import com.okta.oidc.RequestCallback;
import com.okta.oidc.ResultCallback;
import com.okta.oidc.Tokens;
import com.okta.oidc.clients.sessions.SessionClient;
import com.okta.oidc.clients.web.WebAuthClient;
import com.okta.oidc.storage.SharedPreferenceStorage;
import com.okta.oidc.util.AuthorizationException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.activities.info.InfoActivity;
import swipe.android.titanHst.activities.info.InfoType;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.api.LoginApi;
import swipe.android.titanHst.api.LoginApi.LoginError;
import swipe.android.titanHst.api.LoginApi.LoginResponse;
import swipe.android.titanHst.api.PushNotificationsApi;
import swipe.android.titanHst.data.UserManager;
import swipe.android.titanHst.fragments.LoginFragment;
import swipe.android.titanHst.fragments.LoginPasswordFragment;
import swipe.android.titanHst.fragments.RegionFragment;
import swipe.android.titanHst.fragments.WelcomeFragment;
import swipe.android.titanHst.fragments.questionnaire.ScanSignUpQRCodeDialogFragment;
import swipe.android.titanHst.model.TitanPushNotification;
import swipe.android.titanHst.model.TitanRegion;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.BiometricAuthenticationHandler;
import swipe.android.titanHst.utils.MicrosoftLoginHandler;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.AlertView.AlertActionListener;
import swipe.android.titanHst.views.AlertView.AlertViewAction;
import swipe.android.titanHst.views.AlertView.AlertViewOrientation;
import swipe.android.titanHst.views.AlertView.AlertViewType;
import swipe.android.titanHst.views.LoadingView;
import swipe.android.titanHst.views.dialogs.PhoneVerificationDialog;

/**
 * Implements the listener interfaces of the login fragment, the password fragment, the phone
 * verification dialog and the Google API client, so those components call back into this activity
 * with user choices and connection events.
 */
@SuppressWarnings("rawtypes")
public class LoginActivity extends AppCompatActivity implements
		LoginFragment.LoginListener,
		LoginPasswordFragment.LoginPasswordListener,
		GoogleApiClient.OnConnectionFailedListener,
		GoogleApiClient.ConnectionCallbacks,
		PhoneVerificationDialog.PVActionListener
{
	private static final String TAG = LoginActivity.class.toString();
	/**
	 * Request codes that onActivityResult uses to tell the Google sign-in result apart from the
	 * registration screen's result.
	 */
	private static final int RC_SIGN_IN = 101;
	private static final int REGISTER_REQUEST = 102;
	
	/**
	 * Looked up lazily by showLoadingView and cleared by hideLoadingView, so null here means no
	 * spinner is tracked as showing.
	 */
	private LoadingView loadingView;
	private WelcomeFragment welcomeFragment;
	private LoginFragment loginFragment;
	private LoginPasswordFragment loginPasswordFragment;
	private MicrosoftLoginHandler microsoftLoginHandler;
	private GoogleApiClient googleApiClient;
	private ImageView infoButton;
	private String oktaIssuerUrl;
	private String oktaLoginHint;
	/**
	 * Set to true just before signOutOfOkta after the backend rejects an Okta token, so the Okta
	 * onError that follows shows no second error dialog; it is reset on SIGNED_OUT and at the end
	 * of onError.
	 */
	private boolean oktaLoginFailure = false;
	private WebAuthClient webAuthClient;
	/**
	 * Records a Google tap made while the client was still connecting; onConnected reads it,
	 * clears it and repeats the tap.
	 */
	private boolean launchGoogleSignInAfterConnected;
	private OIDCConfig config;
	/**
	 * Computed in onCreate; onStart and goToLogin read it later to show the timeout alert and pass
	 * the flag to the login fragment.
	 */
	private boolean hasUsersSessionTimedOut = false;
	/**
	 * onStart runs every time the activity becomes visible, so this flag limits the timeout alert
	 * to once per activity instance.
	 */
	private boolean sessionTimeoutAlertShown = false;
	/**
	 * Okta delivers its callbacks on this one background thread, which is why they wrap UI work in
	 * runOnUiThread; onDestroy shuts it down.
	 */
	private final ExecutorService oktaCallbackExecutor = Executors.newSingleThreadExecutor();

	String pushToken;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		// A missing extras bundle, or one that fails to parse, leaves the notification null;
		// goToSplashActivity then forwards that null.
		Bundle extras = getIntent().getExtras();
		TitanPushNotification notification = null;
		hasUsersSessionTimedOut = false;
		if(extras != null) {
			try {
				notification = new TitanPushNotification(extras);
			} catch (Exception e) {
				Log.e(TAG, "Unable to parse push notification from extras: " + e.getMessage());
			}
		}

		// The accessibility manager must be stored before the two checks below query accessibility
		// state.
		TitanUtils.setAccessibilityManager((AccessibilityManager) getSystemService(Activity.ACCESSIBILITY_SERVICE));

		// Themes have to be set before setContentView. When both checks pass, the negative-colors
		// theme is applied second and wins.
		if (TitanUtils.getAccessibilityFeaturesEnabled(this))
		{
			setTheme(R.style.AppTheme_Accessible);
		}

		if (TitanUtils.isAccessibilityNegativeColorsEnabled())
		{
			setTheme(R.style.AppTheme_NegativeColors);
		}

		UserManager man = UserManager.getInstance();
		TitanUser currentUser = man.getUser();
		// Computed before the authentication check because it decides both the early exit below
		// and the alert shown later in onStart.
		hasUsersSessionTimedOut = TitanUtils.hasUsersSessionTimedout(currentUser, this);

		// An authenticated user whose session is still valid leaves here, before any view or field
		// below is set up.
		if(man.isAuthenticated())
		{
			if(!hasUsersSessionTimedOut)
			{
				Log.d(TAG, "User is already authenticated, go to splash");
				goToSplashActivity(notification);
				return;
			}
			else
			{
				// Users session timeout has triggered. Bring them back to login with appropriate message
				TitanApplication.log("User has opened the app, but their session has expired. They will need to login again.");
				// Logs the expired user out and falls through, so the normal login UI is built.
				UserManager.getInstance().logoutUser(true);
			}
		}

		if(getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}

		setContentView(R.layout.activity_login);

		// Resizes the layout when the keyboard opens so the input fields stay visible.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		infoButton = findViewById(R.id.info_button);


		// Set default region to United States
		TitanUtils.setRegion(this, TitanRegion.UNITED_STATES);

		welcomeFragment = new WelcomeFragment();

		// The welcome fragment is added without a back-stack entry, so it is the base screen that
		// onBackPressed cannot pop.
		getSupportFragmentManager().beginTransaction().add(R.id.login_container, welcomeFragment, WelcomeFragment.class.toString()).commit();

		infoButton.setOnClickListener(v -> {
			// Disabled so repeated taps open only one InfoActivity; onResume enables it again when
			// the user returns.
			infoButton.setEnabled(false);
			Intent intent = new Intent(LoginActivity.this, InfoActivity.class);
			intent.putExtra("INFO_TYPE", InfoType.WELCOME);
			startActivity(intent);
		});

		microsoftLoginHandler = new MicrosoftLoginHandler();

		// Builds the Google client now so it can connect before the user picks Google sign-in.
		setupGoogleOAuth();
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		if (hasUsersSessionTimedOut && !sessionTimeoutAlertShown)
		{
			sessionTimeoutAlertShown = true;
			try {
				AlertActionListener noAction = null;
				// The OK button has a null listener, so it only dismisses; the second button
				// starts the biometric relogin through selectedRelogin.
				AlertViewAction okAction = new AlertViewAction(getString(R.string.ok), noAction);

				AlertActionListener reloginListener = this::selectedRelogin;
				AlertViewAction reloginAction = new AlertViewAction(getString(R.string.login_with_biometrics), reloginListener);

				AlertView avKeyInvalid = new AlertView(this, AlertViewType.INFO, getString(R.string.session_timeout), getString(R.string.your_session_timeout_message), okAction, reloginAction);
				Handler h = new Handler(Looper.getMainLooper());
				// Posted on the main looper with a 1000 ms delay rather than shown at once; any
				// exception raised while building the alert is printed and swallowed.
				h.postDelayed(avKeyInvalid::show, 1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		FragmentManager fm = getSupportFragmentManager();
		// Returns false when the back stack is empty. For example, on the welcome or region screen
		// there is nothing to pop, so the task moves to the background instead of the activity
		// finishing.
		boolean popped = fm.popBackStackImmediate();

		if(!popped) {
			moveTaskToBack(true);
		}
	}

	public void goToRegion()
	{
		// Load the region fragment
		RegionFragment rf = new RegionFragment();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		// Replaced without a back-stack entry, so Back from here does not restore the previous
		// fragment; commitAllowingStateLoss lets the switch run even after the state has been
		// saved.
		transaction.replace(R.id.login_container, rf).commitAllowingStateLoss();
	}
	
	public void goToLogin()
	{
		infoButton.setVisibility(View.VISIBLE);

		// Load the login fragment
		loginFragment = LoginFragment.newInstance(hasUsersSessionTimedOut);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// The four animations are enter, exit, pop-enter and pop-exit, so Back slides the screens
		// in the opposite direction.
		transaction.setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left, R.anim.slide_from_left, R.anim.slide_to_right);
		transaction.replace(R.id.login_container, loginFragment).addToBackStack(null).commitAllowingStateLoss();
	}
	
	public void goToPassword(String username)
	{
		// We need to close out the loader after finding user.
		hideLoadingView();
		
		// Load the password fragment
		loginPasswordFragment = new LoginPasswordFragment();
		
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left, R.anim.slide_from_left, R.anim.slide_to_right);
		transaction.replace(R.id.login_container, loginPasswordFragment).addToBackStack(null).commitAllowingStateLoss();
		
		// The commit runs asynchronously, so the username is set on the fragment object before the
		// fragment is attached to the activity.
		loginPasswordFragment.setUsername(username);
	}

	@Override
	public void showPrivacyPolicy(AlertView.AlertActionListener listener) {
		String message = getResources().getString(R.string.privacy_policy_agreement);
		String title = getResources().getString(R.string.info_privacy_policy);
		String cancel = getResources().getString(R.string.cancel);
		String agree = getResources().getString(R.string.agree);

		// Cancel only hides the spinner; Agree runs the caller's listener, which in the Okta flow
		// is loginWithOkta with the access token.
		AlertViewAction cancelAction = new AlertViewAction(cancel, this::hideLoadingView);

		AlertViewAction agreeAction = new AlertViewAction(agree, listener);
		AlertView alertView = new AlertView(this,
				AlertView.AlertViewType.INFO, title, message, agreeAction, cancelAction);
		alertView.show();
	}

	private void goToSplashActivity(TitanPushNotification notification)
	{
		// Registers the push token, then passes the possibly null startup notification on and
		// finishes so Back cannot return to login.
		sendPushToken();
		Intent intent = new Intent(LoginActivity.this, SplashActivity.class);
		intent.putExtra("STARTUP_PUSH_NOTIFICATION", notification);
		startActivity(intent);
		finish();
	}

	@Override
	public void selectedNext(String username)
	{
		goToPassword(username);
	}
	
	@Override
	public void loggedIn()
	{
		// Each successful sign-in path ends here. It sends the push token, turns mesh networking
		// on and opens MainActivity.
		sendPushToken();
		TitanUtils.saveMeshNetworkingEnabled(this, true);
		Intent intent = new Intent(LoginActivity.this, MainActivity.class);
		startActivity(intent);
		// Only the first login finds no saved check time. The time is saved before
		// PermissionsActivity opens, so that screen is shown once, on top of MainActivity.
		if (TitanUtils.getLastLoginPermissionsCheck(this) == null) {
			TitanUtils.saveLastLoginPermissionsCheck(this);
			startActivity(new Intent(this, PermissionsActivity.class).putExtra(PermissionsActivity.USER_ARGUMENT, UserManager.getInstance().getUser()));
		}
		finish();
	}
	
	@Override
	public void selectedRelogin()
	{
		// Picks a fragment to host the biometric prompt, preferring the login fragment over the
		// welcome fragment; if both are null, an error is shown instead.
		Fragment fragmentToLoginWith = welcomeFragment;
		if (welcomeFragment == null)
		{
			fragmentToLoginWith = null;
		}
		if (loginFragment != null)
		{
			fragmentToLoginWith = loginFragment;
		}

		if (fragmentToLoginWith != null)
		{
			String title = "Relogin";
			String info = "Authenticate to log back in to your account.";
			// A failed or cancelled biometric check hides the spinner and shows the cancellation
			// text followed by the cannot-log-back-in text.
			BiometricAuthenticationHandler.showBiometricPrompt(fragmentToLoginWith, title, info, isAuthenticated -> {
				if (isAuthenticated)
				{
					reloginAuthenticationSuccessful();
				}
				else
				{
					// Show UI error here
					String errorInfo = getString(R.string.unable_to_log_back_in);
					hideLoadingView();
					showError(getString(R.string.authentication_cancelled) + "\n" + errorInfo);
				}
			});
		}
		else
		{
			showError("Failed to initialize Biometric authentication. Please login to your account normally.");
		}
	}

	private void reloginAuthenticationSuccessful()
	{
		showLoadingView();
		// A null user from reloginUser maps to LoginError.UNKNOWN, which showLoginError turns into
		// the generic error dialog.
		UserManager.getInstance().reloginUser(user -> {

			if (user != null)
			{
				// User has been retrieved successfully
				loggedIn();
			}
			else
			{
				// User could NOT be retrieved successfully.
				hideLoadingView();
				showLoginError(LoginError.UNKNOWN);
			}
		});

	}


	@Override
	public void selectedGoogleLogin() {

		// If the client is not yet connected, the tap is only recorded; onConnected calls this
		// method again once the connection is up.
		if(googleApiClient != null && !googleApiClient.isConnected()){
			launchGoogleSignInAfterConnected = true;
			return;
		}

		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
		hideLoadingView();
		// The chosen account comes back in onActivityResult under RC_SIGN_IN.
		startActivityForResult(signInIntent, RC_SIGN_IN);
	}

	@Override
	public void selectedMicrosoftLogin() {
		if (microsoftLoginHandler == null) {
			return;
		}

		hideLoadingView();
		// Only a successful result with a non-empty code continues to the backend; any other
		// result ends here without a message.
		microsoftLoginHandler.login(this, (success, code) -> {
			if (success && !StringUtils.isEmpty(code)) {
				loginWithMicrosoft(code);
			}
		});
	}

	@Override
	public void selectedBackToLogin()
	{
		FragmentManager fm = getSupportFragmentManager();
		fm.popBackStack();
	}
	
	@Override
	public void showLoginError(LoginError error)
	{
		// These trigger dialog warnings for incorrect password, etc
		switch(error)
		{
			case DUPLICATE_PHONE:
				showDuplicatePhoneDialog();
				break;
			case WRONG_PASSWORD:
				showWrongPasswordDialog();
				break;
			case USER_NOT_FOUND:
				showUserNotFoundDialog();
				break;
			case PHONE_NEEDS_VERIFICATION:
				showPhoneVerificationDialog();
				break;
			case USER_NOT_COMPLETE:
				showUserNotCompleteDialog();
				break;
			case UNKNOWN:
			default:
				showGenericLoginError();
		}
	}

	/**
	 * Show a dialog explaining to the user that the have tried to logging with a phone number that has been assigned
	 * to another account.
	 * Currently the dialog warns the user and allows them to acknowledge by dismissing.
	 */
	private void showDuplicatePhoneDialog() {
			String title = getString(R.string.duplicate_account);
			String message = getString(R.string.login_error_duplicate_phone_number);
			String dismiss = getString(R.string.dismiss);

			AlertActionListener noAction = null;
			AlertViewAction dismissAction = new AlertViewAction(dismiss, noAction);

			AlertView alertView = new AlertView(this, AlertView.AlertViewType.ERROR, title, message,
					dismissAction);
			alertView.show();
	}

	/**
	 * Send user a dialog explaining to the user that the password is incorrect.
	 * Allows the user to go back and try again or resend the password reset link.
	 */
	private void showWrongPasswordDialog()
	{
		String details = getResources().getString(R.string.i_do_not_know_my_password);
		// This button calls resetAndFocusPasswordField, which asks the password fragment to send a
		// reset; Try Again only dismisses.
		AlertViewAction reloginAction = new AlertViewAction(details, this::resetAndFocusPasswordField);

		String buttonTitle = getResources().getString(R.string.try_again);
		AlertViewAction dismissAction = new AlertViewAction(buttonTitle, null);

		String title = getResources().getString(R.string.wrong_password);
		String message = getResources().getString(R.string.you_have_entered_incorrect_password);

		AlertView alertView = new AlertView(this, AlertView.AlertViewType.ERROR, title, message, reloginAction, dismissAction, AlertViewOrientation.VERTICAL);
		alertView.show();
	}

	/**
	 * Show Dialog explaining to the user that their account has not been completed.
	 */
	private void showUserNotCompleteDialog() {
		String sendLinkButtonString = getString(R.string.send_link);
		// Send Link calls loginFragment.sendCompleteRegistrationLink. The fragment later reports
		// back through sentCompleteRegistrationLink with the email address used.
		AlertViewAction resetPasswordAction = new AlertViewAction(sendLinkButtonString, this::sendCompleteRegistraitonLink);

		String dismissButtonName = getString(R.string.dismiss);
		AlertViewAction dismissAction = new AlertViewAction(dismissButtonName, null);
		String title = getString(R.string.welcome_to_titanhst);
		String message = getString(R.string.thank_you_for_subscribing);

		AlertView alertView = new AlertView(this, AlertView.AlertViewType.INFO, title, message, resetPasswordAction, dismissAction, AlertViewOrientation.VERTICAL);
		alertView.show();
	}

	private void sendCompleteRegistraitonLink() {
		if (loginFragment == null) return;
		loginFragment.sendCompleteRegistrationLink();
	}

	@Override
	public void sentCompleteRegistrationLink(String email) {
		hideLoadingView();

		String title = getString(R.string.success);
		// The message is the localized prefix, a space, then the email address.
		String message = getString(R.string.a_registration_link_was_sent_to) + " "+email;
		String buttonTitle = getString(R.string.ok);
		AlertViewAction okAction = new AlertViewAction(buttonTitle, null);

		AlertView av = new AlertView(this, AlertViewType.SUCCESS, title, message, okAction);
		av.show();
	}

	private void resetAndFocusPasswordField()
	{
		if(loginPasswordFragment == null)
			return;
		
		loginPasswordFragment.sendPasswordReset();
	}

	private void showUserNotFoundDialog() {
		String title = getResources().getString(R.string.account_not_found);
		String message = getResources().getString(R.string.user_not_found_message);
		AlertViewAction cancelAction = AlertViewAction.dismissAction(this);
		AlertViewAction scanAction = new AlertViewAction(getResources().getString(R.string.scan_qr_code), this::openQRCodeScanner);
		// Both buttons lead to RegisterActivity: this one with no site code, and the scan button
		// with the site code read by the QR scanner.
		AlertViewAction enterAction = new AlertViewAction(getResources().getString(R.string.sign_up_with_site_code), () -> goToRegister(null));
		AlertView av = new AlertView(this, AlertViewType.INFO, title, message, enterAction, scanAction, cancelAction, AlertViewOrientation.VERTICAL);
		av.show();
	}

	/**
	 * Prompts the user to enter their verification code to gain access.
	 */
	private void showPhoneVerificationDialog() {
		// The dialog reports the entered code back to this activity through submitSelected.
		PhoneVerificationDialog.newDialog(this, this).show();
	}

	/**
	 * The submit button on the verification code box has been clicked.
	 *
	 * @param code entered by the user.
	 */
	@Override
	public void submitSelected(String code) {
		// The code is forwarded only when a password fragment exists; otherwise it is dropped.
		if (loginPasswordFragment != null) {
			loginPasswordFragment.submitLoginWithVerification(code);
		}
	}

	private void showGenericLoginError()
	{
		String message = getResources().getString(R.string.login_error);
		String title = getResources().getString(R.string.error);

		AlertViewAction cancelAction = AlertViewAction.okAction(this);

		AlertView av = new AlertView(this, AlertViewType.ERROR, title, message, cancelAction);
		av.show();
	}

	@Override
	public void selectedBackToRegion()
	{
		FragmentManager fm = getSupportFragmentManager();
		fm.popBackStack();
	}

	public void goToRegister(String siteCode) {
		Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
		// Reads the username typed into the login fragment, so this expects goToLogin to have
		// created loginFragment first. The result returns under REGISTER_REQUEST.
		intent.putExtra("EMAIL", loginFragment.getUsernameInput());
		intent.putExtra("SITE_CODE", siteCode);

		startActivityForResult(intent, REGISTER_REQUEST);
	}

	public void openQRCodeScanner() {
		// The scanner calls goToRegister with the site code it reads.
		ScanSignUpQRCodeDialogFragment.newInstance(this::goToRegister).show(getSupportFragmentManager(), ScanSignUpQRCodeDialogFragment.TAG);
	}
	
	public void showLoadingView()
	{
		// Reuses the cached view; otherwise it looks up the loading view in the layout, which must
		// already have been set by setContentView.
		if(loadingView != null) {
			loadingView.show();
			return;
		}

		loadingView = findViewById(R.id.loading_view);
		loadingView.show();
	}
	
	public void hideLoadingView()
	{
		if(loadingView == null)
			return;
		
		loadingView.hide();
		// Clearing the reference makes a second hide do nothing and makes the next show look the
		// view up again.
		loadingView = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == RC_SIGN_IN)
		{
			// Runs for any result code; handleSignInResult detects a cancelled sign-in from the
			// status code.
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			handleSignInResult(result);
		}

		else if (requestCode == REGISTER_REQUEST && resultCode == RegisterActivity.GET_STARTED_RESULT_CODE) {
			// After the registration screen returns with "get started", the user is logged in
			// directly with the email and password it sends back.
			loginUser(data.getStringExtra("EMAIL"), data.getStringExtra("PASSWORD"));
		}

		else if(requestCode == REGISTER_REQUEST && resultCode == RegisterActivity.EXISTING_EMAIL_RESULT_CODE) {
			// An email that is already registered is put into the login field so the user can sign
			// in with it.
			String existingUsername = data.getStringExtra("EXISTING_EMAIL");
			if(existingUsername != null) {
				setEmailInput(existingUsername);
			}
		}
	}

	private void loginUser(String email, String password) {
		showLoadingView();
		// Reads the stored region, which onCreate sets to United States unless the region screen
		// changes it.
		TitanRegion region = TitanUtils.getRegion(this);
		LoginApi api = new LoginApi();
		api.login(email, password, region, new LoginResponse() {
			@Override
			public void receivedError(LoginError error) {
				hideLoadingView();
				showLoginError(error);
			}

			@Override
			public void receivedResponse(JSONObject response) {
				UserManager man = UserManager.getInstance();
				// Both outcomes hide the spinner; a null user means the response could not be
				// turned into a user, and the generic error is shown.
				man.loginUser(response, user -> {
					hideLoadingView();
					if (user != null) {
						loggedIn();
					} else {
						showGenericLoginError();
					}
				});
			}
		});
	}

	private void handleSignInResult(GoogleSignInResult result)
	{
		// A null result or a user cancellation returns with no message.
		if (result == null || result.getStatus().getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
			return;
		}

		if (result.isSuccess()) {
			GoogleSignInAccount acct = result.getSignInAccount();

			// A success that carries no server auth code is treated as a failure, because the
			// backend needs that code.
			if(acct != null && acct.getServerAuthCode() != null){
				loginWithGoogleCode(acct.getServerAuthCode());
			} else {
				showError(getResources().getString(R.string.google_error));
				// Signing out clears the selected Google account, so the next attempt starts
				// without it.
				if(googleApiClient != null && googleApiClient.isConnected())
					Auth.GoogleSignInApi.signOut(googleApiClient);
			}

		} else {
			showError(getResources().getString(R.string.google_error));
			if(googleApiClient != null && googleApiClient.isConnected())
				Auth.GoogleSignInApi.signOut(googleApiClient);
		}
	}

	private void showError(String message) {
		AlertViewAction action = new AlertViewAction(getString(R.string.ok), null);
		AlertView alertView = new AlertView(this, AlertViewType.ERROR, getString(R.string.error), message, action);
		alertView.show();
	}

	void loginWithGoogleCode(String code){
		showLoadingView();
		LoginApi api = new LoginApi();

		api.loginWithGoogle(code, new LoginResponse() {
			@Override
			public void receivedError(LoginError error) {
				hideLoadingView();
				showLoginError(error);
				// After a backend rejection the Google session is also signed out, so a retry
				// picks an account again.
				if (googleApiClient != null && googleApiClient.isConnected())
					Auth.GoogleSignInApi.signOut(googleApiClient);
			}

			@Override
			public void receivedResponse(JSONObject response) {
				UserManager man = UserManager.getInstance();
				man.loginUser(response, user -> {
					hideLoadingView();
					if(user != null) {
						loggedIn();
					} else {
						String message = getString(R.string.failed_to_load_user);
						AlertViewAction action = new AlertViewAction(getString(R.string.ok), null);
						AlertView alertView = new AlertView(LoginActivity.this, AlertViewType.ERROR, getString(R.string.error), message, action);
						alertView.show();
					}
				});
			}
		});
	}

	void loginWithMicrosoft(String token) {
		showLoadingView();
		LoginApi api = new LoginApi();

		api.loginWithMicrosoft(token, new LoginResponse() {
			@Override
			public void receivedError(LoginError error) {
				hideLoadingView();
				showLoginError(error);
				if (microsoftLoginHandler != null) {
					// After a backend rejection the Microsoft handler logs out its accounts before
					// any retry.
					microsoftLoginHandler.logoutAccounts();
				}
			}

			@Override
			public void receivedResponse(JSONObject response) {
				UserManager man = UserManager.getInstance();
				man.loginUser(response, user -> {
					hideLoadingView();
					if(user != null) {
						loggedIn();
					} else {
						String message = getString(R.string.failed_to_load_user);
						AlertViewAction action = new AlertViewAction(getString(R.string.ok), null);
						AlertView alertView = new AlertView(LoginActivity.this, AlertViewType.ERROR, getString(R.string.error), message, action);
						alertView.show();
					}
				});
			}
		});
	}

	private void setEmailInput(String email)
	{
		// The email is applied only when the fragment now in the container is a LoginFragment;
		// otherwise it is dropped.
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.login_container);
		if(f != null && f instanceof LoginFragment) {
			((LoginFragment)f).setUsernameInput(email);
		}
	}

	private void setupGoogleOAuth() {
		// Requesting a server auth code makes the sign-in result carry a one-time code, which
		// loginWithGoogleCode sends to the backend.
		GoogleSignInOptions gso =  new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestServerAuthCode(TitanUtils.googleServerClientId())
				.requestEmail()
				.build();

		// enableAutoManage ties connect and disconnect to this activity's lifecycle and routes
		// failures to onConnectionFailed; addConnectionCallbacks makes onConnected run once
		// connected.
		googleApiClient = new GoogleApiClient.Builder(TitanApplication.getContext())
				.enableAutoManage(this, this)
				.addConnectionCallbacks(this)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
				.build();
	}

	public void setupOkta(String oktaDomainUrl, String clientId) {
		// The issuer URL is used as the discovery URI, and the offline_access scope asks for a
		// refresh token along with the access token.
		config = new OIDCConfig.Builder()
				.clientId(clientId)
				.redirectUri("com.titanhst.titanandroid:/login")
				.endSessionRedirectUri("com.titanhst.titanandroid:/logout")
				.scopes("openid", "profile", "offline_access", "email")
				.discoveryUri(oktaDomainUrl)
				.create();

		createWebClient();
	}

	private void createWebClient() {
		// The previous client's callback is removed before it is replaced, so only one client's
		// results reach this activity.
		if (webAuthClient != null) {
			webAuthClient.unregisterCallback();
		}
		// Callbacks run on oktaCallbackExecutor and tokens are stored in shared preferences.
		webAuthClient = new Okta.WebAuthBuilder()
				.withConfig(config)
				.withContext(this)
				.supportedBrowsers("com.sec.android.app.sbrowser")
				.withTabColor(getResources().getColor(R.color.colorPrimary))
				.withCallbackExecutor(oktaCallbackExecutor)
				.withStorage(new SharedPreferenceStorage(this))
				.setRequireHardwareBackedKeyStore(false)
				.create();

		SessionClient sessionClient = webAuthClient.getSessionClient();

		// The spinner stays up until a result callback or a later step hides it.
		showLoadingView();
		// Sign out of any existing session before starting a new sign in
		webAuthClient.signOut(this, new RequestCallback<Integer, AuthorizationException>() {
			@Override
			public void onSuccess(Integer result) {
				signInWithOkta();
			}

			@Override
			public void onError(String error, AuthorizationException exception) {
				signInWithOkta();
			}
		});

		// The callback is registered on every createWebClient call. The previous client's callback
		// is removed when a new client is built, and the last one in onDestroy. Each
		// Okta login choice builds a new client.
		webAuthClient.registerCallback(new ResultCallback<AuthorizationStatus, AuthorizationException>() {
			@Override
			public void onSuccess(AuthorizationStatus status) {
				switch(status) {
					case AUTHORIZED:
						try {
							Tokens tokens = sessionClient.getTokens();
							// Tokens are read on the callback thread; the privacy dialog is then
							// shown on the UI thread, and agreeing sends the access token to the
							// backend.
							runOnUiThread(() -> showPrivacyPolicy(() -> loginWithOkta(tokens.getAccessToken())));
						} catch (AuthorizationException e) {
							TitanApplication.logWithoutUser("LoginActivity.createWebClient() onSuccess() FAILED. Details: " + e.getMessage());
							runOnUiThread(() -> {
								hideLoadingView();
								showError(getString(R.string.account_login_failure));
							});
						}
						break;
					case SIGNED_OUT:
						// Other statuses are ignored here.
						oktaLoginFailure = false;
						break;
					default:
				}
			}

			@Override
			public void onCancel() {
				// The user closed the login page, so only the spinner is removed.
				runOnUiThread(() -> hideLoadingView());
			}

			@Override
			public void onError(String msg, AuthorizationException error) {
				TitanApplication.logWithoutUser("LoginActivity.createWebClient() onError(). Details: " + (msg == null ?  "No Message." : msg) + ".\t" + (error != null ? error.getMessage() : "No exception."));

				// Shows the error only when the failure did not come from the sign-out that
				// loginWithOkta starts after a backend rejection.
				if (!oktaLoginFailure)
				{
					runOnUiThread(() -> {
						hideLoadingView();
						showError(getString(R.string.account_login_failure));
					});
				}
				oktaLoginFailure = false;
			}
		}, this);
	}

	public void loginWithOkta(String accessToken) {
		String encodedUrl;
		try {
			// The issuer URL is sent to the backend percent-encoded along with the token; for
			// example "a:/b" becomes "a%3A%2Fb".
			encodedUrl = URLEncoder.encode(oktaIssuerUrl, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			TitanApplication.logWithoutUser("LoginActivity.loginWithOkta(). Details: " + e.getMessage());
			showError(getString(R.string.account_login_failure));
			return;
		}

		// An empty encoded URL means no issuer was stored. The token is not sent and the error is
		// shown.
		if (StringUtils.isEmpty(encodedUrl))
		{
			TitanApplication.logWithoutUser("LoginActivity.loginWithOkta(). Details: 'encodedUrl' is empty");
			showError(getString(R.string.account_login_failure));
			return;
		}

		LoginApi api = new LoginApi();

		api.loginWithOkta(accessToken, encodedUrl, new LoginResponse() {
			@Override
			public void receivedError(LoginError error) {
				hideLoadingView();
				TitanApplication.logWithoutUser("LoginActivity.loginWithOkta() receivedError(). Details: " + error.name());
				showError(getString(R.string.account_login_failure));

				// The flag is raised before sign-out so the Okta onError it may trigger stays
				// silent.
				if (webAuthClient != null)
				{
					oktaLoginFailure = true;
					webAuthClient.signOutOfOkta(LoginActivity.this);
				}
			}

			@Override
			public void receivedResponse(JSONObject response) {
				UserManager man = UserManager.getInstance();
				man.loginUser(response, user -> {
					hideLoadingView();
					if(user != null) {
						loggedIn();
					} else {
						String message = getString(R.string.failed_to_load_user);
						AlertViewAction action = new AlertViewAction(getString(R.string.ok), null);
						AlertView alertView = new AlertView(LoginActivity.this, AlertViewType.ERROR, getString(R.string.error), message, action);
						alertView.show();
					}
				});
			}
		});
	}

	@Override
	public void onConnected(@Nullable Bundle bundle) {
		// Signs out first so every Google sign-in starts without a cached account, then runs a tap
		// that was recorded while the client was connecting.
		Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(status -> {
			if(launchGoogleSignInAfterConnected){
				launchGoogleSignInAfterConnected = false;
				selectedGoogleLogin();
			}
		});
	}

	@Override
	public void onConnectionSuspended(int i) {}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-enables the info button that its click handler disabled.
		infoButton.setEnabled(true);
	}

	private void sendPushToken() {
		// A token is fetched only when none is stored; if one is stored, nothing is sent from
		// here.
		pushToken = TitanUtils.getFireBaseToken(this);
		if (pushToken == null) {
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
				if (!task.isSuccessful()) {
					TitanApplication.log(TAG + ", Fetching FCM registration token failed, due to: " + task.getException());
					return;
				}
				pushToken = task.getResult();

				PushNotificationsApi pushApi = new PushNotificationsApi();
				// The token is marked as sent only after the backend accepts it, so a failed
				// registration is retried on a later call.
				pushApi.registerPushToken(this, pushToken, (success, response) -> {
					if(success) {
						TitanUtils.sentFirebaseToken(this, pushToken);
					}
				});
			});
		}
	}

	@Override
	protected void onDestroy() {
		// Removes the callback and cancels pending Okta work before the activity goes away, then
		// stops the callback thread.
		if (webAuthClient != null) {
			webAuthClient.unregisterCallback();
			webAuthClient.cancel();
			webAuthClient = null;
		}
		oktaCallbackExecutor.shutdown();
		super.onDestroy();
	}

	@Override
	public void selectedOktaLogin(String oktaIssuerUrl, String clientId, String loginHint) {
		// Stored first because signInWithOkta reads the login hint and loginWithOkta reads the
		// issuer URL later.
		this.oktaIssuerUrl = oktaIssuerUrl;
		this.oktaLoginHint = loginHint;

		setupOkta(oktaIssuerUrl, clientId);
	}

	private void signInWithOkta() {
		// The login hint pre-fills the username on the Okta login page.
		if (webAuthClient == null) {
			showError(getString(R.string.unable_to_open_okta_login_form));
		} else {
			AuthenticationPayload payload = new AuthenticationPayload.Builder()
					.setLoginHint(oktaLoginHint)
					.build();

			webAuthClient.signIn(this, payload);
		}
	}
}
