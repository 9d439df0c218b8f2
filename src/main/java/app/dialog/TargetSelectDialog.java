/*
 * Shows a modal dialog where the operator picks a stored target file and enters or confirms a code
 * for the given injector. At construction, a zero-filled placeholder code is built and the
 * matching files under ./data/densoTarget are listed. Each list entry is decoded by parseTarget,
 * which writes the shared fields code, targetName and timestamp that the renderer and the info
 * label then read. On OK the code text is normalised and its length checked; the chosen file is
 * remembered per Denso link in Database, and resultCode, result and generateFromResults are left
 * for the caller to read after the dialog closes.
 */
package app.dialog;

import app.db.Database;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.injection.Injector;
import app.injection.TestPlan;

/*
 * Choice of target
 */
public class TargetSelectDialog extends javax.swing.JDialog {
	private static final Logger log = LoggerFactory.getLogger(TargetSelectDialog.class);
	private final Injector injector;
	/**
	 * Scratch output of parseTarget, overwritten on every call, including calls made while the
	 * combo paints its rows.
	 */
	private String code = "", targetName = "", timestamp = "";
	private javax.swing.JButton closeButton;
	private javax.swing.JCheckBox generateCheckBox;
	private javax.swing.JComboBox<String> targetCombo;
	private javax.swing.JLabel targetLabel;
	private javax.swing.JLabel infoLabel;
	private javax.swing.JLabel codeLabel;
	private javax.swing.JPanel mainPanel;
	private javax.swing.JPanel buttonPanel;
	private javax.swing.JTextField codeField;
	private javax.swing.JButton okButton;
	/**
	 * Set only by closeWithResult: 1 after an accepted OK, 0 after Close, Escape or the window
	 * close box.
	 */
	public int result = 0;
	private ArrayList<String> targets = new ArrayList<String>();
	/**
	 * Backed directly by targets and reading it on every call, so the combo shows whatever the
	 * list holds at paint time; getElementAt throws if index is outside the list.
	 */
	private final DefaultComboBoxModel targetModel = new DefaultComboBoxModel() {
		@Override
		public final Object getElementAt(int index) {
			return targets.get(index).toString();
		}

		@Override
		public final int getSize() {
			return targets.size();
		}
	};
	//Флаг генерации кода на основе результатов
	public boolean generateFromResults = false;
	//Выбранный код
	public String resultCode = "";
	
	public TargetSelectDialog(java.awt.Frame parent, Injector injector) {
		super(parent, true);
		this.injector = injector;
		initComponents();
	}

