package ltd.kokoni.plugin.computervision;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Smoothed time between frames, started afresh when the activity resumes.
 */
public class FrameTimeHelper implements DefaultLifecycleObserver {
    /** Weight of the newest frame in the running average. */
    private static final float SMOOTHING = 0.1f;

    private long lastFrameNanos;
    private float smoothedFrameTimeMs;

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        lastFrameNanos = 0;
        smoothedFrameTimeMs = 0;
    }

    public void nextFrame() {
        long now = System.nanoTime();
        if (lastFrameNanos != 0) {
            float frameTimeMs = (now - lastFrameNanos) / 1e6f;
            smoothedFrameTimeMs = smoothedFrameTimeMs == 0
                    ? frameTimeMs : smoothedFrameTimeMs + SMOOTHING * (frameTimeMs - smoothedFrameTimeMs);
        }
        lastFrameNanos = now;
    }

    /** Milliseconds; 0 before two frames. */
    public float getSmoothedFrameTime() {
        return smoothedFrameTimeMs;
    }

    /** Frames per second; 0 before two frames. */
    public float getSmoothedFrameRate() {
        return smoothedFrameTimeMs == 0 ? 0 : 1000f / smoothedFrameTimeMs;
    }
}
