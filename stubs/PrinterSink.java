/*
 * Stand-in for the label and receipt printers: listens on 127.0.0.1, takes each connection to its
 * end and appends every byte it received to a file (the labels arrive in windows-1251).
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class PrinterSink {

    /** Listens on 127.0.0.1 (port 0: any free port) and appends what it receives to file. */
    public static ServerSocket start(int port, Path file) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                    byte[] received = in.readAllBytes();
                    Files.write(file, received, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                } catch (IOException e) {
                    // a broken connection; the next one is taken
                }
            }
        }, "PrinterSink");
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }
}
