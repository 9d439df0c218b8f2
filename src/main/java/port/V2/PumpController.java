/*
 * Each stand operation becomes one request through exchange, which holds lock, reopens the port
 * through connect when needed, writes the command and scans the shared queue for the matching COM
 * reply line. The values of that reply are parsed into the public volatile fields. Polling spans
 * two threads: the Swing pollTimer fires poll, which hands refresh to the single poller thread
 * only when the previous poll has finished, and a fixed-delay task on that same thread starts the
 * timer again whenever busy is clear. init must run before polling can start; close shuts down the
 * poller and the port, and a later init creates both again.
 */
package port.V2;

import java.io.IOException;
import java.util.Queue;
import java.util.ResourceBundle;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.db.Database;
import port.Port;
import port.PortList;
import port.TcpPort;

/**
 * The test stand controller. It speaks ASCII over the port named by the setting LAST_PORT
 * ("host:port" is a TcpPort, any other name a serial PortList): request CMD.nnn[=a;b...]\n, reply
 * COM.nnn[=v1;v2...]\n. One exchange runs at a time. Callers never get exceptions: a request that
 * is not answered returns false and sets errorText.
 *
 * The poll timer refreshes status, pressure, levels and temperature while nobody holds the stand.
 * A worker or dialog raises busy (setBusy(true) or the field itself), waits until pollTimer is no
 * longer running, talks to the stand, then clears busy; the timer then runs again.
 */
public class PumpController {

    private static final Logger log = LoggerFactory.getLogger(PumpController.class);

    // The command numbers. 100, 151, 161, 511, 544-547, 549, 550, 561, 571 and 715 are those the
    // callers send as they are.
    static final String PING = "100";
    static final String READ_CODE = "110";
    static final String READ_TEMPERATURE_LIMITS = "150";    // =min;max
    static final String SET_TEMPERATURE_LIMITS = "151";     // =min;max
    static final String READ_PRESSURE_SENSOR = "160";       // =producer;pressure (1 BOSCH, 2 DELPHI, 3 DENSO, 4 other)
    static final String SET_PRESSURE_SENSOR = "161";        // =producer;pressure
    static final String READ_STATUS = "200";                // =status bits;error code
    static final String READ_LEVELS = "210";                // =inlet;outlet;inlet cycles left;outlet cycles left
    static final String READ_PRESSURE = "220";              // =pressure A;pressure B;speed;amperage
    static final String READ_TEMPERATURE = "230";           // =tank temperature
    static final String READ_RESPONSE_TIME = "240";         // =response time;close power
    static final String READ_BIP = "250";                   // =bip
    static final String READ_PROGRESS = "260";              // =remaining steps
    static final String RESET_STATE = "300";
    static final String CLEAR_ALARMS = "301";
    static final String SET_PRESSURE = "310";               // =bar
    static final String START_MOTOR = "320";
    static final String STOP_MOTOR = "321";
    static final String START_PUMP = "322";
    static final String STOP_PUMP = "323";
    static final String STOP_ALL = "330";
    static final String CLOSE_VALVES = "331";
    static final String RESET_TEST = "332";
    static final String RELEASE = "333";
    static final String GENERAL_SETTINGS = "400";           // =open type;channel
    static final String PREPARE_MEASUREMENT = "401";
    static final String BACKPRESSURE_VALVE = "402";         // =1 on, =0 off
    static final String VACUUM_VALVE = "403";               // =1 on, =0 off
    static final String DRAIN = "404";
    static final String START_COUNTING = "405";
    static final String SET_SCALE = "406";                  // =percent
    static final String START_TEST = "410";                 // =mode;frequency;idle;cycles;duration us;power
    static final String STOP_INJECTION = "411";
    static final String FINISH_STEP = "412";
    static final String CLEAR_CHANNEL = "413";              // =channel
    static final String COMMIT_CHANNELS = "414";
    static final String WARM_UP = "415";                    // =value
    static final String START_PROGRAM = "420";
    static final String RELEASE_CONTROL = "421";
    static final String RESET_CONTROLLER = "500";
    static final String CHECK_MODE = "501";
    static final String PUMP_TYPE = "502";                  // =pump type id
    static final String WORK_MODE = "503";                  // =mode
    static final String SET_BOOSTER = "504";                // =value
    static final String ENABLE_BOOSTER = "505";
    static final String RELEASE_BOOSTER = "506";
    static final String ENGINE_SPEED = "507";               // =rpm
    static final String START_ENGINE = "508";               // =rotation
    static final String POWER_MODE = "509";                 // =1 (24 V) or 0 (12 V);value
    static final String READ_COUNTERS = "520";              // =samples;pump counter;rail counter
    static final String STOP_MEASURE = "521";
    static final String CLEAR_MEASURE = "522";
    static final String READ_OSC_DATA = "560";              // =500 samples
    static final String ACTUATOR_POWER = "700";             // =open type;power
    static final String ACTUATOR_LIMIT = "701";
    static final String ACTUATOR_IMPULSE = "702";
    static final String ACTUATOR_PRESSURE = "703";
    static final String ACTUATOR_TIMING = "704";            // =time;shift
    static final String READ_ACTUATOR = "710";              // =time;pulses
    static final String ACTUATOR_READY = "711";             // =1 ready
    /**
     * Milliseconds each typed request waits for its reply; sendCommand lets the caller choose its
     * own wait.
     */
    static final int TIMEOUT = 2000;
    /**
     * Indexed by producer code minus one; the last entry stands for any code outside 1..3.
     */
    private static final String[] PRODUCERS = {"BOSCH", "DELPHI", "DENSO", "----------"};

