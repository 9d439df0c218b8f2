/*
 * Drives an injector coding device over a serial or TCP port by sending text commands and
 * collecting the text replies. It also hands the matched injector, a key and four coefficient
 * tables to TargetCreator or CodeGenerator, which build a target file or a new code. The
 * constructor opens the port and starts two QueuePrinter threads. Both threads append what they
 * take from their queue to the shared receiveBuffer and refresh lastReceiveTime, and sendAndWait
 * clears and polls that buffer to collect a reply. Nearly all state is static, so every instance
 * shares one port, one buffer and one set of tables, and those must be set before saveTestData or
 * sendCommand runs.
 */
package talsaTo;

import coding.TestDataCalc;

import jaldeRex.ArrayMath;
import jaldeRex.InjectorC2I;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import port.Port;
import port.PortList;
import port.TcpPort;

import app.injection.Injector;

public class DelphiCodeC2i {

    private static final Logger logger = LoggerFactory.getLogger(DelphiCodeC2i.class);

    /**
     * Shared by both printer threads and the static send methods; it stays null until a
     * constructor runs, and each construction replaces it.
     */
    public static Port port = null;

    /**
     * inQueue is handed to the port's constructor and drained by the incoming printer; outQueue is
     * drained by the outgoing printer, which writes each item to the port.
     */
    private static BlockingQueue<int[]> inQueue = new LinkedBlockingQueue<>();
    private static BlockingQueue<int[]> outQueue = new LinkedBlockingQueue<>();

    private static Thread outThread;

    private static Thread inThread;
    private InjectorC2I injector;
    private final Injector uiInjector;
    /**
     * Copied into TargetCreator.code or CodeGenerator.code before each build.
     */
    public static String key;

    /**
     * The map is stored by reference, so later changes to the caller's map are seen by the next
     * build.
     */
    public static void setCoeffTable1(TreeMap<Double, Double> _coeffTable1) {
        coeffTable1 = _coeffTable1;
    }

    public static void setCoeffTable2(TreeMap<Double, Double> _coeffTable2) {
        coeffTable2 = _coeffTable2;
    }

    public static void setCoeffTable3(TreeMap<Double, Double> _coeffTable3) {
        coeffTable3 = _coeffTable3;
    }

    public static void setCoeffTable4(TreeMap<Double, Double> _coeffTable4) {
        coeffTable4 = _coeffTable4;
    }

    /**
     * Set directly by callers, as main does; saveTestData copies it into TargetCreator.tag and
     * uppercases it for the file name, so it must be non-null by then.
     */
    public String familyRef;

    private static TreeMap<Double, Double> coeffTable1;

    private static TreeMap<Double, Double> coeffTable2;

    private static TreeMap<Double, Double> coeffTable3;

    private static TreeMap<Double, Double> coeffTable4;

    /**
     * Holds the path of the most recent file that saveTestData started to write; it stays empty
     * until then, and main passes it to sendCommand.
     */
    private static String lastFilePath = "";

    private static String portName;

