package port;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;

/**
 * Sends label text over TCP to a network label printer or print server (the host:port of
 * ./testData/labelSocket.cfg). Nothing is read back.
 */
public class LabelSocket {

    private final Charset charset;
    private Socket socket;
    private OutputStream out;

    /** A null encoding sends windows-1251, as the file fallback for the label printer is written. */
    public LabelSocket(String encoding) {
        charset = Charset.forName(encoding == null ? "windows-1251" : encoding);
    }

    public void connect(String host, int port) throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host.trim(), port), 3000);
        out = socket.getOutputStream();
    }

    public void send(String text) throws IOException {
        out.write(text.getBytes(charset));
    }

    public void flush() throws IOException {
        out.flush();
    }

    /** Closing a closed socket does nothing. */
    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }
}
