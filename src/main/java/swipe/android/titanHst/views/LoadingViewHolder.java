package swipe.android.titanHst.views;

/**
 * A screen that owns a {@link LoadingView}. Fragments hand their loading and dimming requests to
 * the nearest holder.
 */
public interface LoadingViewHolder {
    void dimView();

    void showLoadingView();

    void hideLoadingView();
}
