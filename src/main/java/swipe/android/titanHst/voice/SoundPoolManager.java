package swipe.android.titanHst.voice;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

/**
 * The process-wide pool for the sounds of voice calls. release() frees the pool; the next
 * getInstance builds a fresh one. The pool needs no context; the parameter keeps the usual form.
 */
public class SoundPoolManager {

    private static SoundPoolManager instance;

    private SoundPool soundPool;

    private SoundPoolManager() {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(attributes)
                .build();
    }

    public static synchronized SoundPoolManager getInstance(Context context) {
        if (instance == null) {
            instance = new SoundPoolManager();
        }
        return instance;
    }

    /**
     * Stops whatever the pool plays and frees it. Safe to call more than once.
     */
    public void release() {
        synchronized (SoundPoolManager.class) {
            if (soundPool != null) {
                soundPool.autoPause();
                soundPool.release();
                soundPool = null;
            }
            if (instance == this) {
                instance = null;
            }
        }
    }
}