    /** Denso check points are named P01..Pnn (true) rather than P1..Pn. */
    public static volatile boolean useDensoPointNames;
    /** Meter units per ml (MEASURE_DIVISOR_INLET, _OUTLET, _ACTUATOR2). */
    public static volatile double inletScale = 148, outletScale = 130, actuatorScale = 850;

    /**
     * connect reads this on every exchange, so a changed name makes the next request close the old
     * port and open the new one.
     */
    public volatile String portName;
    /**
     * Checked by poll and by the restarter; a plain write here stops the timer at its next tick
     * rather than at once.
     */
    public volatile boolean busy;
    /**
     * A Swing timer, so poll runs on the event dispatch thread and passes the slow work to the
     * poller thread.
     */
    public final Timer pollTimer = new Timer(500, e -> poll());
    /** The poll requests still to be sent by refresh(). */
    public final Queue<String> pendingItems = new ConcurrentLinkedQueue<>();
    /** Controller code: char 3 is the number of positions, char 4 the line mode (FrParamController). */
    public volatile String code = "00010";
    public volatile int channelCount = 1;
    public volatile String sensorProducer = PRODUCERS[3];
    public volatile int sensorPressure;
    /**
     * Both stay 30 until readTemperatureLimits gets an answer.
     */
    public volatile int minTemperature = 30, maxTemperature = 30;
    public volatile double tankTemperature;
    public volatile double pressureA, pressureB;
    public volatile double inletLevel, outletLevel;
    public volatile int inletCyclesLeft, outletCyclesLeft;
    /** Bit 0: a test is running. */
    public volatile int status;
    public volatile int responseTime, powerClose, bip, remainingSteps;
    /**
     * Set by failed exchanges, failed connects and stand errors; only resetState, clearAlarms and
     * resetController set it back to "".
     */
    public volatile String errorText = "";
    public volatile int actuatorTime, actuatorPulses;
    public volatile long measureCount, pumpCounter, railCounter;
    /**
     * readOscData fills this in place; slots beyond a short reply keep what the previous read
     * left.
     */
    public final int[] oscBuffer = new int[500];
    public volatile double currentSpeed, currentPressure, currentAmperage;

