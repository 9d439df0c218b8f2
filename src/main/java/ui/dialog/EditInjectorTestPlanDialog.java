/*
 * Modal Swing dialog that edits one TestPlan record in place. The constructor first fills missing
 * plan values with defaults, then builds the form, copies the plan into the widgets, and shows the
 * actuator panel only when the current injector's open type has an extra entry. The dialog object
 * is the single listener for buttons, combos, the checkbox, spinners, focus and window events, and
 * each callback dispatches on the event source. Idle cycles, valve, outlet, duration and pressure
 * reach the plan at once through listeners, while the remaining fields are read only when OK is
 * pressed. OK calls save and closes with code 1 on success; cancel, ESC, the close box and a
 * failed save all close with CANCEL, which is left in the public result field.
 */
package ui.dialog;

import app.db.Database;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import app.injection.Measurements;
import app.injection.OpenType;
import app.injection.TestPlan;

/**
 * Implementing four listener interfaces lets one instance receive every widget and window event.
 * Each callback compares evt.getSource() against the fields, so a new widget needs both a
 * registration in initComponents and a branch in the matching dispatcher method.
 */
public class EditInjectorTestPlanDialog extends javax.swing.JDialog implements java.awt.event.ActionListener, java.awt.event.FocusListener, java.awt.event.WindowListener, javax.swing.event.ChangeListener {

    /**
     * Used only by the idle-cycles and valve handlers, to log the exceptions they catch and
     * swallow.
     */
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(EditInjectorTestPlanDialog.class);

/* Private declarations */
    private TestPlan testPlan;//запись плана
    
