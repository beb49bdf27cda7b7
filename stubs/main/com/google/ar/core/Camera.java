// Stand-in for ARCore (com.google.ar.core), which drives the phone's camera and motion tracking:
// only the members that the plug-in calls. It always tracks, and moves 1 cm along x each frame.
package com.google.ar.core;

public class Camera {
    private final CameraIntrinsics intrinsics;
    private final Pose pose;

    Camera(int width, int height, long frameNumber) {
        intrinsics = new CameraIntrinsics(width, height);
        pose = new Pose(new float[] {0.01f * frameNumber, 0f, 0f}, new float[] {0f, 0f, 0f, 1f});
    }

    public TrackingState getTrackingState() {
        return TrackingState.TRACKING;
    }

    public Pose getPose() {
        return pose;
    }

    public CameraIntrinsics getImageIntrinsics() {
        return intrinsics;
    }

    public CameraIntrinsics getTextureIntrinsics() {
        return intrinsics;
    }
}
