/*
 * Edits a list of injector drive profiles in a modal dialog and stores them as tab-separated lines
 * in ./dataUser/calleVik.txt. The static loadProfiles reads that file into InjectorProfile objects
 * and registers each one in the shared OpenType.catalog, after dropping catalog entries with a
 * negative openTypeId, so a reload replaces what an earlier load added. In the dialog, selecting a
 * table row copies that profile into the form fields and redraws a current and voltage trace with
 * JFreeChart. Save copies the form back into the profile, rewrites the whole file from the list
 * and redraws. The piezo check box decides which form fields are visible, and closing the dialog
 * reloads profiles from the file.
 */
package calleVik;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import org.jdesktop.swingx.JXTable;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.injection.OpenType;

/**
 * Modal dialog around one list of profiles; the table model, every button handler and the
 * selection listener reach it through the profiles field and index it by model row, never by view
 * row.
 */
public class FrCalleVik extends JDialog
{
    /**
     * Holds one profile. The dialog and loadProfiles read and write its fields directly, and the
     * initializers here are the values a profile made by the add button starts from before any
     * save.
     */
    public static final class InjectorProfile implements Serializable
    {
        String name = "- - -";
        String manufacturer = "- - -";
        /**
         * The save handler writes only 1 or 2 here. Any stored value other than 2 shows as
         * unchecked in the form and table, and loadProfiles passes batteryVoltage to OpenType only
         * when the value is exactly 1.
         */
        public int type = 1; // 2 - piezo
        int holdTime = 10;
        public int batteryVoltage = 14;
        public int capacitorVoltage = 60;
        public int extinguishVoltage = -48;
        public int closingVoltage = -48;
        public double pullInCurrent = 21.75;
        public double openingCurrent = 20.0;
        public double holdCurrent = 21.75;
        public int openTime = 100;
        /**
         * The form maps combo index 0 to 0 and index 1 to 2. Going the other way, any nonzero
         * stored value selects index 1.
         */
        public int openType = 0; // 0 - negative voltage; 2 - free decay
        /**
         * Same mapping as openType, except that combo index 1 is stored as 1.
         */
        public int closeType = 0; // 0 - negative voltage; 1 - free decay
        
        /**
         * These three have no initializer, so a new profile starts at 0 and 0.0. Their form fields
         * are shown only while the piezo box is checked, but the file stores them for every
         * profile.
         */
        public int openingVoltage;
        public int closeTime;
        public double closingCurrent;
    }
    
    private static final Logger logger = LoggerFactory.getLogger(FrCalleVik.class);
    
    /**
     * Backs the table. The window-closed handler swaps in a freshly loaded list, and
     * ProfileTableModel reads this field on every call, so nothing should keep its own reference
     * to an older list.
     */
    private ArrayList<InjectorProfile> profiles;
    /**
     * Created once, after the first load, and installed on profileTable; every edit to the list is
     * followed by fireTableDataChanged on it.
     */
    private ProfileTableModel tableModel;
    private JTextField nameField;
    private JCheckBox piezoCheckBox;
    private JFormattedTextField batteryVoltageField;
    private JFormattedTextField capacitorVoltageField;
    private JFormattedTextField closingVoltageField;
    private JFormattedTextField extinguishVoltageField;
    private JFormattedTextField openingVoltageField;
    private JFormattedTextField closingCurrentField;
    private JFormattedTextField holdCurrentField;
    private JFormattedTextField openingCurrentField;
    private JFormattedTextField pullInCurrentField;
    private JFormattedTextField closeTimeField;
    private JFormattedTextField holdTimeField;
    private JFormattedTextField openTimeField;
    private JComboBox<String> manufacturerCombo;
    private JComboBox<String> closeTypeCombo;
    private JComboBox<String> openTypeCombo;
    private Box.Filler rightFiller;
    private Box.Filler leftFiller;
    private JButton saveButton;
    private JButton cancelButton;
    private JButton reloadButton;
    private JButton addButton;
    private JButton removeButton;
    private JLabel manufacturerLabel;
    private JLabel nameLabel;
    private JPanel detailsPanel;
    private JPanel buttonPanel;
    private JPanel parametersPanel;
    private JPanel tablePanel;
    private JPanel tableButtonPanel;
    private JPanel paramGridPanel;
    private JScrollPane tableScrollPane;
    private JSeparator separatorBottom;
    private JSeparator separatorTop;
    private JSeparator separatorMiddle;
    private JSplitPane splitPane;
    /**
     * JXTable can sort its rows, so a view row can differ from a list index; every handler
     * converts with convertRowIndexToModel before touching profiles.
     */
    private JXTable profileTable;
    private JLabel batteryVoltageLabel;
    private JLabel capacitorVoltageLabel;
    private JLabel closingVoltageLabel;
    private JLabel extinguishVoltageLabel;
    private JLabel openingVoltageLabel;
    private JLabel closingCurrentLabel;
    private JLabel holdCurrentLabel;
    private JLabel openingCurrentLabel;
    private JLabel pullInCurrentLabel;
    private JLabel closeTimeLabel;
    private JLabel holdTimeLabel;
    private JLabel openTimeLabel;
    private JLabel closeTypeLabel;
    private JLabel openTypeLabel;
    /**
     * Emptied and refilled with a new ChartPanel on each updateChart call; it uses BorderLayout,
     * set in the constructor.
     */
    private JPanel chartPanel;
    
