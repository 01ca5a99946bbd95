/*
 * Manages navigation inside one bottom tab. A child FragmentManager shows the top of fragmentStack
 * in R.id.tab_container, and navigation methods pair each stack push or pop with a child
 * back-stack transaction. The root fragment comes from newInstance, or
 * MainActivity.createTabBaseFragment rebuilds it when the framework recreates this fragment. Each
 * navigation change is reported to the attached activity as a TabContainerListener. Push
 * notifications go to a TabContainerHandler while the fragment is started; while it is stopped,
 * only the latest one is kept as pending. The class also owns the tab's loading view and alert
 * helpers, and caches four feature flags read in onCreate.
 */
package swipe.android.titanHst.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.Stack;

import swipe.android.titanHst.R;
import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.activities.tabs.TabType;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.fragments.base.pushnotifications.TabContainerHandler;
import swipe.android.titanHst.fragments.base.pushnotifications.TabContainerHandlerFactory;
import swipe.android.titanHst.model.TitanPushNotification;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.LoadingView;
import swipe.android.titanHst.views.LoadingViewHolder;

/**
 * Controls which screen is showed inside of each bottom tab in the Main Activity
 * Handles pushing and popping the fragment stack for its tab
 */
public class TabContainerFragment extends Fragment implements LoadingViewHolder {

    private static final String TAG = "TabContainerFragment";

    /**
     * The host activity implements this; onAttach casts the context to it.
     */
    public interface TabContainerListener extends Serializable {
        void tabChangedToFragment(TabType type, BaseFragment fragment);
    }

    protected int layoutId;
    protected static final String TAB_TYPE_ARGUMENT = "TAB_TYPE";

    /**
     * Root of the tab. It is shown without being added to the back stack, so the pop methods never
     * remove it.
     */
    protected BaseFragment initialFragment;
    /**
     * The bottom element is the root and the top is the visible fragment; a size of 1 means only
     * the root is left.
     */
    protected Stack<BaseFragment> fragmentStack;

    private TabType tabType;
    private TabContainerListener containerListener;
    private TabContainerHandler handler;
    /**
     * True before onStart and after onStop. goBack, goBackSilently and goBackToRoot refuse to pop
     * while it is true, and push notifications are deferred.
     */
    private boolean isStopped = true;
    private LoadingView loadingView;
    /**
     * Holds a single deferred notification; a newer one received while stopped replaces it.
     */
    private TitanPushNotification pendingPushNotification = null;

    //feature sets
    private boolean isAccessibilityFeaturesEnabled = false;
    private boolean isMeshNetworkingEnabled = false;
    private boolean isAuthenticationRequired = false;
    private boolean isHighFrequencyScanningEnabled = false;

    /**
     * Also used when the framework recreates the fragment; initialFragment is then null and the
     * stack empty, which onCreateView handles.
     */
    public TabContainerFragment() {
        layoutId = R.layout.fragment_tab_container;
        fragmentStack = new Stack<>();
        pendingPushNotification = null;
    }

    public static TabContainerFragment newInstance(TabType type, BaseFragment initialFragment) {
        TabContainerFragment newTabContainerFragment = new TabContainerFragment();
        Bundle newTabArguments = new Bundle();

        newTabContainerFragment.initialFragment = initialFragment;
        // The root is only pushed here; onCreateView commits the transaction that shows it.
        newTabContainerFragment.fragmentStack.push(initialFragment);

        newTabArguments.putSerializable(TAB_TYPE_ARGUMENT, type);
        newTabContainerFragment.setArguments(newTabArguments);

        return newTabContainerFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            tabType = (TabType) getArguments().getSerializable(TAB_TYPE_ARGUMENT);
            getArguments().remove(TAB_TYPE_ARGUMENT);
        }
        isAccessibilityFeaturesEnabled = TitanUtils.getAccessibilityFeaturesEnabled(getContext());
        isMeshNetworkingEnabled = TitanUtils.getMeshNetworkingEnabled(getContext());
        isAuthenticationRequired = TitanUtils.getAuthenticationRequired(getContext());
        isHighFrequencyScanningEnabled = TitanUtils.getHighFrequencyScanningEnabled(getContext());
        // The handler receives this container so it can act on the tab.
        handler = TabContainerHandlerFactory.getHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(layoutId, container, false);
        loadingView = v.findViewById(R.id.loading_view);

        // Three cases. With no root and a MainActivity host, the root is rebuilt from tabType.
        // With no root and any other host, an empty view is returned. With a root but an empty
        // stack, the root is pushed again.
        if (initialFragment == null) {
            if (getActivity() != null && getActivity() instanceof MainActivity) {
                // This can happen if the fragment is destroyed and later recreated by the android
                // framework.
                initialFragment = ((MainActivity) getActivity()).createTabBaseFragment(tabType);
                fragmentStack.push(initialFragment);
            } else {
                return v;
            }
        } else if (fragmentStack.isEmpty()){
            fragmentStack.push(initialFragment);
        }

