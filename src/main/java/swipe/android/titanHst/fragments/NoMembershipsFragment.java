/*
 * Shows an empty layout and at once pops an info alert offering two ways to add a site: scanning a
 * QR code or typing a site code. Both alert actions call the same helper, which pushes a new
 * MeFragment and then asks it to open its sites screen, passing whether the camera should open on
 * load. The options menu has a single me item, which also pushes a MeFragment.
 */
package swipe.android.titanHst.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import swipe.android.titanHst.R;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.views.AlertView;

public class NoMembershipsFragment extends BaseFragment {

    public static NoMembershipsFragment newInstance() {
        return new NoMembershipsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_no_memberships, container, false);
        // The alert is built on every view creation, so each time this fragment's view is
        // recreated the alert appears again.
        displayNoMembershipsDialog();
        return view;
    }

    private void displayNoMembershipsDialog() {
        String title = getString(R.string.let_us_help_you);
        String message = getString(R.string.no_memberships_message);
        String enterSiteCodeText = getString(R.string.enter_site_code);
        String scanQrCodeText = getResources().getString(R.string.scan_qr_code);

        AlertView.AlertViewAction qrCodeAction = new AlertView.AlertViewAction(scanQrCodeText, () -> {
            this.goToSiteCodeFragement(true);
        });

        AlertView.AlertViewAction enterSiteCodeAction = new AlertView.AlertViewAction(enterSiteCodeText, () -> {
            this.goToSiteCodeFragement(false);
        });

        AlertView alertView = new AlertView(getContext(), AlertView.AlertViewType.INFO, title, message, enterSiteCodeAction, qrCodeAction);
        alertView.show();
    }

    private void goToSiteCodeFragement(boolean openCameraOnLoad) {
        // goToFragment runs before goToMySites, so the MeFragment has already been handed to
        // navigation when it is told which sites screen to open; true opens the camera for QR
        // scanning, false goes to code entry.
        MeFragment meFragment = new MeFragment();
        goToFragment(meFragment);
        meFragment.goToMySites(openCameraOnLoad);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Rebuilds the menu on each resume so inflateMenu runs again and the me item gets its
        // localized title.
        reloadOptionsMenu();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void appEnteredForeground() {
        super.appEnteredForeground();
    }

    @Override
    public void goToFragment(BaseFragment fragment)
    {
        super.goToFragment(fragment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == R.id.me) {
            goToFragment(new MeFragment());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.me_menu, menu);
        MenuItem meMenuItem = menu.findItem(R.id.me);
        // findItem returns null if the inflated menu has no me id, and the guard skips setting the
        // title in that case.
        if (meMenuItem != null) {
            meMenuItem.setTitle(getString(R.string.me_button));
        }
    }

    @Override
    public void fragmentDismissed() {

    }

    @Override
    public int getTitleStringId() {
        return R.string.sos_title;
    }
}
