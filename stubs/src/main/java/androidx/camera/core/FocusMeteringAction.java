// Stand-in for CameraX's FocusMeteringAction: where to focus.
package androidx.camera.core;

import java.util.ArrayList;
import java.util.List;

public final class FocusMeteringAction {
    private final List<MeteringPoint> points;

    private FocusMeteringAction(List<MeteringPoint> points) {
        this.points = points;
    }

    public static class Builder {
        private final List<MeteringPoint> points = new ArrayList<>();

        /**
         * CameraX's builder also has addPoint and auto-cancel settings.
         */
        public Builder(MeteringPoint point) {
            points.add(point);
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction(new ArrayList<>(points));
        }
    }
}
