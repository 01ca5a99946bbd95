package swipe.android.titanHst.utils.chat.commons;

import android.widget.ImageView;

import androidx.annotation.Nullable;

/**
 * Loads the image at a URL into a chat row's image view. The list calls it for message images and
 * for sender avatars.
 */
public interface ImageLoader {
    void loadImage(ImageView imageView, @Nullable String url, @Nullable Object payload);
}
