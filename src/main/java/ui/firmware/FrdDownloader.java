/*
 * Shows a modal dialog that flashes a controller over a serial or TCP port with a chosen ".xdat"
 * file from the working directory. The constructor opens the port and calls checkController, which
 * probes the controller and sets controllerMode to 0 (normal program) or 1 (bootloader). The
 * download button starts a worker thread that switches to the bootloader if needed and sends the
 * file in chunks of the controller's receive-buffer size. It then sends a summed CRC, starts the
 * application and probes again. Every exchange goes through sendCommandTimed and CommandTask,
 * which read the reply from the static ResponseReader.lastFrame that the ResponseReader thread
 * fills from responseQueue.
 */
package ui.firmware;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import port.Port;
import port.PortList;
import port.TcpPort;
import port.V2.PumpController;

import app.injection.Measurements;

public class FrdDownloader
        extends JDialog {
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(FrdDownloader.class);

    /**
     * Background thread that moves each received frame from responseQueue into
     * ResponseReader.lastFrame; started in the constructor and stopped by close.
     */
    private final ResponseReader responseReader;
    /**
     * Shared controller object; it is marked busy for the dialog's lifetime and released in close.
     */
    private final PumpController controller;

    /**
     * Static, so one port is shared by all instances; it stays null when no port name is set, and
     * then checkController does nothing.
     */
    private static Port serialPort = null;
        /**
         * Set only by checkController; together with a selected file it gates the download button.
         */
        private boolean controllerReady = false;
    /**
     * Last get-info reply; indices 6 to 12 are read as RPLevel, version, free flash size and
     * receive buffer size.
     */
    private int[] lastResponse = new int[16];
    private javax.swing.JButton closeButton;
    private javax.swing.JButton downloadButton;
    private javax.swing.JComboBox<String> fileCombo;
    private javax.swing.JLabel fileLabel;

    private javax.swing.JPanel footerPanel;
    private javax.swing.JPanel innerPanel;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JSeparator fileSeparator;
    private javax.swing.JSeparator stateSeparator;
    private javax.swing.JSeparator footerSeparator;
    private javax.swing.JLabel controllerStateLabel;
    private javax.swing.JLabel firmwareStateLabel;
    /**
     * -1 until a probe succeeds, 0 after the normal-mode reply, 1 after a valid get-info reply; a
     * failed probe leaves the previous value in place.
     */
    private int controllerMode = -1;
    /**
     * Static queue handed to the port constructors; ResponseReader takes frames from it, and close
     * puts an all-zero eight-value frame on it to stop the reader.
     */
    private final static BlockingQueue<int[]> responseQueue = new LinkedBlockingQueue<>();
    /**
     * Replaced on every sendCommandTimed call, so each command runs on a fresh single thread.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Default wait per command in milliseconds (60 s); CommandTask also uses this field as its own
     * polling limit, whatever timeout the caller passed.
     */
    int timeoutMs = 60_000;

    /**
     * Exact reply that makes the worker abort after the start-application command; compared with
     * Arrays.equals, so all eight values must match.
     */
    private static final int[] startAppErrorFrame = {0x00, 0x1B, 0xFF, 0xE4, 0x00, 0x00, 0x00, 0x5D};

    static {
        int[] partStartFrame = {0x00, 0x26, 0xFF, 0xD9, 0x00, 0x00, 0x26, 0x2A};
    }

    private static final int[] packetOkFrame = {0x00, 0x32, 0xFF, 0xCD, 0x00, 0x00, 0x81, 0x04}; // Константа CMD_PACKET_OK = 0x0032
    /**
     * Built at class initialisation with buildFrame, with command and inverted command in the
     * first four values and the CRC in the last two; the result is eight values long, because len
     * is 0.
     */
    private static final int[] packetErrorFrame = buildFrame(0x33, new int[]{0x33}, 0x00);  // Константа CMD_PACKET_ERROR = 0x0033

    /**
     * Only a reply equal to writeOkFrame ends the polling loop for a chunk; writeErrorFrame aborts
     * the upload.
     */
    private static final int[] writeOkFrame = {0x00, 0x20, 0xFF, 0xDF, 0x00, 0x00, 0xE0, 0x50}; // Константа CMD_WRITE_OK = 0x0020
    private static final int[] writeErrorFrame = {0x00, 0x21, 0xFF, 0xDE, 0x00, 0x00, 0x36, 0x4C}; // Константа CMD_WRITE_ERROR = 0x0021

    /**
     * Running sum of the CRCs of all 0x0020 frames built since the last reset; it is reset to 0 at
     * the start of each upload, and its low 16 bits are sent after the last chunk.
     */
    private static int crc = 0x00;

    /**
     * Creates new form FrdDownloader
     */
    public FrdDownloader(final Frame parent, PumpController controller) {
        // Modal dialog: setVisible(true) blocks the caller until close hides it.
        super(parent, true);
        this.controller = controller;
        // Both the field and the setter are set; close later clears only the field.
        this.controller.busy = true;
        this.controller.setBusy(true);
        this.controller.clearAlarms();

        // Components must exist before the reader starts and before the combo box and labels are
        // filled below.
        initComponents();

        responseReader = new ResponseReader();
        responseReader.start();
        fileCombo.removeAllItems();
        // Lists only the current working directory; names ending in ".xdat" in any letter case are
        // offered.
        for (File file : new File("./").listFiles()) {
            if (file.getName().toLowerCase().endsWith(".xdat")) {
                fileCombo.addItem(file.getName());
            }
        }
        // Selects the first file when any exist; with none the index is -1, which keeps the
        // download button disabled.
        fileCombo.setSelectedIndex(fileCombo.getItemCount() > 0 ? 0 : -1);

        String pn = this.controller.portName;
        // A port name containing ':' is treated as host:port for TCP; any other non-empty name
        // goes to PortList.
        if (pn != null && pn.contains(":")) {
            serialPort = new TcpPort(pn, responseQueue);
        } else if (pn != null && !pn.isEmpty()) {
            serialPort = new PortList(pn, responseQueue);
        } else {
            controllerStateLabel.setText(String.format("%s", ResourceBundle.getBundle("locale").getString("ERROR_SELECT_PORT")));
            controllerStateLabel.setForeground(Color.red);
        }
        pack();
        // Runs the probe synchronously on the constructing thread, so construction waits for the
        // probe replies or their timeouts.
        checkController();
    }

    private void close() {
        // While an upload runs, the close button is disabled, so both the button and the window's
        // close box (which also calls close) are ignored.
        if (!closeButton.isEnabled()) {
            return;
        }
        if (responseReader.isAlive()) {
            // The all-zero eight-value frame is the sentinel that makes ResponseReader.run return.
            responseQueue.add(new int[8]);
        }

        try {
            if (serialPort != null) serialPort.close();
        } catch (Exception e) {
            log.error("", e);
        }
        if (serialPort != null) {
            try {
                serialPort.close();
            } catch (Exception e) {
                log.error("", e);
            }
        }

        // Lets any running command task finish but accepts no new ones.
        executor.shutdown();
        setVisible(false);
        // Only the busy field is cleared here; alarms and the setter's state are left as they are.
        this.controller.busy = false;
        dispose();
    }

    private void updateDownloadButton() {
        // Enabled only when a file is selected and the last probe succeeded.
        downloadButton.setEnabled((fileCombo.getSelectedIndex() >= 0) && controllerReady);
    }

    /**
     * Runs the task at once when already on the Swing event thread, otherwise queues it there; the
     * worker thread uses this for every UI update.
     */
    private static void onEdt(Runnable task) {
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    private void showState(final javax.swing.JLabel label, final String text, final Color color) {
        onEdt(new Runnable() {
            @Override
            public void run() {
                label.setForeground(color);
                label.setText(text);
            }
        });
    }

    private void showProgress(final int value) {
        onEdt(new Runnable() {
            @Override
            public void run() {
                progressBar.setValue(value);
            }
        });
    }


    /**
     * Opens the port, then tries the normal-mode probe and, if that fails, the bootloader get-info
     * request. It updates controllerMode, controllerReady and the state label. If the port does
     * not open or an exception occurs, only the label changes.
     */
    private void checkController() {
        if (serialPort == null) return;
        try {
            if (serialPort.open()) {
                showState(controllerStateLabel, String.format("<html><b>%s", ResourceBundle.getBundle("locale").getString("CHECK_CONTROLLER_STATE")), Color.blue);
                log.debug("START TEST");
                boolean ok = false;
                if (serialPort instanceof PortList) {
                    ((PortList) serialPort).clearInput();
                }
                // Sends a fixed eight-value probe with the default timeout and needs one exact
                // eight-value reply; anything else, including the {-1} timeout result, falls
                // through to the bootloader probe.
                if (Arrays.equals(sendCommand(new int[]{0x43, 0x4D, 0x44, 0x2E, 0x31, 0x30, 0x30, 0x0A}), // CMD.100
                                new int[]{0x43, 0x4F, 0x4D, 0x2E, 0x31, 0x30, 0x30, 0x0A})
                ) {
                    // РЕЖИМ БЛОКА не загрузчика
                    controllerMode = 0;
                    log.info("БЛОК УПРАВЛЕНИЯ В СТАНДАРТНОМ РЕЖИМЕ ...");
                    showState(controllerStateLabel, ResourceBundle.getBundle("locale").getString("CONTROL_IN_STANDART_MODE"), Color.green.darker());
                    ok = true;
                } else {
                    if (serialPort instanceof PortList) {
                        ((PortList) serialPort).clearInput();
                    }
                    // РЕЖИМ БЛОКА ЗАГРУЗЧИКА
                    try {
                        // A one-second pause after clearing the input, before the get-info request
                        // is sent.
                        Thread.sleep(1_000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    // Get-info is sent with its own 10 s limit, although CommandTask still polls
                    // up to timeoutMs.
                    lastResponse = sendCommandTimed(buildGetInfoFrame(), 10_000);
                    // A valid get-info reply has at least 15 values and repeats the command code
                    // 0x16 in its second value.
                    if (lastResponse.length >= 15 && lastResponse[1] == 0x16) {
                        controllerMode = 1;
                        log.info(ResourceBundle.getBundle("locale").getString("CONTROL_IN_BOOTLOADER_MODE"));
                        // Example: values 6..12 = 0xCC, 1, 3, 0x10, 0x00, 0x01, 0x00 show RPLevel
                        // 2, version "1.3", free flash 4096 and buffer 256; 0xAA gives level 0 and
                        // any other value gives level 1.
                        showState(controllerStateLabel, String.format("<html><font color=green><b>%s</font><br><font color=blue>RPLevel: %s<br>Version firmware: %s<br>Free flash memory size: %s<br>Receive buffer size: %s</html>",
                                ResourceBundle.getBundle("locale").getString("CONTROL_IN_BOOTLOADER_MODE"),
                                (lastResponse[6] == 0xAA ? 0 : (lastResponse[6] == 0xCC ? 2 : 1)),
                                lastResponse[7] + "." + lastResponse[8],
                                ((lastResponse[9] << 8) + lastResponse[10]),
                                ((lastResponse[11] << 8) + lastResponse[12])
                        ), null);
                        ok = true;
                    }
                }

                if (!ok) {
                    log.error("БЛОК УПРАВЛЕНИЯ НЕ ОТВЕЧАЕТ ...");
                    showState(controllerStateLabel, String.format("<html><b>%s", ResourceBundle.getBundle("locale").getString("REFUSED_CONTROLLER")), Color.red);
                }
                // Published before the UI update below, which reads it on the event thread.
                controllerReady = ok;
                onEdt(new Runnable() {
                    @Override
                    public void run() {
                        // The combo box becomes usable only after a successful probe, and only if
                        // a file was found.
                        fileCombo.setEnabled((fileCombo.getSelectedIndex() >= 0) && controllerReady);
                        updateDownloadButton();
                    }
                });
                log.debug("FINISH TEST");
            } else {
                showState(controllerStateLabel, ResourceBundle.getBundle("locale").getString("CHECK_CONTROLLER_CONNECTION_PARAMS"), Color.red);
            }
        } catch (Exception e) {
            log.error("", e);
            showState(controllerStateLabel, ResourceBundle.getBundle("locale").getString("CHECK_CONTROLLER_CONNECTION_PARAMS"), Color.red);
        }
    }

    /**
     * Uses the default 60 s limit.
     */
    private int[] sendCommand(final int[] command) {
        return sendCommandTimed(command, timeoutMs);
    }


    /**
     * Отправляет команду и ждёт ответ; возвращает последний принятый кадр.
     */
    final class CommandTask implements Callable<int[]> {

        private final int[] command;

        public CommandTask(int[] command) {
            this.command = command;
        }

        @Override
        public int[] call() {

            try {
                // Resets the shared slot to the {-1} sentinel before writing, so the wait loop
                // reacts only to a frame taken after this point.
                ResponseReader.lastFrame = new int[]{-1};
                serialPort.write(command);

                // Each value is narrowed to a byte only for the text dump in the log.
                byte[] b = new byte[command.length];
                if (command.length > 0) {
                    for (int i = 0; i < b.length; i++) {
                        b[i] = (byte) command[i];
                    }
                }
                log.warn("отправлено: \r\n>>>{}\r\n{}\r\n", Measurements.formatHexBytes(command), new String(b));

                // Commands shorter than 64 values get an extra 100 ms pause before polling starts;
                // longer ones go straight to the wait loop.
                if (command.length < 64) {
                    Thread.sleep(100);
                }


                long tm = System.currentTimeMillis() + timeoutMs;

                // Polls every 20 ms until ResponseReader replaces the sentinel or the deadline
                // passes.
                while (Arrays.equals(ResponseReader.lastFrame, new int[]{-1})) {
                    if (tm > System.currentTimeMillis()) {
                        try {
                            Thread.sleep(20);
                        } catch (Exception ignored) {
                        }
                    } else {
                        break;
                    }
                }

                if (ResponseReader.lastFrame[0] == -1) {
                    log.error(ResourceBundle.getBundle("locale").getString("ВЫШЛО ВРЕМЯ ОЖИДАНИЯ ОТВЕТА!"));
                }
                // отдаем последнее принятое значение
                return ResponseReader.lastFrame;

            } catch (Exception e) {
                log.error("", e);
            }
            // Reached only after an exception; returns whatever is in the shared slot at that
            // moment.
            return ResponseReader.lastFrame;
        }
    }

    /**
     * Runs one CommandTask on a new single-thread executor and waits up to timeoutMs for it. On
     * timeout it cancels the task with interruption. Any failure returns {-1}, which never equals
     * any of the expected reply frames.
     */
    private int[] sendCommandTimed(final int[] command, final int timeoutMs) {
        // Shutting down the old executor and creating a new one means a new command never waits
        // behind a task that has not finished.
        executor.shutdown();
        executor = Executors.newSingleThreadExecutor();

        Future<int[]> future = executor.submit(new CommandTask(command));

        try {
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            future.cancel(true);
            log.error(ResourceBundle.getBundle("locale").getString("ИСТЕКЛО ВРЕМЯ ВЫДЕЛЕННОЕ КОММАНДЕ!!!"));
        } catch (InterruptedException ex) {
            log.error("InterruptedException:", ex);
        } catch (ExecutionException ex) {
            log.error("ExecutionException:", ex);
        }

        return new int[]{-1};
    }


    /**
     * Управляющий кадр (размер в байтах):
     * CMD               2
     * ~CMD              2
     * Данные-размер     2
     * Служебный 0x00    1   (заменяется первым байтом данных)
     * Данные            n
     * CRC16             2
     */
    private static int[] buildFrame(int cmdCode, final int[] data, int len) {


        // Example: buildFrame(0x16, {0x16}, 0) gives 8 values: 0x00, 0x16, 0xFF, 0xE9, 0x00, 0x00,
        // then the two CRC values; the 0x00 set at index 6 is overwritten by the CRC.
        final int[] frame = new int[data.length + (len == 0 ? 7 : 8)];

        frame[0] = (0xFF & (cmdCode >> 8));//первый байт CMD
        frame[1] = (0xFF & (cmdCode)); //        второй байт		CMD
        // The arithmetic shift of ~cmdCode keeps the sign bits, so for any code below 0x100 this
        // value is 0xFF.
        frame[2] = (0xFF & (~cmdCode >> 8)); //  первый байт	~CMD
        frame[3] = (0XFF & (~cmdCode)); //       второй байт	~CMD
        frame[4] = (0XFF & (len >> 8));//           байт Данные-размер
        frame[5] = (0XFF & (len));//               байт Данные-размер
        frame[6] = (0X00);//                   служебная 0х00

        //    frameData     Может быть пустым
        for (int i = 0; i < len; i++) {
            frame[i + 6] = data[i];
        }

        // The CRC covers the six header values plus the len data values.
        final int len2 = len + 6;

        int crc = 0;

        // Processes each value least-significant bit first, shifting right and XOR-ing with 0x8C8C
        // when the low bit of crc XOR data is 1; eight bits are taken from each value.
        for (int i = 0; i < len2; i++) {
            int x = (int) frame[i];
            for (int j = 0; j < 8; j++) {
                if (((crc ^ x) & 1) != 0) {
                    crc = (crc >> 1) ^ 0x8C8C;
                } else {
                    crc = (crc >> 1);
                }
                x >>= 1;
            }
        }
        // добавим к общему CRC
        if (cmdCode == 0x0020) {
            // The sum is not masked, so it can grow beyond 16 bits; only its low two bytes are
            // sent at the end of the upload.
            FrdDownloader.crc += crc;
        }


        // The high byte goes first, at index len+6, and the low byte at len+7.
        frame[len2] = 0XFF & (crc >> 8); //CRC c 1го байта
        frame[len2 + 1] = 0XFF & crc;//второй байт crc

        return frame;
    }

    private static int[] buildGetInfoFrame() {
        // Get-info request: command 0x16 with no data, eight values long.
        return buildFrame(0x16, new int[]{0x16}, 0);
    }

    final static class ResponseReader
            extends Thread {
        /**
         * Shared between the reader thread and the command and upload code; volatile so each poll
         * sees the latest frame.
         */
        public static volatile int[] lastFrame = new int[]{};

        @Override
        public final void run() {
            while (!isInterrupted()) {
                try {

                    // Blocks until a frame arrives; the assignment itself is the signal that
                    // CommandTask and the upload loop poll for.
                    lastFrame = responseQueue.take();
                    byte[] b = new byte[lastFrame.length];
                    if (lastFrame.length > 0) {
                        for (int i = 0; i < b.length; i++) {
                            b[i] = (byte) lastFrame[i];
                        }
                    }
                    log.warn("принято: \r\n<<<{}\r\n{}\r\n", Measurements.formatHexBytes(lastFrame), new String(b));

                    // The all-zero eight-value sentinel posted by close ends the thread; it is
                    // still stored in lastFrame and logged first.
                    if (Arrays.equals(lastFrame, new int[8])) {
                        return;
                    }
                } catch (InterruptedException ignored) {
                    break;
                }
            }
        }
    }


    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        controllerStateLabel = new javax.swing.JLabel();
        stateSeparator = new javax.swing.JSeparator();
        fileLabel = new javax.swing.JLabel();
        fileCombo = new javax.swing.JComboBox<>();
        fileSeparator = new javax.swing.JSeparator();
        progressBar = new javax.swing.JProgressBar();

        downloadButton = new javax.swing.JButton();
        firmwareStateLabel = new javax.swing.JLabel();

        footerSeparator = new javax.swing.JSeparator();
        closeButton = new javax.swing.JButton();
        footerPanel = new javax.swing.JPanel();
        innerPanel = new javax.swing.JPanel();

        // Closing is left to the window listener below, so close can refuse while an upload runs.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        ResourceBundle bundle = ResourceBundle.getBundle("locale");
        setTitle(bundle.getString("ОБНОВЛЕНИЕ ПРОШИВКИ:"));
        setName("Form"); // NOI18N
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                close();
            }
        });

        java.awt.GridBagLayout layout = new java.awt.GridBagLayout();
        // Odd-indexed columns and rows are 5-pixel spacers, so every component is placed at an
        // even index.
        layout.columnWidths = new int[]{0, 5, 0, 5, 0};
        layout.rowHeights = new int[]{0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0};
        getContentPane().setLayout(layout);

        controllerStateLabel.setText("..."); // NOI18N
        controllerStateLabel.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        controllerStateLabel.setName("lbControllerState"); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 128;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 3);
        getContentPane().add(controllerStateLabel, gridBagConstraints);

        stateSeparator.setName("jSeparator2"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 3);
        getContentPane().add(stateSeparator, gridBagConstraints);

        fileLabel.setText(bundle.getString("ФАЙЛ ПРОШИВКИ:"));
        fileLabel.setName("jLabel2"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 0, 3);
        getContentPane().add(fileLabel, gridBagConstraints);

        fileCombo.setEnabled(false);
        fileCombo.setName("cbFileItem"); // NOI18N
        fileCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                updateDownloadButton();
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 0, 3);
        getContentPane().add(fileCombo, gridBagConstraints);

        fileSeparator.setName("jSeparator1"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 3);
        getContentPane().add(fileSeparator, gridBagConstraints);

        progressBar.setName("jProgressBar2"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 16;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 16;
        gridBagConstraints.ipady = 16;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 3);
        getContentPane().add(progressBar, gridBagConstraints);

        downloadButton.setText(bundle.getString("ВЫПОЛНИТЬ"));
        downloadButton.setEnabled(false);
        downloadButton.setName("btDownload"); // NOI18N
        downloadButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Guard for an empty selection; the button is normally disabled then, but this
                // still reports it and moves focus to the combo box.
                if (fileCombo.getSelectedIndex() < 0) {
                    firmwareStateLabel.setText(ResourceBundle.getBundle("locale").getString("УКАЖИТЕ ФАЙЛ!"));
                    firmwareStateLabel.setForeground(Color.red);
                    fileCombo.requestFocusInWindow();
                } else {
                    // The selected name is relative, so the file is resolved against the working
                    // directory, as in the constructor's listing.
                    final File file = new File((String) fileCombo.getSelectedItem());

                    try {
                        log.info("Запуск загрузки: {}", file.getCanonicalPath());
                    } catch (IOException ex) {
                        log.error("", ex);
                    }
                    // Disabling close also blocks the window close box until the worker's finally
                    // block re-enables it.
                    closeButton.setEnabled(false);
                    downloadButton.setEnabled(false);
                    fileCombo.setEnabled(false);

                    // The upload runs off the event thread because every step blocks on replies
                    // and sleeps.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            showProgress(0);

                            try {
                                // переход из обычного режима в загрузчик
                                if (controllerMode == 0) {
                                    // отправим подключение к загрузчику
                                    sendCommand(buildFrame(0x14, new int[]{0x14}, 0));
                                    try {
                                        // Waits 20 s for the controller to restart in the
                                        // bootloader before probing again.
                                        Thread.sleep(20_000);
                                    } catch (InterruptedException ex) {
                                    }
                                    // опять опрос
                                    checkController();
                                }

                                // If the probe after switching fails, controllerMode keeps its
                                // previous value, so this also catches a controller that stayed in
                                // normal mode.
                                if (controllerMode != 1) {
                                    showState(firmwareStateLabel, "Не удалось перейти в загрузчик!", Color.red);
                                    return;
                                }
                                // подключаемся к бутлоадеру

                                final int READ_BYTES_LIMIT = 64;

                                // A fresh get-info request supplies the receive buffer size used
                                // for chunking.
                                lastResponse = sendCommand(buildGetInfoFrame());

                                // Its reply is not checked; the upload continues whatever comes
                                // back.
                                sendCommand(buildFrame(0x26, new int[]{0x26}, 0));

                                if (lastResponse.length < 15) {
                                    return;
                                }

                                // Example: values 11 and 12 of 0x02 and 0x00 give a 512-value
                                // buffer and chunk size.
                                int bufferSize = (lastResponse[11] << 8) + lastResponse[12];


                                // With a buffer of 64 or less, no data is sent and the code goes
                                // straight to starting the application.
                                if (bufferSize > READ_BYTES_LIMIT) {
                                    crc = 0x00;
                                    byte[] buffer = new byte[bufferSize];//максимальный размер передаваемого пакета
                                    try (FileInputStream in = new FileInputStream(file)) {
                                    int readBytes;
                                    long readBytesCount = 0L;
                                    // Example: a 1000-byte file with 256-byte chunks reports 26,
                                    // 51, 77 and 100 percent after reads of 256, 256, 256 and 232
                                    // bytes.
                                    double k = 100.0 / file.length();
                                    while ((readBytes = in.read(buffer)) != -1) {
                                        readBytesCount += readBytes;
                                        final int percent = (int) Math.round(k * readBytesCount);
                                        showProgress(percent);

                                        // Only the bytes actually read are framed, so the last
                                        // chunk can be shorter than the buffer.
                                        final int[] frame = new int[readBytes];
                                        if (bufferSize > 0) {
                                            for (int i = 0; i < frame.length; i++) {
                                                frame[i] = buffer[i] & 0xFF;
                                            }
                                        }

                                        log.warn("Length reaf buffer: {} {}%", readBytes, percent);
                                        // подготовка пакета
                                        try {Thread.sleep(200);} catch (Exception ignored) {}
                                        // Framing with command 0x0020 also adds this chunk's CRC
                                        // to the static total.
                                        final int[] cmdPacket = buildFrame(0x0020, frame, frame.length);


                                        final int[] res = sendCommand(cmdPacket);

                                        // The direct reply must be exactly packetOkFrame. The loop
                                        // below then waits up to timeoutMs for writeOkFrame, or
                                        // aborts on a packet or write error. If neither frame
                                        // arrives in time, the loop ends and the next chunk is
                                        // sent.
                                        if (Arrays.equals(packetOkFrame, res)) {
                                            long tm = System.currentTimeMillis() + timeoutMs;
                                            while (tm > System.currentTimeMillis()) {
                                                if (Arrays.equals(ResponseReader.lastFrame, writeOkFrame)) {
                                                    log.warn("CMD_WRITE_OK");
                                                    break;
                                                } else {
                                                    if (Arrays.equals(ResponseReader.lastFrame, packetOkFrame)) {
                                                        log.warn("CMD_PACKET_OK");
                                                    }

                                                    if (Arrays.equals(ResponseReader.lastFrame, packetErrorFrame)) { // CMD_PACKET_ERROR
                                                        showState(firmwareStateLabel, "CMD_PACKET_ERROR", Color.red);
                                                        log.error("CMD_PACKET_ERROR");
                                                        return;
                                                    } else {
                                                        if (Arrays.equals(ResponseReader.lastFrame, writeErrorFrame)) {
                                                            showState(firmwareStateLabel, "CMD_WRITE_ERROR", Color.red);
                                                            log.error("CMD_WRITE_ERROR");
                                                            return;
                                                        }
                                                    }
                                                    try {Thread.sleep(200);} catch (Exception ignored) {}
                                                }
                                            }
                                        } else {
                                            // A wrong direct reply is reported, and the upload
                                            // stops.
                                            showState(firmwareStateLabel, "ERROR WRITE CMD_PACKET", Color.red);
                                            log.error("ERROR WRITE CMD_PACKET");
                                            return;
                                        }
                                    }
                                    }

                                    // Reached after the last chunk; each failure path above has
                                    // already returned.
                                    showProgress(100);
                                    log.warn("CRC: {}", crc);

                                    int crcT = crc;
                                    final int[] crcCmd = new int[2];
                                    // Example: a running sum of 0x1ABCD is sent as 0xAB, 0xCD;
                                    // bits above 16 are dropped.
                                    crcCmd[0] = (crcT >> 8) & 0xFF;
                                    crcCmd[1] = (crcT & 0xFF);
                                    sendCommand(buildFrame(0x28, crcCmd, 2));
                                }
                                // Runs after an upload, and also after a skipped upload when the
                                // buffer size was 64 or less.
                                if (controllerMode == 1) {
                                    // запуск основной программы
                                    final int[] res = sendCommand(buildFrame(0x1A, new int[]{0x1A}, 0));
                                    if (Arrays.equals(startAppErrorFrame, res)) {
                                        log.error("CMD_START_APP_ERROR");
                                        showState(firmwareStateLabel, "CMD_START_APP_ERROR", Color.red);
                                        return;
                                    }
                                    try {
                                        // Gives the controller 20 s to start the application
                                        // before the final probe.
                                        Thread.sleep(20_000);
                                    } catch (InterruptedException ex) {
                                    }
                                    // опрос
                                    checkController();

                                    // Success needs the normal-mode reply; otherwise the
                                    // controller state label shows the failure and the firmware
                                    // label keeps its last text.
                                    if (controllerMode != 0) {
                                        onEdt(new Runnable() {
                                            @Override
                                            public void run() {
                                                controllerStateLabel.setText("Не удалось перейти на основную программу!");
                                            }
                                        });
                                        return;
                                    }

                                    showState(firmwareStateLabel, "COMPLITE ...", Color.green.darker());


                                }
                            } catch (Exception e) {
                                log.error("", e);
                            } finally {
                                // Runs after every return and exception in the worker, so the
                                // buttons are always re-enabled. The download button is enabled
                                // here whatever the probe result.
                                onEdt(new Runnable() {
                                    @Override
                                    public void run() {
                                        closeButton.setEnabled(true);
                                        downloadButton.setEnabled(true);
                                        fileCombo.setEnabled(true);
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
        });

        {
            java.awt.GridBagConstraints gbc = new java.awt.GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 18;
            gbc.gridwidth = 3;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
            gbc.insets = new java.awt.Insets(6, 6, 6, 6);

            getContentPane().add(downloadButton, gbc);
        }

        firmwareStateLabel.setText("..."); // NOI18N
        firmwareStateLabel.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        firmwareStateLabel.setName("lbFirmwareState"); // NOI18N
        {
            java.awt.GridBagConstraints gbc = new java.awt.GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 20;
            gbc.gridwidth = 3;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            // Extra height so the firmware label has room for multi-line status text.
            gbc.ipady = 64;
            gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
            gbc.weightx = 1.0d;
            gbc.weighty = 1.0d;
            gbc.insets = new java.awt.Insets(0, 3, 0, 3);
            getContentPane().add(firmwareStateLabel, gbc);
        }
        footerSeparator.setName("jSeparator3"); // NOI18N
        {
            java.awt.GridBagConstraints gbc = new java.awt.GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 22;
            gbc.gridwidth = 3;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.insets = new java.awt.Insets(6, 6, 6, 6);
            getContentPane().add(footerSeparator, gbc);
        }
        closeButton.setFont(closeButton.getFont().deriveFont(closeButton.getFont().getStyle() | java.awt.Font.BOLD));
        closeButton.setText(bundle.getString("COMMON_CLOSE")); // NOI18N
        closeButton.setName("btClose"); // NOI18N
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                close();
            }
        });
        {
            java.awt.GridBagConstraints gbc = new java.awt.GridBagConstraints();
            gbc.gridx = 2;
            gbc.gridy = 24;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = java.awt.GridBagConstraints.EAST;
            gbc.insets = new java.awt.Insets(3, 3, 3, 3);
            getContentPane().add(closeButton, gbc);
        }

        footerPanel.setName("jPanel2"); // NOI18N
        footerPanel.setLayout(new java.awt.GridBagLayout());

        innerPanel.setName("jPanel3"); // NOI18N
        innerPanel.setLayout(new java.awt.GridBagLayout());

        {
            java.awt.GridBagConstraints gbc = new java.awt.GridBagConstraints();
            gbc.gridx = 2;
            gbc.gridy = 0;
            gbc.anchor = java.awt.GridBagConstraints.LINE_START;
            gbc.weightx = 1.0d;
            gbc.weighty = 1.0d;
            gbc.insets = new java.awt.Insets(3, 3, 3, 3);
            footerPanel.add(innerPanel, gbc);
        }
        {
            java.awt.GridBagConstraints gbc = new java.awt.GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 24;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = java.awt.GridBagConstraints.LINE_START;
            gbc.weightx = 1.0d;
            gbc.weighty = 1.0d;
            getContentPane().add(footerPanel, gbc);
        }
        // Fixed initial size; this replaces the size that pack gave in the constructor.
        setSize(new java.awt.Dimension(482, 524));
        setLocationRelativeTo(null);
    }


    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        PumpController controller = new PumpController();
        controller.clearAlarms();
        controller.init();
        new FrdDownloader(null, controller).setVisible(true);

        // Runs only after the modal setVisible returns, which happens when close hides the dialog.
        System.exit(0);
    }


}
