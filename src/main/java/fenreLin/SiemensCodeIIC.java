/*
 * Drives an external coding device over a TcpPort or PortList link to check, compute and store
 * injector codes from the test plan's measured results. The constructor opens the port and starts
 * two PortReader threads: one drains the incoming queue, the other forwards queued outgoing data
 * to the device, and both append what they see to a shared responseBuffer. sendCommand clears that
 * buffer, writes a text command and waits for a reply, and the higher methods are sequences of
 * such commands whose replies are mostly compared with "Ok\r\n". setCodeAndSave and calculateCode
 * send the measured points, read the device's answers back into TestPlan.data and the injector,
 * and finish by stopping the threads and closing the port.
 */
package fenreLin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.db.Database;
import port.Port;
import port.PortList;
import port.TcpPort;
import app.injection.Injector;
import app.injection.Measurements;
import app.injection.TestPlan;

/**
 * Everything but selection is static, so a later constructor call rebinds device, both reader
 * threads, portName and injector for all code in the class.
 */
@SuppressWarnings("StringConcatenationMissingWhitespace")
public class SiemensCodeIIC {

    private static final Logger logger = LoggerFactory.getLogger(SiemensCodeIIC.class);

    /**
     * Used by PortReader, sendCommand and stopThreads; it stays null until the constructor creates
     * it.
     */
    public static Port device = null;

    /**
     * Handed to the port object on construction; the "InComing" reader drains it into
     * responseBuffer without writing it back to the device.
     */
    private static BlockingQueue<int[]> inQueue = new LinkedBlockingQueue<>();
    /**
     * Drained by the "OutComing" reader, which writes each int[] to the device and also logs and
     * appends it to responseBuffer; sendCommand does not use this queue.
     */
    private static BlockingQueue<int[]> outQueue = new LinkedBlockingQueue<>();

    private static Thread outThread;
    private static Thread inThread;

    /**
     * Path of the most recent target file written by setCodeAndSave; the database setting stores
     * it with the directory prefix stripped.
     */
    private static String lastFilePath = "";
    private static String portName;
    private static Injector injector;
    /**
     * One flag per injector position; index i selected means result column i + 1, so {false, true,
     * false} selects column 2.
     */
    private final boolean[] selection;

