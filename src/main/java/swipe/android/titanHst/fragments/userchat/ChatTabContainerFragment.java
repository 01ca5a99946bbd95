package swipe.android.titanHst.fragments.userchat;

import android.os.Bundle;

import swipe.android.titanHst.activities.tabs.TabType;
import swipe.android.titanHst.fragments.TabContainerFragment;
import swipe.android.titanHst.fragments.base.BaseFragment;

/**
 * The container of the CHAT tab. The conversations list tells it which way the chat connection
 * indicator faces; no indicator is shown here, so the call changes nothing.
 */
public class ChatTabContainerFragment extends TabContainerFragment {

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
    }
}
