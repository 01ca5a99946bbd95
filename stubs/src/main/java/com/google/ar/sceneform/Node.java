// Stand-in for Sceneform's Node: a point in the scene with a renderable; nothing is drawn.
package com.google.ar.sceneform;

import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.Renderable;

public class Node extends NodeParent {
    private NodeParent parent;
    private Renderable renderable;
    private Vector3 localPosition = Vector3.zero();
    private Vector3 localScale = Vector3.one();
    private boolean enabled = true;

    public void setParent(NodeParent newParent) {
        if (parent != null) {
            parent.detach(this);
        }
        parent = newParent;
        if (newParent != null) {
            newParent.attach(this);
        }
    }

    public void setRenderable(Renderable renderable) {
        this.renderable = renderable;
    }

    public Renderable getRenderable() {
        return renderable;
    }

    /**
     * The position is only stored; unlike Sceneform, no world transform is derived from the
     * parent's.
     */
    public void setLocalPosition(Vector3 position) {
        localPosition = position;
    }

    public void setLocalScale(Vector3 scale) {
        localScale = scale;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void onUpdate(FrameTime frameTime) {
    }
}
