// Stand-in for Twilio Video's VideoTrack: keeps the renderers it would draw to.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps renderers in a list only; unlike Twilio Video's track, it never sends them any frames.
 */
public abstract class VideoTrack extends Track {
    private final List<VideoRenderer> renderers = new ArrayList<>();

    VideoTrack(String name, boolean enabled) {
        super(name, enabled);
    }

    public synchronized void addRenderer(VideoRenderer renderer) {
        if (!renderers.contains(renderer)) {
            renderers.add(renderer);
        }
    }

    public synchronized void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    public synchronized List<VideoRenderer> getRenderers() {
        return new ArrayList<>(renderers);
    }
}
