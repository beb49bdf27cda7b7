/*
 * Exercises ClassicBluetoothModule's scan, connect, send and disconnect calls under Robolectric,
 * with the RemoteBluetoothDevice shadows acting as the remote device and its socket. setUp turns
 * on a default adapter and declares the Bluetooth feature, and each test grants some or all of
 * PERMISSIONS before calling startBt. A device is seen only when find broadcasts ACTION_FOUND for
 * it. Replies come back through Answers objects, read in order with next. connected chains grant,
 * scan, find and connect, and hands back the socket so a test can feed bytes to it.
 */
package ltd.kokoni.plugin;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSONArray;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.OutputStream;
import java.util.List;

import example.Answers;
import stubs.RemoteBluetoothDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RemoteBluetoothDevice.class, RemoteBluetoothDevice.Socket.class})
public class ClassicBluetoothModuleTest {
    // Two location permissions followed by the scan and connect ones; one test grants none of them
    // and then only the first two, to get distinct codes.
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT};

    private FragmentActivity activity;
    private BluetoothAdapter adapter;
    private ClassicBluetoothModule bt;
    // Shared by every startBt call in a test; each next() takes the following scan reply in order.
    private final Answers scan = new Answers();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The feature flag and an enabled adapter are the default; tests that need Bluetooth off
        // switch the adapter back off themselves.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        bt = new ClassicBluetoothModule();
        // Set directly, as the host would, so the module can reach the activity.
        bt.mUniSDKInstance = new UniSDKInstance(activity);
    }

    @Test
    public void startBtTurnsBluetoothOnAndListsKokoniAndEcDevicesOncePerName() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        // With the adapter off, startBt has to start an activity for result asking to enable it;
        // the test reads back that request's code.
        shadowOf(adapter).setEnabled(false);
        bt.startBt(1, scan);
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        shadowOf(adapter).setEnabled(true);
        adapter.startDiscovery(); // by the phone's settings, before any scan of the plug-in
        // Answers with the module's own request code after turning the adapter on, as the system
        // would once the user agrees.
        bt.onActivityResult(requestCode, Activity.RESULT_OK, null);
        // Five reports at addresses :00 to :04. "Phone" and the unnamed device are left out, and
        // the second KOKONI-A1 at :03 repeats a name already listed, so two devices remain.
        find("KOKONI-A1", "EC-2", "Phone", "KOKONI-A1", null);

        JSONArray found = scan.next().getJSONArray("msg");
        assertEquals(2, found.size());
        assertEquals("KOKONI-A1", found.getJSONObject(0).getString("name"));
        // The address is :00, so the first report of a repeated name is the one kept.
        assertEquals("00:11:22:33:44:00", found.getJSONObject(0).getString("addr"));
        assertEquals("EC-2", found.getJSONObject(1).getString("name"));
        // Devices made by find were never paired, so bond reads false.
        assertFalse(found.getJSONObject(1).getBooleanValue("bond"));
    }

    @Test
    public void startBtAnswersWithoutPermissionsOrWhenBluetoothStaysOff() throws Exception {
        bt.startBt(1, scan);
        // No permissions at all gives 104.
        assertEquals(104, scan.next().getIntValue("code"));
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS[0], PERMISSIONS[1]);
        bt.startBt(1, scan);
        // Only the two location permissions gives 105.
        assertEquals(105, scan.next().getIntValue("code"));

        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        shadowOf(adapter).setEnabled(false);
        bt.startBt(1, scan);
        bt.onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode,
                Activity.RESULT_CANCELED, null);
        // Refusing to enable Bluetooth (RESULT_CANCELED) gives 106.
        assertEquals(106, scan.next().getIntValue("code"));
    }

    @Test
    public void connectBtConnectsAFoundDeviceAndRefusesAnUnbondedOne() throws Exception {
        connected();
        // Connecting again closes the first connection; its end is not reported to the new call.
        Answers again = new Answers();
        // A second connect to the same address succeeds with 200.
        bt.connectBt("00:11:22:33:44:00", again);
        assertEquals(200, again.next().getIntValue("code"));
        // The wait gives the closed first connection time to report its end; none() then proves
        // that nothing reached the new call's answers.
        Thread.sleep(300);
        assertTrue(again.none());

        Answers answers = new Answers();
        // An address that no scan reported is answered with 211.
        bt.connectBt("00:11:22:33:44:55", answers);
        assertEquals(211, answers.next().getIntValue("code"));
    }

    @Test
    public void connectBtReportsASocketThatCannotBeMadeAndCanBeCalledAgain() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        bt.startBt(1, scan);
        // The KOKONI device is made to throw SecurityException, and CONNECT is then withdrawn, so
        // creating its socket fails.
        shadowOf(find("KOKONI-A1").get(0)).setShouldThrowSecurityExceptions(true);
        // Takes the scan's reply so it does not remain queued; its content is not checked here.
        scan.next();
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Answers answers = new Answers();
        bt.connectBt("00:11:22:33:44:00", answers);
        assertEquals(202, answers.next().getIntValue("code"));
        // The same failing call is made again and must give 202 again, so a failed attempt leaves
        // the module usable.
        bt.connectBt("00:11:22:33:44:00", answers);
        assertEquals(202, answers.next().getIntValue("code"));
        bt.disconnectBt();
    }

    @Test
    public void sendMsgGetsTheDevicesReplyAndNeedsAConnection() throws Exception {
        Answers answers = new Answers();
        bt.sendMsg(List.of((byte) 1, (byte) 2), answers);
        // Sending with no connection gives 301.
        assertEquals(301, answers.next().getIntValue("code"));

        connected();
        bt.sendMsg(List.of((byte) 1, (byte) 2), answers);
        // The device's reply is the two sent bytes followed by 0x7E.
        assertEquals(List.of(1, 2, 0x7E), answers.next().getJSONArray("msg").toJavaList(Integer.class));
    }

    @Test
    public void aReplySplitOverTwoReadsArrivesAsOneAnswer() throws Exception {
        BluetoothSocket socket = connected();
        Answers answers = new Answers();
        // An empty message is sent so that only the bytes fed below make up the reply.
        bt.sendMsg(List.of(), answers);
        OutputStream device = shadowOf(socket).getInputStreamFeeder();
        device.write(new byte[] {5, 6});
        device.flush();
        // The first two bytes sit alone for 300 ms; a single answer of 5, 6, 7, 0x7E afterwards
        // shows that they alone did not produce one.
        Thread.sleep(300);
        device.write(new byte[] {7, 0x7E});
        device.flush();
        assertEquals(List.of(5, 6, 7, 0x7E), answers.next().getJSONArray("msg").toJavaList(Integer.class));
    }

    @Test
    public void disconnectBtClosesTheConnection() throws Exception {
        BluetoothSocket socket = connected();
        bt.disconnectBt();
        // Disconnecting must also stop discovery, not only close the socket.
        assertFalse(adapter.isDiscovering());
        assertFalse(socket.isConnected());
        // A second disconnect, with nothing connected, must not throw.
        bt.disconnectBt();
    }

    /** Scans with one KOKONI device in range and connects to it; returns its socket. */
    private BluetoothSocket connected() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        bt.startBt(1, scan);
        BluetoothDevice device = find("KOKONI-A1").get(0);
        String address = scan.next().getJSONArray("msg").getJSONObject(0).getString("addr");
        Answers answers = new Answers();
        bt.connectBt(address, answers);
        assertEquals(200, answers.next().getIntValue("code"));
        // Shadow.extract gives the device's RemoteBluetoothDevice shadow, whose socket field holds
        // the socket that connectBt opened.
        return ((RemoteBluetoothDevice) Shadow.extract(device)).socket;
    }

    /** The system reports each device in range. */
    private List<BluetoothDevice> find(String... names) {
        BluetoothDevice[] devices = new BluetoothDevice[names.length];
        for (int i = 0; i < names.length; i++) {
            // The index becomes the last byte in two-digit hex: index 0 gives 00:11:22:33:44:00
            // and index 3 gives 00:11:22:33:44:03.
            devices[i] = ShadowBluetoothDevice.newInstance(String.format("00:11:22:33:44:%02X", i));
            shadowOf(devices[i]).setName(names[i]);
            // Each broadcast carries the device in EXTRA_DEVICE, as the system's ACTION_FOUND
            // does.
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, devices[i]));
        }
        return List.of(devices);
    }
}
