/*
 * Drives an external coding device over a TCP or serial port to check Denso injector codes and to
 * derive new ones from measured test results. The constructor opens the port and starts two
 * PortWorker threads that copy port traffic into the shared static responseBuffer. sendCommand
 * clears that buffer, writes a command and waits for a reply, which checkCrc and the two write
 * methods then read. writeCode and writeCalibratedCode each validate the data, check the code's
 * CRC on the device, renumber check points through normalizeTestPlans and fit a line per point.
 * writeCode then writes a target file, while writeCalibratedCode sends the clamped corrections to
 * the device. Both close the port when they finish, so an instance serves a single write call.
 */
package app.dialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.db.Database;
import app.injection.Injector;
import app.injection.TestPlan;
import port.Port;
import port.PortList;
import port.TcpPort;
import port.V2.PumpController;

import static app.injection.TestPlan.data;

/**
 * Works on the static TestPlan.data list and on the injector passed in, and changes both in place,
 * including the injector's code type while a write is running.
 */
public class DensoCoder {

    /**
     * Both workers and every method log through this one logger.
     */
    private final Logger log = LoggerFactory.getLogger(DensoCoder.class);
    private Port port = null;
    /**
     * The port pushes received text into inQueue, and the InComing worker drains it into
     * responseBuffer; outQueue feeds the OutComing worker, which writes to the port.
     */
    private BlockingQueue<int[]> inQueue, outQueue;
    private Thread outThread, inThread;
    /**
     * Set just before the target file is opened, so a non-null value tells the error path that a
     * partial file may exist.
     */
    private String lastFilePath = null;
    private String address;
    private final Injector injector;
    /**
     * Indexed from 0, while result columns are numbered from 1: a true flag at index i selects the
     * result column i + 1.
     */
    private final boolean[] selectedFlags;

