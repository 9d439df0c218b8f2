/*
 * A label with Cyrillic text goes through LabelSocket to a PrinterSink on a free local port, which
 * stores what it receives in printed.txt. The file is then decoded as windows-1251 and must equal
 * the label exactly.
 */
package port;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.PrinterSink;

/** The end-of-run label goes to the host:port of labelSocket.cfg in windows-1251, as the callers use LabelSocket. */
class LabelSocketTest {

    @Test
    void deliversTheLabelToThePrinter(@TempDir Path dir) throws Exception {
        Path printed = dir.resolve("printed.txt");
        String label = "Форсунка 0445110250\tКод: FQFLF7FJIK\r\n";
        try (ServerSocket sink = PrinterSink.start(0, printed)) {
            LabelSocket emitter = new LabelSocket(null);
            emitter.connect("127.0.0.1", Integer.valueOf(String.valueOf(sink.getLocalPort())));
            emitter.send(label);
            emitter.flush();
            emitter.close();
            // The sink writes the file on its own, so the test polls for it up to 50 × 100 ms.
            for (int i = 0; i < 50 && !Files.exists(printed); i++) {
                Thread.sleep(100);
            }
        }
        assertEquals(label, new String(Files.readAllBytes(printed), Charset.forName("windows-1251")));
    }
}
