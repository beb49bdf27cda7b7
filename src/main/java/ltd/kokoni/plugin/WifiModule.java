/*
 * A uni-app native module that lets script code join a Wi-Fi network by SSID and WPA2 passphrase,
 * leave it again, and stream a file over UDP. connect stores the script callback in mConnectCB,
 * which later callbacks answer from other threads and system events. Below Android 10 it saves a
 * WifiConfiguration, then waits for a network-state broadcast and checks the SSID 3 seconds later.
 * From Android 10 on it issues a NetworkRequest and binds the process to the granted network.
 * disconnect undoes whichever path ran, and sendFile sends file chunks one at a time, waiting for
 * an acknowledgment after each.
 */
package ltd.kokoni.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

public class WifiModule extends UniModule {

    /**
     * Filled lazily by beforeHook; getCurrentSsid and the connect paths read it without checking,
     * so they rely on beforeHook having succeeded first.
     */
    private FragmentActivity mActivity;
    /**
     * Set by highAPIConnect and cleared by disconnect; disconnect treats a non-null pair as a live
     * network request.
     */
    private ConnectivityManager mConnectivityManager;
    private ConnectivityManager.NetworkCallback mNetworkCallback;
    /**
     * Integer so that null can mean no network was added; disconnect removes this id on older
     * Android versions.
     */
    private Integer mNetworkId;
    private String mSsid;
    /**
     * The only pending connect callback; the receiver, the timer and the network callback read
     * this field when they fire, so a later connect call redirects their replies.
     */
    private UniJSCallback mConnectCB;
    /**
     * Kept in fields so that a newer CONNECTED broadcast can cancel a pending SSID check before
     * scheduling another.
     */
    private Timer mTimer;
    private TimerTask mTask;
    

