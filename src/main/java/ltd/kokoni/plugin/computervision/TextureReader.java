package ltd.kokoni.plugin.computervision;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a camera texture back into CPU buffers of a fixed image size, as RGBA or as 8-bit grey
 * (I8). Each submitted frame takes a free buffer until it is released; two buffers exist, and with
 * handleNumAuto more are added whenever all are taken. All calls run on the GL thread.
 */
public class TextureReader {
    private final List<int[]> frameBuffers = new ArrayList<>(); // {framebuffer, texture}
    private final List<Boolean> acquired = new ArrayList<>();
    private final List<TextureReaderImage> images = new ArrayList<>();
    private final FloatBuffer quadPositions = CpuImageRenderer.floatBuffer(CpuImageRenderer.QUAD);
    /** glReadPixels gives the bottom row first, so the texture's first row (v = 0) is drawn there. */
    private final FloatBuffer quadTexCoords = CpuImageRenderer.floatBuffer(new float[] {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f});
    private int imageFormat;
    private int imageWidth;
    private int imageHeight;
    private boolean handleNumAuto;
    private int program;
    private ByteBuffer rgba;

    /** Reads its shaders from the assets; the splitter at 1 draws the camera texture alone. */
    public void create(Context context, int imageFormat, int imageWidth, int imageHeight, boolean handleNumAuto)
            throws IOException {
        this.imageFormat = imageFormat;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.handleNumAuto = handleNumAuto;
        rgba = ByteBuffer.allocateDirect(imageWidth * imageHeight * 4).order(ByteOrder.nativeOrder());
        program = CpuImageRenderer.createProgram(context, CpuImageRenderer.VERTEX_SHADER, CpuImageRenderer.FRAGMENT_SHADER);
        addFrameBuffer();
        addFrameBuffer();
    }

    /** Draws the texture scaled to the image size and reads it back; -1 when no buffer is free. */
    public int submitFrame(int textureId, int textureWidth, int textureHeight) {
        int index = acquired.indexOf(false);
        if (index < 0) {
            if (!handleNumAuto) {
                return -1;
            }
            addFrameBuffer();
            index = acquired.size() - 1;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers.get(index)[0]);
        GLES20.glViewport(0, 0, imageWidth, imageHeight);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_CameraTexture"), 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "u_SplitterPosition"), 1f);
        CpuImageRenderer.drawQuad(program, quadPositions, quadTexCoords);
        rgba.clear();
        GLES20.glReadPixels(0, 0, imageWidth, imageHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        ByteBuffer out = images.get(index).buffer;
        out.clear();
        if (imageFormat == TextureReaderImage.IMAGE_FORMAT_I8) {
            for (int i = 0; i < imageWidth * imageHeight; i++) {
                int r = rgba.get(4 * i) & 0xFF;
                int g = rgba.get(4 * i + 1) & 0xFF;
                int b = rgba.get(4 * i + 2) & 0xFF;
                out.put(i, (byte) ((299 * r + 587 * g + 114 * b) / 1000));
            }
        } else {
            out.put(rgba);
        }
        out.rewind();
        acquired.set(index, true);
        return index;
    }

    public TextureReaderImage acquireFrame(int index) {
        return images.get(index);
    }

    /** Frees the buffer for a later submitFrame. */
    public void releaseFrame(int index) {
        acquired.set(index, false);
    }

    private void addFrameBuffer() {
        int[] ids = new int[2];
        GLES20.glGenFramebuffers(1, ids, 0);
        GLES20.glGenTextures(1, ids, 1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[1]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, imageWidth, imageHeight, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, ids[1], 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        frameBuffers.add(ids);
        acquired.add(false);
        int bytesPerPixel = imageFormat == TextureReaderImage.IMAGE_FORMAT_I8 ? 1 : 4;
        images.add(new TextureReaderImage(imageWidth, imageHeight, imageFormat,
                ByteBuffer.allocateDirect(imageWidth * imageHeight * bytesPerPixel)));
    }
}
