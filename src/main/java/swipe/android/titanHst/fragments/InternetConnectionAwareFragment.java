/*
 * Callback contract for fragments told when internet connectivity changes.
 */
package swipe.android.titanHst.fragments;

public interface InternetConnectionAwareFragment {

    void internetConnectivityStatusChange(boolean connected);

}
