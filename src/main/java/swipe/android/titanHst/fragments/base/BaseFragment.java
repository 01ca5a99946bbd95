/*
 * Base class for the app's fragments. It keeps the current user, taken from a UserActivity host
 * and refreshed through UserManager's observer callback. It sends navigation, loading overlays and
 * messages to the nearest TabContainerFragment or LoadingViewHolder found in its parent or
 * grandparent fragment. Without a container, loading calls fall back to a LoadingViewHolder
 * activity and errors fall back to a standalone AlertView, while success, info and navigation
 * calls do nothing. Call state, location and events come from a MainActivity, VoiceCallHolder or
 * BaseFragmentEventResponder host, and subclasses override the title, menu and flag hooks.
 */
package swipe.android.titanHst.fragments.base;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.UserActivity;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.activities.main.VoiceCallHolder;
import swipe.android.titanHst.data.UserManager;
import swipe.android.titanHst.fragments.TabContainerFragment;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.LoadingViewHolder;

public class BaseFragment extends Fragment implements UserManager.UserUpdateObserver {

    /**
     * 30,000 ms: the oldest a location fix may be for getLastRecentLocation to return it.
     */
    private static final int RECENT_LOCATION_CUTOFF = 1000 * 30; //thirty seconds

    private static final String TAG = BaseFragment.class.getSimpleName();

