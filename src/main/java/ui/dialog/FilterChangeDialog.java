/*
 * Shows a modal dialog for tracking a filter's service life. It reads the accumulated working
 * hours, the last change time and the hour limit from tb_setting. It lets the user run the pump
 * for a set number of seconds to record a filter change, and it saves a new limit on OK. The
 * constructor builds the layout, seeds default settings and calls loadSettings. The start button
 * hands the pump run and the database writes to a background thread, which posts loadSettings back
 * to the event thread. The pump's busy flag is raised when the dialog is built, cleared after each
 * run and cleared again in close, which every exit path goes through.
 */
package ui.dialog;

import app.db.Database;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import port.V2.PumpController;

/**
 * Modal dialog: the true passed to the JDialog constructor makes it block input to its parent
 * frame while shown.
 */
public class FilterChangeDialog extends JDialog {

    private static final Logger LOG = LoggerFactory.getLogger(FilterChangeDialog.class);
    /**
     * Shared by the constructor, the background pump run and close; the dialog never creates or
     * releases it, only toggles its busy flag and starts or stops it.
     */
    private PumpController pump;
    /**
     * Has no FROM clause, so it always yields exactly one row of three scalar subqueries. COALESCE
     * turns a missing setting into 0 or ''. Dividing by 1000, 60 and 60 turns a millisecond count
     * into hours, so 5400000 is shown as 1.500000 after rounding to six places.
     */
    public static String FILTER_QUERY_SQL = "SELECT \n" +
            "  COALESCE((SELECT ROUND(CAST(setting_value AS numeric)/1000/60/60, 6)\n" +
            "                          FROM tb_setting\n" +
            "                        WHERE id =  'FILTER_WORK') ,0) AS filter_work,\n" +
            "  COALESCE((SELECT setting_value\n" +
            "                          FROM tb_setting\n" +
            "                        WHERE id =  'FILTER_CHANGE') ,'') AS filter_change,\n" +
            "  COALESCE((SELECT CAST(setting_value AS numeric)\n" +
            "                          FROM tb_setting\n" +
            "                        WHERE id =  'FILTER_LIMIT') ,0) AS filter_limit\n";
    /**
     * Used only when the update below touched no row, so FILTER_CHANGE is created once and then
     * only updated.
     */
    private String insertChangeSql = "INSERT INTO tb_setting (id, setting_name, setting_value) VALUES ('FILTER_CHANGE', 'Change filter'," +
            "NOW())";
    /**
     * Stamps the change time with the database clock rather than the local one.
     */
    private String updateChangeSql = "UPDATE tb_setting SET setting_value = NOW() WHERE id =  'FILTER_CHANGE'";
    private JButton cancelButton;
    private JTextField changeDateField;
    private JFormattedTextField pumpTimeField;
    private JTextField workHoursField;
    private JButton startButton;
    private JFormattedTextField limitField;
    private JLabel changeLabel;
    private JLabel limitLabel;
    private JLabel fillerLabel;
    private JLabel pumpTimeLabel;
    private JPanel mainPanel;
    private JPanel buttonPanel;
    private JPanel pumpPanel;
    private JSeparator topSeparator;
    private JSeparator bottomSeparator;
    private JLabel infoLabel;
    private JButton okButton;

