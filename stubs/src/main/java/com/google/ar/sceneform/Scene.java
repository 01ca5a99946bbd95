// Stand-in for Sceneform's Scene: the nodes of an ArSceneView; each frame it updates them and its
// update listeners.
package com.google.ar.sceneform;

import java.util.ArrayList;
import java.util.List;

public class Scene extends NodeParent {
    public interface OnUpdateListener {
        void onUpdate(FrameTime frameTime);
    }

    private final ArSceneView view;
    private final List<OnUpdateListener> listeners = new ArrayList<>();

    Scene(ArSceneView view) {
        this.view = view;
    }

    public void addOnUpdateListener(OnUpdateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeOnUpdateListener(OnUpdateListener listener) {
        listeners.remove(listener);
    }

    void update(FrameTime frameTime) {
        for (OnUpdateListener listener : new ArrayList<>(listeners)) {
            listener.onUpdate(frameTime);
        }
        dispatchUpdate(frameTime);
    }
}
