/*
 * Runs CameraComponent under Robolectric against a generated camera picture and checks permission
 * handling, photo capture and video capture through the events and files it produces. setUp draws
 * a 64x36 picture, publishes its PNG path under Session.PICTURE_PROPERTY, and builds the component
 * on a UniSDKInstance whose fireEvent appends every event to events. Each test calls start, which
 * lays out the host view and replays the GL callbacks in the order created, changed, draw; further
 * onDrawFrame calls then advance the camera one frame each. Saved images are JPEG, so colours are
 * compared with a tolerance rather than exactly.
 */
package ltd.kokoni.plugin;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSONObject;
import com.google.ar.core.Session;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import example.Answers;
import stubs.JpegYuvImage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * JpegYuvImage is installed as a Robolectric shadow for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JpegYuvImage.class)
public class CameraComponentTest {
    private FragmentActivity activity;
    private CameraComponent camera;
    /**
     * Holds one string per fired event: the type, a space, then the params as JSON, such as
     * "success {...}"; tests compare it with List.of() to show that nothing was fired.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The camera sees a picture whose left half is red and right half blue.
        Bitmap picture = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        // Filling blue and then painting columns 0 to 31 red makes exactly half of the 64 columns
        // red, so in a 1280-wide photo any x below 640 is expected red and any x above it blue.
        picture.eraseColor(Color.BLUE);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 36; y++) {
                picture.setPixel(x, y, Color.RED);
            }
        }
        File file = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The property is set before the activity and the component are created, so anything that
        // reads it during the test finds this file.
        System.setProperty(Session.PICTURE_PROPERTY, file.getPath());
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Overrides fireEvent to record each event in events.
        UniSDKInstance instance = new UniSDKInstance(activity) {
            @Override
            public void fireEvent(String type, Map<String, Object> params) {
                events.add(type + " " + new JSONObject(params).toJSONString());
            }
        };
        camera = new CameraComponent(instance, new AbsVContainer(), new AbsComponentData());
    }

    /** Lays the view out, which resumes the component, and plays the GL thread's first calls. */
    private void start() {
        // A 720x1280 portrait layout; the photos later come out 1280x720 and the video cover
        // 720x1280, which the tests check.
        camera.getHostView().layout(0, 0, 720, 1280);
        // The renderer callbacks are replayed in the order a GL thread makes them, with null for
        // the GL and config arguments.
        camera.onSurfaceCreated(null, null);
        camera.onSurfaceChanged(null, 720, 1280);
        camera.onDrawFrame(null);
    }

    @Test
    public void theViewAsksForTheCameraAndRunsTheSessionOnceGranted() {
        start();
        // With no permission granted yet, start must have asked for CAMERA; the check reads the
        // first permission of the last request.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        camera.onRequestPermissionsResult(0, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // After the grant the component is resumed again and drawn once more, and the main looper
        // is idled so that work posted to the UI thread, such as setting the keep-screen-on flag,
        // has run before the checks.
        camera.onActivityResume();
        camera.onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // No event at all means that no failure was reported on the way.
        assertEquals(List.of(), events);
        // Tears down in lifecycle order, pause before destroy.
        camera.onActivityPause();
        camera.onActivityDestroy();
    }

    @Test
    public void aDeniedPermissionFailsAndClosesTheActivity() {
        start();
        camera.onRequestPermissionsResult(0, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(1, events.size());
        // A denial must give exactly one event, a "fail" carrying code 105, and must finish the
        // activity.
        assertTrue(events.get(0).startsWith("fail ") && events.get(0).contains("\"code\":105"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void takePhotoSavesTheNextFrameWithItsInfoLine() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        start();
        // An empty folder name produces no event, even after a frame is drawn.
        camera.takePhoto("", "3");
        camera.onDrawFrame(null);
        assertEquals(List.of(), events);

        // The number "7" comes back zero-padded to five digits as "00007", stored under the
        // external files folder GoodsPhoto/shelf.
        camera.takePhoto("shelf", "7");
        camera.onDrawFrame(null);
        File folder = activity.getExternalFilesDir("GoodsPhoto/shelf");
        assertEquals(List.of("success {\"detail\":{\"path\":\"" + folder.getPath() + "\",\"name\":\"00007\"}}"), events);
        Bitmap photo = BitmapFactory.decodeFile(new File(folder, "00007.jpg").getPath());
        assertEquals(1280, photo.getWidth());
        assertEquals(720, photo.getHeight());
        assertColour(Color.RED, photo.getPixel(300, 360));
        assertColour(Color.BLUE, photo.getPixel(980, 360));
        String info = new String(Files.readAllBytes(new File(folder, "Info.txt").toPath()));
        // The principal point at the end comes from CameraIntrinsics on a 1280x720 image: width /
        // 2f and height / 2f give 640.0,360.0. The part between "&" and ";1280" is not checked.
        assertTrue(info, info.startsWith("00007.jpg&") && info.endsWith(";1280,720;640.0,360.0\r\n"));
    }

    @Test
    public void takeVideoSavesEveryFrameUntilTheSecondCallAndStartsAfresh() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        start();
        Answers answers = new Answers();
        // Two recordings: the first is stopped after three frames and the second after one, and
        // each start/stop pair gives one answer.
        for (int frames : new int[] {3, 1}) {
            camera.takeVideo(answers);
            for (int i = 0; i < frames; i++) {
                camera.onDrawFrame(null);
            }
            camera.takeVideo(answers);
        }
        // Names restart at 00000 in the second recording rather than carrying on from 00003.
        assertEquals(List.of("00000", "00001", "00002"), answers.next().getJSONArray("name").toJavaList(String.class));
        JSONObject second = answers.next();
        assertEquals(List.of("00000"), second.getJSONArray("name").toJavaList(String.class));
        String[] files = new File(second.getString("path")).list();
        // File.list gives no particular order, so the names are sorted before they are compared.
        Arrays.sort(files);
        assertArrayEquals(new String[] {"00000.jpg", "Info.txt", "cover.jpg"}, files);
        Bitmap cover = BitmapFactory.decodeFile(new File(second.getString("path"), "cover.jpg").getPath());
        assertEquals(720, cover.getWidth());
        assertEquals(1280, cover.getHeight());
        // The cover is portrait, 720 wide, and the point at y=300 in its upper part is expected
        // red.
        assertColour(Color.RED, cover.getPixel(360, 300));
        // Passing events.toString() as the message shows every recorded event if a failure slipped
        // through.
        assertFalse(events.toString(), events.stream().anyMatch(e -> e.startsWith("fail")));
    }

    private static void assertColour(int expected, int actual) {
        // A difference under 40 in each channel absorbs JPEG error; the actual colour is shown in
        // hex if the check fails.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }
}
