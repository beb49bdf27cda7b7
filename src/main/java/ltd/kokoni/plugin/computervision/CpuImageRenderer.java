/*
 * Renders one AR camera frame to the screen on the GL thread. createOnGlThread must run first: it
 * makes the two textures and the shader program that every draw uses. Each frame then calls
 * drawWithCpuImage, which can upload a new grey image, recomputes the shared quadTexCoords for
 * rotation and crop, and draws. drawWithoutCpuImage reuses those coordinates with the splitter
 * forced to 1. TextureReader reuses the static helpers floatBuffer, drawQuad and createProgram
 * with the same shaders.
 */
package ltd.kokoni.plugin.computervision;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.google.ar.core.Frame;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Draws the camera texture on a full-screen quad and, right of the splitter position (0 to 1 across
 * the screen), a grey CPU image of the same frame. All calls run on the GL thread.
 */
public class CpuImageRenderer {
    static final String VERTEX_SHADER = "shaders/screenquad.vert";
    static final String FRAGMENT_SHADER = "shaders/cpu_split.frag";
    /** Screen corners as triangle-strip x, y pairs. */
    static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    private final FloatBuffer quadPositions = floatBuffer(QUAD);
    /**
     * Stays all zeros until the first drawWithCpuImage fills it through updateTexCoords.
     */
    private final FloatBuffer quadTexCoords = floatBuffer(new float[QUAD.length]);
    /**
     * -1 until createOnGlThread runs, so getTextureId returns -1 before then.
     */
    private int cameraTextureId = -1;
    private int cpuImageTextureId = -1;
    private int program;
    /**
     * Starts at 0 until setSplitterPosition is called; drawWithCpuImage passes it to the shader.
     */
    private float splitterPosition;

    public void createOnGlThread(Context context) throws IOException {
        int[] textures = new int[2];
        // One call names both textures: index 0 for the camera and index 1 for the CPU image.
        GLES20.glGenTextures(2, textures, 0);
        cameraTextureId = textures[0];
        cpuImageTextureId = textures[1];
        // The camera texture is bound as an external OES texture, because that is the target the
        // session fills.
        setUpTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTextureId);
        setUpTexture(GLES20.GL_TEXTURE_2D, cpuImageTextureId);
        program = createProgram(context, VERTEX_SHADER, FRAGMENT_SHADER);
    }

    /** The texture that the session fills with the camera image. */
    public int getTextureId() {
        return cameraTextureId;
    }

    public void setSplitterPosition(float position) {
        splitterPosition = position;
    }

    public float getSplitterPosition() {
        return splitterPosition;
    }

    /**
     * Draws the camera image and, when cpuImageData is not null, first uploads it (imageWidth x
     * imageHeight grey bytes) as the CPU image; without it the last CPU image stays.
     */
    public void drawWithCpuImage(Frame frame, int imageWidth, int imageHeight, ByteBuffer cpuImageData,
                                 float screenAspectRatio, int cameraToDisplayRotation) {
        if (cpuImageData != null) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, cpuImageTextureId);
            // GL_LUMINANCE takes one byte per pixel, and the shader reads that byte as equal red,
            // green and blue.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, imageWidth, imageHeight, 0,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, cpuImageData);
        }
        // Recomputed every frame, so a new rotation or viewport ratio takes effect on the next
        // draw.
        updateTexCoords(imageWidth, imageHeight, screenAspectRatio, cameraToDisplayRotation);
        draw(splitterPosition);
    }

    /** Draws the camera image alone, with the texture coordinates of the last frame. */
    public void drawWithoutCpuImage() {
        draw(1.0f);
    }

    /** Turns the image by the rotation and crops it about its centre to the screen's aspect ratio. */
    private void updateTexCoords(int imageWidth, int imageHeight, float screenAspectRatio, int rotation) {
        // At 90 or 270 degrees the image lies sideways, so its width and height swap on screen.
        boolean sideways = rotation % 180 != 0;
        float imageAspectRatio = sideways ? (float) imageHeight / imageWidth : (float) imageWidth / imageHeight;
        float scaleX = 1f;
        float scaleY = 1f;
        // A wider image is cropped across, a taller one down. Example: a 640x480 image at 90
        // degrees on a 720x1280 screen gives an image ratio of 0.75 against 0.5625, so scaleX =
        // 0.75 and scaleY = 1.
        if (imageAspectRatio > screenAspectRatio) {
            scaleX = screenAspectRatio / imageAspectRatio;
        } else {
            scaleY = imageAspectRatio / screenAspectRatio;
        }
        double radians = Math.toRadians(rotation);
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        for (int i = 0; i < QUAD.length; i += 2) {
            // Offsets from the screen's centre, y pointing down as image rows do.
            float x = QUAD[i] * scaleX / 2f;
            float y = -QUAD[i + 1] * scaleY / 2f;
            // Rotates each centre offset by the angle. In the example, corner (-1,-1) gives x =
            // -0.375 and y = 0.5, and with cos 0 and sin 1 it maps to texture point (1.0, 0.875).
            quadTexCoords.put(i, 0.5f + x * cos + y * sin);
            quadTexCoords.put(i + 1, 0.5f - x * sin + y * cos);
        }
    }

    private void draw(float splitter) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Units 0 and 1 must match the integers given to the two sampler uniforms below.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTextureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_CameraTexture"), 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, cpuImageTextureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_CpuImageTexture"), 1);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "u_SplitterPosition"), splitter);
        drawQuad(program, quadPositions, quadTexCoords);
    }

    static void drawQuad(int program, FloatBuffer positions, FloatBuffer texCoords) {
        int position = GLES20.glGetAttribLocation(program, "a_Position");
        int texCoord = GLES20.glGetAttribLocation(program, "a_TexCoord");
        // The full-screen quad ignores the depth buffer and writes no depth. Afterwards both
        // settings are set back to enabled, whatever they were before.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, positions);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(texCoord);
        // Four strip vertices make two triangles that cover the whole viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        GLES20.glDepthMask(true);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    }

    static FloatBuffer floatBuffer(float[] values) {
        // GL reads client arrays from direct buffers in native order, at 4 bytes per float. The
        // position goes back to 0 so GL starts at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    private static void setUpTexture(int target, int textureId) {
        GLES20.glBindTexture(target, textureId);
        // Clamping keeps coordinates at exactly 0 or 1 from wrapping to the opposite edge.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    }

    /** Compiles and links the two shaders read from the assets. */
    static int createProgram(Context context, String vertexAsset, String fragmentAsset) throws IOException {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(context, GLES20.GL_VERTEX_SHADER, vertexAsset));
        GLES20.glAttachShader(program, loadShader(context, GLES20.GL_FRAGMENT_SHADER, fragmentAsset));
        // Returns the linked program's id. The shader objects stay attached to it.
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int loadShader(Context context, int type, String asset) throws IOException {
        ByteArrayOutputStream source = new ByteArrayOutputStream();
        try (InputStream in = context.getAssets().open(asset)) {
            byte[] buffer = new byte[1024];
            // Reads the asset in 1 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                source.write(buffer, 0, n);
            }
        }
        int shader = GLES20.glCreateShader(type);
        // The shader source is decoded as UTF-8 before it is compiled.
        GLES20.glShaderSource(shader, new String(source.toByteArray(), StandardCharsets.UTF_8));
        GLES20.glCompileShader(shader);
        return shader;
    }
}
