// Stand-in for Sceneform's ArSceneView: a plain FrameLayout holding the AR session and scene.
// Nothing is rendered; each time the view is drawn while resumed counts as one frame: the session
// updates and the scene calls its update listeners and nodes.
package com.google.ar.sceneform;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.ar.core.Frame;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.sceneform.rendering.PlaneRenderer;

public class ArSceneView extends FrameLayout {
    private final Scene scene = new Scene(this);
    private final PlaneRenderer planeRenderer = new PlaneRenderer();
    private Session session;
    private Frame frame;
    private boolean resumed;
    private long lastFrameNanos;

    public ArSceneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setupSession(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    public Scene getScene() {
        return scene;
    }

    public Frame getArFrame() {
        return frame;
    }

    public PlaneRenderer getPlaneRenderer() {
        return planeRenderer;
    }

    public void resume() throws CameraNotAvailableException {
        if (session != null) {
            session.resume();
        }
        resumed = true;
        // Schedules a single draw, so a single frame; unlike Sceneform's continuous loop, further
        // frames need another redraw of the view.
        invalidate();
    }

    public void pause() {
        resumed = false;
        if (session != null) {
            session.pause();
        }
    }

    public void destroy() {
        pause();
        if (session != null) {
            session.close();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!resumed || session == null) {
            return;
        }
        try {
            frame = session.update();
        } catch (CameraNotAvailableException e) {
            return;
        }
        long now = System.nanoTime();
        long delta = lastFrameNanos == 0 ? 0 : now - lastFrameNanos;
        lastFrameNanos = now;
        scene.update(new FrameTime(now, delta));
    }
}