    /**
     * Chooses the port type by whether portName contains a colon, which goes to TcpPort. Readers
     * are created first but started only after open() succeeds; on failure an error dialog is
     * shown and neither thread runs. Either way an exit command is then sent with a 1000 ms wait,
     * and any exception is printed rather than thrown, so the caller still gets an instance.
     */
    public SiemensCodeIIC(String portName, Injector injector, boolean[] selection) {
        SiemensCodeIIC.portName = portName;
        SiemensCodeIIC.injector = injector;
        this.selection = selection;
        try {
            // The labels come from the "locale" bundle and serve only as log headers; a missing
            // key throws MissingResourceException, which the catch below prints.
            outThread = new Thread(new PortReader(outQueue, ResourceBundle.getBundle("locale").getString("ОТПРАВЛЕНО:"), true), "OutComing");
            inThread = new Thread(new PortReader(inQueue, ResourceBundle.getBundle("locale").getString("ПРИНЯТО:      "), false), "InComing");
            if (SiemensCodeIIC.portName.contains(":")) { //IP
                device = new TcpPort(SiemensCodeIIC.portName, inQueue);
                if (device.open()) {
                    outThread.start();
                    inThread.start();
                } else {
                    JOptionPane.showMessageDialog(
                            null,
                            "Неудалось открыть порт устройства кодирования!",
                            "Ошибка создания кода:",
                            JOptionPane.ERROR_MESSAGE
                    );
                }
            } else { //COM
                device = new PortList(SiemensCodeIIC.portName, inQueue);
                if (device.open()) {
                    ((PortList) device).clearInput();
                    outThread.start();
                    inThread.start();
                } else {
                    JOptionPane.showMessageDialog(
                            null,
                            "Неудалось открыть порт устройства кодирования!",
                            "Ошибка создания кода:",
                            JOptionPane.ERROR_MESSAGE
                    );
                }
            }
            // Sent even when open() failed; any exception from the write is caught inside
            // sendCommand.
            sendCommand("exit", 1000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends exit, the second preamble command, SET_CODE with the code trimmed and upper-cased,
     * then CHECK_CRC, each with a 500 ms wait. Only the CHECK_CRC reply decides the result: "
     * ok\r\n" trims to "ok" and passes, while an empty reply or any other text fails. The closing
     * exit is sent after that reply has been captured, so it does not change the result.
     */
    private static boolean verifyCode(String code) {
        sendCommand("exit", 500);
        sendCommand("SiemensVDO", 500);
        sendCommand("SET_CODE: " + code.trim().toUpperCase(), 500);
        String summ = sendCommand("CHECK_CRC", 500);
        sendCommand("exit", 500);
        return summ.trim().equalsIgnoreCase("OK");
    }

    /**
     * Sends one injector's measured points under a given code, asks the device for target data,
     * saves it to a text file and applies it to the test plan. Returns true only when the file was
     * written and read back and the IIC marker, injector code and database setting were all
     * updated; every dialog path returns false. The finally block calls stopThreads, so the port
     * is closed afterwards and a new instance is needed for another call.
     */
    public final boolean setCodeAndSave(String code) {
        boolean isDataAccept = false;
        try {
            int count = 0, column = 0;
            // The checksum exchange runs before the selection is checked; its result only picks
            // which branch runs below.
            boolean isVerify = verifyCode(code);

            // Counts selected positions and keeps the last one as a 1-based column: {false, true,
            // false, false} gives count 1 and column 2, {true, false, true} gives count 2 and
            // column 3.
            for(int i = 0; i< selection.length; i++) {
                if (selection[i]) {
                    count++;
                    column = i+1;
                }
            }
            // Exactly one selected injector is required; the else branches report, in this order,
            // a failed checksum, no selection, then more than one selection.
            if (isVerify && count == 1 && column > 0) {
                // Only steps whose check-point is one of these six names are sent.
                String[] chek_point = new String[]{"P1", "P2", "P3", "P4", "P5", "P6"};
                double sumResults = 0;
                for (TestPlan step : TestPlan.data) {
                    if (step.getSiemensCheckPoint() != null
                            && Measurements.contains2(chek_point, step.getSiemensCheckPoint()) && step.getResult(column) != null) {
                        sumResults += step.getResult(column);
                    }
                }

                // Repeats the preamble from verifyCode because that method ended with exit.
                sendCommand("exit", 500);
                sendCommand("SiemensVDO", 500);
                sendCommand("SET_CODE: " + code.trim().toUpperCase(), 500);

                // The SET_CODE reply must be exactly "Ok\r\n"; any extra or missing character
                // counts as failure.
                if (responseBuffer.toString().equals("Ok\r\n")) {
                    boolean isError = false;
                    // For each step with a positive result in the column, filling, variation and
                    // result are sent in that order, each needing its own "Ok\r\n". Values are
                    // multiplied by 1000 with three decimals, and commas are replaced because
                    // String.format follows the default locale: a filling of 52.4 becomes
                    // "SET_FILING: P1 52400.000" even where that locale writes 52400,000. The
                    // first rejected command shows a dialog and the break leaves the step loop
                    // with isError set.
                    for (TestPlan step : TestPlan.data) {
                        if (step.getSiemensCheckPoint() != null
                                && Measurements.contains2(chek_point, step.getSiemensCheckPoint()) && step.getResult(column) != null && step.getResult(column) > 0) {
                            sendCommand(String.format("SET_FILING: %s %.3f", step.getSiemensCheckPoint(), (step.getFilling() * 1000)).replaceAll(",", "."), 500);
                            if (!responseBuffer.toString().equals("Ok\r\n")) {
                                isError = true;
                                JOptionPane.showMessageDialog(
                                        null,
                                        ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ПЕРЕДАТЬ НАЛИВ!"),
                                        ResourceBundle.getBundle("locale").getString("ОШИБКА:"),
                                        JOptionPane.ERROR_MESSAGE
                                );
                                break;
                            }
                            sendCommand(String.format("SET_VARIATION: %s %.3f", step.getSiemensCheckPoint(), (step.getVariation() * 1000)).replaceAll(",", "."), 500);
                            if (!responseBuffer.toString().equals("Ok\r\n")) {
                                isError = true;
                                JOptionPane.showMessageDialog(
                                        null,
                                        ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ПЕРЕДАТЬ ДОПУСКИ НАЛИВА!"),
                                        ResourceBundle.getBundle("locale").getString("ОШИБКА:"),
                                        JOptionPane.ERROR_MESSAGE
                                );
                                break;
                            }
                            sendCommand(String.format("SET_RESULT: %s %.3f", step.getSiemensCheckPoint(), (step.getResult(column) * 1000)).replaceAll(",", "."), 500);
                            if (!responseBuffer.toString().equals("Ok\r\n")) {
                                isError = true;
                                JOptionPane.showMessageDialog(
                                        null,
                                        ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ПЕРЕДАТЬ РЕЗУЛЬТАТ ТЕСТА!"),
                                        ResourceBundle.getBundle("locale").getString("ОШИБКА:"),
                                        JOptionPane.ERROR_MESSAGE
                                );
                                break;
                            }
                        }
                    }
                    if (!isError) {
                        // Gets a 1000 ms wait and is accepted when the reply ends with "Ok\r\n";
                        // the text before it is the target data.
                        sendCommand("CREATE_TARGET", 1000);
                        if (responseBuffer.toString().endsWith("Ok\r\n")) {
                            FileWriter fileWriter = null;
                            try {
                                // Creates the target directory if needed; tmp.txt only supplies
                                // the parent and is not created.
                                new File("./data/siemensTarget/tmp.txt").getParentFile().mkdirs();
                                Date date = new Date();
                                // The name joins link, code and injector name with underscores,
                                // turns forward and back slashes into underscores so they add no
                                // directories, then appends a minute-resolution timestamp: link
                                // "A/B", code "X1", name "N" gives "A_B_X1_N-<yyyyMMdd-HHmm>.txt".
                                // Two saves of the same injector and code within one minute use
                                // the same file.
                                lastFilePath = "./data/siemensTarget/" + (injector.getSiemensLink() + "_" + code + "_" + injector.getName()).replaceAll("\\\\", "_").replaceAll("/", "_") + "-" + new SimpleDateFormat("yyyyMMdd-HHmm").format(date) + ".txt";
                                fileWriter = new FileWriter(lastFilePath);
                                // Every "Ok\r\n" is removed before writing, so the file holds only
                                // the data lines that applyTestData parses.
                                fileWriter.write(responseBuffer.toString().replaceAll("Ok\r\n", ""));
                                fileWriter.flush();
                                // Closed here and again in finally; closing an already closed
                                // Writer has no effect.
                                fileWriter.close();
                                // Reading back the file just written puts the device's filling and
                                // variation values into the test plan exactly as saved.
                                applyTestData(readFile(lastFilePath));

                                // удаляем все прежние отметки IIC и добавляем новую
                                while (true) {
                                    // Each pass finds the first step named IIC and removes it
                                    // after the for-each loop has ended, repeating until none is
                                    // left, so the list is never changed while a loop over it is
                                    // running.
                                    TestPlan iic = null;
                                    for (TestPlan step : TestPlan.data) {
                                        if (step.getName().equals("IIC")) {
                                            iic = step;
                                            break;
                                        }
                                    }
                                    if (iic == null) {
                                        break;
                                    }
                                    TestPlan.data.remove(iic);
                                }
                                // The fresh IIC step goes to index 0, ahead of all other steps.
                                TestPlan.data.add(
                                        0,
                                        new TestPlan(
                                                -1L,
                                                injector.getID(),
                                                0,
                                                "IIC",
                                                null,
                                                null,
                                                1,
                                                false,
                                                null,
                                                null,
                                                null,
                                                null,
                                                null,
                                                null,
                                                null
                                        )
                                );
                                // The code is stored against the selected column only after the
                                // target file exists and the plan was updated.
                                injector.setSiemensCode(column, code);
                                // The key ends with the injector's link and the value is the file
                                // name without the directory prefix.
                                Database.saveSetting("LAST_TARGET_SIEMENS_" + injector.getSiemensLink(), lastFilePath.replaceAll("./data/siemensTarget/", ""));
                                isDataAccept = true;
                            } catch (IOException ex) {
                                logger.error("", ex);
                            } finally {
                                try {
                                    if (fileWriter != null) {
                                        fileWriter.close();
                                    }
                                } catch (IOException ex) {
                                    logger.error("", ex);
                                }
                            }
                        } else {
                            JOptionPane.showMessageDialog(
                                    null,
                                    ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ПОЛУЧИТЬ ДАННІЕ ТАРГЕТА!"),
                                    ResourceBundle.getBundle("locale").getString("ОШИБКА:"),
                                    JOptionPane.ERROR_MESSAGE
                            );
                        }
                    }
                } else {
                    JOptionPane.showMessageDialog(
                            null,
                            ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ПЕРЕДАТЬ КОД!"),
                            ResourceBundle.getBundle("locale").getString("ОШИБКА:"),
                            JOptionPane.ERROR_MESSAGE
                    );
                }

                // Sent after both the success and the error paths of the valid-selection branch.
                sendCommand("exit", 500);

            } else if (!isVerify) {
                JOptionPane.showMessageDialog(
                        null,
                        ResourceBundle.getBundle("locale").getString("КОНТРОЛЬНАЯ СУММА НЕ СОВПАДАЕТ!"),
                        ResourceBundle.getBundle("locale").getString("ОШИБКА!"),
                        JOptionPane.ERROR_MESSAGE
                );
            } else
                if (column <= 0) {
                JOptionPane.showMessageDialog(
                        null,
                        ResourceBundle.getBundle("locale").getString("НЕ УКАЗАНО ФОРСУНКУ ДЛЯ СОЗДАНИЯ ТАРГЕТА!"),
                        ResourceBundle.getBundle("locale").getString("ОШИБКА!"),
                        JOptionPane.ERROR_MESSAGE
                );
            } else if (count > 1) {
                JOptionPane.showMessageDialog(
                        null,
                        ResourceBundle.getBundle("locale").getString("УКАЗАНО БЕЛЕЕ ЧЕМ ОДНА ФОРСУНКА ДЛЯ СОЗДАНИЯ ТАРГЕТА!"),
                        ResourceBundle.getBundle("locale").getString("ОШИБКА!"),
                        JOptionPane.ERROR_MESSAGE
                );
            }
        } catch (Exception ex) {
            logger.error("", ex);
        } finally {
            // Runs on every return path, so the port and both readers are shut down after each
            // call.
            stopThreads();
        }
        return isDataAccept;
    }

    /**
     * Reads the whole file and decodes it as UTF-8; an IOException reaches the caller.
     */
    private static String readFile(String path) throws IOException {
        byte[] encoded = Files.readAllBytes(Paths.get(path));
        return new String(encoded, "UTF-8");
    }

    /**
     * Drops "Ok\r\n" markers and splits the rest into CRLF lines. A line is used only when its tab
     * split gives exactly three fields and the first equals a step's check-point; fields two and
     * three become filling and variation with commas read as dots, so "P2\t28,3\t2,2" sets 28.3
     * and 2.2 on the P2 step. Every step is compared with every line, so a later line for the same
     * point overwrites an earlier one. A number that fails to parse ends the loop and returns
     * false, and steps already updated keep their new values.
     */
    private static boolean applyTestData(String dataTest) {
        boolean success = false;
        try {
            String[] sD = dataTest.replaceAll("Ok\r\n", "").split("\r\n");
            for (TestPlan step : TestPlan.data) {
                for (String s : sD) {
                    String[] sDR;
                    if ((sDR = s.split("\t")) != null && sDR.length == 3 && step.getSiemensCheckPoint() != null && sDR[0].equals(step.getSiemensCheckPoint())) {
                        step.setFilling(Double.valueOf(sDR[1].replaceAll(",", ".")));
                        step.setVariation(Double.valueOf(sDR[2].replaceAll(",", ".")));
                    }
                }
            }
            success = true;
        } catch (Exception ex) {
            logger.error("", ex);
        }
        return success;
    }

    /**
     * Loads filling and variation from a given .txt file or from the test plan's own point text,
     * sends every selected injector's points after one SET_CODE with typeCode, and asks the device
     * for a code per column. Returns true only when every selected column got a code and the IIC
     * marker was replaced. As in setCodeAndSave, the finally block shuts the port and readers
     * down, even on the early return.
     */
    public final boolean calculateCode(String typeCode, String initFile) {
        boolean isDataAccept = false;
        try {
            //import initFile
            if (initFile != null && initFile.length() > 18 && initFile.toUpperCase().endsWith(".TXT")) {
                if (!applyTestData(readFile(initFile))) {
                    return isDataAccept;
                }
            } else {
                applyTestData(TestPlan.getSiemensTestPoint());
            }
            int count = 0, column = 0;
            for(int i = 0; i< selection.length; i++) {
                if (selection[i]) {
                    count++;
                    column = i+1;
                }
            }
            // Any number of selected injectors is allowed here; with none, column stays 0 and the
            // no-injector dialog is shown.
            if (count > 0 && column > 0) {
                String[] chek_point = new String[]{"P1", "P2", "P3", "P4", "P5", "P6"};
                double sumResults = 0;
                for (TestPlan step : TestPlan.data) {
                    if (step.getSiemensCheckPoint() != null
                            && Measurements.contains2(chek_point, step.getSiemensCheckPoint()) && step.getResult(column) != null) {
                        sumResults += step.getResult(column);
                    }
                }

                sendCommand("exit", 500);
                sendCommand("SiemensVDO", 500);
                // typeCode is sent as given, without the trim and upper-casing that setCodeAndSave
                // applies.
                sendCommand("SET_CODE: " + typeCode, 500);

                if (responseBuffer.toString().equals("Ok\r\n")) {
                    boolean isError = false;
                    // Columns are handled in index order; for each, the same filling, variation
                    // and result commands as in setCodeAndSave are sent, then CALC_CODE. A
                    // rejected command leaves the step loop, skips CALC_CODE, and the check below
                    // then leaves the column loop, so earlier columns already hold new codes while
                    // later ones keep their old ones.
                    for(int i = 0; i< selection.length; i++) {
                        if (selection[i]) {
                            column = i+1;
                            for (TestPlan step : TestPlan.data) {
                                if (step.getSiemensCheckPoint() != null
                                        && Measurements.contains2(chek_point, step.getSiemensCheckPoint()) && step.getResult(column) != null && step.getResult(column) > 0) {
                                    sendCommand(String.format("SET_FILING: %s %.3f", step.getSiemensCheckPoint(), (step.getFilling() * 1000)).replaceAll(",", "."), 500);
                                    if (!responseBuffer.toString().equals("Ok\r\n")) {
                                        isError = true;
                                        JOptionPane.showMessageDialog(
                                                null,
                                                ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ПЕРЕДАТЬ НАЛИВ!"),
                                                ResourceBundle.getBundle("locale").getString("ОШИБКА:"),
                                                JOptionPane.ERROR_MESSAGE
                                        );
                                        break;
                                    }
                                    sendCommand(String.format("SET_VARIATION: %s %.3f", step.getSiemensCheckPoint(), (step.getVariation() * 1000)).replaceAll(",", "."), 500);
                                    if (!responseBuffer.toString().equals("Ok\r\n")) {
                                        isError = true;
                                        JOptionPane.showMessageDialog(
                                                null,
                                                ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ПЕРЕДАТЬ ДОПУСКИ НАЛИВА!"),
                                                ResourceBundle.getBundle("locale").getString("ОШИБКА:"),
                                                JOptionPane.ERROR_MESSAGE
                                        );
                                        break;
                                    }
                                    sendCommand(String.format("SET_RESULT: %s %.3f", step.getSiemensCheckPoint(), (step.getResult(column) * 1000)).replaceAll(",", "."), 500);
                                    if (!responseBuffer.toString().equals("Ok\r\n")) {
                                        isError = true;
                                        JOptionPane.showMessageDialog(
                                                null,
                                                ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ПЕРЕДАТЬ РЕЗУЛЬТАТ ТЕСТА!"),
                                                ResourceBundle.getBundle("locale").getString("ОШИБКА:"),
                                                JOptionPane.ERROR_MESSAGE
                                        );
                                        break;
                                    }
                                }
                            }
                            if (!isError) {
                                // After sendCommand's own wait, the thread spins for up to 90000
                                // ms until the buffer ends with CRLF, so a reply that has started
                                // but not finished keeps it waiting.
                                sendCommand("CALC_CODE", 500);
                                long stopTime = System.currentTimeMillis() + 90000;
                                while (!responseBuffer.toString().endsWith("\r\n") && stopTime > System.currentTimeMillis()) ;
                                // No complete line within the limit ends the column loop through
                                // break, with isError set so the marker is not rebuilt.
                                if (!responseBuffer.toString().endsWith("\r\n")) {
                                    isError = true;
                                    JOptionPane.showMessageDialog(
                                            null,
                                            ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ПОЛУЧИТЬ КОД!"),
                                            ResourceBundle.getBundle("locale").getString("ОШИБКА:"),
                                            JOptionPane.ERROR_MESSAGE
                                    );
                                    break;
                                }
                                // The code is the whole reply with every CRLF removed and then
                                // trimmed, so "ABC12\r\n" gives "ABC12" for this column.
                                String code = responseBuffer.toString().replaceAll("\r\n", "").trim();
                                injector.setSiemensCode(column, code);
                            }
                        }
                        if (isError) {
                            break;
                        }
                    }
                    // The marker is rebuilt only when every selected column succeeded; here the
                    // new marker also gets the injector's data type.
                    if (!isError) {
                        // удаляем все прежние отметки IIC и добавляем новую
                        TestPlan iic;
                        while (true) {
                            iic = null;
                            for (TestPlan step : TestPlan.data) {
                                if (step.getName().equals("IIC")) {
                                    iic = step;
                                    break;
                                }
                            }
                            if (iic == null) {
                                break;
                            }
                            TestPlan.data.remove(iic);
                        }
                        iic = new TestPlan(
                                -1L,
                                injector.getID(),
                                0,
                                "IIC",
                                null,
                                null,
                                1,
                                false,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null
                        );
                        iic.setDataType(injector.getDataType());
                        TestPlan.data.add(0, iic);
                        isDataAccept = true;
                    }
                } else {
                    JOptionPane.showMessageDialog(
                            null,
                            ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ УКАЗАТЬ ТИП КОДИРОВАНИЯ!"),
                            ResourceBundle.getBundle("locale").getString("ОШИБКА:"),
                            JOptionPane.ERROR_MESSAGE
                    );
                }
                // Sent after both success and failure of SET_CODE, but not when no injector is
                // selected.
                sendCommand("exit", 500);
            } else if (column <= 0) {
                JOptionPane.showMessageDialog(
                        null,
                        ResourceBundle.getBundle("locale").getString("НЕ УКАЗАНО ФОРСУНКУ ДЛЯ КОДИРОВАНИЯ!"),
                        ResourceBundle.getBundle("locale").getString("ОШИБКА!"),
                        JOptionPane.ERROR_MESSAGE
                );
            }
        } catch (Exception ex) {
            logger.error("", ex);
        } finally {
            stopThreads();
        }
        return isDataAccept;
    }

    /**
     * Time of the last write by sendCommand or the last chunk seen by either reader; volatile
     * because those run on different threads. sendCommand stops waiting once 2000 ms have passed
     * since this time.
     */
    private static volatile long lastActivity = System.currentTimeMillis();
    /**
     * Holds the text of every chunk either reader has seen since the last clear; readers and
     * sendCommand lock on it, and callers read it after sendCommand to check the exact reply.
     */
    private static final StringBuilder responseBuffer = new StringBuilder();

    /**
     * Closes the device first, then interrupts and joins the outgoing and then the incoming
     * reader; each reader ends when its poll is interrupted, and an interrupt that lands outside
     * the poll stays pending and ends the next one. Exceptions are printed, not rethrown.
     */
    static public void stopThreads() {
        try {
            device.close();
            outThread.interrupt();
            outThread.join();
            inThread.interrupt();
            inThread.join();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Moves int[] chunks from one queue into the shared buffer, one char per int, logging the
     * label and text. With forward set it first writes each chunk to the device, which makes it
     * the sending side; otherwise it only records what arrived.
     */
    final static class PortReader implements Runnable {

        private final BlockingQueue<int[]> queue;
        private final String label;
        private final boolean forward;
        /**
         * Scratch builder cleared for each chunk and only touched while holding the responseBuffer
         * lock.
         */
        private final StringBuilder line = new StringBuilder();

        public PortReader(BlockingQueue<int[]> queue, String tag, boolean forward) {
            this.queue = queue;
            this.label = tag;
            this.forward = forward;
        }

        @Override
        final public void run() {
            while (true) {
                try {
                    int[] dataIn;
                    // The 10 ms timeout brings the loop round even when idle; an interrupt during
                    // the wait throws InterruptedException and ends the thread.
                    if ((dataIn = queue.poll(10, TimeUnit.MILLISECONDS)) != null) {
                        // Set before forwarding so sendCommand's 2000 ms idle limit counts from
                        // this chunk.
                        lastActivity = System.currentTimeMillis();
                        if (forward) {
                            try {
                                if (device != null) {
                                    device.write(dataIn);
                                }
                            } catch (Exception ex) {
                                // A failed forward is only logged, and the chunk is still appended
                                // to the buffer.
                                logger.error("{}", ex.getLocalizedMessage());
                            }
                        }
                        // The lock keeps a chunk's append from interleaving with sendCommand
                        // clearing or reading the buffer, and keeps one chunk's label and text
                        // together in the log.
                        synchronized (responseBuffer) {
                            logger.info("{}", label);
                            line.setLength(0);
                            for (int c : dataIn) {
                                // Each int is cast to a char, so 79 and 107 give "Ok".
                                line.append((char) c);
                            }
                            logger.info("{}", line.toString());
                            responseBuffer.append(line.toString());
                        }
                    }
                } catch (InterruptedException ex) {
                    logger.warn("Exit: {}", Thread.currentThread().getName());
                    return;
                }
                if (device != null && !device.isOpen()) {

                }
            }
        }
    }

    /**
     * Clears the buffer, sends the command's chars as ints and records the send time, then sleeps
     * waitMS and checks the buffer, repeating while it is still empty and less than 2000 ms have
     * passed since the last activity. With waitMS 500 and a silent device it checks at about 500,
     * 1000, 1500 and 2000 ms and stops there; with 60000 it checks once. The buffer is returned
     * even after an exception, which is only logged.
     */
    private static String sendCommand(String command, int waitMS) {
        try {
            synchronized (responseBuffer) {
                // Clearing first means the reply holds only what arrived after this point.
                responseBuffer.setLength(0);
            }
            int[] data = new int[command.toCharArray().length];
            for (int i = 0; i < data.length; i++) {
                // Each char becomes its code, so "exit" becomes {101, 120, 105, 116}.
                data[i] = command.toCharArray()[i];
            }
            // Written straight to the device rather than through outQueue, so the command text
            // itself is not copied into the buffer.
            device.write(data);
            lastActivity = System.currentTimeMillis();
            long timeStart;
            int len;
            do {
                Thread.sleep(waitMS);
                timeStart = System.currentTimeMillis();
                synchronized (responseBuffer) {
                    len = responseBuffer.length();
                }
            } while (len == 0 && (lastActivity + 2000 > timeStart));
            logger.debug("len waitBuffer: {}", len);
        } catch (Exception ex) {
            logger.error("", ex);
        }
        synchronized (responseBuffer) {
            return responseBuffer.toString();
        }
    }

    /**
     * Manual run against port COM7 with no injector and the first position selected; it uses only
     * the static helpers and prints replies, since setCodeAndSave and calculateCode need an
     * injector. The values use the same thousand-times scaled, three-decimal form as the methods
     * above, and stopThreads then System.exit end the run.
     */
    public static void main(String[] args) {
        new SiemensCodeIIC("COM7", null, new boolean[]{true, false, false, false});
        sendCommand("exit", 500);
        sendCommand("SiemensVDO", 500);
        String summ = sendCommand("SET_CODE: 9LHJEFFD", 100);
        verifyCode("9LHJEFFD");
        System.out.println("CHECK_CRC:\n" + summ);
        sendCommand("SET_CODE: JCYYYY", 100);
        summ = sendCommand("CHECK_CRC", 100);
        System.out.println("CHECK_CRC:\n" + summ);
        sendCommand("exit", 500);
        sendCommand("SiemensVDO", 500);
        sendCommand("SET_TYPE: 1", 500);
        sendCommand("SET_RESULT: P1 50900.000", 500);
        sendCommand("SET_FILING: P1 52400.000", 500);
        sendCommand("SET_VARIATION: P1 4000.000", 500);
        sendCommand("SET_RESULT: P2 29100.000", 500);
        sendCommand("SET_FILING: P2 28300.000", 500);
        sendCommand("SET_VARIATION: P2 2200.000", 500);
        sendCommand("SET_RESULT: P3 7400.000", 500);
        sendCommand("SET_FILING: P3 6800.000", 500);
        sendCommand("SET_VARIATION: P3 1300.000", 500);
        sendCommand("SET_RESULT: P4 1920.000", 500);
        sendCommand("SET_FILING: P4 2000.000", 500);
        sendCommand("SET_VARIATION: P4 500.000", 500);
        String code, data;
        // CALC_CODE and GET_DATA get long first waits of 60 s and 30 s before the buffer is
        // checked.
        code = sendCommand("CALC_CODE", 60000);
        System.out.println(code);
        data = sendCommand("GET_DATA", 30000);

        System.out.println("CODE:" + code);
        System.out.println("DATA:");
        System.out.println(data);

        sendCommand("exit", 500);
        stopThreads();
        System.exit(0);
    }

}
