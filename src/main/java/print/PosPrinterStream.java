/*
 * Forwards whatever is written to this stream to a printer over a TCP socket. The constructor
 * connects an internal pipe and starts a thread that opens the socket, optionally sends a clearing
 * sequence, and then copies pipe data in chunks with a pause after each. Callers use it as an
 * ordinary OutputStream, and closing it ends the copy loop, after which the thread closes the
 * socket.
 */
package print;

import app.db.Database;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.Socket;
import java.util.logging.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PosPrinterStream extends PipedOutputStream {

    private static final Logger logger = LoggerFactory.getLogger(PosPrinterStream.class);
    /**
     * Read end of the pipe; only the printing thread drains it.
     */
    private final PipedInputStream input;
    private final Thread thread;

    public PosPrinterStream(final String host, final int port) throws IOException {
        super();
        this.input = new PipedInputStream();
        connect(input);

        // Only logs; it receives anything thrown out of run() that the catch below does not
        // handle.
        Thread.UncaughtExceptionHandler handler = (Thread th, Throwable ex) -> {
            java.util.logging.Logger.getLogger(getClass().getName()).log(Level.SEVERE, ex.getMessage(), ex);
        };

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try (Socket socket = new Socket(host, port)) {
                    OutputStream output = socket.getOutputStream();
                    logger.debug("Start printing");

                    // A missing or empty setting is saved with its default (pause 50 ms, buffer 64
                    // bytes, clear on), so later reads find a value.
                    if (Database.getSetting("POS_PRINTER_PAUSE") == null || Database.getSetting("POS_PRINTER_PAUSE").isEmpty()) {
                        Database.saveSetting("POS_PRINTER_PAUSE", "50");
                    }
                    if (Database.getSetting("POS_PRINTER_BUFFER") == null || Database.getSetting("POS_PRINTER_BUFFER").isEmpty()) {
                        Database.saveSetting("POS_PRINTER_BUFFER", "64");
                    }
                    if (Database.getSetting("POS_PRINTER_CLEAR") == null || Database.getSetting("POS_PRINTER_CLEAR").isEmpty()) {
                        Database.saveSetting("POS_PRINTER_CLEAR", "1");
                    }
                    boolean clear = Database.getSetting("POS_PRINTER_CLEAR").equals("1");
                    // These defaults stay in place when a stored value is not an integer, because
                    // parse errors are swallowed.
                    int buffer = 64;
                    int pause = 50;
                    try {
                        if (Database.getSetting("POS_PRINTER_BUFFER") != null) {
                            buffer = Integer.valueOf(Database.getSetting("POS_PRINTER_BUFFER"));
                        }
                    } catch (Exception ex) {
                    }
                    try {
                        if (Database.getSetting("POS_PRINTER_PAUSE") != null) {
                            pause = Integer.valueOf(Database.getSetting("POS_PRINTER_PAUSE"));
                        }
                    } catch (Exception ex) {
                    }

                    if (clear) {
                        byte[] buf = new byte[64];
                        for (int i = 0; i < buf.length; i++) {
                            buf[i] = 0b00;
                        }
                        byte[] cmd = new byte[]{0b11011, 0b01000000};
                        output.write(cmd);
                        // Clearing sends the command, then ten 64-byte zero blocks with a pause
                        // before each, then waits twice the pause. At 50 ms that is about 500 ms
                        // plus 100 ms.
                        for (int i = 0; i < 10; i++) {
                            Thread.sleep(pause);
                            output.write(buf);
                        }
                        Thread.sleep(pause << 1);
                    }

                    byte[] cmd = new byte[]{0b11011, 0b01000000};
                    output.write(cmd);

                    Thread.sleep(pause << 1);

                    byte[] buf = new byte[buffer];
                    for (int i = 0; i < buf.length; i++) {
                        buf[i] = 0b00;
                    }
                    int len;
                    // read blocks until data arrives and returns -1 once the writer end is closed
                    // and the pipe is empty. Each chunk of up to buffer bytes is followed by a
                    // pause, so with 64 bytes and 50 ms the output is limited to about 1280 bytes
                    // per second.
                    while ((len = input.read(buf)) >= 0) {
                        output.write(buf, 0, len);
                        Thread.sleep(pause);
                    }
                    Thread.sleep(pause << 1);

                } catch (Exception e) {
                    logger.error("Error printing:", e);
                    e.printStackTrace();
                    try {
                        // Closing the read end after a failure makes later writes to this stream
                        // throw IOException instead of blocking on a full pipe.
                        input.close();
                    } catch (IOException ex) {
                    }
                }
                logger.debug("Stop printing");
            }
        };
        thread = new Thread(runnable);
        thread.setUncaughtExceptionHandler(handler);
        thread.start();
    }
}
