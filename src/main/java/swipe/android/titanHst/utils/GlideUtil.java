/*
 * Wraps Glide loads of a URL into an ImageView and runs an optional callback when the load fails
 * or the image is ready. The load is either a drawable bound to a Context or a bitmap bound to a
 * Fragment's lifecycle. The caller's RequestOptions are applied first. Memory caching is then kept
 * and disk caching turned off, so those two settings override whatever the options say.
 */
package swipe.android.titanHst.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

public class GlideUtil {


    public static void With(Context context,
                                   ImageView imageView,
                                   String url,
                                   RequestOptions options,
                                   Runnable onLoadFailedRunnable,
                                   Runnable onResourceReadyRunnable){

            // Because the options are applied before skipMemoryCache and diskCacheStrategy, those
            // two calls win over the same settings in options. With disk caching off, any image no
            // longer in memory is fetched from the URL again.
            Glide.with(context)
                    .load(url)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            if(onLoadFailedRunnable != null){
                                onLoadFailedRunnable.run();
                            }


                            // Returning false lets Glide carry on with its normal failure
                            // handling, so the target still shows any error drawable set in the
                            // options.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            if(onResourceReadyRunnable != null){
                                onResourceReadyRunnable.run();
                            }

                            // The callback runs before Glide puts the drawable into the ImageView;
                            // returning false is what lets Glide then set it.
                            return false;
                        }
                    })
                    .apply(options)
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(imageView);


    }









    public static void WithAsBitmap(Fragment fragment,
                            ImageView imageView,
                            String url,
                            RequestOptions options,
                            Runnable onLoadFailedRunnable,
                            Runnable onResourceReadyRunnable){
            // Same request as With, but decoded to a Bitmap and tied to the fragment, so Glide
            // pauses and clears it along with the fragment's lifecycle. The callbacks get only the
            // signal, not the image.
            Glide.with(fragment)
                    .asBitmap()
                    .load(url)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            if(onLoadFailedRunnable != null){
                                onLoadFailedRunnable.run();
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            if(onResourceReadyRunnable != null){
                                onResourceReadyRunnable.run();
                            }
                            return false;
                        }
                    })
                    .apply(options)
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(imageView);

    }

}
