/*
 * Runs a multi-step account registration in which each step is a RegisterFormFragment in the
 * bottom container that reports submitted values back through the RegisterFormListener callbacks
 * here. Values build up in registerUser, and remote checks go through registerApi. A passed step
 * calls goToNextStep, which advances currentStep, pushes a fragment onto the back stack and
 * refreshes the title, description, dots and header buttons. Back navigation undoes the same
 * updates and pops the stack, so currentStep must match the back-stack depth. After the final
 * registration call it opens VerifyAccountActivity and passes that outcome on to its own caller.
 */
package swipe.android.titanHst.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.api.RegisterApi;
import swipe.android.titanHst.fragments.RegisterFormFragment;
import swipe.android.titanHst.model.registration.TitanRegisterUser;
import swipe.android.titanHst.model.registration.TitanRegistrationStep;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.LoadingView;

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, RegisterFormFragment.RegisterFormListener {

	/**
	 * Extra keys: EMAIL and SITE_CODE prefill registerUser at start, EMAIL and PASSWORD are
	 * returned after success, and EXISTING_EMAIL carries an email the server reported as already
	 * registered.
	 */
	public static final String EMAIL_EXTRA = "EMAIL";
	public static final String PASSWORD_EXTRA = "PASSWORD";
	public static final String SITE_CODE_EXTRA = "SITE_CODE";
	public static final String EXISTING_EMAIL_EXTRA = "EXISTING_EMAIL";

	/**
	 * Result codes for the caller; 34 is also the request code used for VerifyAccountActivity.
	 */
	public static final int GET_STARTED_RESULT_CODE = 34;
	public static final int EXISTING_EMAIL_RESULT_CODE = 33;

	private LoadingView loadingView;
	private List<View> dotViews = new ArrayList<>();

	private RegisterApi registerApi = new RegisterApi();
	private TitanRegisterUser registerUser = new TitanRegisterUser();
	/**
	 * Starts at the first step and is changed only by goToNextStep, onBackPressed and the restore
	 * loop in onCreate.
	 */
	private TitanRegistrationStep currentStep = TitanRegistrationStep.firstStep();
	/**
	 * Set in onDestroy so API callbacks that arrive later return before touching loadingView,
	 * which onDestroy nulls.
	 */
	private boolean destroyed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TitanUtils.setAccessibilityManager((AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE));
		// Themes must be set before setContentView to affect the layout; if both options are on,
		// the negative-colors theme is set last and wins.
		if (TitanUtils.getAccessibilityFeaturesEnabled(this)) {
			setTheme(R.style.AppTheme_Accessible);
		}
		if (TitanUtils.isAccessibilityNegativeColorsEnabled()) {
			setTheme(R.style.AppTheme_NegativeColors);
		}
		setContentView(R.layout.activity_register);

		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String email = extras.getString(EMAIL_EXTRA);
			if (email != null) {
				registerUser.email = email;
			}

			String siteCode = extras.getString(SITE_CODE_EXTRA);
			if (siteCode != null) {
				registerUser.orgUnitCode = siteCode;
			}
		}

		loadingView = findViewById(R.id.loading_view);

		//Setup listeners for buttons
		findViewById(R.id.cancel_text_left).setOnClickListener(this);
		findViewById(R.id.cancel_text_right).setOnClickListener(this);
		findViewById(R.id.contact_us).setOnClickListener(this);
		findViewById(R.id.back_image).setOnClickListener(this);

		dotViews.add(findViewById(R.id.dot_1));
		dotViews.add(findViewById(R.id.dot_2));
		dotViews.add(findViewById(R.id.dot_3));
		dotViews.add(findViewById(R.id.dot_4));
		dotViews.add(findViewById(R.id.dot_5));

		// A fresh start adds the first form fragment without a back-stack entry.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.bottom_container, RegisterFormFragment.newInstance(currentStep)).commit();
			setDotEnabled(0);
		} else {
			// The fragment manager restores its fragments but currentStep restarts at the first
			// step, so it is advanced once per back-stack entry, as each goToNextStep adds one;
			// two entries put it on the third step.
			for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
				currentStep = currentStep.nextStep();
			}
			setDotEnabled(currentStep.stepNumber());
			setupNavigationHeaders();
		}
		updateStepDescription();
	}

	@Override
	protected void onDestroy() {
		destroyed = true;
		loadingView = null;
		dotViews = null;

		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

			case R.id.back_image:
				onBackPressed();
				break;

			case R.id.cancel_text_left:
			case R.id.cancel_text_right:
				finish();
				break;

			case R.id.contact_us:
				PopupMenu popup = new PopupMenu(this, view);
				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.contact_menu, popup.getMenu());
				popup.setOnMenuItemClickListener(this);
				popup.show();
				break;
		}
	}

	/**
	 * Enables only the dot at index position; a position outside 0 to 4 disables all five.
	 */
	private void setDotEnabled(int position) {
		for (int i = 0; i < dotViews.size(); i++) {
			dotViews.get(i).setEnabled(i == position);
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.call:
				callClicked();
				return true;

			case R.id.email:
				emailClicked();
				return true;
		}

		return false;
	}

	private void callClicked() {
		// Without CALL_PHONE permission this only requests it; onRequestPermissionsResult just
		// delegates to the superclass, so the call starts only when Call is tapped again after
		// granting.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
		} else {
			startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + TitanUtils.titanPhoneNumber())));
		}
	}

	private void emailClicked() {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{TitanUtils.supportEmailAddress()});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_email_subject));

		startActivity(Intent.createChooser(emailIntent, getString(R.string.select_email_sender)));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	private void goToNextStep() {
		// currentStep is advanced first because the new fragment and the description, dot and
		// header updates all read it.
		currentStep = currentStep.nextStep();

		RegisterFormFragment fragment = RegisterFormFragment.newInstance(currentStep);
		getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left, R.anim.slide_from_left, R.anim.slide_to_right)
				.replace(R.id.bottom_container, fragment, RegisterFormFragment.class.toString())
				.addToBackStack(null)//allow back press removes fragments
				.commit();
		updateStepDescription();
		setDotEnabled(currentStep.stepNumber());
		setupNavigationHeaders();
	}

	/**
	 * Compares by identity against firstStep(): later steps show the back arrow and right-hand
	 * cancel, the first step shows contact and left-hand cancel; INVISIBLE keeps each hidden
	 * button's space.
	 */
	private void setupNavigationHeaders() {

		//Show back navigation if on steps other than the first step
		if (currentStep != TitanRegistrationStep.firstStep()) {
			findViewById(R.id.back_image).setVisibility(View.VISIBLE);
			findViewById(R.id.contact_us).setVisibility(View.INVISIBLE);

			findViewById(R.id.cancel_text_right).setVisibility(View.VISIBLE);
			findViewById(R.id.cancel_text_left).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.contact_us).setVisibility(View.VISIBLE);
			findViewById(R.id.back_image).setVisibility(View.INVISIBLE);

			findViewById(R.id.cancel_text_left).setVisibility(View.VISIBLE);
			findViewById(R.id.cancel_text_right).setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public TitanRegisterUser getRegisterUser() {
		return registerUser;
	}

	@Override
	public void submittedSetupAccount(String email, String siteCode) {
		// The email is checked first and the site code only if the email passes; the email is
		// stored even when its check fails, the site code only once it passes.
		loadingView.show();
		registerApi.isUsernameValid(email, registerError -> {
			if (destroyed) {
				return;
			}
			registerUser.email = email;

			//If all is good check site code, otherwise show the error message
			if (registerError == null) {
				registerApi.isOrgUnitCodeValid(siteCode, isOrgUnitCodeError -> {
					if (destroyed) {
						return;
					}

					loadingView.hide();
					if (isOrgUnitCodeError == null) {
						registerUser.orgUnitCode = siteCode;
						goToNextStep();
					} else {
						showError(isOrgUnitCodeError.message(this), false);
					}
				});
			} else {
				loadingView.hide();
				// On ALREADY_EXISTS the OK listener sets EXISTING_EMAIL_RESULT_CODE with the email
				// before showError finishes, so the caller receives it; USER_NOT_VERIFIED also
				// finishes, and other errors leave the user on this step.
				if (registerError == RegisterApi.RegistrationError.ALREADY_EXISTS) {
					showError(registerError.message(this), true, () -> {
						Intent result = new Intent();
						result.putExtra(EXISTING_EMAIL_EXTRA, email);
						setResult(EXISTING_EMAIL_RESULT_CODE, result);
					});
				} else {
					boolean shouldFinish = registerError == RegisterApi.RegistrationError.USER_NOT_VERIFIED;
					showError(registerError.message(this), shouldFinish);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == GET_STARTED_RESULT_CODE) {
			Intent result = new Intent();
			result.putExtra(EMAIL_EXTRA, registerUser.email);
			result.putExtra(PASSWORD_EXTRA, registerUser.password);
			setResult(GET_STARTED_RESULT_CODE, result);
			finish();
		} else {
			finish();
		}

	}

	@Override
	public void submittedName(String firstName, String lastName) {
		registerUser.lastName = lastName;
		registerUser.firstName = firstName;
		goToNextStep();
	}

	@Override
	public void submittedPassword(String password) {
		// A 7-character password is rejected with an alert and the step stays; 8 characters pass.
		if (password.length() < 8) {
			showError(getResources().getString(R.string.password_too_short), false);
			return;
		}

		registerUser.password = password;
		goToNextStep();
	}

	@Override
	public void submittedPhoneNumber(String countryCode, String phoneNumber, boolean isResend) {
		// On success the number is saved; isResend true only re-sends the code without advancing,
		// and any error shows the same invalid-number alert.
		loadingView.show();
		registerApi.sendPhoneVerificationCode(phoneNumber, countryCode, registerUser.email, error -> {
			if (destroyed) {
				return;
			}
			loadingView.hide();

			if (error == null) {
				registerUser.countryCode = countryCode;
				registerUser.phoneNumber = phoneNumber;

				if (!isResend) {
					goToNextStep();
				}
			} else {
				showError(getResources().getString(R.string.invalid_phone_number), false);
			}
		});
	}

	@Override
	public void selectedResendVerificationCode() {
		// Reuses the country code and number saved by the last successful submittedPhoneNumber.
		submittedPhoneNumber(registerUser.countryCode, registerUser.phoneNumber, true);
	}

	@Override
	public void submittedPhoneVerificationCode(String code) {
		// Stored first so the registration request includes every collected field; on success
		// verification continues in VerifyAccountActivity.
		registerUser.phoneVerificationCode = code;

		loadingView.show();
		registerApi.registerUser(registerUser, error -> {
			if (destroyed) {
				return;
			}

			loadingView.hide();
			if (error != null) {
				// Close registration if the account already exists or isn't verified
				boolean finish = error == RegisterApi.RegistrationError.ALREADY_EXISTS || error == RegisterApi.RegistrationError.USER_NOT_VERIFIED;
				showError(error.message(this), finish);
			} else {
				openVerifyAccountActivity(registerUser);

			}
		});
	}

	private void openVerifyAccountActivity(@NonNull TitanRegisterUser user) {
		Intent intent = new Intent(this, VerifyAccountActivity.class);
		intent.putExtra(EMAIL_EXTRA, user.email);
		startActivityForResult(intent, GET_STARTED_RESULT_CODE);
	}

	private void updateStepDescription() {
		if (currentStep == null) {
			return;
		}

		TextView titleTextView = findViewById(R.id.title_text);
		TextView stepDescriptionTextView = findViewById(R.id.step_description);
		String description = getResources().getString(currentStep.descriptionId());

		//Add description for verify phone
		if (currentStep == TitanRegistrationStep.VERIFY_PHONE) {
			// Country code "1" and number "5551234" give "+1 5551234", placed on its own line
			// between the step text and the second message part.
			String phoneNumber = "+" + registerUser.countryCode + " " + registerUser.phoneNumber;
			description += ":\n" + phoneNumber + "\n" + getResources().getString(R.string.phone_verification_message_part2);
		}

		animateTextViewChange(titleTextView, getResources().getString(currentStep.titleId()));
		animateTextViewChange(stepDescriptionTextView, description);
	}

	private void animateTextViewChange(TextView textView, String newText) {
		// Fades out over 150 ms, swaps the text when the fade ends, then fades in over 150 ms,
		// about 300 ms in all.
		textView.animate()
				.setDuration(150)
				.alpha(0)
				.withEndAction(() -> {
					textView.setText(newText);
					textView.animate()
							.setDuration(150)
							.alpha(1)
							.start();
				})
				.start();
	}

	@Override
	public void onBackPressed() {
		// Back does nothing while loading so the step cannot change during a pending request; on
		// the first step the default runs, otherwise step state moves back before super pops the
		// fragment.
		if (loadingView.getVisibility() == View.VISIBLE) { //Prevent going back if loading
			return;
		} else if (currentStep == TitanRegistrationStep.firstStep()) {
			super.onBackPressed();
			return;
		}

		currentStep = currentStep.previousStep();
		updateStepDescription();
		setDotEnabled(currentStep.stepNumber());
		setupNavigationHeaders();
		super.onBackPressed();
	}

	public void showError(String errorMessage, final boolean finish) {
		showError(errorMessage, finish, null);
	}

	/**
	 * The listener runs before finish, so a listener that calls setResult does so before the
	 * activity closes.
	 */
	public void showError(String errorMessage, final boolean finish, AlertView.AlertActionListener listener) {

		AlertView.AlertViewAction okAction = new AlertView.AlertViewAction("OK", () -> {
			if (listener != null) {
				listener.actionSelected();
			}

			if (finish) {
				finish();
			}
		});

		AlertView alert = new AlertView(this, AlertView.AlertViewType.ERROR, getResources().getString(R.string.error), errorMessage, okAction);
		alert.show();
	}

	/**
	 * hideLoadingView nulls the field, so this looks the view up again by id.
	 */
	public void showLoadingView() {
		if (loadingView != null) {
			loadingView.show();
		} else {
			loadingView = findViewById(R.id.loading_view);
			loadingView.show();
		}
	}

	public void hideLoadingView() {
		if (loadingView == null) {
			return;
		}

		loadingView.hide();
		loadingView = null;
	}
}
