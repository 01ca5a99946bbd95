// Stand-in for Sceneform's ViewRenderable: an inflated Android view to place in the scene.
package com.google.ar.sceneform.rendering;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.util.concurrent.CompletableFuture;

public class ViewRenderable extends Renderable {
    private final View view;

    private ViewRenderable(View view) {
        this.view = view;
    }

    public static Builder builder() {
        return new Builder();
    }

    public View getView() {
        return view;
    }

    public static final class Builder {
        private Context context;
        private int layoutId;
        private View view;

        public Builder setView(Context context, int layoutId) {
            this.context = context;
            this.layoutId = layoutId;
            this.view = null;
            return this;
        }

        public CompletableFuture<ViewRenderable> build() {
            // Completes before returning, while Sceneform builds asynchronously and its future
            // completes later.
            CompletableFuture<ViewRenderable> future = new CompletableFuture<>();
            try {
                View v = view != null ? view : LayoutInflater.from(context).inflate(layoutId, null);
                future.complete(new ViewRenderable(v));
            } catch (RuntimeException e) {
                future.completeExceptionally(e);
            }
            return future;
        }
    }
}
