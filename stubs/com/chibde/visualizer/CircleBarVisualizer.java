// Stand-in for com.chibde.visualizer.CircleBarVisualizer (chibde audio visualizer, not served by any
// registry): a View that attaches android.media.audiofx.Visualizer to a player's audio session and
// draws the captured waveform as bars standing out around a circle.
package com.chibde.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

public class CircleBarVisualizer extends View {
    private static final int BARS = 60;
    // A power of two inside every device's capture size range (128..1024).
    private static final int CAPTURE_SIZE = 256;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Visualizer visualizer;
    private byte[] bytes;

    public CircleBarVisualizer(Context context) {
        this(context, null);
    }

    public CircleBarVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
    }

    /** The Visualizer bound by setPlayer, or null before that and after release(). */
    public Visualizer getVisualizer() {
        return visualizer;
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /** Captures the waveform of the given audio session and redraws on every capture. */
    public void setPlayer(int audioSessionId) {
        visualizer = new Visualizer(audioSessionId);
        visualizer.setEnabled(false);
        visualizer.setCaptureSize(CAPTURE_SIZE);
        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int samplingRate) {
                bytes = waveform;
                postInvalidate();
            }

            @Override
            public void onFftDataCapture(Visualizer v, byte[] fft, int samplingRate) {
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, false);
        visualizer.setEnabled(true);
    }

    public void release() {
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
        bytes = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bytes == null || bytes.length == 0) return;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float maxLen = Math.min(cx, cy) / 3f;
        float radius = Math.min(cx, cy) - maxLen;
        paint.setStrokeWidth((float) (2 * Math.PI * radius / BARS / 2));
        int step = Math.max(1, bytes.length / BARS);
        for (int i = 0; i < BARS; i++) {
            int index = Math.min(bytes.length - 1, i * step);
            // Waveform samples are unsigned 8-bit with silence at 128.
            int amplitude = Math.abs((bytes[index] & 0xFF) - 128);
            float len = maxLen * amplitude / 128f;
            double angle = 2 * Math.PI * i / BARS;
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            canvas.drawLine(cx + radius * cos, cy + radius * sin,
                    cx + (radius + len) * cos, cy + (radius + len) * sin, paint);
        }
    }
}
