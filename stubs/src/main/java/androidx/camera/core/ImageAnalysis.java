// Stand-in for CameraX's ImageAnalysis. There is no camera: each text given to showToCamera is
// one frame, sent to the analyzer of every bound ImageAnalysis on its executor.
package androidx.camera.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private static final List<ImageAnalysis> ALL = new ArrayList<>();

    private Executor executor;
    private Analyzer analyzer;

    private ImageAnalysis() {
    }

    @Override
    public void onAttach() {
        super.onAttach();
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        synchronized (ALL) {
            ALL.remove(this);
        }
    }

    /** Stand-in only: the bound cameras see a code holding this text. */
    public static void showToCamera(String text) {
        List<ImageAnalysis> all;
        synchronized (ALL) {
            all = new ArrayList<>(ALL);
        }
        for (ImageAnalysis analysis : all) {
            Executor e = analysis.executor;
            Analyzer a = analysis.analyzer;
            if (e != null && a != null) {
                e.execute(() -> a.analyze(new TextFrame(text, 0)));
            }
        }
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public static final class Builder {
        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
