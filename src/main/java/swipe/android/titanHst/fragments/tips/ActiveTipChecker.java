/*
 * Defines how to refresh a tip asynchronously, delivering the result through a completion
 * callback, and how to check whether a tip remains active.
 */
package swipe.android.titanHst.fragments.tips;

import swipe.android.titanHst.model.tips.TitanTip;

public interface ActiveTipChecker {

    public interface TipCheckCompletion {
        void tipUpdated(TitanTip tip);
    }

    public void refreshTip(TitanTip tip, TipCheckCompletion completion);
    public boolean tipStillActive(TitanTip tip);
}
