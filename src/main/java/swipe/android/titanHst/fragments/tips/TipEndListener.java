/*
 * Receives the tip chat screen's notice that a refreshed tip is resolved.
 */
package swipe.android.titanHst.fragments.tips;

import swipe.android.titanHst.model.tips.TitanTip;

public interface TipEndListener {
    void tipEnded(TitanTip tip);
}
