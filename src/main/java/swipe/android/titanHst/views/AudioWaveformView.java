/*
 * Draws a scrolling strip of amplitude samples as vertical lines, one pixel apart, centred on the
 * view's middle row. Samples are kept in a list that is created on each size change and trimmed
 * from the oldest end so the lines fit the width.
 */
package swipe.android.titanHst.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;

/**
 * View that draws an audio 'waveform.'
 */
public class AudioWaveformView extends View {

    private static final int LINE_WIDTH = 1;
    private static final int LINE_SCALE = 10;
    private int width;
    private int height;
    private List<Float> amplitudes;
    private Paint linePaint;

    public AudioWaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Configure the paint used to draw the amplitude lines.
        linePaint = new Paint();
        linePaint.setColor(context.getResources().getColor(R.color.colorPrimary));
        linePaint.setStrokeWidth(LINE_WIDTH);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        width = w;
        height = h;
        // Replacing the list on each size change drops earlier samples; clear() and the add
        // methods need this to have run first.
        amplitudes = new ArrayList<>(width / LINE_WIDTH);
    }

    public void clear() {
        amplitudes.clear();
    }

    public void addAmplitude(float amplitude) {
        amplitudes.add(amplitude);
        // Keeps fewer samples than the width: with width 200, the 200th add drops the oldest,
        // leaving 199 lines at x 1 to 199.
        if (amplitudes.size() * LINE_WIDTH >= width) {
            amplitudes.remove(0);
        }
    }

    public void setAmplitudes(List<Float> amplitude) {
        amplitudes.clear();
        amplitudes.addAll(amplitude);
        while (!amplitudes.isEmpty() && amplitudes.size() * LINE_WIDTH >= width) {
            amplitudes.remove(0);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        int middle = height / 2;
        float curX = 0;
        for (float power : amplitudes) {
            float scaledHeight = power / LINE_SCALE;
            curX += LINE_WIDTH;
            // Power 30 scales to 3 and is raised to 6, giving a 12 px line; power 200 gives a 40
            // px line.
            if (scaledHeight <= 6) {
                scaledHeight = 6;
            }
            canvas.drawLine(curX, middle + scaledHeight, curX, middle - scaledHeight, linePaint);
        }
    }
}
