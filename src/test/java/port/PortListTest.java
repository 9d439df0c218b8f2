/*
 * socat joins a pseudo-terminal, linked as COM8 in the temp folder, to a loopback TCP server whose
 * accepted socket plays the serial device. PortList opens the link path, and the frame it writes
 * must be read whole on the socket. The socket's reply must then come out of the queue as one int
 * array.
 */
package port;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A frame written to PortList crosses a socat pty to the peer, and the peer's reply arrives in the queue whole. */
class PortListTest {

    @Test
    void frameAndReplyCrossThePty(@TempDir Path dir) throws Exception {
        Path tty = dir.resolve("COM8");
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // raw,echo=0 keeps the pty from echoing the frame back or altering bytes such as 0x0A
            // and 0xFF.
            Process socat = new ProcessBuilder("socat", "pty,link=" + tty + ",raw,echo=0", "tcp:127.0.0.1:" + server.getLocalPort())
                    .inheritIO().start();
            try (Socket peer = server.accept()) {
                // socat creates the link itself, so the test waits up to 50 × 100 ms for it before
                // opening the port.
                for (int i = 0; i < 50 && !Files.exists(tty); i++) {
                    Thread.sleep(100);
                }
                LinkedBlockingQueue<int[]> queue = new LinkedBlockingQueue<>();
                PortList port = new PortList(tty.toString(), queue);
                assertTrue(port.open());
                port.clearInput();
                port.write(new int[]{0x43, 0x4D, 0x44, 0x2E, 0x31, 0x30, 0x30, 0x0A, 0xFF});
                InputStream in = peer.getInputStream();
                assertArrayEquals(new byte[]{0x43, 0x4D, 0x44, 0x2E, 0x31, 0x30, 0x30, 0x0A, (byte) 0xFF}, in.readNBytes(9));
                OutputStream out = peer.getOutputStream();
                out.write(new byte[]{0x43, 0x4F, 0x4D, 0x2E, 0x31, 0x30, 0x30, 0x0A, 0x13, (byte) 0x80});
                out.flush();
                // The 0x80 written as a signed byte (-128) must arrive as 128, so received bytes
                // reach the queue unsigned.
                assertArrayEquals(new int[]{0x43, 0x4F, 0x4D, 0x2E, 0x31, 0x30, 0x30, 0x0A, 0x13, 0x80}, queue.poll(2, TimeUnit.SECONDS));
                port.close();
            } finally {
                // socat is stopped even when an assert fails, and waited for up to 5 s.
                socat.destroy();
                socat.waitFor(5, TimeUnit.SECONDS);
            }
        }
    }
}
