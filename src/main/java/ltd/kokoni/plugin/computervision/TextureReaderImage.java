package ltd.kokoni.plugin.computervision;

import java.nio.ByteBuffer;

/**
 * One frame read back by TextureReader: rows of width pixels, 4 bytes (RGBA) or 1 byte (I8) each.
 */
public class TextureReaderImage {
    public static final int IMAGE_FORMAT_RGBA = 0;
    public static final int IMAGE_FORMAT_I8 = 1;

    public final int width;
    public final int height;
    public final int format;
    public final ByteBuffer buffer;

    public TextureReaderImage(int width, int height, int format, ByteBuffer buffer) {
        this.width = width;
        this.height = height;
        this.format = format;
        this.buffer = buffer;
    }
}