    /**
     * The plan passed in is edited directly, so listener writes change the caller's object even if
     * the dialog is later cancelled. Defaults come first, then initComponents, then widget values,
     * because several widget setters fire listeners that write back into testPlan.
     */
    public EditInjectorTestPlanDialog (Frame parent, TestPlan testPlan) {
      // The dialog is modal, so a caller's setVisible(true) returns only after close hides the
      // dialog, and result is already set by then.
      super(parent, true);
      // This is assigned before initComponents registers listeners, so handlers fired during
      // construction already see the plan.
      this.testPlan = testPlan;
      
      
/* Проверка данных и установка значений по умолчанию */      
      if (testPlan.getID()==null) testPlan.setItem(Database.nextTestItem(testPlan.getInjector())); //установка номера первой пробирки
      if (testPlan.getPressure()==null) testPlan.setPressure (0); //установка давления по умолчанию
      // 1000 is at least 100 and a multiple of 5, so durationSpinnerStateChanged leaves it
      // unchanged when the constructor loads it into the spinner.
      if (testPlan.getDuration()==null) testPlan.setDuration (1000); //установка длительности по умолчанию
      if (testPlan.getName()==null || testPlan.getName().isEmpty()) testPlan.setName ("EM"); //установка имени запроса
      if (testPlan.getFilling()==null) testPlan.setFilling (0.); //установка наполнения
      if (testPlan.getVariation()==null) testPlan.setVariation (0.);//установка дисперсии расхода
      // 1000 matches the frequency spinner's initial value and lies inside its 100..2000 range.
      if (testPlan.getFrequency()==null) testPlan.setFrequency (1000);//установка частоты импульсов
      if (testPlan.getCyclesIdle()==null) testPlan.setCyclesIdle (50);//установка кол-ва холостых импульсов
      // OK reads every actuator field, so a new record needs numbers there too (0 is stored as NULL).
      if (testPlan.getActuatorFilling()==null) testPlan.setActuatorFilling (0.);
      if (testPlan.getActuatorVariation()==null) testPlan.setActuatorVariation (0.);
/* Надписи и заголовки */      
      if (testPlan.getID()==null)//для новой записи
        this.setTitle(java.util.ResourceBundle.getBundle("locale").getString ("\u0414\u041e\u0411\u0410\u0412\u041b\u0415\u041d\u0418\u0415 \u041d\u041e\u0412\u041e\u0419 \u0417\u0410\u041f\u0418\u0421\u0418"));
      else//для существующей записи
        this.setTitle(java.util.ResourceBundle.getBundle("locale").getString ("\u0420\u0415\u0414\u0410\u041a\u0422\u0418\u0420\u041e\u0412\u0410\u041d\u0418\u0415 \u0417\u0410\u041f\u0418\u0421\u0418"));
      // Every widget is built with its own starting values; the plan values set below then
      // overwrite them, since nothing in initComponents reads testPlan.
      initComponents();
/* Количество импульсов холостого хода */
      Measurements.setupIndexCombo(cyclesIdleBox);
      // This runs after setupIndexCombo has filled the list. The combo is editable, so a count
      // that is not one of the list entries is still shown as the selection.
      cyclesIdleBox.setSelectedItem(testPlan.getCyclesIdle());
/* Частота импульсов */      
      frequencySpinner.setValue (testPlan.getFrequency());
      // A null valve selects index 0, the "- - -" entry. Selecting fires valveItemStateChanged,
      // which writes the index back, so the plan then holds 0 instead of null.
      valveBox.setSelectedIndex(testPlan.getValve()==null?0:testPlan.getValve());
      // setSelected fires no action event, so the outlet flag reaches the plan only when the user
      // clicks the box.
      outletCheckBox.setSelected(testPlan.isOutlet());
/* Остальные поля */
      if (testPlan.getName()!=null)
        nameField.setText(testPlan.getName());
      // The item spinner keeps JSpinner's default unbounded integer model; its value returns to
      // the plan only at OK.
      itemSpinner.setValue(testPlan.getItem());
      // This fires durationSpinnerStateChanged only when the value differs from the model's
      // initial 0. That handler normalizes the value and also copies the name field into the plan.
      durationSpinner.setValue (testPlan.getDuration());
      // From here on each pressure change is written to the plan at once by
      // pressureSpinnerStateChanged.
      pressureSpinner.setValue(testPlan.getPressure());
      // Formatted fields hold Number values. getValue later returns the last committed value, not
      // text still being typed.
      fillingField.setValue(testPlan.getFilling());
      variationField.setValue(testPlan.getVariation());
      // The time, shift and pressure fields display with pattern #0 and are converted with
      // Integer.valueOf at OK. The filling and variation fields below are converted with
      // Double.valueOf.
      actuatorTimeField.setValue(testPlan.getActuatorTime());
      actuatorShiftField.setValue(testPlan.getActuatorShift());
      actuatorPressureField.setValue(testPlan.getActuatorPressure());
      actuatorFillingField.setValue(testPlan.getActuatorFilling());
      actuatorVariationField.setValue(testPlan.getActuatorVariation());

      // The panel is hidden by default and shown only when all three checks pass. The check uses
      // the static current injector, not testPlan's own injector.
      actuatorPanel.setVisible(false);
      // Each link is checked for null in turn, so a missing injector or open type ID leaves the
      // panel hidden instead of throwing.
      if (TestPlan.getCurrentInjector()!=null &&
          TestPlan.getCurrentInjector().getOpenTypeID()!=null &&
              OpenType.getExtra(TestPlan.getCurrentInjector().getOpenTypeID())!=null)
        //если актуатор добавляется к основному типу те помощью которого открывать дозатор
        actuatorPanel.setVisible(true);      
      // OK is enabled only when the plan's data type is 1. Otherwise only cancel, ESC or the close
      // box leave the dialog, and Enter does nothing because a disabled default button does not
      // fire.
      okButton.setEnabled (testPlan.getDataType()==1);// кнопка ОК
      
//Горячая клавиша: выход по клавише ESC      
      String cancel_action_key = java.util.ResourceBundle.getBundle("locale").getString("CANCEL");//название действия выхода по клавише ESC
      // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes ESC work whichever component inside the dialog
      // has focus.
      this.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancel_action_key);//информация о параметрах нажатия
      this.getRootPane().getActionMap().put(cancel_action_key, new AbstractAction() {
                public final void actionPerformed(ActionEvent e) {
                  close (CANCEL);//выход по действию клавиши ESC
                }
              });
      // pack() sizes the dialog to its preferred layout size, replacing the fixed size set at the
      // end of initComponents.
      pack();
    }
  
    /**
     * Routes action events from the two combos, the checkbox and the two buttons; any other source
     * is ignored.
     */
    public void actionPerformed(java.awt.event.ActionEvent evt) {
      if (evt.getSource()==cyclesIdleBox) cbIdlePulseItemStateChanged();
      else if (evt.getSource()==outletCheckBox) cbOutLetItemStateChanged();
      else if (evt.getSource()==valveBox) valveItemStateChanged();
      else if (evt.getSource()==okButton) okButtonActionPerformed();
      else if (evt.getSource()==cancelButton) cancelButtonActionPerformed();
    }
  
    /**
     * Six fields register this listener, and each handler passes the event on to
     * Measurements.selectAllOnFocus. The actuator filling and variation fields register no focus
     * listener.
     */
    public void focusGained (java.awt.event.FocusEvent evt) {
      if (evt.getSource()==nameField) edNameFocusGained(evt);
      else if (evt.getSource()==fillingField) edFillingFocusGained(evt);
      else if (evt.getSource()==variationField) edVariationFocusGained(evt);
      else if (evt.getSource()==actuatorTimeField) edActuatorTimeFocusGained(evt);
      else if (evt.getSource()==actuatorShiftField) edActuatorShiftFocusGained(evt);
      else if (evt.getSource()==actuatorPressureField) edActuatorPressureFocusGained(evt);
    }
  
    /**
     * Nothing happens on focus loss; values reach the plan through the change and action listeners
     * or at OK.
     */
    public void focusLost (java.awt.event.FocusEvent evt) {}

    public void windowActivated (java.awt.event.WindowEvent evt) {}
  
    public void windowClosed (java.awt.event.WindowEvent evt) {}

    /**
     * Closing the window with its frame button ends as a cancel, with result CANCEL.
     */
    public void windowClosing (java.awt.event.WindowEvent evt) {
      if (evt.getSource()==this) FrEditInjectorTestPlanWindowClosing();
    }
  
    public void windowDeactivated (java.awt.event.WindowEvent evt) {}
  
    public void windowDeiconified (java.awt.event.WindowEvent evt) {}
  
    public void windowIconified (java.awt.event.WindowEvent evt) {}
  
    public void windowOpened (java.awt.event.WindowEvent evt) {}