    /**
     * Builds every component, wires the listeners, then makes sure FILTER_LIMIT and FILTER_WORK
     * exist before the first loadSettings call fills the read-only fields.
     */
    public FilterChangeDialog(Frame parent, PumpController pump) {
        super(parent, true);
        this.pump = pump;
        // Marks the pump busy for as long as the dialog is open; close is the matching place that
        // clears it.
        pump.setBusy(true);
        FilterChangeDialog dialog = this;
        mainPanel = new JPanel();
        infoLabel = new JLabel();
        changeLabel = new JLabel();
        workHoursField = new JTextField();
        changeDateField = new JTextField();
        topSeparator = new JSeparator();
        limitLabel = new JLabel();
        limitField = new JFormattedTextField();
        bottomSeparator = new JSeparator();
        pumpPanel = new JPanel();
        startButton = new JButton();
        pumpTimeField = new JFormattedTextField();
        pumpTimeLabel = new JLabel();
        buttonPanel = new JPanel();
        cancelButton = new JButton();
        okButton = new JButton();
        fillerLabel = new JLabel();

        //======== this ========
        ResourceBundle bundles = ResourceBundle.getBundle("locale");
        setTitle(bundles.getString("FrFilterChange.title"));
        // Routes the window's close box through close, so it is ignored while a pump run is in
        // progress.
        addWindowListener(new WindowAdapter() {
            @Override
            public final void windowClosing(WindowEvent e) {
                close();
            }
        });
        // The middle row of 5 pixels is the gap between the main panel in row 0 and the button
        // panel in row 2.
        GridBagLayout contentPaneLayout = new GridBagLayout();
        ((GridBagLayout) contentPaneLayout).columnWidths = new int[]{0};
        ((GridBagLayout) contentPaneLayout).rowHeights = new int[]{0, 5, 0};
        getContentPane().setLayout(contentPaneLayout);

        //======== mainPanel ========
        {
            mainPanel.setBorder(BorderFactory.createTitledBorder(""));
            mainPanel.setLayout(new GridBagLayout());

            //---- infoLabel ----
            infoLabel.setText(bundles.getString("FrFilterChange.lbInfo.text"));
            mainPanel.add(infoLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(3, 3, 3, 3), 0, 0));

            //---- changeLabel ----
            changeLabel.setText(bundles.getString("FrFilterChange.jLabel1.text"));
            mainPanel.add(changeLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(3, 3, 3, 3), 0, 0));

