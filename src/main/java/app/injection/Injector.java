/*
 * Models one injector with four numbered copies of each per-index value (serial numbers, ISA
 * powers, IMA, C2I, C3I, Denso and Siemens codes, MDP, BIP, scale profiles, notes) and keeps every
 * loaded injector in the static list data. reload() rebuilds that list from three sources in turn:
 * tb_injector through SettingsDatabase (dataType 0), tb_injector through Database (dataType 1),
 * and tab-separated text files under ./dataUser/<brand> (dataType 2). save() inserts or updates
 * the tb_injector row unless dataType is above 1, and appends the object to data after its first
 * insert. delete() removes the tb_test rows for the injector before its tb_injector row, then
 * drops the object from data. Test plans are not held per object: both test-plan accessors work on
 * the static TestPlan.data list.
 */
package app.injection;

import app.db.Database;
import app.db.NamedParamStatement;
import app.db.SettingsDatabase;

import jaldeRex.InjectorC2I;

import delphiC3i.InjectorC3I;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import org.jdesktop.observablecollections.ObservableCollections;
import org.jdesktop.observablecollections.ObservableList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * equals is not overridden, so list operations on data match by object identity; delete()
 * therefore removes exactly the instance it is called on, not another injector with the same ID.
 */
public class Injector implements Serializable {
  private static final Logger log = LoggerFactory.getLogger(Injector.class);
  /**
   * Shared by all injectors: reload() clears and refills it, save() appends an object after its
   * first insert, and delete() removes it. As an observable list, each of these changes is
   * reported to its registered listeners.
   */
  public static ObservableList<Injector> data = org.jdesktop.observablecollections.ObservableCollections
    .observableListHelper(new ArrayList<Injector>()).getObservableList();

  /**
   * Источник данных:
   * 0 - SettingsDatabase
   * 1 - Database
   * 2 - файл из ./dataUser (в БД не сохраняется)
   */
  private int dataType = 0;
  /**
   * Only two values reach the database: save() writes 2 when this is above 1 and 1 otherwise, so
   * the 0 that every constructor sets is stored as 1.
   */
  private int actuator = 0;
  /**
   * Null means no row has been written yet: save() chooses INSERT on null and UPDATE otherwise,
   * and delete() runs no SQL on null.
   */
  private Long ID = null;
  /**
   * Key to use for the next insert in place of a sequence value; it is only read while ID is null.
   */
  private Long newID = null;
  private Integer injectorType = null;        // Тип инжектора
  private String name = "???";                // Наименование инжектора
  private String description = null;          // Примечание к инжектору
  private String openType = "- - -";
  /**
   * Zero marks an unresolved open type; file loading in reload() replaces a zero or null with the
   * id of an OpenType candidate.
   */
  private Integer openTypeID = 0;
  private int piezo = 0;                      // Флаг пьезо 1=Да, 0=Нет
  /**
   * The four values are reached by index 1 to 4 through getISAPower and setISAPower; each group of
   * four numbered fields in this class uses the same 1-4 scheme.
   */
  private Integer isaPower1 = null;
  private Integer isaPower2 = null;
  private Integer isaPower3 = null;
  private Integer isaPower4 = null;
  private String imaCode1 = null;
  private String imaCode2 = null;
  private String imaCode3 = null;
  private String imaCode4 = null;
  private String oldC2iCode = null;
  private String c2iCode1 = null;
  private String c2iCode2 = null;
  private String c2iCode3 = null;
  private String c2iCode4 = null;
  /**
   * Only held and returned here; no method in this class creates or reads it.
   */
  private InjectorC2I injectorC2I = null;
  private String c3iCode1 = null;
  private String c3iCode2 = null;
  private String c3iCode3 = null;
  private String c3iCode4 = null;
  private InjectorC3I injectorC3I = null;
  /**
   * Copied from ima_step for loaded rows; because ResultSet.getDouble returns 0.0 for SQL NULL,
   * rows read by reload() carry 0.0, not null, when the column is empty.
   */
  private Double imaStep = null;
  private Integer imaFormula = null;
  private String densoLink = null;
  /**
   * Zero stands for no value: save() passes null in place of 0, and densoCalibrationID and
   * siemensCodeType follow the same rule.
   */
  private int densoCodeType;
  private int densoCalibrationID;
  private String oldDensoCode = null;

  private String siemensLink = null;
  /**
   * For file-loaded SIEMENS injectors reload() sets this to 1 or 2 from the TP lines in the file;
   * it stays 0 when neither set of lines is complete.
   */
  private int siemensCodeType;
  private String siemensVoltage;
  private String siemensCode1 = null;
  private String siemensCode2 = null;
  private String siemensCode3 = null;
  private String siemensCode4 = null;
  private String oldSiemensCode = null;
  private String densoCode1 = null;
  private String densoCode2 = null;
  private String densoCode3 = null;
  private String densoCode4 = null;
  private boolean blowing;
  private boolean warming;
  private int pressureControl;
  private int pulse;
  /**
   * 12 after the no-arg constructor; the row constructor derives a value when the stored power is
   * 0 or 1.
   */
  private int power;
  private String serialNumb1;
  private String serialNumb2;
  private String serialNumb3;
  private String serialNumb4;
  private String note1;
  private String note2;
  private String note3;
  private String note4;
  /**
   * Path of the text file the injector was read from; only reload() sets it, for dataType 2.
   */
  private String dataFile = null;