/**
 *  Изменение состояния спиннера
 * @param evt - событие изменения
 */
    public void stateChanged (javax.swing.event.ChangeEvent evt) {
      if (evt.getSource()==durationSpinner) durationSpinnerStateChanged ();
      else if (evt.getSource()==pressureSpinner) pressureSpinnerStateChanged ();
    }

/* GUI variables declaration */
    private static final int CANCEL=0;

    /**
     * Outcome for the caller once the dialog is closed: it stays CANCEL (0) unless save() succeeds
     * in okButtonActionPerformed, which sets 1.
     */
    public int result=CANCEL;//результат выполнения
/* Закрытие диалогового окна */
    private JButton cancelButton;
    /**
     * Read back only in okButtonActionPerformed.
     */
    private JSpinner frequencySpinner;
    private JComboBox cyclesIdleBox;
    private JCheckBox outletCheckBox;
    /**
     * The selected index itself is stored as the plan's valve value.
     */
    private JComboBox valveBox;
    /**
     * Neither the actuator filling field nor the actuator variation field has a focus listener.
     */
    private JFormattedTextField actuatorFillingField;
    private JFormattedTextField actuatorPressureField;
    private JFormattedTextField actuatorShiftField;
    private JFormattedTextField actuatorTimeField;
    private JFormattedTextField actuatorVariationField;
    private JSpinner durationSpinner;
    private JFormattedTextField fillingField;
    private JSpinner itemSpinner;
    /**
     * Read both at OK and on every duration change.
     */
    private JTextField nameField;
    private JSpinner pressureSpinner;
    private JFormattedTextField variationField;
    private JLabel valveLabel;
    private JLabel fillingLabel;
    private JLabel frequencyLabel;
    private JLabel cyclesIdleLabel;
    private JLabel actuatorFillingLabel;
    private JLabel actuatorVariationLabel;
    private JLabel actuatorTimeLabel;
    private JLabel actuatorShiftLabel;
    private JLabel actuatorPressureLabel;
    private JLabel nameLabel;
    private JLabel itemLabel;
    private JLabel durationLabel;
    private JLabel variationLabel;
    private JLabel pressureLabel;
    private JPanel buttonPanel;
    private JPanel mainPanel;
    private JPanel actuatorPanel;
    private JPanel actuatorFillingPanel;
    private JButton okButton;
  // End of variables declaration
    private void initComponents() {//GEN-BEGIN:initComponents
        
        // All widgets are created first, then each is added to a GridBagLayout with fresh
        // constraints. mainPanel uses four columns (label, value, label, value) in rows 0, 1, 2, 3
        // and 5, and row 6 holds the actuator panel.
        mainPanel = new JPanel();
        nameLabel = new JLabel();
        nameField = new JTextField();
        itemLabel = new JLabel();
        durationLabel = new JLabel();
        variationLabel = new JLabel();
        pressureLabel = new JLabel();
        fillingLabel = new JLabel();
        itemSpinner = new JSpinner();
        durationSpinner = new JSpinner();
        pressureSpinner = new JSpinner();
        fillingField = new JFormattedTextField();
        variationField = new JFormattedTextField();
        frequencyLabel = new JLabel();
        cyclesIdleLabel = new JLabel();
        cyclesIdleBox = new JComboBox<>();
        outletCheckBox = new JCheckBox();
        valveLabel = new JLabel();
        valveBox = new JComboBox<>();
        frequencySpinner = new JSpinner();
        actuatorPanel = new JPanel();
        actuatorTimeLabel = new JLabel();
        actuatorTimeField = new JFormattedTextField();
        actuatorShiftLabel = new JLabel();
        actuatorShiftField = new JFormattedTextField();
        actuatorPressureLabel = new JLabel();
        actuatorPressureField = new JFormattedTextField();
        actuatorFillingPanel = new JPanel();
        actuatorFillingLabel = new JLabel();
        actuatorVariationLabel = new JLabel();
        actuatorFillingField = new JFormattedTextField();
        actuatorVariationField = new JFormattedTextField();
        buttonPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();

        // The dialog listens to its own window events so that the close box leads to
        // close(CANCEL).
        addWindowListener(this);

        getContentPane().setLayout(new GridBagLayout());

        // This is the same locale bundle the constructor uses; the FrEditInjectorTestPlan keys
        // supply labels, tooltips and initial texts.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("locale");
        mainPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("FrEditInjectorTestPlan.jPanel2.border.title"))); // NOI18N
        mainPanel.setLayout(new GridBagLayout());

        nameLabel.setText(bundle.getString("FrEditInjectorTestPlan.jLabel5.text")); // NOI18N
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        mainPanel.add(nameLabel, gridBagConstraints);

        // The bundle text is only a starting value. The constructor replaces it with the plan
        // name, which is never null after the defaults are applied.
        nameField.setText(bundle.getString("FrEditInjectorTestPlan.edName.text")); // NOI18N
        nameField.addFocusListener(this);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        mainPanel.add(nameField, gridBagConstraints);

        itemLabel.setText(bundle.getString("FrEditInjectorTestPlan.jLabel6.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        mainPanel.add(itemLabel, gridBagConstraints);

        durationLabel.setText(bundle.getString("FrEditInjectorTestPlan.jLabel7.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        mainPanel.add(durationLabel, gridBagConstraints);

        variationLabel.setText(bundle.getString("FrEditInjectorTestPlan.jLabel8.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        mainPanel.add(variationLabel, gridBagConstraints);

        pressureLabel.setText(bundle.getString("FrEditInjectorTestPlan.jLabel9.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        mainPanel.add(pressureLabel, gridBagConstraints);

        fillingLabel.setText(bundle.getString("FrEditInjectorTestPlan.jLabel10.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        mainPanel.add(fillingLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        mainPanel.add(itemSpinner, gridBagConstraints);

        // The model starts at 0 and allows 0..3000 in steps of 1. The handler then lifts 1..99 to
        // 100 and rounds edits up to multiples of 5.
        durationSpinner.setModel(new SpinnerNumberModel(0, 0, 3000, 1));
        durationSpinner.addChangeListener(this);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        mainPanel.add(durationSpinner, gridBagConstraints);

        // Pressure allows 0..3000, and the arrow keys step by 10.
        pressureSpinner.setModel(new SpinnerNumberModel(0, 0, 3000, 10));
        pressureSpinner.addChangeListener(this);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        mainPanel.add(pressureSpinner, gridBagConstraints);

        // Pattern #0.0 shows exactly one decimal place, so a value of 2.46 displays as 2.5.
        fillingField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#0.0"))));
        fillingField.setHorizontalAlignment(SwingConstants.TRAILING);
        fillingField.setValue(0.0d);
        fillingField.addFocusListener(this);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        mainPanel.add(fillingField, gridBagConstraints);

        variationField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#0.0"))));
        variationField.setHorizontalAlignment(SwingConstants.TRAILING);
        variationField.setValue(0.0d);
        variationField.addFocusListener(this);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        mainPanel.add(variationField, gridBagConstraints);

        frequencyLabel.setText(bundle.getString("FrEditInjectorTestPlan.jLabel11.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        mainPanel.add(frequencyLabel, gridBagConstraints);

        cyclesIdleLabel.setText(bundle.getString("FrEditInjectorTestPlan.jLabel12.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        mainPanel.add(cyclesIdleLabel, gridBagConstraints);

        // The combo is editable, but its handler stores a value only when the selection matches a
        // list entry.
        cyclesIdleBox.setEditable(true);
        cyclesIdleBox.setFont(cyclesIdleBox.getFont().deriveFont(cyclesIdleBox.getFont().getStyle() | Font.BOLD));
        // Placeholder items; the constructor replaces them through Measurements.setupIndexCombo.
        cyclesIdleBox.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        cyclesIdleBox.setToolTipText(bundle.getString("FrEditInjectorTestPlan.cbIdlePulse.toolTipText")); // NOI18N
        cyclesIdleBox.setRequestFocusEnabled(true);
        // The listener is registered after setModel, so installing this model sends no event into
        // the plan.
        cyclesIdleBox.addActionListener(this);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 1;
        gridBagConstraints.ipady = 1;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        mainPanel.add(cyclesIdleBox, gridBagConstraints);

        outletCheckBox.setText(bundle.getString("FrEditInjectorTestPlan.cbOutLet.text")); // NOI18N
        outletCheckBox.setHorizontalAlignment(SwingConstants.TRAILING);
        outletCheckBox.setHorizontalTextPosition(SwingConstants.LEADING);
        outletCheckBox.addActionListener(this);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        // The checkbox spans columns 2 and 3, beside the valve combo in row 2.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        mainPanel.add(outletCheckBox, gridBagConstraints);

        valveLabel.setText(bundle.getString("FrEditInjectorTestPlan.jLabel1.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        mainPanel.add(valveLabel, gridBagConstraints);

        // Index 0 is the empty choice. Since the index is what gets stored, reordering these
        // entries would change the meaning of stored plans.
        valveBox.setModel(new DefaultComboBoxModel<>(new String[] { "- - -", "Разрежение", "Подпор" }));
        valveBox.addActionListener(this);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        mainPanel.add(valveBox, gridBagConstraints);

        // The model starts at 1000 within 100..2000, in steps of 100.
        frequencySpinner.setModel(new SpinnerNumberModel(1000, 100, 2000, 100));
        frequencySpinner.addChangeListener(this);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        mainPanel.add(frequencySpinner, gridBagConstraints);

        actuatorPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("FrEditInjectorTestPlan.jPanel3.border.title"))); // NOI18N
        actuatorPanel.setLayout(new GridBagLayout());

        actuatorTimeLabel.setText(bundle.getString("FrEditInjectorTestPlan.jLabel2.text")); // NOI18N
        // Default constraints use relative placement, so the time field added next lands in the
        // same row, to the right of this label.
        actuatorPanel.add(actuatorTimeLabel, new GridBagConstraints());

        actuatorTimeField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#0"))));
        actuatorTimeField.setHorizontalAlignment(SwingConstants.TRAILING);
        // This bundle text is replaced when the constructor calls setValue with the plan's
        // actuator time. The pressure field uses the same key.
        actuatorTimeField.setText(bundle.getString("FrEditInjectorTestPlan.jFormattedTextField2.text")); // NOI18N
        actuatorTimeField.setToolTipText(bundle.getString("FrEditInjectorTestPlan.edActuatorTime.toolTipText")); // NOI18N
        actuatorTimeField.addFocusListener(this);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 64;
        actuatorPanel.add(actuatorTimeField, gridBagConstraints);

        actuatorShiftLabel.setText(bundle.getString("FrEditInjectorTestPlan.jLabel3.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        actuatorPanel.add(actuatorShiftLabel, gridBagConstraints);

        actuatorShiftField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#0"))));
        actuatorShiftField.setHorizontalAlignment(SwingConstants.TRAILING);
        actuatorShiftField.setText(bundle.getString("FrEditInjectorTestPlan.edActuatorShift.text")); // NOI18N
        actuatorShiftField.addFocusListener(this);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 64;
        actuatorPanel.add(actuatorShiftField, gridBagConstraints);

        actuatorPressureLabel.setText(bundle.getString("FrEditInjectorTestPlan.jLabel4.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        actuatorPanel.add(actuatorPressureLabel, gridBagConstraints);

        actuatorPressureField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#0"))));
        actuatorPressureField.setHorizontalAlignment(SwingConstants.TRAILING);
        actuatorPressureField.setText(bundle.getString("FrEditInjectorTestPlan.jFormattedTextField2.text")); // NOI18N
        actuatorPressureField.addFocusListener(this);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 64;
        actuatorPanel.add(actuatorPressureField, gridBagConstraints);

        actuatorFillingPanel.setLayout(new GridBagLayout());

        actuatorFillingLabel.setText(bundle.getString("FrEditInjectorTestPlan.jLabel13.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        actuatorFillingPanel.add(actuatorFillingLabel, gridBagConstraints);

        actuatorVariationLabel.setText(bundle.getString("FrEditInjectorTestPlan.jLabel14.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        actuatorFillingPanel.add(actuatorVariationLabel, gridBagConstraints);

        // Pattern #,#0 has no decimal point, so the field shows whole numbers with grouping
        // separators even though the plan holds Double values.
        actuatorFillingField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#,#0"))));
        actuatorFillingField.setHorizontalAlignment(SwingConstants.CENTER);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 64;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        actuatorFillingPanel.add(actuatorFillingField, gridBagConstraints);

        actuatorVariationField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#,#0"))));
        actuatorVariationField.setHorizontalAlignment(SwingConstants.CENTER);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 64;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        actuatorFillingPanel.add(actuatorVariationField, gridBagConstraints);

        // actuatorFillingPanel sits in row 3 of actuatorPanel, below the three label and field
        // rows.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        actuatorPanel.add(actuatorFillingPanel, gridBagConstraints);

        // Row 6 spans all four columns and takes spare space in both directions.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        mainPanel.add(actuatorPanel, gridBagConstraints);

        // mainPanel fills row 0 of the content pane; ipadx and ipady enlarge its minimum size by
        // 170 and 24 pixels.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 170;
        gridBagConstraints.ipady = 24;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        getContentPane().add(mainPanel, gridBagConstraints);

        buttonPanel.setLayout(new GridBagLayout());

        okButton.setBackground(new Color(102, 255, 102));
        // Both button icons are loaded from the classpath under /resources.
        okButton.setIcon(new ImageIcon(getClass().getResource("/resources/sc26051.png"))); // NOI18N
        okButton.setText(bundle.getString("FrEditInjectorTestPlan.okButton.text")); // NOI18N
        okButton.addActionListener(this);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(6, 6, 6, 6);
        buttonPanel.add(okButton, gridBagConstraints);

        // OK becomes the root pane's default button, so Enter presses it while it is enabled.
        getRootPane().setDefaultButton(okButton);
        cancelButton.setBackground(new Color(255, 102, 102));
        cancelButton.setIcon(new ImageIcon(getClass().getResource("/resources/dialog-cancel.png"))); // NOI18N
        cancelButton.setText(bundle.getString("FrEditInjectorTestPlan.cancelButton.text")); // NOI18N
        cancelButton.addActionListener(this);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(6, 6, 6, 6);
        buttonPanel.add(cancelButton, gridBagConstraints);

        // The button panel sits in row 1, anchored to the bottom-right corner.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.LAST_LINE_END;
        getContentPane().add(buttonPanel, gridBagConstraints);

        // Centering is computed for this 462x449 size; the constructor's later pack() changes the
        // size but keeps the location set here.
        setSize(new Dimension(462, 449));
        setLocationRelativeTo(null);
    }//GEN-END:initComponents

  /**
   * A value is written only when getSelectedIndex finds the selected item in the list; a typed
   * value that is not an entry gives -1 and leaves the plan unchanged. The item text is parsed as
   * an integer, for example "50" stores 50, and a text that does not parse is logged while the
   * plan keeps its previous count.
   */
  private void cbIdlePulseItemStateChanged() {//GEN-FIRST:event_cbIdlePulseItemStateChanged
    //Проверка на null или обнаруженная по selected index ошибка
  
    if (testPlan==null)
        return;
    try {                                                                        
      if (cyclesIdleBox.getSelectedIndex()>=0)
          testPlan.setCyclesIdle (Integer.valueOf(cyclesIdleBox.getSelectedItem().toString()));
    } catch (Exception ex) {
        logger.error("", ex);
    }
  }//GEN-LAST:event_cbIdlePulseItemStateChanged

  /**
   * This runs only for user clicks and copies the checkbox state straight into the plan.
   */
  private void cbOutLetItemStateChanged() {//GEN-FIRST:event_cbOutLetItemStateChanged
    testPlan.setOutlet(outletCheckBox.isSelected());
  }//GEN-LAST:event_cbOutLetItemStateChanged

  /**
   * Cancel does not undo values that listeners have already written into testPlan.
   */
  private void cancelButtonActionPerformed() {//GEN-FIRST:event_cancelButtonActionPerformed
    close (CANCEL);
  }//GEN-LAST:event_cancelButtonActionPerformed

  /**
   * Stores the selected index in the plan; with nothing selected that index is -1.
   */
  private void valveItemStateChanged() {//GEN-FIRST:event_valveItemStateChanged
    //Проверка на null или обнаруженная по selected index ошибка
    if (testPlan==null)
        return;
    try {                                                                        
      if (valveBox.getSelectedIndex()>=0)
        testPlan.setValve(valveBox.getSelectedIndex());
      else
        testPlan.setValve(valveBox.getSelectedIndex());
    } catch (Exception ex) {
        logger.error("", ex);
    }
  }//GEN-LAST:event_valveItemStateChanged

  /**
   * OK reads only the fields without an immediate listener, because duration, pressure, valve,
   * outlet and idle cycles are already in the plan. Each field must hold a committed value whose
   * text parses, otherwise the conversion throws before save() and the dialog stays open.
   */
  private void okButtonActionPerformed() {//GEN-FIRST:event_okButtonActionPerformed
    //Получаем данные из полей
    testPlan.setFrequency (Integer.valueOf(frequencySpinner.getValue().toString()));
    testPlan.setFilling (Double.valueOf(fillingField.getValue().toString()));
    testPlan.setVariation (Double.valueOf(variationField.getValue().toString()));
    testPlan.setActuatorTime(Integer.valueOf(actuatorTimeField.getValue().toString()));
    testPlan.setActuatorShift(Integer.valueOf(actuatorShiftField.getValue().toString()));
    testPlan.setActuatorPressure(Integer.valueOf(actuatorPressureField.getValue().toString()));
    testPlan.setActuatorFilling(Double.valueOf(actuatorFillingField.getValue().toString()));
    testPlan.setActuatorVariation(Double.valueOf(actuatorVariationField.getValue().toString()));
    // The text is stored as typed, empty included; the "EM" default applies only in the
    // constructor.
    testPlan.setName(nameField.getText());
    testPlan.setItem(Integer.valueOf(itemSpinner.getValue().toString()));
    // save() decides the result code, 1 on true and CANCEL on false. Either way the plan object
    // keeps the values written above.
    if (testPlan.save())//запись прошла успешно
      close (1);//закрываем с кодом ОК
    else
      close (CANCEL);//закрываем с кодом отмены
  }//GEN-LAST:event_okButtonActionPerformed

  /**
   * Like the other focus handlers below, this passes the event to Measurements.selectAllOnFocus.
   */
  private void edNameFocusGained(FocusEvent evt) {//GEN-FIRST:event_edNameFocusGained
    Measurements.selectAllOnFocus (evt);
  }//GEN-LAST:event_edNameFocusGained

  private void edFillingFocusGained(FocusEvent evt) {//GEN-FIRST:event_edFillingFocusGained
    Measurements.selectAllOnFocus (evt);
  }//GEN-LAST:event_edFillingFocusGained

  private void edVariationFocusGained(FocusEvent evt) {//GEN-FIRST:event_edVariationFocusGained
    Measurements.selectAllOnFocus (evt);
  }//GEN-LAST:event_edVariationFocusGained

  /**
   * This ends the same way as the cancel button and ESC, through close(CANCEL).
   */
  private void FrEditInjectorTestPlanWindowClosing() {//GEN-FIRST:event_FrEditInjectorTestPlanWindowClosing
    close(CANCEL);
  }//GEN-LAST:event_FrEditInjectorTestPlanWindowClosing

  /**
   * Normalizes the duration: negatives and 1..99 become 100, 0 is kept, and the value is then
   * raised to the next multiple of 5. For example, 42 gives 100, 1003 gives 1005 and 0 stays 0.
   * Because 3000 is a multiple of 5, values within the model's range stay within it.
   */
  private void durationSpinnerStateChanged () {//GEN-FIRST:event_durationSpinnerStateChanged
    int duration=(Integer) durationSpinner.getModel().getValue();//получаем текущее значение
    // && binds tighter than ||, so the test reads duration<0 or (duration>0 and duration<100).
    if (duration<0||duration>0&&duration<100) duration=100;
    while (duration % 5!=0) duration++;
    // Every duration change also copies the name field into testPlan. This runs once during
    // construction from the constructor's durationSpinner.setValue, so the name field has to be
    // filled before that call or the bundle placeholder text would overwrite the plan name.
    testPlan.setName(nameField.getText());
    testPlan.setDuration(duration);
    // Writing the normalized value back fires this handler once more. That pass finds a multiple
    // of 5 and sets an equal value, which the model does not report, so the chain stops.
    durationSpinner.getModel().setValue(duration);
  }//GEN-LAST:event_durationSpinnerStateChanged

  /**
   * Each change is copied into the plan without rounding; the model's step of 10 applies only to
   * arrow presses.
   */
  private void pressureSpinnerStateChanged () {//GEN-FIRST:event_pressureSpinnerStateChanged
    int pressure=(Integer) pressureSpinner.getModel().getValue();//получаем текущее значение давления
    testPlan.setPressure(pressure);
  }//GEN-LAST:event_pressureSpinnerStateChanged

  private void edActuatorTimeFocusGained(FocusEvent evt) {//GEN-FIRST:event_edActuatorTimeFocusGained
    Measurements.selectAllOnFocus (evt);
  }//GEN-LAST:event_edActuatorTimeFocusGained

  private void edActuatorShiftFocusGained(FocusEvent evt) {//GEN-FIRST:event_edActuatorShiftFocusGained
    Measurements.selectAllOnFocus (evt);
  }//GEN-LAST:event_edActuatorShiftFocusGained

  private void edActuatorPressureFocusGained(FocusEvent evt) {//GEN-FIRST:event_edActuatorPressureFocusGained
    Measurements.selectAllOnFocus (evt);
  }//GEN-LAST:event_edActuatorPressureFocusGained

    /**
     * The code is stored before the dialog is hidden, so result is set when the modal
     * setVisible(true) call returns. dispose() then releases the native window resources.
     */
    private void close (int code) {
        this.result=code;
        this.setVisible(false);
        this.dispose();
    }
}