    /**
     * Builds and places every component, wires the handlers, then loads the profiles and only
     * after that installs the table model, because getRowCount reads profiles.size().
     */
    public FrCalleVik()
    {
        splitPane = new JSplitPane();
        tablePanel = new JPanel();
        tableButtonPanel = new JPanel();
        addButton = new JButton();
        removeButton = new JButton();
        // Minimum and preferred width are 32 and maximum height 32767; with weightx 1 in its grid
        // cell it soaks up spare width and pushes the buttons to the right.
        leftFiller = new Box.Filler(new Dimension(32, 0), new Dimension(32, 0), new Dimension(32, 32767));
        tableScrollPane = new JScrollPane();
        profileTable = new JXTable();
        detailsPanel = new JPanel();
        parametersPanel = new JPanel();
        manufacturerLabel = new JLabel();
        manufacturerCombo = new JComboBox<>();
        piezoCheckBox = new JCheckBox();
        nameLabel = new JLabel();
        nameField = new JTextField();
        batteryVoltageLabel = new JLabel();
        batteryVoltageField = new JFormattedTextField();
        capacitorVoltageLabel = new JLabel();
        capacitorVoltageField = new JFormattedTextField();
        extinguishVoltageLabel = new JLabel();
        extinguishVoltageField = new JFormattedTextField();
        separatorBottom = new JSeparator();
        openingVoltageLabel = new JLabel();
        openingVoltageField = new JFormattedTextField();
        closingVoltageLabel = new JLabel();
        closingVoltageField = new JFormattedTextField();
        separatorTop = new JSeparator();
        separatorMiddle = new JSeparator();
        paramGridPanel = new JPanel();
        chartPanel = new JPanel();
        pullInCurrentLabel = new JLabel();
        openingCurrentLabel = new JLabel();
        closingCurrentLabel = new JLabel();
        holdCurrentLabel = new JLabel();
        pullInCurrentField = new JFormattedTextField();
        openingCurrentField = new JFormattedTextField();
        holdCurrentField = new JFormattedTextField();
        closingCurrentField = new JFormattedTextField();
        openTimeLabel = new JLabel();
        openTimeField = new JFormattedTextField();
        reloadButton = new JButton();
        openTypeLabel = new JLabel();
        closeTypeLabel = new JLabel();
        openTypeCombo = new JComboBox<>();
        closeTypeCombo = new JComboBox<>();
        holdTimeLabel = new JLabel();
        holdTimeField = new JFormattedTextField();
        closeTimeLabel = new JLabel();
        closeTimeField = new JFormattedTextField();
        buttonPanel = new JPanel();
        saveButton = new JButton();
        cancelButton = new JButton();
        rightFiller = new Box.Filler(new Dimension(32, 0), new Dimension(32, 0), new Dimension(32, 32767));
        
        // Dispose, unlike hide, fires windowClosed, which is what triggers the reload below.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosed(WindowEvent evt)
            {
                // Reloads into a new list, so additions or removals that were never saved are
                // dropped and OpenType.catalog is rebuilt to match the file.
                profiles = new ArrayList<>();
                loadProfiles(profiles);
            }
        });
        
        // Divider starts 200 pixels from the left, leaving the rest to the details side.
        splitPane.setDividerLocation(200);
        
        tablePanel.setBorder(BorderFactory.createTitledBorder(""));
        tablePanel.setLayout(new GridBagLayout());
        
        tableButtonPanel.setLayout(new GridBagLayout());
        
        addButton.setIcon(new ImageIcon(getClass().getResource("/resources/buttonplus.png"))); // NOI18N
        addButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                // The new profile carries the InjectorProfile defaults and reaches the file only
                // when Save is pressed, since Save writes the entire list.
                profiles.add(new InjectorProfile());
                tableModel.fireTableDataChanged();
            }
        });
        // tableButtonPanel uses columns 0, 2 and 4: the stretching filler in column 0 pushes
        // remove (column 2) and add (column 4) to the right edge.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        tableButtonPanel.add(addButton, gridBagConstraints);
        
        removeButton.setIcon(new ImageIcon(getClass().getResource("/resources/buttonminus.png"))); // NOI18N
        removeButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                // getSelectedRow is a view index and returns -1 when nothing is selected; this
                // check guards it before it is converted to the list index.
                if((profileTable.getSelectedRow() >= 0) && (profileTable.getSelectedRow() < profiles.size()))
                {
                    profiles.remove(profileTable.convertRowIndexToModel(profileTable.getSelectedRow()));
                    // A full data change can reset the table selection; the selection listener
                    // then takes its else branch and disables the form.
                    tableModel.fireTableDataChanged();
                    profileTable.updateUI();
                }
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        tableButtonPanel.add(removeButton, gridBagConstraints);
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 32;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        tableButtonPanel.add(leftFiller, gridBagConstraints);
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LAST_LINE_END;
        tablePanel.add(tableButtonPanel, gridBagConstraints);
        
        // Temporary model with four empty rows; ProfileTableModel replaces it once the profiles
        // are loaded further down.
        profileTable.setModel(new DefaultTableModel(
            new Object [][]
            {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String []
                {
                    "Title 1", "Title 2", "Title 3", "Title 4"
                }
        ));
        tableScrollPane.setViewportView(profileTable);
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        tablePanel.add(tableScrollPane, gridBagConstraints);
        
        splitPane.setLeftComponent(tablePanel);
        
        detailsPanel.setBorder(BorderFactory.createTitledBorder(""));
        GridBagLayout layout = new GridBagLayout();
        // detailsPanel has one column. Row 0 holds parametersPanel, row 1 is a 5-pixel gap and row
        // 2 holds the Save and Cancel bar.
        layout.columnWidths = new int[]
        {
            0
        };
        layout.rowHeights = new int[]
        {
            0, 5, 0
        };
        detailsPanel.setLayout(layout);
        
        layout = new GridBagLayout();
        // Content goes in even columns and rows, and the odd entries of 5 are fixed gaps, so rows
        // 0 to 26 give 14 content rows.
        layout.columnWidths = new int[]
        {
            0, 5, 0
        };
        layout.rowHeights = new int[]
        {
              0,  5,  0,  5,  0,  5,  0,  5,  0,  5,  0,  5,  0,  5,  0,  5,  0,  5,  0,  5,  0,  5,  0,  5,  0,  5,  0
        };
        parametersPanel.setLayout(layout);
        
        manufacturerLabel.setText("\u041f\u0440\u043e\u0438\u0437\u0432\u043e\u0434\u0438\u0442\u0435\u043b\u044c"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        parametersPanel.add(manufacturerLabel, gridBagConstraints);
        
        // The selection listener selects by equal string and Save stores
        // getSelectedItem().toString(), so only these five strings round-trip through the form.
        manufacturerCombo.setModel(new DefaultComboBoxModel<>(new String[] {"- - -", "BOSCH", "DELPHI", "SIEMENS", "DENSO"})); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        parametersPanel.add(manufacturerCombo, gridBagConstraints);
        
        piezoCheckBox.setText("\u041f\u044c\u0435\u0437\u043e"); // NOI18N
        piezoCheckBox.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                updateFieldVisibility();
            }
        });
        // Shares cell (2,0) with manufacturerCombo, anchored to its right. The constructor hides
        // it after building, and nothing in this class shows it again, so the form never changes a
        // profile's type.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        parametersPanel.add(piezoCheckBox, gridBagConstraints);
        
        nameLabel.setText("\u041d\u0430\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u043d\u0438\u0435"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        parametersPanel.add(nameLabel, gridBagConstraints);
        
        // Overwritten by the selection listener before the form is enabled, so this text is seen
        // only while no row has been selected.
        nameField.setText("- - - - -"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 59;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        parametersPanel.add(nameField, gridBagConstraints);
        
        batteryVoltageLabel.setText("\u041d\u0430\u043f\u0440\u044f\u0436\u0435\u043d\u0438\u0435 \u0431\u0430\u0442\u0430\u0440\u0435\u0438"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // Rows 16 to 24 sit below paramGridPanel, which fills row 6, so the voltage fields come
        // after the chart block.
        gridBagConstraints.gridy = 16;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        parametersPanel.add(batteryVoltageLabel, gridBagConstraints);
        
        // The '#0' pattern has no grouping separator, so getText gives plain digits with an
        // optional minus sign, e.g. '-48', which Integer.valueOf in the Save handler can parse.
        batteryVoltageField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#0"))));
        batteryVoltageField.setToolTipText("");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 16;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.weightx = 1.0;
        parametersPanel.add(batteryVoltageField, gridBagConstraints);
        
        capacitorVoltageLabel.setText("\u041d\u0430\u043f\u0440\u044f\u0436\u0435\u043d\u0438\u0435 \u043a\u043e\u043d\u0434\u0435\u043d\u0441\u0430\u0442\u043e\u0440\u0430"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 18;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        parametersPanel.add(capacitorVoltageLabel, gridBagConstraints);
        
        capacitorVoltageField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#0"))));
        capacitorVoltageField.setToolTipText("");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 18;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.weightx = 1.0;
        parametersPanel.add(capacitorVoltageField, gridBagConstraints);
        
        extinguishVoltageLabel.setText("\u041d\u0430\u043f\u0440\u044f\u0436\u0435\u043d\u0438\u0435 \u0433\u0430\u0448\u0435\u043d\u0438\u044f"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 20;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        parametersPanel.add(extinguishVoltageLabel, gridBagConstraints);
        
        extinguishVoltageField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#0"))));
        extinguishVoltageField.setToolTipText("");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 20;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.weightx = 1.0;
        parametersPanel.add(extinguishVoltageField, gridBagConstraints);
        
        // Row 26 is the last row of this panel, so this separator closes the form.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 26;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        parametersPanel.add(separatorBottom, gridBagConstraints);
        
        openingVoltageLabel.setText("\u041d\u0430\u043f\u0440\u044f\u0436\u0435\u043d\u0438\u0435 \u043e\u0442\u043a\u0440\u044b\u0442\u0438\u044f"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 22;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        parametersPanel.add(openingVoltageLabel, gridBagConstraints);
        
        openingVoltageField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#0"))));
        openingVoltageField.setToolTipText("");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 22;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.weightx = 1.0;
        parametersPanel.add(openingVoltageField, gridBagConstraints);
        
        closingVoltageLabel.setText("\u041d\u0430\u043f\u0440\u044f\u0436\u0435\u043d\u0438\u0435 \u0437\u0430\u043a\u0440\u044b\u0442\u0438\u044f"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 24;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        parametersPanel.add(closingVoltageLabel, gridBagConstraints);
        
        closingVoltageField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#0"))));
        closingVoltageField.setToolTipText("");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 24;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.weightx = 1.0;
        parametersPanel.add(closingVoltageField, gridBagConstraints);
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        parametersPanel.add(separatorTop, gridBagConstraints);
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        parametersPanel.add(separatorMiddle, gridBagConstraints);
        
        // ======== Grid Panel ========
        
        layout = new GridBagLayout();
        // 37 row entries give content rows 0 to 36 in even steps, with 5-pixel gaps in the odd
        // rows.
        layout.columnWidths = new int[]
        {
              0,  5,  0
        };
        layout.rowHeights = new int[]
        {
              0,  5,  0,  5,  0,  5,  0,  5,  0,  5,  0,  5,  0,  5,  0,  5,  0,  5,  0,  5,  0,  5,  0,  5,  0,  5,  0,
              5,  0,  5,  0,  5,  0,  5,  0,  5,  0
        };
        paramGridPanel.setLayout(layout);
        
        // ======== График ========
        
        chartPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
        chartPanel.setLayout(new BorderLayout());
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // Spans all 37 rows, so the chart fills column 0 next to the labels and fields stacked in
        // column 2; the padding keeps it at least 64 pixels larger than its minimum.
        gridBagConstraints.gridheight = 37;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 64;
        gridBagConstraints.ipady = 64;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        paramGridPanel.add(chartPanel, gridBagConstraints);
        
        // ======== pull in current label ========
        
        pullInCurrentLabel.setText("\u0422\u043e\u043a \u0441\u0442\u0440\u0430\u0433\u0438\u0432\u0430\u043d\u0438\u044f"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        paramGridPanel.add(pullInCurrentLabel, gridBagConstraints);
        
        // ======== opening current label ========
        
        openingCurrentLabel.setText("\u0422\u043e\u043a \u043e\u0442\u043a\u0440\u044b\u0442\u0438\u044f"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        paramGridPanel.add(openingCurrentLabel, gridBagConstraints);
        
        // ======== closing current label ========
        
        closingCurrentLabel.setText("\u0422\u043e\u043a \u0437\u0430\u043a\u0440\u044b\u0442\u0438\u044f"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 12;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        paramGridPanel.add(closingCurrentLabel, gridBagConstraints);
        
        // ======== hold current label ========
        
        holdCurrentLabel.setText("\u0422\u043e\u043a \u0443\u0434\u0435\u0440\u0436\u0430\u043d\u0438\u044f"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        paramGridPanel.add(holdCurrentLabel, gridBagConstraints);
        
        // ======== pullInCurrent field ========
        
        pullInCurrentField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#0.00"))));
        pullInCurrentField.setToolTipText("");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        paramGridPanel.add(pullInCurrentField, gridBagConstraints);
        
        // ======== openingCurrent field ========
        
        openingCurrentField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#0.00"))));
        openingCurrentField.setToolTipText("");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        paramGridPanel.add(openingCurrentField, gridBagConstraints);
        
        // ======== holdCurrent field ========
        
        holdCurrentField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#0.00"))));
        holdCurrentField.setToolTipText("");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        paramGridPanel.add(holdCurrentField, gridBagConstraints);
        
        // ======== closingCurrent field ========
        
        closingCurrentField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#0.00"))));
        closingCurrentField.setToolTipText("");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 14;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        paramGridPanel.add(closingCurrentField, gridBagConstraints);
        
        // ======== openTimeLabel label ========
        
        openTimeLabel.setText("\u0412\u0440\u0435\u043c\u044f \u043e\u0442\u043a\u0440\u044b\u0442\u0438\u044f"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 16;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        paramGridPanel.add(openTimeLabel, gridBagConstraints);
        
        // ======== openTime field ========
        
        openTimeField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#0"))));
        openTimeField.setToolTipText("");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 18;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        paramGridPanel.add(openTimeField, gridBagConstraints);
        
        // ======== Reload button ========
        
        reloadButton.setIcon(new ImageIcon(getClass().getResource("/resources/lc_reload.png"))); // NOI18N
        // Redraws from whatever the fields hold now, without touching the stored profile or the
        // file.
        reloadButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                updateChart();
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 36;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        paramGridPanel.add(reloadButton, gridBagConstraints);
        
        // ======== OpenType label ========
        
        openTypeLabel.setText("\u0422\u0438\u043f \u0433\u0430\u0448\u0435\u043d\u0438\u044f"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 28;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        paramGridPanel.add(openTypeLabel, gridBagConstraints);
        
        closeTypeLabel.setText("\u0422\u0438\u043f \u0437\u0430\u043a\u0440\u044b\u0442\u0438\u044f"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 32;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        paramGridPanel.add(closeTypeLabel, gridBagConstraints);
        
        // Index 0 and index 1 of both combos are turned into stored codes by the Save handler and
        // back into indexes by the selection listener.
        openTypeCombo.setModel(new DefaultComboBoxModel<>(new String[] {"\u043e\u0442\u0440\u0438\u0446\u0430\u0442\u0435\u043b\u044c\u043d\u043e\u0435 \u043d\u0430\u043f\u0440\u044f\u0436\u0435\u043d\u0438\u0435", "\u0441\u0432\u043e\u0431\u043e\u0434\u043d\u043e\u0435 \u0437\u0430\u0442\u0443\u0445\u0430\u043d\u0438\u0435"})); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 30;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        paramGridPanel.add(openTypeCombo, gridBagConstraints);
        
        closeTypeCombo.setModel(new DefaultComboBoxModel<>(new String[] {"\u043e\u0442\u0440\u0438\u0446\u0430\u0442\u0435\u043b\u044c\u043d\u043e\u0435 \u043d\u0430\u043f\u0440\u044f\u0436\u0435\u043d\u0438\u0435", "\u0441\u0432\u043e\u0431\u043e\u0434\u043d\u043e\u0435 \u0437\u0430\u0442\u0443\u0445\u0430\u043d\u0438\u0435"})); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 34;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        paramGridPanel.add(closeTypeCombo, gridBagConstraints);
        
        // ======== holdTimeLabel ========
        
        holdTimeLabel.setText("\u0412\u0440\u0435\u043c\u044f \u0443\u0434\u0435\u0440\u0436\u0430\u043d\u0438\u044f"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 20;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        paramGridPanel.add(holdTimeLabel, gridBagConstraints);
        
        // ======== holdTime field ========
        
        holdTimeField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#0"))));
        holdTimeField.setToolTipText("");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 22;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        paramGridPanel.add(holdTimeField, gridBagConstraints);
        
        // ======== closeTimeLabel ========
        
        closeTimeLabel.setText("\u0412\u0440\u0435\u043c\u044f \u0437\u0430\u043a\u0440\u044b\u0442\u0438\u044f"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 24;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        paramGridPanel.add(closeTimeLabel, gridBagConstraints);
        
        // ======== closeTime field ========
        
        closeTimeField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#0"))));
        closeTimeField.setToolTipText("");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 26;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        paramGridPanel.add(closeTimeField, gridBagConstraints);
        
        // Row 6 of parametersPanel spans all three columns and takes the vertical stretch, so the
        // chart grows with the dialog.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 3.0;
        gridBagConstraints.weighty = 1.0;
        parametersPanel.add(paramGridPanel, gridBagConstraints);
        
        // ======== ^^^ Grid Panel ^^^ ========
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 100;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        detailsPanel.add(parametersPanel, gridBagConstraints);
        
        layout = new GridBagLayout();
        // Columns 0, 2 and 4 with 5-pixel gaps; the filler in column 0 pushes Cancel and Save to
        // the right.
        layout.columnWidths = new int[]
        {
            0,  5,  0,  5,  0
        };
        layout.rowHeights = new int[]
        {
            0
        };
        buttonPanel.setLayout(layout);
        
        saveButton.setIcon(new ImageIcon(getClass().getResource("/resources/sc26051.png"))); // NOI18N
        saveButton.setText("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c");
        // Copies the form into the selected profile, rewrites the file with every profile in the
        // list, then redraws. Integer.valueOf and Double.valueOf throw NumberFormatException on
        // text that does not parse, which leaves this handler before the file is written.
        saveButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                if((profileTable.getSelectedRow() >= 0) && (profileTable.getSelectedRow() < profiles.size()))
                {
                    // The view row is converted once and reused, because the table change below
                    // can move or clear the selection.
                    int index = profileTable.convertRowIndexToModel(profileTable.getSelectedRow());
                    InjectorProfile profile = profiles.get(index);
                    if(profile != null)
                    {
                        profile.name = nameField.getText().trim();
                        // The combo always has a selected item, since its list is never empty.
                        profile.manufacturer = manufacturerCombo.getSelectedItem().toString();
                        // Unchecked stores 1, so any stored type other than 2 is written back as
                        // 1.
                        profile.type = piezoCheckBox.isSelected()? 2 : 1;
                        profile.holdTime = Integer.valueOf(holdTimeField.getText());
                        profile.openTime = Integer.valueOf(openTimeField.getText());
                        profile.closeTime = Integer.valueOf(closeTimeField.getText());
                        profile.batteryVoltage = Integer.valueOf(batteryVoltageField.getText());
                        profile.capacitorVoltage = Integer.valueOf(capacitorVoltageField.getText());
                        profile.extinguishVoltage = Integer.valueOf(extinguishVoltageField.getText());
                        profile.openingVoltage = Integer.valueOf(openingVoltageField.getText());
                        profile.closingVoltage = Integer.valueOf(closingVoltageField.getText());
                        // Removing spaces and replacing commas with dots lets Double.valueOf
                        // accept locale text, e.g. '21,75' becomes '21.75' and parses to 21.75.
                        profile.holdCurrent = Double.valueOf(holdCurrentField.getText().replaceAll(" ", "").replaceAll(",", "."));
                        profile.pullInCurrent = Double.valueOf(pullInCurrentField.getText().replaceAll(" ", "").replaceAll(",", "."));
                        profile.openingCurrent = Double.valueOf(openingCurrentField.getText().replaceAll(" ", "").replaceAll(",", "."));
                        profile.closingCurrent = Double.valueOf(closingCurrentField.getText().replaceAll(" ", "").replaceAll(",", "."));
                        // Index 1 stores 2 for openType but 1 for closeType, matching the codes on
                        // InjectorProfile.
                        profile.openType = (openTypeCombo.getSelectedIndex() == 0)? 0 : 2;
                        profile.closeType = (closeTypeCombo.getSelectedIndex() == 0)? 0 : 1;
                    }
                    // A full data change can reset the table selection, so the edited row is
                    // selected again by turning its model index back into a view index. That fires
                    // the selection listener, which reloads the form from the profile just saved
                    // and redraws the chart.
                    tableModel.fireTableDataChanged();
                    if(index >= 0)
                    {
                        profileTable.getSelectionModel().setSelectionInterval(profileTable.convertRowIndexToView(index), profileTable.convertRowIndexToView(index));
                    }
                    profileTable.updateUI();
                }
                try
                {
                    // Relative path, resolved against the process working directory; mkdirs
                    // creates dataUser when it is absent.
                    File file = new File("./dataUser/calleVik.txt");
                    file.getParentFile().mkdirs();
                    // Opening the stream truncates the file, then every profile is written in list
                    // order, including ones added but never edited. UTF8 matches the charset
                    // loadProfiles reads with.
                    try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF8")))
                    {
                        for (InjectorProfile profile : profiles)
                        {
                            // One line per profile with 17 tab-separated fields, numbered 0 to 16
                            // in the trailing comments. This order must match the indexes in
                            // loadProfiles, not the declaration order in InjectorProfile.
                            String string = "";
                            string = profile.manufacturer; // 0
                            writer.write(string); // 0
                            writer.write("\t");
                            string = profile.name; // 1
                            writer.write(string); // 1
                            writer.write("\t");
                            string = String.valueOf(profile.type); // 2
                            writer.write(string); // 2
                            writer.write("\t");
                            string = String.valueOf(profile.holdTime); // 3
                            writer.write(string); // 3
                            writer.write("\t");
                            string = String.valueOf(profile.batteryVoltage); // 4
                            writer.write(string); // 4
                            writer.write("\t");
                            string = String.valueOf(profile.capacitorVoltage); // 5
                            writer.write(string); // 5
                            writer.write("\t");
                            string = String.valueOf(profile.extinguishVoltage); // 6
                            writer.write(string); // 6
                            writer.write("\t");
                            string = String.valueOf(profile.openingVoltage); // 7
                            writer.write(string); // 7
                            writer.write("\t");
                            string = String.valueOf(profile.closingVoltage); // 8
                            writer.write(string); // 8
                            writer.write("\t");
                            // String.format follows the default locale, so a comma separator is
                            // turned back into a dot here; e.g. 21.75 is written as 21.75 and 20.0
                            // as 20.00, which Double.valueOf reads on load.
                            string = String.format("%.2f", profile.pullInCurrent).replace(" ", "").replace(",", "."); // 9
                            writer.write(string); // 9
                            writer.write("\t");
                            string = String.format("%.2f", profile.openingCurrent).replace(" ", "").replace(",", "."); // 10
                            writer.write(string); // 10
                            writer.write("\t");
                            string = String.format("%.2f", profile.closingCurrent).replace(" ", "").replace(",", "."); // 11
                            writer.write(string); // 11
                            writer.write("\t");
                            string = String.format("%.2f", profile.holdCurrent).replace(" ", "").replace(",", "."); // 12
                            writer.write(string); // 12
                            writer.write("\t");
                            string = String.valueOf(profile.openTime); // 13
                            writer.write(string); // 13
                            writer.write("\t");
                            string = String.valueOf(profile.closeTime); // 14
                            writer.write(string); // 14
                            writer.write("\t");
                            string = String.valueOf(profile.openType); // 15
                            writer.write(string); // 15
                            writer.write("\t");
                            string = String.valueOf(profile.closeType); // 16
                            writer.write(string); // 16
                            // BufferedReader.readLine in loadProfiles treats CRLF as one line end,
                            // so no stray carriage return reaches field 16.
                            writer.write("\r\n");
                        }
                        writer.flush();
                    }
                    catch (Exception ex)
                    {
                        // Write failures are logged and shown in a message box titled with the
                        // Save button text, with the exception message after a fixed first line.
                        logger.error("", ex);
                        ex.printStackTrace();
                        JOptionPane.showMessageDialog(FrCalleVik.this,
                                "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c\n" + ex.getMessage(),
                                saveButton.getText(), JOptionPane.ERROR_MESSAGE);
                    }
                }
                catch (Exception ex)
                {
                    // This outer catch covers only the steps before the writer opens, such as
                    // creating the directory, and only logs.
                    logger.error("", ex);
                    ex.printStackTrace();
                }
                // Runs whether or not a row was selected; it reads the form fields, not the stored
                // profile.
                updateChart();
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        buttonPanel.add(saveButton, gridBagConstraints);
        
        cancelButton.setIcon(new ImageIcon(getClass().getResource("/resources/dialog-cancel.png"))); // NOI18N
        cancelButton.setText("\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c");
        // Drops unsaved edits by clearing the selection and setting it again on the same row. The
        // clear fires the selection listener into its disabled branch, and the second change
        // reloads the form from the stored profile.
        cancelButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                // As in the other handlers, a view row outside the list is ignored and the button
                // does nothing.
                if((profileTable.getSelectedRow() >= 0) && (profileTable.getSelectedRow() < profiles.size()))
                {
                    int index = profileTable.convertRowIndexToModel(profileTable.getSelectedRow());
                    profileTable.getSelectionModel().clearSelection();
                    if(index >= 0)
                    {
                        profileTable.getSelectionModel().setSelectionInterval(profileTable.convertRowIndexToView(index), profileTable.convertRowIndexToView(index));
                    }
                    profileTable.updateUI();
                }
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        buttonPanel.add(cancelButton, gridBagConstraints);
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 32;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        buttonPanel.add(rightFiller, gridBagConstraints);
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LAST_LINE_END;
        // Row 2 of detailsPanel, below the 5-pixel gap, anchored to the bottom right.
        detailsPanel.add(buttonPanel, gridBagConstraints);
        
        splitPane.setRightComponent(detailsPanel);
        
        // The content pane's default BorderLayout lets the split pane take the whole dialog.
        getContentPane().add(splitPane, BorderLayout.CENTER);
        
        // Sizes the dialog to the preferred sizes of its parts, then centers it on the screen,
        // since the relative component is null.
        pack();
        this.setLocationRelativeTo(null);
        
        // ======== vvv Turn on ========
        
        this.setModal(true);
        
        // Loading here also registers every profile in OpenType.catalog, so each construction of
        // the dialog rebuilds the catalog entries from the file.
        profiles = new ArrayList<>();
        loadProfiles(profiles);
        
        // Installed after profiles is filled, so the first getRowCount sees the loaded size.
        tableModel = new ProfileTableModel();
        profileTable.setModel(tableModel);
        
        // The form stays disabled until a row is selected; the selection listener switches it on
        // and off.
        setEnabledRecursive(detailsPanel, false);
        piezoCheckBox.setVisible(false);
        // The check box starts unchecked, so this shows the non-piezo field set until a profile
        // sets it.
        updateFieldVisibility();
        
        profileTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                // The listener also fires when the selection is cleared, with getSelectedRow at
                // -1, which falls into the else branch and disables the form.
                if((profileTable.getSelectedRow() >= 0) && (profileTable.getSelectedRow() < profiles.size()))
                {
                    int index = profileTable.convertRowIndexToModel(profileTable.getSelectedRow());
                    setEnabledRecursive(detailsPanel, true);
                    // For a non-editable combo, setSelectedItem leaves the current item in place
                    // when the string is not in its list.
                    manufacturerCombo.setSelectedItem(profiles.get(index).manufacturer);
                    nameField.setText(profiles.get(index).name);
                    piezoCheckBox.setSelected(profiles.get(index).type == 2);
                    // Any nonzero openType shows as index 1, whatever its exact value.
                    if(profiles.get(index).openType == 0)
                    {
                        openTypeCombo.setSelectedIndex(0);
                    }
                    else
                    {
                        openTypeCombo.setSelectedIndex(1);
                    }
                    if(profiles.get(index).closeType == 0)
                    {
                        closeTypeCombo.setSelectedIndex(0);
                    }
                    else
                    {
                        closeTypeCombo.setSelectedIndex(1);
                    }
                    // setValue passes Integer or Double to each field's NumberFormatter; e.g.
                    // holdCurrent 21.75 shows as 21.75 under '#0.00', with the locale's decimal
                    // separator.
                    holdTimeField.setValue(profiles.get(index).holdTime);
                    openTimeField.setValue(profiles.get(index).openTime);
                    closeTimeField.setValue(profiles.get(index).closeTime);
                    batteryVoltageField.setValue(profiles.get(index).batteryVoltage);
                    capacitorVoltageField.setValue(profiles.get(index).capacitorVoltage);
                    extinguishVoltageField.setValue(profiles.get(index).extinguishVoltage);
                    openingVoltageField.setValue(profiles.get(index).openingVoltage);
                    closingVoltageField.setValue(profiles.get(index).closingVoltage);
                    pullInCurrentField.setValue(profiles.get(index).pullInCurrent);
                    holdCurrentField.setValue(profiles.get(index).holdCurrent);
                    openingCurrentField.setValue(profiles.get(index).openingCurrent);
                    closingCurrentField.setValue(profiles.get(index).closingCurrent);
                    // Visibility waits until piezoCheckBox holds the profile's type, and the chart
                    // comes last because updateChart reads getValue from the fields filled just
                    // above.
                    updateFieldVisibility();
                    updateChart();
                }
                else
                {
                    setEnabledRecursive(detailsPanel, false);
                }
            }
        });
    }
    
    /**
     * Shows one of two field sets, chosen by piezoCheckBox. The calls run in order and a later
     * call on the same component wins, so open time, closing voltage and opening current stay
     * visible in both modes.
     */
    private void updateFieldVisibility()
    {
        holdTimeLabel.setVisible(false);
        holdTimeField.setVisible(false);
        openTimeLabel.setVisible(true);
        openTimeField.setVisible(true);
        closingVoltageLabel.setVisible(true);
        closingVoltageField.setVisible(true);
        openingCurrentLabel.setVisible(true);
        openingCurrentField.setVisible(true);
        // From here to the opening-voltage pair is the non-piezo set: hold time, both type combos,
        // battery, capacitor and extinguish voltage, pull-in and hold current.
        holdTimeLabel.setVisible(!piezoCheckBox.isSelected());
        holdTimeField.setVisible(!piezoCheckBox.isSelected());
        openTypeLabel.setVisible(!piezoCheckBox.isSelected());
        openTypeCombo.setVisible(!piezoCheckBox.isSelected());
        closeTypeLabel.setVisible(!piezoCheckBox.isSelected());
        closeTypeCombo.setVisible(!piezoCheckBox.isSelected());
        closeTimeLabel.setVisible(!piezoCheckBox.isSelected());
        closeTimeField.setVisible(!piezoCheckBox.isSelected());
        batteryVoltageLabel.setVisible(!piezoCheckBox.isSelected());
        batteryVoltageField.setVisible(!piezoCheckBox.isSelected());
        capacitorVoltageLabel.setVisible(!piezoCheckBox.isSelected());
        capacitorVoltageField.setVisible(!piezoCheckBox.isSelected());
        extinguishVoltageLabel.setVisible(!piezoCheckBox.isSelected());
        extinguishVoltageField.setVisible(!piezoCheckBox.isSelected());
        pullInCurrentLabel.setVisible(!piezoCheckBox.isSelected());
        pullInCurrentField.setVisible(!piezoCheckBox.isSelected());
        holdCurrentLabel.setVisible(!piezoCheckBox.isSelected());
        holdCurrentField.setVisible(!piezoCheckBox.isSelected());
        // From here on is the piezo set: opening voltage, close time and closing current.
        openingVoltageLabel.setVisible(piezoCheckBox.isSelected());
        openingVoltageField.setVisible(piezoCheckBox.isSelected());
        // Repeats the close-time pair from the block above; being later, this call decides, so
        // close time shows only while the box is checked.
        closeTimeLabel.setVisible(piezoCheckBox.isSelected());
        closeTimeField.setVisible(piezoCheckBox.isSelected());
        closingCurrentLabel.setVisible(piezoCheckBox.isSelected());
        closingCurrentField.setVisible(piezoCheckBox.isSelected());
    }
    
    /**
     * @param args the command line arguments
     */
    public static void main(String args[])
    {
        // Switches to the Nimbus look and feel when it is installed; any failure is logged and the
        // default look and feel stays.
        try
        {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels())
            {
                if ("Nimbus".equals(info.getName()))
                {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex)
        {
            java.util.logging.Logger.getLogger(FrCalleVik.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex)
        {
            java.util.logging.Logger.getLogger(FrCalleVik.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex)
        {
            java.util.logging.Logger.getLogger(FrCalleVik.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex)
        {
            java.util.logging.Logger.getLogger(FrCalleVik.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        // The dialog is modal, so setVisible blocks until it is closed.
        FrCalleVik dialog = new FrCalleVik();
        dialog.setVisible(true);
    }
    
    /**
     * Walks the component tree depth first and applies the same enabled state to each node. Every
     * Swing component is a Container, so the walk reaches labels, fields, combos and nested panels
     * alike. It does not change visibility, which updateFieldVisibility handles.
     */
    public void setEnabledRecursive(Container container, boolean enabled)
    {
        for(Component c : container.getComponents())
        {
            if(c != null)
            {
                c.setEnabled(enabled);
                if(c instanceof Container)
                {
                    setEnabledRecursive((Container) c, enabled);
                }
            }
        }
    }
    
    /**
     * Read-only three-column view of owner.profiles. isCellEditable is inherited from
     * AbstractTableModel, which returns false, so the table never writes back to a profile.
     */
    final class ProfileTableModel extends AbstractTableModel
    {
        private final FrCalleVik owner;
        
        private ProfileTableModel()
        {
            super();
            // Same object as the implicit outer reference; kept in a field and read on every call.
            owner = FrCalleVik.this;
        }
        
        @Override
        public int getRowCount()
        {
            // Read on every call, so a list swapped in by the window-closed handler appears
            // without a new model, once a table change is fired.
            return owner.profiles.size();
        }
        
        @Override
        public int getColumnCount()
        {
            return 3;
        }
        
        @Override
        public Object getValueAt(int row, int column)
        {
            if(column == 0)
            {
                return owner.profiles.get(row).manufacturer;
            }
            if(column == 1)
            {
                return owner.profiles.get(row).name;
            }
            if(column == 2)
            {
                // Paired with the Boolean column class, so the table renders a check box that is
                // ticked only for type 2.
                return owner.profiles.get(row).type == 2;
            }
            // Unreachable for the three declared columns; any other index yields null.
            return null;
        }
        
        @Override
        public Class<?> getColumnClass(int column)
        {
            if(column == 0)
            {
                return String.class;
            }
            if(column == 1)
            {
                return String.class;
            }
            if(column == 2)
            {
                return Boolean.class;
            }
            // AbstractTableModel returns Object.class for any other column.
            return super.getColumnClass(column);
        }
        
        @Override
        public String getColumnName(int column)
        {
            if(column == 0)
            {
                return "\u0422\u0438\u043f";
            }
            if(column == 1)
            {
                return "\u041d\u0430\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u043d\u0438\u0435";
            }
            if(column == 2)
            {
                return "\u041f\u044c\u0435\u0437\u043e";
            }
            // AbstractTableModel names any other column with spreadsheet-style letters.
            return super.getColumnName(column);
        }
    }
    
    /**
     * Загрузить запрограммированные модели инжекторов 
     */
    public static void loadProfiles(ArrayList<InjectorProfile> profiles)
    {
        // Removes every catalog entry whose openTypeId is negative. After each removal the
        // for-each is abandoned and the scan restarts, rather than going on with the same
        // iteration; the loop ends after a full pass that removes nothing.
        boolean flagX = true;
        while(flagX)
        {
            flagX = false;
            for(OpenType openType : OpenType.catalog)
            {
                if(openType.openTypeId < 0)
                {
                    OpenType.catalog.remove(openType);
                    flagX = true;
                    break;
                }
            }
        }
        File inputFile;
        inputFile = new File("./dataUser/calleVik.txt");
        // When the file is absent, the list keeps what the caller passed in, and those profiles
        // are still registered below.
        if(inputFile.exists() && inputFile.isFile() && inputFile.getName().toUpperCase().endsWith(".TXT"))
        {
            try(BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile), "UTF8")))
            {
                String paramString = br.readLine();
                while (paramString != null)
                {
                    // Lines with fewer than 17 fields are skipped without logging; fields past
                    // index 16 are ignored.
                    String essenceData[] = paramString.split("\t");
                    if(essenceData.length > 16)
                    {
                      try
                      {
                        InjectorProfile profile = new InjectorProfile();
                        profile.manufacturer = essenceData[0];
                        profile.name = essenceData[1];
                        // A value that does not parse throws, and the catch below skips that
                        // line; reading continues with the next one. Currents need a
                        // dot as decimal separator, which is how the save handler writes them.
                        profile.type = Integer.valueOf(essenceData[2]);
                        profile.holdTime = Integer.valueOf(essenceData[3]);
                        profile.batteryVoltage = Integer.valueOf(essenceData[4]);
                        profile.capacitorVoltage = Integer.valueOf(essenceData[5]);
                        profile.extinguishVoltage = Integer.valueOf(essenceData[6]);
                        profile.openingVoltage = Integer.valueOf(essenceData[7]);
                        profile.closingVoltage = Integer.valueOf(essenceData[8]);
                        profile.pullInCurrent = Double.valueOf(essenceData[9]);
                        profile.openingCurrent = Double.valueOf(essenceData[10]);
                        profile.closingCurrent = Double.valueOf(essenceData[11]);
                        profile.holdCurrent = Double.valueOf(essenceData[12]);
                        profile.openTime = Integer.valueOf(essenceData[13]);
                        profile.closeTime = Integer.valueOf(essenceData[14]);
                        profile.openType = Integer.valueOf(essenceData[15]);
                        profile.closeType = Integer.valueOf(essenceData[16]);
                        // Added only after all 17 fields have parsed, so a bad line never leaves a
                        // half-filled profile in the list.
                        profiles.add(profile);
                      }
                      catch(NumberFormatException ex)
                      {
                          logger.error("", ex);
                      }
                    }
                    paramString = br.readLine();
                }
            }
            catch(Exception ex)
            {
                logger.error("", ex);
            }
        }
        
        // Each profile in the list gets a descending negative ID, -1 for the first and -2 for the
        // second, in list order, including profiles the caller added beforehand.
        int ID = 0;
        for(InjectorProfile profile : profiles)
        {
            ID--;
            // A manufacturer string that none of the four branches matches, such as the first
            // combo item, keeps 0 and 0.
            Integer openTypeId = 0, closeTypeId = 0;
            // In this branch a battery voltage above 14 moves closeTypeId from 1 to 21, and type 2
            // replaces both with 21 and 101; e.g. a type 1 profile at 24 gets 1 and 21, at 14 it
            // gets 1 and 1.
            if(profile.manufacturer.equals("BOSCH"))
            {
                openTypeId = 1;
                closeTypeId = 1;
                if(profile.batteryVoltage > 14)
                {
                    closeTypeId = 21;
                }
                if(profile.type == 2)
                {
                    openTypeId = 21;
                    closeTypeId = 101;
                }
            }
            // Same scheme: a fixed pair, replaced by a second pair when the type is 2.
            if(profile.manufacturer.equals("DENSO"))
            {
                openTypeId = 2;
                closeTypeId = 61;
                if(profile.type == 2)
                {
                    openTypeId = 23;
                    closeTypeId = 141;
                }
            }
            if(profile.manufacturer.equals("DELPHI"))
            {
                openTypeId = 3;
                closeTypeId = 81;
                if(profile.type == 2)
                {
                    openTypeId = 24;
                    closeTypeId = 161;
                }
            }
            // This branch sets one pair and does not look at the type.
            if(profile.manufacturer.equals("SIEMENS"))
            {
                openTypeId = 22;
                closeTypeId = 121;
            }
            
            // The last argument is the battery voltage only for type 1; any other type passes 1.
            OpenType openType = new OpenType (
                    openTypeId,
                    closeTypeId,
                    ID,
                    profile.name,
                    profile.manufacturer,
                    (profile.type == 1)? profile.batteryVoltage : 1);
            // Links the catalog entry to the very profile object in the list, so changes the
            // dialog makes to that object show through the entry until the next load replaces it.
            openType.injectorProfile = profile;
            OpenType.catalog.add(openType);
        }
    }
    
    /**
     * Builds a schematic current and voltage trace from the form values, not from the stored
     * profile, and puts a fresh chart in chartPanel. Every field read here must hold a value,
     * which the selection listener ensures before it calls this and before the form is enabled.
     */
    private void updateChart()
    {
        chartPanel.removeAll();
        
        // The hold phase runs up to 2.5 times the open time; e.g. openTime 100 gives xLimit 250.
        double xLimit = Double.valueOf(openTimeField.getValue().toString()) * 2.5;
        
        // ======== Заполнение графика ========
        
        final Map<String, Map<Double, Double>> seriesList = new TreeMap<>();
        Map<Double, Double> currentSeries = new TreeMap<>();
        Map<Double, Double> voltageSeries = new TreeMap<>();
        
        currentSeries.put(0.0, 0.0); // ток
        // Points 0.01 apart draw near-vertical edges, which gives the voltage its square steps.
        voltageSeries.put(-0.01, -0.01); // напряжение
        voltageSeries.put(0.0, Double.valueOf(capacitorVoltageField.getValue().toString())); // напряжение
        currentSeries.put(50.0, Double.valueOf(pullInCurrentField.getValue().toString())); // ток страгивания
        voltageSeries.put(49.99, Double.valueOf(capacitorVoltageField.getValue().toString())); // напряжение
        voltageSeries.put(50.0, 0.0); // напряжение
        currentSeries.put(100.0, Double.valueOf(openingCurrentField.getValue().toString())); // ток открытия
        voltageSeries.put(100.0, 0.0); // напряжение
        double x = 100.0;
        double openTime = Double.valueOf(openTimeField.getValue().toString());
        // Each 20-wide period puts current 0.5 below the opening value at x and 0.5 above at x +
        // 10, with battery voltage from x to just before x + 10. With openTime 100 it runs once,
        // at x = 100, and leaves x at 120.
        for(; x <= openTime; x += 20.0)
        {
            currentSeries.put(x, Double.valueOf(openingCurrentField.getValue().toString()) - 0.5);
            currentSeries.put(x + 10.0, Double.valueOf(openingCurrentField.getValue().toString()) + 0.5);
            voltageSeries.put(x - 0.01, 0.0);
            voltageSeries.put(x, Double.valueOf(batteryVoltageField.getValue().toString()));
            voltageSeries.put(x + 10.0 - 0.01, Double.valueOf(batteryVoltageField.getValue().toString()));
            voltageSeries.put(x + 10.0, 0.0);
        }
        // Decay length after the open time: 30 for combo index 0 and 150 for index 1.
        double openType = 30.0;
        if(openTypeCombo.getSelectedIndex() != 0)
        {
            openType = 150.0;
        }
        // Replaces the loop's point when openTime falls on the 100 + 20k grid; e.g. at 100 the
        // opening current replaces opening current minus 0.5.
        currentSeries.put(openTime, Double.valueOf(openingCurrentField.getValue().toString())); // ток open
        currentSeries.put(openTime + openType, Double.valueOf(holdCurrentField.getValue().toString())); // ток hold
        // start of the last opening pulse
        double lastOpenPulse = x - 20.0;
        // Extinguish voltage runs from the end of the last opening pulse to just before openTime +
        // openType, e.g. 110 to 129.98 with the defaults; the put at 110 replaces the 0.0 the loop
        // left there.
        voltageSeries.put(lastOpenPulse + 10.0, Double.valueOf(extinguishVoltageField.getValue().toString())); // напряжение hold
        voltageSeries.put(openTime + openType - 0.02, Double.valueOf(extinguishVoltageField.getValue().toString())); // напряжение hold
        // For index 1 both points are set back to 0.0, so the trace shows no negative step in that
        // mode.
        if(openTypeCombo.getSelectedIndex() != 0)
        {
            voltageSeries.put(lastOpenPulse + 10.0, 0.0); // напряжение hold
            voltageSeries.put(openTime + openType - 0.02, 0.0); // напряжение hold
        }
        voltageSeries.put(openTime + openType, 0.0); // напряжение hold
        
        // Hold pulses start where the decay ends and repeat while holdX stays at or below xLimit -
        // 10. With the defaults holdX takes 130, 150 and so on up to 230, ends at 250, and holdEnd
        // is 240.
        double holdX = openTime + openType;
        double holdEnd = xLimit - 10.0;
        for(; holdX <= holdEnd; holdX += 20.0)
        {
            currentSeries.put(holdX, Double.valueOf(holdCurrentField.getValue().toString()) - 0.5);
            currentSeries.put(holdX + 10.0, Double.valueOf(holdCurrentField.getValue().toString()) + 0.5);
            voltageSeries.put(holdX - 0.01, 0.0);
            voltageSeries.put(holdX, Double.valueOf(batteryVoltageField.getValue().toString()));
            voltageSeries.put(holdX + 10.0 - 0.01, Double.valueOf(batteryVoltageField.getValue().toString()));
            voltageSeries.put(holdX + 10.0, 0.0);
        }
        // Close decay length: 50 for combo index 0 and 150 for index 1.
        double closeType = 50.0; 
        if(closeTypeCombo.getSelectedIndex() != 0)
        {
            closeType = 150.0;
        }
        // Replaces the loop's point at holdEnd when a pulse ended there; with the defaults the
        // pulse at 230 put hold current plus 0.5 at 240, now set back to the hold current.
        currentSeries.put(holdEnd, Double.valueOf(holdCurrentField.getValue().toString())); // ток hold
        currentSeries.put(holdEnd + closeType, 0.0);
        // start of the last holding pulse
        double lastHoldPulse = holdX - 20.0;
        // The last hold pulse ends at lastHoldPulse + 10, which is 240 with the defaults; the
        // closing voltage replaces the loop's 0.0 there and lasts until holdEnd + closeType -
        // 0.01, i.e. 289.99.
        voltageSeries.put(lastHoldPulse + 10.0, Double.valueOf(closingVoltageField.getValue().toString())); // напряжение
        voltageSeries.put(holdEnd + closeType - 0.01, Double.valueOf(closingVoltageField.getValue().toString())); // напряжение
        // As on the opening side, index 1 sets both closing-voltage points back to 0.0.
        if(closeTypeCombo.getSelectedIndex() != 0)
        {
            voltageSeries.put(lastHoldPulse + 10.0, 0.0); // напряжение
            voltageSeries.put(holdEnd + closeType - 0.01, 0.0); // напряжение
        }
        currentSeries.put(holdEnd + closeType, 0.0);
        voltageSeries.put(holdEnd + closeType, 0.0); // напряжение
        // A tail point 100 past the close, at 390 with the defaults, sits just off zero, below it
        // for current and above it for voltage.
        currentSeries.put(holdEnd + closeType + 100.0, -0.02);
        voltageSeries.put(holdEnd + closeType + 100.0, 0.02); // напряжение
        seriesList.put("A", currentSeries);
        seriesList.put("V", voltageSeries);
        
        final XYSeriesCollection xydata = new XYSeriesCollection();
        // Entries come in TreeMap key order, so the current series is added first and becomes
        // series 0 for the renderer.
        for (Map.Entry<String, Map<Double, Double>> listEntry : seriesList.entrySet())
        {
            String seriesTitle = listEntry.getKey();
            Map<Double, Double> series = listEntry.getValue();
            XYSeries xySeries = new XYSeries(seriesTitle);
            for (Map.Entry<Double, Double> entry : series.entrySet())
            {
                xySeries.add(entry.getKey(), entry.getValue());
            }
            xydata.addSeries(xySeries);
        }
        
        // ======== Конфигурация ========
        
        String title = null;
        String xTitle = null;
        String yTitle = null;
        // No chart or axis titles; the three flags turn the legend and tooltips on and URLs off.
        final JFreeChart chart = ChartFactory.createXYLineChart(title, xTitle, yTitle, xydata,  PlotOrientation.VERTICAL ,true, true, false);
        RenderingHints rh = null;
        // Antialiasing with pure stroke control keeps the thin near-vertical edges smooth.
        rh = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        rh.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        chart.setRenderingHints(rh);
        final XYPlot xyPlot = chart.getXYPlot();
        
        // ======== Стили ========
        
        XYLineAndShapeRenderer renderer = null;
        // Series 0, current, is drawn red and series 1, voltage, blue, both as 2-pixel lines
        // without point shapes.
        renderer = new XYLineAndShapeRenderer();
        renderer.setSeriesPaint(0, Color.RED);
        renderer.setSeriesStroke(0, new BasicStroke(2.0F));
        renderer.setSeriesLinesVisible(0, true);
        renderer.setSeriesShapesVisible(0, false);
        renderer.setSeriesPaint(1, Color.BLUE);
        renderer.setSeriesStroke(1, new BasicStroke(2.0F));
        renderer.setSeriesLinesVisible(1, true);
        renderer.setSeriesShapesVisible(1, false);
        xyPlot.setRenderer(renderer);
        xyPlot.setRangeGridlinesVisible(true);
        xyPlot.setRangeGridlinePaint(Color.BLACK);
        xyPlot.setDomainGridlinesVisible(true);
        xyPlot.setDomainGridlinePaint(Color.BLACK);
        xyPlot.setBackgroundPaint(Color.WHITE);
        chart.setBorderVisible(false);
        
        // ======== Схема ========
        
        final ChartPanel frame = new ChartPanel(chart);
        frame.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        frame.setBackground(Color.white);
        // With BorderLayout and no constraint the chart goes in the center; removeAll at the top
        // leaves this as the only child.
        chartPanel.add(frame);
        chartPanel.updateUI();
    }
}