  /**
   * Builds a blank injector with power 12 and the open type placeholder "- - -"; reload() starts
   * each file entry from this and fills it through setters. The isa and mdp fields can be assigned
   * here even though they are declared at the end of the class, because declaration order does not
   * limit access from a constructor.
   */
  public Injector() {
    dataType = 0;
    actuator = 0;

    ID = null;
    name = "???";
    description = null;

    openType = "- - -";
    openTypeID = 0;
    injectorType = null;
    piezo = 0;

    power = 12;

    isaPower1 = null;
    isaPower2 = null;
    isaPower3 = null;
    isaPower4 = null;

    imaCode1 = null;
    imaCode2 = null;
    imaCode3 = null;
    imaCode4 = null;

    c2iCode1 = null;
    c2iCode2 = null;
    c2iCode3 = null;
    c2iCode4 = null;

    c3iCode1 = null;
    c3iCode2 = null;
    c3iCode3 = null;
    c3iCode4 = null;

    densoCode1 = null;
    densoCode2 = null;
    densoCode3 = null;
    densoCode4 = null;

    siemensCode1 = null;
    siemensCode2 = null;
    siemensCode3 = null;
    siemensCode4 = null;

    this.isa = null;
    this.imaStep = null;
    this.imaFormula = null;
    mdp1 = null;
    mdp2 = null;
    mdp3 = null;
    mdp4 = null;
  }

  /**
   * Takes every scalar field at once and leaves the code groups, BIP, scale profiles, notes, newID
   * and dataFile at their defaults. densoCodeType, densoCalibrationID and siemensCodeType are
   * unboxed into int fields, so passing null for any of them throws NullPointerException. Unlike
   * the row constructor, power is stored as given, with no adjustment for 0 or 1.
   */
  public Injector(Long ID,
                  Integer injectorType,
                  String injectorName,
                  String description,
                  String open_type,
                  String serialNumb1,
                  String serialNumb2,
                  String serialNumb3,
                  String serialNumb4,
                  String isa,
                  Integer openTypeID,
                  Integer isaPower1,
                  Integer isaPower2,
                  Integer isaPower3,
                  Integer isaPower4,
                  Integer mdp1,
                  Integer mdp2,
                  Integer mdp3,
                  Integer mdp4,
                  String imaCode1,
                  String imaCode2,
                  String imaCode3,
                  String imaCode4,
                  boolean blowing,
                  boolean warming,
                  int dataType,
                  int pressureControl,
                  int pulse,
                  int power,
                  int piezo,
                  Double imaStep,
                  Integer imaFormula,
                  String densoLink,
                  Integer densoCodeType,
                  Integer densoCalibrationID,
                  String siemensLink,
                  Integer siemensCodeType,
                  String siemensVoltage
  ) {
    this.dataType = dataType;
    // The parameter list has no actuator value, so it starts at 0, which save() stores as 1.
    this.actuator = 0;
    this.injectorType = injectorType;
    this.openTypeID = openTypeID;
    this.openType = open_type;

    this.ID = ID;
    this.name = injectorName;
    this.description = description;
    this.serialNumb1 = serialNumb1;
    this.serialNumb2 = serialNumb2;
    this.serialNumb3 = serialNumb3;
    this.serialNumb4 = serialNumb4;

    this.isa = isa;
    this.isaPower1 = isaPower1;
    this.isaPower2 = isaPower2;
    this.isaPower3 = isaPower3;
    this.isaPower4 = isaPower4;

    this.imaCode1 = imaCode1;
    this.imaCode2 = imaCode2;
    this.imaCode3 = imaCode3;
    this.imaCode4 = imaCode4;

    this.blowing = blowing;
    this.warming = warming;
    this.pressureControl = pressureControl;
    this.pulse = pulse;
    this.power = power;
    this.piezo = piezo;

    c2iCode1 = null;
    c2iCode2 = null;
    c2iCode3 = null;
    c2iCode4 = null;
    c3iCode1 = null;
    c3iCode2 = null;
    c3iCode3 = null;
    c3iCode4 = null;
    densoCode1 = null;
    densoCode2 = null;
    densoCode3 = null;
    densoCode4 = null;
    siemensCode1 = null;
    siemensCode2 = null;
    siemensCode3 = null;
    siemensCode4 = null;

    this.mdp1 = mdp1;
    this.mdp2 = mdp2;
    this.mdp3 = mdp3;
    this.mdp4 = mdp4;

    this.imaStep = imaStep;
    this.imaFormula = imaFormula;

    this.densoLink = densoLink;
    this.densoCodeType = densoCodeType;
    this.densoCalibrationID = densoCalibrationID;

    this.siemensLink = siemensLink;
    this.siemensCodeType = siemensCodeType;
    this.siemensVoltage = siemensVoltage;
  }

  /**
   * Инжектор из строки таблицы tb_injector
   *
   * @param data_type - источник данных, см. dataType
   */
  public Injector(int data_type,
                  Long ID,
                  String open_type,
                  Integer open_type_id,
                  Integer power,
                  Integer piezo,
                  Integer injectorType,
                  String injectorName,
                  String isa,
                  Double imaStep,
                  Integer imaFormula,
                  String densoLink,
                  Integer densoCodeType,
                  Integer densoCalibrationID,
                  String siemensLink,
                  Integer siemensCodeType,
                  String siemensVoltage,
                  String description
  ) {
    // reload() does not read an actuator column, so loaded injectors start at 0 here.
    actuator = 0;

    this.dataType = data_type;
    this.ID = ID;

    this.name = injectorName;
    this.description = description;
    this.openType = open_type;
    this.openTypeID = open_type_id;
    this.injectorType = injectorType;
    this.piezo = piezo;
    this.power = power;

    isaPower1 = null;
    isaPower2 = null;
    isaPower3 = null;
    isaPower4 = null;

    this.isa = isa;
    this.imaStep = imaStep;
    this.imaFormula = imaFormula;

    c2iCode1 = null;
    c2iCode2 = null;
    c2iCode3 = null;
    c2iCode4 = null;

    c3iCode1 = null;
    c3iCode2 = null;
    c3iCode3 = null;
    c3iCode4 = null;

    densoCode1 = null;
    densoCode2 = null;
    densoCode3 = null;
    densoCode4 = null;

    siemensCode1 = null;
    siemensCode2 = null;
    siemensCode3 = null;
    siemensCode4 = null;

    this.densoLink = densoLink;
    this.densoCodeType = densoCodeType;
    this.densoCalibrationID = densoCalibrationID;

    this.siemensLink = siemensLink;
    this.siemensCodeType = siemensCodeType;
    this.siemensVoltage = siemensVoltage;

    mdp1 = null;
    mdp2 = null;
    mdp3 = null;
    mdp4 = null;

    // A stored power of 0 or 1, including SQL NULL, which getInt reads as 0, is replaced: piezo
    // injectors get 125 and the others get what OpenType.getAdjustedPower returns for the open
    // type id. For example, power 0 with piezo 1 ends as 125, while power 24 is kept. Both power
    // and piezo are unboxed here, so neither may be null.
    if (power <= 1) {
      if (piezo == 1) this.power = 125;
      else this.power = OpenType.getAdjustedPower(open_type_id);
    }
  }

