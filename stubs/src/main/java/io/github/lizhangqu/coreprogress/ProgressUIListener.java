// Working replacement for CoreProgress's ProgressUIListener (io.github.lizhangqu:coreprogress, not
// served): progress callbacks of an okhttp body, delivered on the main looper.
package io.github.lizhangqu.coreprogress;

import android.os.Handler;
import android.os.Looper;

public abstract class ProgressUIListener {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean started;
    private long startTime;

    public void onUIProgressStart(long totalBytes) {
    }

    public abstract void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed);

    public void onUIProgressFinish() {
    }

    /** Called from the thread that moves the bytes; numBytes is the running total so far. */
    final void onProgressChanged(long numBytes, long totalBytes) {
        if (!started) {
            started = true;
            startTime = System.currentTimeMillis();
            mainHandler.post(() -> onUIProgressStart(totalBytes));
        }
        long elapsed = Math.max(1, System.currentTimeMillis() - startTime);
        // percent is a fraction of 1; speed is in bytes per second.
        float percent = totalBytes > 0 ? numBytes / (float) totalBytes : 0f;
        float speed = numBytes * 1000f / elapsed;
        mainHandler.post(() -> onUIProgressChanged(numBytes, totalBytes, percent, speed));
        if (totalBytes > 0 && numBytes >= totalBytes) {
            mainHandler.post(this::onUIProgressFinish);
        }
    }

    final void onProgressFinish() {
        mainHandler.post(this::onUIProgressFinish);
    }
}
