package example;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentUris;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.google.ar.core.Session;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;

import ltd.kokoni.plugin.CameraComponent;
import ltd.kokoni.plugin.ClassicBluetoothModule;
import ltd.kokoni.plugin.UtilsModule;
import ltd.kokoni.plugin.WifiModule;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetwork;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import stubs.JpegYuvImage;
import stubs.RemoteBluetoothDevice;
import stubs.UdpDevice;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the uni-app host under Robolectric. It creates a FragmentActivity, a
 * UniSDKInstance on it and the plug-in's modules and component as uni-app does, calls their
 * JavaScript methods with the command line's input, and prints every answer and event as a JSON
 * line. What the phone's system and the user would do, it does too (see each run below).
 *
 * <pre>
 * wifi SSID PASSWORD FILE          join, send FILE to the device stand-in, leave
 * bt SECONDS "NAME ..." "[BYTES]"  scan with those devices in range, connect the first, send, close
 * album VIDEO IMAGE                copy both into DCIM/Camera
 * camera PICTURE NAME NUMS FRAMES  AR view of PICTURE, a photo for each of NUMS (e.g. 0,1), a recording
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {JpegYuvImage.class, RemoteBluetoothDevice.class, RemoteBluetoothDevice.Socket.class})
public class Host {
    private FragmentActivity activity;
    private UniSDKInstance instance;

    public static void main(String[] args) {
        System.setProperty("host.args", JSON.toJSONString(args));
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static void print(Object... keysAndValues) {
        JSONObject line = new JSONObject(true);
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            line.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        System.out.println(line.toJSONString());
    }

    @Test
    public void run() throws Exception {
        String[] args = JSON.parseObject(System.getProperty("host.args"), String[].class);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        instance = new UniSDKInstance(activity) {
            @Override
            public void fireEvent(String type, Map<String, Object> params) {
                print("event", type, "params", params);
            }
        };
        switch (args.length == 0 ? "" : args[0]) {
            case "wifi":
                wifi(args[1], args[2], args[3]);
                break;
            case "bt":
                bluetooth(Integer.parseInt(args[1]), args[2], args[3]);
                break;
            case "album":
                album(args[1], args[2]);
                break;
            case "camera":
                camera(args[1], args[2], args[3].split(","), Integer.parseInt(args[4]));
                break;
            default:
                throw new IllegalArgumentException("usage: wifi|bt|album|camera ... (see README.md)");
        }
    }

    private <T extends UniModule> T module(T module) {
        module.mUniSDKInstance = instance;
        return module;
    }

    /**
     * Calls a @UniJSMethod as the uni-app bridge does: each argument is converted to the parameter's
     * generic type, and a callback is handed in for each UniJSCallback parameter. A returned value
     * is answered on the same Answers.
     */
    private Answers call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                Answers answers = new Answers(name);
                Type[] types = method.getGenericParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0, arg = 0; i < types.length; i++) {
                    values[i] = types[i] == UniJSCallback.class
                            ? answers : TypeUtils.cast(args[arg++], types[i], ParserConfig.getGlobalInstance());
                }
                Object returned = method.invoke(target, values);
                if (method.getReturnType() != void.class) {
                    answers.answer("return", returned);
                }
                return answers;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Wi-Fi: the device stand-in listens on this machine, and the setting points the plug-in at it. */
    private void wifi(String ssid, String password, String path) throws Exception {
        System.setProperty("kokoni.device.host", "127.0.0.1");
        WifiModule wifi = module(new WifiModule());
        Answers connect = call(wifi, "connect", ssid, password);
        // The phone joins the requested network and answers the request.
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        connect.next();
        File received = File.createTempFile("received", ".bin");
        try (UdpDevice device = new UdpDevice(8099, received)) {
            Answers send = call(wifi, "sendFile", path);
            while (send.next().getIntValue("code") == 210) {
                // progress
            }
        }
        print("device", "received", "path", received.getPath(), "bytes", received.length());
        call(wifi, "disconnect");
    }

    /** Bluetooth: the phone has it, off at first; the user grants and accepts what is asked. */
    private void bluetooth(int seconds, String names, String bytes) throws Exception {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        ClassicBluetoothModule bt = module(new ClassicBluetoothModule());
        Answers scan = call(bt, "startBt", seconds);
        // The user accepts turning Bluetooth on; uni-app forwards the activity's result.
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        shadowOf(adapter).setEnabled(true);
        bt.onActivityResult(requestCode, Activity.RESULT_OK, null);
        // The system reports each device in range.
        int number = 0;
        for (String name : names.trim().split("\\s+")) {
            if (!name.isEmpty()) {
                BluetoothDevice device = ShadowBluetoothDevice.newInstance(String.format("00:11:22:33:44:%02X", number++));
                shadowOf(device).setName(name);
                activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            }
        }
        JSONArray found = scan.next().getJSONArray("msg");
        String address = found.isEmpty() ? "00:11:22:33:44:FF" : found.getJSONObject(0).getString("addr");
        if (call(bt, "connectBt", address).next().getIntValue("code") == 200) {
            call(bt, "sendMsg", JSON.parseArray(bytes)).next();
        }
        call(bt, "disconnectBt");
    }

    /** Album: Robolectric's content resolver is the phone's media store. */
    private void album(String video, String image) throws Exception {
        UtilsModule utils = module(new UtilsModule());
        call(utils, "saveVideoToPhotosAlbum", video).nextValue();
        call(utils, "saveImageToPhotosAlbum", image).nextValue();
        ContentResolver resolver = activity.getApplicationContext().getContentResolver();
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(resolver).getInsertStatements();
        for (int i = 0; i < inserts.size(); i++) {
            Uri uri = ContentUris.withAppendedId(inserts.get(i).getUri(), i + 1);
            if (shadowOf(resolver).getDeletedUris().contains(uri)) {
                print("mediaStore", uri.toString(), "deleted", true);
                continue;
            }
            try (InputStream stored = resolver.openInputStream(uri)) {
                print("mediaStore", uri.toString(), "values", inserts.get(i).getContentValues().toString(),
                        "bytes", stored.readAllBytes().length);
            }
        }
    }

    /** Camera: the host also plays GLSurfaceView's GL thread, which Robolectric never starts. */
    private void camera(String picture, String name, String[] numbers, int frames) throws Exception {
        System.setProperty(Session.PICTURE_PROPERTY, picture);
        CameraComponent camera = new CameraComponent(instance, new AbsVContainer(), new AbsComponentData());
        // The first resume asks for CAMERA; the user grants it and uni-app forwards the result.
        camera.getHostView().layout(0, 0, 720, 1280);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        camera.onRequestPermissionsResult(0, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        camera.onActivityResume();
        camera.onSurfaceCreated(null, null);
        camera.onSurfaceChanged(null, 720, 1280);
        camera.onDrawFrame(null);
        for (String number : numbers) {
            call(camera, "takePhoto", name, number);
            camera.onDrawFrame(null);
        }
        call(camera, "takeVideo");
        for (int i = 0; i < frames; i++) {
            camera.onDrawFrame(null);
        }
        call(camera, "takeVideo").next();
        // Robolectric deletes its folders at the end, so the files are copied out to look at.
        for (String folder : new String[] {"GoodsPhoto/" + name, "GoodsVideo"}) {
            File copy = new File("target/example", folder);
            copy.mkdirs();
            for (File file : activity.getExternalFilesDir(folder).listFiles()) {
                Files.copy(file.toPath(), new File(copy, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            print("files", copy.getAbsolutePath(), "names", copy.list());
        }
        camera.onActivityPause();
        camera.onActivityDestroy();
    }
}
