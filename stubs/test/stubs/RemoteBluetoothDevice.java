// Device stand-in: the Bluetooth device at the other end of the RFCOMM socket. A Robolectric shadow
// of BluetoothDevice whose sockets have a device behind them: it reads each command that the
// plug-in writes and answers it with the command's bytes followed by the end byte 0x7E (none added
// when the command already ends with it). Each call makes a new socket, and closing a socket ends a
// read that waits on it with an IOException, as on a phone: register RemoteBluetoothDevice.Socket too.
package stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class RemoteBluetoothDevice extends ShadowBluetoothDevice {
    /** The last socket made for this device, for tests that feed it by hand. */
    public BluetoothSocket socket;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        super.createRfcommSocketToServiceRecord(uuid); // checks the connect permission
        socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        Thread device = new Thread(() -> {
            byte[] command = new byte[1024];
            try {
                OutputStream replies = shadow.getInputStreamFeeder();
                for (int n; (n = shadow.getOutputStreamSink().read(command)) != -1; ) {
                    byte[] reply = Arrays.copyOf(command, command[n - 1] == 0x7E ? n : n + 1);
                    reply[reply.length - 1] = 0x7E;
                    replies.write(reply);
                    replies.flush();
                }
            } catch (IOException closed) {
                // The socket was closed.
            }
        }, "bluetooth-device");
        device.setDaemon(true);
        device.start();
        return socket;
    }

    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket {
        /** Reads follow the connect, so a socket that is no longer connected has been closed. */
        @Implementation
        @Override
        protected InputStream getInputStream() {
            InputStream replies = super.getInputStream();
            return new FilterInputStream(replies) {
                @Override
                public int read(byte[] buffer) throws IOException {
                    while (isConnected() && replies.available() == 0) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            throw new InterruptedIOException();
                        }
                    }
                    if (!isConnected()) {
                        throw new IOException("socket closed");
                    }
                    return replies.read(buffer);
                }
            };
        }
    }
}