    /**
     * Null when the host is not a UserActivity; replaced whenever UserManager reports an update.
     */
    private TitanUser user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onAttach normally runs first and sets the user, so this branch acts only when the user
        // is still null.
        if (getActivity() instanceof UserActivity && user == null) {
            user = ((UserActivity)getActivity()).getCurrentUser();
            UserManager.getInstance().addUserUpdateObserver(this);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Read again on every attach, so a fragment that is re-attached picks up the host's
        // current user.
        if (getActivity() instanceof UserActivity) {
            user = ((UserActivity)getActivity()).getCurrentUser();
            UserManager.getInstance().addUserUpdateObserver(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (getActivity() instanceof UserActivity) {
            UserManager.getInstance().removeUserUpdateObserver(this);
        }
    }

    @Override
    public void userUpdated(TitanUser updatedUser) {
        this.user = updatedUser;
    }

    /**
     * Searches only the parent and the grandparent; a container deeper in the hierarchy is not
     * found, and the method returns null.
     */
    private TabContainerFragment getTabContainerFragment() {

        if (getParentFragment() != null && getParentFragment() instanceof TabContainerFragment) {
            return ((TabContainerFragment)getParentFragment());
        }

        if (getParentFragment() !=null && getParentFragment().getParentFragment() != null && getParentFragment().getParentFragment() instanceof TabContainerFragment) {
            return (TabContainerFragment)getParentFragment().getParentFragment();
        }

        return null;
    }

    /**
     * Uses the same two-level search as getTabContainerFragment, but for LoadingViewHolder.
     */
    private LoadingViewHolder getLoadingViewHolderFragment() {

        if (getParentFragment() != null && getParentFragment() instanceof LoadingViewHolder) {
            return ((LoadingViewHolder)getParentFragment());
        }

        if (getParentFragment() !=null && getParentFragment().getParentFragment() != null && getParentFragment().getParentFragment() instanceof LoadingViewHolder) {
            return (LoadingViewHolder)getParentFragment().getParentFragment();
        }

        return null;
    }


    /**
     * No-op hook; subclasses add their menu items here.
     */
    public void inflateMenu(Menu menu, MenuInflater inflater) {


    }

    /**
     * Invalidating the menu makes the host rebuild it; nothing happens while the fragment is
     * detached.
     */
    public void reloadOptionsMenu() {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    public void reloadTitle() {

        if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).updateActionBarTitle();
        }
    }

    public void appEnteredForeground() {
        //does nothing by default
    }

    public TitanUser getCurrentUser() {
        return user;
    }

    public TitanUser getUser() { return user; }

    /**
     * The stream is closed by try-with-resources even when decoding fails. BitmapFactory returns
     * null for data it cannot decode, and an attached activity is required.
     */
    protected Bitmap decodeImage(Uri uri) throws IOException {
        try (InputStream in = getActivity().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * Set by fragmentOpened and cleared by fragmentDismissed, which each navigation method below
     * calls before moving.
     */
    private boolean fragmentOpen = false;

    public void fragmentDismissed() {
        fragmentOpen = false;
    }

    public void fragmentOpened() {
        fragmentOpen = true;
    }

    public boolean isFragmentOpen() {
        return fragmentOpen;
    }

    /**
     * Hides the keyboard and marks the fragment dismissed before the container navigates; goBack,
     * goBackToRoot and goToFragment use the same order, and with no container none of them does
     * anything.
     */
    public void goBackSilently(Class onFragmentClass) {

        TabContainerFragment closestTabContainer = getTabContainerFragment();

        if (closestTabContainer != null) {
            closeKeyboard();
            fragmentDismissed();
            closestTabContainer.goBackSilently(onFragmentClass);
        }
    }

    public void goBack() {

        Log.d(TAG, "goBack: ");


        TabContainerFragment closestTabContainer = getTabContainerFragment();

        if (closestTabContainer != null) {
            closeKeyboard();
            fragmentDismissed();
            closestTabContainer.goBack();
        }
    }

    public void goBackToRoot() {

        Log.d(TAG, "goBackToRoot: ");


        TabContainerFragment closestTabContainer = getTabContainerFragment();

        if (closestTabContainer != null) {
            closeKeyboard();
            fragmentDismissed();
            closestTabContainer.goBackToRoot();
        }
    }

    public void goToFragment(BaseFragment fragment) {
        TabContainerFragment closestTabContainer = getTabContainerFragment();
        if (closestTabContainer != null) {
            closeKeyboard();
            fragmentDismissed();
            closestTabContainer.moveToFragment(fragment);
        }
    }

    /**
     * A LoadingViewHolder parent fragment takes precedence over the activity; with neither, the
     * call does nothing.
     */
    public void dimView() {

        LoadingViewHolder loadingView = getLoadingViewHolderFragment();
        if (loadingView != null) {
            loadingView.dimView();
        } else if (getActivity() != null && getActivity() instanceof LoadingViewHolder) {
            ((LoadingViewHolder) getActivity()).dimView();
        }

    }

    public void showLoadingView() {

        LoadingViewHolder loadingView = getLoadingViewHolderFragment();
        if (loadingView != null) {
            loadingView.showLoadingView();
        } else if (getActivity() != null && getActivity() instanceof LoadingViewHolder) {
            ((LoadingViewHolder) getActivity()).showLoadingView();
        }
    }

    public void hideLoadingView() {

        LoadingViewHolder loadingView = getLoadingViewHolderFragment();
        if (loadingView != null) {
            loadingView.hideLoadingView();
        } else if (getActivity() != null && getActivity() instanceof LoadingViewHolder) {
            ((LoadingViewHolder) getActivity()).hideLoadingView();
        }

    }


    /**
     * Asks the tab container, not the LoadingViewHolder, and returns false when there is no
     * container.
     */
    public boolean loadingViewVisible() {
        TabContainerFragment closestTabContainer = getTabContainerFragment();
        if (closestTabContainer != null) {
            return closestTabContainer.loadingViewVisible();
        }

        return false;
    }

    /**
     * Does nothing while detached, because the message string cannot be resolved without a
     * context.
     */
    public void showError(int messageId) {

        if (getContext() != null) {
            this.showError(getContext().getResources().getString(messageId), null);
        }
    }

    public void showError(int messageId, AlertView.AlertActionListener actionListener) {

        if (getContext() != null) {
            this.showError(getContext().getResources().getString(messageId), actionListener);
        }
    }

    public void showError(String message) {
        this.showError(message, null);
    }

    /**
     * The action listener is used only by the fallback AlertView; the container path shows the
     * message without it.
     */
    public void showError(String message, AlertView.AlertActionListener actionListener) {

        if (getContext() == null) {
            return;
        }

        TabContainerFragment closestTabContainer = getTabContainerFragment();
        if (closestTabContainer != null) {
            closestTabContainer.showError(message);
        } else if (getContext() != null) {
            AlertView.AlertViewAction action = new AlertView.AlertViewAction(getString(R.string.ok), actionListener);
            AlertView alertView = new AlertView(getContext(), AlertView.AlertViewType.ERROR, getString(R.string.error), message, action);
            alertView.show();
        }
    }

    /**
     * With no tab container, the success message is not shown at all.
     */
    public void showSuccess(String message) {

        TabContainerFragment closestTabContainer = getTabContainerFragment();
        if (closestTabContainer != null) {
            closestTabContainer.showSuccess(message);
        }
    }


    public void showSuccess(String message, AlertView.AlertActionListener actionListener) {

        TabContainerFragment closestTabContainer = getTabContainerFragment();
        if (closestTabContainer != null) {
            closestTabContainer.showSuccess(message, actionListener);
        }
    }

    public void showSuccess(int messageId) {
        if (getContext() != null) {
            this.showSuccess(getContext().getResources().getString(messageId));
        }
    }

    public void showSuccess(int messageId, AlertView.AlertActionListener actionListener) {
        if (getContext() != null) {
            this.showSuccess(getContext().getResources().getString(messageId), actionListener);
        }
    }

    /**
     * Needs both a container and a context; otherwise the info message is dropped.
     */
    public void showInfo(int titleMessage, String message) {
        TabContainerFragment closestTabContainer = getTabContainerFragment();
        if (closestTabContainer != null && getContext() != null) {
            closestTabContainer.showInfo(getContext().getResources().getString(titleMessage), message);
        }
    }


    public void showInfo(String title, String message) {
        TabContainerFragment closestTabContainer = getTabContainerFragment();
        if (closestTabContainer != null ) {
            closestTabContainer.showInfo(title, message);
        }
    }


    /**
     * Calls equals on alertId, so the id must be non-null; a null active call id or a host that is
     * not a MainActivity gives false.
     */
    protected boolean alertHasOngoingAudioCall(String alertId) {

        if (getActivity() != null && getActivity() instanceof MainActivity) {
            return alertId.equals(((MainActivity)getActivity()).getActiveCallId());
        }

        return false;
    }

    protected boolean isInActiveCall() {
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            return ((MainActivity)getActivity()).isInActiveCall();
        }

        return false;
    }

    /**
     * Null when the host is not a MainActivity or when the activity has no active call.
     */
    protected String getActiveAudioCall() {

        if (getActivity() != null && getActivity() instanceof MainActivity) {
            return ((MainActivity)getActivity()).getActiveCallId();
        }

        return null;
    }

    /**
     * Connect casts the host to VoiceCallHolder, ends its call and runs joinCall 2100 ms later on
     * the main looper; the red cancel action runs nothing.
     */
    protected void promptUserToSwitchCalls(Runnable joinCall) {

        if (joinCall == null || getContext() == null || getActivity() == null) {
            return;
        }

        String connect = getString(R.string.connect);
        String existingAudioCall = getString(R.string.existing_audio_call);
        String alreadyConnectedPrompt = getString(R.string.already_connected_to_audio_call_prompt);

        AlertView.AlertViewAction connectAction = new AlertView.AlertViewAction(connect, () -> {
            ((VoiceCallHolder)getActivity()).endCall();

            //give the call time to end
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(joinCall::run, 2100);
        });

        AlertView.AlertViewAction cancelAction = AlertView.AlertViewAction.redCancelAction(getContext());

        AlertView alertView = new AlertView(getContext(), AlertView.AlertViewType.INFO, existingAudioCall, alreadyConnectedPrompt, connectAction, cancelAction);
        alertView.show();
    }


    /**
     * Hides the keyboard using the focused view's window token; with no focused view nothing is
     * hidden.
     */
    public void closeKeyboard() {

        if (getActivity() == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        View currentFocus = getActivity().getCurrentFocus();

        if (currentFocus != null && imm != null) {
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }


    /**
     * For a fix taken at time t, a check at t+20,000 ms returns it and a check at t+31,000 ms
     * returns null. A fix time later than now gives a negative difference, which also passes.
     */
    protected Location getLastRecentLocation() {

        if (getActivity() != null && getActivity() instanceof MainActivity) {
            Location location = ((MainActivity)getActivity()).getLastKnownLocation();

            if (location == null) {
                return null;
            }

            long lastKnownLocationTime = location.getTime();
            long nowTime = (new Date()).getTime();
            if ((nowTime - lastKnownLocationTime) <= RECENT_LOCATION_CUTOFF) {
                return location;
            }
        }

        return null;
    }

    /**
     * Events are delivered only when the host activity is a BaseFragmentEventResponder; otherwise
     * they are dropped.
     */
    protected  void notifyEvent(BaseFragmentEvent baseFragmentEvent) {

        if (getActivity() != null && getActivity() instanceof BaseFragmentEventResponder) {
            ((BaseFragmentEventResponder)getActivity()).respondToEvent(baseFragmentEvent);
        }
    }

    /**
     * Options are added in the order call, text, directions, and cancel goes last. The listener
     * gets an index into this list, so indexes shift with what is available. With no phone but SMS
     * and directions, the list is [text, directions, cancel], and 0 means text.
     */
    protected void showContactUserMenu(String userName, boolean supportsCall, boolean supportsText, boolean supportsDirections, DialogInterface.OnClickListener onMenuSelectedListener) {

        Context context = getContext();
        List<String> optionsList = new ArrayList<>();


        if (context == null) {
            return;
        }

        if (TitanUtils.isPhoneAvailable(context) && supportsCall) {
            optionsList.add(context.getString(R.string.call_user));
        }

        if (TitanUtils.isSmsAvailable(context) && supportsText) {
            optionsList.add(context.getString(R.string.text_user));
        }

        if (supportsDirections) {
            optionsList.add(context.getString(R.string.directions));
        }

        // Cancel alone is never offered; if no real option remains, no dialog is shown.
        if (optionsList.isEmpty()) {
            return;
        }

        optionsList.add(context.getString(R.string.cancel));


        String contactTitle = getContext().getString(R.string.contact_dialog_title_prefix) + " " + userName + "?";
        new AlertDialog.Builder(getActivity())
                .setTitle(contactTitle)
                .setItems(optionsList.toArray(new String[optionsList.size()]), onMenuSelectedListener)
                .create()
                .show();
    }

    protected TabContainerFragment getContainer() {
        return getTabContainerFragment();
    }

    /**
     * Default title hooks for the action bar; subclasses override them for their own title.
     */
    public String getTitleString() { return null; }

    public int getTitleStringId() {
        return R.string.default_title;
    }

    public boolean showBackButton() { return true; }

    public boolean displayActionBar() { return true; }

    public boolean shouldGoBack() { return true; }

    public boolean shouldGoBackToRoot() { return true; }

    public boolean displayNavigationTabs() {return true;}

    /**
     * These feature flags come from the tab container and are false when there is none.
     */
    public boolean isAccessibilityFeaturesEnabled() {

        TabContainerFragment closestTabContainer = getTabContainerFragment();
        if (closestTabContainer != null) {
            return closestTabContainer.isAccessibilityFeaturesEnabled();
        }

        return false;
    }

    public boolean isMeshNetworkingEnabled() {

        TabContainerFragment closestTabContainer = getTabContainerFragment();
        if (closestTabContainer != null) {
            return closestTabContainer.isMeshNetworkingEnabled();
        }

        return false;
    }

    public boolean isAuthenticationRequired() {

        TabContainerFragment closestTabContainer = getTabContainerFragment();
        if (closestTabContainer != null) {
            return closestTabContainer.isAuthenticationRequired();
        }

        return false;
    }

    public void openAppSettings() {
        TitanUtils.openAppSettings(this);
    }

    public int getTitanColor(int colorId) {
        return TitanUtils.getTitanColor(getContext(), colorId);
    }
}
