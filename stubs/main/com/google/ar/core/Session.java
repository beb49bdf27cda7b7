// Stand-in for ARCore (com.google.ar.core), which drives the phone's camera and motion tracking:
// only the members that the plug-in calls. The camera offers three CPU image sizes and shows the picture
// in the image file named by the system property "kokoni.camera.picture" (plain grey without it),
// scaled to the chosen size and laid out in YUV_420_888 planes as a phone camera gives them.
package com.google.ar.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Size;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Session {
    public static final String PICTURE_PROPERTY = "kokoni.camera.picture";

    private final List<CameraConfig> configs = new ArrayList<>();
    private CameraConfig cameraConfig;
    private boolean resumed;
    private long frameNumber;
    /** The picture as a Y plane followed by interleaved U, V samples, made for the chosen size. */
    private byte[] yuv;

    public Session(Context context)
            throws UnavailableArcoreNotInstalledException, UnavailableApkTooOldException, UnavailableSdkTooOldException {
        configs.add(new CameraConfig(new Size(640, 480), CameraConfig.TargetFps.TARGET_FPS_30));
        configs.add(new CameraConfig(new Size(1280, 720), CameraConfig.TargetFps.TARGET_FPS_30));
        configs.add(new CameraConfig(new Size(1920, 1080), CameraConfig.TargetFps.TARGET_FPS_30));
        cameraConfig = configs.get(0);
    }

    public List<CameraConfig> getSupportedCameraConfigs(CameraConfigFilter filter) {
        List<CameraConfig> supported = new ArrayList<>();
        for (CameraConfig config : configs) {
            if (filter.targetFps.contains(config.targetFps)) {
                supported.add(config);
            }
        }
        return supported;
    }

    public void setCameraConfig(CameraConfig config) {
        if (resumed) {
            throw new IllegalStateException("the camera config can only be set while the session is paused");
        }
        cameraConfig = config;
        yuv = null;
    }

    public void resume() throws CameraNotAvailableException {
        resumed = true;
    }

    public void pause() {
        resumed = false;
    }

    public void close() {
        resumed = false;
    }

    public void configure(Config config) {
    }

    public void setCameraTextureName(int textureId) {
    }

    public void setDisplayGeometry(int displayRotation, int widthPx, int heightPx) {
    }

    public Frame update() throws CameraNotAvailableException {
        if (!resumed) {
            throw new IllegalStateException("session paused");
        }
        int width = cameraConfig.getImageSize().getWidth();
        int height = cameraConfig.getImageSize().getHeight();
        if (yuv == null) {
            yuv = pictureToYuv(width, height);
        }
        return new Frame(new Camera(width, height, frameNumber++), width, height, yuv);
    }

    private static byte[] pictureToYuv(int width, int height) {
        int[] argb = new int[width * height];
        String path = System.getProperty(PICTURE_PROPERTY);
        Bitmap picture = path == null ? null : BitmapFactory.decodeFile(path);
        if (picture == null) {
            Arrays.fill(argb, 0xFF808080);
        } else {
            Bitmap.createScaledBitmap(picture, width, height, true).getPixels(argb, 0, width, 0, 0, width, height);
        }
        // Full-range (JFIF) BT.601; each 2x2 block shares the U, V of its top-left pixel.
        byte[] yuv = new byte[width * height * 3 / 2];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = argb[row * width + col];
                int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
                yuv[row * width + col] = clamp(0.299 * r + 0.587 * g + 0.114 * b);
                if (row % 2 == 0 && col % 2 == 0) {
                    int uv = width * height + (row / 2) * width + col;
                    yuv[uv] = clamp(128 - 0.168736 * r - 0.331264 * g + 0.5 * b);
                    yuv[uv + 1] = clamp(128 + 0.5 * r - 0.418688 * g - 0.081312 * b);
                }
            }
        }
        return yuv;
    }

    private static byte clamp(double value) {
        return (byte) Math.max(0, Math.min(255, Math.round(value)));
    }
}
