/*
 * Edits one Injector record in a modal dialog, writing the form back into it and calling save when
 * Save is pressed. A brand change cascades through actionPerformed: onInjectorTypeChanged picks
 * the piezo entry, updatePowerValues refills the power list, and refreshOpenTypes queries
 * OpenType.findByInjector. Each of those three returns at once until the constructor sets
 * initialized. A 64-cell ISA grid is visible only for piezo entry 1 with one brand string. It is
 * read from and written to the record's isa text as four '+'-joined rows of sixteen ';'-joined
 * values. The public result field is 1 after a successful save and 0 after Cancel, Escape, window
 * close or a failed save.
 */
package ui.dialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.InputMap;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;
import org.jdesktop.swingx.autocomplete.ObjectToStringConverter;

import app.injection.Injector;
import app.injection.Measurements;
import app.injection.OpenType;

/**
 * The dialog is its own listener for combo and button actions, focus, window events and the ISA
 * panel's component events. initComponents registers this on each widget, and the handlers below
 * tell sources apart by reference comparison with the named fields.
 */
public final class InjectorEditDialog extends JDialog
                                      implements ActionListener, FocusListener, WindowListener, ComponentListener {

    /**
     * The record being edited. The constructor fills missing defaults into it. The save branch
     * writes the form values into it before the name, brand, piezo and open type checks, so the
     * caller's object changes even when a save is rejected.
     */
    private final Injector injector;
    /**
     * Set true by the constructor only after models, renderer and auto-complete are installed.
     * Before that, selection calls made while building the form reach actionPerformed, and the
     * three cascade methods return at once instead of working on half-built models.
     */
    private boolean initialized = false;
    /**
     * Records whether isaPanel was last seen as shown. componentShown and componentHidden use it
     * to call pack only when visibility flips, so the dialog grows to fit the grid or shrinks when
     * it disappears.
     */
    private boolean isaPanelShown = false;
    /**
     * Backing list for powerBox, refilled by updatePowerValues. It holds either the 111 integers
     * 70..180 or the two values 12 and 24, stored as Integer objects so a stored power can be
     * matched by value.
     */
    private List<Integer> powerValues = new ArrayList<>();
    /**
     * Reads elements and size straight from powerValues, so clearing and refilling that list
     * changes what the combo shows without any add or remove call on the model. The selected item
     * is still kept by DefaultComboBoxModel's own selection.
     */
    private final DefaultComboBoxModel powerModel = new DefaultComboBoxModel() {
        @Override
        public Object getElementAt(int index) { return powerValues.get(index); }
        @Override
        public int getSize() { return powerValues.size(); }
    };
    /**
     * Backing list for openTypeBox. refreshOpenTypes clears it and refills it with the result of
     * OpenType.findByInjector for the current brand and power.
     */
    private List<OpenType> openTypes = new ArrayList<>();
    /**
     * Same list-backed pattern as powerModel, over openTypes. The renderer installed in the
     * constructor turns each OpenType entry into its openTypeName for display.
     */
    private final DefaultComboBoxModel openTypeModel = new DefaultComboBoxModel() {
        @Override
        public Object getElementAt(int index) { return openTypes.get(index); }
        @Override
        public int getSize() { return openTypes.size(); }
    };
    /**
     * The editable range rows, gathered into arrays after initComponents so the save branch can
     * loop over them. A is grid row 2 and B is grid row 1. Both rows are checked by validateRange
     * and saved as the second and fourth isa parts.
     */
    private final JTextField rangeFieldsA[] = new JTextField[16];
    private final JTextField rangeFieldsB[] = new JTextField[16];
    /**
     * The letter row, grid row 3, gathered the same way. It is checked by validateLetter and saved
     * as the third isa part.
     */
    private final JTextField letterFields[] = new JTextField[16];
    /**
     * Field initializers run before the constructor body, so both verifiers exist when
     * initComponents attaches them. One instance serves the 32 range fields and one the 16 letter
     * fields, because verify works only on the component it is passed.
     */
    private InjectorEditDialog.RangeInputVerifier rangeVerifier = new InjectorEditDialog.RangeInputVerifier();
    private InjectorEditDialog.LetterInputVerifier letterVerifier = new InjectorEditDialog.LetterInputVerifier();
    /* результат диалога: 1 - запись сохранена, 0 - отмена */
    public int result = 0;

    /**
     * Creates new form InjectorEditDialog
     */
    public InjectorEditDialog(java.awt.Frame parent, Injector injector) {
        // Modal, per the true argument, so a caller's setVisible(true) blocks until closeDialog
        // hides the dialog. After that, result holds the outcome.
        super(parent, true);

        this.injector = injector;

        // A record with no open type text gets "- - -" here. The save branch later overwrites the
        // open type text from the combo selection, so this value does not by itself get a record
        // past the open type check.
        if (injector.getOpenType() == null) injector.setOpenType("- - -");

        // New-record test: no ID and a dataType below 2 give the add title and force dataType to
        // 1. Anything else is an edit. Example: ID null, dataType 0 → add title, dataType becomes
        // 1, and Save is enabled below. ID set, dataType 2 → edit title, and Save stays disabled.
        if ((injector.getID() == null) && (injector.getDataType() < 2)) {
            setTitle(ResourceBundle.getBundle("locale").getString("ДОБАВЛЕНИЕ НОВОЙ ЗАПИСИ"));
            injector.setDataType(1);
        } else {
            setTitle(ResourceBundle.getBundle("locale").getString("РЕДАКТИРОВАНИЕ ЗАПИСИ"));
        }

        // Null piezo and brand fall back to 0 and 1 so the index math below is defined. The brand
        // is stored 1-based and becomes combo index brand − 1. Piezo is stored as the combo index
        // itself.
        if (injector.getPiezo() == null) injector.setPiezo(0);
        if (injector.getInjectorType() == null) injector.setInjectorType(1);

        // initComponents registers this dialog as action listener on all four combos, so the
        // selection calls below reach actionPerformed. Until initialized is set, the cascade
        // methods ignore those events.
        initComponents();

        // The brand combo shows Measurements.brands[1] through brands[4], four entries. Combo
        // index i therefore stands for brands[i + 1] and stored injectorType i + 1, and
        // refreshOpenTypes and the save branch rely on this offset. Example: stored 3 → index 2 →
        // brands[3].
        injectorTypeBox.setModel(new DefaultComboBoxModel(Arrays.copyOfRange(Measurements.brands, 1, 5)));
        // Runs before initialized is set, so any action event this raises is dropped by the guard
        // in onInjectorTypeChanged. Only the combo's selection changes.
        injectorTypeBox.setSelectedIndex(injector.getInjectorType() - 1);
        // Two piezo entries, typeCodes[0] and typeCodes[1]. Index 1 switches the power list to
        // 70..180 and, with the right brand, shows the ISA grid. Index 0 gives the 12/24 list.
        piezoBox.setModel(new DefaultComboBoxModel(Arrays.copyOfRange(Measurements.typeCodes, 0, 2)));

        // The open-type combo holds OpenType objects from openTypes. The renderer hands the
        // default renderer the entry's openTypeName, or empty text for a null value, so the list
        // shows names rather than the objects' toString output.
        openTypeBox.setModel(openTypeModel);
        openTypeBox.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index,
                                                        final boolean isSelected, final boolean cellHasFocus) {
                String listValue = value == null ? "" : ((OpenType) value).openTypeName;
                return super.getListCellRendererComponent(list, listValue, index, isSelected, cellHasFocus);
            }
        });

        // Editable with auto-complete for now. The converter maps each Integer item to its decimal
        // text, so typed text can be matched against the list. updatePowerValues later sets the
        // combo non-editable when it refills the list.
        powerBox.setModel(powerModel);
        powerBox.setEditable(true);
        AutoCompleteDecorator.decorate(powerBox, new ObjectToStringConverter() {
            @Override
            public String getPreferredStringForItem(Object item) { return String.valueOf(item); }
        });

        // From here on the cascade methods do real work. Every selection call below can ripple
        // through onInjectorTypeChanged, updatePowerValues and refreshOpenTypes.
        initialized = true;

        // Name and description are plain copies. The combo values are loaded in cascade order:
        // brand first, then piezo, then power, then open type. Each later call can overwrite a
        // default that an earlier cascade step put in place.
        injectorNameField.setText(injector.getName());
        descriptionArea.setText(injector.getDescription());
        // Setting the brand again now that initialized is true lets the listener path run the
        // cascade. The explicit call on the next line runs it even if no event is delivered. The
        // cascade sets a default piezo and power, which the following lines replace with the
        // stored ones.
        injectorTypeBox.setSelectedIndex(injector.getInjectorType() - 1);
        onInjectorTypeChanged();
        // Restores the stored piezo over the brand's forced choice. Its action runs
        // updatePowerValues, which refills the list and selects the default again. Example: brand
        // index 0, stored piezo 1, stored power 130 → list 70..180, default 125, then the next
        // line selects 130.
        piezoBox.setSelectedIndex(injector.getPiezo());
        // Matches the stored power by value against the Integer items, and its action runs
        // refreshOpenTypes. Once updatePowerValues has made the combo non-editable, a value
        // missing from the list is not selected and the default stays. Example: stored 100 with
        // piezo 0 keeps 12.
        powerBox.setSelectedItem(injector.getPower());
        // Runs the open-type query explicitly for the final brand, piezo and power. This covers
        // the case where the power selection above raised no event.
        refreshOpenTypes();

        // Re-selects the stored open type by ID, using the matching entry of OpenType.catalog. The
        // loop stops at the first match. No match leaves the selection that refreshOpenTypes made.
        for (OpenType ot : OpenType.catalog) {
            if (ot.openTypeId.equals(injector.getOpenTypeID())) {
                this.openTypeBox.setSelectedItem(ot);
                break;
            }
        }

        // Expected isa text: "r1;…;r16+a1;…;a16+l1;…;l16+b1;…;b16". The parts go to the read-only
        // row, row A, the letter row and row B, the same order the save branch writes. Null or
        // empty text leaves every ISA field at its initComponents default.
        if ((injector.getIsa() != null) && !injector.getIsa().isEmpty()) {

            // Both separators are passed to String.split as regular expressions, hence the
            // escapes. The '+' must be escaped, because unescaped it is a regex quantifier.
            String[] stringSet = injector.getIsa().split("\\+");

            // At least four '+'-separated parts are required. Example: "x+y+z" splits into 3 parts
            // and nothing is loaded. Parts after the fourth are ignored.
            if (stringSet.length > 3) {

                String[] fieldSet1 = stringSet[0].split("\\;");
                String[] fieldSet2 = stringSet[1].split("\\;");
                String[] fieldSet3 = stringSet[2].split("\\;");
                String[] fieldSet4 = stringSet[3].split("\\;");

                // A row is loaded only when it splits into exactly 16 parts, otherwise it keeps
                // its defaults. String.split drops trailing empty parts, so a row whose sixteenth
                // value is empty, such as "1;…;15;", yields 15 parts and is skipped as a whole.
                if (fieldSet1.length == 16) {
                    for (int i = 0; i < fieldSet1.length; i++) {
                        if (fieldSet1[i] == null) fieldSet1[i] = "";
                    }
                    isaReadOnly1.setText(fieldSet1[0]);
                    isaReadOnly2.setText(fieldSet1[1]);
                    isaReadOnly3.setText(fieldSet1[2]);
                    isaReadOnly4.setText(fieldSet1[3]);
                    isaReadOnly5.setText(fieldSet1[4]);
                    isaReadOnly6.setText(fieldSet1[5]);
                    isaReadOnly7.setText(fieldSet1[6]);
                    isaReadOnly8.setText(fieldSet1[7]);
                    isaReadOnly9.setText(fieldSet1[8]);
                    isaReadOnly10.setText(fieldSet1[9]);
                    isaReadOnly11.setText(fieldSet1[10]);
                    isaReadOnly12.setText(fieldSet1[11]);
                    isaReadOnly13.setText(fieldSet1[12]);
                    isaReadOnly14.setText(fieldSet1[13]);
                    isaReadOnly15.setText(fieldSet1[14]);
                    isaReadOnly16.setText(fieldSet1[15]);
                }

                // Part index 1 fills row A, the second row written by the save branch. A row with
                // the wrong count leaves A at "-".
                if (fieldSet2.length == 16) {
                    for (int i = 0; i < fieldSet2.length; i++) {
                        if (fieldSet2[i] == null) fieldSet2[i] = "";
                    }
                    rangeFieldA1.setText(fieldSet2[0]);
                    rangeFieldA2.setText(fieldSet2[1]);
                    rangeFieldA3.setText(fieldSet2[2]);
                    rangeFieldA4.setText(fieldSet2[3]);
                    rangeFieldA5.setText(fieldSet2[4]);
                    rangeFieldA6.setText(fieldSet2[5]);
                    rangeFieldA7.setText(fieldSet2[6]);
                    rangeFieldA8.setText(fieldSet2[7]);
                    rangeFieldA9.setText(fieldSet2[8]);
                    rangeFieldA10.setText(fieldSet2[9]);
                    rangeFieldA11.setText(fieldSet2[10]);
                    rangeFieldA12.setText(fieldSet2[11]);
                    rangeFieldA13.setText(fieldSet2[12]);
                    rangeFieldA14.setText(fieldSet2[13]);
                    rangeFieldA15.setText(fieldSet2[14]);
                    rangeFieldA16.setText(fieldSet2[15]);
                }

                // Part index 3 fills row B, the last part written by the save branch, although B
                // sits above A in the grid.
                if (fieldSet4.length == 16) {
                    for (int i = 0; i < fieldSet4.length; i++) {
                        if (fieldSet4[i] == null) fieldSet4[i] = "";
                    }
                    rangeFieldB1.setText(fieldSet4[0]);
                    rangeFieldB2.setText(fieldSet4[1]);
                    rangeFieldB3.setText(fieldSet4[2]);
                    rangeFieldB4.setText(fieldSet4[3]);
                    rangeFieldB5.setText(fieldSet4[4]);
                    rangeFieldB6.setText(fieldSet4[5]);
                    rangeFieldB7.setText(fieldSet4[6]);
                    rangeFieldB8.setText(fieldSet4[7]);
                    rangeFieldB9.setText(fieldSet4[8]);
                    rangeFieldB10.setText(fieldSet4[9]);
                    rangeFieldB11.setText(fieldSet4[10]);
                    rangeFieldB12.setText(fieldSet4[11]);
                    rangeFieldB13.setText(fieldSet4[12]);
                    rangeFieldB14.setText(fieldSet4[13]);
                    rangeFieldB15.setText(fieldSet4[14]);
                    rangeFieldB16.setText(fieldSet4[15]);
                }

                // Part index 2 fills the letter row, between A and B in the stored text.
                if (fieldSet3.length == 16) {
                    for (int i = 0; i < fieldSet3.length; i++) {
                        if (fieldSet3[i] == null) fieldSet3[i] = "";
                    }
                    letterField1.setText(fieldSet3[0]);
                    letterField2.setText(fieldSet3[1]);
                    letterField3.setText(fieldSet3[2]);
                    letterField4.setText(fieldSet3[3]);
                    letterField5.setText(fieldSet3[4]);
                    letterField6.setText(fieldSet3[5]);
                    letterField7.setText(fieldSet3[6]);
                    letterField8.setText(fieldSet3[7]);
                    letterField9.setText(fieldSet3[8]);
                    letterField10.setText(fieldSet3[9]);
                    letterField11.setText(fieldSet3[10]);
                    letterField12.setText(fieldSet3[11]);
                    letterField13.setText(fieldSet3[12]);
                    letterField14.setText(fieldSet3[13]);
                    letterField15.setText(fieldSet3[14]);
                    letterField16.setText(fieldSet3[15]);
                }

            }

        }

        // The arrays hold the same field objects as the named fields. The text loaded above is
        // therefore exactly what the save loops validate. The arrays stay null-filled until these
        // assignments run, which happens before the dialog can be shown.
        this.rangeFieldsA[0] = this.rangeFieldA1;
        this.rangeFieldsA[1] = this.rangeFieldA2;
        this.rangeFieldsA[2] = this.rangeFieldA3;
        this.rangeFieldsA[3] = this.rangeFieldA4;
        this.rangeFieldsA[4] = this.rangeFieldA5;
        this.rangeFieldsA[5] = this.rangeFieldA6;
        this.rangeFieldsA[6] = this.rangeFieldA7;
        this.rangeFieldsA[7] = this.rangeFieldA8;
        this.rangeFieldsA[8] = this.rangeFieldA9;
        this.rangeFieldsA[9] = this.rangeFieldA10;
        this.rangeFieldsA[10] = this.rangeFieldA11;
        this.rangeFieldsA[11] = this.rangeFieldA12;
        this.rangeFieldsA[12] = this.rangeFieldA13;
        this.rangeFieldsA[13] = this.rangeFieldA14;
        this.rangeFieldsA[14] = this.rangeFieldA15;
        this.rangeFieldsA[15] = this.rangeFieldA16;

        // Row B in array order 1..16, matching the B loop in the save branch.
        this.rangeFieldsB[0] = this.rangeFieldB1;
        this.rangeFieldsB[1] = this.rangeFieldB2;
        this.rangeFieldsB[2] = this.rangeFieldB3;
        this.rangeFieldsB[3] = this.rangeFieldB4;
        this.rangeFieldsB[4] = this.rangeFieldB5;
        this.rangeFieldsB[5] = this.rangeFieldB6;
        this.rangeFieldsB[6] = this.rangeFieldB7;
        this.rangeFieldsB[7] = this.rangeFieldB8;
        this.rangeFieldsB[8] = this.rangeFieldB9;
        this.rangeFieldsB[9] = this.rangeFieldB10;
        this.rangeFieldsB[10] = this.rangeFieldB11;
        this.rangeFieldsB[11] = this.rangeFieldB12;
        this.rangeFieldsB[12] = this.rangeFieldB13;
        this.rangeFieldsB[13] = this.rangeFieldB14;
        this.rangeFieldsB[14] = this.rangeFieldB15;
        this.rangeFieldsB[15] = this.rangeFieldB16;

        // Letter cells in array order 1..16, checked last when Save is pressed.
        this.letterFields[0] = this.letterField1;
        this.letterFields[1] = this.letterField2;
        this.letterFields[2] = this.letterField3;
        this.letterFields[3] = this.letterField4;
        this.letterFields[4] = this.letterField5;
        this.letterFields[5] = this.letterField6;
        this.letterFields[6] = this.letterField7;
        this.letterFields[7] = this.letterField8;
        this.letterFields[8] = this.letterField9;
        this.letterFields[9] = this.letterField10;
        this.letterFields[10] = this.letterField11;
        this.letterFields[11] = this.letterField12;
        this.letterFields[12] = this.letterField13;
        this.letterFields[13] = this.letterField14;
        this.letterFields[14] = this.letterField15;
        this.letterFields[15] = this.letterField16;


        // Decides the ISA grid's visibility before the final pack, so the first layout already
        // includes or omits it. The same expression is repeated in the cascade methods so the grid
        // follows later brand and piezo changes.
        isaPanel.setVisible((piezoBox.getSelectedIndex() == 1) && (injectorTypeBox.getSelectedItem().toString().equals("BOSCH")));

        // Save is enabled only for dataType 1. New records qualify through the forcing above. An
        // edited record with another dataType opens with Save disabled, and Cancel, Escape and
        // window close remain the ways out.
        saveButton.setEnabled(this.injector.getDataType() == 1);


        // The localized CANCEL text serves only as the key tying the Escape entry in the input map
        // to the action in the action map, so both maps must use the same string.
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Escape work whichever field has focus.
        String cancelName = ResourceBundle.getBundle("locale").getString("CANCEL");
        InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancelName);
        ActionMap actionMap = getRootPane().getActionMap();
        
        actionMap.put(cancelName, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                closeDialog(0);
            }
        });

        // pack replaces the 707 × 517 size set in initComponents with the layout's preferred size.
        // That size depends on whether the ISA grid was made visible just above.
        this.pack();

    }

    
    /**
     * Reloads the open-type list for the current brand and power, keeping the stored open type
     * when it is offered. Piezo index 0 passes the power parsed from the combo's text; piezo index
     * 1 passes 1. Example: brand index 0, piezo 0, power 24 → findByInjector(brands[1], 24). Brand
     * index 2, piezo 1, power 140 → findByInjector(brands[3], 1).
     */
    private void refreshOpenTypes() {

        if (!initialized) return;

        // Disabled for the duration of the reload. Only the branch below re-enables the combo, so
        // with no power selected it stays disabled and keeps its previous list.
        openTypeBox.setEnabled(false);

        if (powerBox.getSelectedIndex() >= 0) {

            // Clearing the list and then the selection keeps the model from reporting a selected
            // item that is no longer among openTypes.
            openTypes.clear();
            openTypeModel.setSelectedItem(null);

            // Measurements.brands is indexed with the combo index + 1 to match the brands[1..4]
            // slice shown in the brand combo. The power text is parsed with Integer.valueOf, which
            // works on the Integer items placed by updatePowerValues.
            openTypes.addAll(OpenType.findByInjector(Measurements.brands[injectorTypeBox.getSelectedIndex() + 1],
                                                     piezoBox.getSelectedIndex() == 0 ?
                                                                Integer.valueOf(powerBox.getSelectedItem().toString()) :
                                                                piezoBox.getSelectedIndex()));

            // Prefers the record's stored open type, comparing IDs with equals. The first entry
            // with the same ID wins.
            for (OpenType ot : openTypes) {

                if (ot.openTypeId.equals(injector.getOpenTypeID())) {
                    openTypeBox.setSelectedItem(ot);
                    break;
                }

            }

            // Falls back to the first entry when the stored ID is not offered. An empty result
            // leaves no selection, and the save branch then reports a missing open type.
            if ((openTypeBox.getSelectedIndex() < 0) && (openTypeBox.getModel().getSize() > 0)) openTypeBox.setSelectedIndex(0);

            openTypeBox.setEnabled(true);

        }

        // Re-evaluates ISA visibility, since a power change arrives here without passing through
        // the brand or piezo handlers.
        isaPanel.setVisible((piezoBox.getSelectedIndex() == 1) && (injectorTypeBox.getSelectedItem().toString().equals("BOSCH")));

    }


    /**
     * Refills the power list for the current piezo choice and selects a default. Piezo index 1
     * gives 70..180 (111 values), with default 140 for brand index 2 and 125 otherwise. Piezo
     * index 0 gives 12 and 24, with default 12. The default is an Integer value, not a position,
     * and selecting it triggers refreshOpenTypes through powerBox's action.
     */
    private void updatePowerValues() {

        if (!initialized) return;

        // The combo stays disabled unless a default is selected below. If either the brand or the
        // piezo combo has no selection, nothing is refilled and the combo remains disabled.
        powerBox.setEnabled(false);

        if ((injectorTypeBox.getSelectedIndex() >= 0) && (piezoBox.getSelectedIndex() >= 0)) {

            // Turned non-editable on each refill, so from now on the power can only be picked from
            // the list.
            powerBox.setEditable(false);
            powerValues.clear();

            int defaultIndex;

            // Piezo index 1 is the only case that builds the long list. The loop bounds are
            // inclusive: 180 − 70 + 1 = 111 values.
            if (piezoBox.getSelectedIndex() == 1) {
                for (int i = 70; i <= 180; i++) {
                    powerValues.add(i);
                }
                // Brand index 2, stored injectorType 3, is also the brand for which
                // onInjectorTypeChanged forces piezo 1 and locks the piezo combo.
                if ((injectorTypeBox.getSelectedIndex() + 1) == 3) {
                    defaultIndex = 140;
                } else {
                    defaultIndex = 125;
                }
            } else {
                // Non-piezo choices offer two fixed powers. The default 12 is the first of them.
                powerValues.add(12);
                powerValues.add(24);
                defaultIndex = 12;
            }

            // Selects the default only when both upstream combos report an item and the list is
            // non-empty. Selecting it fires powerBox's action, which runs refreshOpenTypes with
            // the new power.
            if ((injectorTypeBox.getSelectedItem() != null) && (piezoBox.getSelectedItem() != null) && (powerBox.getModel().getSize() > 0)) {
                powerBox.setSelectedItem(defaultIndex);
                powerBox.setEnabled(true);
            }

        }

        // The grid can appear or vanish here because the piezo choice is half of the visibility
        // test.
        isaPanel.setVisible((piezoBox.getSelectedIndex() == 1) && (injectorTypeBox.getSelectedItem().toString().equals("BOSCH")));

    }

    /**
     * Show or hide panels when Injector Type is changed
     */
    private void onInjectorTypeChanged() {

        // Ignores the selection changes made while the constructor builds the models.
        if (!initialized) return;

        // Needs a brand and a non-empty piezo list. Brand index 2 forces piezo index 1, and other
        // brands force 0. Setting piezo fires its action, which runs updatePowerValues, and the
        // explicit call below refills power even if no event arrives. Example: switching to brand
        // index 2 → piezo 1 → powers 70..180, default 140.
        if ((injectorTypeBox.getSelectedIndex() >= 0) && (piezoBox.getModel().getSize() > 0)) {
            if ((injectorTypeBox.getSelectedIndex() + 1) == 3) {
                piezoBox.setSelectedIndex(1);
            } else {
                piezoBox.setSelectedIndex(0);
            }
            openTypeBox.setEnabled(true);
            powerBox.setEnabled(true);
            updatePowerValues();
        } else {
            openTypeBox.setEnabled(false);
            powerBox.setEnabled(false);
        }

        // Locks the piezo combo for brand index 2 so its forced piezo 1 cannot be changed. For
        // other brands the user may override the forced 0. This test also runs when no brand is
        // selected: index −1 gives 0 and the combo is enabled.
        if ((injectorTypeBox.getSelectedIndex() + 1) == 3) {
            piezoBox.setEnabled(false);
        } else {
            piezoBox.setEnabled(true);
        }

        isaPanel.setVisible((piezoBox.getSelectedIndex() == 1) && (injectorTypeBox.getSelectedItem().toString().equals("BOSCH")));

    }

    /**
     * Stores the outcome in result before hiding, so a caller blocked in the modal
     * setVisible(true) reads the final value. dispose then releases the window's native resources.
     */
    private void closeDialog(int state) {
        result = state;
        this.setVisible(false);
        this.dispose();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        mainPanel = new javax.swing.JPanel();
        injectorTypeLabel = new javax.swing.JLabel();
        injectorTypeBox = new javax.swing.JComboBox<String>();
        piezoBox = new javax.swing.JComboBox<String>();
        powerLabel = new javax.swing.JLabel();
        powerBox = new javax.swing.JComboBox();
        openTypeLabel = new javax.swing.JLabel();
        openTypeBox = new javax.swing.JComboBox<OpenType>();
        nameLabel = new javax.swing.JLabel();
        injectorNameField = new javax.swing.JTextField();
        noteLabel = new javax.swing.JLabel();
        isaPanel = new javax.swing.JPanel();
        isaClassLabel = new javax.swing.JLabel();
        isaCodeLabel = new javax.swing.JLabel();
        isaVoltageLabel = new javax.swing.JLabel();
        isaReadOnly1 = new javax.swing.JTextField();
        isaReadOnly2 = new javax.swing.JTextField();
        isaReadOnly3 = new javax.swing.JTextField();
        isaReadOnly4 = new javax.swing.JTextField();
        isaReadOnly5 = new javax.swing.JTextField();
        isaReadOnly6 = new javax.swing.JTextField();
        isaReadOnly7 = new javax.swing.JTextField();
        isaReadOnly8 = new javax.swing.JTextField();
        isaReadOnly9 = new javax.swing.JTextField();
        isaReadOnly10 = new javax.swing.JTextField();
        isaReadOnly11 = new javax.swing.JTextField();
        isaReadOnly12 = new javax.swing.JTextField();
        isaReadOnly13 = new javax.swing.JTextField();
        isaReadOnly14 = new javax.swing.JTextField();
        isaReadOnly15 = new javax.swing.JTextField();
        isaReadOnly16 = new javax.swing.JTextField();
        rangeFieldA1 = new javax.swing.JTextField();
        rangeFieldA2 = new javax.swing.JTextField();
        rangeFieldA3 = new javax.swing.JTextField();
        rangeFieldA4 = new javax.swing.JTextField();
        rangeFieldA5 = new javax.swing.JTextField();
        rangeFieldA6 = new javax.swing.JTextField();
        rangeFieldA7 = new javax.swing.JTextField();
        rangeFieldA8 = new javax.swing.JTextField();
        rangeFieldA9 = new javax.swing.JTextField();
        rangeFieldA10 = new javax.swing.JTextField();
        rangeFieldA11 = new javax.swing.JTextField();
        rangeFieldA12 = new javax.swing.JTextField();
        rangeFieldA13 = new javax.swing.JTextField();
        rangeFieldA14 = new javax.swing.JTextField();
        rangeFieldA15 = new javax.swing.JTextField();
        rangeFieldA16 = new javax.swing.JTextField();
        letterField1 = new javax.swing.JTextField();
        letterField2 = new javax.swing.JTextField();
        letterField3 = new javax.swing.JTextField();
        letterField4 = new javax.swing.JTextField();
        letterField5 = new javax.swing.JTextField();
        letterField6 = new javax.swing.JTextField();
        letterField7 = new javax.swing.JTextField();
        letterField8 = new javax.swing.JTextField();
        letterField9 = new javax.swing.JTextField();
        letterField10 = new javax.swing.JTextField();
        letterField11 = new javax.swing.JTextField();
        letterField12 = new javax.swing.JTextField();
        letterField13 = new javax.swing.JTextField();
        letterField14 = new javax.swing.JTextField();
        letterField15 = new javax.swing.JTextField();
        letterField16 = new javax.swing.JTextField();
        isaPowerLabel = new javax.swing.JLabel();
        rangeFieldB1 = new javax.swing.JTextField();
        rangeFieldB2 = new javax.swing.JTextField();
        rangeFieldB3 = new javax.swing.JTextField();
        rangeFieldB4 = new javax.swing.JTextField();
        rangeFieldB5 = new javax.swing.JTextField();
        rangeFieldB6 = new javax.swing.JTextField();
        rangeFieldB7 = new javax.swing.JTextField();
        rangeFieldB8 = new javax.swing.JTextField();
        rangeFieldB9 = new javax.swing.JTextField();
        rangeFieldB10 = new javax.swing.JTextField();
        rangeFieldB11 = new javax.swing.JTextField();
        rangeFieldB12 = new javax.swing.JTextField();
        rangeFieldB13 = new javax.swing.JTextField();
        rangeFieldB14 = new javax.swing.JTextField();
        rangeFieldB15 = new javax.swing.JTextField();
        rangeFieldB16 = new javax.swing.JTextField();
        descriptionScroll = new javax.swing.JScrollPane();
        descriptionArea = new javax.swing.JTextArea();
        buttonPanel = new javax.swing.JPanel();
        saveButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();

        // Routes the title-bar close to windowClosing, which closes with result 0 like Cancel and
        // Escape.
        addWindowListener(this);
        getContentPane().setLayout(new java.awt.GridBagLayout());

        // mainPanel uses a grid. Row 0 holds the brand label, brand combo and piezo combo. Rows
        // 1–2 hold power and open type. Row 3 holds the name, rows 4–5 the description, and row 6
        // the ISA panel.
        mainPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Форсунка"));
        mainPanel.setLayout(new java.awt.GridBagLayout());

        injectorTypeLabel.setText(ResourceBundle.getBundle("locale").getString("ТИП ФОРСУНКИ"));
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        mainPanel.add(injectorTypeLabel, gridBagConstraints);

        // These item lists are replaced by the constructor right after initComponents returns. The
        // action listener added next is what drives the brand cascade.
        injectorTypeBox.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        injectorTypeBox.addActionListener(this);
        java.awt.GridBagConstraints gridBagConstraints_1 = new java.awt.GridBagConstraints();
        gridBagConstraints_1.gridx = 1;
        gridBagConstraints_1.gridy = 0;
        gridBagConstraints_1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_1.weightx = 1.0;
        gridBagConstraints_1.insets = new java.awt.Insets(3, 3, 3, 3);
        mainPanel.add(injectorTypeBox, gridBagConstraints_1);

        // The piezo combo's listener runs updatePowerValues, the second step of the cascade.
        piezoBox.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        piezoBox.addActionListener(this);
        // gridx and gridy are left RELATIVE, so GridBagLayout places the piezo combo right after
        // the brand combo in row 0.
        java.awt.GridBagConstraints gridBagConstraints_2 = new java.awt.GridBagConstraints();
        gridBagConstraints_2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_2.insets = new java.awt.Insets(3, 3, 3, 3);
        mainPanel.add(piezoBox, gridBagConstraints_2);

        powerLabel.setText(ResourceBundle.getBundle("locale").getString("НАПРЯЖЕНИЕ"));
        java.awt.GridBagConstraints gridBagConstraints_3 = new java.awt.GridBagConstraints();
        gridBagConstraints_3.gridx = 0;
        gridBagConstraints_3.gridy = 1;
        gridBagConstraints_3.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_3.insets = new java.awt.Insets(3, 3, 3, 3);
        mainPanel.add(powerLabel, gridBagConstraints_3);

        // The power combo's listener runs refreshOpenTypes. The constructor replaces this model
        // with the list-backed powerModel.
        powerBox.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        powerBox.addActionListener(this);
        java.awt.GridBagConstraints gridBagConstraints_4 = new java.awt.GridBagConstraints();
        gridBagConstraints_4.gridx = 0;
        gridBagConstraints_4.gridy = 2;
        gridBagConstraints_4.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_4.insets = new java.awt.Insets(3, 3, 3, 3);
        mainPanel.add(powerBox, gridBagConstraints_4);

        openTypeLabel.setText(ResourceBundle.getBundle("locale").getString("ТИП ОТКРЫТИЯ"));
        java.awt.GridBagConstraints gridBagConstraints_5 = new java.awt.GridBagConstraints();
        gridBagConstraints_5.gridx = 1;
        gridBagConstraints_5.gridy = 1;
        gridBagConstraints_5.gridwidth = 2;
        gridBagConstraints_5.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_5.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_5.insets = new java.awt.Insets(3, 3, 3, 3);
        mainPanel.add(openTypeLabel, gridBagConstraints_5);

        // The open-type combo's action only re-evaluates ISA visibility. It changes no other
        // control.
        openTypeBox.addActionListener(this);
        java.awt.GridBagConstraints gridBagConstraints_6 = new java.awt.GridBagConstraints();
        gridBagConstraints_6.gridx = 1;
        gridBagConstraints_6.gridy = 2;
        gridBagConstraints_6.gridwidth = 2;
        gridBagConstraints_6.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_6.weightx = 1.0;
        gridBagConstraints_6.insets = new java.awt.Insets(3, 3, 3, 3);
        mainPanel.add(openTypeBox, gridBagConstraints_6);

        nameLabel.setText(ResourceBundle.getBundle("locale").getString("НАИМЕНОВАНИЕ"));
        java.awt.GridBagConstraints gridBagConstraints_7 = new java.awt.GridBagConstraints();
        gridBagConstraints_7.gridx = 0;
        gridBagConstraints_7.gridy = 3;
        gridBagConstraints_7.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_7.insets = new java.awt.Insets(3, 3, 3, 3);
        mainPanel.add(nameLabel, gridBagConstraints_7);

        // The name field's focus gain selects its whole text through focusGained.
        injectorNameField.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_8 = new java.awt.GridBagConstraints();
        gridBagConstraints_8.gridx = 1;
        gridBagConstraints_8.gridy = 3;
        gridBagConstraints_8.gridwidth = 2;
        gridBagConstraints_8.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_8.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_8.weightx = 1.0;
        gridBagConstraints_8.insets = new java.awt.Insets(3, 3, 3, 3);
        mainPanel.add(injectorNameField, gridBagConstraints_8);

        // The note label sits in row 4. The description scroll pane added further down spans rows
        // 4 and 5 to its right.
        noteLabel.setText(ResourceBundle.getBundle("locale").getString("ПРИМЕЧАНИЕ"));
        java.awt.GridBagConstraints gridBagConstraints_9 = new java.awt.GridBagConstraints();
        gridBagConstraints_9.gridx = 0;
        gridBagConstraints_9.gridy = 4;
        gridBagConstraints_9.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_9.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_9.insets = new java.awt.Insets(3, 3, 3, 3);
        mainPanel.add(noteLabel, gridBagConstraints_9);

        // The ISA panel reports shown and hidden events to this dialog, which repacks on each
        // flip. Column 0 holds the row labels and columns 1–16 the cells.
        isaPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("ISA"));
        isaPanel.addComponentListener(this);
        isaPanel.setLayout(new java.awt.GridBagLayout());

        // Row labels: class at row 0 (read-only cells), isaPowerLabel at row 1 (row B),
        // isaVoltageLabel at row 2 (row A), code at row 3 (letters).
        isaClassLabel.setText(ResourceBundle.getBundle("locale").getString("КЛАСС"));
        java.awt.GridBagConstraints gridBagConstraints_10 = new java.awt.GridBagConstraints();
        gridBagConstraints_10.gridx = 0;
        gridBagConstraints_10.gridy = 0;
        gridBagConstraints_10.anchor = java.awt.GridBagConstraints.LINE_END;
        gridBagConstraints_10.insets = new java.awt.Insets(3, 3, 3, 3);
        isaPanel.add(isaClassLabel, gridBagConstraints_10);

        isaCodeLabel.setText(ResourceBundle.getBundle("locale").getString("КОД"));
        java.awt.GridBagConstraints gridBagConstraints_11 = new java.awt.GridBagConstraints();
        gridBagConstraints_11.gridx = 0;
        gridBagConstraints_11.gridy = 3;
        gridBagConstraints_11.anchor = java.awt.GridBagConstraints.LINE_END;
        gridBagConstraints_11.insets = new java.awt.Insets(3, 3, 3, 3);
        isaPanel.add(isaCodeLabel, gridBagConstraints_11);

        isaVoltageLabel.setText(ResourceBundle.getBundle("locale").getString("НАПРЯЖЕНИЕ"));
        java.awt.GridBagConstraints gridBagConstraints_12 = new java.awt.GridBagConstraints();
        gridBagConstraints_12.gridx = 0;
        gridBagConstraints_12.gridy = 2;
        gridBagConstraints_12.anchor = java.awt.GridBagConstraints.LINE_END;
        gridBagConstraints_12.insets = new java.awt.Insets(3, 3, 3, 3);
        isaPanel.add(isaVoltageLabel, gridBagConstraints_12);

        // Read-only cells are not editable, not focusable and drawn with the disabled-field
        // background. The user cannot change them, so they carry the first stored ISA part, or
        // "-", through to the saved text unchanged.
        isaReadOnly1.setEditable(false);
        isaReadOnly1.setBackground(javax.swing.UIManager.getDefaults().getColor("TextField.disabled"));
        isaReadOnly1.setFont(isaReadOnly1.getFont().deriveFont(isaReadOnly1.getFont().getStyle() | java.awt.Font.BOLD));
        isaReadOnly1.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        isaReadOnly1.setText("-");
        isaReadOnly1.setFocusable(false);
        java.awt.GridBagConstraints gridBagConstraints_13 = new java.awt.GridBagConstraints();
        gridBagConstraints_13.gridx = 1;
        gridBagConstraints_13.gridy = 0;
        gridBagConstraints_13.fill = java.awt.GridBagConstraints.HORIZONTAL;
        // ipadx 8 adds 8 pixels to each cell's minimum width. weightx 1.0 on every cell shares
        // extra width evenly among the 16 columns.
        gridBagConstraints_13.ipadx = 8;
        gridBagConstraints_13.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_13.weightx = 1.0;
        isaPanel.add(isaReadOnly1, gridBagConstraints_13);

        isaReadOnly2.setEditable(false);
        isaReadOnly2.setBackground(javax.swing.UIManager.getDefaults().getColor("TextField.disabled"));
        isaReadOnly2.setFont(isaReadOnly2.getFont().deriveFont(isaReadOnly2.getFont().getStyle() | java.awt.Font.BOLD));
        isaReadOnly2.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        isaReadOnly2.setText("-");
        isaReadOnly2.setFocusable(false);
        java.awt.GridBagConstraints gridBagConstraints_14 = new java.awt.GridBagConstraints();
        gridBagConstraints_14.gridx = 2;
        gridBagConstraints_14.gridy = 0;
        gridBagConstraints_14.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_14.ipadx = 8;
        gridBagConstraints_14.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_14.weightx = 1.0;
        isaPanel.add(isaReadOnly2, gridBagConstraints_14);

        isaReadOnly3.setEditable(false);
        isaReadOnly3.setBackground(javax.swing.UIManager.getDefaults().getColor("TextField.disabled"));
        isaReadOnly3.setFont(isaReadOnly3.getFont().deriveFont(isaReadOnly3.getFont().getStyle() | java.awt.Font.BOLD));
        isaReadOnly3.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        isaReadOnly3.setText("-");
        isaReadOnly3.setFocusable(false);
        java.awt.GridBagConstraints gridBagConstraints_15 = new java.awt.GridBagConstraints();
        gridBagConstraints_15.gridx = 3;
        gridBagConstraints_15.gridy = 0;
        gridBagConstraints_15.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_15.ipadx = 8;
        gridBagConstraints_15.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_15.weightx = 1.0;
        isaPanel.add(isaReadOnly3, gridBagConstraints_15);

        isaReadOnly4.setEditable(false);
        isaReadOnly4.setBackground(javax.swing.UIManager.getDefaults().getColor("TextField.disabled"));
        isaReadOnly4.setFont(isaReadOnly4.getFont().deriveFont(isaReadOnly4.getFont().getStyle() | java.awt.Font.BOLD));
        isaReadOnly4.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        isaReadOnly4.setText("-");
        isaReadOnly4.setFocusable(false);
        java.awt.GridBagConstraints gridBagConstraints_16 = new java.awt.GridBagConstraints();
        gridBagConstraints_16.gridx = 4;
        gridBagConstraints_16.gridy = 0;
        gridBagConstraints_16.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_16.ipadx = 8;
        gridBagConstraints_16.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_16.weightx = 1.0;
        isaPanel.add(isaReadOnly4, gridBagConstraints_16);

        isaReadOnly5.setEditable(false);
        isaReadOnly5.setBackground(javax.swing.UIManager.getDefaults().getColor("TextField.disabled"));
        isaReadOnly5.setFont(isaReadOnly5.getFont().deriveFont(isaReadOnly5.getFont().getStyle() | java.awt.Font.BOLD));
        isaReadOnly5.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        isaReadOnly5.setText("-");
        isaReadOnly5.setFocusable(false);
        java.awt.GridBagConstraints gridBagConstraints_17 = new java.awt.GridBagConstraints();
        gridBagConstraints_17.gridx = 5;
        gridBagConstraints_17.gridy = 0;
        gridBagConstraints_17.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_17.ipadx = 8;
        gridBagConstraints_17.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_17.weightx = 1.0;
        isaPanel.add(isaReadOnly5, gridBagConstraints_17);

        isaReadOnly6.setEditable(false);
        isaReadOnly6.setBackground(javax.swing.UIManager.getDefaults().getColor("TextField.disabled"));
        isaReadOnly6.setFont(isaReadOnly6.getFont().deriveFont(isaReadOnly6.getFont().getStyle() | java.awt.Font.BOLD));
        isaReadOnly6.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        isaReadOnly6.setText("-");
        isaReadOnly6.setFocusable(false);
        java.awt.GridBagConstraints gridBagConstraints_18 = new java.awt.GridBagConstraints();
        gridBagConstraints_18.gridx = 6;
        gridBagConstraints_18.gridy = 0;
        gridBagConstraints_18.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_18.ipadx = 8;
        gridBagConstraints_18.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_18.weightx = 1.0;
        isaPanel.add(isaReadOnly6, gridBagConstraints_18);

        isaReadOnly7.setEditable(false);
        isaReadOnly7.setBackground(javax.swing.UIManager.getDefaults().getColor("TextField.disabled"));
        isaReadOnly7.setFont(isaReadOnly7.getFont().deriveFont(isaReadOnly7.getFont().getStyle() | java.awt.Font.BOLD));
        isaReadOnly7.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        isaReadOnly7.setText("-");
        isaReadOnly7.setFocusable(false);
        java.awt.GridBagConstraints gridBagConstraints_19 = new java.awt.GridBagConstraints();
        gridBagConstraints_19.gridx = 7;
        gridBagConstraints_19.gridy = 0;
        gridBagConstraints_19.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_19.ipadx = 8;
        gridBagConstraints_19.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_19.weightx = 1.0;
        isaPanel.add(isaReadOnly7, gridBagConstraints_19);

        isaReadOnly8.setEditable(false);
        isaReadOnly8.setBackground(javax.swing.UIManager.getDefaults().getColor("TextField.disabled"));
        isaReadOnly8.setFont(isaReadOnly8.getFont().deriveFont(isaReadOnly8.getFont().getStyle() | java.awt.Font.BOLD));
        isaReadOnly8.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        isaReadOnly8.setText("-");
        isaReadOnly8.setFocusable(false);
        java.awt.GridBagConstraints gridBagConstraints_20 = new java.awt.GridBagConstraints();
        gridBagConstraints_20.gridx = 8;
        gridBagConstraints_20.gridy = 0;
        gridBagConstraints_20.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_20.ipadx = 8;
        gridBagConstraints_20.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_20.weightx = 1.0;
        isaPanel.add(isaReadOnly8, gridBagConstraints_20);

        isaReadOnly9.setEditable(false);
        isaReadOnly9.setBackground(javax.swing.UIManager.getDefaults().getColor("TextField.disabled"));
        isaReadOnly9.setFont(isaReadOnly9.getFont().deriveFont(isaReadOnly9.getFont().getStyle() | java.awt.Font.BOLD));
        isaReadOnly9.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        isaReadOnly9.setText("-");
        isaReadOnly9.setFocusable(false);
        java.awt.GridBagConstraints gridBagConstraints_21 = new java.awt.GridBagConstraints();
        gridBagConstraints_21.gridx = 9;
        gridBagConstraints_21.gridy = 0;
        gridBagConstraints_21.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_21.ipadx = 8;
        gridBagConstraints_21.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_21.weightx = 1.0;
        isaPanel.add(isaReadOnly9, gridBagConstraints_21);

        isaReadOnly10.setEditable(false);
        isaReadOnly10.setBackground(javax.swing.UIManager.getDefaults().getColor("TextField.disabled"));
        isaReadOnly10.setFont(isaReadOnly10.getFont().deriveFont(isaReadOnly10.getFont().getStyle() | java.awt.Font.BOLD));
        isaReadOnly10.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        isaReadOnly10.setText("-");
        isaReadOnly10.setFocusable(false);
        java.awt.GridBagConstraints gridBagConstraints_22 = new java.awt.GridBagConstraints();
        gridBagConstraints_22.gridx = 10;
        gridBagConstraints_22.gridy = 0;
        gridBagConstraints_22.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_22.ipadx = 8;
        gridBagConstraints_22.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_22.weightx = 1.0;
        isaPanel.add(isaReadOnly10, gridBagConstraints_22);

        isaReadOnly11.setEditable(false);
        isaReadOnly11.setBackground(javax.swing.UIManager.getDefaults().getColor("TextField.disabled"));
        isaReadOnly11.setFont(isaReadOnly11.getFont().deriveFont(isaReadOnly11.getFont().getStyle() | java.awt.Font.BOLD));
        isaReadOnly11.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        isaReadOnly11.setText("-");
        isaReadOnly11.setFocusable(false);
        java.awt.GridBagConstraints gridBagConstraints_23 = new java.awt.GridBagConstraints();
        gridBagConstraints_23.gridx = 11;
        gridBagConstraints_23.gridy = 0;
        gridBagConstraints_23.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_23.ipadx = 8;
        gridBagConstraints_23.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_23.weightx = 1.0;
        isaPanel.add(isaReadOnly11, gridBagConstraints_23);

        isaReadOnly12.setEditable(false);
        isaReadOnly12.setBackground(javax.swing.UIManager.getDefaults().getColor("TextField.disabled"));
        isaReadOnly12.setFont(isaReadOnly12.getFont().deriveFont(isaReadOnly12.getFont().getStyle() | java.awt.Font.BOLD));
        isaReadOnly12.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        isaReadOnly12.setText("-");
        isaReadOnly12.setFocusable(false);
        java.awt.GridBagConstraints gridBagConstraints_24 = new java.awt.GridBagConstraints();
        gridBagConstraints_24.gridx = 12;
        gridBagConstraints_24.gridy = 0;
        gridBagConstraints_24.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_24.ipadx = 8;
        gridBagConstraints_24.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_24.weightx = 1.0;
        isaPanel.add(isaReadOnly12, gridBagConstraints_24);

        isaReadOnly13.setEditable(false);
        isaReadOnly13.setBackground(javax.swing.UIManager.getDefaults().getColor("TextField.disabled"));
        isaReadOnly13.setFont(isaReadOnly13.getFont().deriveFont(isaReadOnly13.getFont().getStyle() | java.awt.Font.BOLD));
        isaReadOnly13.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        isaReadOnly13.setText("-");
        isaReadOnly13.setFocusable(false);
        java.awt.GridBagConstraints gridBagConstraints_25 = new java.awt.GridBagConstraints();
        gridBagConstraints_25.gridx = 13;
        gridBagConstraints_25.gridy = 0;
        gridBagConstraints_25.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_25.ipadx = 8;
        gridBagConstraints_25.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_25.weightx = 1.0;
        isaPanel.add(isaReadOnly13, gridBagConstraints_25);

        isaReadOnly14.setEditable(false);
        isaReadOnly14.setBackground(javax.swing.UIManager.getDefaults().getColor("TextField.disabled"));
        isaReadOnly14.setFont(isaReadOnly14.getFont().deriveFont(isaReadOnly14.getFont().getStyle() | java.awt.Font.BOLD));
        isaReadOnly14.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        isaReadOnly14.setText("-");
        isaReadOnly14.setFocusable(false);
        java.awt.GridBagConstraints gridBagConstraints_26 = new java.awt.GridBagConstraints();
        gridBagConstraints_26.gridx = 14;
        gridBagConstraints_26.gridy = 0;
        gridBagConstraints_26.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_26.ipadx = 8;
        gridBagConstraints_26.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_26.weightx = 1.0;
        isaPanel.add(isaReadOnly14, gridBagConstraints_26);

        isaReadOnly15.setEditable(false);
        isaReadOnly15.setBackground(javax.swing.UIManager.getDefaults().getColor("TextField.disabled"));
        isaReadOnly15.setFont(isaReadOnly15.getFont().deriveFont(isaReadOnly15.getFont().getStyle() | java.awt.Font.BOLD));
        isaReadOnly15.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        isaReadOnly15.setText("-");
        isaReadOnly15.setFocusable(false);
        java.awt.GridBagConstraints gridBagConstraints_27 = new java.awt.GridBagConstraints();
        gridBagConstraints_27.gridx = 15;
        gridBagConstraints_27.gridy = 0;
        gridBagConstraints_27.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_27.ipadx = 8;
        gridBagConstraints_27.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_27.weightx = 1.0;
        isaPanel.add(isaReadOnly15, gridBagConstraints_27);

        isaReadOnly16.setEditable(false);
        isaReadOnly16.setBackground(javax.swing.UIManager.getDefaults().getColor("TextField.disabled"));
        isaReadOnly16.setFont(isaReadOnly16.getFont().deriveFont(isaReadOnly16.getFont().getStyle() | java.awt.Font.BOLD));
        isaReadOnly16.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        isaReadOnly16.setText("-");
        isaReadOnly16.setFocusable(false);
        java.awt.GridBagConstraints gridBagConstraints_28 = new java.awt.GridBagConstraints();
        gridBagConstraints_28.gridx = 16;
        gridBagConstraints_28.gridy = 0;
        gridBagConstraints_28.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_28.ipadx = 8;
        gridBagConstraints_28.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_28.weightx = 1.0;
        isaPanel.add(isaReadOnly16, gridBagConstraints_28);

        // Range cells start at "-", which validateRange accepts as unset. The verifier keeps focus
        // in a cell holding a bad value. The focus listener reaches focusGained, which acts only
        // on the name field.
        rangeFieldA1.setFont(rangeFieldA1.getFont().deriveFont(rangeFieldA1.getFont().getStyle() | java.awt.Font.BOLD));
        rangeFieldA1.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        rangeFieldA1.setText("-");
        rangeFieldA1.setInputVerifier(rangeVerifier);
        rangeFieldA1.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_29 = new java.awt.GridBagConstraints();
        gridBagConstraints_29.gridx = 1;
        gridBagConstraints_29.gridy = 2;
        gridBagConstraints_29.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_29.ipadx = 8;
        gridBagConstraints_29.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_29.weightx = 1.0;
        isaPanel.add(rangeFieldA1, gridBagConstraints_29);

        rangeFieldA2.setFont(rangeFieldA2.getFont().deriveFont(rangeFieldA2.getFont().getStyle() | java.awt.Font.BOLD));
        rangeFieldA2.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        rangeFieldA2.setText("-");
        rangeFieldA2.setInputVerifier(rangeVerifier);
        rangeFieldA2.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_30 = new java.awt.GridBagConstraints();
        gridBagConstraints_30.gridx = 2;
        gridBagConstraints_30.gridy = 2;
        gridBagConstraints_30.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_30.ipadx = 8;
        gridBagConstraints_30.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_30.weightx = 1.0;
        isaPanel.add(rangeFieldA2, gridBagConstraints_30);

        rangeFieldA3.setFont(rangeFieldA3.getFont().deriveFont(rangeFieldA3.getFont().getStyle() | java.awt.Font.BOLD));
        rangeFieldA3.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        rangeFieldA3.setText("-");
        rangeFieldA3.setInputVerifier(rangeVerifier);
        rangeFieldA3.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_31 = new java.awt.GridBagConstraints();
        gridBagConstraints_31.gridx = 3;
        gridBagConstraints_31.gridy = 2;
        gridBagConstraints_31.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_31.ipadx = 8;
        gridBagConstraints_31.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_31.weightx = 1.0;
        isaPanel.add(rangeFieldA3, gridBagConstraints_31);

        rangeFieldA4.setFont(rangeFieldA4.getFont().deriveFont(rangeFieldA4.getFont().getStyle() | java.awt.Font.BOLD));
        rangeFieldA4.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        rangeFieldA4.setText("-");
        rangeFieldA4.setInputVerifier(rangeVerifier);
        rangeFieldA4.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_32 = new java.awt.GridBagConstraints();
        gridBagConstraints_32.gridx = 4;
        gridBagConstraints_32.gridy = 2;
        gridBagConstraints_32.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_32.ipadx = 8;
        gridBagConstraints_32.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_32.weightx = 1.0;
        isaPanel.add(rangeFieldA4, gridBagConstraints_32);

        rangeFieldA5.setFont(rangeFieldA5.getFont().deriveFont(rangeFieldA5.getFont().getStyle() | java.awt.Font.BOLD));
        rangeFieldA5.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        rangeFieldA5.setText("-");
        rangeFieldA5.setInputVerifier(rangeVerifier);
        rangeFieldA5.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_33 = new java.awt.GridBagConstraints();
        gridBagConstraints_33.gridx = 5;
        gridBagConstraints_33.gridy = 2;
        gridBagConstraints_33.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_33.ipadx = 8;
        gridBagConstraints_33.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_33.weightx = 1.0;
        isaPanel.add(rangeFieldA5, gridBagConstraints_33);

        rangeFieldA6.setFont(rangeFieldA6.getFont().deriveFont(rangeFieldA6.getFont().getStyle() | java.awt.Font.BOLD));
        rangeFieldA6.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        rangeFieldA6.setText("-");
        rangeFieldA6.setInputVerifier(rangeVerifier);
        rangeFieldA6.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_34 = new java.awt.GridBagConstraints();
        gridBagConstraints_34.gridx = 6;
        gridBagConstraints_34.gridy = 2;
        gridBagConstraints_34.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_34.ipadx = 8;
        gridBagConstraints_34.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_34.weightx = 1.0;
        isaPanel.add(rangeFieldA6, gridBagConstraints_34);

        rangeFieldA7.setFont(rangeFieldA7.getFont().deriveFont(rangeFieldA7.getFont().getStyle() | java.awt.Font.BOLD));
        rangeFieldA7.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        rangeFieldA7.setText("-");
        rangeFieldA7.setInputVerifier(rangeVerifier);
        rangeFieldA7.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_35 = new java.awt.GridBagConstraints();
        gridBagConstraints_35.gridx = 7;
        gridBagConstraints_35.gridy = 2;
        gridBagConstraints_35.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_35.ipadx = 8;
        gridBagConstraints_35.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_35.weightx = 1.0;
        isaPanel.add(rangeFieldA7, gridBagConstraints_35);

        rangeFieldA8.setFont(rangeFieldA8.getFont().deriveFont(rangeFieldA8.getFont().getStyle() | java.awt.Font.BOLD));
        rangeFieldA8.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        rangeFieldA8.setText("-");
        rangeFieldA8.setInputVerifier(rangeVerifier);
        rangeFieldA8.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_36 = new java.awt.GridBagConstraints();
        gridBagConstraints_36.gridx = 8;
        gridBagConstraints_36.gridy = 2;
        gridBagConstraints_36.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_36.ipadx = 8;
        gridBagConstraints_36.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_36.weightx = 1.0;
        isaPanel.add(rangeFieldA8, gridBagConstraints_36);

        rangeFieldA9.setFont(rangeFieldA9.getFont().deriveFont(rangeFieldA9.getFont().getStyle() | java.awt.Font.BOLD));
        rangeFieldA9.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        rangeFieldA9.setText("-");
        rangeFieldA9.setInputVerifier(rangeVerifier);
        rangeFieldA9.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_37 = new java.awt.GridBagConstraints();
        gridBagConstraints_37.gridx = 9;
        gridBagConstraints_37.gridy = 2;
        gridBagConstraints_37.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_37.ipadx = 8;
        gridBagConstraints_37.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_37.weightx = 1.0;
        isaPanel.add(rangeFieldA9, gridBagConstraints_37);

        rangeFieldA10.setFont(rangeFieldA10.getFont().deriveFont(rangeFieldA10.getFont().getStyle() | java.awt.Font.BOLD));
        rangeFieldA10.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        rangeFieldA10.setText("-");
        rangeFieldA10.setInputVerifier(rangeVerifier);
        rangeFieldA10.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_38 = new java.awt.GridBagConstraints();
        gridBagConstraints_38.gridx = 10;
        gridBagConstraints_38.gridy = 2;
        gridBagConstraints_38.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_38.ipadx = 8;
        gridBagConstraints_38.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_38.weightx = 1.0;
        isaPanel.add(rangeFieldA10, gridBagConstraints_38);

        rangeFieldA11.setFont(rangeFieldA11.getFont().deriveFont(rangeFieldA11.getFont().getStyle() | java.awt.Font.BOLD));
        rangeFieldA11.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        rangeFieldA11.setText("-");
        rangeFieldA11.setInputVerifier(rangeVerifier);
        rangeFieldA11.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_39 = new java.awt.GridBagConstraints();
        gridBagConstraints_39.gridx = 11;
        gridBagConstraints_39.gridy = 2;
        gridBagConstraints_39.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_39.ipadx = 8;
        gridBagConstraints_39.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_39.weightx = 1.0;
        isaPanel.add(rangeFieldA11, gridBagConstraints_39);

        rangeFieldA12.setFont(rangeFieldA12.getFont().deriveFont(rangeFieldA12.getFont().getStyle() | java.awt.Font.BOLD));
        rangeFieldA12.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        rangeFieldA12.setText("-");
        rangeFieldA12.setInputVerifier(rangeVerifier);
        rangeFieldA12.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_40 = new java.awt.GridBagConstraints();
        gridBagConstraints_40.gridx = 12;
        gridBagConstraints_40.gridy = 2;
        gridBagConstraints_40.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_40.ipadx = 8;
        gridBagConstraints_40.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_40.weightx = 1.0;
        isaPanel.add(rangeFieldA12, gridBagConstraints_40);

        rangeFieldA13.setFont(rangeFieldA13.getFont().deriveFont(rangeFieldA13.getFont().getStyle() | java.awt.Font.BOLD));
        rangeFieldA13.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        rangeFieldA13.setText("-");
        rangeFieldA13.setInputVerifier(rangeVerifier);
        rangeFieldA13.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_41 = new java.awt.GridBagConstraints();
        gridBagConstraints_41.gridx = 13;
        gridBagConstraints_41.gridy = 2;
        gridBagConstraints_41.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_41.ipadx = 8;
        gridBagConstraints_41.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_41.weightx = 1.0;
        isaPanel.add(rangeFieldA13, gridBagConstraints_41);

        rangeFieldA14.setFont(rangeFieldA14.getFont().deriveFont(rangeFieldA14.getFont().getStyle() | java.awt.Font.BOLD));
        rangeFieldA14.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        rangeFieldA14.setText("-");
        rangeFieldA14.setInputVerifier(rangeVerifier);
        rangeFieldA14.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_42 = new java.awt.GridBagConstraints();
        gridBagConstraints_42.gridx = 14;
        gridBagConstraints_42.gridy = 2;
        gridBagConstraints_42.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_42.ipadx = 8;
        gridBagConstraints_42.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_42.weightx = 1.0;
        isaPanel.add(rangeFieldA14, gridBagConstraints_42);

        rangeFieldA15.setFont(rangeFieldA15.getFont().deriveFont(rangeFieldA15.getFont().getStyle() | java.awt.Font.BOLD));
        rangeFieldA15.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        rangeFieldA15.setText("-");
        rangeFieldA15.setInputVerifier(rangeVerifier);
        rangeFieldA15.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_43 = new java.awt.GridBagConstraints();
        gridBagConstraints_43.gridx = 15;
        gridBagConstraints_43.gridy = 2;
        gridBagConstraints_43.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_43.ipadx = 8;
        gridBagConstraints_43.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_43.weightx = 1.0;
        isaPanel.add(rangeFieldA15, gridBagConstraints_43);

        rangeFieldA16.setFont(rangeFieldA16.getFont().deriveFont(rangeFieldA16.getFont().getStyle() | java.awt.Font.BOLD));
        rangeFieldA16.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        rangeFieldA16.setText("-");
        rangeFieldA16.setInputVerifier(rangeVerifier);
        rangeFieldA16.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_44 = new java.awt.GridBagConstraints();
        gridBagConstraints_44.gridx = 16;
        gridBagConstraints_44.gridy = 2;
        gridBagConstraints_44.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_44.ipadx = 8;
        gridBagConstraints_44.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_44.weightx = 1.0;
        isaPanel.add(rangeFieldA16, gridBagConstraints_44);

        // Letter cells start with the letters A–R without J and Q, one per column. validateLetter
        // accepts each of these defaults as it stands.
        letterField1.setFont(letterField1.getFont().deriveFont(letterField1.getFont().getStyle() | java.awt.Font.BOLD));
        letterField1.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        letterField1.setText("A");
        letterField1.setInputVerifier(letterVerifier);
        letterField1.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_45 = new java.awt.GridBagConstraints();
        gridBagConstraints_45.gridx = 1;
        gridBagConstraints_45.gridy = 3;
        gridBagConstraints_45.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_45.ipadx = 8;
        gridBagConstraints_45.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_45.weightx = 1.0;
        isaPanel.add(letterField1, gridBagConstraints_45);

        letterField2.setFont(letterField2.getFont().deriveFont(letterField2.getFont().getStyle() | java.awt.Font.BOLD));
        letterField2.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        letterField2.setText("B");
        letterField2.setInputVerifier(letterVerifier);
        letterField2.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_46 = new java.awt.GridBagConstraints();
        gridBagConstraints_46.gridx = 2;
        gridBagConstraints_46.gridy = 3;
        gridBagConstraints_46.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_46.ipadx = 8;
        gridBagConstraints_46.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_46.weightx = 1.0;
        isaPanel.add(letterField2, gridBagConstraints_46);

        letterField3.setFont(letterField3.getFont().deriveFont(letterField3.getFont().getStyle() | java.awt.Font.BOLD));
        letterField3.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        letterField3.setText("C");
        letterField3.setInputVerifier(letterVerifier);
        letterField3.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_47 = new java.awt.GridBagConstraints();
        gridBagConstraints_47.gridx = 3;
        gridBagConstraints_47.gridy = 3;
        gridBagConstraints_47.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_47.ipadx = 8;
        gridBagConstraints_47.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_47.weightx = 1.0;
        isaPanel.add(letterField3, gridBagConstraints_47);

        letterField4.setFont(letterField4.getFont().deriveFont(letterField4.getFont().getStyle() | java.awt.Font.BOLD));
        letterField4.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        letterField4.setText("D");
        letterField4.setInputVerifier(letterVerifier);
        letterField4.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_48 = new java.awt.GridBagConstraints();
        gridBagConstraints_48.gridx = 4;
        gridBagConstraints_48.gridy = 3;
        gridBagConstraints_48.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_48.ipadx = 8;
        gridBagConstraints_48.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_48.weightx = 1.0;
        isaPanel.add(letterField4, gridBagConstraints_48);

        letterField5.setFont(letterField5.getFont().deriveFont(letterField5.getFont().getStyle() | java.awt.Font.BOLD));
        letterField5.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        letterField5.setText("E");
        letterField5.setInputVerifier(letterVerifier);
        letterField5.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_49 = new java.awt.GridBagConstraints();
        gridBagConstraints_49.gridx = 5;
        gridBagConstraints_49.gridy = 3;
        gridBagConstraints_49.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_49.ipadx = 8;
        gridBagConstraints_49.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_49.weightx = 1.0;
        isaPanel.add(letterField5, gridBagConstraints_49);

        letterField6.setFont(letterField6.getFont().deriveFont(letterField6.getFont().getStyle() | java.awt.Font.BOLD));
        letterField6.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        letterField6.setText("F");
        letterField6.setInputVerifier(letterVerifier);
        letterField6.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_50 = new java.awt.GridBagConstraints();
        gridBagConstraints_50.gridx = 6;
        gridBagConstraints_50.gridy = 3;
        gridBagConstraints_50.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_50.ipadx = 8;
        gridBagConstraints_50.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_50.weightx = 1.0;
        isaPanel.add(letterField6, gridBagConstraints_50);

        letterField7.setFont(letterField7.getFont().deriveFont(letterField7.getFont().getStyle() | java.awt.Font.BOLD));
        letterField7.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        letterField7.setText("G");
        letterField7.setInputVerifier(letterVerifier);
        letterField7.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_51 = new java.awt.GridBagConstraints();
        gridBagConstraints_51.gridx = 7;
        gridBagConstraints_51.gridy = 3;
        gridBagConstraints_51.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_51.ipadx = 8;
        gridBagConstraints_51.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_51.weightx = 1.0;
        isaPanel.add(letterField7, gridBagConstraints_51);

        letterField8.setFont(letterField8.getFont().deriveFont(letterField8.getFont().getStyle() | java.awt.Font.BOLD));
        letterField8.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        letterField8.setText("H");
        letterField8.setInputVerifier(letterVerifier);
        letterField8.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_52 = new java.awt.GridBagConstraints();
        gridBagConstraints_52.gridx = 8;
        gridBagConstraints_52.gridy = 3;
        gridBagConstraints_52.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_52.ipadx = 8;
        gridBagConstraints_52.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_52.weightx = 1.0;
        isaPanel.add(letterField8, gridBagConstraints_52);

        letterField9.setFont(letterField9.getFont().deriveFont(letterField9.getFont().getStyle() | java.awt.Font.BOLD));
        letterField9.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        letterField9.setText("I");
        letterField9.setInputVerifier(letterVerifier);
        letterField9.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_53 = new java.awt.GridBagConstraints();
        gridBagConstraints_53.gridx = 9;
        gridBagConstraints_53.gridy = 3;
        gridBagConstraints_53.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_53.ipadx = 8;
        gridBagConstraints_53.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_53.weightx = 1.0;
        isaPanel.add(letterField9, gridBagConstraints_53);

        letterField10.setFont(letterField10.getFont().deriveFont(letterField10.getFont().getStyle() | java.awt.Font.BOLD));
        letterField10.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        letterField10.setText("K");
        letterField10.setInputVerifier(letterVerifier);
        letterField10.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_54 = new java.awt.GridBagConstraints();
        gridBagConstraints_54.gridx = 10;
        gridBagConstraints_54.gridy = 3;
        gridBagConstraints_54.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_54.ipadx = 8;
        gridBagConstraints_54.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_54.weightx = 1.0;
        isaPanel.add(letterField10, gridBagConstraints_54);

        letterField11.setFont(letterField11.getFont().deriveFont(letterField11.getFont().getStyle() | java.awt.Font.BOLD));
        letterField11.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        letterField11.setText("L");
        letterField11.setInputVerifier(letterVerifier);
        letterField11.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_55 = new java.awt.GridBagConstraints();
        gridBagConstraints_55.gridx = 11;
        gridBagConstraints_55.gridy = 3;
        gridBagConstraints_55.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_55.ipadx = 8;
        gridBagConstraints_55.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_55.weightx = 1.0;
        isaPanel.add(letterField11, gridBagConstraints_55);

        letterField12.setFont(letterField12.getFont().deriveFont(letterField12.getFont().getStyle() | java.awt.Font.BOLD));
        letterField12.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        letterField12.setText("M");
        letterField12.setInputVerifier(letterVerifier);
        letterField12.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_56 = new java.awt.GridBagConstraints();
        gridBagConstraints_56.gridx = 12;
        gridBagConstraints_56.gridy = 3;
        gridBagConstraints_56.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_56.ipadx = 8;
        gridBagConstraints_56.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_56.weightx = 1.0;
        isaPanel.add(letterField12, gridBagConstraints_56);

        letterField13.setFont(letterField13.getFont().deriveFont(letterField13.getFont().getStyle() | java.awt.Font.BOLD));
        letterField13.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        letterField13.setText("N");
        letterField13.setInputVerifier(letterVerifier);
        letterField13.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_57 = new java.awt.GridBagConstraints();
        gridBagConstraints_57.gridx = 13;
        gridBagConstraints_57.gridy = 3;
        gridBagConstraints_57.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_57.ipadx = 8;
        gridBagConstraints_57.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_57.weightx = 1.0;
        isaPanel.add(letterField13, gridBagConstraints_57);

        letterField14.setFont(letterField14.getFont().deriveFont(letterField14.getFont().getStyle() | java.awt.Font.BOLD));
        letterField14.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        letterField14.setText("O");
        letterField14.setInputVerifier(letterVerifier);
        letterField14.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_58 = new java.awt.GridBagConstraints();
        gridBagConstraints_58.gridx = 14;
        gridBagConstraints_58.gridy = 3;
        gridBagConstraints_58.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_58.ipadx = 8;
        gridBagConstraints_58.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_58.weightx = 1.0;
        isaPanel.add(letterField14, gridBagConstraints_58);

        letterField15.setFont(letterField15.getFont().deriveFont(letterField15.getFont().getStyle() | java.awt.Font.BOLD));
        letterField15.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        letterField15.setText("P");
        letterField15.setInputVerifier(letterVerifier);
        letterField15.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_59 = new java.awt.GridBagConstraints();
        gridBagConstraints_59.gridx = 15;
        gridBagConstraints_59.gridy = 3;
        gridBagConstraints_59.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_59.ipadx = 8;
        gridBagConstraints_59.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_59.weightx = 1.0;
        isaPanel.add(letterField15, gridBagConstraints_59);

        letterField16.setFont(letterField16.getFont().deriveFont(letterField16.getFont().getStyle() | java.awt.Font.BOLD));
        letterField16.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        letterField16.setText("R");
        letterField16.setInputVerifier(letterVerifier);
        letterField16.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_60 = new java.awt.GridBagConstraints();
        gridBagConstraints_60.gridx = 16;
        gridBagConstraints_60.gridy = 3;
        gridBagConstraints_60.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_60.ipadx = 8;
        gridBagConstraints_60.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_60.weightx = 1.0;
        isaPanel.add(letterField16, gridBagConstraints_60);

        // isaPowerLabel labels grid row 1, where the B cells sit.
        isaPowerLabel.setText(ResourceBundle.getBundle("locale").getString("НАПРЯЖЕНИЕ"));
        java.awt.GridBagConstraints gridBagConstraints_61 = new java.awt.GridBagConstraints();
        gridBagConstraints_61.gridx = 0;
        gridBagConstraints_61.gridy = 1;
        gridBagConstraints_61.anchor = java.awt.GridBagConstraints.LINE_END;
        gridBagConstraints_61.insets = new java.awt.Insets(3, 3, 3, 3);
        isaPanel.add(isaPowerLabel, gridBagConstraints_61);

        // Row B occupies grid row 1, above row A, yet it is parsed from and saved as the fourth
        // isa part.
        rangeFieldB1.setFont(rangeFieldB1.getFont().deriveFont(rangeFieldB1.getFont().getStyle() | java.awt.Font.BOLD));
        rangeFieldB1.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        rangeFieldB1.setText("-");
        rangeFieldB1.setInputVerifier(rangeVerifier);
        rangeFieldB1.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_62 = new java.awt.GridBagConstraints();
        gridBagConstraints_62.gridx = 1;
        gridBagConstraints_62.gridy = 1;
        gridBagConstraints_62.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_62.ipadx = 8;
        gridBagConstraints_62.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_62.weightx = 1.0;
        isaPanel.add(rangeFieldB1, gridBagConstraints_62);

        rangeFieldB2.setFont(rangeFieldB2.getFont().deriveFont(rangeFieldB2.getFont().getStyle() | java.awt.Font.BOLD));
        rangeFieldB2.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        rangeFieldB2.setText("-");
        rangeFieldB2.setInputVerifier(rangeVerifier);
        rangeFieldB2.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_63 = new java.awt.GridBagConstraints();
        gridBagConstraints_63.gridx = 2;
        gridBagConstraints_63.gridy = 1;
        gridBagConstraints_63.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_63.ipadx = 8;
        gridBagConstraints_63.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_63.weightx = 1.0;
        isaPanel.add(rangeFieldB2, gridBagConstraints_63);

        rangeFieldB3.setFont(rangeFieldB3.getFont().deriveFont(rangeFieldB3.getFont().getStyle() | java.awt.Font.BOLD));
        rangeFieldB3.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        rangeFieldB3.setText("-");
        rangeFieldB3.setInputVerifier(rangeVerifier);
        rangeFieldB3.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_64 = new java.awt.GridBagConstraints();
        gridBagConstraints_64.gridx = 3;
        gridBagConstraints_64.gridy = 1;
        gridBagConstraints_64.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_64.ipadx = 8;
        gridBagConstraints_64.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_64.weightx = 1.0;
        isaPanel.add(rangeFieldB3, gridBagConstraints_64);

        rangeFieldB4.setFont(rangeFieldB4.getFont().deriveFont(rangeFieldB4.getFont().getStyle() | java.awt.Font.BOLD));
        rangeFieldB4.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        rangeFieldB4.setText("-");
        rangeFieldB4.setInputVerifier(rangeVerifier);
        rangeFieldB4.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_65 = new java.awt.GridBagConstraints();
        gridBagConstraints_65.gridx = 4;
        gridBagConstraints_65.gridy = 1;
        gridBagConstraints_65.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_65.ipadx = 8;
        gridBagConstraints_65.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_65.weightx = 1.0;
        isaPanel.add(rangeFieldB4, gridBagConstraints_65);

        rangeFieldB5.setFont(rangeFieldB5.getFont().deriveFont(rangeFieldB5.getFont().getStyle() | java.awt.Font.BOLD));
        rangeFieldB5.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        rangeFieldB5.setText("-");
        rangeFieldB5.setInputVerifier(rangeVerifier);
        rangeFieldB5.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_66 = new java.awt.GridBagConstraints();
        gridBagConstraints_66.gridx = 5;
        gridBagConstraints_66.gridy = 1;
        gridBagConstraints_66.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_66.ipadx = 8;
        gridBagConstraints_66.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_66.weightx = 1.0;
        isaPanel.add(rangeFieldB5, gridBagConstraints_66);

        rangeFieldB6.setFont(rangeFieldB6.getFont().deriveFont(rangeFieldB6.getFont().getStyle() | java.awt.Font.BOLD));
        rangeFieldB6.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        rangeFieldB6.setText("-");
        rangeFieldB6.setInputVerifier(rangeVerifier);
        rangeFieldB6.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_67 = new java.awt.GridBagConstraints();
        gridBagConstraints_67.gridx = 6;
        gridBagConstraints_67.gridy = 1;
        gridBagConstraints_67.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_67.ipadx = 8;
        gridBagConstraints_67.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_67.weightx = 1.0;
        isaPanel.add(rangeFieldB6, gridBagConstraints_67);

        rangeFieldB7.setFont(rangeFieldB7.getFont().deriveFont(rangeFieldB7.getFont().getStyle() | java.awt.Font.BOLD));
        rangeFieldB7.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        rangeFieldB7.setText("-");
        rangeFieldB7.setInputVerifier(rangeVerifier);
        rangeFieldB7.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_68 = new java.awt.GridBagConstraints();
        gridBagConstraints_68.gridx = 7;
        gridBagConstraints_68.gridy = 1;
        gridBagConstraints_68.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_68.ipadx = 8;
        gridBagConstraints_68.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_68.weightx = 1.0;
        isaPanel.add(rangeFieldB7, gridBagConstraints_68);

        rangeFieldB8.setFont(rangeFieldB8.getFont().deriveFont(rangeFieldB8.getFont().getStyle() | java.awt.Font.BOLD));
        rangeFieldB8.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        rangeFieldB8.setText("-");
        rangeFieldB8.setInputVerifier(rangeVerifier);
        rangeFieldB8.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_69 = new java.awt.GridBagConstraints();
        gridBagConstraints_69.gridx = 8;
        gridBagConstraints_69.gridy = 1;
        gridBagConstraints_69.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_69.ipadx = 8;
        gridBagConstraints_69.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_69.weightx = 1.0;
        isaPanel.add(rangeFieldB8, gridBagConstraints_69);

        rangeFieldB9.setFont(rangeFieldB9.getFont().deriveFont(rangeFieldB9.getFont().getStyle() | java.awt.Font.BOLD));
        rangeFieldB9.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        rangeFieldB9.setText("-");
        rangeFieldB9.setInputVerifier(rangeVerifier);
        rangeFieldB9.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_70 = new java.awt.GridBagConstraints();
        gridBagConstraints_70.gridx = 9;
        gridBagConstraints_70.gridy = 1;
        gridBagConstraints_70.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_70.ipadx = 8;
        gridBagConstraints_70.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_70.weightx = 1.0;
        isaPanel.add(rangeFieldB9, gridBagConstraints_70);

        rangeFieldB10.setFont(rangeFieldB10.getFont().deriveFont(rangeFieldB10.getFont().getStyle() | java.awt.Font.BOLD));
        rangeFieldB10.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        rangeFieldB10.setText("-");
        rangeFieldB10.setInputVerifier(rangeVerifier);
        rangeFieldB10.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_71 = new java.awt.GridBagConstraints();
        gridBagConstraints_71.gridx = 10;
        gridBagConstraints_71.gridy = 1;
        gridBagConstraints_71.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_71.ipadx = 8;
        gridBagConstraints_71.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_71.weightx = 1.0;
        isaPanel.add(rangeFieldB10, gridBagConstraints_71);

        rangeFieldB11.setFont(rangeFieldB11.getFont().deriveFont(rangeFieldB11.getFont().getStyle() | java.awt.Font.BOLD));
        rangeFieldB11.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        rangeFieldB11.setText("-");
        rangeFieldB11.setInputVerifier(rangeVerifier);
        rangeFieldB11.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_72 = new java.awt.GridBagConstraints();
        gridBagConstraints_72.gridx = 11;
        gridBagConstraints_72.gridy = 1;
        gridBagConstraints_72.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_72.ipadx = 8;
        gridBagConstraints_72.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_72.weightx = 1.0;
        isaPanel.add(rangeFieldB11, gridBagConstraints_72);

        rangeFieldB12.setFont(rangeFieldB12.getFont().deriveFont(rangeFieldB12.getFont().getStyle() | java.awt.Font.BOLD));
        rangeFieldB12.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        rangeFieldB12.setText("-");
        rangeFieldB12.setInputVerifier(rangeVerifier);
        rangeFieldB12.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_73 = new java.awt.GridBagConstraints();
        gridBagConstraints_73.gridx = 12;
        gridBagConstraints_73.gridy = 1;
        gridBagConstraints_73.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_73.ipadx = 8;
        gridBagConstraints_73.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_73.weightx = 1.0;
        isaPanel.add(rangeFieldB12, gridBagConstraints_73);

        rangeFieldB13.setFont(rangeFieldB13.getFont().deriveFont(rangeFieldB13.getFont().getStyle() | java.awt.Font.BOLD));
        rangeFieldB13.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        rangeFieldB13.setText("-");
        rangeFieldB13.setInputVerifier(rangeVerifier);
        rangeFieldB13.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_74 = new java.awt.GridBagConstraints();
        gridBagConstraints_74.gridx = 13;
        gridBagConstraints_74.gridy = 1;
        gridBagConstraints_74.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_74.ipadx = 8;
        gridBagConstraints_74.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_74.weightx = 1.0;
        isaPanel.add(rangeFieldB13, gridBagConstraints_74);

        rangeFieldB14.setFont(rangeFieldB14.getFont().deriveFont(rangeFieldB14.getFont().getStyle() | java.awt.Font.BOLD));
        rangeFieldB14.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        rangeFieldB14.setText("-");
        rangeFieldB14.setInputVerifier(rangeVerifier);
        rangeFieldB14.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_75 = new java.awt.GridBagConstraints();
        gridBagConstraints_75.gridx = 14;
        gridBagConstraints_75.gridy = 1;
        gridBagConstraints_75.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_75.ipadx = 8;
        gridBagConstraints_75.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_75.weightx = 1.0;
        isaPanel.add(rangeFieldB14, gridBagConstraints_75);

        rangeFieldB15.setFont(rangeFieldB15.getFont().deriveFont(rangeFieldB15.getFont().getStyle() | java.awt.Font.BOLD));
        rangeFieldB15.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        rangeFieldB15.setText("-");
        rangeFieldB15.setInputVerifier(rangeVerifier);
        rangeFieldB15.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_76 = new java.awt.GridBagConstraints();
        gridBagConstraints_76.gridx = 15;
        gridBagConstraints_76.gridy = 1;
        gridBagConstraints_76.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_76.ipadx = 8;
        gridBagConstraints_76.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_76.weightx = 1.0;
        isaPanel.add(rangeFieldB15, gridBagConstraints_76);

        rangeFieldB16.setFont(rangeFieldB16.getFont().deriveFont(rangeFieldB16.getFont().getStyle() | java.awt.Font.BOLD));
        rangeFieldB16.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        rangeFieldB16.setText("-");
        rangeFieldB16.setInputVerifier(rangeVerifier);
        rangeFieldB16.addFocusListener(this);
        java.awt.GridBagConstraints gridBagConstraints_77 = new java.awt.GridBagConstraints();
        gridBagConstraints_77.gridx = 16;
        gridBagConstraints_77.gridy = 1;
        gridBagConstraints_77.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_77.ipadx = 8;
        gridBagConstraints_77.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints_77.weightx = 1.0;
        isaPanel.add(rangeFieldB16, gridBagConstraints_77);

        // The ISA panel spans three columns of row 6 under the description.
        java.awt.GridBagConstraints gridBagConstraints_78 = new java.awt.GridBagConstraints();
        gridBagConstraints_78.gridx = 0;
        gridBagConstraints_78.gridy = 6;
        gridBagConstraints_78.gridwidth = 3;
        gridBagConstraints_78.fill = java.awt.GridBagConstraints.HORIZONTAL;
        mainPanel.add(isaPanel, gridBagConstraints_78);

        // The description is a 20-column, 5-row text area inside a scroll pane spanning two
        // columns and two rows.
        descriptionArea.setColumns(20);
        descriptionArea.setRows(5);
        descriptionScroll.setViewportView(descriptionArea);
        java.awt.GridBagConstraints gridBagConstraints_79 = new java.awt.GridBagConstraints();
        gridBagConstraints_79.gridx = 1;
        gridBagConstraints_79.gridy = 4;
        gridBagConstraints_79.gridwidth = 2;
        gridBagConstraints_79.gridheight = 2;
        gridBagConstraints_79.fill = java.awt.GridBagConstraints.BOTH;
        mainPanel.add(descriptionScroll, gridBagConstraints_79);

        // mainPanel takes all extra space through both weights. ipadx 170 and ipady 24 enlarge its
        // minimum size.
        java.awt.GridBagConstraints gridBagConstraints_80 = new java.awt.GridBagConstraints();
        gridBagConstraints_80.gridx = 0;
        gridBagConstraints_80.gridy = 0;
        gridBagConstraints_80.gridwidth = 2;
        gridBagConstraints_80.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints_80.ipadx = 170;
        gridBagConstraints_80.ipady = 24;
        gridBagConstraints_80.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints_80.weightx = 1.0;
        gridBagConstraints_80.weighty = 1.0;
        getContentPane().add(mainPanel, gridBagConstraints_80);

        buttonPanel.setLayout(new java.awt.GridBagLayout());

        // The icons are loaded from the classpath under /resources.
        saveButton.setBackground(new java.awt.Color(102, 255, 102));
        saveButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/resources/sc26051.png"))); // NOI18N
        saveButton.setText(ResourceBundle.getBundle("locale").getString("СОХРАНИТЬ"));
        saveButton.addActionListener(this);
        java.awt.GridBagConstraints gridBagConstraints_81 = new java.awt.GridBagConstraints();
        gridBagConstraints_81.gridx = 0;
        gridBagConstraints_81.gridy = 0;
        gridBagConstraints_81.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_81.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints_81.weightx = 1.0;
        gridBagConstraints_81.weighty = 1.0;
        gridBagConstraints_81.insets = new java.awt.Insets(6, 6, 6, 6);
        buttonPanel.add(saveButton, gridBagConstraints_81);

        // Makes Enter press Save from any field in the dialog.
        getRootPane().setDefaultButton(saveButton);

        cancelButton.setBackground(new java.awt.Color(255, 102, 102));
        cancelButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/resources/dialog-cancel.png"))); // NOI18N
        cancelButton.setText(ResourceBundle.getBundle("locale").getString("ОТМЕНИТЬ"));
        cancelButton.addActionListener(this);
        java.awt.GridBagConstraints gridBagConstraints_82 = new java.awt.GridBagConstraints();
        gridBagConstraints_82.gridx = 1;
        gridBagConstraints_82.gridy = 0;
        gridBagConstraints_82.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_82.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints_82.weightx = 1.0;
        gridBagConstraints_82.weighty = 1.0;
        gridBagConstraints_82.insets = new java.awt.Insets(6, 6, 6, 6);
        buttonPanel.add(cancelButton, gridBagConstraints_82);

        java.awt.GridBagConstraints gridBagConstraints_83 = new java.awt.GridBagConstraints();
        gridBagConstraints_83.gridx = 0;
        gridBagConstraints_83.gridy = 1;
        gridBagConstraints_83.gridwidth = 2;
        gridBagConstraints_83.anchor = java.awt.GridBagConstraints.LAST_LINE_END;
        getContentPane().add(buttonPanel, gridBagConstraints_83);

        // pack at the end of the constructor later replaces this size. The position chosen here by
        // setLocationRelativeTo(null) is kept.
        setSize(new java.awt.Dimension(707, 517));
        setLocationRelativeTo(null);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * One handler serves the four combos and both buttons. Sources are compared by reference, and
     * each branch returns, so one event runs one branch. The cascade branches delegate to methods
     * that check initialized themselves.
     */
    @Override
    public void actionPerformed(ActionEvent e) {

        if (e.getSource() == injectorTypeBox) {
            onInjectorTypeChanged();
            return;
        }

        if (e.getSource() == piezoBox) {
            updatePowerValues();
            return;
        }

        if (e.getSource() == powerBox) {
            refreshOpenTypes();
            return;
        }

        // Selections made while the models are built also fire here, so the visibility update
        // waits for initialized.
        if (e.getSource() == openTypeBox) {
            if (initialized) {
                isaPanel.setVisible((piezoBox.getSelectedIndex() == 1) && (injectorTypeBox.getSelectedItem().toString().equals("BOSCH")));
            }
            return;
        }

        if (e.getSource() == saveButton) {

            // The 48 editable ISA fields are checked only while the ISA panel is shown, since a
            // hidden panel's values are not saved. The first bad field ends the save with no
            // message; the only sign is the red tint the check puts on that field.
            for (JTextField rangeField : rangeFieldsA) {
                if (isaPanel.isVisible() && !InjectorEditDialog.validateRange(rangeField)) {
                    return;
                }
            }

            for (JTextField rangeField : rangeFieldsB) {
                if (isaPanel.isVisible() && !InjectorEditDialog.validateRange(rangeField)) {
                    return;
                }
            }

            for (JTextField letterField : letterFields) {
                if (isaPanel.isVisible() && !InjectorEditDialog.validateLetter(letterField)) {
                    return;
                }
            }

            // The record is filled from the form before the checks below. A rejected save
            // therefore leaves these values in the caller's object.
            this.injector.setName(injectorNameField.getText());
            this.injector.setDescription(descriptionArea.getText());
            // The combo index is turned back into the 1-based stored brand: index 0 → 1, index 3 →
            // 4. No selection gives 0, which the check below rejects.
            this.injector.setInjectorType(injectorTypeBox.getSelectedIndex() + 1);
            this.injector.setPiezo(piezoBox.getSelectedIndex());
            // The power is parsed from the selected item's text. For the Integer items placed by
            // updatePowerValues this is their decimal form, such as "125".
            this.injector.setPower(Integer.valueOf(powerBox.getSelectedItem().toString()));
            // No open type selected, for example after findByInjector returned an empty list,
            // leaves both null for the open type check below.
            OpenType openType = (OpenType) openTypeBox.getSelectedItem();
            this.injector.setOpenTypeID(openType == null ? null : openType.openTypeId);
            this.injector.setOpenType(openType == null ? null : openType.openTypeName);


            // The checks run in order: name, brand, piezo, open type. The first failure shows an
            // error box, moves focus to the offending control and leaves the dialog open.
            if ((injector.getName() == null) || injector.getName().isEmpty()) {
                JOptionPane.showMessageDialog(null,
                        ResourceBundle.getBundle("locale").getString("УКАЖИТЕ НАИМЕНОВАНИЕ ФОРСУНКИ!"),
                        ResourceBundle.getBundle("locale").getString("ОШИБКА СОХРАНЕНИЯ ДАННЫХ!"),
                        JOptionPane.ERROR_MESSAGE);
                injectorNameField.requestFocusInWindow();
                return;
            }
            // injectorType is the combo index + 1, so it is 0 only when no brand is selected
            // (index −1).
            if ((injector.getInjectorType() == null) || (injector.getInjectorType() <= 0)) {
                JOptionPane.showMessageDialog(null,
                        ResourceBundle.getBundle("locale").getString("УКАЖИТЕ ТИП ФОРСУНКИ!"),
                        ResourceBundle.getBundle("locale").getString("ОШИБКА СОХРАНЕНИЯ ДАННЫХ!"),
                        JOptionPane.ERROR_MESSAGE);
                injectorTypeBox.requestFocusInWindow();
                return;
            }
            // piezo is the raw combo index, so −1 means no selection. This check reuses the
            // brand-missing message key.
            if ((injector.getPiezo() == null) || (injector.getPiezo() < 0)) {
                JOptionPane.showMessageDialog(null,
                        ResourceBundle.getBundle("locale").getString("УКАЖИТЕ ТИП ФОРСУНКИ!"),
                        ResourceBundle.getBundle("locale").getString("ОШИБКА СОХРАНЕНИЯ ДАННЫХ!"),
                        JOptionPane.ERROR_MESSAGE);
                piezoBox.requestFocusInWindow();
                return;
            }
            // Rejects a missing open type name or ID. An ID equal to Integer 0 is treated the same
            // as none.
            if ((injector.getOpenType() == null) || (injector.getOpenTypeID() == null) || injector.getOpenTypeID().equals(0)) {
                JOptionPane.showMessageDialog(null,
                        ResourceBundle.getBundle("locale").getString("УКАЖИТЕ ТИП ОТКРЫТИЯ!"),
                        ResourceBundle.getBundle("locale").getString("ОШИБКА СОХРАНЕНИЯ ДАННЫХ!"),
                        JOptionPane.ERROR_MESSAGE);
                openTypeBox.requestFocusInWindow();
                return;
            }

            // Only a visible grid is written. The text has 64 values joined by 60 ';' and 3 '+',
            // in the order read-only, A, letters, B, which the constructor reads back as parts
            // 0–3. Example: untouched letters give "A;B;C;D;E;F;G;H;I;K;L;M;N;O;P;R" as the third
            // part.
            if (isaPanel.isVisible()) {

                this.injector.setIsa(

                        isaReadOnly1.getText() + ";" +
                        isaReadOnly2.getText() + ";" +
                        isaReadOnly3.getText() + ";" +
                        isaReadOnly4.getText() + ";" +
                        isaReadOnly5.getText() + ";" +
                        isaReadOnly6.getText() + ";" +
                        isaReadOnly7.getText() + ";" +
                        isaReadOnly8.getText() + ";" +
                        isaReadOnly9.getText() + ";" +
                        isaReadOnly10.getText() + ";" +
                        isaReadOnly11.getText() + ";" +
                        isaReadOnly12.getText() + ";" +
                        isaReadOnly13.getText() + ";" +
                        isaReadOnly14.getText() + ";" +
                        isaReadOnly15.getText() + ";" +
                        isaReadOnly16.getText() + "+" +

                        rangeFieldA1.getText() + ";" +
                        rangeFieldA2.getText() + ";" +
                        rangeFieldA3.getText() + ";" +
                        rangeFieldA4.getText() + ";" +
                        rangeFieldA5.getText() + ";" +
                        rangeFieldA6.getText() + ";" +
                        rangeFieldA7.getText() + ";" +
                        rangeFieldA8.getText() + ";" +
                        rangeFieldA9.getText() + ";" +
                        rangeFieldA10.getText() + ";" +
                        rangeFieldA11.getText() + ";" +
                        rangeFieldA12.getText() + ";" +
                        rangeFieldA13.getText() + ";" +
                        rangeFieldA14.getText() + ";" +
                        rangeFieldA15.getText() + ";" +
                        rangeFieldA16.getText() + "+" +

                        letterField1.getText() + ";" +
                        letterField2.getText() + ";" +
                        letterField3.getText() + ";" +
                        letterField4.getText() + ";" +
                        letterField5.getText() + ";" +
                        letterField6.getText() + ";" +
                        letterField7.getText() + ";" +
                        letterField8.getText() + ";" +
                        letterField9.getText() + ";" +
                        letterField10.getText() + ";" +
                        letterField11.getText() + ";" +
                        letterField12.getText() + ";" +
                        letterField13.getText() + ";" +
                        letterField14.getText() + ";" +
                        letterField15.getText() + ";" +
                        letterField16.getText() + "+" +

                        rangeFieldB1.getText() + ";" +
                        rangeFieldB2.getText() + ";" +
                        rangeFieldB3.getText() + ";" +
                        rangeFieldB4.getText() + ";" +
                        rangeFieldB5.getText() + ";" +
                        rangeFieldB6.getText() + ";" +
                        rangeFieldB7.getText() + ";" +
                        rangeFieldB8.getText() + ";" +
                        rangeFieldB9.getText() + ";" +
                        rangeFieldB10.getText() + ";" +
                        rangeFieldB11.getText() + ";" +
                        rangeFieldB12.getText() + ";" +
                        rangeFieldB13.getText() + ";" +
                        rangeFieldB14.getText() + ";" +
                        rangeFieldB15.getText() + ";" +
                        rangeFieldB16.getText()

                );

            } else {
                // A hidden grid saves empty text. On the next open the constructor skips empty
                // isa, and the cells show their defaults.
                this.injector.setIsa("");
            }

            // A failed save also closes the dialog, with result 0. The caller cannot tell a failed
            // save from a cancel by result alone.
            if (this.injector.save()) {
                closeDialog(1);
            } else {
                closeDialog(0);
            }

            return;

        }

        // Cancel discards the form. The record keeps only the defaults the constructor filled in.
        if (e.getSource() == cancelButton) closeDialog(0);

    }


    /**
     * Many fields share this listener. Only the name field acts, with its text fully selected by
     * Measurements.selectAllOnFocus so typing replaces it.
     */
    @Override
    public void focusGained(FocusEvent e) {

        if (e.getSource() == injectorNameField) {
            Measurements.selectAllOnFocus(e);
        }

    }

    /**
     * Nothing happens on focus loss. Checking a field when the user leaves it is left to the
     * InputVerifiers.
     */
    @Override
    public void focusLost(FocusEvent e) {

    }

    
    @Override
    public void windowOpened(WindowEvent e) {

    }

    /**
     * The title-bar close ends the dialog with result 0, the same outcome as Cancel and Escape.
     */
    @Override
    public void windowClosing(WindowEvent e) {

        if (e.getSource() == this) {
            closeDialog(0);
        }

    }

    /**
     * No work after close, since closeDialog has already disposed the window.
     */
    @Override
    public void windowClosed(WindowEvent e) {

    }

    @Override
    public void windowIconified(WindowEvent e) {

    }

    @Override
    public void windowDeiconified(WindowEvent e) {

    }

    @Override
    public void windowActivated(WindowEvent e) {

    }

    @Override
    public void windowDeactivated(WindowEvent e) {

    }


    @Override
    public void componentResized(ComponentEvent e) {

    }

    @Override
    public void componentMoved(ComponentEvent componentEvent) {

    }

    /**
     * Repacks when the ISA panel becomes visible after being hidden. isaPanelShown limits pack to
     * actual flips, so the dialog grows once to fit the 17-column grid.
     */
    @Override
    public void componentShown(ComponentEvent e) {
        if (e.getSource() == isaPanel) {
            if (isaPanel.isVisible()) {
                System.out.println("=================================================");
                System.out.println(e);
                System.out.println("=================================================");
                // pack runs before the flag is set, so the next shown event sees true and skips
                // packing.
                if (!isaPanelShown) pack();
                isaPanelShown = true;
            } else {
                if (isaPanelShown) pack();
                isaPanelShown = false;
            }
        }
    }

    /**
     * Shrinks the dialog when the grid disappears, but only if it had been counted as shown.
     */
    @Override
    public void componentHidden(ComponentEvent e) {
        if (e.getSource() == isaPanel) {
            if (isaPanelShown) pack();
            isaPanelShown = false;
        }
    }


    /**
     * Swing calls verify when focus tries to leave a range cell, and false keeps focus in that
     * cell. Delegating to validateRange also paints the cell, so the red tint appears as soon as
     * the user tries to leave.
     */
    final class RangeInputVerifier extends InputVerifier {

        @Override
        public boolean verify(JComponent c) {
            boolean result = validateRange(c);
            return result;
        }

    }


    /**
     * Same focus-holding check for the letter cells. validateLetter also writes the upper-cased
     * letter back into the cell.
     */
    final class LetterInputVerifier extends InputVerifier {

        @Override
        public boolean verify(JComponent input) {
            boolean result = validateLetter(input);
            return result;
        }

    }


    /**
     * Accepts "-" as unset, or a whole number from 40 to 200 inclusive, and paints the field white
     * or light red to match. Examples: "-", "120" and "+120" pass. "39" and "201" fail the range
     * test. "", "12.5" and " 120" fail through NumberFormatException. The input must be a
     * JTextField or the cast throws.
     */
    private static boolean validateRange(JComponent input) {

    boolean result = true;
    String value = (((JTextField) input).getText());

    // "-" skips parsing and keeps result true, so untouched cells pass both here and on save.
    if (!value.equals("-")) {
        try {
            Integer ii = new Integer(value);
            if ((ii >= 40) && (ii <= 200)) {
                result = true;
            } else {
                result = false;
            }
        } catch(NumberFormatException nfe) {
            result = false;
        }
    }

    // The tint is set on every call, so a corrected value clears the red as soon as it is checked
    // again.
    if (result) {
         input.setBackground(Color.white);
    } else {
         // Measurements.withAlpha makes red with alpha 0.2, giving a light tint rather than solid
         // red.
         input.setBackground(Measurements.withAlpha(Color.red, 0.2f));
    }

    return result;

    }


    /**
     * Accepts exactly one character that upper-cases to a letter from A to Z. Only a one-character
     * value is written back upper-cased, and the field is tinted white or light red. Examples: "b"
     * becomes "B" and passes. "", "AB" and "1" fail, and "-" fails too, unlike in the range cells.
     */
    private static boolean validateLetter(JComponent input) {

        boolean result = false;
        // Upper-casing comes before the length test. A character whose upper case is longer, such
        // as "ß" becoming "SS", fails on length and is not written back.
        String value = ((JTextField) input).getText().toUpperCase();

        if (value != null) {
            if (value.length() == 1) {
                (((JTextField) input)).setText(value);
                // допускается одна заглавная латинская буква
                result = value.matches("^[A-Z]");
            }
        }

        // As with ranges, the tint is refreshed on every call, whether from the verifier or from
        // the save loop.
        if (result) {
            input.setBackground(Color.white);
        } else {
            input.setBackground(Measurements.withAlpha(Color.red, 0.2f));
        }

        return result;

    }


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JPanel buttonPanel;
    private javax.swing.JButton cancelButton;
    private javax.swing.JTextArea descriptionArea;
    private javax.swing.JScrollPane descriptionScroll;
    private javax.swing.JTextField injectorNameField;
    /**
     * Index = stored injectorType − 1 over brands[1..4]. Its action starts the cascade through
     * onInjectorTypeChanged.
     */
    private javax.swing.JComboBox<String> injectorTypeBox;
    private javax.swing.JLabel injectorTypeLabel;
    /**
     * Visible only when piezoBox is at index 1 and the brand text equals the literal tested in the
     * cascade methods. Its visibility also decides whether the grid is checked and saved.
     */
    private javax.swing.JPanel isaPanel;
    private javax.swing.JLabel isaClassLabel;
    private javax.swing.JLabel nameLabel;
    private javax.swing.JTextField isaReadOnly1;
    private javax.swing.JTextField isaReadOnly2;
    private javax.swing.JTextField isaReadOnly3;
    private javax.swing.JTextField isaReadOnly4;
    private javax.swing.JTextField isaReadOnly5;
    private javax.swing.JTextField isaReadOnly6;
    private javax.swing.JTextField isaReadOnly7;
    private javax.swing.JTextField isaReadOnly8;
    private javax.swing.JTextField isaReadOnly9;
    private javax.swing.JTextField isaReadOnly10;
    private javax.swing.JTextField isaReadOnly11;
    private javax.swing.JTextField isaReadOnly12;
    private javax.swing.JTextField isaReadOnly13;
    private javax.swing.JTextField isaReadOnly14;
    private javax.swing.JTextField isaReadOnly15;
    private javax.swing.JTextField isaReadOnly16;
    private javax.swing.JTextField rangeFieldA1;
    private javax.swing.JTextField rangeFieldA2;
    private javax.swing.JTextField rangeFieldA3;
    private javax.swing.JTextField rangeFieldA4;
    private javax.swing.JTextField rangeFieldA5;
    private javax.swing.JTextField rangeFieldA6;
    private javax.swing.JTextField rangeFieldA7;
    private javax.swing.JTextField rangeFieldA8;
    private javax.swing.JTextField rangeFieldA9;
    private javax.swing.JTextField rangeFieldA10;
    private javax.swing.JTextField rangeFieldA11;
    private javax.swing.JTextField rangeFieldA12;
    private javax.swing.JTextField rangeFieldA13;
    private javax.swing.JTextField rangeFieldA14;
    private javax.swing.JTextField rangeFieldA15;
    private javax.swing.JTextField rangeFieldA16;
    private javax.swing.JTextField letterField1;
    private javax.swing.JTextField letterField2;
    private javax.swing.JTextField letterField3;
    private javax.swing.JTextField letterField4;
    private javax.swing.JTextField letterField5;
    private javax.swing.JTextField letterField6;
    private javax.swing.JTextField letterField7;
    private javax.swing.JTextField letterField8;
    private javax.swing.JTextField letterField9;
    private javax.swing.JTextField letterField10;
    private javax.swing.JTextField letterField11;
    private javax.swing.JTextField letterField12;
    private javax.swing.JTextField letterField13;
    private javax.swing.JTextField letterField14;
    private javax.swing.JTextField letterField15;
    private javax.swing.JTextField letterField16;
    private javax.swing.JLabel isaCodeLabel;
    private javax.swing.JLabel isaVoltageLabel;
    private javax.swing.JLabel isaPowerLabel;
    private javax.swing.JTextField rangeFieldB1;
    private javax.swing.JTextField rangeFieldB2;
    private javax.swing.JTextField rangeFieldB3;
    private javax.swing.JTextField rangeFieldB4;
    private javax.swing.JTextField rangeFieldB5;
    private javax.swing.JTextField rangeFieldB6;
    private javax.swing.JTextField rangeFieldB7;
    private javax.swing.JTextField rangeFieldB8;
    private javax.swing.JTextField rangeFieldB9;
    private javax.swing.JTextField rangeFieldB10;
    private javax.swing.JTextField rangeFieldB11;
    private javax.swing.JTextField rangeFieldB12;
    private javax.swing.JTextField rangeFieldB13;
    private javax.swing.JTextField rangeFieldB14;
    private javax.swing.JTextField rangeFieldB15;
    private javax.swing.JTextField rangeFieldB16;
    private javax.swing.JPanel mainPanel;
    /**
     * Index 0 or 1, stored as the record's piezo. It is disabled and forced to 1 for brand index
     * 2.
     */
    private javax.swing.JComboBox<String> piezoBox;
    /**
     * Raw-typed, holding the Integer items from powerValues through powerModel. Its selected text
     * is parsed back into the record's power.
     */
    private javax.swing.JComboBox powerBox;
    private javax.swing.JLabel powerLabel;
    /**
     * Lists OpenType entries from openTypes. The selected entry's ID and name go into the record
     * on save.
     */
    private javax.swing.JComboBox<OpenType> openTypeBox;
    private javax.swing.JLabel openTypeLabel;
    /**
     * Default button, enabled only when the record's dataType is 1 at construction.
     */
    private javax.swing.JButton saveButton;
    private javax.swing.JLabel noteLabel;
    // End of variables declaration//GEN-END:variables

}