    public DensoCoder(String address, Injector injector, boolean[] selectedFlags) {
        inQueue = new LinkedBlockingQueue<>();
        outQueue = new LinkedBlockingQueue<>();

        this.address = address;
        this.injector = injector;
        this.selectedFlags = selectedFlags;

        try {
            // The two labels come from the "locale" resource bundle and are only logged before
            // each chunk of traffic.
            outThread = new Thread(new PortWorker(outQueue, ResourceBundle.getBundle("locale").getString("ОТПРАВЛЕНО:"), true), "OutComing");
            inThread = new Thread(new PortWorker(inQueue, ResourceBundle.getBundle("locale").getString("ПРИНЯТО:      "), false), "InComing");

            // An address containing a colon opens a TcpPort; any other address opens a PortList.
            if (this.address.contains(":")) {
                port = new TcpPort(this.address, inQueue);
                if (port.open()) {
                    outThread.start();
                    inThread.start();
                } else {
                    // If the port fails to open, the threads are not started and only a dialog is
                    // shown; the command below still runs against the unopened port.
                    JOptionPane.showMessageDialog(null, "Неудалось открыть порт устройства кодирования!", "Ошибка создания кода:", JOptionPane.ERROR_MESSAGE);
                }
            } else {

                port = new PortList(this.address, inQueue);
                if (port.open()) {
                    ((PortList) port).clearInput();
                    outThread.start();
                    inThread.start();
                } else {
                    JOptionPane.showMessageDialog(null, "Неудалось открыть порт устройства кодирования!", "Ошибка создания кода:", JOptionPane.ERROR_MESSAGE);
                }
            }
            // Sends "exit" once at startup, as checkCrc and writeCalibratedCode also do before and
            // after each exchange.
            sendCommand("exit", 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the device to verify the code's checksum. It sends the type as codeType - 1, so type 3
     * goes out as "SET_TYPE: 2", and the code trimmed and in upper case. The result is true only
     * when the whole trimmed CHECK_CRC reply equals "OK" in any case, so an empty reply after a
     * timeout gives false.
     */
    private boolean checkCrc(String code) {
        sendCommand("exit", 1000);
        sendCommand("DensoQR", 1000);
        sendCommand("SET_TYPE: " + (injector.getDensoCodeType() - 1), 1000);
        sendCommand("SET_CODE: " + code.trim().toUpperCase(), 1000);
        String response = sendCommand("CHECK_CRC", 1000);
        sendCommand("exit", 1000);
        return response.trim().equalsIgnoreCase("OK");
    }

    /**
     * Builds a target file for a single selected result column. For each point it fits fuel
     * delivery against pulse duration and writes the fitted pulse minus the correction already in
     * the code, so the file can later supply filling and variation. It returns true only if the
     * file was written. The port is closed on every exit path.
     */
    public final boolean writeCode(String code) {
        // Cleared first, so after a failed call the field holds null rather than a previous code.
        this.code = null;

        boolean result = false;
        boolean oldCode = false;

        // When the injector has no link yet, its name becomes the link, which then forms part of
        // the settings key and the file name.
        if (injector.getDensoLink() == null) {
            injector.setDensoLink(injector.getName());
        }
        // Для кода типа 4 дописываем спереди ID калибровки
        if (injector.getDensoCodeType() == 4) {
            // Type 4 is handled as type 3 for the whole call and restored to 4 in the finally
            // blocks below.
            oldCode = true;
            injector.setDensoCodeType(3);

            if (code.length() == 22) {
                // Prepends the calibration ID as two upper-case hex digits: an ID of 10 gives
                // toHexString "a", "%2s" pads it to " a", and the space becomes "0", giving "0A".
                // A 22-character code then has 24 characters, the length type 3 expects.
                code = String.format("%2s", Integer.toHexString(injector.getDensoCalibrationID())).replaceAll(" ", "0").toUpperCase() + code;
            }
        }
        try {
            // Stops early if any check-point plan lacks a filling or a selected result; the
            // finally block still restores the type and stops the threads.
            if (!hasRequiredData()) {
                JOptionPane.showMessageDialog(null, "Недостаточно данных для кодирования!", ResourceBundle.getBundle("locale").getString("ОШИБКА!"), JOptionPane.ERROR_MESSAGE);
                return false;
            }

            int pressureCount;
            int selectedPlansCount = 0;
            int selectedPlansID = 0;

            // pressureCount is the code's length in hex characters: type 3 gives 24, so later
            // there are (24 - 4) / 2 = 10 correction bytes; type 1 gives 13 and type 2 gives 6.
            switch (injector.getDensoCodeType()) {
                case 1:
                    pressureCount = 30;
                    break;
                case 2:
                    pressureCount = 16;
                    break;
                case 3:
                    pressureCount = 24;
                    break;
                case 4:
                    pressureCount = 22;
                    break;
                default:
                    pressureCount = 0;
            }

            // Проверяем контрольную сумму кода
            boolean isControlSumOK = this.checkCrc(code);

            // Counts the selected columns and keeps the 1-based number of the last one; only a
            // count of exactly one gets past the next test.
            for (int i = 0; i < selectedFlags.length; i++) {
                if (selectedFlags[i]) {
                    selectedPlansCount++;
                    selectedPlansID = i + 1;
                }
            }

            if (isControlSumOK && selectedPlansCount == 1 && selectedPlansID > 0) {
                // Clears the stored code for the column before the new one is derived.
                injector.setDensoCode(selectedPlansID, null);
                // Blanks the saved target path first, so the normalizeTestPlans call below keeps
                // the table's own filling and variation instead of loading them from an older
                // target file.
                Database.saveSetting("LAST_TARGET_DENSO_" + injector.getDensoLink(), "");
                normalizeTestPlans();

                int[] timesAsByteArray = new int[(pressureCount - 2 - 2) / 2];// Исключаем контрольную сумму и два добавочных байта
                // Drops the first two characters (the calibration ID) and the last two (the
                // checksum): for type 3, substring(2, 22) leaves 20 hex characters, which make 10
                // bytes.
                String linkCode = code.substring(2, pressureCount - 2);

                for (int i = 0; i < timesAsByteArray.length; i++) {
                    // The byte cast makes each value signed: "1E" stays 30, while "FE" is 254 and
                    // becomes -2.
                    timesAsByteArray[i] = (byte) Integer.parseUnsignedInt(linkCode.substring(i << 1, (i << 1) + 2), 16);
                }

                FileWriter f = null;
                this.code = code;
                if (oldCode) {
                    // For type 4 the two-character ID added above is removed again, so the file
                    // name and the stored code use the injector's own 22-character form.
                    this.code = this.code.substring(2);
                }
                try {
                    result = true;
                    TreeMap<Double, Double> densoData = new TreeMap();
                    // Creating the parent of a dummy path makes sure ./data/densoTarget exists
                    // before the FileWriter opens.
                    new File("./data/densoTarget/tmp.txt").getParentFile().mkdirs();
                    Date date = new Date();
                    String fileName = injector.getDensoLink() + "_" + this.code + "_" + injector.getName();
                    // Backslashes and slashes in the link, code or name become underscores so the
                    // name cannot reach another directory; a time stamp to the minute follows, as
                    // in "-20240101-1200".
                    fileName = "./data/densoTarget/" + fileName.replaceAll("\\\\", "_").replaceAll("/", "_") + "-" + new SimpleDateFormat("yyyyMMdd-HHmm").format(date) + ".txt";

                    lastFilePath = fileName;
                    
                    f = new FileWriter(fileName);

                    System.out.println("OLD CODE: " + code);

                    // Считаем коды из записанных табличных данных
                    for (int n = 0; n < timesAsByteArray.length; n++) {

                        densoData.clear();
                        // Point names are "P" plus the 1-based index padded to two characters: n =
                        // 0 gives "P 1" and then "P01", and n = 9 gives "P10".
                        String densoCheckPoint = String.format("P%2s", n + 1).replaceAll(" ", "0");
                        double filith = 0;
                        double variation = 0;
                        double dpf = 0;
                        double orgTime = 0;
                        for (TestPlan test : TestPlan.getData()) {
                            if (test.getDensoCheckPoint() != null && test.getDensoCheckPoint().equals(densoCheckPoint)) {
                                // From the plans at this point, the first nonzero filling,
                                // variation, pressure and pulse time are kept; every plan adds one
                                // duration-to-result pair, and a repeated duration keeps the later
                                // result.
                                if (filith == 0) {
                                    filith = test.getFilling();
                                }
                                if (variation == 0) {
                                    variation = test.getVariation();
                                }
                                if (dpf == 0) {
                                    dpf = test.getPressure().intValue();
                                }
                                if (orgTime == 0) {
                                    orgTime = test.getDensoPulseTime();
                                }
                                densoData.put((double) test.getDuration().intValue(), test.getResult(selectedPlansID));
                            }
                        }
                        // A point with no plans leaves dpf at 0 and writes no line.
                        if (dpf > 0) {
                            // Fitted duration at the target filling minus the stored correction: a
                            // fit of 530 with a stored byte of 30 writes 500. This third column is
                            // read back later as the point's pulse.
                            int tmp = (int) (solveCalibration(filith, densoData) - timesAsByteArray[n]);// Вычитаем значения записанной коррекции
                            double oldCalc = solveCalibrationAlt(orgTime, densoData);
                            // solveCalibrationAlt reads the fitted line the other way, giving the
                            // delivery expected at the original pulse, at the pulse minus the
                            // correction and at the pulse plus it.
                            double tmp1 = solveCalibrationAlt(orgTime - timesAsByteArray[n], densoData);
                            double tmp2 = solveCalibrationAlt(orgTime + timesAsByteArray[n], densoData);
                            double newTime = orgTime + timesAsByteArray[n];
                            // The delivery at the corrected pulse over the original pulse, scaled
                            // by 127, with a floor of 1.
                            double dutyCicle = Math.max(tmp2 / orgTime * 127, 1);

                            // Columns are tab separated: point, pressure, pulse, filling and
                            // variation come first, because normalizeTestPlans reads those five
                            // back. Each comma is replaced with a dot so the numbers parse in any
                            // locale.
                            f.write(densoCheckPoint);
                            f.write("\t");
                            f.write(String.format("%.0f", dpf).replaceAll(",", "."));
                            f.write("\t");
                            f.write(String.valueOf(tmp));
                            f.write("\t");
                            f.write(String.format("%.1f", filith).replaceAll(",", "."));
                            f.write("\t");
                            f.write(String.format("%.1f", variation).replaceAll(",", "."));
                            f.write("\t");
                            f.write(String.format("%.1f", orgTime).replaceAll(",", "."));
                            f.write("\t");
                            f.write(String.format("%.1f", oldCalc).replaceAll(",", "."));
                            f.write("\t");
                            f.write(String.format("%.1f", tmp1).replaceAll(",", "."));
                            f.write("\t");
                            f.write(String.format("%.0f", newTime).replaceAll(",", "."));
                            f.write("\t");
                            f.write(String.format("%.0f", orgTime).replaceAll(",", "."));
                            f.write("\t");
                            f.write(String.format("%.1f", tmp2).replaceAll(",", "."));
                            f.write("\t");
                            f.write(String.format("%.1f", dutyCicle).replaceAll(",", "."));
                            f.write("\r\n");
                        }
                    }

                    f.flush();

                    boolean isFound = true;
                    TestPlan toRemove = null;
                    // Removes every plan named "QR", one per pass, until a pass finds none; then a
                    // single fresh "QR" plan is inserted at index 0.
                    while (isFound) {
                        isFound = false;
                        for (TestPlan testPlan : data) {
                            if (testPlan.getName().equals("QR")) {
                                toRemove = testPlan;
                                isFound = true;
                                break;
                            }
                        }
                        data.remove(toRemove);
                    }

                    injector.setDensoCode(selectedPlansID, this.code);
                    data.add(0, new TestPlan(-1L, injector.getID(), 0, "QR", null, null, 1, false, null, null, null, null, null, null, null));

                    // Saves the file name relative to ./data/densoTarget under a key made from the
                    // link, which is where normalizeTestPlans will look for it.
                    Database.saveSetting("LAST_TARGET_DENSO_" + injector.getDensoLink(), fileName.replaceAll("./data/densoTarget/", ""));
                } catch (Exception ee) {
                    log.error("", ee);
                    result = false;
                    if (lastFilePath != null) {
                        try {
                            f.close();
                            new File(lastFilePath).deleteOnExit();
                        } catch (Exception ex) {
                            log.error("", ex);
                        }
                    }
                } finally {
                    if (oldCode) {
                        injector.setDensoCodeType(4);
                    }
                    try {
                        f.close();
                    } catch (IOException ex) {
                        log.error("", ex);
                    }
                }
            } else if (!isControlSumOK) {
                JOptionPane.showMessageDialog(null, ResourceBundle.getBundle("locale").getString("КОНТРОЛЬНАЯ СУММА НЕ СОВПАДАЕТ!"), ResourceBundle.getBundle("locale").getString("ОШИБКА!"), JOptionPane.ERROR_MESSAGE);
            } else if (selectedPlansID <= 0) {
                JOptionPane.showMessageDialog(null, ResourceBundle.getBundle("locale").getString("НЕ УКАЗАНО ФОРСУНКУ ДЛЯ СОЗДАНИЯ ТАРГЕТА!"), ResourceBundle.getBundle("locale").getString("ОШИБКА!"), JOptionPane.ERROR_MESSAGE);
            } else if (selectedPlansCount > 1) {
                JOptionPane.showMessageDialog(null, ResourceBundle.getBundle("locale").getString("УКАЗАНО БОЛЕЕ ЧЕМ ОДНА ФОРСУНКА ДЛЯ СОЗДАНИЯ ТАРГЕТА!"), ResourceBundle.getBundle("locale").getString("ОШИБКА!"), JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception e) {
            log.error("", e);
        } finally {
            // Возвращаем DensoCodeType
            if (oldCode) {
                injector.setDensoCodeType(4);
            }
            // Closes the port and ends both workers, so this instance cannot send again after the
            // call.
            stopThreads();
        }
        return result;
    }

    /**
     * Computes a correction for each point and each selected result column, clamps it to the
     * point's allowed range, and has the device calculate a new code. Unlike writeCode, several
     * columns may be selected, and each gets its own code. It returns true once every selected
     * column is done without an exception.
     */
    public final boolean writeCalibratedCode(String code) {
        boolean result = false;
        boolean oldCode = false;
        // Для кода типа 4 дописываем ID калибровки
        if (injector.getDensoCodeType() == 4) {
            oldCode = true;
            injector.setDensoCodeType(3);
            if (code.length() == 22) {
                // Если калибровочный код содержит только нули(Заводская калибровка, дописываем ещё два нулевых байта)
                if (code.equalsIgnoreCase("0000000000000000000000")) {
                    // An all-zero 22-character code gets two zero characters appended, rather than
                    // the calibration ID, to reach 24 characters.
                    code += "00";
                } else {
                    //Если нет, то дописываем ID калибровки
                    code = String.format("%2s", Integer.toHexString(injector.getDensoCalibrationID())).replaceAll(" ", "0").toUpperCase() + code;
                }

            }
        }
        try {
            if (!hasRequiredData()) {
                JOptionPane.showMessageDialog(null, "Недостаточно данных для кодирования!", ResourceBundle.getBundle("locale").getString("ОШИБКА!"), JOptionPane.ERROR_MESSAGE);
                // Restores type 4 before returning; the outer finally does the same.
                if (oldCode) {
                    injector.setDensoCodeType(4);
                }
                return false;
            }
            // Same length table as in writeCode: type 1 gives 30, type 2 gives 16 and type 3 gives
            // 24, giving 13, 6 and 10 points.
            int pressureCount = (injector.getDensoCodeType() == 1 ? 30 : injector.getDensoCodeType() == 2 ? 16 : injector.getDensoCodeType() == 3 ? 24 : injector.getDensoCodeType() == 4 ? 22 : 0);
            int pointCount = (pressureCount - 2 - 2) / 2;// Исключаем контрольную сумму и два добавочных байта

            // Проверяем контрольную сумму кода
            if (!this.checkCrc(code)) {
                JOptionPane.showMessageDialog(null, ResourceBundle.getBundle("locale").getString("КОНТРОЛЬНАЯ СУММА НЕ СОВПАДАЕТ!"), ResourceBundle.getBundle("locale").getString("ОШИБКА!"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            // Исключаем контрольную сумму
            int[] crcAsByteArray = new int[pointCount];
            // As in writeCode, the signed correction bytes already in the code are parsed here,
            // but they are not used below.
            String linkCode = code.substring(2, pressureCount - 2);
            for (int i = 0; i < crcAsByteArray.length; i++) {
                crcAsByteArray[i] = (byte) Integer.parseUnsignedInt(linkCode.substring(i << 1, (i << 1) + 2), 16);
            }
            // The saved target path is not blanked here, so if a target file exists its filling,
            // variation and pulse replace the table's values for matching points.
            normalizeTestPlans();
            for (int i = 0; i < selectedFlags.length; i++) {
                if (selectedFlags[i]) {
                    int result_col = i + 1;
                    injector.setDensoCode(result_col, null);
                    //Для начала, считаем новые коды
                    int[] times = new int[pointCount];
                    int[] tmpTimes = new int[pointCount];
                    int[] maxCorrection = new int[pointCount];
                    int[] minCorrection = new int[pointCount];
                    int[] corrections = new int[pointCount];
                    TreeMap<Double, Double> densoData = new TreeMap();
                    // Считаем коды из записанных табличных данных
                    for (int n = 0; n < pointCount; n++) {
                        String densoCheckPoint = String.format("P%2s", n + 1).replaceAll(" ", "0");
                        densoData.clear();
                        double filith = 0;
                        for (TestPlan test : TestPlan.getData()) {
                            if (test.getDensoCheckPoint() != null && test.getDensoCheckPoint().equals(densoCheckPoint)) {
                                if (filith == 0) {
                                    filith = test.getFilling();
                                    // The first matching plan supplies the target filling, the
                                    // nominal pulse time and a symmetric limit: a maximum
                                    // correction of 120 allows -120 to 120.
                                    times[n] = test.getDensoPulseTime();
                                    minCorrection[n] = (int) -test.getDensoMaxCorrection();
                                    maxCorrection[n] = (int) test.getDensoMaxCorrection();
                                }
                                densoData.put((double) test.getDuration().intValue(), test.getResult(result_col));
                            }
                        }
                        int tmp;
                        // A nominal pulse of 0 means this point has no plan, so its correction is
                        // 0.
                        if (times[n] != 0) {
                            tmp = (int) solveCalibration(filith, densoData);
                            // A fitted duration of 530 against a nominal 500 gives +30, which is
                            // within the limit; +150 with a limit of 120 is clamped to 120.
                            corrections[n] = tmp - times[n];
                            tmpTimes[n] = (byte) Math.min(Math.max(corrections[n], minCorrection[n]), maxCorrection[n]);

                        } else {// Для точки нет данных
                            corrections[n] = 0;
                            tmp = 0;
                            tmpTimes[n] = 0;
                        }
                    }

                    boolean problem = false;
                    for (int n = 0; n < pointCount; n++) {
                        // Compares after byte casts, so any point whose correction was changed by
                        // the clamp marks the code as suspect.
                        if ((byte) corrections[n] != (byte) tmpTimes[n]) {
                            problem = true;
                            break;
                        }
                    }
                    if (problem) {
                        System.out.println("BAD CODE!!!");
                    }

                    // Пишем новый скорректированный код
                    sendCommand("exit", 1000);
                    sendCommand("DensoQR", 1000);
                    // Тип кода
                    sendCommand("SET_TYPE: " + (injector.getDensoCodeType() - 1), 1000);
                    // Sets the ID from the injector first, formatted as two upper-case hex digits:
                    // 10 gives "0A".
                    sendCommand(String.format("SET_CALIBRATION_ID: %02X", injector.getDensoCalibrationID()), 1000);

                    // A code that starts and ends with "00" is not sent, so the device keeps the
                    // ID set above; any other code is sent and its own first two characters
                    // replace that ID.
                    if (!(code.trim().startsWith("00") && code.trim().endsWith("00"))) {
                        sendCommand("SET_CODE: " + code.trim().toUpperCase(), 1000);
                        sendCommand(String.format("SET_CALIBRATION_ID: %s", code.substring(0, 2)), 1000);
                    }
                    //Задаём коррекции точек
                    for (int n = 0; n < pointCount; n++) {
                        // Each point is sent as its name and signed correction, as in "SET_VALUE:
                        // P01 30".
                        sendCommand(String.format("SET_VALUE: %s %s", String.format("P%2s", n + 1).replaceAll(" ", "0"), tmpTimes[n]), 1000);
                    }
                    // The short wait only starts the calculation; the loop below polls every 100
                    // ms for up to 90 s until the buffer ends with CRLF.
                    sendCommand("CALC_CODE", 500);

                    long timeout = System.currentTimeMillis() + 90 * 1000;

                    while (!responseBuffer.toString().endsWith("\r\n")) {
                        if (timeout <= System.currentTimeMillis()) {
                            break;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            log.error("", e);
                        }
                    }

                    // The code is whatever the buffer holds, with every "Ok" and CRLF removed;
                    // after a timeout this may be partial or empty.
                    this.code = responseBuffer.toString();
                    this.code = this.code.replaceAll("Ok", "").replaceAll("\r\n", "").trim();

                    if (oldCode) {
                        this.code = this.code.substring(2);
                    }
                    if (problem) {
                        // A clamped code is stored wrapped in "#", as in "#ABC…#", so it stays
                        // visible as suspect in the injector's data.
                        this.code = "#" + this.code + "#";
                    }
                    injector.setDensoCode(result_col, this.code);

                    sendCommand("exit", 1000);

                    boolean isFound = true;
                    TestPlan toRemove = null;
                    while (isFound) {
                        isFound = false;
                        for (TestPlan testPlan : data) {
                            if (testPlan.getName().equals("QR")) {
                                toRemove = testPlan;
                                isFound = true;
                                break;
                            }
                        }
                        data.remove(toRemove);
                    }

                    data.add(0, new TestPlan(-1L, injector.getID(), 0, "QR", null, null, 1, false, null, null, null, null, null, null, null));
                }
            }

            result = true;
        } catch (Exception e) {
            log.error("", e);
        } finally {
            // Возвращаем DensoCodeType
            if (oldCode) {
                injector.setDensoCodeType(4);
            }
            stopThreads();
        }
        return result;
    }

    /**
     * Set by sendCommand on each write and by the workers on each received chunk; volatile so
     * sendCommand's thread sees the workers' updates.
     */
    private volatile long lastActivity = System.currentTimeMillis();
    /**
     * Static, so every DensoCoder instance shares it; all reads and writes synchronize on the
     * buffer itself.
     */
    private static final StringBuilder responseBuffer = new StringBuilder();

    /**
     * The port is closed first; join returns only once each worker has left its loop through
     * InterruptedException, and returns at once for a thread that was never started.
     */
    private void stopThreads() {
        try {
            port.close();
            outThread.interrupt();
            outThread.join();
            inThread.interrupt();
            inThread.join();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves chunks from one queue into responseBuffer, and for the outgoing queue also writes them
     * to the port.
     */
    final class PortWorker implements Runnable {

        private final BlockingQueue<int[]> queue;
        private final String label;
        private final boolean isOutgoing;
        private final StringBuilder lineBuffer = new StringBuilder();

        public PortWorker(BlockingQueue<int[]> queue, String label, boolean isOutgoing) {
            this.queue = queue;
            this.label = label;
            this.isOutgoing = isOutgoing;
        }

        @Override
        @SuppressWarnings("SleepWhileInLoop")
        public final void run() {
            while (true) {
                try {
                    Object data;
                    // The 10 ms poll is where an interrupt from stopThreads lands, ending the
                    // loop; a pending interrupt flag also ends it on the next poll.
                    if ((data = queue.poll(10, TimeUnit.MILLISECONDS)) != null) {
                        lastActivity = System.currentTimeMillis();
                        int[] chars = (int[]) data;

                        if (isOutgoing) {
                            try {
                                if (port != null) {
                                    // A failed write is logged but the chunk is still appended to
                                    // responseBuffer below.
                                    port.write(chars);
                                }
                            } catch (Exception e) {
                                log.error("{}", e.getLocalizedMessage());
                            }
                        }
                        // Each int becomes one char, and the chunk is appended while holding the
                        // buffer's lock so sendCommand never reads half a chunk.
                        synchronized (responseBuffer) {
                            log.info("{}", label);
                            lineBuffer.setLength(0);
                            for (int c : chars) {
                                lineBuffer.append((char) c);
                            }
                            log.info("{}", lineBuffer.toString());
                            responseBuffer.append(lineBuffer.toString());
                        }
                    }
                } catch (InterruptedException ex) {
                    log.warn("Exit: {}", Thread.currentThread().getName());
                    return;
                }
                if (port != null && !port.isOpen()) {
                    continue;
                }
            }
        }
    }

    /**
     * Writes the command straight to the port, not through outQueue. It sleeps at least
     * timeToWait, then keeps sleeping until some reply has arrived or 2000 ms pass with no traffic
     * since the write. It returns the whole buffer, so callers compare the full reply.
     */
    private String sendCommand(String command, int timeToWait) {
        try {
            synchronized (responseBuffer) {
                responseBuffer.setLength(0);
            }
            // Each UTF-16 char of the command becomes one int, the form Port.write takes.
            int[] chars = new int[command.toCharArray().length];
            for (int i = 0; i < chars.length; i++) {
                chars[i] = command.toCharArray()[i];
            }
            port.write(chars);
            lastActivity = System.currentTimeMillis();

            long now;
            int len;
            // Ждём ответа, пока обмен с портом не затих более чем на 2 секунды
            do {
                Thread.sleep(timeToWait);
                now = System.currentTimeMillis();
                synchronized (responseBuffer) {
                    len = responseBuffer.length();
                }
            } while (!(len != 0 || lastActivity + 2000 <= now));
            log.debug("len waitBuffer: {}", len);
        } catch (Exception e) {
            log.error("", e);
        }

        synchronized (responseBuffer) {
            return responseBuffer.toString();
        }
    }

    /**
     * Fits result = a1 * duration + b1 by least squares and returns the duration at which the
     * fitted result equals k. For example, {100: 10, 200: 20} gives means of 150 and 15, Exy =
     * 500, ExEx = 5000, a1 = 0.1 and b1 = 0, so k = 12 returns 120. One point returns its
     * duration, no points return 180, and a flat fit returns the mean duration.
     */
    private static double solveCalibration(double k, TreeMap<Double, Double> data) {
        if (data.size() == 1) {
            return data.firstKey();
        } else {
            if (data.isEmpty()) {
                return 180;
            }

            // The fit runs on a clone, so the caller's map is left unchanged.
            TreeMap<Double, Double> local = (TreeMap<Double, Double>) data.clone();
            double[] A = new double[local.size()];
            double[] B = new double[local.size()];
            double AV = 0, BV = 0, Exy = 0, ExEx = 0;
            int avcnt = 0;

            for (Map.Entry<Double, Double> r : local.entrySet()) {
                A[avcnt] = r.getKey();
                B[avcnt] = r.getValue();
                AV += A[avcnt];
                BV += B[avcnt];
                avcnt++;
            }

            AV = AV / avcnt;
            BV = BV / avcnt;

            for (int i = 0; i < avcnt; i++) {
                Exy += (B[i] - BV) * (A[i] - AV);
                ExEx += (A[i] - AV) * (A[i] - AV);
            }

            if (Exy == 0) {
                return AV;
            }

            double a1 = Exy / ExEx;
            double b1 = BV - (a1 * AV);

            return (k - b1) / a1;
        }
    }

    /**
     * Swaps keys and values, so it fits duration as a function of result and returns the result at
     * which the fitted duration equals k. For example, {100: 10, 200: 20} becomes {10: 100, 20:
     * 200}, giving a1 = 10 and b1 = 0, so k = 120 returns 12. Equal results collapse into one
     * entry when swapped.
     */
    private static double solveCalibrationAlt(double k, TreeMap<Double, Double> vdata) {
        if (vdata.size() == 1) {
            throw new UnsupportedOperationException("Not supported yet.");
        } else {
            if (vdata.isEmpty()) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
            TreeMap<Double, Double> data = new TreeMap<>();
            for (Map.Entry<Double, Double> entry : vdata.entrySet()) {
                data.put(entry.getValue(), entry.getKey());
            }
            double[] A = new double[data.size()];
            double[] B = new double[data.size()];
            double AV = 0, BV = 0, Exy = 0, ExEx = 0;
            int avcnt = 0;

            for (Map.Entry<Double, Double> r : data.entrySet()) {
                A[avcnt] = r.getKey();
                B[avcnt] = r.getValue();
                AV += A[avcnt];
                BV += B[avcnt];
                avcnt++;
            }

            AV = AV / avcnt;
            BV = BV / avcnt;

            for (int i = 0; i < avcnt; i++) {
                Exy += (B[i] - BV) * (A[i] - AV);
                ExEx += (A[i] - AV) * (A[i] - AV);
            }

            double a1 = Exy / ExEx;
            double b1 = BV - (a1 * AV);

            return (k - b1) / a1;
        }
    }

    /**
     * Holds the last code produced; writeCode sets it to null on entry, so it stays null if that
     * call fails.
     */
    private String code = "";

    /**
     * Only plans with a check point are examined. A missing or zero filling fails the check, and so
     * does a missing or zero result in a selected column.
     */
    private boolean hasRequiredData() {
        for (TestPlan test : data) {
            if (test.getDensoCheckPoint() == null || test.getDensoCheckPoint().isEmpty()) {
                continue;
            }
            if (test.getFilling() == null || test.getFilling() == 0) {
                return false;
            }
            // Checks each plan's result in every selected column, counting columns from 1.
            for (int i = 0; i < selectedFlags.length; i++) {
                if (selectedFlags[i]) {
                    if (test.getResult(i + 1) == null || test.getResult(i + 1).doubleValue() == (double) 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Plain holder for one check point; matching uses pressure together with pulse, or pressure
     * together with name, by equals on the boxed values.
     */
    static final class DensoPoint {

        String pointName = "";
        Integer pressure = 0;
        Integer pulse = 0;
        Double filling = Double.valueOf(0.0d);
        Double variation = Double.valueOf(0.0d);

        public DensoPoint() {
        }

        public DensoPoint(String pointName, Integer pressure, Integer pulse) {
            this.pointName = pointName;
            this.pressure = pressure;
            this.pulse = pulse;
            this.filling = Double.valueOf(0.0d);
            this.variation = Double.valueOf(0.0d);
        }

        public DensoPoint(String pointName, Integer pressure, Integer pulse, Double filling, Double variation) {
            this.pointName = pointName;
            this.pressure = pressure;
            this.pulse = pulse;
            this.filling = filling;
            this.variation = variation;
        }

        @Override
        public final String toString() {
            return "DensoPoint{" + "pointName=" + pointName + ", pressure=" + pressure + ", pulse=" + pulse + ", filling=" + filling + ", variation=" + variation + '}';
        }

    }

    /**
     * Brings the check points in the static plan list to a standard form in three steps. It pads
     * single-digit names and fills in defaults, gives every plan that shares a pressure and pulse
     * the same name, and then, when a saved target file exists for the first plan's link, copies
     * pulse, filling and variation from it. Plans the file does not list lose their check point.
     */
    public static void normalizeTestPlans() {
        LinkedList<DensoPoint> testPoints = new LinkedList<>();

        //Исправляем номера точек на двухсимвольные
        for (TestPlan testPlan : data) {
            if (testPlan.getDensoCheckPoint() == null || testPlan.getDensoCheckPoint().isEmpty()) {
                continue;
            }

            if (testPlan.getDensoCheckPoint().equalsIgnoreCase("P1")) {
                testPlan.setDensoCheckPoint("P01");
            }
            if (testPlan.getDensoCheckPoint().equalsIgnoreCase("P2")) {
                testPlan.setDensoCheckPoint("P02");
            }
            if (testPlan.getDensoCheckPoint().equalsIgnoreCase("P3")) {
                testPlan.setDensoCheckPoint("P03");
            }
            if (testPlan.getDensoCheckPoint().equalsIgnoreCase("P4")) {
                testPlan.setDensoCheckPoint("P04");
            }
            if (testPlan.getDensoCheckPoint().equalsIgnoreCase("P5")) {
                testPlan.setDensoCheckPoint("P05");
            }
            if (testPlan.getDensoCheckPoint().equalsIgnoreCase("P6")) {
                testPlan.setDensoCheckPoint("P06");
            }
            if (testPlan.getDensoCheckPoint().equalsIgnoreCase("P7")) {
                testPlan.setDensoCheckPoint("P07");
            }
            if (testPlan.getDensoCheckPoint().equalsIgnoreCase("P8")) {
                testPlan.setDensoCheckPoint("P08");
            }
            if (testPlan.getDensoCheckPoint().equalsIgnoreCase("P9")) {
                testPlan.setDensoCheckPoint("P09");
            }
            // A pulse time of 0 defaults to the plan's duration, and a maximum correction of 0
            // defaults to 120, before the points are grouped.
            if (testPlan.getDensoPulseTime() == 0) {
                testPlan.setDensoPulseTime(testPlan.getDuration());
            }
            if (testPlan.getDensoMaxCorrection() == 0) {
                testPlan.setDensoMaxCorrection(120D);
            }
        }
        boolean existsInTable = false;
        //Собираем уникальные точки по давлению и длительности импульса
        for (TestPlan testPlan : data) {
            if (testPlan.getDensoCheckPoint() == null || testPlan.getDensoCheckPoint().isEmpty()) {
                continue;
            }

            // Each distinct (pressure, pulse) pair is kept once, under the name of the first plan
            // that has it.
            existsInTable = true;
            for (DensoPoint testPoint : testPoints) {
                if (testPoint.pressure.equals(testPlan.getPressure()) && testPoint.pulse.equals(testPlan.getDensoPulseTime())) {
                    existsInTable = false;
                    break;
                }
            }
            if (existsInTable) {
                testPoints.add(new DensoPoint(testPlan.getDensoCheckPoint(), testPlan.getPressure(), testPlan.getDensoPulseTime()));
            }
        }

        // Sorts by pressure and then by pulse, both ascending.
        Collections.sort(testPoints, new Comparator() {
            @Override
            public int compare(Object t, Object t1) {
                DensoPoint a = (DensoPoint) t;
                DensoPoint b = (DensoPoint) t1;
                return a.pressure.equals(b.pressure) ? a.pulse.intValue() - b.pulse.intValue() : a.pressure.intValue() - b.pressure.intValue();
            }
        });

        //Переименовываем существующие табличные данные
        for (int i = 0; i < testPoints.size(); i++) {
            DensoPoint point = testPoints.get(i);
            for (TestPlan testPlan : data) {
                if (testPlan.getDensoCheckPoint() == null || testPlan.getDensoCheckPoint().isEmpty()) {
                    continue;
                }
                if (point.pressure.equals(testPlan.getPressure()) && point.pulse.equals(testPlan.getDensoPulseTime())) {
                    testPlan.setDensoCheckPoint(point.pointName);
                    if (PumpController.useDensoPointNames) {
                        testPlan.setName(point.pointName);
                    }
                }
            }
        }

        //Если имеется сохранённый файл таргета, тогда берём значения наполнения и вариации из него
        String densoLink = data.get(0).getDensoLink();
        // Only the first plan's link is checked, and the file is loaded only when a nonempty path
        // is saved for it.
        if (densoLink != null
                && !densoLink.isEmpty()
                && Database.getSetting("LAST_TARGET_DENSO_" + densoLink) != null
                && !Database.getSetting("LAST_TARGET_DENSO_" + densoLink).isEmpty()) {

            File file = new File("./data/densoTarget/" + Database.getSetting("LAST_TARGET_DENSO_" + densoLink));
            if (file.exists() && file.isFile()) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
                    // Создаём и заполняем список табличных данных со строк файла
                    testPoints.clear();
                    String tmp = in.readLine();
                    while (tmp != null) {
                        // This String[] data shadows the static plan list only inside this loop
                        // body; the loop further down uses the plan list again.
                        String[] data = tmp.split("\t");
                        // Only lines with at least five tab-separated fields and a first field
                        // starting with "P" are used: name, pressure, pulse, filling and
                        // variation, the layout writeCode produces.
                        if (data.length >= 5 && data[0].startsWith("P")) { // Если строка содержит данные
                            String pointName = data[0];
                            int pressureValue = Integer.parseInt(data[1]);
                            int pulseValue = Integer.parseInt(data[2]);
                            double filith = Double.parseDouble(data[3]);
                            double variation = Double.parseDouble(data[4]);
                            testPoints.add(new DensoPoint(pointName, pressureValue, pulseValue, filith, variation));

                        }
                        tmp = in.readLine();
                    }

                    Collections.sort(testPoints, new Comparator() {
                        @Override
                        public int compare(Object t, Object t1) {
                            DensoPoint a = (DensoPoint) t;
                            DensoPoint b = (DensoPoint) t1;
                            return a.pressure.equals(b.pressure) ? a.pulse.intValue() - b.pulse.intValue() : a.pressure.intValue() - b.pressure.intValue();
                        }
                    });

                    for (int i = 0; i < testPoints.size(); i++) {
                        testPoints.get(i);
                    }
                    for (TestPlan test : data) {
                        if (test.getDensoCheckPoint() == null || test.getDensoCheckPoint().isEmpty()) {
                            continue;
                        }
                        existsInTable = true;
                        for (DensoPoint densoPoint : testPoints) {
                            // A file point matches a plan by pressure and name, not by pulse,
                            // because the pulse itself is taken from the file.
                            if (densoPoint.pressure.equals(test.getPressure()) && densoPoint.pointName.equals(test.getDensoCheckPoint())) {
                                existsInTable = false;
                                // The plan's duration is changed only when
                                // TestPlan.isExistsResult() returns false; the pulse, filling and
                                // variation are always copied.
                                if (!TestPlan.isExistsResult()) {
                                    test.setDuration(densoPoint.pulse.intValue());
                                }
                                test.setDensoPulseTime(densoPoint.pulse);

                                test.setFilling(densoPoint.filling);
                                test.setVariation(densoPoint.variation);
                                break;
                            }
                        }
                        // A check-point plan that no file line matches has its check point set to
                        // null, so hasRequiredData and the per-point loops skip it from then on.
                        if (existsInTable) {
                            System.err.println("Empty denso point!!!");
                            System.err.println(test.toString());
                            test.setDensoCheckPoint(null);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
