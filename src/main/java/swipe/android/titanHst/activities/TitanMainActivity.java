package swipe.android.titanHst.activities;

public interface TitanMainActivity extends UserActivity {

    /**
     * Called when the user model needs to be reloaded.
     */
    void userNeedsReload();
}
