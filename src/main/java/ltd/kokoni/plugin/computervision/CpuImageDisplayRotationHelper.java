package ltd.kokoni.plugin.computervision;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.WindowManager;

import com.google.ar.core.Session;

/**
 * Follows the display's rotation and the GL viewport's size, and hands them to the session before
 * the next update when either has changed.
 */
public class CpuImageDisplayRotationHelper implements DisplayManager.DisplayListener {
    /** Back cameras are mounted with their long side along the phone's short side. */
    private static final int BACK_CAMERA_SENSOR_ORIENTATION = 90;

    private final DisplayManager displayManager;
    private final Display display;
    private boolean viewportChanged;
    private int viewportWidth;
    private int viewportHeight;

    public CpuImageDisplayRotationHelper(Context context) {
        displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    public void onResume() {
        displayManager.registerDisplayListener(this, null);
    }

    public void onPause() {
        displayManager.unregisterDisplayListener(this);
    }

    public void onSurfaceChanged(int width, int height) {
        viewportWidth = width;
        viewportHeight = height;
        viewportChanged = true;
    }

    public void updateSessionIfNeeded(Session session) {
        if (viewportChanged) {
            session.setDisplayGeometry(display.getRotation(), viewportWidth, viewportHeight);
            viewportChanged = false;
        }
    }

    public float getViewportAspectRatio() {
        return (float) viewportWidth / viewportHeight;
    }

    /** Degrees that the camera image is turned clockwise to stand upright on the display. */
    public int getCameraToDisplayRotation() {
        // Surface.ROTATION_0 to ROTATION_270 are 0 to 3 quarter turns.
        int displayDegrees = display.getRotation() * 90;
        return (BACK_CAMERA_SENSOR_ORIENTATION - displayDegrees + 360) % 360;
    }

    @Override
    public void onDisplayAdded(int displayId) {
    }

    @Override
    public void onDisplayRemoved(int displayId) {
    }

    @Override
    public void onDisplayChanged(int displayId) {
        viewportChanged = true;
    }
}