    /**
     * Taken by connect, close, exchange and the poller set-up in init; holding it across a whole
     * exchange is what keeps exchanges one at a time.
     */
    private final Object lock = new Object();
    /**
     * Shared with whichever Port is open, whose reader thread offers each received block here.
     */
    private final BlockingQueue<int[]> queue = new LinkedBlockingQueue<>();
    /**
     * Holds reply text not yet split into lines; a line cut across two blocks waits here for its
     * newline.
     */
    private final StringBuilder received = new StringBuilder();
    private Port port;
    /**
     * The portName as given when the current port opened, compared untrimmed by connect.
     */
    private String openName;
    /**
     * True after a matching reply, false after any failure or new connection; isConnected reports
     * it.
     */
    private volatile boolean answered;
    private ScheduledExecutorService poller;
    /**
     * The Future of the poll under way, used by poll to avoid overlap and by stop to wait for it.
     */
    private volatile Future<?> polling;

    public PumpController() {
        readSettings();
    }

    /**
     * Called from the constructor, init and resetState, so a changed setting takes effect only at
     * those points.
     */
    private void readSettings() {
        portName = Database.getSetting("LAST_PORT");
        inletScale = setting("MEASURE_DIVISOR_INLET", 148);
        outletScale = setting("MEASURE_DIVISOR_OUTLET", 130);
        actuatorScale = setting("MEASURE_DIVISOR_ACTUATOR2", 850);
    }

    private static double setting(String name, double value) {
        try {
            // A parse failure or any other exception gives the default; a parsed value below 1
            // becomes 1, so "0" or "-5" give 1.0 and "abc" gives the default.
            return Math.max(Double.parseDouble(Database.getSetting(name)), 1.0);
        } catch (Exception e) {
            return value;
        }
    }