        // Uses replace without addToBackStack, so the fragment shown first is not part of the
        // child back stack.
        if (!fragmentStack.isEmpty() && initialFragment != null) {
            // Start with root (tab) fragment
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.tab_container, fragmentStack.peek())
                    .commit();
        }

        return v;
    }

    @Override
    public void onDestroy() {
        handler = null;
        loadingView = null;
        super.onDestroy();
    }


    public void notifyAppEnteredForeground() {
        // Stack iteration goes from bottom to top, so the root is notified first.
        for (BaseFragment fragment : fragmentStack) {
            fragment.appEnteredForeground();
        }
    }

    public BaseFragment getTopFragment() {
        if (fragmentStack.isEmpty()) {
            return null;
        }
        return (BaseFragment)fragmentStack.peek();
    }

    public BaseFragment getInitialFragment() {
        return initialFragment;
    }

    public Stack<BaseFragment> getFragmentStack() {
        return this.fragmentStack;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the activity does not implement the listener, containerListener stays null and
            // change notifications are silently skipped; the exception is only printed.
            containerListener = (TabContainerListener) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        containerListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        isStopped = false;
        // Delivers a notification that arrived while stopped.
        if (pendingPushNotification != null) {
            handlePushNotification(pendingPushNotification);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isStopped = true;
    }

    public void moveToFragment(BaseFragment fragment) {
        // Matches by simple class name. If the fragment's class equals the one just below the top,
        // the method pops instead of stacking a duplicate; for example, with [Home, Detail],
        // moving to a new Home pops Detail. The same class as the top is ignored.
        if (isSameAsPreviousFragment(fragment)) {
            goBack();
            return;
        } else if (isSameAsCurrentFragment(fragment)) {
            return;
        }
        try {
            // The transaction is tagged with the simple class name, which isFragmentAdded looks
            // up.
            getChildFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left, R.anim.slide_from_left, R.anim.slide_to_right)
                    .replace(R.id.tab_container, fragment, fragment.getClass().getSimpleName())
                    .addToBackStack(null)
                    .commit();
        } catch (Exception ex) {
            TitanApplication.log("Unable to commit fragment transaction!");
            return;
        }
        // Pushed only after the commit succeeded, so a failed transaction leaves the stack
        // unchanged.
        fragmentStack.push(fragment);
        fragment.fragmentOpened();

        if (containerListener != null) {
            containerListener.tabChangedToFragment(tabType, fragment);
        }
    }

    /**
     * Pops until the top is exactly of class targetForDismiss, or down to the root when no fragment
     * above it has that class (then returns false). Unlike goBack, popped fragments get no
     * fragmentDismissed call. Returns false without popping when stopped, when only the root is
     * left, or when there is no listener.
     */
    public boolean goBackSilently(Class targetForDismiss) {
        // Also requires a listener. Without one, it returns false and nothing is popped.
        if (fragmentStack.size() > 1 && !isStopped && targetForDismiss != null) {
            if (containerListener != null) {
                while (fragmentStack.size() > 1) {
                    fragmentStack.pop();
                    getChildFragmentManager().popBackStack();
                    // Needs an exact class match; a subclass of targetForDismiss does not stop the
                    // loop.
                    if (fragmentStack.peek().getClass() == targetForDismiss) {
                        containerListener.tabChangedToFragment(tabType, fragmentStack.peek());
                        return true;
                    }
                }
                // Reached when no fragment above the root matched; only the root remains, and the
                // method still returns false.
                containerListener.tabChangedToFragment(tabType, fragmentStack.peek());
            }
        }
        return false;
    }

    public  boolean goBack() {
        // The top fragment gets fragmentDismissed before it is popped. The method returns true
        // only when it popped something.
        if (fragmentStack.size() != 1 && !isStopped) {
            fragmentStack.peek().fragmentDismissed();
            fragmentStack.pop();
            getChildFragmentManager().popBackStack();

            if (containerListener != null) {
                containerListener.tabChangedToFragment(tabType, fragmentStack.peek());
            }
            return true;
        }
        return false;
    }

    public void goBackTo(Fragment fragment)
    {
        // Compares fragment instances, not classes, unlike moveToFragment.
        if (getTopFragment() == fragment) return;

        boolean flag = false;
        for (BaseFragment frag : fragmentStack) {
            if (frag == fragment) {
                flag = true;
                break;
            }
        }
        // If found, go back.

        if (flag) {
            // Requires the host to be a MainActivity and does nothing while it is paused. Popping
            // goes through goBack, so each removed fragment is dismissed and the listener hears
            // every step.
            if (!((MainActivity) getActivity()).isPaused()) {
                while (true) {
                    if (getTopFragment() == fragment) {
                        break;
                    }else{
                        goBack();
                    }
                }
            }
        }
    }

    /**
     * Dismisses and pops everything above the root, then notifies the listener once with the root.
     */
    public void goBackToRoot() {
        if (fragmentStack.size() != 1 && !isStopped) {
            while (fragmentStack.size() > 1) {
                fragmentStack.peek().fragmentDismissed();
                fragmentStack.pop();
                getChildFragmentManager().popBackStack();
            }

            if (containerListener != null) {
                containerListener.tabChangedToFragment(tabType, fragmentStack.peek());
            }
        }
    }

    public boolean isSameAsPreviousFragment(Fragment fragment) {
        Fragment previousFragment = getPreviousFragment();
        if (fragment == null || previousFragment == null) {
            return false;
        }
        // Two classes with the same simple name in different packages count as the same fragment.
        return previousFragment.getClass().getSimpleName().equals(fragment.getClass().getSimpleName());
    }

    public boolean isSameAsCurrentFragment(Fragment fragment) {
        BaseFragment currentFragment = getTopFragment();
        if (fragment == null || currentFragment == null) {
            return false;
        }
        return currentFragment.getClass().getSimpleName().equals(fragment.getClass().getSimpleName());
    }

    public Fragment getPreviousFragment() {
        if (fragmentStack.size() > 1) {
            // Stack.get indexes from the bottom, so size - 2 is the fragment just under the top.
            return fragmentStack.get(fragmentStack.size() - 2);
        }
        return null;
    }

    /**
     * True only for an added fragment that is the instance registered under its simple class name.
     * The root is shown without a tag, so it does not match.
     */
    public boolean isFragmentAdded(Fragment fragment) {
        return fragment != null
                && fragment.isAdded()
                && getChildFragmentManager().findFragmentByTag(fragment.getClass().getSimpleName()) == fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The visible fragment handles the item first. This assumes the stack is not empty.
        if (getTopFragment().onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // The menu comes from whichever fragment is on top of the stack.
        getTopFragment().inflateMenu(menu, menuInflater);
    }

    @Override
    public void dimView() {
        // loadingView is null before onCreateView and after onDestroy; the loading-view methods do
        // nothing then.
        if (null == loadingView) {
            return;
        }
        loadingView.dim();
    }

    @Override
    public void showLoadingView() {
        if (null == loadingView) {
            return;
        }
        loadingView.show();
    }

    @Override
    public void hideLoadingView() {
        if (null == loadingView) {
            return;
        }
        loadingView.hide();
    }

    public boolean loadingViewVisible() {
        if (null == loadingView) {
            return false;
        }
        return loadingView.getVisibility() == View.VISIBLE;
    }

    public void showError(String error) {
        // The alert helpers call getString and getContext, so the fragment must be attached.
        AlertView.AlertViewAction action = new AlertView.AlertViewAction(getString(R.string.ok), null);
        AlertView alert = new AlertView(getContext(), AlertView.AlertViewType.ERROR, getString(R.string.error), error, action);
        alert.show();
    }

    public void showSuccess(String success) {
        AlertView.AlertViewAction action = new AlertView.AlertViewAction(getString(R.string.ok), null);
        AlertView alert = new AlertView(getContext(), AlertView.AlertViewType.SUCCESS, getString(R.string.success), success, action);
        alert.show();
    }

    public void showSuccess(String success, AlertView.AlertActionListener completionListener) {
        AlertView.AlertViewAction action = new AlertView.AlertViewAction(getString(R.string.ok), completionListener);
        AlertView alert = new AlertView(getContext(), AlertView.AlertViewType.SUCCESS, getString(R.string.success), success, action);
        alert.show();
    }

    public void showInfo(String title, String info) {
        AlertView.AlertViewAction action = new AlertView.AlertViewAction(getString(R.string.ok), null);
        AlertView alert = new AlertView(getContext(), AlertView.AlertViewType.INFO, title, info, action);
        alert.show();
    }

    public void handlePushNotification(TitanPushNotification notification) {
        // While stopped, the notification is stored for onStart. Otherwise the pending slot is
        // cleared and the notification goes to the handler; after onDestroy nulls the handler,
        // notifications are dropped.
        if (isStopped) {
            pendingPushNotification = notification;
        } else {
            pendingPushNotification = null;
            if (handler != null) {
                handler.handlePushNotification(notification);
            }
        }
    }

    public void onTabChanged(boolean selected) {
        // Deselecting the tab calls fragmentDismissed on every stacked fragment, root first;
        // selecting it does nothing here.
        if (!selected) {
            for (BaseFragment fragment : fragmentStack) {
                fragment.fragmentDismissed();
            }
        }
    }

    /**
     * The feature flags are read once in onCreate; later setting changes are not seen until this
     * fragment is created again.
     */
    public boolean isAccessibilityFeaturesEnabled() {
        return isAccessibilityFeaturesEnabled;
    }

    public boolean isMeshNetworkingEnabled() {
        return isMeshNetworkingEnabled;
    }

    public boolean isAuthenticationRequired() {
        return isAuthenticationRequired;
    }

    public boolean isHighFrequencyScanningEnabled() {
        return isHighFrequencyScanningEnabled;
    }
}
