// Device stand-in: the device at the other end of WifiModule.sendFile's UDP transfer. It listens on
// this machine's loopback address, answers each packet "ok;<seq>:<length>" and writes the payload of
// each new sequence number, in order, to a file; a resent packet is answered again but not written
// twice.
package stubs;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class UdpDevice implements Closeable {
    private final DatagramSocket socket;
    private final FileOutputStream out;
    private final Thread thread;

    public UdpDevice(int port, File received) throws IOException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        out = new FileOutputStream(received);
        thread = new Thread(this::receive, "udp-device");
        thread.start();
    }

    /** The answer to a packet, or null to stay silent. */
    protected String reply(int seq, int length) {
        return "ok;" + seq + ":" + length;
    }

    private void receive() {
        byte[] buffer = new byte[8 + 8192];
        int expected = 0;
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                ByteBuffer header = ByteBuffer.wrap(buffer, 0, 8);
                int length = header.getInt();
                int seq = header.getInt();
                if (seq == expected) {
                    out.write(buffer, 8, length);
                    expected++;
                }
                String answer = reply(seq, length);
                if (answer != null) {
                    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
                }
            }
        } catch (IOException closed) {
            // close() ends the loop.
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        out.close();
    }
}
