// Stand-in for ARCore (com.google.ar.core), which drives the phone's camera and motion tracking:
// only the members that the plug-in calls. A pinhole camera of a 60-degree horizontal field of view, centred on the image.
package com.google.ar.core;

public class CameraIntrinsics {
    private final int width;
    private final int height;

    CameraIntrinsics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public float[] getFocalLength() {
        float focal = (float) (width / 2.0 / Math.tan(Math.toRadians(30)));
        return new float[] {focal, focal};
    }

    public float[] getPrincipalPoint() {
        return new float[] {width / 2f, height / 2f};
    }

    public int[] getImageDimensions() {
        return new int[] {width, height};
    }
}
