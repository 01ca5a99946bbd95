// Stand-in for Sceneform's NodeParent: holds child nodes.
package com.google.ar.sceneform;

import java.util.ArrayList;
import java.util.List;

public abstract class NodeParent {
    private final List<Node> children = new ArrayList<>();

    public final List<Node> getChildren() {
        // Returns a snapshot copy, while Sceneform returns a read-only live list.
        return new ArrayList<>(children);
    }

    public final void addChild(Node child) {
        child.setParent(this);
    }

    void attach(Node child) {
        children.add(child);
    }

    void detach(Node child) {
        children.remove(child);
    }

    void dispatchUpdate(FrameTime frameTime) {
        for (Node child : getChildren()) {
            if (child.isEnabled()) {
                child.onUpdate(frameTime);
                child.dispatchUpdate(frameTime);
            }
        }
    }
}
