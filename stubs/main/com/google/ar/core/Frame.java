// Stand-in for ARCore (com.google.ar.core), which drives the phone's camera and motion tracking:
// only the members that the plug-in calls. A frame's camera image is a YUV_420_888 image: a Y plane, and
// U and V planes with pixel stride 2 over one interleaved buffer, V starting one byte after U.
package com.google.ar.core;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;

import com.google.ar.core.exceptions.NotYetAvailableException;

import java.nio.ByteBuffer;

public class Frame {
    private final Camera camera;
    private final int width;
    private final int height;
    private final byte[] yuv;

    Frame(Camera camera, int width, int height, byte[] yuv) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.yuv = yuv;
    }

    public Camera getCamera() {
        return camera;
    }

    public Image acquireCameraImage() throws NotYetAvailableException {
        int ySize = width * height;
        Image.Plane[] planes = {
            new CameraPlane(ByteBuffer.wrap(yuv, 0, ySize), width, 1),
            new CameraPlane(ByteBuffer.wrap(yuv, ySize, ySize / 2 - 1), width, 2),
            new CameraPlane(ByteBuffer.wrap(yuv, ySize + 1, ySize / 2 - 1), width, 2)};
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }

            @Override public int getWidth() { return width; }

            @Override public int getHeight() { return height; }

            @Override public long getTimestamp() { return 0; }

            @Override public int getTransform() { return 0; }

            @Override public int getScalingMode() { return 0; }

            @Override public Rect getCropRect() { return new Rect(0, 0, width, height); }

            @Override public Plane[] getPlanes() { return planes; }

            @Override public void close() { }
        };
    }

    private static class CameraPlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        CameraPlane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer.slice();
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override public int getRowStride() { return rowStride; }

        @Override public int getPixelStride() { return pixelStride; }

        @Override public ByteBuffer getBuffer() { return buffer; }
    }
}
