package port;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;

/**
 * A byte link to a device. Every block the device sends is offered to the queue as one int[] of
 * unsigned bytes; write sends one byte per int, as it is.
 */
public abstract class Port {

    protected final String name;
    protected final BlockingQueue<int[]> queue;

    protected Port(String name, BlockingQueue<int[]> queue) {
        this.name = name;
        this.queue = queue;
    }

    /** Opens the link (or keeps it open) and starts delivering to the queue; false on failure. */
    public abstract boolean open();

    public abstract boolean isOpen();

    /** Closes the link; closing a closed port does nothing. */
    public abstract void close();

    public abstract void write(int[] data) throws IOException;

    protected static byte[] toBytes(int[] data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        return bytes;
    }

    protected void deliver(byte[] buffer, int length) {
        if (length <= 0) {
            return;
        }
        int[] chunk = new int[length];
        for (int i = 0; i < length; i++) {
            chunk[i] = buffer[i] & 0xFF;
        }
        queue.offer(chunk);
    }
}
