/*
 * Implemented by a host activity to receive events from its fragments.
 */
package swipe.android.titanHst.fragments.base;

public interface BaseFragmentEventResponder {
    void respondToEvent(BaseFragmentEvent fragmentEvent);
}
