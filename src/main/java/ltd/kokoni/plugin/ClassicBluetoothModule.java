/*
 * Lets a JavaScript page use Classic Bluetooth RFCOMM. startBt checks the host activity, the
 * adapter, the Bluetooth feature and the permissions, and asks the user to turn Bluetooth on if it
 * is off; scanBluetooth then runs discovery for a set number of seconds while mReceiver collects
 * matching devices. connectBt starts a ConnectThread for a scanned or bonded address, and once
 * connected that thread hands the socket to a ConnectedThread, which reports success and then
 * reads replies. sendMsg writes bytes through the ConnectedThread, and replies ending in 0x7E come
 * back on the send callback. Each call stores its callback in a field, and disconnectBt stops
 * discovery, the timer, the receiver and both threads, then resets that state.
 */
package ltd.kokoni.plugin;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Every result object carries result, code and msg; codes 1xx come from the scan path, 2xx from
 * connecting and the live connection, 3xx from sending and replies.
 */
public class ClassicBluetoothModule extends UniModule {

    private FragmentActivity mActivity;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Discovery length in seconds; the timer waits 1000 * this milliseconds, so 10 gives 10000 ms.
     * disconnectBt sets it back to 10.
     */
    private int mScanSeconds = 10;
    /**
     * Gets the scan result or a startBt error; onActivityResult and the timer task also read it,
     * so it must outlive the enable prompt.
     */
    private UniJSCallback mInitCB;
    /**
     * Gets connect errors, the 200 success and later read failures (206), all sent from worker
     * threads.
     */
    private UniJSCallback mConnectCB;
    /**
     * Gets send errors and every reply that ends in 0x7E; each sendMsg replaces it, so replies go
     * to the latest caller.
     */
    private UniJSCallback mSendCB;

    /**
     * Timer and task of the current scan; both are cancelled before a new scan starts and in
     * disconnectBt.
     */
    private Timer mTimer;
    private TimerTask mTask;

    /**
     * Filled by mReceiver on the main thread during discovery, then read by the timer thread and
     * by connectBt; cleared at the start of each scan and by disconnectBt.
     */
    private final ArrayList<BluetoothDevice> mDevices = new ArrayList<>();


    /**
     * connectBt cancels both threads before making a new ConnectThread; mConnectedThread is
     * assigned inside ConnectThread.run, on that thread.
     */
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;

    /**
     * Service UUID that every connection passes to createRfcommSocketToServiceRecord.
     */
    private UUID mServerUUID = UUID.fromString("0000136d-0000-1000-8000-00805f9b34fb");

    /**
     * Links the enable-Bluetooth prompt started in startBt to its answer in onActivityResult.
     */
    private final int REQUEST_CODE = 120;

    @UniJSMethod(uiThread = true)
    public void startBt(int seconds, UniJSCallback cb)
    {
        // Stored before any check, so the error paths and the later scan, which may come from
        // onActivityResult, can use them.
        this.mScanSeconds = seconds;
        this.mInitCB = cb;

        JSONObject ret = new JSONObject();

        // The checks run in order and stop at the first failure, answering once with a code from
        // 101 to 105.
        if (mUniSDKInstance == null)
        {
            ret.put("result", false);
            ret.put("code", 101);
            ret.put("msg", "插件错误");
            mInitCB.invoke(ret);

            return;
        }

        Context context = mUniSDKInstance.getContext();
        if (context instanceof FragmentActivity == false)
        {
            ret.put("result", false);
            ret.put("code", 101);
            ret.put("msg", "插件错误");
            mInitCB.invoke(ret);

            return;
        }
        mActivity = (FragmentActivity) context;

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null)
        {
            ret.put("result", false);
            ret.put("code", 102);
            ret.put("msg", "不支持蓝牙");
            mInitCB.invoke(ret);

            return;
        }

