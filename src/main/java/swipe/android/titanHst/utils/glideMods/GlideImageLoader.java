/*
 * Downloads image bytes or takes them as given, then hands them to Glide, with optional download
 * progress on a DonutProgress and an optional listener for the outcome. A url is fetched by the
 * shared OkHttp client off the main thread. Progress updates and the downloaded bytes are posted
 * back through mainHandler, so load(byte[]) and Glide's into() run on the main thread. Each
 * outcome ends in finished, which hides the progress view before calling the listener.
 */
package swipe.android.titanHst.utils.glideMods;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.github.lzyzsd.circleprogress.DonutProgress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Loads an image into an ImageView with Glide while a DonutProgress shows how much of it has
 * arrived. A url is downloaded first, with progress in percent, and the bytes are then decoded by
 * Glide. The listener gets the bitmap and true, or null and false, on the main thread.
 */
public class GlideImageLoader {

    public interface ImageLoaderListener {
        void imageLoaded(Bitmap bitmap, boolean success);
    }

    /**
     * A single client shared by every loader, so all downloads use one connection pool and
     * dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private final ImageView imageView;
    private final DonutProgress progressView;
    private final ImageLoaderListener listener;
    /**
     * Carries results from OkHttp's callback threads to the main thread, where views may be
     * touched.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public GlideImageLoader(ImageView imageView, DonutProgress progressView, ImageLoaderListener listener) {
        this.imageView = imageView;
        this.progressView = progressView;
        this.listener = listener;
    }

    public void load(String url, RequestOptions options) {
        // Null or blank urls fail at once, on the caller's thread, without showing progress.
        if (url == null || url.trim().length() == 0) {
            finished(null, false);
            return;
        }
        // Shows the ring at 0% before the request starts; readWithProgress never posts 0 again,
        // because its lastPercent starts at 0.
        showProgress(0);
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            finished(null, false);
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls this on its own thread, so the result is posted to the main thread.
                e.printStackTrace();
                mainHandler.post(() -> finished(null, false));
            }

            @Override
            public void onResponse(Call call, Response response) {
                byte[] data = null;
                // try-with-resources closes the body whether reading succeeds or throws; a non-2xx
                // status leaves data null, which ends as a failure.
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful() && body != null) {
                        data = readWithProgress(body);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final byte[] bytes = data;
                mainHandler.post(() -> {
                    if (bytes == null || bytes.length == 0) {
                        finished(null, false);
                    } else {
                        // Decoding starts on the main thread, only after the whole body has been
                        // read into memory.
                        load(bytes, options);
                    }
                });
            }
        });
    }

    public void load(byte[] data, RequestOptions options) {
        if (data == null || data.length == 0) {
            finished(null, false);
            return;
        }
        RequestBuilder<Bitmap> builder;
        try {
            builder = Glide.with(imageView).asBitmap().load(data);
        } catch (IllegalArgumentException e) {
            // the view's activity is already destroyed
            finished(null, false);
            return;
        }
        if (options != null) {
            builder = builder.apply(options);
        }
        builder.listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                // Returning false lets Glide go on with its own failure handling on the target,
                // such as an error placeholder set in options.
                finished(null, false);
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                finished(resource, true);
                // false lets Glide set the bitmap on the view
                return false;
            }
        }).into(imageView);
    }

    private byte[] readWithProgress(ResponseBody body) throws IOException {
        // contentLength is -1 when the server sends no length; total > 0 then fails and no
        // progress is posted, though the bytes are still read.
        long total = body.contentLength();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        long read = 0;
        int lastPercent = 0;
        try (InputStream in = body.byteStream()) {
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                read += count;
                if (total > 0) {
                    // Whole-number percent of bytes read: with total 200000, after the first
                    // 8192-byte chunk, 819200 / 200000 gives 4. Multiplying the long by 100 before
                    // dividing keeps small fractions from rounding to 0.
                    int percent = (int) (read * 100 / total);
                    // Chunks that do not change the whole-number percent post nothing, which
                    // limits the number of main-thread posts.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        mainHandler.post(() -> showProgress(percent));
                    }
                }
            }
        }
        return out.toByteArray();
    }

    private void showProgress(int percent) {
        if (progressView == null) {
            return;
        }
        progressView.setVisibility(View.VISIBLE);
        progressView.setProgress((float) percent);
    }

    /**
     * The asynchronous paths and Glide's callbacks call this on the main thread; the early
     * failures in both load methods call it on the caller's thread.
     */
    private void finished(Bitmap bitmap, boolean success) {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        if (listener != null) {
            listener.imageLoaded(bitmap, success);
        }
    }
}
