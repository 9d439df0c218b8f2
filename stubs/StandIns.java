/*
 * Starts the stand-ins on their fixed loopback ports and runs until killed: the coding device
 * (CodingDevice) on 127.0.0.1:5678, the stand's controller (StandController) on 127.0.0.1:5679
 * and the printer sink (PrinterSink) on 127.0.0.1:9100, which
 * writes what it receives to target/printer-sink.txt.
 */
package stubs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StandIns {

    public static void main(String[] args) throws Exception {
        Path printed = Paths.get("target", "printer-sink.txt").toAbsolutePath();
        Files.createDirectories(printed.getParent());
        CodingDevice.start(5678);
        StandController.start(5679);
        PrinterSink.start(9100, printed);
        System.out.println("Coding device on 127.0.0.1:5678, stand on 127.0.0.1:5679, printer sink on 127.0.0.1:9100 writing to " + printed);
        Thread.currentThread().join();
    }
}