	//форма диалога
	@SuppressWarnings("unchecked")
	private void initComponents() {
		final TargetSelectDialog self = this;
		mainPanel = new javax.swing.JPanel();
		targetLabel = new javax.swing.JLabel();
		targetCombo = new javax.swing.JComboBox();
		infoLabel = new javax.swing.JLabel();
		codeLabel = new javax.swing.JLabel();
		codeField = new javax.swing.JTextField();
		generateCheckBox = new javax.swing.JCheckBox();
		buttonPanel = new javax.swing.JPanel();
		okButton = new javax.swing.JButton();
		closeButton = new javax.swing.JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		ResourceBundle locale = ResourceBundle.getBundle("locale");
		setTitle(locale.getString("IIC_CODING_TITLE"));
		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public final void windowClosing(java.awt.event.WindowEvent evt) {
				self.closeWithResult(0);
			}
		});

		// The zero-weight columns and rows are separated by 5-pixel spacer tracks: mainPanel spans
		// all five columns of row 0 and buttonPanel sits in columns 2 to 4 of row 2.
		GridBagLayout layout = new java.awt.GridBagLayout();
		layout.columnWidths = new int[] { 0, 5, 0, 5, 0 };
		layout.rowHeights = new int[] { 0, 5, 0 };
		getContentPane().setLayout(layout);

		mainPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(""));
		mainPanel.setLayout(new java.awt.GridBagLayout());

		targetLabel.setFont(targetLabel.getFont().deriveFont(targetLabel.getFont().getStyle() | Font.BOLD));
		targetLabel.setHorizontalAlignment(SwingConstants.CENTER);
		targetLabel.setText(locale.getString("TARGET_NAME"));
		GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 6);
		mainPanel.add(targetLabel, gridBagConstraints);

		// Placeholder items only; loadTargets replaces this model with targetModel before the
		// dialog is shown.
		targetCombo.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
		targetCombo.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public final void actionPerformed(java.awt.event.ActionEvent evt) {
				self.onTargetChanged();
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipadx = 32;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1;
		mainPanel.add(targetCombo, gridBagConstraints);

		infoLabel.setFont(infoLabel.getFont().deriveFont(infoLabel.getFont().getStyle() | Font.BOLD));
		infoLabel.setHorizontalAlignment(SwingConstants.CENTER);
		infoLabel.setText(locale.getString("CODE_NAME"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 6);
		mainPanel.add(infoLabel, gridBagConstraints);

		codeLabel.setFont(codeLabel.getFont().deriveFont(codeLabel.getFont().getStyle() | Font.BOLD));
		codeLabel.setHorizontalAlignment(SwingConstants.CENTER);
		codeLabel.setText(locale.getString("LABEL_CODE"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
		mainPanel.add(codeLabel, gridBagConstraints);

		codeField.setFont(codeField.getFont().deriveFont(codeField.getFont().getStyle() | Font.BOLD, codeField.getFont().getSize() + 2));
		codeField.setHorizontalAlignment(SwingConstants.CENTER);
		// Placeholder text, replaced further down by a run of zeros whose length depends on the
		// injector's code type.
		codeField.setText("F0DA00D5E8E9D927Z");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.weighty = 1;
		mainPanel.add(codeField, gridBagConstraints);

		generateCheckBox.setText("<html>Сформировать код<br>по существующим результам");
		generateCheckBox.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public final void actionPerformed(java.awt.event.ActionEvent evt) {
				self.generateFromResults = generateCheckBox.isSelected();
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		mainPanel.add(generateCheckBox, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 5;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.weighty = 1;
		gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
		getContentPane().add(mainPanel, gridBagConstraints);

		buttonPanel.setLayout(new java.awt.GridBagLayout());

		okButton.setBackground(new Color(102, 255, 0));
		okButton.setFont(okButton.getFont().deriveFont(okButton.getFont().getStyle() | Font.BOLD));
		okButton.setText(locale.getString("COMMON_OK"));
		okButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public final void actionPerformed(java.awt.event.ActionEvent evt) {
				// Normalises the entry before the length check: spaces are removed, letters
				// upper-cased and the letter O turned into the digit zero, so "f0 da o1" becomes
				// "F0DA01".
				codeField.setText(
						codeField.getText().replaceAll(" ", "")
							.toUpperCase()
							.replaceAll("O", "0")
							.trim()
				);
				int len = codeField.getText().length();
				// Accepted lengths are 30, 16, 24 and 22, matching the four code types; any other
				// length shows an error and keeps the dialog open.
				if (len == 30 || len == 30 || len == 16 || len == 24 || len == 22) {
					if (targetCombo.getSelectedIndex() >= 0) {
						//Сохраняем последнюю выбранную цель
						new StringBuilder("./data/densoTarget/").append(targets.get(targetCombo.getSelectedIndex()));
						// Stores the file name, not a path, under a key built from the Denso link;
						// loadTargets looks that name up in targets to restore the selection next
						// time.
						Database.saveSetting(
								"LAST_TARGET_DENSO_" + injector.getDensoLink(), 
								targets.get(targetCombo.getSelectedIndex()));
					};
					resultCode = codeField.getText().toUpperCase();
					self.closeWithResult(1);
				} else {
					JOptionPane.showMessageDialog(null,
							ResourceBundle.getBundle("locale").getString("SHOW_MESSAGE_BAD_CODE"),
							ResourceBundle.getBundle("locale").getString("SHOW_MESSAGE_ERROR_RUN_TEST"),
							JOptionPane.ERROR_MESSAGE
					);
					codeField.requestFocusInWindow();
				}
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
		buttonPanel.add(okButton, gridBagConstraints);
		// Enter anywhere in the dialog presses OK, so the same validation runs.
		getRootPane().setDefaultButton(okButton);

		closeButton.setBackground(new Color(255, 204, 204));
		closeButton.setFont(closeButton.getFont().deriveFont(closeButton.getFont().getStyle() | Font.BOLD));
		closeButton.setText(locale.getString("COMMON_CLOSE"));
		closeButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public final void actionPerformed(java.awt.event.ActionEvent evt) {
				self.closeWithResult(0);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
		gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
		buttonPanel.add(closeButton, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LAST_LINE_END;
		getContentPane().add(buttonPanel, gridBagConstraints);

		setSize(new java.awt.Dimension(410, 252));
		setLocationRelativeTo(null);
		
		// Without existing results there is nothing to generate from, so the option is unticked
		// and locked.
		if (!TestPlan.isExistsResult()) {
			generateCheckBox.setSelected(false);
			generateCheckBox.setEnabled(false);
		};
		//Формируем сырой код, исходя из длинны кода
		int codeLen = injector.getDensoCodeType() == 1 ? 30 : 
			injector.getDensoCodeType() == 2 ? 16 :
				injector.getDensoCodeType() == 3 ? 24 : 
					injector.getDensoCodeType() == 4 ? 22 : -1;
		// Code type 1 gives 30 zeros, 2 gives 16, 3 gives 24, 4 gives 22; any other type gives -1,
		// the loop does not run and the field is left empty. An all-zero field is what lets
		// parseTarget replace it with a decoded code.
		StringBuilder codeBuffer = new StringBuilder();
		for (int i = 0; i < codeLen; i++) codeBuffer.append("0");
		codeField.setText(codeBuffer.toString());

		//Загружаем список целей
		loadTargets();
		
		// Rendering calls parseTarget, which overwrites code, timestamp and targetName; the text
		// of codeField is restored afterwards. These fields therefore describe only the last entry parsed.
		targetCombo.setRenderer(new DefaultListCellRenderer() {
			@Override
			public final Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// The saved text is restored after parsing, since parseTarget may replace an
				// all-zero field while merely painting a row.
				String savedCode = codeField.getText();
				parseTarget(value.toString());
				if (!codeField.getText().equals(savedCode)) codeField.setText(savedCode);
				String s = value.toString();
				// An empty timestamp means the name had no "_" or was too short, so the raw entry
				// text is shown; otherwise a row reads as code, the bracketed timestamp, then the
				// target name.
				if (!timestamp.isEmpty()) {
					s = code + " (" + timestamp  + ") " + 
						targetName;
				};
				return super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
			}
		});

		pack();

		// Делаем, чтобы окно закрывалось по ESCAPE
		String cancelName = ResourceBundle.getBundle("locale").getString("COMMON_CANCEL");
		// Binds Escape to the same zero-result close as the Close button, using the localised
		// cancel text as the action key.
		getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
        	.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancelName);
		getRootPane().getActionMap().put(cancelName, new AbstractAction() {
		    @Override
		    public final void actionPerformed(ActionEvent e) {
		        closeWithResult(0);
		    }
		});
		
	}

	//Событие смены цели
	private void onTargetChanged() {
		// Selecting an entry also runs parseTarget, which may copy its code into codeField while
		// that field still holds the zero placeholder.
		if (targetCombo.getSelectedIndex() >= 0) {
			parseTarget(targetCombo.getSelectedItem().toString());
			String s = String.format(
					ResourceBundle.getBundle("locale").getString("LABEL_TARGET_INFO"), 
					targetName, code, timestamp
			);
			infoLabel.setText(s);
		} else {
			infoLabel.setText("- - - - -");
		};
	}
	
	//Закрытие окна с возвратом результата
	private void closeWithResult(int result) {
		// The result is stored before dispose so the caller can read it once the modal dialog
		// returns.
		this.result = result;
		setVisible(false);
		dispose();
	}
	
	//Загрузка целей
	private void loadTargets() {
		// The localised no-target entry is always index 0, so targets is never empty and later
		// indices are file names.
		targets.add(ResourceBundle.getBundle("locale").getString("WITHOUT_TARGET"));
		try {
			//Получаем список файлов в директории с целями
			new File("./data/densoTarget/tmp.txt").getParentFile().mkdirs();
			for (File f : new File("./data/densoTarget").listFiles()) {
				String name = f.getName();
				//Фильтруем по имени шивника или по его ссылке Denso
				if (injector.getDensoLink() == null) {
					if (name.startsWith(injector.getName()) && name.toUpperCase().endsWith(".TXT")) {
						targets.add(name);
					};						
				} else {
					if (name.startsWith(injector.getDensoLink()) && name.toUpperCase().endsWith(".TXT")) {
						targets.add(name);
					};						
				};
  			};
		} catch (Exception e) {
			log.error("", e);
		};
		targetCombo.setModel(targetModel);
		// Defaults to the last entry in the list; the saved last target, when present and still
		// listed, overrides this default.
		targetCombo.setSelectedIndex(targetCombo.getModel().getSize() - 1);
		//Если существует запись последней выбранной цели, то выбираем ее
		if (injector.getDensoLink() != null && !injector.getDensoLink().isEmpty() &&
				targets.size() > 0 &&
				Database.getSetting("LAST_TARGET_DENSO_" + injector.getDensoLink()) != null &&
				!Database.getSetting("LAST_TARGET_DENSO_" + injector.getDensoLink()).isEmpty()) {
			// indexOf returns -1 when the remembered file is gone, in which case the default
			// selection stays.
			int idx = targets.indexOf(Database.getSetting("LAST_TARGET_DENSO_" + injector.getDensoLink()));
			if (idx >= 0) targetCombo.setSelectedIndex(idx);
		};
		//Событие выбора цели
		onTargetChanged();
	}

	//Разбор строки, содержащей инфу о цели
	private String parseTarget(String s) {
		// Expects <prefix>_<code><sep><target>-yyyyMMdd-HHmm.txt, where prefix is the Denso link
		// or the injector name. The last 17 characters are counted from the end: year at
		// length-17..-13, month -13..-11, day -11..-9, hour -8..-6 and minute -6..-4, shown as
		// "yyyy.MM.dd HH:mm". A name that contains "_" but is too short is returned as it is.
		String resultString = null;
		// Defaults leave code as the whole input and the other two fields empty, which is what
		// callers see for names without "_".
		code = s;
		timestamp = "";
		targetName = "";
		if (s.contains("_")){
			int len = 0;
			// The prefix length decides where the code starts: it begins one character after the
			// prefix, past the "_".
			if (injector.getDensoLink() != null) {
				len = injector.getDensoLink().length();
			} else {
				len = injector.getName().length();
			};
			// Unknown code types give a code length of 0 here, so the decoded code is an empty
			// string.
			int codeLen = injector.getDensoCodeType() == 1 ? 30 : 
				injector.getDensoCodeType() == 2 ? 16 :
					injector.getDensoCodeType() == 3 ? 24 : 
						injector.getDensoCodeType() == 4 ? 22 : 0;
			// The minimum is prefix, "_", code, one separator, "-" and the 17-character date tail,
			// which allows an empty target name. Example: prefix "ABC" and type 2 require at least
			// 3+1+16+1+1+17 = 39 characters.
			if (s.length() < len + 1 + codeLen + 1 + 17 + 1) return s;
			// With prefix "ABC", type 2 and a 41-character name, code is characters 4 to 19, and
			// the year comes from characters 24 to 27.
			code = s.substring(len + 1, len + 1 + codeLen);
			timestamp = 
					//yyyy
					s.substring(s.length() - 13 - 4, s.length() - 13) + "." + 
					//MM
					s.substring(s.length() - 13 - 4 + 4, s.length() - 13 + 2) + "." +
					//dd
					s.substring(s.length() - 13 - 4 + 4 + 2, s.length() - 13 + 2 + 2) + " " +
					//HH
					s.substring(s.length() - 13 - 4 + 4 + 2 + 2 + 1, s.length() - 4 - 2) + ":" +
					//mm
					s.substring(s.length() - 13 - 4 + 4 + 2 + 2 + 4 - 2 + 1, s.length() - 4);
			// In the same 41-character example the target name is characters 21 to 22, ending just
			// before the "-" that precedes the date.
			targetName = s.substring(len + 1 + codeLen + 1, s.length() - 13 - 4 - 1);
			// Only a field still holding zeros at both ends is replaced, so a code typed by hand
			// survives a later change of selection.
			if (codeField.getText().startsWith("00") && codeField.getText().endsWith("00")) 
				codeField.setText(code);
			// The returned text is not used by the callers in this class; they read the fields
			// instead.
			resultString = code + " (" + timestamp + ")";
		} else {
			resultString = s;
		};
		return resultString;
	}

}
