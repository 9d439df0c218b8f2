package port;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fazecast.jSerialComm.SerialPort;

/**
 * A device on a serial port (COM7, /dev/ttyUSB0, ...), 8N1 at BAUD_RATE. A reader thread hands
 * each block to the queue once the line has been quiet for a few milliseconds.
 */
public class PortList extends Port {

    private static final Logger log = LoggerFactory.getLogger(PortList.class);
    public static int BAUD_RATE = 115200;
    private volatile SerialPort serialPort;

    public PortList(String name, BlockingQueue<int[]> queue) {
        super(name, queue);
    }

    @Override
    public synchronized boolean open() {
        if (isOpen()) {
            return true;
        }
        try {
            SerialPort sp = SerialPort.getCommPort(name);
            sp.setComPortParameters(BAUD_RATE, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
            // Polled: a semi-blocking read's timeout is counted in tenths of a second on Linux.
            sp.setComPortTimeouts(SerialPort.TIMEOUT_NONBLOCKING, 0, 0);
            if (!sp.openPort()) {
                log.error("{}: the port can not be opened", name);
                return false;
            }
            sp.flushIOBuffers();
            serialPort = sp;
            Thread reader = new Thread(() -> read(sp), "PortList " + name);
            reader.setDaemon(true);
            reader.start();
            return true;
        } catch (Throwable e) {
            log.error("{}: {}", name, e.getLocalizedMessage());
            return false;
        }
    }

    private void read(SerialPort sp) {
        byte[] buffer = new byte[4096];
        int length = 0;
        while (serialPort == sp) {
            int read = sp.readBytes(buffer, buffer.length - length, length);
            if (read < 0) {
                break;
            }
            length += read;
            // A read that finds nothing new 5 ms after the last one ends the block.
            if (length > 0 && (read == 0 || length == buffer.length)) {
                deliver(buffer, length);
                length = 0;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (serialPort == sp) {
            close();
        }
    }

    /** Drops whatever is waiting in the port and in the queue; done after each open. */
    public void clearInput() {
        SerialPort sp = serialPort;
        if (sp != null) {
            sp.flushIOBuffers();
        }
        queue.clear();
    }

    @Override
    public boolean isOpen() {
        SerialPort sp = serialPort;
        return sp != null && sp.isOpen();
    }

    @Override
    public synchronized void close() {
        SerialPort sp = serialPort;
        serialPort = null;
        if (sp != null) {
            sp.closePort();
        }
    }

    @Override
    public synchronized void write(int[] data) throws IOException {
        SerialPort sp = serialPort;
        byte[] bytes = toBytes(data);
        if (sp == null || sp.writeBytes(bytes, bytes.length) != bytes.length) {
            throw new IOException("Port " + name + " write failed");
        }
    }
}