    // 初步检验
    private boolean beforeHook() {
        // Caches the FragmentActivity from the SDK instance context on the first success and
        // returns true from then on without checking again; false leads connect to report code
        // 101.
        if (mActivity == null) {
            if (mUniSDKInstance == null) {
                return false;
            }
            Context context = mUniSDKInstance.getContext();
            if (context instanceof FragmentActivity) {
                mActivity = (FragmentActivity) context;
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    // 连接wifi
    @UniJSMethod(uiThread = true)
    public void connect(String ssid, String psw, UniJSCallback cb) {
        JSONObject res = new JSONObject();
        // Stored before any check because the success or failure of both connect paths is reported
        // later, from callbacks that only see this field.
        mConnectCB = cb;
        if (beforeHook()) { // 初步检查
            WifiManager wifiManager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (!wifiManager.isWifiEnabled()) { // wifi没打开就尝试打开
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { // 低于android10才能直接打开
                    // A true result goes straight into lowAPIConnect; a false result is reported
                    // as code 103.
                    if (wifiManager.setWifiEnabled(true)) {
                        lowAPIConnect(ssid, psw);
                    } else {
                        res.put("result", false);
                        res.put("code", 103);
                        res.put("msg", "开启wifi未同意");
                        cb.invoke(res);
                    }
                } else {
                    res.put("result", false);
                    res.put("code", 102);
                    res.put("msg", "请开启wifi");
                    cb.invoke(res);
                }
            } else {
                // Wi-Fi is already on, so the path depends only on SDK level: Q and later use a
                // network request, and earlier versions use a saved configuration.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    highAPIConnect(ssid, psw);
                } else {
                    lowAPIConnect(ssid, psw);
                }
            }
        } else {
            res.put("result", false);
            res.put("code", 101);
            res.put("msg", "插件错误");
            cb.invoke(res);
        }
    }

    // 获取当前ssid
    private String getCurrentSsid() {
        WifiManager wifiManager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // getSSID wraps a UTF-8 name in double quotes, so every quote is stripped to compare it
        // with the plain SSID passed from script.
        return wifiManager.getConnectionInfo().getSSID().replace("\"", "");
    }

    // 低版本连接
    private void lowAPIConnect(String ssid, String psw) {
        // When already on the target network, success is reported at once and no receiver is
        // registered.
        if (ssid.equals(getCurrentSsid())) { //已经是连接状态
            JSONObject res = new JSONObject();
            res.put("result", true);
            res.put("code", 100);
            res.put("msg", "连接成功");
            mConnectCB.invoke(res);
        } else {
            WifiManager wifiManager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiConfiguration conf = new WifiConfiguration();
            // WifiConfiguration expects ASCII SSIDs and passphrases inside double quotes.
            conf.SSID = "\"" + ssid + "\"";
            conf.preSharedKey = "\"" + psw + "\"";
            // The id is kept so that disconnect can remove this saved network later.
            mNetworkId = wifiManager.addNetwork(conf);
            // Passing true asks the system to connect now and to disable the other saved networks.
            if (wifiManager.enableNetwork(mNetworkId, true)) {
                // No result is reported here; the receiver reports once the connection state
                // changes, and it stays registered until disconnect removes the network.
                mSsid = ssid;
                IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                mActivity.registerReceiver(mReceiver, filter);
            } else {
                JSONObject res = new JSONObject();
                res.put("result", false);
                res.put("code", 104);
                res.put("msg", "enable未成功");
                mConnectCB.invoke(res);
            }
        }
    }

    // 广播接收器，监听网络连接状态改变，连接上网络后3秒再检测是否为指定wifi
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Each CONNECTED broadcast restarts the 3000 ms delay, so when several arrive
                // close together only the last one reaches the SSID check.
                if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTask.cancel();
                    }
                    mTimer = new Timer();
                    mTask = new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the Timer's own thread and reports code 100 if the current
                            // SSID equals mSsid, and 105 otherwise.
                            if (mSsid.equals(getCurrentSsid())) {
                                JSONObject res = new JSONObject();
                                res.put("result", true);
                                res.put("code", 100);
                                res.put("msg", "连接成功");
                                mConnectCB.invoke(res);
                            } else {
                                JSONObject res = new JSONObject();
                                res.put("result", false);
                                res.put("code", 105);
                                res.put("msg", "连接失败");
                                mConnectCB.invoke(res);
                            }
                        }
                    };
                    mTimer.schedule(mTask, 3000);
                }
            }
        }
    };

    // 高版本连接
    private void highAPIConnect(String ssid, String psw) {
        if (ssid.equals(getCurrentSsid())) { // 已经是连接状态
            JSONObject res = new JSONObject();
            res.put("result", true);
            res.put("code", 100);
            res.put("msg", "连接成功");
            mConnectCB.invoke(res);
        } else {
            // The specifier matches only this exact SSID with a WPA2 passphrase, and the system
            // asks the user to approve the connection.
            WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                    .setSsid(ssid)
                    .setWpa2Passphrase(psw)
                    .build();
            // Dropping the INTERNET capability lets a network with no internet access still
            // satisfy the request.
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(specifier)
                    .build();
            mConnectivityManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            mNetworkCallback = new ConnectivityManager.NetworkCallback() {

                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    // Binding routes every socket in this process, including the UDP socket in
                    // sendFile, over this network until disconnect unbinds it.
                    mConnectivityManager.bindProcessToNetwork(network);
                    JSONObject res = new JSONObject();
                    res.put("result", true);
                    res.put("code", 100);
                    res.put("msg", "连接成功");
                    mConnectCB.invoke(res);
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    JSONObject res = new JSONObject();
                    res.put("result", false);
                    res.put("code", 105);
                    res.put("msg", "连接失败");
                    mConnectCB.invoke(res);
                }
            };
            // The callback stays registered after it fires; only disconnect unregisters it.
            mConnectivityManager.requestNetwork(request, mNetworkCallback);
        }
    }

    // 取消连接
    @UniJSMethod(uiThread = false)
    public void disconnect() {
        // Chooses the same SDK branch as connect so that it undoes what connect set up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { //高版本
            // Does nothing when no request is registered.
            if (mConnectivityManager != null && mNetworkCallback != null) {
                mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
                // Passing null clears the binding, so traffic goes back to the default network.
                mConnectivityManager.bindProcessToNetwork(null);
                mConnectivityManager = null;
                mNetworkCallback = null;
            }
        } else { // 低版本
            if (beforeHook() && mNetworkId != null) {
                WifiManager wifiManager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // The receiver is unregistered only when removal succeeds, but mNetworkId is
                // cleared either way.
                if (wifiManager.removeNetwork(mNetworkId)) {
                    mActivity.unregisterReceiver(mReceiver);
                }
                mNetworkId = null;
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void sendFile(String filePath, UniJSCallback cb) {
        // The blocking socket work runs on a new thread. Each exit closes the socket and ends with
        // cb.invoke, while progress uses invokeAndKeepAlive so the callback stays usable for the
        // final result.
        new Thread(() -> {
            JSONObject res = new JSONObject();
            DatagramSocket ds;
            try {
                ds = new DatagramSocket();
                // Each missed acknowledgment waits up to 1000 ms and counts as one retry.
                ds.setSoTimeout(1000);
            } catch (SocketException e) {
                res.put("result", false);
                res.put("code", 201);
                res.put("msg", "创建Socket失败，" + e.getMessage());
                cb.invoke(res);
                return;
            }
            InetAddress ia;
            try {
                // The device's address; the system property points runs and tests at this machine.
                ia = InetAddress.getByName(System.getProperty("kokoni.device.host", "192.168.43.1"));
            } catch (UnknownHostException e) {
                ds.close();
                res.put("result", false);
                res.put("code", 202);
                res.put("msg", "远程IP地址错误");
                cb.invoke(res);
                return;
            }
            // Connecting fixes the send target and limits receive to datagrams from this address
            // and port.
            ds.connect(ia, 8099);
            // Built once so that a later send failure can report both endpoints.
            String addressInfo = "本地地址：" + ds.getLocalAddress().getHostAddress() + ":" + ds.getLocalPort() +
                    "，远程地址：" + ds.getInetAddress().getHostAddress() + ":" + ds.getPort();
            File file = new File(filePath);
            FileInputStream fis;
            try {
                fis = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                ds.close();
                res.put("result", false);
                res.put("code", 203);
                res.put("msg", "文件不存在");
                cb.invoke(res);
                return;
            }
            int retryTimes = 0;
            int sendTimes = 0;
            int msgLength = 0;
            boolean canSend = true; // true：读取下一段数据，false：重发当前数据
            byte[] msgLengthBytes;
            byte[] msgCodeBytes;
            // 8200 bytes hold an 8-byte header plus a payload of up to 8192 bytes.
            byte[] packMsg = new byte[8200];
            long fileLength = file.length();
            String[] tmpArray;
            int notify = 1;
            try {
                while (true) {
                    if (canSend) {
                        // The payload goes at offset 8, after the header. The last chunk may be
                        // shorter, and -1 at end of file ends the loop; an empty file therefore
                        // sends nothing and never reaches the progress division.
                        msgLength = fis.read(packMsg, 8, 8192);
                        if (msgLength == -1) { // 文件读取完毕
                            break;
                        }
                    } else {
                        // The retry path keeps the previous chunk and msgLength, so the same
                        // packet is sent again; after 61 consecutive timeouts, roughly a minute,
                        // it gives up with code 207.
                        if (retryTimes > 60) {
                            try {
                                fis.close();
                            } catch (IOException closeException) {
                            }
                            ds.close();
                            res.put("result", false);
                            res.put("code", 207);
                            res.put("msg", "连接失败");
                            cb.invoke(res);
                            return;
                        }
                        canSend = true;
                    }
                    // Header bytes 0-3 hold the payload length and bytes 4-7 hold the sequence
                    // number, both big-endian; for example 8192 becomes 00 00 20 00.
                    msgLengthBytes = numToBytes(msgLength, 4);
                    msgCodeBytes = numToBytes(sendTimes, 4);
                    for (int i = 0; i < 4; i++) {
                        packMsg[i] = msgLengthBytes[i];
                        packMsg[i + 4] = msgCodeBytes[i];
                    }
                    ds.send(new DatagramPacket(packMsg, 8 + msgLength));
                    // Replies longer than 1024 bytes are truncated into this buffer.
                    byte[] receiveMsg = new byte[1024];
                    DatagramPacket rPack = new DatagramPacket(receiveMsg, receiveMsg.length);
                    try {
                        ds.receive(rPack);
                    } catch (IOException e) { // 未收到应答，重发
                        retryTimes++;
                        canSend = false;
                        continue;
                    }
                    // An acknowledgment reads as text "ok;<n>" with an optional ":..." after n;
                    // for "ok;5:x", n is 5. The sequence advances only when n equals sendTimes,
                    // and any other reply makes the loop resend the same chunk.
                    tmpArray = new String(rPack.getData(), rPack.getOffset(), rPack.getLength()).split(";");
                    if (tmpArray[0].equals("ok") && tmpArray.length == 2) { //是应答包
                        if (Integer.parseInt(tmpArray[1].split(":")[0]) == sendTimes) { // 包顺序正确
                            sendTimes += 1;
                            // With fileLength 100000, sendTimes 2 gives 163840/100000 = 1, which
                            // reports 10. Only one step is reported per acknowledgment, so for a
                            // 10000-byte file sendTimes 1 gives 8 but reports only 10.
                            if (sendTimes * 8192 * 10 / fileLength >= notify) { //进度每增加10%通知一次
                                JSONObject tmpJs = new JSONObject();
                                tmpJs.put("result", true);
                                tmpJs.put("code", 210);
                                tmpJs.put("msg", notify * 10);
                                cb.invokeAndKeepAlive(tmpJs);
                                notify += 1;
                            }
                        } else {
                            canSend = false;
                        }
                    } else {
                        canSend = false;
                    }
                    // Reset after any reply, even a wrong one, so only consecutive timeouts count
                    // toward the limit.
                    retryTimes = 0;
                }
            } catch (IOException e) { // 发送失败
                try {
                    fis.close();
                } catch (IOException closeException) {
                }
                ds.close();
                res.put("result", false);
                res.put("code", 204);
                res.put("msg", "发送失败，" + addressInfo + "，" + e.getMessage());
                cb.invoke(res);
                return;
            }
            try {
                fis.close();
            } catch (IOException e) {
            }
            // No packet marks the end of the file; success is reported once read returns -1.
            ds.disconnect();
            ds.close();
            res.put("result", true);
            res.put("code", 200);
            res.put("msg", "发送成功");
            cb.invoke(res);
        }).start();
    }

    // 数字转数组字节
    private byte[] numToBytes(int intValue, int size) {
        // Formats the value as hex and turns each pair of digits into one byte, right-aligned and
        // big-endian in size bytes; for 8192 and size 4, "2000" gives 00 00 20 00.
        byte[] result = new byte[size];
        String tmpStr = Integer.toHexString(intValue);
        if (tmpStr.length() % 2 == 1) {
            // An odd number of digits gets a leading zero so that the digits pair up; 5 becomes
            // "05".
            tmpStr = "0" + tmpStr;
        }
        // Upper case is needed because charToByte looks characters up in upper-case hex digits.
        tmpStr = tmpStr.toUpperCase();
        int lengthHexName = tmpStr.length() / 2;
        char[] hexChars = tmpStr.toCharArray();
        for (int i = 0; i < size; i++) {
            if (i < (size - lengthHexName)) {
                result[i] = 0;
            } else {
                // The first digit of each pair is shifted left 4 to form the high nibble, and it
                // is ORed with the second digit.
                result[i] = (byte) (charToByte(hexChars[(i - (size - lengthHexName)) * 2]) << 4 | charToByte(hexChars[((i - (size - lengthHexName)) * 2) + 1]));
            }
        }
        return result;
    }

    // 字符转字节
    private byte charToByte(char c) {
        // The digit's position in the table is its value; 'A' gives 10.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

}
