package swipe.android.titanHst.fragments.userchat;

import android.os.Bundle;

import swipe.android.titanHst.activities.tabs.TabType;
import swipe.android.titanHst.fragments.TabContainerFragment;
import swipe.android.titanHst.fragments.base.BaseFragment;

/**
 * The container of the CHAT tab. It also keeps which way the chat connection indicator faces: the
 * conversations list sets it to normal, and an open chat inverts it.
 */
public class ChatTabContainerFragment extends TabContainerFragment {

    private boolean connectionOrientationInverted = false;

    public static ChatTabContainerFragment newInstance(BaseFragment initialFragment) {
        ChatTabContainerFragment newTabContainerFragment = new ChatTabContainerFragment();
        Bundle newTabArguments = new Bundle();

        newTabContainerFragment.initialFragment = initialFragment;
        newTabContainerFragment.fragmentStack.push(initialFragment);

        newTabArguments.putSerializable(TAB_TYPE_ARGUMENT, TabType.CHAT);
        newTabContainerFragment.setArguments(newTabArguments);

        return newTabContainerFragment;
    }

    public void setConnectionOrientation(boolean inverted) {
        connectionOrientationInverted = inverted;
    }
}
