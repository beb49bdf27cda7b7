// Stand-in for ARCore (com.google.ar.core), which drives the phone's camera and motion tracking:
// only the members that the plug-in calls.
package com.google.ar.core;

import android.util.Size;

public class CameraConfig {
    public enum TargetFps { TARGET_FPS_30, TARGET_FPS_60 }

    private final Size imageSize;
    final TargetFps targetFps;

    CameraConfig(Size imageSize, TargetFps targetFps) {
        this.imageSize = imageSize;
        this.targetFps = targetFps;
    }

    public Size getImageSize() {
        return imageSize;
    }
}