        if (mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH) == false)
        {
            ret.put("result", false);
            ret.put("code", 103);
            ret.put("msg", "不支持经典蓝牙");
            mInitCB.invoke(ret);

            return;
        }

        // Both location permissions must be granted; if either one is denied the result is 104.
        // Nothing here requests a permission, it only reports.
        int code1 = ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION);
        int code2 = ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (code1 == PackageManager.PERMISSION_DENIED || code2 == PackageManager.PERMISSION_DENIED)
        {
            ret.put("result", false);
            ret.put("code", 104);
            ret.put("msg", "蓝牙没权限");
            mInitCB.invoke(ret);

            return;
        }

        // From API 31, scanning and connecting also need their own runtime permissions; if either
        // is denied the result is 105.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            code1 = ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.BLUETOOTH_SCAN);
            code2 = ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.BLUETOOTH_CONNECT);
            if (code1 == PackageManager.PERMISSION_DENIED || code2 == PackageManager.PERMISSION_DENIED)
            {
                ret.put("result", false);
                ret.put("code", 105);
                ret.put("msg", "蓝牙没权限");
                mInitCB.invoke(ret);

                return;
            }
        }

        if (mBluetoothAdapter.isEnabled() == false)
        {
            // Scanning continues in onActivityResult once the user enables Bluetooth
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // No callback is called here; the answer comes later, as 100 from the scan or 106 from
            // onActivityResult.
            mActivity.startActivityForResult(enableIntent, REQUEST_CODE);

            return;
        }

        scanBluetooth();
    }

    @UniJSMethod(uiThread = true)
    public void connectBt(String addr, UniJSCallback cb)
    {
        this.mConnectCB = cb;

        // Any pending connect and any live connection are closed first; their cancelled flags keep
        // late failures off the new callback.
        if (mConnectThread != null) {
            mConnectThread.cancel();
        }

        if (mConnectedThread != null) {
            mConnectedThread.cancel();
        }

        // A device found by the last scan connects at once and skips the host, adapter, permission
        // and bond checks below.
        for (BluetoothDevice device: mDevices)
        {
            if (device.getAddress().equals(addr))
            {
                mConnectThread = new ConnectThread(device);
                mConnectThread.start();

                return;
            }
        }

        // An address missing from the scan list must pass these checks and already be bonded.
        JSONObject ret = new JSONObject();

        if (mUniSDKInstance == null)
        {
            ret.put("result", false);
            ret.put("code", 201);
            ret.put("msg", "插件错误");
            mConnectCB.invoke(ret);

            return;
        }

        Context context = mUniSDKInstance.getContext();
        if (context instanceof FragmentActivity == false)
        {
            ret.put("result", false);
            ret.put("code", 201);
            ret.put("msg", "插件错误");
            mConnectCB.invoke(ret);

            return;
        }
        mActivity = (FragmentActivity) context;

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null)
        {
            ret.put("result", false);
            ret.put("code", 207);
            ret.put("msg", "不支持蓝牙");
            mConnectCB.invoke(ret);

            return;
        }

        if (mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH) == false)
        {
            ret.put("result", false);
            ret.put("code", 208);
            ret.put("msg", "不支持经典蓝牙");
            mConnectCB.invoke(ret);

            return;
        }

        if (mBluetoothAdapter.isEnabled() == false)
        {
            ret.put("result", false);
            ret.put("code", 209);
            ret.put("msg", "蓝牙关闭");
            mConnectCB.invoke(ret);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            int code1 = ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.BLUETOOTH_CONNECT);
            if (code1 == PackageManager.PERMISSION_DENIED)
            {
                ret.put("result", false);
                ret.put("code", 210);
                ret.put("msg", "蓝牙没权限");
                mConnectCB.invoke(ret);

                return;
            }
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address; only a device
        // in the BOND_BONDED state goes on to connect.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(addr);
        int state = device.getBondState();
        if (BluetoothDevice.BOND_BONDED != state)
        {
            ret.put("result", false);
            ret.put("code", 211);
            ret.put("msg", "未配对");
            mConnectCB.invoke(ret);

            return;
        }

        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
    }

    @UniJSMethod(uiThread = true)
    public void sendMsg(List<Byte> cmds, UniJSCallback cb)
    {
        this.mSendCB = cb;

        if (mConnectedThread == null)
        {
            JSONObject ret = new JSONObject();
            ret.put("result", false);
            ret.put("code", 301);
            ret.put("msg", "未连接设备");
            mSendCB.invoke(ret);

            return;
        }

        // Unboxes each Byte into a primitive array; an empty list writes zero bytes.
        byte[] bs = new byte[cmds.size()];
        for (int i = 0; i < cmds.size(); ++i)
        {
            bs[i] = cmds.get(i);
        }

        // The write runs on the calling thread. Only the failures 302 and 303 are reported; device
        // replies arrive later from ConnectedThread.run on mSendCB.
        mConnectedThread.write(bs);
    }

    @UniJSMethod(uiThread = false)
    public void disconnectBt()
    {
        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering())
        {
            mBluetoothAdapter.cancelDiscovery();
        }
        // If the timer is cancelled before it fires, the pending scan never reports a result.
        if (mTimer != null)
        {
            mTimer.cancel();
            mTask.cancel();
        }
        if (mActivity != null)
        {
            // Only a scan registers the receiver, and an earlier disconnectBt has unregistered it.
            try {
                mActivity.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) { }
        }
        if (mConnectThread != null) {
            mConnectThread.cancel();
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
        }

        // Callbacks are set to null, so worker threads still running find them null and report
        // nothing.
        mDevices.clear();
        mScanSeconds = 10;
        mInitCB = null;
        mConnectCB = null;
        mSendCB = null;
        // startBt and connectBt fetch the adapter again; scanBluetooth needs it set, which startBt
        // does first.
        mBluetoothAdapter = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the enable prompt from startBt is handled. RESULT_OK goes on to scan; any other
        // answer reports 106 if the start callback still exists.
        if (requestCode == REQUEST_CODE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                scanBluetooth();
            }
            else
            {
                JSONObject ret = new JSONObject();
                ret.put("result", false);
                ret.put("code", 106);
                ret.put("msg", "蓝牙关闭");
                if (mInitCB != null)
                {
                    mInitCB.invoke(ret);
                }
            }
        }
    }

    /**
     * Needs mBluetoothAdapter and mActivity to be set, which startBt does before either path
     * reaches here; the device list is rebuilt from empty on each call.
     */
    public void scanBluetooth()
    {
        mDevices.clear();

        if (mBluetoothAdapter.isDiscovering())
        {
            mBluetoothAdapter.cancelDiscovery();
            // Discovery may have been started by another app, before any scan registered it.
            try {
                mActivity.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) { }
        }
        // The timer of a scan whose discovery has already ended may still be waiting.
        if (mTimer != null)
        {
            mTimer.cancel();
            mTask.cancel();
        }
        // Only ACTION_FOUND is received; disconnectBt undoes the registration, and so does the
        // next scan if discovery is still running.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        mActivity.registerReceiver(mReceiver, filter);

        // The boolean returned by startDiscovery is not checked; the timer still fires and reports
        // whatever was collected, which may be an empty list.
        mBluetoothAdapter.startDiscovery();

        // Stop discovery after mScanSeconds and report the collected devices
        mTimer = new Timer();
        mTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread; it stops discovery but leaves the receiver
                // registered.
                mBluetoothAdapter.cancelDiscovery();

                JSONArray msg = new JSONArray();
                for (BluetoothDevice d: mDevices)
                {
                    String name = d.getName();
                    String addr = d.getAddress();

                    JSONObject device = new JSONObject();
                    device.put("name", name);
                    device.put("addr", addr);
                    device.put("bond", d.getBondState() == BluetoothDevice.BOND_BONDED);
                    msg.add(device);
                }
                JSONObject ret = new JSONObject();
                ret.put("result", true);
                ret.put("code", 100);
                ret.put("msg", msg);

                // Uses invoke rather than invokeAndKeepAlive because a scan reports one result;
                // another scan needs a new startBt.
                if (mInitCB != null)
                {
                    mInitCB.invoke(ret);
                }
            }
        };
        // For example, 10 seconds gives a 10000 ms delay. Zero fires at once, and a negative value
        // makes schedule throw IllegalArgumentException.
        mTimer.schedule(mTask, 1000 * mScanSeconds);
    }

    // Keeps discovered devices named KOKONI* or EC*, skipping duplicate names
    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String name = device.getName();
                if (name != null && (name.startsWith("KOKONI") || name.startsWith("EC")))
                {
                    // Duplicates are matched by name, not by address, so of two devices with the
                    // same name only the first one found is kept.
                    for (BluetoothDevice d: mDevices)
                    {
                        if (name.equals(d.getName()))
                        {
                            return;
                        }
                    }

                    mDevices.add(device);
                }
            }
        }
    };

    /**
     * Connects off the UI thread, since connect blocks. A socket that could not be created is
     * reported as 202 when the thread runs. A failed connect is reported as 203, unless cancel caused
     * it, and the socket is closed.
     */
    private class ConnectThread extends Thread {
        private BluetoothSocket mmSocket;
        /** Set by cancel, whose failure the callback of a newer connectBt must not get. */
        private volatile boolean mmCancelled;

        public ConnectThread(BluetoothDevice device) {
            BluetoothSocket tmp = null;

            try {
                tmp =  device.createRfcommSocketToServiceRecord(mServerUUID);
            } catch (Exception e) {
            }

            mmSocket = tmp;
        }

        public void run() {
            JSONObject ret = new JSONObject();
            if (mmSocket == null)
            {
                ret.put("result", false);
                ret.put("code", 202);
                ret.put("msg", "创建BluetoothSocket失败");
                if (mConnectCB != null)
                {
                    mConnectCB.invoke(ret);
                }

                return;
            }

            try {
                // connect blocks until the link is up or fails; cancel from another thread closes
                // the socket, which makes connect throw.
                mmSocket.connect();
            } catch (IOException connectException) {
                ret.put("result", false);
                ret.put("code", 203);
                ret.put("msg", "连接BluetoothSocket失败");
                if (mConnectCB != null && !mmCancelled)
                {
                    mConnectCB.invoke(ret);
                }

                try {
                    mmSocket.close();
                } catch (IOException closeException) { }

                return;
            }

            // On success the socket passes to the ConnectedThread, which the next connectBt or
            // disconnectBt cancels.
            mConnectedThread = new ConnectedThread(mmSocket);
            mConnectedThread.start();
        }

        public void cancel() {
            mmCancelled = true;
            // The socket is null when it could not be created.
            try {
                if (mmSocket != null) {
                    mmSocket.close();
                }
            } catch (IOException e) { }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        /** Set by cancel, whose failure the callback of a newer connectBt must not get. */
        private volatile boolean mmCancelled;

        /**
         * Stream failures are not thrown from here; the stream is kept as null and run reports it
         * as 204 or 205.
         */
        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = socket.getInputStream();
            } catch (IOException e) { }
            try {
                tmpOut = socket.getOutputStream();
            } catch (IOException e) { }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void run() {
            JSONObject ret = new JSONObject();

            if (mmInStream == null)
            {
                ret.put("result", false);
                ret.put("code", 204);
                ret.put("msg", "获取InputStream失败");
                if (mConnectCB != null)
                {
                    mConnectCB.invoke(ret);
                }

                return;
            }

            if (mmOutStream == null)
            {
                ret.put("result", false);
                ret.put("code", 205);
                ret.put("msg", "获取OutputStream失败");
                if (mConnectCB != null)
                {
                    mConnectCB.invoke(ret);
                }

                return;
            }

            ret.put("result", true);
            ret.put("code", 200);
            ret.put("msg", "连接成功");
            if (mConnectCB != null)
            {
                // invokeAndKeepAlive keeps mConnectCB usable for a later 206 read failure.
                mConnectCB.invokeAndKeepAlive(ret);
            }

            // A reply may arrive split across several reads; bytes build up in msg until a read
            // ends with 0x7E. For example, reads [01 02] and then [03 7E] deliver [1,2,3,126]
            // once. Bytes above 0x7F show as negative because Java bytes are signed.
            byte[] buffer = new byte[1024];
            int bytes;

            JSONArray msg = new JSONArray();
            while (true) {
                try {
                    bytes = mmInStream.read(buffer);
                    for (int i = 0; i < bytes; ++i)
                    {
                        msg.add(buffer[i]);
                    }

                    // A reply ends with 0x7E; deliver the accumulated bytes
                    if (buffer[bytes-1] == 0x7E)
                    {
                        ret.put("result", true);
                        ret.put("code", 300);
                        // clone gives the callback a copy, so clearing msg next does not empty the
                        // array just sent; ret itself is reused for every reply.
                        ret.put("msg", msg.clone());
                        if (mSendCB != null)
                        {
                            mSendCB.invokeAndKeepAlive(ret);
                        }

                        msg.clear();
                    }
                } catch (IOException e) {
                    ret.put("result", false);
                    ret.put("code", 206);
                    ret.put("msg", "读取回执失败");
                    if (mConnectCB != null && !mmCancelled)
                    {
                        mConnectCB.invoke(ret);
                    }
                    // Any read failure ends the loop. It reports 206 on the connect callback unless
                    // the socket was closed through cancel.
                    break;
                }
            }
        }

        /**
         * Called from sendMsg on the UI thread while the read loop runs on this thread; a
         * successful write calls no callback.
         */
        public void write(byte[] cmd) {
            JSONObject ret = new JSONObject();
            if (mmOutStream == null)
            {
                ret.put("result", false);
                ret.put("code", 302);
                ret.put("msg", "获取OutputStream失败");
                if (mSendCB != null)
                {
                    mSendCB.invoke(ret);
                }

                return;
            }

            try {
                mmOutStream.write(cmd);

            } catch (IOException e) {
                ret.put("result", false);
                ret.put("code", 303);
                ret.put("msg", "写入异常");
                if (mSendCB != null)
                {
                    mSendCB.invoke(ret);
                }
            }
        }

        /**
         * Closing the socket ends the blocked read, which leaves through the IOException branch
         * without reporting.
         */
        public void cancel() {
            mmCancelled = true;
            try {
                mmSocket.close();
            } catch (IOException e) { }
        }
    }
}
