/*
 * Hosts the alert-device list and the user-tag list as the two pages of a ViewPager under a
 * two-tab header, and offers a menu switch for high-frequency scanning. Both child fragments are
 * built once in onCreate from the same coordinator and handed to the pager by position. Tab taps
 * move the pager and record the tab, so a rebuilt view selects it again. The scan menu item is
 * shown only when the coordinator holds at least one alert button; toggling it saves the setting
 * and asks the host activity to reload.
 */
package swipe.android.titanHst.fragments.hardware;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import swipe.android.titanHst.R;
import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.activities.TitanMainActivity;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.data.MyDevicesCoordinator;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.utils.ble.BeaconScanner;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.AlertView.AlertViewAction;
import swipe.android.titanHst.views.AlertView.AlertViewType;
import swipe.android.titanHst.views.DoubleTabView;

public class MyDevicesFragment extends BaseFragment implements DoubleTabView.DoubleTabListener, ViewPager.OnPageChangeListener {

    private static final String TAG = "MyDevicesFragment";

    private enum MyDevicesTabType { ALERT_BUTTONS, USER_TAGS }

    private MyDevicesCoordinator coordinator;
    /**
     * The same instances are returned for every getItem call, so each page keeps its adapter and
     * state.
     */
    private MyAlertButtonsFragment myAlertButtonsFragment;
    private MyUserTagsFragment myUserTagsFragment;

    private DoubleTabView tabView;
    private ViewPager viewPager;

    /**
     * Survives view recreation because the fragment instance keeps it; onCreateView reads it to
     * pick the tab.
     */
    private MyDevicesTabType currentTabType = MyDevicesTabType.ALERT_BUTTONS;

    public MyDevicesFragment() {

    }

    public static MyDevicesFragment newInstance(MyDevicesCoordinator coordinator) {
        MyDevicesFragment fragment = new MyDevicesFragment();
        fragment.coordinator = coordinator;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both children share this coordinator; if it is null, neither child loads anything.
        myAlertButtonsFragment = MyAlertButtonsFragment.newInstance(coordinator);
        myUserTagsFragment = MyUserTagsFragment.newInstance(coordinator);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_devices, container, false);

        tabView = rootView.findViewById(R.id.tags_tabs);
        tabView.setTabTitles(getString(R.string.alert_buttons).toUpperCase(), getString(R.string.user_tags).toUpperCase());
        tabView.setTabListener(this);

        LocationTagsPagerAdapter pagerAdapter = new LocationTagsPagerAdapter(getChildFragmentManager());

        viewPager = rootView.findViewById(R.id.viewpager);
        // With only two pages, a limit of 2 keeps both page views alive whichever tab is shown.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        if (currentTabType == MyDevicesTabType.ALERT_BUTTONS) {
            tabView.selectFirstTab();
        }
        else {
            tabView.selectSecondTab();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Restore the resize soft input mode
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (getActivity() == null) {
            return super.onOptionsItemSelected(item);
        }

        // The dialog's wording and button follow the stored setting, and its action saves the
        // opposite value.
        if (item.getItemId() == R.id.scan_item) {
            boolean isHighFrequencyScanning = TitanUtils.getHighFrequencyScanningEnabled(getActivity());

            String message = getString(R.string.enable_hfs_mode_prompt);
            String enableButtonText = getString(R.string.enable);

            if (isHighFrequencyScanning) {
                enableButtonText = getString(R.string.disable);
                message = getString(R.string.disable_hfs_mode_prompt);
            }

            AlertViewAction cancel = AlertViewAction.cancelAction(getActivity());
            // The setting is read when the menu item is tapped, so the action saves the inverse of
            // that value even if the setting changes before the button is pressed.
            AlertViewAction toggleAction = new AlertViewAction(enableButtonText, () -> saveHighFrequencyScanning( ! isHighFrequencyScanning));

            AlertView alertView = new AlertView(getActivity(), AlertViewType.INFO, "", message,
                    toggleAction, cancel);

            alertView.show();
        }

        // The super result is returned even when the scan item was handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only enabling is checked: it needs the activity's beacon scanner and Bluetooth on, while
     * disabling is always saved. After saving, the success message's callback asks a
     * TitanMainActivity host to reload; other hosts are left as they are.
     */
    private void saveHighFrequencyScanning(boolean isScanning) {
        if (getContext() == null) {
            return;
        }

        if (isScanning) {
            // Assumes the host is a MainActivity; another activity type throws a
            // ClassCastException.
            BeaconScanner scanner = ((MainActivity) getActivity()).getBeaconScanner();
            if (scanner == null || !TitanUtils.isBluetoothEnabled()) {
                showError(R.string.unable_to_enable_high_frequency_scanning_bluetooth);
                return;
            }
        }

        TitanUtils.saveHighFrequencyScanning(getContext(), isScanning);
        TitanApplication.log("User has toggled the high frequency scan mode. isEnabled: " + isScanning);
        showSuccess(R.string.needs_reload, () -> {
            FragmentActivity activity = getActivity();

            if (activity instanceof TitanMainActivity) {
                TitanMainActivity mainActivity = (TitanMainActivity) activity;

                mainActivity.userNeedsReload();
            }
        });
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.my_devices_menu, menu);

        MenuItem scanItem = menu.findItem(R.id.scan_item);

        // With no coordinator the count stays 0 and the scan item is hidden.
        int size = 0;
        if (coordinator != null) {
            size = coordinator.getAlertButtons().size();
        }

        if (size > 0) {
            scanItem.setVisible(true);
        }
        else {
            scanItem.setVisible(false);
        }
    }

    @Override
    public void selectedFirstTab() {
        // Index 0 is the alert devices page, matching getFragment.
        viewPager.setCurrentItem(0);

        currentTabType = MyDevicesTabType.ALERT_BUTTONS;
    }

    @Override
    public void selectedSecondTab() {
        viewPager.setCurrentItem(1);

        currentTabType = MyDevicesTabType.USER_TAGS;
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    /**
     * Empty, so a swipe between pages updates neither currentTabType nor the tab header.
     */
    @Override
    public void onPageSelected(int i) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach the resumed state,
     * while the other page stays started.
     */
    private class LocationTagsPagerAdapter extends FragmentPagerAdapter {

        public LocationTagsPagerAdapter(FragmentManager fm) {
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            return MyDevicesFragment.this.getFragment(position);
        }

        @Override
        public int getCount() {
            // Must agree with getFragment, which maps 0 to alert devices and any other position to
            // user tags.
            return 2;
        }
    }

    private Fragment getFragment(int position) {
        if (position == 0) {
            return myAlertButtonsFragment;
        }

        return myUserTagsFragment;
    }

    @Override public int getTitleStringId() {
        return R.string.my_devices;
    }
}