    /** Reads the settings, opens the port, reads the controller code and temperature limits, and starts polling. */
    public void init() {
        readSettings();
        // readCode and readTemperatureLimits run only when the port opened; their own results are
        // ignored here.
        if (connect()) {
            readCode();
            readTemperatureLimits();
        }
        synchronized (lock) {
            // Created once: a second init reuses it, and after close a new one is made.
            if (poller == null) {
                // Daemon thread, so polling does not keep the JVM alive.
                poller = Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread thread = new Thread(r, "PumpController poll");
                    thread.setDaemon(true);
                    return thread;
                });
                // Restarts the timer after busy was cleared by a plain field write.
                poller.scheduleWithFixedDelay(() -> {
                    // This task shares the poller's single thread with the poll tasks, so it never
                    // runs while a refresh is in progress.
                    if (!busy && !pollTimer.isRunning()) {
                        pollTimer.start();
                    }
                }, 500, 500, TimeUnit.MILLISECONDS);
            }
        }
        // With busy raised, the timer stays off until setBusy(false) or the restarter starts it.
        if (!busy) {
            pollTimer.start();
        }
    }

    /** Opens the port named by portName, closing one open under another name. */
    public boolean connect() {
        synchronized (lock) {
            String name = portName;
            // Same name and still open: the port is kept, which lets every exchange call connect
            // cheaply.
            if (port != null && name != null && name.equals(openName) && port.isOpen()) {
                return true;
            }
            if (port != null) {
                port.close();
                port = null;
            }
            // A new connection counts as unanswered until a reply matches.
            answered = false;
            if (name == null || name.trim().isEmpty()) {
                errorText = ResourceBundle.getBundle("locale").getString("ERROR_SELECT_PORT");
                return false;
            }
            // A colon anywhere means TCP: "stand:5000" gives a TcpPort, while "COM7" or
            // "/dev/ttyUSB0" gives a PortList.
            Port p = name.contains(":") ? new TcpPort(name.trim(), queue) : new PortList(name.trim(), queue);
            // On failure port stays null, so isOpen is false and the next exchange tries again.
            if (!p.open()) {
                errorText = ResourceBundle.getBundle("locale").getString("НЕТ ОТВЕТА ОТ СТЕНДА, ПРОВЕРТЕ ПОДКЛЮЧЕНИЕ!");
                return false;
            }
            // Drops anything the serial device had already sent, so it cannot be taken for a
            // reply.
            if (p instanceof PortList) {
                ((PortList) p).clearInput();
            }
            port = p;
            openName = name;
            return true;
        }
    }

    /** The port is open and the last request was answered. */
    public boolean isConnected() {
        Port p = port;
        // Unlike isOpen, this also needs the last exchange to have been answered.
        return answered && p != null && p.isOpen();
    }

    public boolean isOpen() {
        Port p = port;
        return p != null && p.isOpen();
    }

    /** Stops polling and closes the port. */
    public void close() {
        // close waits for the lock, so an exchange under way finishes first; shutdownNow then
        // interrupts the poll thread, whose next exchange returns null without reopening.
        synchronized (lock) {
            if (poller != null) {
                poller.shutdownNow();
                poller = null;
            }
            pollTimer.stop();
            if (port != null) {
                port.close();
                port = null;
            }
            answered = false;
        }
    }

    public boolean ping() {
        // Any reply to 100, with or without values, counts.
        return request(PING, null) != null;
    }

    public String buildCommand(String code, String args) {
        // For example buildCommand("310", "=150") gives "CMD.310=150\n"; args must bring their own
        // leading '='.
        return "CMD." + code + (args == null ? "" : args) + "\n";
    }

    /**
     * Takes a whole command as buildCommand makes it; the reply name is derived from it in
     * exchange.
     */
    public boolean sendCommand(String command, int timeoutMs) {
        return exchange(command, timeoutMs) != null;
    }

    private String[] request(String code, String args) {
        // Every typed command goes through here with the 2 s TIMEOUT.
        return exchange(buildCommand(code, args), TIMEOUT);
    }

    /** Sends one command and returns the values of its reply, or null (errorText set) when none came. */
    private String[] exchange(String command, int timeoutMs) {
        // For "CMD.310=150\n" the name ends at '=', giving reply "COM.310"; for "CMD.200\n" it
        // ends at the newline, giving "COM.200".
        int end = command.indexOf('=') > 0 ? command.indexOf('=') : command.indexOf('\n');
        String reply = "COM." + command.substring(4, end);
        synchronized (lock) {
            // A poll cut off by close() does not open the port again.
            if (Thread.currentThread().isInterrupted() || !connect()) {
                return null;
            }
            // Blocks and partial lines left over from an earlier request are dropped so they
            // cannot be matched to this one.
            queue.clear();
            received.setLength(0);
            try {
                // Each char becomes one int; Port keeps only its low 8 bits when sending, so
                // commands go out as plain ASCII bytes.
                int[] data = new int[command.length()];
                for (int i = 0; i < data.length; i++) {
                    data[i] = command.charAt(i);
                }
                port.write(data);
                long deadline = System.currentTimeMillis() + timeoutMs;
                while (true) {
                    // Complete lines are examined before waiting for more; lines for other
                    // commands, such as a late reply to an earlier request, are discarded.
                    for (int nl = received.indexOf("\n"); nl >= 0; nl = received.indexOf("\n")) {
                        String line = received.substring(0, nl).trim();
                        received.delete(0, nl + 1);
                        if (line.equals(reply)) {
                            answered = true;
                            // A bare "COM.300" answers with no values: an empty array, which still
                            // counts as success.
                            return new String[0];
                        }
                        if (line.startsWith(reply + "=")) {
                            answered = true;
                            // "COM.220=1.5;2.0;1000;3.2" yields four strings; the values
                            // themselves are not trimmed.
                            return line.substring(reply.length() + 1).split(";");
                        }
                    }
                    long left = deadline - System.currentTimeMillis();
                    // The wait shrinks with each block, so the total stays within timeoutMs
                    // however many unmatched lines arrive.
                    int[] chunk = left > 0 ? queue.poll(left, TimeUnit.MILLISECONDS) : null;
                    if (chunk == null) {
                        break;
                    }
                    for (int c : chunk) {
                        received.append((char) c);
                    }
                }
                log.warn("{}: no answer to {}", portName, command.trim());
            } catch (IOException | InterruptedException e) {
                log.error("{}: {}", portName, e.getLocalizedMessage());
                // With the port closed, the next connect opens a fresh one.
                port.close();
            }
            answered = false;
            errorText = ResourceBundle.getBundle("locale").getString("НЕТ ОТВЕТА ОТ СТЕНДА, ПРОВЕРТЕ ПОДКЛЮЧЕНИЕ!");
            return null;
        }
    }

    private static int toInt(String value) {
        // Values may carry decimals: "29.6" gives 30 and "12.5" gives 13.
        return (int) Math.round(Double.parseDouble(value));
    }

    // ---- exclusive access and polling ----

    /** Raising busy stops the poll timer at once; clearing it starts the timer again. */
    public void setBusy(boolean busy) {
        // Clearing busy starts the timer only once init has created the poller; before that the
        // timer stays off.
        this.busy = busy;
        if (busy) {
            pollTimer.stop();
        } else if (poller != null) {
            pollTimer.start();
        }
    }

    public boolean isBusy() {
        return busy;
    }

    /** Stops the poll timer; with wait, also lets a poll already under way finish. */
    public void stop(boolean wait) {
        pollTimer.stop();
        Future<?> running = polling;
        if (wait && running != null) {
            try {
                // Waits up to 5 s, and a timeout or a failed poll is only logged. busy is not
                // raised here, so unless the caller sets it, the restarter starts the timer again
                // within about 500 ms.
                running.get(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                log.debug("", e);
            }
        }
    }

    private void poll() {
        ScheduledExecutorService executor = poller;
        // Before init or after close there is no poller, so the timer stops itself.
        if (busy || executor == null) {
            pollTimer.stop();
            return;
        }
        // A tick that finds the previous poll still running is skipped, so polls never overlap.
        if (polling == null || polling.isDone()) {
            polling = executor.submit(() -> {
                // Requests a caller left in pendingItems are sent before a new round of four is
                // queued.
                if (pendingItems.isEmpty()) {
                    fillQueue();
                }
                refresh();
            });
        }
    }

    public void fillQueue() {
        // refresh sends these in this order; each takes the lock only for its own exchange, so a
        // caller's request can run between them.
        pendingItems.add(READ_STATUS);
        pendingItems.add(READ_PRESSURE);
        pendingItems.add(READ_LEVELS);
        pendingItems.add(READ_TEMPERATURE);
    }

    /** Sends the pending poll requests, then publishes the state; an unanswered one drops the rest. */
    public void refresh() {
        for (String item = pendingItems.poll(); item != null; item = pendingItems.poll()) {
            boolean done;
            // Any item other than the first three reads the temperature.
            switch (item) {
                case READ_STATUS: done = readStatus(); break;
                case READ_PRESSURE: done = readPressure(); break;
                case READ_LEVELS: done = readLevels(); break;
                default: done = readTemperature(); break;
            }
            if (!done) {
                // Clearing makes the next poll() return null, so one lost reply costs a single 2 s
                // timeout per round instead of four.
                pendingItems.clear();
            }
        }
        // Runs even after a failure, so errorText is logged with the latest values.
        notifyState();
    }

    public void setDelay(int ms) {
        // Changes only the timer's tick; the restarter keeps its 500 ms.
        pollTimer.setDelay(ms);
    }

    public void notifyState() {
        // Only logs the current values at debug level.
        log.debug("status {} pressure {} / {} levels {} / {} cycles left {} / {} error '{}'", status, pressureA, pressureB,
                inletLevel, outletLevel, inletCyclesLeft, outletCyclesLeft, errorText);
    }

    // ---- identification and settings of the controller ----

    public boolean readCode() {
        String[] v = request(READ_CODE, null);
        // Needs a value of at least five characters; otherwise code and channelCount keep their
        // previous values.
        if (v == null || v.length < 1 || v[0].length() < 5) {
            return false;
        }
        code = v[0];
        // The fourth character counts channels: code "00020" gives 2.
        channelCount = Character.getNumericValue(code.charAt(3));
        return true;
    }

    public boolean readPressureSensor() {
        String[] v = request(READ_PRESSURE_SENSOR, null);
        if (v == null || v.length < 2) {
            return false;
        }
        int producer = toInt(v[0]);
        // Producer 2 gives DELPHI; 0, 4 or any other code gives the dashes.
        sensorProducer = PRODUCERS[producer >= 1 && producer <= 3 ? producer - 1 : 3];
        sensorPressure = toInt(v[1]);
        return true;
    }

    public boolean readTemperatureLimits() {
        String[] v = request(READ_TEMPERATURE_LIMITS, null);
        if (v == null || v.length < 2) {
            return false;
        }
        minTemperature = toInt(v[0]);
        maxTemperature = toInt(v[1]);
        return true;
    }

    // ---- status ----

    /** Status bits and the stand's error; an error shows in errorText until a caller clears it. */
    public boolean readStatus() {
        String[] v = request(READ_STATUS, null);
        if (v == null || v.length < 2) {
            return false;
        }
        status = toInt(v[0]);
        int error = toInt(v[1]);
        if (error != 0) {
            // A zero error code leaves errorText as it was.
            errorText = ResourceBundle.getBundle("locale").getString("ОШИБКА:") + " " + error;
        }
        return true;
    }

    public boolean isIdle() {
        // False both while a test runs and when the status could not be read.
        return readStatus() && (status & 1) == 0;
    }

    public boolean readPressure() {
        String[] v = request(READ_PRESSURE, null);
        if (v == null || v.length < 4) {
            return false;
        }
        pressureA = Double.parseDouble(v[0]);
        pressureB = Double.parseDouble(v[1]);
        // currentPressure mirrors pressure A.
        currentPressure = pressureA;
        currentSpeed = Double.parseDouble(v[2]);
        currentAmperage = Double.parseDouble(v[3]);
        return true;
    }

    public boolean readTemperature() {
        String[] v = request(READ_TEMPERATURE, null);
        if (v == null || v.length < 1) {
            return false;
        }
        tankTemperature = Double.parseDouble(v[0]);
        return true;
    }

    public boolean readLevels() {
        String[] v = request(READ_LEVELS, null);
        if (v == null || v.length < 4) {
            return false;
        }
        inletLevel = Double.parseDouble(v[0]);
        outletLevel = Double.parseDouble(v[1]);
        inletCyclesLeft = toInt(v[2]);
        outletCyclesLeft = toInt(v[3]);
        return true;
    }

    public void setInletLevel(double level, int cyclesLeft) {
        // Set locally without talking to the stand; the next readLevels poll overwrites it.
        inletLevel = level;
        inletCyclesLeft = cyclesLeft;
    }

    public void setOutletLevel(double level, int cyclesLeft) {
        outletLevel = level;
        outletCyclesLeft = cyclesLeft;
    }

    public boolean readResponseTime() {
        String[] v = request(READ_RESPONSE_TIME, null);
        if (v == null || v.length < 2) {
            return false;
        }
        responseTime = toInt(v[0]);
        powerClose = toInt(v[1]);
        return true;
    }

    public boolean readBip() {
        String[] v = request(READ_BIP, null);
        if (v == null || v.length < 1) {
            return false;
        }
        bip = toInt(v[0]);
        return true;
    }

    public boolean readProgress() {
        String[] v = request(READ_PROGRESS, null);
        if (v == null || v.length < 1) {
            return false;
        }
        remainingSteps = toInt(v[0]);
        return true;
    }

    // ---- run control ----

    /** Before a run: settings read again, the stand's test stopped and its error cleared. */
    public boolean resetState() {
        // Reloading here also picks up a changed LAST_PORT, which the request below then opens.
        readSettings();
        errorText = "";
        status = 0;
        return request(RESET_STATE, null) != null;
    }

    public boolean clearAlarms() {
        // Cleared before the request, so a request that fails sets it again.
        errorText = "";
        return request(CLEAR_ALARMS, null) != null;
    }

    public boolean setPressure(int bar) {
        return request(SET_PRESSURE, "=" + bar) != null;
    }

    public boolean startMotor() {
        return request(START_MOTOR, null) != null;
    }

    public boolean stopMotor() {
        return request(STOP_MOTOR, null) != null;
    }

    /** The feed pump; the drive motor is not touched. */
    public boolean startPump() {
        return request(START_PUMP, null) != null;
    }

    public boolean stopPump() {
        return request(STOP_PUMP, null) != null;
    }

    /** Stops the test, warming and data collection on the stand and drops the pending polls. */
    public boolean stopAll() {
        // Cleared first, so a refresh already under way stops after its current request.
        pendingItems.clear();
        return request(STOP_ALL, null) != null;
    }

    public boolean closeValves() {
        return request(CLOSE_VALVES, null) != null;
    }

    public boolean resetTest() {
        return request(RESET_TEST, null) != null;
    }

    /** Lets the rail pressure down. */
    public boolean release() {
        return request(RELEASE, null) != null;
    }

    // ---- injector measurement ----

    public boolean sendGeneralSettings(Integer openTypeId, int channel) {
        // A null open type is sent as 0: (null, 2) gives "=0;2".
        return request(GENERAL_SETTINGS, "=" + (openTypeId == null ? 0 : openTypeId) + ";" + channel) != null;
    }

    public boolean prepareMeasurement() {
        return request(PREPARE_MEASUREMENT, null) != null;
    }

    public boolean setBackpressureValve(boolean on) {
        return request(BACKPRESSURE_VALVE, on ? "=1" : "=0") != null;
    }

    public boolean setVacuumValve(boolean on) {
        return request(VACUUM_VALVE, on ? "=1" : "=0") != null;
    }

    public boolean drain() {
        return request(DRAIN, null) != null;
    }

    public boolean startCounting() {
        return request(START_COUNTING, null) != null;
    }

    public boolean setScale(int percent) {
        return request(SET_SCALE, "=" + percent) != null;
    }

    /** mode 0 inlet, 1 outlet, 2 both lines; frequency in injections per minute; duration in us; power in V. */
    public boolean startTest(int mode, int frequency, int idleCycles, int workCycles, int durationUs, int power) {
        // startTest(2, 1200, 10, 500, 1000, 80) sends "CMD.410=2;1200;10;500;1000;80\n".
        return request(START_TEST, "=" + mode + ";" + frequency + ";" + idleCycles + ";" + workCycles + ";" + durationUs + ";" + power) != null;
    }

    public boolean stopInjection() {
        return request(STOP_INJECTION, null) != null;
    }

    public boolean finishStep() {
        return request(FINISH_STEP, null) != null;
    }

    public boolean clearChannel(int n) {
        return request(CLEAR_CHANNEL, "=" + n) != null;
    }

    public boolean commitChannels() {
        return request(COMMIT_CHANNELS, null) != null;
    }

    public boolean warmUp(int value) {
        return request(WARM_UP, "=" + value) != null;
    }

    /** The test program kept in the controller (ProgressTestWorker). */
    public boolean startTest() {
        return request(START_PROGRAM, null) != null;
    }

    public boolean releaseControl() {
        return request(RELEASE_CONTROL, null) != null;
    }

    /** Work cycles that collect about 10 ml at the given delivery (mm3 per injection), in fifties. */
    public static int cyclesFor(double filling) {
        if (filling <= 0) {
            // With no usable delivery, 1000 cycles are used.
            return 1000;
        }
        // 10000 mm3 is 10 ml. At 40 mm3: 10000/40 = 250, /50 = 5, giving 250 cycles. At 3 mm3:
        // 66.67 rounds to 67, giving 3350, capped to 2000. At 300 mm3: 0.67 rounds to 1, giving
        // 50.
        return Math.max(50, Math.min(2000, (int) Math.round(10000.0 / filling / 50) * 50));
    }

    // ---- second actuator ----

    public boolean setActuatorPower(Integer openTypeId, int power) {
        return request(ACTUATOR_POWER, "=" + (openTypeId == null ? 0 : openTypeId) + ";" + power) != null;
    }

    public boolean setActuatorLimit(int value) {
        return request(ACTUATOR_LIMIT, "=" + value) != null;
    }

    public boolean setActuatorImpulse(int value) {
        return request(ACTUATOR_IMPULSE, "=" + value) != null;
    }

    public boolean setActuatorPressure(int value) {
        return request(ACTUATOR_PRESSURE, "=" + value) != null;
    }

    public boolean setActuatorTiming(int time, int shift) {
        return request(ACTUATOR_TIMING, "=" + time + ";" + shift) != null;
    }

    public boolean readActuator() {
        String[] v = request(READ_ACTUATOR, null);
        if (v == null || v.length < 2) {
            return false;
        }
        actuatorTime = toInt(v[0]);
        actuatorPulses = toInt(v[1]);
        return true;
    }

    public boolean isActuatorReady() {
        String[] v = request(ACTUATOR_READY, null);
        // Ready only when the first value rounds to exactly 1; no answer counts as not ready.
        return v != null && v.length > 0 && toInt(v[0]) == 1;
    }

    // ---- pump bench ----

    /** Resets the pump bench, its error included. */
    public boolean resetController() {
        // Cleared before the request, so a failure sets it again.
        errorText = "";
        return request(RESET_CONTROLLER, null) != null;
    }

    public boolean setCheckMode() {
        return request(CHECK_MODE, null) != null;
    }

    public boolean setPumpType(int pumpTypeId) {
        return request(PUMP_TYPE, "=" + pumpTypeId) != null;
    }

    public boolean setWorkMode(int mode) {
        return request(WORK_MODE, "=" + mode) != null;
    }

    public boolean setBooster(int value) {
        return request(SET_BOOSTER, "=" + value) != null;
    }

    public boolean enableBooster() {
        return request(ENABLE_BOOSTER, null) != null;
    }

    public boolean releaseBooster() {
        return request(RELEASE_BOOSTER, null) != null;
    }

    public boolean setEngineSpeed(int rpm) {
        return request(ENGINE_SPEED, "=" + rpm) != null;
    }

    public boolean startEngine(int rotation) {
        return request(START_ENGINE, "=" + rotation) != null;
    }

    public boolean setPowerMode(int voltage24, double value) {
        // value is written as a double: setPowerMode(1, 13.5) sends "=1;13.5", and 24 gives
        // "24.0".
        return request(POWER_MODE, "=" + voltage24 + ";" + value) != null;
    }

    public boolean updateMeasure() {
        String[] v = request(READ_COUNTERS, null);
        if (v == null || v.length < 3) {
            return false;
        }
        // Parsed with Long.parseLong, so these must be whole numbers, not the decimals toInt
        // accepts.
        measureCount = Long.parseLong(v[0]);
        pumpCounter = Long.parseLong(v[1]);
        railCounter = Long.parseLong(v[2]);
        return true;
    }

    public boolean stopMeasure() {
        return request(STOP_MEASURE, null) != null;
    }

    public boolean clearMeasure() {
        // The local counters are zeroed even if the stand does not answer.
        measureCount = 0;
        pumpCounter = 0;
        railCounter = 0;
        return request(CLEAR_MEASURE, null) != null;
    }

    public boolean readOscData() {
        String[] v = request(READ_OSC_DATA, null);
        if (v == null) {
            return false;
        }
        // At most 500 values are taken: a shorter reply leaves the rest of the buffer as it was, a
        // longer one is cut off, and a reply with no values returns true with the buffer
        // unchanged.
        for (int i = 0; i < oscBuffer.length && i < v.length; i++) {
            oscBuffer[i] = toInt(v[i]);
        }
        return true;
    }
}
