// Stand-in for ARCore (com.google.ar.core), which drives the phone's camera and motion tracking:
// only the members that the plug-in calls.
package com.google.ar.core;

import java.util.EnumSet;

public class CameraConfigFilter {
    EnumSet<CameraConfig.TargetFps> targetFps = EnumSet.allOf(CameraConfig.TargetFps.class);

    public CameraConfigFilter(Session session) {
    }

    public CameraConfigFilter setTargetFps(EnumSet<CameraConfig.TargetFps> targetFps) {
        this.targetFps = targetFps;
        return this;
    }
}
