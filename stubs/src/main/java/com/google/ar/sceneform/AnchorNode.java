// Stand-in for Sceneform's AnchorNode: a node placed at an ARCore anchor.
package com.google.ar.sceneform;

import com.google.ar.core.Anchor;
import com.google.ar.sceneform.math.Vector3;

public class AnchorNode extends Node {
    private Anchor anchor;

    public AnchorNode(Anchor anchor) {
        setAnchor(anchor);
    }

    public void setAnchor(Anchor anchor) {
        this.anchor = anchor;
        if (anchor != null) {
            // Copies the position once; Sceneform follows the anchor pose every frame.
            setLocalPosition(new Vector3(anchor.getPose().tx(), anchor.getPose().ty(), anchor.getPose().tz()));
        }
    }

    public Anchor getAnchor() {
        return anchor;
    }
}
