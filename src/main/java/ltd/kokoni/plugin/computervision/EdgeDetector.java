/*
 * Turns a grey camera image into an edge image: each interior pixel gets the Sobel gradient of its
 * 3x3 neighbourhood, clamped to 255. Example: a pixel with 0 on its left column and 255 on its
 * right gives gx = 1020 and gy = 0, so its value is 255. The output buffer is reused across calls,
 * so each call overwrites the last result returned.
 */
package ltd.kokoni.plugin.computervision;

import java.nio.ByteBuffer;

/**
 * Sobel edge magnitude of an 8-bit grey image; the one-pixel border stays black.
 */
public class EdgeDetector {
    private ByteBuffer output;

    /** Returns a width x height grey image; input rows are lineStride bytes apart. */
    public synchronized ByteBuffer detect(int width, int height, int lineStride, ByteBuffer input) {
        // A new buffer is made only when the pixel count changes, so 640x480 and 480x640 share
        // one.
        if (output == null || output.capacity() != width * height) {
            output = ByteBuffer.allocateDirect(width * height);
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int magnitude = 0;
                if (x > 0 && y > 0 && x < width - 1 && y < height - 1) {
                    // The input is indexed by lineStride, but the output is packed at width bytes
                    // per row.
                    int p = y * lineStride + x;
                    // Masking with 0xFF reads each byte as 0 to 255 instead of a signed value.
                    int topLeft = input.get(p - lineStride - 1) & 0xFF;
                    int top = input.get(p - lineStride) & 0xFF;
                    int topRight = input.get(p - lineStride + 1) & 0xFF;
                    int left = input.get(p - 1) & 0xFF;
                    int right = input.get(p + 1) & 0xFF;
                    int bottomLeft = input.get(p + lineStride - 1) & 0xFF;
                    int bottom = input.get(p + lineStride) & 0xFF;
                    int bottomRight = input.get(p + lineStride + 1) & 0xFF;
                    int gx = topRight + 2 * right + bottomRight - topLeft - 2 * left - bottomLeft;
                    int gy = bottomLeft + 2 * bottom + bottomRight - topLeft - 2 * top - topRight;
                    magnitude = Math.min(255, (int) Math.sqrt(gx * gx + gy * gy));
                }
                output.put(y * width + x, (byte) magnitude);
            }
        }
        // The absolute puts never move the position; rewinding makes sure the reader starts at
        // byte 0.
        output.rewind();
        return output;
    }
}