  public void setID(Long ID) {
    this.ID = ID;
  }

  public Long getID() {
    return ID;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getOpenType() {
    return openType;
  }

  /**
   * A getter with a side effect: a null type is replaced by 1 and stored, so after the first call
   * the field is no longer null and save() stops falling back to 0.
   */
  public Integer getInjectorType() {
    if (injectorType == null) injectorType = 1;
    return injectorType;
  }

  public Integer getPiezo() {
    return piezo;
  }

  public void setPiezo(int v) {
    piezo = v;
  }

  public boolean isBlowing() {
    return blowing;
  }

  public void setBlowing(boolean v) {
    blowing = v;
  }

  public boolean isWarming() {
    return warming;
  }

  public void setWarming(boolean v) {
    warming = v;
  }

  public int getPressureControl() {
    return pressureControl;
  }

  public void setPressureControl(int v) {
    pressureControl = v;
  }

  public int getPower() {
    return power;
  }

  public void setPower(int v) {
    power = v;
  }

  public String getSerialNumb1() {
    return serialNumb1;
  }

  public void setSerialNumb1(String v) {
    serialNumb1 = v;
  }

  public String getSerialNumb2() {
    return serialNumb2;
  }

  public void setSerialNumb2(String v) {
    serialNumb2 = v;
  }

  public String getSerialNumb3() {
    return serialNumb3;
  }

  public void setSerialNumb3(String v) {
    serialNumb3 = v;
  }

  public String getSerialNumb4() {
    return serialNumb4;
  }

  public void setSerialNumb4(String v) {
    serialNumb4 = v;
  }

  public Integer getIsaPower1() {
    return isaPower1;
  }

  public void setIsaPower1(Integer v) {
    isaPower1 = v;
  }

  public Integer getIsaPower2() {
    return isaPower2;
  }

  public void setIsaPower2(Integer v) {
    isaPower2 = v;
  }

  public Integer getIsaPower3() {
    return isaPower3;
  }

  public void setIsaPower3(Integer v) {
    isaPower3 = v;
  }

  public Integer getIsaPower4() {
    return isaPower4;
  }

  public void setIsaPower4(Integer v) {
    isaPower4 = v;
  }

  public int getPulse() {
    return pulse;
  }

  public void setPulse(int v) {
    pulse = v;
  }

  /**
   * An index outside 1 to 4 is silently ignored, and the matching getter returns null for it. ISA
   * powers are not among the columns save() binds, so they live only in memory.
   */
  public void setISAPower(int mode, Integer v) {
    if (mode == 1) isaPower1 = v;
    else if (mode == 2) isaPower2 = v;
    else if (mode == 3) isaPower3 = v;
    else if (mode == 4) isaPower4 = v;
  }

  public Integer getISAPower(int mode) {
    if (mode == 1) return isaPower1;
    else if (mode == 2) return isaPower2;
    else if (mode == 3) return isaPower3;
    else if (mode == 4) return isaPower4;
    return null;
  }

  public String getIMACode1() {
    return imaCode1;
  }

  public void setIMACode1(String v) {
    imaCode1 = v;
  }

  public String getIMACode2() {
    return imaCode2;
  }

  public void setIMACode2(String v) {
    imaCode2 = v;
  }

  public String getIMACode3() {
    return imaCode3;
  }

  public void setIMACode3(String v) {
    imaCode3 = v;
  }

  public String getIMACode4() {
    return imaCode4;
  }

  public void setIMACode4(String v) {
    imaCode4 = v;
  }

  public void setIMACode(int mode, String v) {
    if (mode == 1) imaCode1 = v;
    else if (mode == 2) imaCode2 = v;
    else if (mode == 3) imaCode3 = v;
    else if (mode == 4) imaCode4 = v;
  }

  /**
   * Out-of-range indexes yield null, which a caller cannot tell apart from an unset code.
   */
  public String getIMACode(int mode) {
    if (mode == 1) return imaCode1;
    else if (mode == 2) return imaCode2;
    else if (mode == 3) return imaCode3;
    else if (mode == 4) return imaCode4;
    return null;
  }

  /**
   * Serial numbers are neither read by reload() nor bound by save(), so they are lost when the
   * list is reloaded.
   */
  public void setSerialNumb(int mode, String v) {
    if (mode == 1) serialNumb1 = v;
    else if (mode == 2) serialNumb2 = v;
    else if (mode == 3) serialNumb3 = v;
    else if (mode == 4) serialNumb4 = v;
  }

  public String getSerialNumb(int mode) {
    if (mode == 1) return serialNumb1;
    else if (mode == 2) return serialNumb2;
    else if (mode == 3) return serialNumb3;
    else if (mode == 4) return serialNumb4;
    return null;
  }

  public Integer getOpenTypeID() {
    return openTypeID;
  }

  public void setOpenTypeID(Integer v) {
    openTypeID = v;
  }

  public int getDataType() {
    return dataType;
  }

  public void setDataType(int v) {
    dataType = v;
  }

  public void setName(String v) {
    name = v;
  }

  public void setDescription(String v) {
    description = v;
  }

  public void setOpenType(String v) {
    openType = v;
  }

  public void setInjectorType(Integer v) {
    injectorType = v;
  }

  public Long getNewID() {
    return newID;
  }

  public void setNewID(Long v) {
    newID = v;
  }

  public String getIsa() {
    return isa;
  }

  public void setIsa(String isa) {
    this.isa = isa;
  }

  public String getC2iCode1() {
    return c2iCode1;
  }

  public void setC2iCode1(String v) {
    c2iCode1 = v;
  }

  public String getC2iCode2() {
    return c2iCode2;
  }

  public void setC2iCode2(String v) {
    c2iCode2 = v;
  }

  public String getC2iCode3() {
    return c2iCode3;
  }

  public void setC2iCode3(String v) {
    c2iCode3 = v;
  }

  public String getC2iCode4() {
    return c2iCode4;
  }

  public void setC2iCode4(String v) {
    c2iCode4 = v;
  }

  /**
   * Like every four-value code group here, the C2I codes are absent from the INSERT and UPDATE in
   * save(); all three constructors leave them null.
   */
  public void setC2iCode(int mode, String v) {
    if (mode == 1) c2iCode1 = v;
    else if (mode == 2) c2iCode2 = v;
    else if (mode == 3) c2iCode3 = v;
    else if (mode == 4) c2iCode4 = v;
  }

  public String getC2iCode(int mode) {
    if (mode == 1) return c2iCode1;
    else if (mode == 2) return c2iCode2;
    else if (mode == 3) return c2iCode3;
    else if (mode == 4) return c2iCode4;
    return null;
  }

  public InjectorC2I getInjectorC2I() {
    return injectorC2I;
  }

  public void setInjectorC2I(InjectorC2I injectorC2I) {
    this.injectorC2I = injectorC2I;
  }

  public String getC3iCode1() {
    return c3iCode1;
  }

  public void setC3iCode1(String v) {
    c3iCode1 = v;
  }

  public String getC3iCode2() {
    return c3iCode2;
  }

  public void setC3iCode2(String v) {
    c3iCode2 = v;
  }

  public String getC3iCode3() {
    return c3iCode3;
  }

  public void setC3iCode3(String v) {
    c3iCode3 = v;
  }

  public String getC3iCode4() {
    return c3iCode4;
  }

  public void setC3iCode4(String v) {
    c3iCode4 = v;
  }

  public String getC3iCode(int mode) {
    if (mode == 1) return c3iCode1;
    else if (mode == 2) return c3iCode2;
    else if (mode == 3) return c3iCode3;
    else if (mode == 4) return c3iCode4;
    return null;
  }

  public void setC3iCode(int mode, String v) {
    if (mode == 1) c3iCode1 = v;
    else if (mode == 2) c3iCode2 = v;
    else if (mode == 3) c3iCode3 = v;
    else if (mode == 4) c3iCode4 = v;
  }

  public String getNote1() {
    return note1;
  }

  public void setNote1(String v) {
    note1 = v;
  }

  public String getNote2() {
    return note2;
  }

  public void setNote2(String v) {
    note2 = v;
  }

  public String getNote3() {
    return note3;
  }

  public void setNote3(String v) {
    note3 = v;
  }

  public String getNote4() {
    return note4;
  }

  public void setNote4(String v) {
    note4 = v;
  }

  /**
   * No constructor and no code in reload() assigns notes, so they stay null until this setter or
   * setNote1..4 is called.
   */
  public void setNote(int mode, String v) {
    if (mode == 1) note1 = v;
    else if (mode == 2) note2 = v;
    else if (mode == 3) note3 = v;
    else if (mode == 4) note4 = v;
  }

  public String getNote(int mode) {
    if (mode == 1) return note1;
    else if (mode == 2) return note2;
    else if (mode == 3) return note3;
    else if (mode == 4) return note4;
    return null;
  }

  public InjectorC3I getInjectorC3I() {
    return injectorC3I;
  }

  public void setInjectorC3I(InjectorC3I injectorC3I) {
    this.injectorC3I = injectorC3I;
  }

  /**
   * Returns the static TestPlan.data list, not a per-injector copy, so every injector reports the
   * same plans, and changes made through the returned list affect all of them.
   */
  public List<TestPlan> getTestPlan() {
    return TestPlan.data;
  }

  public Double getImaStep() {
    return imaStep;
  }

  public void setImaStep(Double v) {
    imaStep = v;
  }

  public Integer getImaFormula() {
    return imaFormula;
  }

  public void setImaFormula(Integer v) {
    imaFormula = v;
  }

  /**
   * Replaces the contents of TestPlan.data in place, so anyone holding that list sees the new
   * plans. A null argument leaves the list unchanged, while an empty one empties it.
   */
  public final void setTestPlan(ArrayList<TestPlan> v) {
    if (v != null) {
      TestPlan.data.clear();
      for (TestPlan q : v) TestPlan.data.add(q);
    }
  }

  public String getDensoLink() {
    return densoLink;
  }

  public void setDensoLink(String v) {
    densoLink = v;
  }

  public int getDensoCodeType() {
    return densoCodeType;
  }

  public void setDensoCodeType(int v) {
    densoCodeType = v;
  }

  public int getDensoCalibrationID() {
    return densoCalibrationID;
  }

  public void setDensoCalibrationID(int v) {
    densoCalibrationID = v;
  }

  public String getDensoCode1() {
    return densoCode1;
  }

  public void setDensoCode1(String v) {
    densoCode1 = v;
  }

  public String getDensoCode2() {
    return densoCode2;
  }

  public void setDensoCode2(String v) {
    densoCode2 = v;
  }

  public String getDensoCode3() {
    return densoCode3;
  }

  public void setDensoCode3(String v) {
    densoCode3 = v;
  }

  public String getDensoCode4() {
    return densoCode4;
  }

  public void setDensoCode4(String v) {
    densoCode4 = v;
  }

  public String getDensoCode(int mode) {
    if (mode == 1) return densoCode1;
    else if (mode == 2) return densoCode2;
    else if (mode == 3) return densoCode3;
    else if (mode == 4) return densoCode4;
    return null;
  }

  public void setDensoCode(int mode, String v) {
    if (mode == 1) densoCode1 = v;
    else if (mode == 2) densoCode2 = v;
    else if (mode == 3) densoCode3 = v;
    else if (mode == 4) densoCode4 = v;
  }

  public String getSiemensLink() {
    return siemensLink;
  }

  public void setSiemensLink(String v) {
    siemensLink = v;
  }

  public int getSiemensCodeType() {
    return siemensCodeType;
  }

  public void setSiemensCodeType(int siemensCodeType) {
    this.siemensCodeType = siemensCodeType;
  }

  public String getSiemensVoltage() {
    return siemensVoltage;
  }

  public void setSiemensVoltage(String v) {
    siemensVoltage = v;
  }

  public String getSiemensCode1() {
    return siemensCode1;
  }

  public void setSiemensCode1(String v) {
    siemensCode1 = v;
  }

  public String getSiemensCode2() {
    return siemensCode2;
  }

  public void setSiemensCode2(String v) {
    siemensCode2 = v;
  }

  public String getSiemensCode3() {
    return siemensCode3;
  }

  public void setSiemensCode3(String v) {
    siemensCode3 = v;
  }

  public String getSiemensCode4() {
    return siemensCode4;
  }

  public void setSiemensCode4(String v) {
    siemensCode4 = v;
  }

  public String getSiemensCode(int mode) {
    if (mode == 1) return siemensCode1;
    else if (mode == 2) return siemensCode2;
    else if (mode == 3) return siemensCode3;
    else if (mode == 4) return siemensCode4;
    return null;
  }

  public void setSiemensCode(int mode, String v) {
    if (mode == 1) siemensCode1 = v;
    else if (mode == 2) siemensCode2 = v;
    else if (mode == 3) siemensCode3 = v;
    else if (mode == 4) siemensCode4 = v;
  }

  public Integer getMdp1() {
    return mdp1;
  }

  public void setMdp1(Integer v) {
    mdp1 = v;
  }

  public Integer getMdp2() {
    return mdp2;
  }

  public void setMdp2(Integer v) {
    mdp2 = v;
  }

  public Integer getMdp3() {
    return mdp3;
  }

  public void setMdp3(Integer v) {
    mdp3 = v;
  }

  public Integer getMdp4() {
    return mdp4;
  }

  public void setMdp4(Integer v) {
    mdp4 = v;
  }

  /**
   * Among the constructors only the full one takes MDP values; the other two reset them to null.
   */
  public void setMDP(int mode, Integer v) {
    if (mode == 1) mdp1 = v;
    else if (mode == 2) mdp2 = v;
    else if (mode == 3) mdp3 = v;
    else if (mode == 4) mdp4 = v;
  }

  public Integer getMDP(int mode) {
    if (mode == 1) return mdp1;
    else if (mode == 2) return mdp2;
    else if (mode == 3) return mdp3;
    else if (mode == 4) return mdp4;
    return null;
  }

  public Integer getBIP1() {
    return bip1;
  }

  public void setBIP1(Integer v) {
    bip1 = v;
  }

  public Integer getBIP2() {
    return bip2;
  }

  public void setBIP2(Integer v) {
    bip2 = v;
  }

  public Integer getBIP3() {
    return bip3;
  }

  public void setBIP3(Integer v) {
    bip3 = v;
  }

  public Integer getBIP4() {
    return bip4;
  }

  public void setBIP4(Integer v) {
    bip4 = v;
  }

  /**
   * No constructor assigns BIP values, so they start as null from their field declarations.
   */
  public void setBIP(int mode, Integer v) {
    if (mode == 1) bip1 = v;
    else if (mode == 2) bip2 = v;
    else if (mode == 3) bip3 = v;
    else if (mode == 4) bip4 = v;
  }

  public Integer getBIP(int mode) {
    if (mode == 1) return bip1;
    else if (mode == 2) return bip2;
    else if (mode == 3) return bip3;
    else if (mode == 4) return bip4;
    return null;
  }

  public Integer getScaleProfile1() {
    return scaleProfile1;
  }

  public void setScaleProfile1(Integer v) {
    scaleProfile1 = v;
  }

  public Integer getScaleProfile2() {
    return scaleProfile2;
  }

  public void setScaleProfile2(Integer v) {
    scaleProfile2 = v;
  }

  public Integer getScaleProfile3() {
    return scaleProfile3;
  }

  public void setScaleProfile3(Integer v) {
    scaleProfile3 = v;
  }

  public Integer getScaleProfile4() {
    return scaleProfile4;
  }

  public void setScaleProfile4(Integer v) {
    scaleProfile4 = v;
  }

  /**
   * Scale profiles, like BIP values, begin as null and change only through these setters.
   */
  public void setScalProfile(int mode, Integer v) {
    if (mode == 1) scaleProfile1 = v;
    else if (mode == 2) scaleProfile2 = v;
    else if (mode == 3) scaleProfile3 = v;
    else if (mode == 4) scaleProfile4 = v;
  }

  public Integer getScalProfile(int mode) {
    if (mode == 1) return scaleProfile1;
    else if (mode == 2) return scaleProfile2;
    else if (mode == 3) return scaleProfile3;
    else if (mode == 4) return scaleProfile4;
    return null;
  }

  /**
   * No method in this class reads or writes the old*Code fields apart from their own accessors.
   */
  public String getOldC2iCode() {
    return oldC2iCode;
  }

  public void setOldC2iCode(String v) {
    oldC2iCode = v;
  }

  public String getOldC3iCode() {
    return oldC3iCode;
  }

  public void setOldC3iCode(String v) {
    oldC3iCode = v;
  }

  public String getOldSiemensCode() {
    return oldSiemensCode;
  }

  public void setOldSiemensCode(String v) {
    oldSiemensCode = v;
  }

  public String getOldDensoCode() {
    return oldDensoCode;
  }

  public void setOldDensoCode(String v) {
    oldDensoCode = v;
  }

  public String getDataFile() {
    return dataFile;
  }

  public void setDataFile(String v) {
    dataFile = v;
  }

  @Override
  public String toString() {
    // Covers only identity and flag fields, leaving out codes, serial numbers and per-index
    // values; save() logs this text when a statement fails.
    return "Injector{" +
      ", ID=" + ID +
      ", injector_type=" + injectorType +
      ", power=" + power +
      ", isaPower1=" + isaPower1 +
      ", isaPower2=" + isaPower2 +
      ", isaPower3=" + isaPower3 +
      ", isaPower4=" + isaPower4 +
      ", piezo=" + piezo +
      ", open_type=" + openType +
      ", open_type_id=" + openTypeID +
      ", injector_name=" + name +
      ", description=" + description +
      ", blowing=" + blowing +
      ", warming=" + warming +
      ", pressureControl=" + pressureControl +
      ", pulse=" + pulse +
      "}";
  }

  /**
   * Returns true on success, or at once for dataType above 1. On SQLException it logs the object
   * and the error, shows an error dialog and returns false. The row count from executeUpdate is
   * not checked, so an UPDATE that matches no row still returns true.
   */
  public boolean save() {
    // File-based injectors are not persisted; returning true makes the call count as a success
    // although no row is written.
    if (dataType > 1) return true;
    boolean result = false;
    NamedParamStatement query = null;
    // Captured before the insert branch assigns ID, so after the statement it still shows whether
    // this call was creating the row.
    boolean isNew = (ID == null);
    try {
      if (ID == null) {
        query = new NamedParamStatement("INSERT INTO tb_injector "
          + "(id, injector_type, actuator, is_piezo, injector_name, open_type, open_type_id, power, isa, "
          + "                         ima_step, ima_formula, "
          + "                         denso_link, denso_code_type, denso_calibration_id, "
          + "                         siemens_link, siemens_code_type, siemens_voltage, "
          + "                         description) "
          + "                VALUES (:id, :injector_type, :actuator, :is_piezo, :injector_name, :open_type, :open_type_id, :power, :isa, "
          + "                         :ima_step, :ima_formula, "
          + "                         :denso_link, :denso_code_type, :denso_calibration_id, "
          + "                         :siemens_link, :siemens_code_type, :siemens_voltage, "
          + "                         :description)", newID == null);

        // A preset newID is used as the key as it is; otherwise a value is drawn from SQ_INJECTOR.
        // Either way ID is set before the statement runs; if the insert then fails, ID is cleared
        // again so a later save() retries the insert.
        if (newID == null) {
          ID = Database.nextSequenceValue("SQ_INJECTOR");
        } else ID = newID;

      } else {
        query = new NamedParamStatement(
          " UPDATE tb_injector " +
            "   SET injector_type        = :injector_type, " +
            "       is_piezo             = :is_piezo, " +
            "       actuator             = :actuator, " +
            "       open_type            = :open_type, " +
            "       open_type_id         = :open_type_id, " +
            "       power                = :power, " +
            "       injector_name        = :injector_name, " +
            "       isa                  = :isa, " +
            "       ima_step             = :ima_step, " +
            "       ima_formula          = :ima_formula, " +
            "       denso_link           = :denso_link, " +
            "        denso_code_type      = :denso_code_type, " +
            "        denso_calibration_id = :denso_calibration_id, " +
            "       siemens_link         = :siemens_link, " +
            "        siemens_code_type    = :siemens_code_type, " +
            "        siemens_voltage      = :siemens_voltage, " +
            "       description          = :description " +
            " WHERE id                   = :id", newID == null);
      }

      // The same bindings serve both statements: :id is the new key for the INSERT and the WHERE
      // key for the UPDATE.
      query.setLong("id", ID);
      // A null type is stored as 0, although getInjectorType() would report 1 for the same object.
      query.setInt("injector_type", this.injectorType == null ? 0 : this.injectorType);
      // Any positive piezo value is stored as 1, and zero or a negative value as 0.
      query.setInt("is_piezo", this.piezo > 0 ? 1 : 0);
      query.setInt("actuator", actuator > 1 ? 2 : 1);
      query.setInt("power", this.power);
      // A null or blank open type is stored as the "- - -" placeholder the constructors use; any
      // other value is stored without surrounding whitespace.
      query.setString("open_type", (openType == null || (openType.trim().isEmpty())) ? "- - -" : openType.trim());
      query.setInt("open_type_id", this.openTypeID);
      // A blank name is stored as null rather than an empty string; isa and description are
      // handled the same way below.
      query.setString("injector_name", (name == null || (name.trim().isEmpty())) ? null : name.trim());
      query.setString("isa", (isa == null || (isa.trim().isEmpty())) ? null : isa.trim());
      query.setDouble("ima_step", this.imaStep);
      query.setInt("ima_formula", this.imaFormula);
      query.setString("denso_link", this.densoLink);
      query.setInt("denso_code_type", this.densoCodeType == 0 ? null : this.densoCodeType);
      query.setInt("denso_calibration_id", this.densoCalibrationID == 0 ? null : this.densoCalibrationID);
      query.setString("siemens_link", this.siemensLink);
      query.setInt("siemens_code_type", this.siemensCodeType == 0 ? null : this.siemensCodeType);
      query.setString("siemens_voltage", this.siemensVoltage);
      query.setString("description", (description == null || (description.trim().isEmpty())) ? null : description.trim());

      query.executeUpdate();

      // Only a first insert appends to data; an update leaves the list alone, since the object is
      // expected to be in it already.
      if (isNew) {
        // Добавить в массив
        data.add(this);
      }

      result = true;
    } catch (SQLException e) {
      log.error("{}", this.toString());
      log.error("", e);
      if (isNew) ID = null;
      JOptionPane.showMessageDialog(null,
        "Непредвиденная ошибка, обратитесь к разработчику!", ((e.getErrorCode()) + "-Ошибка:"), JOptionPane.ERROR_MESSAGE);
    } finally {
      // A failure to close is only logged; the result decided above is returned unchanged.
      try {
        if (query != null) query.close();
      } catch (SQLException e) {
        log.error("{}", e);
      }
    }
    return result;
  }

  /**
   * Both statements always go to Database.getConnection(), whatever dataType is. tb_test rows go
   * first because they refer to the injector through injector_id. With ID null no SQL runs, yet
   * the result is true and the object is still removed from data. On SQLException the object stays
   * in data and false is returned; the deletes are separate statements, so this method does not
   * undo the tb_test delete when the second one fails.
   */
  public boolean delete() {
    boolean result = false;
    NamedParamStatement query = null;
    try {
      if (ID != null) {
        query = new NamedParamStatement(" DELETE FROM tb_test          WHERE injector_id = :id", Database.getConnection());
        query.setLong("id", ID);
        query.executeUpdate();
        // Closed here because query is reassigned next; the finally block only sees the second
        // statement.
        query.close();

        query = new NamedParamStatement(" DELETE FROM tb_injector           WHERE id = :id", Database.getConnection());
        query.setLong("id", ID);
        query.executeUpdate();
      }

      result = true;
      // Удаляем из массива
      data.remove(this);
    } catch (SQLException e) {
      log.error("{}", e);
      // Error code 23503 gets the dependent-records message; any other code gets the generic one.
      if (e.getErrorCode() == 23503) {
        JOptionPane.showMessageDialog(null,
          "Существуют зависимые записи!",
          e.getErrorCode() + "-Ошибка:", JOptionPane.ERROR_MESSAGE);
      } else {
        JOptionPane.showMessageDialog(null,
          "Непредвиденная ошибка, обратитесь к разработчику!", ((e.getErrorCode()) + "-Ошибка:"), JOptionPane.ERROR_MESSAGE);
      }
    } finally {
      try {
        if (query != null) query.close();
      } catch (SQLException e) {
        log.error("{}", e);
        JOptionPane.showMessageDialog(null,
          "Непредвиденная ошибка, обратитесь к разработчику!", ((e.getErrorCode()) + "-Ошибка:"), JOptionPane.ERROR_MESSAGE);
      }
    }
    return result;
  }

  /**
   * Перезагружам инжекторы
   */
  public static void reload() {
    // Clearing first means an error in a later source leaves data holding only what loaded before
    // it. Each source has its own try, so a failure in one does not stop the next.
    data.clear();

    // SettingsDatabase rows come first, ordered by type and then name, and are tagged dataType 0.
    // getInt returns 0 for SQL NULL, so an empty power column reaches the row constructor as 0 and
    // is derived there.
    try (NamedParamStatement named = new NamedParamStatement("SELECT * FROM tb_injector ORDER BY injector_type, injector_name", SettingsDatabase.getConnection())) {
      try (ResultSet resultSet = named.executeQuery()) {
        while (resultSet.next()) {
          data.add(new Injector(
            0,
            resultSet.getLong("id"),
            resultSet.getString("open_type"),
            resultSet.getInt("open_type_id"),
            resultSet.getInt("power"),
            resultSet.getInt("is_piezo"),
            resultSet.getInt("injector_type"),
            resultSet.getString("injector_name"),
            resultSet.getString("isa"),
            resultSet.getDouble("ima_step"),
            resultSet.getInt("ima_formula"),
            resultSet.getString("denso_link"),
            resultSet.getInt("denso_code_type"),
            resultSet.getInt("denso_calibration_id"),
            resultSet.getString("siemens_link"),
            resultSet.getInt("siemens_code_type"),
            resultSet.getString("siemens_voltage"),
            resultSet.getString("description")
            ));
        }
      } catch (SQLException e) {
        log.error("{}", e);
      }
    } catch (SQLException e) {
      log.error("{}", e);
    }

    // Rows from Database follow without ORDER BY, in whatever order the database returns them,
    // tagged dataType 1. An id present in both databases yields two separate objects.
    try (NamedParamStatement named = new NamedParamStatement("SELECT * FROM tb_injector", Database.getConnection())) {
      try (ResultSet resultSet = named.executeQuery()) {
        while (resultSet.next()) {
          data.add(new Injector(1,
            resultSet.getLong("id"),
            resultSet.getString("open_type"),
            resultSet.getInt("open_type_id"),
            resultSet.getInt("power"),
            resultSet.getInt("is_piezo"),
            resultSet.getInt("injector_type"),
            resultSet.getString("injector_name"),
            resultSet.getString("isa"),
            resultSet.getDouble("ima_step"),
            resultSet.getInt("ima_formula"),
            resultSet.getString("denso_link"),
            resultSet.getInt("denso_code_type"),
            resultSet.getInt("denso_calibration_id"),
            resultSet.getString("siemens_link"),
            resultSet.getInt("siemens_code_type"),
            resultSet.getString("siemens_voltage"),
            resultSet.getString("description")
            ));
        }
      } catch (SQLException e) {
        log.error("{}", e);
      }
    } catch (SQLException e) {
      log.error("{}", e);
    }

    try {
      List<File> fileList = new ArrayList<>();
      // Each brand maps to one folder under ./dataUser, which is searched recursively; the brand
      // name also sets the injector type and drives the open type lookup.
      String[] injBrand = new String[]{"BOSCH", "DELPHI", "SIEMENS", "DENSO"};
      for (int brand = 0; brand < injBrand.length; brand++) {
        // fileList is reused for each brand and listf only appends to it, so it must be emptied
        // first.
        fileList.clear();
        listf("./dataUser/" + injBrand[brand], fileList);
        for (File f : fileList) {
          // Only regular files whose name ends in .txt, in any letter case, are parsed.
          if (f.exists() && f.isFile() && f.getName().toUpperCase().endsWith(".TXT")) {
            Injector injector = new Injector();
            // Record which TP lines have been seen in this file; they determine the Siemens code
            // type.
            boolean tp1 = false, tp2 = false, tp3 = false, tp4 = false, tp5 = false, tp6 = false;
            String line, test[];
            try (BufferedReader br = new BufferedReader(new FileReader(f))) {
              if ((line = br.readLine()) != null) {
                // The first line is the header, split on tabs into name, "PIEZO" or anything else,
                // integer power, open type, then optional extra columns. A header with fewer than
                // four columns or a non-numeric power throws, and the file is skipped before the
                // injector is added.
                test = line.trim().split("\t");

                injector.setDataType(2);
                injector.setDataFile(f.toString());
                injector.setName(test[0]);
                // The injector type is whatever Measurements.indexOf reports for the brand name in
                // Measurements.brands.
                injector.setInjectorType(Measurements.indexOf(Measurements.brands, injBrand[brand]));
                injector.setPiezo(test[1].equals("PIEZO") ? 1 : 0);
                // File power is kept exactly as written; the row constructor's rule for 0 or 1
                // does not apply here.
                injector.setPower(Integer.parseInt(test[2]));
                injector.setOpenType(test[3]);
                // Пересоберем в строку оставшиеся данные
                for (int i = 4; i < test.length; i++) {
                  // Extra columns are joined with single spaces, so columns "a" and "b" give "a
                  // b". The description starts null from the no-arg constructor, so the first
                  // extra column is taken as is.
                  if (injector.getDescription() == null) {
                    injector.setDescription(test[i]);
                  } else {
                    injector.setDescription(injector.getDescription() + " " + test[i]);
                  }
                }

                // Candidates come from OpenType.findByInjector for the brand and the power, or the
                // value 1 for piezo injectors. The first candidate's id is kept as a fallback, and
                // the loop stops at the first candidate whose name contains, or is contained in,
                // the header's open type, ignoring case. For example, header "Type A" with
                // candidates "X" then "type a long" gives the second id; with no match the first
                // id stays, and with no candidates it remains 0.
                for (OpenType openType : OpenType.findByInjector(injBrand[brand], (injector.getPiezo() == 1 ? 1 : injector.getPower()))) {
                  if (injector.getOpenTypeID() == null || injector.getOpenTypeID() == 0) {
                    injector.setOpenTypeID(openType.openTypeId);
                  }
                  if (!(injector.getOpenType().toLowerCase().contains(openType.openTypeName.toLowerCase())) && !(openType.openTypeName.toLowerCase().contains(injector.getOpenType().toLowerCase())))
                    continue;
                  injector.setOpenTypeID(openType.openTypeId);
                  break;
                }

                // Added before the TP scan; later changes to siemensCodeType still show because
                // the list holds this same object. A read error after this point leaves the
                // injector in data.
                data.add(injector);

                // The loop starts with the header line still in line and then walks every
                // following line; only the first tab column is compared with TP1..TP6.
                do {
                  test = line.trim().split("\t");
                  if (test[0].equals("TP1")) {
                    tp1 = true;
                  }
                  if (test[0].equals("TP2")) {
                    tp2 = true;
                  }
                  if (test[0].equals("TP3")) {
                    tp3 = true;
                  }
                  if (test[0].equals("TP4")) {
                    tp4 = true;
                  }
                  if (test[0].equals("TP5")) {
                    tp5 = true;
                  }
                  if (test[0].equals("TP6")) {
                    tp6 = true;
                  }
                  if (test[0].equals("TP7")) {
                  }
                  if (test[0].equals("TP8")) {
                  }
                  // Evaluated after every line, so the type can rise from 1 to 2 as more TP lines
                  // appear and never drops back within a file. For example, TP1 to TP4 give 1; TP5
                  // and TP6 later in the file raise it to 2, while TP5 alone keeps it at 1.
                  if (injBrand[brand].equals("SIEMENS")) {
                    if (tp1 && tp2 && tp3 && tp4 && tp5 && tp6) {
                      injector.setSiemensCodeType(2);
                    } else if (tp1 && tp2 && tp3 && tp4) {
                      injector.setSiemensCodeType(1);
                    }
                  }
                } while ((line = br.readLine()) != null);
              }
            } catch (Exception e) {
              // A failure is logged per file, and the loop moves on to the next file.
              log.error("Error load file: {}", f.getAbsolutePath());
              e.printStackTrace();
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public int getActuator() {
    return actuator;
  }

  public void setActuator(int actuator) {
    this.actuator = actuator;
  }

  /**
   * Appends every regular file under directoryName, going depth first into subdirectories. A
   * missing or unreadable directory makes listFiles return null, which adds nothing; entries that
   * are neither a file nor a directory are skipped.
   */
  private static void listf(String directoryName, List<File> files) {
    final File[] list = new File(directoryName).listFiles();
    if (list != null) {
      for (File file : list) {
        if (file.isFile()) {
          files.add(file);
        } else if (file.isDirectory()) {
          listf(file.getAbsolutePath(), files);
        }
      }
    }
  }

  private String isa;
  private String oldC3iCode;
  private Integer mdp1;
  private Integer mdp2;
  private Integer mdp3;
  private Integer mdp4;
  private Integer bip1;
  private Integer bip2;
  private Integer bip3;
  private Integer bip4;
  private Integer scaleProfile1;
  private Integer scaleProfile2;
  private Integer scaleProfile3;
  private Integer scaleProfile4;
}
