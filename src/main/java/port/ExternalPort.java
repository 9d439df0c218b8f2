package port;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One short question to the coding device named by LAST_EXTERNAL_PORT: it asks for the version,
 * waits at most two seconds for the line that answers and closes the port again, so the coders
 * find it free.
 */
public class ExternalPort {

    /** The answer without its line end, or "" when the device could not be reached or was silent. */
    public String query(String portName) {
        BlockingQueue<int[]> queue = new LinkedBlockingQueue<>();
        Port port = portName.contains(":") ? new TcpPort(portName, queue) : new PortList(portName, queue);
        StringBuilder answer = new StringBuilder();
        try {
            if (port.open()) {
                port.write("version".chars().toArray());
                long end = System.currentTimeMillis() + 2000;
                int[] chunk;
                while (answer.indexOf("\r\n") < 0 && (chunk = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
                    for (int b : chunk) {
                        answer.append((char) b);
                    }
                }
            }
        } catch (Exception e) {
            answer.setLength(0);
        } finally {
            port.close();
        }
        return answer.indexOf("\r\n") < 0 ? "" : answer.toString().trim();
    }
}