            //---- workHoursField ----
            workHoursField.setEditable(false);
            // Keeps the current style bits and adds bold, so an italic font would stay italic.
            workHoursField.setFont(workHoursField.getFont().deriveFont(workHoursField.getFont().getStyle() | Font.BOLD));
            workHoursField.setHorizontalAlignment(SwingConstants.CENTER);
            // Disabled as well as non-editable, so the field is display only and cannot take
            // focus; loadSettings is the only writer.
            workHoursField.setEnabled(false);
            mainPanel.add(workHoursField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(3, 3, 3, 3), 32, 0));

            //---- changeDateField ----
            changeDateField.setEditable(false);
            changeDateField.setFont(changeDateField.getFont().deriveFont(changeDateField.getFont().getStyle() | Font.BOLD));
            changeDateField.setHorizontalAlignment(SwingConstants.CENTER);
            changeDateField.setEnabled(false);
            mainPanel.add(changeDateField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(3, 3, 3, 3), 32, 0));
            // Spans both columns to divide the read-only status rows from the editable limit row.
            mainPanel.add(topSeparator, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(3, 3, 3, 3), 0, 0));

            //---- limitLabel ----
            limitLabel.setText(bundles.getString("FrFilterChange.jLabel2.text"));
            mainPanel.add(limitLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(3, 3, 3, 3), 0, 0));

            //---- limitField ----
            limitField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("##0.####"))));
            // The formatter installed just above uses the pattern ##0.####, which allows up to
            // four decimals, so a limit such as 12.5 round-trips.
            limitField.setHorizontalAlignment(SwingConstants.CENTER);
            // The text from the bundle is only an initial display. The constructor later replaces
            // it with the stored FILTER_LIMIT when that parses as a Double.
            limitField.setText(bundles.getString("FrFilterChange.jFormattedTextField1.text"));
            mainPanel.add(limitField, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(3, 3, 3, 3), 32, 0));
            mainPanel.add(bottomSeparator, new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 0, 0), 0, 0));

            //======== pumpPanel ========
            {
                pumpPanel.setLayout(new GridBagLayout());

                //---- startButton ----
                startButton.setBackground(new Color(51, 51, 255));
                startButton.setFont(startButton.getFont().deriveFont(startButton.getFont().getStyle() | Font.BOLD, startButton.getFont().getSize() + 2f));
                startButton.setForeground(new Color(255, 255, 255));
                startButton.setText(bundles.getString("FrFilterChange.jButton1.text"));
                // Disabling the button first is what makes close refuse to act until the
                // background run re-enables it on the event thread.
                startButton.addActionListener(new ActionListener() {
                    @Override
                    public final void actionPerformed(ActionEvent e) {
                        startButton.setEnabled(false);
                        Runnable doPrint = new Runnable() {
                            @Override
                            public final void run() {
                                try {
                                    // The stop time is fixed before startPump, so the entered
                                    // value counts from here. With the default 30, stop is now
                                    // plus 30 × 1000 = 30000 ms.
                                    pump.setBusy(true);
                                    // run the pump for the entered number of seconds
                                    long stop = System.currentTimeMillis() + (Integer.valueOf(pumpTimeField.getValue().toString())) * 1000;
                                    pump.startPump();
                                    // Polls every 200 ms instead of one long sleep, so a run
                                    // overshoots its stop time by at most about one poll.
                                    while (System.currentTimeMillis() < stop) {
                                        try {
                                            Thread.sleep(200);
                                        } catch (InterruptedException ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                    // After the pump stops, the busy flag is cleared even though
                                    // the dialog stays open.
                                    pump.stopPump();
                                    pump.setBusy(false);

                                    int row;
                                    // Tries the update first. Its row count tells whether a
                                    // FILTER_CHANGE row already exists: 1 means it was stamped, 0
                                    // means it must be inserted.
                                    try (Statement st = Database.getConnection().createStatement()) {
                                        row = st.executeUpdate(updateChangeSql);
                                    }
                                    Database.getConnection().commit();
                                    // Only reached on the very first change, when no FILTER_CHANGE
                                    // row exists yet.
                                    if (row == 0) {
                                        try (Statement st = Database.getConnection().createStatement()) {
                                            st.execute(insertChangeSql);
                                        }
                                    }
                                    Database.getConnection().commit();
                                    // Resets the accumulated working time, so the hours shown by
                                    // loadSettings start again from 0 after a change.
                                    Database.saveSetting("FILTER_WORK", "0");

                                } catch (SQLException ex) {
                                    // A database failure is only logged; the UI refresh below
                                    // still runs and shows whatever the table now holds.
                                    LOG.error("", ex);
                                }
                                // Swing components are touched only from the event thread, so the
                                // refresh and re-enabling the start button are posted there.
                                // Re-enabling also lets close work again.
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public final void run() {
                                        loadSettings();
                                        startButton.setEnabled(true);
                                    }
                                });
                            }
                        };
                        // This runs on its own thread, so the wait loop does not hold the event
                        // dispatch thread and the dialog keeps repainting and taking input.
                        new Thread(doPrint).start();
                    }
                });
                // Placed at column 4 and spanning two columns, to the right of the label at column
                // 0 and the seconds field at column 1.
                pumpPanel.add(startButton, new GridBagConstraints(4, 3, 2, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(6, 6, 6, 6), 0, 0));

                //---- pumpTimeField ----
                pumpTimeField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("##0"))));
                // The formatter installed just above uses the pattern ##0, so only whole seconds
                // are accepted, and the run reads the committed value as an integer.
                pumpTimeField.setHorizontalAlignment(SwingConstants.CENTER);
                pumpTimeField.setText(bundles.getString("FrFilterChange.edTimeFuelPump.text"));
                pumpPanel.add(pumpTimeField, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(3, 3, 3, 3), 0, 0));

                //---- pumpTimeLabel ----
                pumpTimeLabel.setText(bundles.getString("FrFilterChange.jLabel4.text"));
                pumpPanel.add(pumpTimeLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(3, 3, 3, 3), 0, 0));
            }
            mainPanel.add(pumpPanel, new GridBagConstraints(0, 5, 2, 4, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 0, 0), 0, 0));
        }
        getContentPane().add(mainPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        //======== buttonPanel ========
        {
            // Column 0 holds a filler with weight 1 that pushes OK (column 2) and Cancel (column
            // 4) to the right, with 5-pixel gaps in columns 1 and 3.
            buttonPanel.setLayout(new GridBagLayout());
            ((GridBagLayout) buttonPanel.getLayout()).columnWidths = new int[]{0, 5, 0, 5, 0};
            ((GridBagLayout) buttonPanel.getLayout()).rowHeights = new int[]{0};

            //---- cancelButton ----
            cancelButton.setIcon(new ImageIcon(getClass().getResource("/resources/dialog-cancel.png")));
            cancelButton.setText(bundles.getString("FrFilterChange.cancelButton.text"));
            cancelButton.addActionListener(new ActionListener() {
                @Override
                public final void actionPerformed(ActionEvent e) {
                    close();
                }
            });
            buttonPanel.add(cancelButton, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.EAST, GridBagConstraints.NONE,
                    new Insets(3, 3, 3, 3), 0, 0));

            //---- okButton ----
            okButton.setIcon(new ImageIcon(getClass().getResource("/resources/dialog-ok.png")));
            okButton.setText(bundles.getString("FrFilterChange.okButton.text"));
            okButton.addActionListener(new ActionListener() {
                @Override
                public final void actionPerformed(ActionEvent e) {
                    // Commas become points so a locale-formatted value like 12,5 is stored as
                    // 12.5. The limit is saved before close, so it is written even when close then
                    // returns early during a pump run.
                    Database.saveSetting("FILTER_LIMIT", limitField.getText().replaceAll(",", "."));
                    close();
                }
            });
            buttonPanel.add(okButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.EAST, GridBagConstraints.NONE,
                    new Insets(3, 3, 3, 3), 22, 0));
            // Pressing Enter anywhere in the dialog triggers OK and so saves the limit.
            getRootPane().setDefaultButton(okButton);

            //---- fillerLabel ----
            buttonPanel.add(fillerLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
        }
        // Anchored to the last line so the buttons stay at the bottom when the dialog grows.
        getContentPane().add(buttonPanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.LAST_LINE_START, GridBagConstraints.HORIZONTAL,
                new Insets(3, 3, 3, 3), 0, 0));

        // Packs once here so the dialog has a size before loadSettings packs and centres it again
        // with real values.
        dialog.pack();


        String cancelName = "cancel";
        // Escape is bound on the root pane for any focused descendant, so it closes the dialog
        // from any field, through the same close guard.
        InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancelName);
        ActionMap actionMap = getRootPane().getActionMap();
        actionMap.put(cancelName, new AbstractAction() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                close();
            }
        });

        // An empty or missing limit is treated as a first use: the limit defaults to 50 and the
        // working time is reset to 0.
        if (Database.getSetting("FILTER_LIMIT") == null || Database.getSetting("FILTER_LIMIT").isEmpty()) {
            Database.saveSetting("FILTER_LIMIT", "50");
            Database.saveSetting("FILTER_WORK", "0");
        }
        try {
            // A stored limit that does not parse as a Double is ignored, leaving the bundle text
            // in the field.
            limitField.setValue(Double.valueOf(Database.getSetting("FILTER_LIMIT")));
        } catch (Exception ex) {
        }
        // Default run length of 30 seconds; the user may change it before pressing start.
        pumpTimeField.setValue(30);

        // Fills the read-only fields only after the defaults above are saved, so the query finds
        // FILTER_LIMIT.
        dialog.loadSettings();

    }

    /**
     * Called from the constructor and after each pump run, always on the event thread. It clears
     * both fields first, so a failed query leaves them empty rather than stale.
     */
    private void loadSettings() {
        workHoursField.setText("");
        changeDateField.setText("");
        long sta = System.currentTimeMillis();
        try (Statement st = Database.getConnection().createStatement();
             ResultSet rs = st.executeQuery(FILTER_QUERY_SQL)) {
            System.out.println(System.currentTimeMillis() - sta);

            // The query has no FROM clause, so a row is always present when execution succeeds.
            if (rs.next()) {
                workHoursField.setText(rs.getString("filter_work"));
                changeDateField.setText(rs.getString("filter_change"));

            }
        } catch (SQLException ex) {
            LOG.error("", ex);
        }
        // Overrides the query's change time with the setting text cut to its first 16 characters,
        // so a longer stored timestamp is shown without its tail.
        if (Database.getSetting("FILTER_CHANGE") != null && Database.getSetting("FILTER_CHANGE").length() > 16) {
            changeDateField.setText(Database.getSetting("FILTER_CHANGE").substring(0, 16));
        }
        // Repacks for the new text widths and recentres on the screen, since null means no
        // relative component.
        pack();
        setLocationRelativeTo(null);
    }

    private void close() {
        // The dialog stays open while the pump runs: the start button is off until the run ends.
        if (!startButton.isEnabled()) return;
        // Hides before clearing the busy flag and releasing the window's resources with dispose.
        setVisible(false);
        pump.setBusy(false);
        dispose();
    }

}
