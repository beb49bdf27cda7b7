package ltd.kokoni.plugin;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import example.Answers;
import stubs.UdpDevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiModuleTest {
    private FragmentActivity activity;
    private WifiModule wifi;
    private WifiManager wifiManager;
    private ConnectivityManager connectivity;
    /**
     * Read when the test instance is built, before any test changes it; JUnit builds a new
     * instance for each test, so this is always the original level.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @Before
    public void setUp() {
        System.setProperty("kokoni.device.host", "127.0.0.1");
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        wifi = new WifiModule();
        wifi.mUniSDKInstance = new UniSDKInstance(activity);
        wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivity = activity.getSystemService(ConnectivityManager.class);
    }

    @After
    public void restoreSdk() {
        // SDK_INT is static, so without this the lowered level would carry over into later tests
        // in the same run.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    @Test
    public void connectAnswersWhenThePhoneJoinsAndDisconnectLeaves() throws Exception {
        Answers answers = new Answers();
        // On the default SDK level, connect registers exactly one network callback and waits for
        // it.
        wifi.connect("KOKONI-AP", "secret123", answers);
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        // Reporting network 7 as available must answer 100 and bind the process to that network.
        shadowOf(connectivity).getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(7));
        assertEquals(100, answers.next().getIntValue("code"));
        assertEquals(ShadowNetwork.newInstance(7), connectivity.getBoundNetworkForProcess());

        // disconnect must unregister the callback and unbind the process.
        wifi.disconnect();
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        assertNull(connectivity.getBoundNetworkForProcess());
    }

    @Test
    public void connectAnswersAtOnceWhenOnThatNetworkOrWifiIsOff() throws Exception {
        // When the phone is already on KOKONI-AP, connect answers 100 at once and registers no
        // callback.
        joined("KOKONI-AP");
        Answers answers = new Answers();
        wifi.connect("KOKONI-AP", "secret123", answers);
        assertEquals(100, answers.next().getIntValue("code"));
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());

        // With Wi-Fi off, connect answers 102.
        wifiManager.setWifiEnabled(false);
        wifi.connect("KOKONI-AP", "secret123", answers);
        assertEquals(102, answers.next().getIntValue("code"));
    }

    @Test
    public void beforeAndroid10ConnectWaitsForTheNetworkAndDisconnectRemovesIt() throws Exception {
        // Lowers the level to Android 9, where connect adds a configured network whose SSID is
        // stored in quotes.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        Answers answers = new Answers();
        wifi.connect("KOKONI-AP", "secret123", answers);
        assertEquals("\"KOKONI-AP\"", wifiManager.getConfiguredNetworks().get(0).SSID);

        joined("KOKONI-AP");
        // The phone first reports KOKONI-AP as joined, then broadcasts a connected Wi-Fi state.
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        long start = System.currentTimeMillis();
        // next waits for the answer, which must not come until at least 2900 ms after the
        // broadcast.
        assertEquals(100, answers.next().getIntValue("code"));
        assertTrue(System.currentTimeMillis() - start >= 2900);

        wifi.disconnect();
        // On this level, disconnect removes the configured network again.
        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());
    }

    @Test
    public void sendFileDeliversTheFileWithProgress() throws Exception {
        File file = randomFile(100000);
        File received = File.createTempFile("received", ".bin");
        Answers answers = new Answers();
        // The device listens on port 8099 and writes what it receives into received; closing it
        // ends the listener.
        try (UdpDevice device = new UdpDevice(8099, received)) {
            wifi.sendFile(file.getPath(), answers);
            // A 100000-byte file must give ten progress answers with code 210, then 200 on
            // completion.
            for (int percent = 10; percent <= 100; percent += 10) {
                assertEquals(210, answers.next().getIntValue("code"));
            }
            assertEquals(200, answers.next().getIntValue("code"));
        }
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(received.toPath()));
    }

    @Test
    public void sendFileResendsAfterAWrongOrMissingReplyAndReportsAMissingFile() throws Exception {
        File file = randomFile(30000);
        File received = File.createTempFile("received", ".bin");
        List<Integer> sequences = new ArrayList<>();
        Answers answers = new Answers();
        // Replies as usual except for two calls: the second names sequence 9 instead of 1, and the
        // fourth returns null, which sends no reply.
        try (UdpDevice device = new UdpDevice(8099, received) {
            @Override
            protected String reply(int seq, int length) {
                sequences.add(seq);
                if (sequences.size() == 2) {
                    return "ok;9:" + length;
                }
                return sequences.size() == 4 ? null : super.reply(seq, length);
            }
        }) {
            wifi.sendFile(file.getPath(), answers);
            int code;
            // Skips every 210 progress answer, however many, until the final code.
            while ((code = answers.next().getIntValue("code")) == 210) {
                // progress
            }
            assertEquals(200, code);
        }
        // Each wrong or missing reply makes the module send the same sequence again: 0 is
        // accepted, 1 gets the wrong reply and is resent, 2 gets no reply and is resent, then 3
        // completes the file.
        assertEquals(List.of(0, 1, 1, 2, 2, 3), sequences);
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(received.toPath()));

        // Each transfer closes its socket.
        int openFiles = new File("/proc/self/fd").list().length;
        wifi.sendFile(new File(received.getParent(), "missing.bin").getPath(), answers);
        // A missing file gives 203.
        assertEquals(203, answers.next().getIntValue("code"));
        // The count must not grow, so the failed transfer left no socket open.
        assertTrue(new File("/proc/self/fd").list().length <= openFiles);
    }

    private void joined(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // WifiManager.getConnectionInfo then reports ssid as the current network.
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    private static File randomFile(int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size gives the same bytes for a given size on every run.
        new Random(size).nextBytes(bytes);
        File file = File.createTempFile("send", ".bin");
        Files.write(file.toPath(), bytes);
        return file;
    }
}
