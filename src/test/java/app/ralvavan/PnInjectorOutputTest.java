/*
 * Checks the RESULTS menu's outputs for an injector with one VL step and a result of 44.2 on
 * channel 1: the PDF and DOCX reports, the POS printer label and the text export. The result is
 * set only in memory after the step is loaded, so each output must read the panel's current plan.
 * Report files are found by the injector's unique name prefix, the label is caught by a local
 * socket server, and the export's path comes from the message it shows.
 */
package app.ralvavan;

import static app.ralvavan.PnInjectorEditTest.click;
import static app.ralvavan.PnInjectorEditTest.select;
import static lanvaLio.Gui.onEdt;
import static lanvaLio.Gui.showing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipFile;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import app.db.Database;
import app.injection.Injector;
import app.injection.TestPlan;
import ui.dialog.TestResultDialog;

/** The report, the label and the export of the selected injector's results. */
class PnInjectorOutputTest {

    /** A saved injector with one plan step, selected in the tab, holding the result a run leaves on channel 1. */
    private static PnInjector measured(String name) throws Exception {
        // Saved with injector type 2; the VL step comes from PnInjectorTest.saved.
        Injector injector = PnInjectorTest.saved(name, 2);
        PnInjector panel = onEdt(() -> new PnInjector(null));
        select(panel, injector);
        TestPlan.data.get(0).setResult1(44.2);
        return panel;
    }

    private static Path written(String name, String extension) throws Exception {
        try (var files = Files.list(Paths.get("reports"))) {
            // Names carry a nanoTime suffix, so the name plus a hyphen picks this test's file;
            // orElseThrow fails the test if none was written.
            return files.filter(f -> f.getFileName().toString().startsWith(name + "-") && f.toString().endsWith(extension)).findFirst().orElseThrow();
        }
    }

    @Test
    void reportShowsTheInjectorAndItsResult() throws Exception {
        String name = "REPORT-" + System.nanoTime();
        PnInjector panel = measured(name);
        for (String item : new String[]{"Отчёт PDF...", "Отчёт DOCX..."}) {
            click(panel, "РЕЗУЛЬТАТЫ", item);
            TestResultDialog dialog = showing(TestResultDialog.class, 10_000);
            onEdt(() -> {
                // The dialog's default button starts the report, and the empty task below waits
                // for the menu action to end.
                dialog.getRootPane().getDefaultButton().doClick();
                return null;
            });
            onEdt(() -> null);
        }
        PdfReader pdf = new PdfReader(written(name, ".pdf").toString());
        // Page 1 holds the injector name, the operator label and the VL row.
        String text = new PdfTextExtractor(pdf).getTextFromPage(1);
        pdf.close();
        assertTrue(text.contains(name), text);
        assertTrue(text.contains("Оператор:"), text);
        assertTrue(text.contains("VL") && text.contains("1600") && text.contains("44.2"), text);
        try (ZipFile docx = new ZipFile(written(name, ".docx").toFile())) {
            // A DOCX is a zip, and word/document.xml holds the body text.
            String xml = new String(docx.getInputStream(docx.getEntry("word/document.xml")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(xml.contains(name) && xml.contains("44.2"));
        }
    }

    @Test
    void labelReachesThePosPrinter() throws Exception {
        String name = "LABEL-" + System.nanoTime();
        PnInjector panel = measured(name);
        // A loopback server with a backlog of 1 takes the printer's one connection; the settings
        // below point the label there.
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Database.saveSetting("POS_PRINTER_HOST", "127.0.0.1");
            Database.saveSetting("POS_PRINTER_PORT", String.valueOf(peer.getLocalPort()));
            Database.saveSetting("POS_PRINTER_PAUSE", "1");
            peer.setSoTimeout(20000);
            click(panel, "РЕЗУЛЬТАТЫ", "Печать на POS-принтер");
            byte[] received;
            try (Socket printer = peer.accept(); InputStream in = printer.getInputStream()) {
                printer.setSoTimeout(20000);
                // Reads until the panel closes its side, so the whole label is taken; the 20
                // second timeouts keep a stalled print from hanging the test.
                received = in.readAllBytes();
            }
            String text = new String(received, Charset.forName("CP1251"));
            // The line shows filling ± variation = result: 45.0, 3.0 and 44.2.
            assertTrue(text.contains("Форсунка: " + name) && text.contains("45.0 ±  3.0 =  44.2"), text);
            // The label opens with ESC @, the ESC/POS printer reset.
            assertEquals("\u001b@", text.substring(0, 2));
        }
    }

    @Test
    void exportWritesThePlanRows() throws Exception {
        String name = "EXPORT-" + System.nanoTime();
        PnInjector panel = measured(name);
        click(panel, "РЕЗУЛЬТАТЫ", "Экспорт в файл");
        JDialog message = showing(JDialog.class, 10_000);
        String file = onEdt(() -> {
            // The message of the dialog shown after the export holds the written file's path; the
            // dialog is disposed without being answered.
            JOptionPane pane = (JOptionPane) message.getContentPane().getComponent(0);
            message.dispose();
            return pane.getMessage().toString();
        });
        assertTrue(new File(file).getName().startsWith(name + "-"));
        assertEquals("VL\t0\t1600\t700\t44.2\n", Files.readString(Paths.get(file)));
    }
}
