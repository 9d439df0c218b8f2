/*
 * TcpPort connects to a loopback server, and its frame is read whole by the accepted peer. The
 * peer's nine-byte reply must come out of the queue as one int array within 2 s.
 */
package port;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** A frame written through TcpPort reaches the peer, and the peer's reply arrives in the queue whole. */
class TcpPortTest {

    @Test
    void frameAndReplyCrossWhole() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            LinkedBlockingQueue<int[]> queue = new LinkedBlockingQueue<>();
            TcpPort port = new TcpPort("127.0.0.1:" + server.getLocalPort(), queue);
            // open runs before accept: the connection waits in the server's backlog of 1 until
            // accept takes it.
            assertTrue(port.open());
            try (Socket peer = server.accept()) {
                port.write(new int[]{0x43, 0x4D, 0x44, 0xFF});
                InputStream in = peer.getInputStream();
                byte[] frame = in.readNBytes(4);
                assertArrayEquals(new byte[]{0x43, 0x4D, 0x44, (byte) 0xFF}, frame);
                OutputStream out = peer.getOutputStream();
                out.write(new byte[]{0x43, 0x4F, 0x4D, 0x2E, 0x31, 0x30, 0x30, 0x0A, (byte) 0x80});
                out.flush();
                // (byte) 0x80 is -128 on the sending side but must reach the queue as 0x80, that
                // is 128, with the other eight values unchanged.
                assertArrayEquals(new int[]{0x43, 0x4F, 0x4D, 0x2E, 0x31, 0x30, 0x30, 0x0A, 0x80}, queue.poll(2, TimeUnit.SECONDS));
            }
            port.close();
        }
    }
}
