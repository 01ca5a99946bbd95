/*
 * Hosts the phone number editing form in a PhoneNumberFormFragment and drives it from two action
 * bar items. The fragment is created on first launch and looked up again after recreation. The
 * activity is the form's listener, so each data change invalidates the options menu, which checks
 * the adapter again and enables Next only for valid input. Skip closes the screen, Next hands
 * submission to the fragment, and a top margin equal to the theme's action bar height keeps the
 * content below the bar.
 */
package swipe.android.titanHst.activities;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.PhoneNumberFormAdapter;
import swipe.android.titanHst.fragments.PhoneNumberFormFragment;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.LoadingView;

public class PhoneNumberActivity extends AppCompatActivity implements PhoneNumberFormAdapter.PhoneNumberFormListener {

    public static final String USER_ARGUMENT = "USER";

    private LoadingView loadingView;
    private PhoneNumberFormFragment formFragment;
    private TitanUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TitanUtils.setAccessibilityManager((AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE));
        // Themes are applied before setContentView so the inflated layout uses them. When both
        // checks pass, the negative colors theme is set last and wins.
        if (TitanUtils.getAccessibilityFeaturesEnabled(this)) {
            setTheme(R.style.AppTheme_Accessible);
        }
        if (TitanUtils.isAccessibilityNegativeColorsEnabled()) {
            setTheme(R.style.AppTheme_NegativeColors);
        }
        setContentView(R.layout.activity_phone_number);

        user = (TitanUser) getIntent().getSerializableExtra(USER_ARGUMENT);

        // The fragment is created only on first launch. On recreation the manager has already
        // restored it, and adding another would stack a second form in the container.
        if (savedInstanceState == null) {
            formFragment = PhoneNumberFormFragment.newInstance(null, user);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, formFragment)
                    .commit();
        } else {
            formFragment = (PhoneNumberFormFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
        // Running pending transactions now attaches the fragment before the options menu is first
        // built, so onCreateOptionsMenu can read its adapter.
        getSupportFragmentManager().executePendingTransactions();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.edit_phone_number);
        }

        loadingView = findViewById(R.id.loading_view);

        // adjust margins based on actionbar height
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            // When the attribute does not resolve, the margin stays 0. For example, a 56dp bar at
            // density 3 gives a 168-pixel top margin.
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        FrameLayout mainLayout = findViewById(R.id.main_layout);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();
        layoutParams.setMargins(0, actionBarHeight, 0, 0);
        mainLayout.setLayoutParams(layoutParams);
    }

    @Override
    protected void onDestroy() {
        loadingView = null;
        super.onDestroy();
    }

    public void showLoadingView() {
        loadingView.show();
    }

    public void hideLoadingView() {
        loadingView.hide();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // String resource ids are reused as item ids, which lets onOptionsItemSelected match the
        // items by their R.string values.
        menu.add(Menu.NONE, R.string.skip, Menu.NONE, R.string.skip);
        menu.add(Menu.NONE, R.string.next, Menu.NONE, R.string.next);
        menu.findItem(R.string.skip).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.string.next).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Next stays disabled until the fragment and its adapter exist and the adapter reports
        // valid input, so it is disabled on the first pass before the form is set up.
        if (formFragment != null && formFragment.adapter != null && formFragment.adapter.isPhoneNumberInputValid()) {
            menu.findItem(R.string.next).setEnabled(true);
        } else {
            menu.findItem(R.string.next).setEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.skip) {
            // Return to last page
            finish();
            return true;
        } else if (item.getItemId() == R.string.next) {
            // Submission and its validation are left to the fragment. The activity only forwards
            // the tap.
            formFragment.selectedSubmitButton();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void selectedCountryCodePicker() {}

    @Override
    public void formDataChanged() {
        // Invalidating makes onCreateOptionsMenu run again, which re-evaluates whether Next is
        // enabled after every change to the form.
        invalidateOptionsMenu();
    }
}
