/*
 * Modal settings dialog that reads the temperature limits, pressure-sensor producer and pressure,
 * and channel count from a PumpController, lets the user edit them, saves some of them to the
 * Database and writes them to the controller. The constructor marks the device busy and stops its
 * polling before building the form. The dialog then holds the device until closeDialog clears
 * busy, and every path that ends the dialog goes through closeDialog. When the device is
 * connected, the constructor fills the widgets from the device's code, sensor and limit readings,
 * and uses stored settings as the fallback for the channel count. OK asks for confirmation, checks
 * that min is below max, stores the settings, reconnects and pings, then sends two commands and
 * reads the values back, while stateChanged keeps the pressure spinner on whole hundreds.
 */
package ui.dialog;

import app.db.Database;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

import port.V2.PumpController;

/**
 *
 * Панель для настройки параметров контроллера
 */
public class FrParamController extends JDialog 
        implements java.awt.event.ActionListener, 
            WindowListener, ChangeListener{
    /**
     * The controller being configured; every read and write in this dialog goes through it, and
     * its busy flag is set on open and cleared only in closeDialog.
     */
    private final PumpController device;
    /**
     * Kept in the same order as the chanelCombo model, because the constructor uses the index
     * found in this array directly as the combo's selected index.
     */
    private static String[] chanelOptions = {"1", "4"};
    public static String[] codeOptions = {"0", "A", "B", "C", "D"};
    
    private JButton cancelButton;
    private JComboBox chanelCombo;
    private JComboBox<String> sensorProducerCombo;
    private JSpinner maxSpinner;
    private JSpinner minSpinner;
    private JSpinner pressureSpinner;
    private Box.Filler filler;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JPanel jPanel1;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JLabel lbCountChanel;
    private JButton okButton;
    private JPanel pnChanel;
    private JPanel pnPressure1;
    
    /** Creates new form FrParamController */
    public FrParamController(java.awt.Frame parent, PumpController pDevice, boolean countChanel) {
        // true makes the dialog modal, so setVisible blocks the caller until the dialog closes;
        // main relies on that before calling System.exit.
        super(parent, true);
        
        device = pDevice;
        // Set before stopping so that other code sees the device as taken while the dialog is
        // open.
        device.busy = true; 
        // Repeats stop(true) until the poll timer reports it is not running, so no polling
        // overlaps the reads and writes done by this dialog.
        while (device.pollTimer.isRunning()){
            device.stop(true); 
        }

        FrParamController fr = this;
        ButtonGroup buttonGroup1 = new ButtonGroup();
        ButtonGroup buttonGroup2 = new ButtonGroup();
        fr.jPanel3 = new JPanel();
        fr.jLabel2 = new JLabel();
        fr.minSpinner = new JSpinner();
        fr.jLabel3 = new JLabel();
        fr.maxSpinner = new JSpinner();
        fr.pnPressure1 = new JPanel();
        fr.sensorProducerCombo = new JComboBox<>();
        fr.pressureSpinner = new JSpinner();
        fr.pnChanel = new JPanel();
        fr.jPanel4 = new JPanel();
        fr.lbCountChanel = new JLabel();
        fr.chanelCombo = new JComboBox<>();
        fr.jPanel1 = new JPanel();
        fr.cancelButton = new JButton();
        // Horizontal-only filler (zero height, maximum width 32767) that takes the spare width in
        // the button row.
        fr.filler = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(32767, 0));
        fr.okButton = new JButton();
        fr.setModalExclusionType(ModalExclusionType.APPLICATION_EXCLUDE);
        fr.setModalityType(Dialog.ModalityType.TOOLKIT_MODAL);
        fr.addWindowListener(fr);
        fr.getContentPane().setLayout(new GridBagLayout());
        // Labels, titles and messages all come from the "locale" bundle; a missing key throws
        // MissingResourceException while the form is being built.
        ResourceBundle rb = ResourceBundle.getBundle("locale");
        fr.jPanel3.setBorder(BorderFactory.createTitledBorder(rb.getString("FrParamController.jPanel3.border.title"))); // NOI18N

        fr.jLabel2.setText(rb.getString("FrParamController.jLabel2.text")); // NOI18N
        fr.jPanel3.add(fr.jLabel2);

        fr.minSpinner.setFont(fr.minSpinner.getFont().deriveFont(fr.minSpinner.getFont().getStyle() | Font.BOLD));
        // Range 25..80 in steps of 1, starting at 30. The max spinner gets the same model, so both
        // start equal, and OK rejects that until one is changed or filled from the device.
        fr.minSpinner.setModel(new SpinnerNumberModel(30, 25, 80, 1));
        fr.jPanel3.add(fr.minSpinner);

        fr.jLabel3.setText(rb.getString("FrParamController.jLabel3.text")); // NOI18N
        fr.jPanel3.add(fr.jLabel3);

        fr.maxSpinner.setFont(fr.maxSpinner.getFont().deriveFont(fr.maxSpinner.getFont().getStyle() | Font.BOLD));
        fr.maxSpinner.setModel(new SpinnerNumberModel(30, 25, 80, 1));
        fr.jPanel3.add(fr.maxSpinner);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.PAGE_START;
        // The temperature panel sits in cell (1,1), next to the channel panel at (0,1), under the
        // pressure panel that spans both columns of row 0.
        fr.getContentPane().add(fr.jPanel3, gridBagConstraints);

        fr.pnPressure1.setBorder(BorderFactory.createTitledBorder(rb.getString("FrParamController.pnPressure1.border.title"))); // NOI18N
        fr.pnPressure1.setMinimumSize(new Dimension(64, 64));
        fr.pnPressure1.setLayout(new GridBagLayout());

        fr.sensorProducerCombo.setFont(fr.sensorProducerCombo.getFont().deriveFont(fr.sensorProducerCombo.getFont().getStyle() | Font.BOLD));
        // The last, dashed entry is not one of the three names mapped in actionPerformed, so
        // selecting it sends producer code 4.
        fr.sensorProducerCombo.setModel(new DefaultComboBoxModel<>(new String[] { "BOSCH", "DELPHI", "DENSO", "----------" }));
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new Insets(0, 6, 6, 6);
        fr.pnPressure1.add(fr.sensorProducerCombo, gridBagConstraints1);

        fr.pressureSpinner.setFont(fr.pressureSpinner.getFont().deriveFont(fr.pressureSpinner.getFont().getStyle() | Font.BOLD));
        // Range 1400..3200 in steps of 100, starting at 1800; stateChanged also rounds typed
        // values up to a multiple of 100.
        fr.pressureSpinner.setModel(new SpinnerNumberModel(1800, 1400, 3200, 100));
        fr.pressureSpinner.addChangeListener(fr);

        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 2;
        gridBagConstraints2.gridy = 1;
        gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.insets = new Insets(0, 6, 6, 6);
        fr.pnPressure1.add(fr.pressureSpinner, gridBagConstraints2);

        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 0;
        gridBagConstraints3.gridwidth = 2;
        gridBagConstraints3.fill = GridBagConstraints.BOTH;
        gridBagConstraints3.anchor = GridBagConstraints.PAGE_START;
        gridBagConstraints3.weightx = 1.0;
        fr.getContentPane().add(fr.pnPressure1, gridBagConstraints3);

        fr.pnChanel.setLayout(new GridBagLayout());

        fr.jPanel4.setBorder(BorderFactory.createTitledBorder(rb.getString("FrParamController.pnChanel.border.title"))); // NOI18N
        fr.jPanel4.setFont(fr.jPanel4.getFont().deriveFont(fr.jPanel4.getFont().getStyle() | Font.BOLD));
        GridBagLayout jPanel4Layout = new GridBagLayout();
        // Zero-width columns and rows with a 5-pixel spacer between them; the label goes in column
        // 0 and the combo in column 2.
        jPanel4Layout.columnWidths = new int[] {0, 5, 0};
        jPanel4Layout.rowHeights = new int[] {0, 5, 0};
        fr.jPanel4.setLayout(jPanel4Layout);

        fr.lbCountChanel.setText(rb.getString("FrParamController.lbCountChanel.text")); // NOI18N
        GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
        gridBagConstraints4.gridx = 0;
        gridBagConstraints4.gridy = 0;
        gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints4.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints4.insets = new Insets(6, 6, 6, 6);
        fr.jPanel4.add(fr.lbCountChanel, gridBagConstraints4);

        fr.chanelCombo.setFont(fr.chanelCombo.getFont().deriveFont(fr.chanelCombo.getFont().getStyle() | Font.BOLD));
        // Same order as chanelOptions, which the constructor indexes to pick the selection.
        fr.chanelCombo.setModel(new DefaultComboBoxModel<>(new String[] { "1", "4" }));
        fr.chanelCombo.addActionListener(fr);
        GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
        gridBagConstraints5.gridx = 2;
        gridBagConstraints5.gridy = 0;
        gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints5.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints5.insets = new Insets(3, 3, 3, 3);
        fr.jPanel4.add(fr.chanelCombo, gridBagConstraints5);

        GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
        gridBagConstraints6.gridx = 2;
        gridBagConstraints6.gridy = 0;
        gridBagConstraints6.fill = GridBagConstraints.BOTH;
        gridBagConstraints6.weightx = 1.0;
        fr.pnChanel.add(fr.jPanel4, gridBagConstraints6);

        GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
        gridBagConstraints7.gridx = 0;
        gridBagConstraints7.gridy = 1;
        gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints7.anchor = GridBagConstraints.PAGE_START;
        fr.getContentPane().add(fr.pnChanel, gridBagConstraints7);

        fr.jPanel1.setLayout(new GridBagLayout());

        fr.cancelButton.setIcon(new ImageIcon(getClass().getResource("/resources/dialog-cancel.png"))); // NOI18N
        fr.cancelButton.setText(rb.getString("FrParamController.cancelButton.text")); // NOI18N
        fr.cancelButton.addActionListener(fr);
        GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
        gridBagConstraints8.gridx = 4;
        gridBagConstraints8.gridy = 0;
        gridBagConstraints8.anchor = GridBagConstraints.FIRST_LINE_END;
        gridBagConstraints8.insets = new Insets(6, 6, 6, 6);
        fr.jPanel1.add(fr.cancelButton, gridBagConstraints8);

        GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
        gridBagConstraints9.gridx = 0;
        gridBagConstraints9.gridy = 0;
        gridBagConstraints9.gridwidth = 3;
        gridBagConstraints9.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints9.anchor = GridBagConstraints.FIRST_LINE_END;
        gridBagConstraints9.weightx = 1.0;
        gridBagConstraints9.insets = new Insets(6, 6, 6, 6);
        // The filler spans columns 0..2 with weightx 1, which pushes OK (column 3) and Cancel
        // (column 4) to the right edge.
        fr.jPanel1.add(fr.filler, gridBagConstraints9);

        fr.okButton.setIcon(new ImageIcon(getClass().getResource("/resources/sc26051.png"))); // NOI18N
        fr.okButton.setText(rb.getString("FrParamController.okButton.text")); // NOI18N
        fr.okButton.addActionListener(fr);
        GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
        gridBagConstraints10.gridx = 3;
        gridBagConstraints10.gridy = 0;
        gridBagConstraints10.anchor = GridBagConstraints.FIRST_LINE_END;
        gridBagConstraints10.insets = new Insets(6, 6, 6, 6);
        fr.jPanel1.add(fr.okButton, gridBagConstraints10);

        // Enter pressed inside the dialog triggers the OK path.
        fr.getRootPane().setDefaultButton(fr.okButton);

        GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
        gridBagConstraints11.gridx = 0;
        gridBagConstraints11.gridy = 2;
        gridBagConstraints11.gridwidth = 2;
        gridBagConstraints11.fill = GridBagConstraints.BOTH;
        gridBagConstraints11.anchor = GridBagConstraints.FIRST_LINE_END;
        gridBagConstraints11.weighty = 1.0;
        fr.getContentPane().add(fr.jPanel1, gridBagConstraints11);

        fr.setSize(new Dimension(555, 236));
        fr.setLocationRelativeTo(null);

        setTitle(ResourceBundle.getBundle("locale").getString("УСТАНОВКИ:"));
        // Hides only the channel panel. The combo still holds a selection, and OK saves
        // CHANEL_COUNT from it either way.
        jPanel4.setVisible(countChanel);
        
        String cancelName = "cancel";
        InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Bound on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so Escape closes the
        // dialog from any focused field through closeDialog, which also clears busy.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancelName);
        ActionMap actionMap = getRootPane().getActionMap();
        actionMap.put(cancelName, new AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                closeDialog();
            }
        });
        
        // Widgets are filled from the device only when it is connected; otherwise they keep the
        // model defaults: 30 and 30, the first producer, 1800 and channel "1".
        if (pDevice.isConnected()){
            //декодируем количество каналов в коде контроллера
            pDevice.readCode();
            // split("") yields one string per character, and the fourth character (index 3) is
            // read as the channel count, so the code must be at least four characters long. For
            // example, if that character is "4", indexOf returns 1 and the combo selects "4"; any
            // other character gives -1 and the stored setting is used.
            String[] chars = pDevice.code.split("");
            int idx = Arrays.asList(chanelOptions).indexOf(chars[3]);
            
            if (idx>=0)
                chanelCombo.setSelectedIndex(idx);
            else if ((Database.getSetting("CHANEL_COUNT")==null)||
                                (Database.getSetting("CHANEL_COUNT").isEmpty())){
                chanelCombo.setSelectedItem("1");
            } else {
                chanelCombo.setSelectedItem(Database.getSetting("CHANEL_COUNT"));
            }
            pDevice.readPressureSensor();
            
            // Same rule as for channels: a producer name that is not in the combo model leaves the
            // current selection.
            sensorProducerCombo.setSelectedItem(pDevice.sensorProducer);
            pressureSpinner.setValue(pDevice.sensorPressure);
            
            pDevice.readTemperatureLimits(); 
                
            minSpinner.setValue(pDevice.minTemperature);
            maxSpinner.setValue(pDevice.maxTemperature);
       }
        
        // Sizes the dialog to its preferred layout size after the fields are filled, replacing the
        // fixed size set earlier.
        pack();
        
        //center the window
        setLocationRelativeTo(parent);
    }
    
    @Override
    public void actionPerformed(java.awt.event.ActionEvent e){
        // Cancel closes at once; nothing is saved or sent.
        if(e.getSource()==cancelButton){
               closeDialog();
        } else if(e.getSource()==okButton){
            
            Object[] options = { "Да", "Нет"};
            // Option index 0 equals YES_OPTION, so only the first button continues. The second
            // button, or closing the prompt (CLOSED_OPTION, -1), returns with the dialog still
            // open.
            int answer = JOptionPane.showOptionDialog(this, 
                String.format("<html><b>%s",
                    "Заменить параметры контроллера новыми значениями?"), 
                    ResourceBundle.getBundle("locale").getString("TITLE_START_TEST"), 
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, 
                    null, options, options[0]);
            
            if (answer!=JOptionPane.YES_OPTION)
                return;
            
            // запоминаем параметры в базе данных и 
            // записываем их в контроллер
            
            //read min max temperature limits
            int tmin = Integer.valueOf(minSpinner.getValue().toString());
            // Spinner values are Integers, so toString followed by valueOf gives back the same
            // number, within 25..80.
            int tmax = Integer.valueOf(maxSpinner.getValue().toString());
            
            //проверка правильности значений
            if (tmin >= tmax)
            {
                // When tmin >= tmax (for example both at the default 30), the error is shown,
                // focus moves to the min spinner and the dialog stays open with nothing saved.
                JOptionPane.showMessageDialog(this,
                    ResourceBundle.getBundle("locale").
                        getString("НЕВЕРНО УКАЗАНО ПАРАМЕТРЫ ТЕМЕРАТУРЫ!"),
                    ResourceBundle.getBundle("locale").getString("ОШИБКА:"),
                    JOptionPane.ERROR_MESSAGE);
                minSpinner.requestFocusInWindow();
                return;
            }
            else {
                //сохраняем количество каналов
                Database.saveSetting("CHANEL_COUNT", 
                                   chanelCombo.getSelectedItem().toString());
                // These settings are stored before the ping, so they persist even if the
                // controller does not answer.
                Database.saveSetting("PRESSURE_SENSOR_PRODUCER", 
                                   sensorProducerCombo.getSelectedItem().toString());
                Database.saveSetting("PRESSURE_SENSOR_PRESSURE", 
                                   pressureSpinner.getValue().toString());
                
                // The device is connected and stopped before ping. Commands are sent
                // only when both ping and isConnected succeed.
                device.connect();
                device.stop(true);
                
                // If the ping fails, no command is sent, but the dialog still closes once the
                // error message has been queued.
                if (device.ping())
                {
                    // записываем пределы температуры
                    if (device.isConnected()) {
                        // Example: tmin 30 and tmax 60 give "=30;60" under command code "151";
                        // replaceAll strips any spaces. isConnected is checked again before each
                        // send.
                        device.sendCommand(device.buildCommand("151",
                                String.format("=%s;%s", Integer.valueOf(tmin), Integer.valueOf(tmax)).replaceAll(" ", "")),
                                2000);
                    }
                    
                    // Producer and pressure are read back from the settings just saved, not from
                    // the widgets; the pressure string parses because it came from the spinner's
                    // Integer.
                    String sproducer = Database.getSetting("PRESSURE_SENSOR_PRODUCER");
                    int ppressure = Integer.valueOf(Database.getSetting("PRESSURE_SENSOR_PRESSURE"));
                    
                    // код производителя датчика давления
                    int producerCode = 4;
                    if (sproducer.equals("BOSCH")) {
                        producerCode = 1;
                    }
                    if (sproducer.equals("DELPHI")) {
                        producerCode = 2;
                    }
                    if (sproducer.equals("DENSO")) {
                        producerCode = 3;
                    }
                    if (device.isConnected()) {
                        // Example: the second producer with pressure 1800 gives "=2;1800" under
                        // command code "161".
                        device.sendCommand(device.buildCommand("161",
                                String.format("=%s;%s", Integer.valueOf(producerCode), Integer.valueOf(ppressure))
                                .replaceAll(" ", "")), 2000);
                    }
                    
                    // Refreshes the device's sensor and temperature-limit fields from the controller
                    // after the write.
                    device.readPressureSensor();
                    device.readTemperatureLimits();
                } 
                else {
                    // The message is deferred with invokeLater and shown with no parent, so it
                    // appears after closeDialog has hidden and disposed this dialog.
                    SwingUtilities.invokeLater(new Runnable(){
                        public void run(){
                            JOptionPane.showMessageDialog(null,
                                ResourceBundle.getBundle("locale").
                                    getString("НЕТ ОТВЕТА ОТ СТЕНДА, ПРОВЕРТЕ ПОДКЛЮЧЕНИЕ!"),
                                ResourceBundle.getBundle("locale").getString("ОШИБКА:"),
                                JOptionPane.ERROR_MESSAGE);
                        }
                    });
                }
                // Reached both after a successful write and after a failed ping.
                closeDialog();
            }  
                
        } else {
            Object object = e.getSource();
        }
    }
    
    @Override
    public void windowActivated(WindowEvent e) {}
    @Override
    public void windowClosed(WindowEvent e) {}
    @Override
    public void windowClosing(WindowEvent e) {
        // A JDialog's default close only hides the window; going through closeDialog also clears
        // busy and disposes the dialog.
        if (e.getSource()==this){
            closeDialog();
        }
    }
    @Override
    public void windowDeactivated(WindowEvent e) {}
    @Override
    public void windowDeiconified(WindowEvent e) {}
    @Override
    public void windowIconified(WindowEvent e) {}
    @Override
    public void windowOpened(WindowEvent e) {}
    
    @Override
    public void stateChanged(javax.swing.event.ChangeEvent e) {
        // Only the pressure spinner registers this listener; the source check keeps other sources
        // out.
        if (e.getSource()==pressureSpinner){
            //округление давления в большую сторону до сотен 
            int val = (Integer)pressureSpinner.getModel().getValue();
            // Rounds up to the next multiple of 100, for example 1850 becomes 1900, while values
            // already on a hundred stay as they are. SpinnerNumberModel fires no event when
            // setValue receives an equal value, so the nested call ends the recursion after at
            // most one extra pass.
            while ((val%100)!=0)
                val++;
            
            // Clamps the rounded value to the same 1400..3200 range as the spinner model.
            val = Math.min(Math.max(val, 1400), 3200);
            pressureSpinner.getModel().setValue(val);
        }
    }
    
    /**
     * The single exit path: it hides the dialog, clears busy so other code may use the device
     * again, then releases the window's resources. It does not restart the polling that the
     * constructor stopped.
     */
    private void closeDialog(){
        setVisible(false);
        device.busy = false;
        dispose();
    }
    
    /**
    * @params args the command line arguments
    */
    public static void main(String args[]) {
        // Standalone run with a new frame as parent and a fresh PumpController; true shows the
        // channel panel.
        FrParamController tcp = new FrParamController(new javax.swing.JFrame(), new PumpController(), true);
        
        tcp.setVisible(true);
        
        // Runs only after the modal dialog has closed, because setVisible blocks until then.
        System.exit(0);
        
    }

}
