/*
 * Connects to a device at "host:port", where the text after the last colon is the port number, so
 * "stand:5000" opens host "stand" on port 5000. open starts a daemon reader thread that passes
 * each received block through deliver into the shared queue until the socket ends. close clears
 * the socket field before closing it, which tells a reader still running that its socket is no
 * longer current. write sends and flushes at once.
 */
package port;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A device reached over TCP; the name is "host:port". A reader thread hands each block that
 * arrives in one piece to the queue.
 */
public class TcpPort extends Port {

    private static final Logger log = LoggerFactory.getLogger(TcpPort.class);
    private volatile Socket socket;

    public TcpPort(String name, BlockingQueue<int[]> queue) {
        super(name, queue);
    }

    @Override
    public synchronized boolean open() {
        if (isOpen()) {
            return true;
        }
        try {
            int colon = name.lastIndexOf(':');
            Socket s = new Socket();
            // A 3 s connect timeout applies; a missing colon, a bad number or an unreachable host
            // ends in the catch, and open returns false.
            s.connect(new InetSocketAddress(name.substring(0, colon).trim(), Integer.parseInt(name.substring(colon + 1).trim())), 3000);
            // Small commands go out at once instead of waiting to be merged with later data.
            s.setTcpNoDelay(true);
            socket = s;
            Thread reader = new Thread(() -> read(s), "TcpPort " + name);
            reader.setDaemon(true);
            reader.start();
            return true;
        } catch (Exception e) {
            log.error("{}: {}", name, e.getLocalizedMessage());
            return false;
        }
    }

    private void read(Socket s) {
        byte[] buffer = new byte[4096];
        try {
            InputStream in = s.getInputStream();
            int length;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((length = in.read(buffer)) >= 0) {
                int more;
                // Keep what is already there with this block, so one device write stays one item.
                while (length < buffer.length && (more = in.available()) > 0) {
                    length += in.read(buffer, length, Math.min(more, buffer.length - length));
                }
                // A reader left over from a socket that was closed or replaced drops its data.
                if (socket == s) {
                    deliver(buffer, length);
                }
            }
        } catch (IOException e) {
            log.debug("{}: {}", name, e.getLocalizedMessage());
        }
        // Only the current socket is closed, so an old reader never closes a newer connection.
        if (socket == s) {
            close();
        }
    }

    @Override
    public boolean isOpen() {
        Socket s = socket;
        return s != null && !s.isClosed();
    }

    @Override
    public synchronized void close() {
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                log.debug("{}: {}", name, e.getLocalizedMessage());
            }
        }
    }

    @Override
    public synchronized void write(int[] data) throws IOException {
        Socket s = socket;
        if (s == null) {
            throw new IOException("Port " + name + " is closed");
        }
        s.getOutputStream().write(toBytes(data));
        s.getOutputStream().flush();
    }
}
