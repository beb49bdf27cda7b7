// Stand-in for the phone's JPEG encoder behind YuvImage.compressToJpeg, which writes nothing under
// Robolectric: a Robolectric shadow that turns the NV21 data into colours (full-range BT.601, as
// camera JPEGs use) and compresses them through Bitmap.
package stubs;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

@Implements(YuvImage.class)
public class JpegYuvImage {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        // A YUY2 image gives false here, unlike Android, which compresses it too.
        if (real.getYuvFormat() != ImageFormat.NV21) {
            return false;
        }
        byte[] data = real.getYuvData();
        int[] strides = real.getStrides();
        int chroma = real.getHeight() * strides[0];
        // Unlike Android, the rectangle and quality are not range-checked here, where Android
        // throws IllegalArgumentException.
        int[] argb = new int[rectangle.width() * rectangle.height()];
        for (int row = rectangle.top; row < rectangle.bottom; row++) {
            for (int col = rectangle.left; col < rectangle.right; col++) {
                int y = data[row * strides[0] + col] & 0xFF;
                int vu = chroma + (row / 2) * strides[1] + (col & ~1);
                int v = (data[vu] & 0xFF) - 128;
                int u = (data[vu + 1] & 0xFF) - 128;
                int r = clamp(y + 1.402 * v);
                int g = clamp(y - 0.344136 * u - 0.714136 * v);
                int b = clamp(y + 1.772 * u);
                argb[(row - rectangle.top) * rectangle.width() + col - rectangle.left] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