    public DelphiCodeC2i(String _portName, String familyRef, final Injector uiInjector) {
        this.uiInjector = uiInjector;
        this.portName = _portName;
        // Takes the first injector whose family reference matches, ignoring case; if none matches,
        // injector stays null and TargetCreator.target keeps its old value.
        for (InjectorC2I i : ArrayMath.injectors) {
            if (i.getP_FAM_REF().equalsIgnoreCase(familyRef)) {
                injector = i;
                break;
            }
        }
        if(injector != null){
            TargetCreator.target = familyRef;
        }
        try {
            // Only the outgoing printer echoes items to the port; both log their items and append
            // them to receiveBuffer.
            outThread = new Thread(new QueuePrinter(outQueue, "Отправлено:", true), "OutComing") ;
            inThread = new Thread(new QueuePrinter(inQueue, "Принято:      ", false), "InComing");
            // A name containing ":" is taken as a TCP address; anything else opens a serial port,
            // which needs clearInput() before use.
            if (portName.contains(":")) {
                port = new TcpPort(portName, inQueue);
                if (port.open()) {
                    outThread.start();
                    inThread.start();
                } else {
                    JOptionPane.showMessageDialog(null, "Неудалось открыть порт устройства кодирования!", "Ошибка создания кода:",
                            JOptionPane.ERROR_MESSAGE);
                }
            } else {
                port = new PortList(portName, inQueue);
                if (port.open()) {
                    ((PortList)port).clearInput();
                    outThread.start();
                    inThread.start();
                } else {
                    JOptionPane.showMessageDialog(null, "Неудалось открыть порт устройства кодирования!", "Ошибка создания кода:",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
            // Sends exit with a 1000 ms wait step; the reply is ignored.
            this.sendAndWait("exit", 1000);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final public void saveTestData() {
        try {
            // These static fields are set even when the port is closed and no target is built.
            TargetCreator.injector = injector;
            TargetCreator.code = key;
            TargetCreator.tag = familyRef;
            TargetCreator.curve0 = coeffTable1;
            TargetCreator.curve1 = coeffTable2;
            TargetCreator.curve2 = coeffTable3;
            TargetCreator.curve3 = coeffTable4;
            // The exit/version/JaldeRex exchange runs before every target build; replies are not
            // checked.
            if (port.isOpen()) {
                this.sendAndWait("exit", 100);
                this.sendAndWait("version", 100).endsWith("\r\n");
                this.sendAndWait("JaldeRex", 100);
                TargetCreator.createTarget();

                Date date = new Date();
                // mkdirs on the parent of a placeholder path creates ./data/delphiTarget if it is
                // missing.
                new File("./data/delphiTarget/tmp.txt").getParentFile().mkdirs();
                // Example: target F01, code K and tag 101z give the prefix F01_K_101Z.
                String prefix = TargetCreator.target + "_" + TargetCreator.code + "_" + TargetCreator.tag.toUpperCase();
                // Backslashes and slashes become underscores, so a prefix F01_K_10/2 gives the
                // name F01_K_10_2 plus the timestamp. The timestamp stops at minutes, so two saves
                // with the same prefix in one minute write to the same file.
                String src = "./data/delphiTarget/" + prefix.replaceAll("\\\\", "_").replaceAll("/", "_") + "-" + new SimpleDateFormat("yyyyMMdd-HHmm").format(date) + ".txt";
                lastFilePath = src;
                try (FileWriter writer = new FileWriter(src)) {
                // Requires a matched injector with at least four family pressures, each present in
                // calcsByPressure; otherwise the exception is printed and the incomplete file is
                // deleted. Each line holds pressure, pulse, result and response time, separated
                // by tabs.
                for(TestDataCalc dc: TargetCreator.calcsByPressure.get(injector.getP_FAM_PRESSURE()[0])){
                    writer.write(injector.getP_FAM_PRESSURE()[0]+"\t"+dc.getPulse()+"\t"+dc.getResult()+"\t"+dc.getResponseTime()+"\n");
                }
                for(TestDataCalc dc: TargetCreator.calcsByPressure.get(injector.getP_FAM_PRESSURE()[1])){
                    writer.write(injector.getP_FAM_PRESSURE()[1]+"\t"+dc.getPulse()+"\t"+dc.getResult()+"\t"+dc.getResponseTime()+"\n");
                }
                for(TestDataCalc dc: TargetCreator.calcsByPressure.get(injector.getP_FAM_PRESSURE()[2])){
                    writer.write(injector.getP_FAM_PRESSURE()[2]+"\t"+dc.getPulse()+"\t"+dc.getResult()+"\t"+dc.getResponseTime()+"\n");
                }
                for(TestDataCalc dc: TargetCreator.calcsByPressure.get(injector.getP_FAM_PRESSURE()[3])){
                    writer.write(injector.getP_FAM_PRESSURE()[3]+"\t"+dc.getPulse()+"\t"+dc.getResult()+"\t"+dc.getResponseTime()+"\n");
                }
                writer.flush();
                } catch (Exception e) {
                    new File(src).delete();
                    throw e;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the CodeGenerator.code that this call produced, or null when the port is closed or
     * an exception was caught.
     */
    final public String sendCommand(String pathFile) {
        String result = null;
        try {
            if (port.isOpen()) {
                this.sendAndWait("exit", 100);
                this.sendAndWait("version", 100).endsWith("\r\n");
                this.sendAndWait("JaldeRex", 100);
                // CodeGenerator.code is preloaded with key, so if createCode leaves it unchanged,
                // the returned result equals key.
                CodeGenerator.injector = injector;
                CodeGenerator.code = key;
                CodeGenerator.curve0=coeffTable1;
                CodeGenerator.curve1=coeffTable2;
                CodeGenerator.curve2=coeffTable3;
                CodeGenerator.curve3=coeffTable4;
                CodeGenerator.createCode(pathFile, uiInjector);
                result = CodeGenerator.code;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Volatile because the printer threads write it while a caller of sendAndWait reads it.
     */
    private static volatile long lastReceiveTime = System.currentTimeMillis();
    /**
     * Also serves as the lock that keeps clearing, appending and reading the buffer from
     * interleaving.
     */
    private static final StringBuilder receiveBuffer = new StringBuilder();

    /**
     * Closes the port first, then interrupts and joins each thread. Each printer leaves its loop
     * when poll throws InterruptedException. If no constructor has run, the null port throws, and
     * the exception is printed.
     */
    public static void shutdown() {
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

    final static class QueuePrinter implements Runnable {

        private final BlockingQueue<int[]> queue;
        private final String label;
        private final boolean echoToPort;
        private final StringBuilder line = new StringBuilder();

        public QueuePrinter(BlockingQueue<int[]> _queue, String _label, boolean _echoToPort) {
            queue = _queue;
            label = _label;
            echoToPort = _echoToPort;
        }

        @Override
        public final void run() {
            while (true) {
                try {
                    // The 10 ms poll lets the loop wake regularly, so an interrupt is seen
                    // promptly.
                    Object o = queue.poll(10L, TimeUnit.MILLISECONDS);
                    if (o != null) {
                        // Any item on either queue counts as activity for the 2000 ms window in
                        // sendAndWait, including items being sent.
                        lastReceiveTime = System.currentTimeMillis();
                        int[] bb = (int[]) o;
                        if(echoToPort){
                            try{
                                // A failed write is only logged; the item is still logged and
                                // appended below.
                                if(port != null)
                                    port.write(bb);
                            }catch(Exception e){
                                logger.error("{}", e.getLocalizedMessage());
                            }
                        }
                        synchronized (receiveBuffer) {
                            logger.info("{}", label);
                            line.setLength(0);
                            for (int i : bb) {
                                // Each int becomes one char, so the values 79 and 75 append "OK".
                                line.append((char) i);
                            }
                            logger.info("{}", line.toString());
                            receiveBuffer.append(line.toString());
                        }
                    }
                } catch (InterruptedException e) {
                    logger.warn("Exit: {}", Thread.currentThread().getName());
                    break;
                }
                // the port state is queried here but not acted upon
                if (port != null && !port.isOpen()) {
                }
            }
        }
    }

    public static String send(String command) {
        // Uses a 50 ms wait step.
        return sendAndWait(command, 50);
    }

    public static String sendAndWait(String command, int wait) {
        try {
            synchronized (receiveBuffer) {
                // Clearing before the write means the result holds only data queued after this
                // point.
                receiveBuffer.setLength(0);
            }
            char[] cc = command.toCharArray();
            int[] bb = new int[cc.length];
            // Each char is sent as its int code; for example, "exit" becomes 101, 120, 105, 116.
            for (int i = 0; i < bb.length; i++) {
                bb[i] = cc[i];
            }
            port.write(bb);
            // Restarts the 2000 ms window at the moment of the write.
            lastReceiveTime = System.currentTimeMillis();
            long n = 0;
            // Always sleeps at least one wait step. It then repeats until something has arrived or
            // 2000 ms have passed since the last queue activity, the write included. Example:
            // wait=100 with no reply gives up after about 2000 ms with an empty result. A reply
            // still arriving may be returned only in part.
            do{
                Thread.sleep(wait);
                n = System.currentTimeMillis();
            }while(bufferLength() == 0 && lastReceiveTime + 2000 > n);
            logger.debug("len waitBuffer: {}", bufferLength());
        } catch (Exception e) {
            logger.error("", e);
        }
        // Returns whatever the buffer holds, even after a caught exception, which may be an empty
        // string.
        synchronized (receiveBuffer) {
            return receiveBuffer.toString();
        }
    }

    private static int bufferLength() {
        synchronized (receiveBuffer) {
            return receiveBuffer.length();
        }
    }

    /**
     * Returns the live shared builder, not a snapshot, so its content keeps changing as the
     * printer threads append; main polls it this way.
     */
    public static StringBuilder getReceiveBuffer() {
        return receiveBuffer;
    }

    /**
     * Opens COM12 for family F01 without a UI injector and saves test data for one set of tables
     * and a key. It then raises the 400.0 entries of tables 3 and 4 from 2.0 to 3.0 and asks for a
     * new code based on the saved file. Finally it loads the old code and then the new one, reads
     * the coefficients after each, and prints both results.
     */
    public static void main(String[] args) throws InterruptedException {
        // The constructor parameter F01 selects the injector; familyRef is assigned separately
        // further down.
        DelphiCodeC2i c2i = new DelphiCodeC2i("COM12", "F01", null);

        // установка таблиц для данной форсунки
        coeffTable1 = new TreeMap<Double, Double>() {
            {
                put(200.0, 0.1);
                put(400.0, 2.0);
                put(1500.0, 50.0);
            }
        };

        coeffTable2 = new TreeMap<Double, Double>() {
            {
                put(200.0, 0.1);
                put(400.0, 2.0);
                put(1500.0, 50.0);
            }
        };

        coeffTable3 = new TreeMap<Double, Double>() {
            {
                put(200.0, 0.1);
                put(400.0, 2.0);
                put(1500.0, 50.0);
            }
        };

        coeffTable4 = new TreeMap<Double, Double>() {
            {
                put(200.0, 0.1);
                put(400.0, 2.0);
                put(1500.0, 50.0);
            }
        };
        key = "903634D82590EB68";
        c2i.familyRef = "101Z";
        c2i.saveTestData();

        // установка таблиц для данной форсунки
        coeffTable1 = new TreeMap<Double, Double>() {
            {
                put(200.0, 0.1);
                put(400.0, 2.0);
                put(1500.0, 50.0);
            }
        };

        coeffTable2 = new TreeMap<Double, Double>() {
            {
                put(200.0, 0.1);
                put(400.0, 2.0);
                put(1500.0, 50.0);
            }
        };

        coeffTable3 = new TreeMap<Double, Double>() {
            {
                put(200.0, 0.1);
                put(400.0, 3.0);
                put(1500.0, 50.0);
            }
        };

        coeffTable4 = new TreeMap<Double, Double>() {
            {
                put(200.0, 0.1);
                put(400.0, 3.0);
                put(1500.0, 50.0);
            }
        };

        // Captured before sendCommand so the old code can be compared with the returned one.
        final String oldCode = key;
        String newCode = c2i.sendCommand(lastFilePath);

        System.out.println("OLD CODE : "+oldCode);
        sendAndWait("SET_CODE: "+oldCode, 500);

        // The first deadline is set before the 20 s sleep, which leaves about 40 s of polling; the
        // second deadline, below, is set after its sleep and allows the full 60 s.
        final String[] sCoeffs = {sendAndWait("GET_COEFFS", 100)};
        long timeOut = System.currentTimeMillis() + 60_000;
        Thread.sleep(20000);
        // Busy-polls the buffer until the reply ends with CRLF or the deadline passes.
        while (!sCoeffs[0].endsWith("\r\n") && timeOut > System.currentTimeMillis()) {
            sCoeffs[0] = getReceiveBuffer().toString();
        }
        final String oldCoeffs = sCoeffs[0];

        System.out.println(sCoeffs[0]);

        System.out.println("NEW CODE : "+newCode);
        sendAndWait("SET_CODE: "+newCode, 500);

        sCoeffs[0] = sendAndWait("GET_COEFFS", 100);
        Thread.sleep(20000);
        timeOut = System.currentTimeMillis() + 60_000;
        while (!sCoeffs[0].endsWith("\r\n") && timeOut > System.currentTimeMillis()) {
            sCoeffs[0] = getReceiveBuffer().toString();
        }

        System.out.println(sCoeffs[0]);

        // Stops the threads and closes the port before the summary; both coefficient replies are
        // already held in local strings.
        shutdown();

        System.out.println("OLD_CODE: "+oldCode+" "+oldCoeffs);
        System.out.println("NEW_CODE: "+newCode+" "+sCoeffs[0]);
        // Exits the JVM explicitly once the summary is printed.
        System.exit(0);
    }
}
