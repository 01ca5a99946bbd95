// Stand-in for Sceneform's PlaneRenderer: keeps whether planes would be shown.
package com.google.ar.sceneform.rendering;

public class PlaneRenderer {
    private boolean visible = true;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
