/*
 * Holds one injector test step with its settings and measured results, and keeps the loaded steps
 * in the shared observable list data. reload clears data and fills it from a tab-separated data
 * file or from one of two databases. It then applies idle, frequency and check-point settings read
 * through Database.getSetting, and finally calls reloadTarget. reloadTarget reads the last chosen
 * target files and writes pulse time, filling, variation and sometimes pressure and duration into
 * plans with matching check points. Links, injector name, current injector and the two test-point
 * strings are static, so every plan shares them and each reload overwrites them. save and delete
 * write one plan to tb_test and add it to data or remove it.
 */
package app.injection;

import app.db.Database;
import app.db.NamedParamStatement;
import app.db.SettingsDatabase;
import app.dialog.DensoCoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Objects;

import javax.swing.JOptionPane;

import org.jdesktop.observablecollections.ObservableCollections;
import org.jdesktop.observablecollections.ObservableList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serializable covers instance fields only: data, the links, the injector name, the current
 * injector and the test-point strings are static and stay out of any serialized form.
 */
public class TestPlan implements Serializable {

    private static final Logger log =
            LoggerFactory.getLogger(TestPlan.class);
    /**
     * The one shared list of loaded plans. Being observable, it lets listeners see each add,
     * remove and clear done by reload, save and delete. setData can swap it, and code still
     * holding the old list then no longer sees those changes.
     */
    public static ObservableList<TestPlan> data = ObservableCollections.observableListHelper(new ArrayList<TestPlan>())
            .getObservableList();

    /**
     * Delegates to TestPlan(Long) with no injector id, so the plan gets the "EM" defaults.
     */
    public TestPlan() {
        this(null);
    }

    /**
     * Reports whether any plan in data holds at least one of the twelve plain, inlet or outlet
     * results; actuator results are not looked at. reloadTarget uses it to keep pressure and
     * duration as loaded once any result exists. An empty list gives false.
     */
    public static boolean isExistsResult() {
        for (TestPlan tp : data) {
            if (tp.result1 != null || tp.result2 != null || tp.result3 != null || tp.result4 != null
                || tp.resultInlet1 != null || tp.resultInlet2 != null || tp.resultInlet3 != null || tp.resultInlet4 != null
                || tp.resultOutlet1 != null || tp.resultOutlet2 != null || tp.resultOutlet3 != null || tp.resultOutlet4 != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops at the first selected plan. selected is unboxed, so every plan in data needs a
     * non-null value; the two shorter constructors set true, while the full constructor copies its
     * argument.
     */
    public static boolean isExistsSelected() {
        for (TestPlan tp : data) {
            if (tp.selected) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills plan values from the last target file chosen for the Denso and Siemens links.
     * overwrite lets the Denso file also replace pressure and duration, but only while no plan
     * holds results. Each part runs when at least four plans carry a point of its kind or its link
     * is already non-empty. Exceptions while reading a file are logged; other throwables leave
     * through rethrow with their own type.
     */
    public static void reloadTarget(boolean overwrite, Injector injector) {
        try {
            // Counts plans whose Denso point is one of P01 to P16 and whose Siemens point is one
            // of P1 to P16; a null point is skipped and any other value is not counted.
            int countPoints = 0;
            int siemensCountPoints = 0;
            for (TestPlan testPlan : data) {
                if (testPlan.getDensoCheckPoint() != null) {
                    for (int i = 0; i < 16; i++) {
                        // i + 1 is padded to width 2 with a space, which then becomes a zero: i =
                        // 0 gives "P 1" and then "P01", while i = 15 gives "P16".
                        String checkPoint = String.format("P%2s", i + 1)
                                .replaceAll(" ", "0");
                        if (testPlan.getDensoCheckPoint().equals(checkPoint)) {
                            countPoints++;
                            break;
                        }
                    }
                }
                if (testPlan.getSiemensCheckPoint() != null) {
                    for (int i = 0; i < 16; i++) {
                        // Width 1 adds no padding, so Siemens points are matched as P1 to P16 with
                        // no leading zero, and "P01" is not counted here.
                        String checkPoint = String.format("P%1s", i + 1)
                                .replaceAll(" ", "0");
                        if (testPlan.getSiemensCheckPoint().equals(checkPoint)) {
                            siemensCountPoints++;
                            break;
                        }
                    }
                }
            }
            // With a non-empty link any count runs this part; with no link four Denso points are
            // needed. Example: three Denso points and densoLink null skip the Denso file entirely.
            if (countPoints >= 4 || !(densoLink == null || densoLink.isEmpty())) {
                DensoCoder.normalizeTestPlans();
                // With no link, the shared injectorName takes its place both on the injector and
                // in the static field, so the key becomes LAST_TARGET_DENSO_ plus that name and
                // later reloads keep it.
                if (densoLink == null) {
                    injector.setDensoLink(injectorName);
                    densoLink = injectorName;
                }
                // The setting holds a file name resolved under ./data/densoTarget/ relative to the
                // working directory. A missing or empty setting, a missing file or a directory of
                // that name leaves every plan unchanged.
                if (Database.getSetting("LAST_TARGET_DENSO_" + densoLink) != null && !Database.getSetting(
                        "LAST_TARGET_DENSO_" + densoLink).isEmpty()) {
                    File file = new File("./data/densoTarget/" + Database.getSetting(
                            "LAST_TARGET_DENSO_" + densoLink));
                    if (file.exists() && file.isFile()) {
                        try (BufferedReader br = new BufferedReader(
                                new InputStreamReader(new FileInputStream(file)))) {
                            String line = br.readLine();
                            while (line != null) {
                                String[] values = line.split("\t");
                                // Only lines with at least five tab-separated fields and a first
                                // field starting with P are used, so headers and blank lines pass
                                // by. Field 0 is the check point, 1 pressure, 2 duration, 3
                                // filling and 4 variation.
                                if (values.length > 4 && values[0].startsWith("P")) {
                                    String resCheckPoint = values[0];
                                    // A value that fails to parse throws out of the whole read
                                    // into the catch below, so the rest of the file is skipped
                                    // while lines already applied stay in the plans.
                                    int resPressure = Integer.parseInt(values[1]);
                                    int resDuration = Integer.parseInt(values[2]);
                                    int resPulseTime = Integer.parseInt(values[2]);
                                    double resFilling = Double.parseDouble(values[3]);
                                    double resVariation = Double.parseDouble(values[4]);
                                    // round the duration up to a multiple of 5
                                    while (resDuration % 5 != 0) {
                                        // Example: a duration of 123 becomes 125 after two
                                        // increments, while 120 stays as it is.
                                        resDuration++;
                                    }
                                    // Every plan with this Denso point is updated, so duplicate
                                    // points all receive the same line's values.
                                    for (TestPlan testPlan : data) {
                                        if (testPlan.getDensoCheckPoint() != null &&
                                                testPlan.getDensoCheckPoint().equals(resCheckPoint)) {
                                            // isExistsResult scans all of data again on each
                                            // match. Once any plan holds a result, pressure and
                                            // duration keep their loaded values even with
                                            // overwrite true; with overwrite false they are never
                                            // touched.
                                            if (overwrite && !isExistsResult()) {
                                                testPlan.setPressure(resPressure);
                                                testPlan.setDuration(resDuration);
                                            }
                                            // Pulse time, filling and variation are replaced on
                                            // every match, whatever overwrite says.
                                            testPlan.setDensoPulseTime(resPulseTime);
                                            testPlan.setFilling(resFilling);
                                            testPlan.setVariation(resVariation);
                                        }
                                    }
                                }
                                line = br.readLine();
                            }
                        } catch (Exception e) {
                            log.error("", e);
                        }
                    }
                }
            }
            // Same gate as the Denso part, counted on Siemens points P1 to P16; no DensoCoder step
            // runs here.
            if (siemensCountPoints >= 4 || !(siemensLink == null || siemensLink.isEmpty())) {
                if (siemensLink == null) {
                    injector.setSiemensLink(injectorName);
                    siemensLink = injectorName;
                }
                File file;
                // Same lookup with the LAST_TARGET_SIEMENS_ key and the ./data/siemensTarget/
                // folder.
                if (Database.getSetting("LAST_TARGET_SIEMENS_" + siemensLink) != null && !Database.getSetting(
                        "LAST_TARGET_SIEMENS_" + siemensLink).isEmpty()) {
                    file = new File("./data/siemensTarget/" + Database.getSetting(
                            "LAST_TARGET_SIEMENS_" + siemensLink));
                } else {
                    // Returning here ends reloadTarget; as the Siemens part comes last, nothing
                    // else is skipped by it.
                    return;
                }
                // An absent file, or a directory of that name, changes nothing.
                if (file.exists() && file.isFile()) {
                    try (BufferedReader br = new BufferedReader(
                            new InputStreamReader(new FileInputStream(file)))) {
                        String line = br.readLine();
                        while (line != null) {
                            String[] values = line.split("\t");
                            // Each Siemens line is read as check point, filling and variation with
                            // no length or prefix check, so a line with fewer fields or a
                            // non-numeric value throws and ends the read at that line.
                            String resCheckPoint = values[0];
                            double resFilling = Double.parseDouble(values[1]);
                            double resVariation = Double.parseDouble(values[2]);
                            // Only filling and variation change for plans with this Siemens point;
                            // pressure and duration stay, whatever overwrite says.
                            for (TestPlan testPlan : data) {
                                if (testPlan.getSiemensCheckPoint() != null &&
                                        testPlan.getSiemensCheckPoint().equals(resCheckPoint)) {
                                    testPlan.setFilling(resFilling);
                                    testPlan.setVariation(resVariation);
                                }
                            }
                            line = br.readLine();
                        }
                    } catch (Exception e) {
                        log.error("", e);
                    }
                }
            }
        } catch (Throwable $ex) {
            // rethrow hands the same throwable back unchecked, so callers see the original error
            // type rather than a wrapper.
            throw rethrow($ex);
        }
    }
    /**
     * Database key. null means the plan has no row yet, and save then inserts instead of updating.
     */
    private Long ID;
    /**
     * Id of the owning injector row; save writes null or 0 as NULL.
     */
    private Long injector;
    private String name;
    /**
     * Position of the plan; data-file loading numbers plans from 1, and save writes null or 0 as
     * NULL.
     */
    private Integer item;
    private Integer pressure;
    private Integer duration;
    private Integer time; // общее время на все циклы теста
    private Integer cyclesIdle; // кол-во циклов прогона
    private Integer cyclesWork; // количество циклов теста
    private Integer frequency;
    private Integer valve;
    /**
     * qMin and qMax are final with no setters, so the constructor fixes them; TestPlan(Long)
     * leaves both null.
     */
    private final Double qMin;
    private final Double qMax;
    /**
     * reloadTarget may replace filling and variation from a target file, and reload copies filling
     * into a missing or non-positive database variation.
     */
    private Double filling;
    private Double variation;
    private Double actuatorFilling;
    private Double actuatorVariation;
    /**
     * Four numbered slots per result kind, reached by index through setResult, setResultInlet and
     * setResultOutlet and their getters; index n maps to the field ending in n.
     */
    private Double result1;
    private Double result2;
    private Double result3;
    private Double result4;
    private Double resultInlet1;
    private Double resultInlet2;
    private Double resultInlet3;
    private Double resultInlet4;
    private Double resultOutlet1;
    private Double resultOutlet2;
    private Double resultOutlet3;
    private Double resultOutlet4;
    /**
     * Four numbered values reached by index through setPowerClose and getPowerClose; other indexes
     * are ignored or give null.
     */
    private Integer powerClose1;
    private Integer powerClose2;
    private Integer powerClose3;
    private Integer powerClose4;
    private String imaCheckPoint;
    /**
     * IMA values are loaded by reload from database rows and written back by save; data-file plans
     * leave them null.
     */
    private Double imaAbsoluteValueMin;
    private Double imaCheckBase;
    private Double imaCheckValue;
    private Double imaCheckValueMin;
    private Double imaCheckValueMax;
    private Double imaSettingBase;
    private Double imaSettingValue;
    private Double imaSettingValueMin;
    private Double imaSettingValueMax;
    /**
     * Denso point such as "P01"; reloadTarget counts plans and matches target-file lines by it.
     */
    private String densoCheckPoint;
    /**
     * Primitive, so a plan not loaded from the database keeps 0.0 here and save writes 0 rather
     * than NULL.
     */
    private double densoFlowRange;
    private double densoMaxCorrection;
    private int densoPulseTime;
    private int measurePoint;
    private int scaleProfile;
    /**
     * Siemens point such as "P3"; data-file plans get it from the names TP1 to TP8, and
     * reloadTarget matches by it.
     */
    private String siemensCheckPoint;
    private Double imaResult;
    private Double imaError;
    private int power = 0; // мощность тока на управляющий клапан (прогон)
    private int responseTime1 = 0; // время срабатывания клапана
    private int responseTime2 = 0; // время срабатывания клапана
    private int responseTime3 = 0; // время срабатывания клапана
    private int responseTime4 = 0; // время срабатывания клапана
    private int idleTime = 0; // время прогона
    private int backPressure = 0;
    private int actuatorTime = 0; // время работы исполнительного клапана
    private int actuatorShift = 0; // сдвиг старта работы исполнительного клапана
    private int actuatorPressure = 0; // давление для работы ИКМ
    private int resultActuatorPulse = 0;
    private int resultActuatorTime = 0;
    private double resultActuatorValue = 0;
    private Double actuatorResult1;
    private Double actuatorResult2;
    private Double actuatorResult3;
    private Double actuatorResult4;
    /**
     * Boxed flags: TestPlan(Long) leaves warming and blowing null, so isWarming and isBlowing can
     * return null for such a plan.
     */
    private Boolean selected;
    private Boolean warming;
    private Boolean blowing;
    private Boolean outlet;
    private boolean working = false;
    /**
     * Tab-separated lines of check point, filling and variation rebuilt by each reload; being
     * static, they describe the last loaded set only.
     */
    private static String siemensTestPoint = "";
    private static String densoTestPoint = "";

    /**
     * Copies every argument as given with no defaults, unlike the two shorter constructors, so
     * null frequency, valve, cyclesIdle or outlet stay null. Actuator filling and variation start
     * null and power starts at 0.
     */
    public TestPlan(Long ID, Long injector, String name, Integer item, Integer pressure, Integer duration,
                    Integer time, Integer cyclesIdle, Integer cyclesWork, Integer frequency, Integer valve, Double qMin,
                    Double qMax, Double filling, Double variation, Double result1, Double result2, Double result3,
                    Double result4, Double resultInlet1, Double resultInlet2, Double resultInlet3, Double resultInlet4,
                    Double resultOutlet1, Double resultOutlet2, Double resultOutlet3, Double resultOutlet4, Boolean selected,
                    Boolean warming, Boolean blowing, Boolean outlet) {
        this.ID = ID;
        this.injector = injector;
        this.name = name;
        this.item = item;
        this.pressure = pressure;
        this.duration = duration;
        this.time = time;
        this.cyclesIdle = cyclesIdle;
        this.cyclesWork = cyclesWork;
        this.frequency = frequency;
        this.valve = valve;
        this.qMin = qMin;
        this.qMax = qMax;
        this.filling = filling;
        this.variation = variation;
        this.actuatorFilling = null;
        this.actuatorVariation = null;
        this.selected = selected;
        this.warming = warming;
        this.blowing = blowing;
        this.outlet = outlet;
        this.result1 = result1;
        this.result2 = result2;
        this.result3 = result3;
        this.result4 = result4;
        this.resultInlet1 = resultInlet1;
        this.resultInlet2 = resultInlet2;
        this.resultInlet3 = resultInlet3;
        this.resultInlet4 = resultInlet4;
        this.resultOutlet1 = resultOutlet1;
        this.resultOutlet2 = resultOutlet2;
        this.resultOutlet3 = resultOutlet3;
        this.resultOutlet4 = resultOutlet4;
        this.power = 0;
    }

    /**
     * Blank plan for an injector: name "EM", item 0, selected, inlet, cyclesIdle 50, with no
     * results; frequency, valve, warming and blowing stay null. reload builds one per data-file
     * line and then sets the loaded values on it.
     */
    public TestPlan(Long injector) {
        this.ID = null;
        this.injector = injector;
        this.name = "EM";
        this.item = 0;
        this.pressure = null;
        this.duration = null;
        this.time = null;
        this.filling = null;
        this.variation = null;
        this.qMin = null;
        this.qMax = null;
        this.selected = true;
        this.outlet = false;
        this.result1 = null;
        this.result2 = null;
        this.result3 = null;
        this.result4 = null;
        this.resultInlet1 = null;
        this.resultInlet2 = null;
        this.resultInlet3 = null;
        this.resultInlet4 = null;
        this.resultOutlet1 = null;
        this.resultOutlet2 = null;
        this.resultOutlet3 = null;
        this.resultOutlet4 = null;
        this.cyclesIdle = 50;
        // boschID is cleared so that save takes newID or the next sequence value for this plan
        // unless setBoschID is called later.
        this.boschID = null;
        this.power = 0;
        this.actuatorFilling = null;
        this.actuatorVariation = null;
    }

    /**
     * Used by reload for database rows. The plan starts selected, with warming and blowing false
     * and no results.
     */
    public TestPlan(Long ID, Long injector, Integer item, String name, Integer frequency, Integer cyclesIdle,
                    Integer valve, Boolean outlet, Integer pressure, Integer duration, Double filling, Double variation,
                    Double qMin, Double qMax, Integer time) {
        this.warming = false;
        this.blowing = false;
        this.ID = ID;
        this.injector = injector;
        this.name = name;
        this.item = item;
        this.pressure = pressure;
        this.duration = duration;
        this.time = time;
        this.filling = filling;
        this.variation = variation;
        this.qMin = qMin;
        this.qMax = qMax;
        this.selected = true;
        this.frequency = frequency;
        this.valve = valve;
        this.outlet = outlet;
        this.result1 = null;
        this.result2 = null;
        this.result3 = null;
        this.result4 = null;
        this.resultInlet1 = null;
        this.resultInlet2 = null;
        this.resultInlet3 = null;
        this.resultInlet4 = null;
        this.resultOutlet1 = null;
        this.resultOutlet2 = null;
        this.resultOutlet3 = null;
        this.resultOutlet4 = null;
        // These later assignments overwrite the plain copies above, so the defaults win: valve
        // null becomes 0, cyclesIdle null becomes 50.
        this.valve = valve == null ? 0 : valve;
        // Frequency null or 0 becomes 1000; for example 0 gives 1000 and 2000 stays 2000.
        this.frequency = frequency != null && frequency != 0 ? frequency : 1000;
        this.cyclesIdle = cyclesIdle == null ? 50 : cyclesIdle;
        this.power = 0;
        this.actuatorFilling = null;
        this.actuatorVariation = null;
    }

    /**
     * Rebuilt by reload; empty until a plan with a Siemens point has been loaded.
     */
    public static String getSiemensTestPoint() {
        return siemensTestPoint;
    }

    public static String getDensoTestPoint() {
        return densoTestPoint;
    }

    public static ObservableList<TestPlan> getData() {
        return data;
    }

    /**
     * Replaces the shared list; reload, reloadTarget, save and delete work on whichever list is
     * set when they are called.
     */
    public static void setData(ObservableList<TestPlan> data) {
        TestPlan.data = data;
    }

    public Double getActuatorFilling() {
        return actuatorFilling;
    }

    public void setActuatorFilling(Double actuatorFilling) {
        this.actuatorFilling = actuatorFilling;
    }

    public Double getActuatorVariation() {
        return actuatorVariation;
    }

    public Double getActuatorResult1() {
        return actuatorResult1;
    }

    public void setActuatorResult1(Double actuatorResult1) {
        this.actuatorResult1 = actuatorResult1;
    }

    public Double getActuatorResult2() {
        return actuatorResult2;
    }

    public void setActuatorResult2(Double actuatorResult2) {
        this.actuatorResult2 = actuatorResult2;
    }

    public Double getActuatorResult3() {
        return actuatorResult3;
    }

    public void setActuatorResult3(Double actuatorResult3) {
        this.actuatorResult3 = actuatorResult3;
    }

    public Double getActuatorResult4() {
        return actuatorResult4;
    }

    public void setActuatorResult4(Double actuatorResult4) {
        this.actuatorResult4 = actuatorResult4;
    }

    public void setActuatorVariation(Double actuatorVariation) {
        this.actuatorVariation = actuatorVariation;
    }

    public int getActuatorTime() {
        return actuatorTime;
    }

    public void setActuatorTime(int actuatorTime) {
        this.actuatorTime = actuatorTime;
    }

    public int getActuatorShift() {
        return actuatorShift;
    }

    public void setActuatorShift(int actuatorShift) {
        this.actuatorShift = actuatorShift;
    }

    public int getActuatorPressure() {
        return actuatorPressure;
    }

    public void setActuatorPressure(int actuatorPressure) {
        this.actuatorPressure = actuatorPressure;
    }

    public int getResultActuatorPulse() {
        return resultActuatorPulse;
    }

    public void setResultActuatorPulse(int resultActuatorPulse) {
        this.resultActuatorPulse = resultActuatorPulse;
    }

    public int getResultActuatorTime() {
        return resultActuatorTime;
    }

    public void setResultActuatorTime(int resultActuatorTime) {
        this.resultActuatorTime = resultActuatorTime;
    }

    public double getResultActuatorValue() {
        return resultActuatorValue;
    }

    public void setResultActuatorValue(double resultActuatorValue) {
        this.resultActuatorValue = resultActuatorValue;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public int getMeasurePoint() {
        return measurePoint;
    }

    public void setMeasurePoint(int measurePoint) {
        this.measurePoint = measurePoint;
    }
    /**
     * Shared links naming the target-file settings; null means none, and reloadTarget may then
     * fill them from injectorName.
     */
    private static String siemensLink = null;
    private static String densoLink = null;

    /**
     * An instance accessor for a static field: setting it through any plan changes it for all
     * plans and for reloadTarget.
     */
    public String getSiemensLink() {
        return siemensLink;
    }

    public void setSiemensLink(String siemensLink) {
        TestPlan.siemensLink = siemensLink;
    }

    public String getDensoLink() {
        return densoLink;
    }

    public void setDensoLink(String densoLink) {
        TestPlan.densoLink = densoLink;
    }

    public int getIdleTime() {
        return idleTime;
    }

    public void setIdleTime(int idleTime) {
        this.idleTime = idleTime;
    }

    public int getBackPressure() {
        return backPressure;
    }

    public void setBackPressure(int backPressure) {
        this.backPressure = backPressure;
    }

    /**
     * Copied from the injector during reload for both data-file and database plans.
     */
    private int dataType = 0;
    /**
     * Set at the start of each reload and passed on to reloadTarget.
     */
    private static Injector currentInjector = null;

    public static Injector getCurrentInjector() {
        return currentInjector;
    }

    public static void setCurrentInjector(Injector currentInjector) {
        TestPlan.currentInjector = currentInjector;
    }

    /**
     * Clears data and refills it by type: 2 reads the injector's data file, 1 queries tb_test
     * through Database, 0 queries through SettingsDatabase, and any other value loads nothing.
     * Settings for idle cycles and frequency are then applied, the two test-point strings rebuilt,
     * and reloadTarget called with overwrite on. An exception at any step is logged and skips the
     * remaining steps, reloadTarget included.
     */
    public static void reload(int type, Long injectorID, Injector injector) {
        try {
            currentInjector = injector;
            try {
                // Cleared first, so a source that yields nothing leaves data empty, and a failure
                // leaves only the plans added before it.
                data.clear();
                NamedParamStatement query = null;
                if (type == 2) {
                    // type 2 with no data file loads nothing, yet the setting steps below still
                    // run over the empty list.
                    if (currentInjector != null && currentInjector.getDataFile() != null && !currentInjector.getDataFile().isEmpty()) {
                        // A data file has no injector row: the name and links are this injector's own,
                        // not those of the injector loaded before.
                        injectorName = injector.getName();
                        densoLink = injector.getDensoLink();
                        siemensLink = injector.getSiemensLink();
                        try (BufferedReader br = new BufferedReader(
                                new FileReader(currentInjector.getDataFile()))) {
                            // the first line is a header
                            String line = br.readLine();
                            // index counts only lines that become plans, so the first usable line
                            // gets item 1.
                            int index = 0;
                            line = br.readLine();
                            while (line != null) {
                                // Trimming also strips leading tabs, so a line whose first field
                                // is empty shifts its columns left. Lines with fewer than five
                                // fields are skipped without a plan or an item number.
                                String[] field = line.trim().split("\t");
                                if (field.length > 4) {
                                    index++;
                                    // Fields: 0 name, 1 pressure, 2 duration, 3 filling, 4
                                    // variation, then optional 5 frequency, 6 power, 7 back
                                    // pressure, 8 actuator time, 9 actuator shift, 10 actuator
                                    // pressure, 11 actuator filling, 12 actuator variation.
                                    TestPlan test = new TestPlan(injectorID);
                                    test.setDataType(injector.getDataType());
                                    test.setItem(index);
                                    // Frequency starts at 1000 and is replaced only when a sixth
                                    // field exists.
                                    test.setFrequency(1000);
                                    test.setName(field[0]);
                                    // Pressure and duration must be whole numbers: a value such as
                                    // "1200.5" throws, and the catch below ends the file read.
                                    test.setPressure(Integer.parseInt(field[1].trim()));
                                    test.setDuration(Integer.parseInt(field[2].trim()));
                                    test.setFilling(Double.parseDouble(field[3].trim()));
                                    test.setVariation(Double.parseDouble(field[4].trim()));
                                    if (field.length > 5) {
                                        test.setFrequency(Integer.parseInt(field[5].trim()));
                                    }
                                    // From field 6 on, an empty field leaves the value
                                    // TestPlan(Long) or the field declaration gave.
                                    if (field.length > 6 && !field[6].trim().isEmpty()) {
                                        test.setPower(Integer.parseInt(field[6].trim()));
                                    }
                                    if (field.length > 7 && !field[7].trim().isEmpty()) {
                                        test.setBackPressure(Integer.parseInt(field[7].trim()));
                                    }
                                    if (field.length > 8 && !field[8].trim().isEmpty()) {
                                        test.setActuatorTime(Integer.parseInt(field[8].trim()));
                                    }
                                    if (field.length > 9 && !field[9].trim().isEmpty()) {
                                        test.setActuatorShift(Integer.parseInt(field[9].trim()));
                                    }
                                    if (field.length > 10 && !field[10].trim().isEmpty()) {
                                        test.setActuatorPressure(Integer.parseInt(field[10].trim()));
                                    }
                                    if (field.length > 11 && !field[11].trim().isEmpty()) {
                                        test.setActuatorFilling(Double.valueOf(field[11].trim()));
                                    }
                                    if (field.length > 12 && !field[12].trim().isEmpty()) {
                                        test.setActuatorVariation(Double.valueOf(field[12].trim()));
                                    }
                                    // Valve and outlet come from the name and injector in a fixed
                                    // order where later rules win. Example: injector type 2
                                    // without piezo and name "DL" gives outlet true and valve 1,
                                    // then valve 0.
                                    test.setValve(0);
                                    test.setOutlet(false);
                                    // Name tests here are upper-cased substring checks, so "lt2"
                                    // counts as LT and becomes an outlet test.
                                    if (test.getName().toUpperCase().contains("LT")) {
                                        test.setOutlet(true);
                                    }
                                    if (test.getName().toUpperCase().contains("DL")) {
                                        test.setOutlet(true);
                                    }
                                    // Type 1 with piezo 1 selects valve 2 and type 2 with piezo 0
                                    // selects valve 1; any other pair keeps 0.
                                    if (injector.getInjectorType() == 1 && injector.getPiezo() == 1) {
                                        test.setValve(2);
                                    }
                                    if (injector.getInjectorType() == 2 && injector.getPiezo() == 0) {
                                        test.setValve(1);
                                    }
                                    // The name rules then reset the valve to 0: ST on type 1, LT
                                    // or DL on type 2.
                                    if (test.getName().toUpperCase().contains("ST") && injector.getInjectorType() == 1) {
                                        test.setValve(0);
                                    }
                                    if (test.getName().toUpperCase().contains("LT") && injector.getInjectorType() == 2) {
                                        test.setValve(0);
                                    }
                                    if (test.getName().toUpperCase().contains("DL") && injector.getInjectorType() == 2) {
                                        test.setValve(0);
                                    }
                                    // Siemens points are set only for Siemens code types 1 and 2
                                    // and only for the exact names TP1 to TP8, giving P1 to P8;
                                    // "tp1" or "TP9" get none.
                                    if (injector.getSiemensCodeType() == 1 || injector.getSiemensCodeType() == 2) {
                                        if (test.getName().equals("TP1")) {
                                            test.setSiemensCheckPoint("P1");
                                        }
                                        if (test.getName().equals("TP2")) {
                                            test.setSiemensCheckPoint("P2");
                                        }
                                        if (test.getName().equals("TP3")) {
                                            test.setSiemensCheckPoint("P3");
                                        }
                                        if (test.getName().equals("TP4")) {
                                            test.setSiemensCheckPoint("P4");
                                        }
                                        if (test.getName().equals("TP5")) {
                                            test.setSiemensCheckPoint("P5");
                                        }
                                        if (test.getName().equals("TP6")) {
                                            test.setSiemensCheckPoint("P6");
                                        }
                                        if (test.getName().equals("TP7")) {
                                            test.setSiemensCheckPoint("P7");
                                        }
                                        if (test.getName().equals("TP8")) {
                                            test.setSiemensCheckPoint("P8");
                                        }
                                    }
                                    // Each plan is added as soon as it is built, so listeners see
                                    // the list grow line by line.
                                    data.add(test);
                                }
                                line = br.readLine();
                            }
                        } catch (Exception e) {
                            // A read or parse failure is logged and ends the file; plans already
                            // added stay, and the setting steps below still run.
                            log.error("", e);
                            e.printStackTrace();
                        }
                    }
                } else if (type < 2) {
                    if (type == 1) {
                        // Rows come ISA tests first, then LT tests, then the rest, each group in
                        // test_item order; the injector name and links come from the joined
                        // tb_injector row.
                        query = new NamedParamStatement(
                                "  SELECT tb_test.*\n"
                                + ", tb_injector.injector_name, tb_injector.denso_link, tb_injector.siemens_link\n"
                                + "  FROM tb_test JOIN tb_injector ON tb_test.injector_id = tb_injector.id\n"
                                + " WHERE tb_test.injector_id = :injector_id\n"
                                + " ORDER BY CASE WHEN test_name LIKE '%ISA%'\n"
                                + "                 THEN -1\n"
                                + "               WHEN test_name LIKE '%LT%'  \n"
                                + "                 THEN 0 \n"
                                + "                ELSE 1\n"
                                + "           END,\n"
                                + "          test_item",
                                Database.getConnection());
                    } else if (type == 0) {
                        // For an injector of type 1 with is_piezo 1 this query drops ISA and LT
                        // tests; for any other injector it keeps every test.
                        query = new NamedParamStatement(
                                "  SELECT tb_test.*\n"
                                + ", tb_injector.injector_name, tb_injector.denso_link, tb_injector.siemens_link\n"
                                + "  FROM tb_test JOIN tb_injector ON tb_test.injector_id = tb_injector.id\n"
                                + " WHERE tb_test.injector_id = :injector_id\n"
                                + "   AND ((tb_injector.injector_type = 1 AND tb_injector.is_piezo=1 AND tb_test.test_name NOT LIKE '%ISA%' AND tb_test.test_name NOT LIKE '%LT%' ) "
                                + "    OR tb_injector.is_piezo<>1 OR tb_injector.injector_type <> 1)"
                                + " ORDER BY CASE WHEN test_name LIKE '%ISA%'\n"
                                + "                 THEN -1\n"
                                + "               WHEN test_name LIKE '%LT%'  \n"
                                + "                 THEN 0 \n"
                                + "                ELSE 1\n"
                                + "           END,\n"
                                + "          test_item",
                                SettingsDatabase.getConnection());
                    }
                    // A null injector id skips the query, and so does a negative type, which
                    // builds no query.
                    if (injectorID != null && query != null) {
                        query.setObject("injector_id", injectorID);
                        ResultSet resultSet = query.executeQuery();
                        try {
                        while (resultSet.next()) {
                            // getInt and getDouble return 0 for SQL NULL, so the constructor's
                            // null checks do not fire here while its zero check still turns
                            // frequency 0 into 1000. outlet is set from a case-sensitive LT or DL
                            // test, unlike the upper-cased test on data-file names.
                            TestPlan test = new TestPlan(
                                    resultSet.getLong("id"),
                                    resultSet.getLong("injector_id"),
                                    resultSet.getInt("test_item"),
                                    resultSet.getString("test_name"),
                                    resultSet.getInt("frequency"),
                                    resultSet.getInt("idle"),
                                    resultSet.getInt("valve"),
                                    (resultSet.getString("test_name").contains("LT")
                                    || resultSet.getString("test_name").contains("DL")),
                                    resultSet.getInt("pressure"),
                                    resultSet.getInt("duration"),
                                    resultSet.getDouble("filling"),
                                    resultSet.getDouble("variation"),
                                    resultSet.getDouble("q_min"),
                                    resultSet.getDouble("q_max"),
                                    resultSet.getInt("test_time"));
                            // injector is dereferenced for every row, so it must be non-null
                            // whenever the query returns rows.
                            test.setDataType(injector.getDataType());
                            test.setImaCheckPoint(resultSet.getString("ima_check_point"));
                            // IMA numbers are read with getDouble, so NULL columns load as 0.0
                            // rather than null and save then writes 0.
                            test.setImaAbsoluteValueMin(resultSet.getDouble("ima_absolute_value_min"));
                            test.setImaCheckBase(resultSet.getDouble("ima_check_base"));
                            test.setImaCheckValue(resultSet.getDouble("ima_check_value"));
                            test.setImaSettingBase(resultSet.getDouble("ima_setting_base"));
                            test.setImaSettingValue(resultSet.getDouble("ima_setting_value"));
                            test.setImaSettingValueMin(resultSet.getDouble("ima_setting_value_min"));
                            test.setImaSettingValueMax(resultSet.getDouble("ima_setting_value_max"));
                            test.setImaCheckValueMin(resultSet.getDouble("ima_check_value_min"));
                            test.setImaCheckValueMax(resultSet.getDouble("ima_check_value_max"));
                            test.setDensoCheckPoint(resultSet.getString("denso_check_point"));
                            test.setDensoPulseTime(resultSet.getInt("denso_pulse_time"));
                            test.setDensoFlowRange(resultSet.getDouble("denso_flow_range"));
                            test.setDensoMaxCorrection(resultSet.getDouble("denso_max_correction"));
                            test.setSiemensCheckPoint(resultSet.getString("siemens_check_point"));
                            test.setBackPressure(resultSet.getInt("back_pressure"));
                            test.setIdleTime(resultSet.getInt("idle_time"));
                            test.setActuatorTime(resultSet.getInt("actuator_time"));
                            test.setActuatorShift(resultSet.getInt("actuator_shift"));
                            test.setActuatorPressure(resultSet.getInt("actuator_pressure"));
                            test.setActuatorFilling(resultSet.getDouble("actuator_filling"));
                            test.setActuatorVariation(resultSet.getDouble("actuator_variation"));
                            // A missing or non-positive variation falls back to the filling:
                            // filling 12.5 with a NULL variation loads variation 12.5.
                            if (test.getVariation() == null || test.getVariation() <= 0) {
                                test.setVariation(test.getFilling());
                            }
                            // These setters write static fields, so the name and links of the last
                            // row read stay in effect for all plans; empty strings are stored as
                            // null.
                            if (resultSet.getString("injector_name") != null && !resultSet.getString("injector_name").isEmpty()) {
                                test.setInjectorName(resultSet.getString("injector_name"));
                            } else {
                                test.setInjectorName(null);
                            }
                            if (resultSet.getString("denso_link") != null && !resultSet.getString("denso_link").isEmpty()) {
                                test.setDensoLink(resultSet.getString("denso_link"));
                            } else {
                                test.setDensoLink(null);
                            }
                            if (resultSet.getString("siemens_link") != null && !resultSet.getString("siemens_link").isEmpty()) {
                                test.setSiemensLink(resultSet.getString("siemens_link"));
                            } else {
                                test.setSiemensLink(null);
                            }
                            data.add(test);
                        }
                        } finally {
                        // The result set and statement are closed even when mapping a row throws.
                        if (resultSet != null) {
                            resultSet.close();
                        }
                        query.close();
                        }
                    }
                }
                // The settings below are read on every reload, so a changed setting takes effect
                // at the next reload.
                boolean use2000 = false;
                boolean use1000 = false;
                boolean isUseIdle = false;
                boolean isUseVe = false;
                // Both counts default to 50 when their settings are absent.
                int idleCycles = 50;
                int idle = 50;
                // The VE condition applies only when set to "1" with a value given; that value
                // becomes the idle cycles of plans whose name contains VE.
                if (Database.getSetting("TEST_CONDITION_VE") != null
                    && Database.getSetting("TEST_CONDITION_VE").equals("1")
                    && Database.getSetting("TEST_CONDITION_VE_VALUE") != null
                    && !Database.getSetting("TEST_CONDITION_VE_VALUE").isEmpty()) {
                    idle = Integer.valueOf(Database.getSetting("TEST_CONDITION_VE_VALUE"));
                    isUseVe = true;
                }
                // A non-numeric TEST_IDLE_COUNT falls back to 50 instead of stopping the reload.
                if (Database.getSetting("TEST_IDLE_COUNT") != null
                    && !Database.getSetting("TEST_IDLE_COUNT").isEmpty()) {
                    try {
                        idleCycles = Integer.parseInt(Database.getSetting("TEST_IDLE_COUNT"));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        idleCycles = 50;
                    }
                }
                // The frequency switches count only when set to exactly "1"; absent or empty
                // settings leave them off.
                if (Database.getSetting("TEST_SET_FREQUENCY_2000") != null
                    && !Database.getSetting("TEST_SET_FREQUENCY_2000").isEmpty()) {
                    use2000 = Database.getSetting(
                            "TEST_SET_FREQUENCY_2000").equals("1");
                }
                if (Database.getSetting("TEST_SET_FREQUENCY_1000") != null
                    && !Database.getSetting("TEST_SET_FREQUENCY_1000").isEmpty()) {
                    use1000 = Database.getSetting(
                            "TEST_SET_FREQUENCY_1000").equals("1");
                }
                // With USE_IDLE_TIME set to "1", idle cycles are derived from each plan's idle
                // time by the rule in the loop below.
                if (Database.getSetting("USE_IDLE_TIME") != null
                    && !Database.getSetting("USE_IDLE_TIME").isEmpty()) {
                    isUseIdle = Database.getSetting("USE_IDLE_TIME").equals("1");
                }
                if (Database.getSetting("USE_IDLE_TIME") != null
                    && !Database.getSetting("USE_IDLE_TIME").isEmpty()) {
                    isUseIdle = Database.getSetting("USE_IDLE_TIME").equals("1");
                }
                // Reset before the loop so the strings hold only the plans just loaded.
                TestPlan.siemensTestPoint = "";
                TestPlan.densoTestPoint = "";
                for (TestPlan testPlan : data) {
                    if (testPlan.getName().contains("VE")) {
                        testPlan.setCyclesIdle(idle);
                    }
                    // Raises a null or lower frequency to 1000 for plans whose name lacks ST; ST
                    // plans keep theirs.
                    if (use1000 && (testPlan.getFrequency() == null || testPlan.getFrequency() < 1000)
                        && !testPlan.getName().contains("ST")) {
                        testPlan.setFrequency(1000);
                    }
                    // Runs after the 1000 rule, so with both on a plan whose filling is below 20
                    // ends at 2000: frequency 500 with filling 12.0 goes to 1000, then 2000.
                    // filling is unboxed, so with this switch on every non-ST plan needs one.
                    if (use2000 && testPlan.getFilling() < 20.0 && !testPlan.getName().contains("ST")) {
                        testPlan.setFrequency(2000);
                    }
                    if (testPlan.getSiemensCheckPoint() != null && !testPlan.getSiemensCheckPoint().isEmpty()) {
                        // Appends check point, filling and variation with two decimals and CRLF,
                        // e.g. "P3\t12.50\t1.20\r\n". String.format without a locale uses the
                        // default one, so the decimal separator follows it.
                        TestPlan.siemensTestPoint = TestPlan.siemensTestPoint + String.format(
                                "%s\t%.2f\t%.2f\r\n", testPlan.getSiemensCheckPoint(), testPlan.getFilling(),
                                testPlan.getVariation());
                    }
                    if (testPlan.getDensoCheckPoint() != null && !testPlan.getDensoCheckPoint().isEmpty()) {
                        TestPlan.densoTestPoint = TestPlan.densoTestPoint + String.format(
                                "%s\t%.2f\t%.2f\r\n", testPlan.getDensoCheckPoint(), testPlan.getFilling(),
                                testPlan.getVariation());
                    }
                    // With USE_IDLE_TIME on, only plans with idleTime above 0 change, and the
                    // others keep their cyclesIdle, including a VE value set above. With it off,
                    // every plan gets the TEST_IDLE_COUNT value, except a VE plan whose value the
                    // VE condition set.
                    if (isUseIdle) {
                        if (testPlan.getIdleTime() > 0) {
                            // cyclesIdle is idleTime / 60 times the frequency, truncated, then
                            // raised to at least 50: idleTime 30 at 1000 gives 500, while idleTime
                            // 2 at 1000 gives 33 and then 50.
                            testPlan.setCyclesIdle((int) ((testPlan.getIdleTime() / 60.0) * testPlan.getFrequency()));
                            testPlan.setCyclesIdle(Math.max(testPlan.getCyclesIdle(), 50));
                            // A VL plan passes its idle time and cycles to the first DL plan with
                            // none yet and equal pressure, duration and frequency; Objects.equals
                            // lets two nulls match. One DL plan at most is updated per VL plan.
                            if (testPlan.getName().equals("VL")) {
                                for (TestPlan value : data) {
                                    if (value.getName().equals("DL") && value.getIdleTime() == 0
                                        && Objects.equals(value.getPressure(), testPlan.getPressure())
                                        && Objects.equals(value.getDuration(), testPlan.getDuration())
                                        && Objects.equals(value.getFrequency(), testPlan.getFrequency())) {
                                        value.setIdleTime(testPlan.getIdleTime());
                                        value.setCyclesIdle(testPlan.getCyclesIdle());
                                        break;
                                    }
                                }
                            }
                        }
                    } else if (!isUseVe || !testPlan.getName().contains("VE")) {
                        testPlan.setCyclesIdle(idleCycles);
                    }
                }
                // All freshly loaded plans have null results, so target files may replace pressure
                // and duration here.
                TestPlan.reloadTarget(true, currentInjector);
            } catch (Exception e) {
                log.error("{}", e);
            }
        } catch (Throwable $ex) {
            throw rethrow($ex);
        }
    }

    public Long getID() {
        return ID;
    }

    public Long getInjector() {
        return injector;
    }

    public String getName() {
        return name;
    }

    public Integer getItem() {
        return item;
    }

    /**
     * Unboxes outlet, so a plan built with a null outlet throws NullPointerException here and in
     * save.
     */
    public Boolean isInlet() {
        return !outlet;
    }

    public Boolean isOutlet() {
        return outlet;
    }

    public void setOutlet(Boolean outlet) {
        this.outlet = outlet;
    }

    public Integer getPressure() {
        return pressure;
    }

    public Integer getDuration() {
        return duration;
    }

    public Integer getTime() {
        return time;
    }

    public Double getFilling() {
        return filling;
    }

    public Double getVariation() {
        return variation;
    }

    public Double getqMin() {
        return qMin;
    }

    public Double getqMax() {
        return qMax;
    }

    public void setID(Long ID) {
        this.ID = ID;
    }

    public void setInjector(Long injector) {
        this.injector = injector;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setItem(Integer item) {
        this.item = item;
    }

    public void setPressure(Integer pressure) {
        this.pressure = pressure;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public Boolean isSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public String getImaCheckPoint() {
        return imaCheckPoint;
    }

    public void setImaCheckPoint(String imaCheckPoint) {
        this.imaCheckPoint = imaCheckPoint;
    }

    public Double getImaAbsoluteValueMin() {
        return imaAbsoluteValueMin;
    }

    public void setImaAbsoluteValueMin(Double imaAbsoluteValueMin) {
        this.imaAbsoluteValueMin = imaAbsoluteValueMin;
    }

    public Double getImaCheckBase() {
        return imaCheckBase;
    }

    public void setImaCheckBase(Double imaCheckBase) {
        this.imaCheckBase = imaCheckBase;
    }

    public Double getImaCheckValue() {
        return imaCheckValue;
    }

    public void setImaCheckValue(Double imaCheckValue) {
        this.imaCheckValue = imaCheckValue;
    }

    public Double getImaCheckValueMin() {
        return imaCheckValueMin;
    }

    public void setImaCheckValueMin(Double imaCheckValueMin) {
        this.imaCheckValueMin = imaCheckValueMin;
    }

    public Double getImaCheckValueMax() {
        return imaCheckValueMax;
    }

    public void setImaCheckValueMax(Double imaCheckValueMax) {
        this.imaCheckValueMax = imaCheckValueMax;
    }

    public Double getImaSettingBase() {
        return imaSettingBase;
    }

    public void setImaSettingBase(Double imaSettingBase) {
        this.imaSettingBase = imaSettingBase;
    }

    public Double getImaSettingValue() {
        return imaSettingValue;
    }

    public void setImaSettingValue(Double imaSettingValue) {
        this.imaSettingValue = imaSettingValue;
    }

    public Double getImaSettingValueMin() {
        return imaSettingValueMin;
    }

    public void setImaSettingValueMin(Double imaSettingValueMin) {
        this.imaSettingValueMin = imaSettingValueMin;
    }

    public Double getImaSettingValueMax() {
        return imaSettingValueMax;
    }

    public void setImaSettingValueMax(Double imaSettingValueMax) {
        this.imaSettingValueMax = imaSettingValueMax;
    }

    public Integer getPowerClose1() {
        return powerClose1;
    }

    public void setPowerClose1(Integer powerClose1) {
        this.powerClose1 = powerClose1;
    }

    public Integer getPowerClose2() {
        return powerClose2;
    }

    public void setPowerClose2(Integer powerClose2) {
        this.powerClose2 = powerClose2;
    }

    public Integer getPowerClose3() {
        return powerClose3;
    }

    public void setPowerClose3(Integer powerClose3) {
        this.powerClose3 = powerClose3;
    }

    public Integer getPowerClose4() {
        return powerClose4;
    }

    public void setPowerClose4(Integer powerClose4) {
        this.powerClose4 = powerClose4;
    }

    /**
     * Indexes outside 1 to 4 are ignored without error, and getPowerClose returns null for them.
     */
    public void setPowerClose(int index, Integer value) {
        if (index == 1) {
            this.powerClose1 = value;
        } else if (index == 2) {
            this.powerClose2 = value;
        } else if (index == 3) {
            this.powerClose3 = value;
        } else if (index == 4) {
            this.powerClose4 = value;
        }
    }

    public Integer getPowerClose(int index) {
        switch (index) {
            case 1:
                return powerClose1;
            case 2:
                return powerClose2;
            case 3:
                return powerClose3;
            case 4:
                return powerClose4;
            default:
                return null;
        }
    }

    /**
     * Indexes outside 1 to 4 store nothing, so such a call leaves isExistsResult unchanged.
     */
    public void setResult(int index, Double value) {
        if (index == 1) {
            this.result1 = value;
        } else if (index == 2) {
            this.result2 = value;
        } else if (index == 3) {
            this.result3 = value;
        } else if (index == 4) {
            this.result4 = value;
        }
    }

    public void setResultActuator(int index, Double value) {
        if (index == 1) {
            this.actuatorResult1 = value;
        } else if (index == 2) {
            this.actuatorResult2 = value;
        } else if (index == 3) {
            this.actuatorResult3 = value;
        } else if (index == 4) {
            this.actuatorResult4 = value;
        }
    }

    public Double getResultActuator(int index) {
        switch (index) {
            case 1:
                return actuatorResult1;
            case 2:
                return actuatorResult2;
            case 3:
                return actuatorResult3;
            case 4:
                return actuatorResult4;
            default:
                return null;
        }
    }

    /**
     * null comes back both for an unrecorded result and for an index outside 1 to 4, so callers
     * cannot tell these apart.
     */
    public Double getResult(int index) {
        switch (index) {
            case 1:
                return result1;
            case 2:
                return result2;
            case 3:
                return result3;
            case 4:
                return result4;
            default:
                return null;
        }
    }

    public Double getResult1() {
        return result1;
    }

    public void setResult1(Double result1) {
        this.result1 = result1;
    }

    public Double getResult2() {
        return result2;
    }

    public void setResult2(Double result2) {
        this.result2 = result2;
    }

    public Double getResult3() {
        return result3;
    }

    public void setResult3(Double result3) {
        this.result3 = result3;
    }

    public Double getResult4() {
        return result4;
    }

    public void setResult4(Double result4) {
        this.result4 = result4;
    }

    /**
     * Same index rule as setResult: only 1 to 4 store a value.
     */
    public void setResultInlet(int index, Double value) {
        if (index == 1) {
            this.resultInlet1 = value;
        } else if (index == 2) {
            this.resultInlet2 = value;
        } else if (index == 3) {
            this.resultInlet3 = value;
        } else if (index == 4) {
            this.resultInlet4 = value;
        }
    }

    public Double getResultInlet(int index) {
        switch (index) {
            case 1:
                return resultInlet1;
            case 2:
                return resultInlet2;
            case 3:
                return resultInlet3;
            case 4:
                return resultInlet4;
            default:
                return null;
        }
    }

    /**
     * Same index rule as setResult: only 1 to 4 store a value.
     */
    public void setResultOutlet(int index, Double value) {
        if (index == 1) {
            this.resultOutlet1 = value;
        } else if (index == 2) {
            this.resultOutlet2 = value;
        } else if (index == 3) {
            this.resultOutlet3 = value;
        } else if (index == 4) {
            this.resultOutlet4 = value;
        }
    }

    public Double getResultOutlet(int index) {
        switch (index) {
            case 1:
                return resultOutlet1;
            case 2:
                return resultOutlet2;
            case 3:
                return resultOutlet3;
            case 4:
                return resultOutlet4;
            default:
                return null;
        }
    }

    public Double getResultInlet1() {
        return resultInlet1;
    }

    public void setResultInlet1(Double resultInlet1) {
        this.resultInlet1 = resultInlet1;
    }

    public Double getResultInlet2() {
        return resultInlet2;
    }

    public void setResultInlet2(Double resultInlet2) {
        this.resultInlet2 = resultInlet2;
    }

    public Double getResultInlet3() {
        return resultInlet3;
    }

    public void setResultInlet3(Double resultInlet3) {
        this.resultInlet3 = resultInlet3;
    }

    public Double getResultInlet4() {
        return resultInlet4;
    }

    public void setResultInlet4(Double resultInlet4) {
        this.resultInlet4 = resultInlet4;
    }

    public Double getResultOutlet1() {
        return resultOutlet1;
    }

    public void setResultOutlet1(Double resultOutlet1) {
        this.resultOutlet1 = resultOutlet1;
    }

    public Double getResultOutlet2() {
        return resultOutlet2;
    }

    public void setResultOutlet2(Double resultOutlet2) {
        this.resultOutlet2 = resultOutlet2;
    }

    public Double getResultOutlet3() {
        return resultOutlet3;
    }

    public void setResultOutlet3(Double resultOutlet3) {
        this.resultOutlet3 = resultOutlet3;
    }

    public Double getResultOutlet4() {
        return resultOutlet4;
    }

    public void setResultOutlet4(Double resultOutlet4) {
        this.resultOutlet4 = resultOutlet4;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public void setWarming(Boolean warming) {
        this.warming = warming;
    }

    public void setBlowing(Boolean blowing) {
        this.blowing = blowing;
    }

    public Boolean isWarming() {
        return this.warming;
    }

    public Boolean isBlowing() {
        return this.blowing;
    }

    public int getResponseTime1() {
        return responseTime1;
    }

    public void setResponseTime1(int responseTime1) {
        this.responseTime1 = responseTime1;
    }

    public int getResponseTime2() {
        return responseTime2;
    }

    public void setResponseTime2(int responseTime2) {
        this.responseTime2 = responseTime2;
    }

    public int getResponseTime3() {
        return responseTime3;
    }

    public void setResponseTime3(int responseTime3) {
        this.responseTime3 = responseTime3;
    }

    public int getResponseTime4() {
        return responseTime4;
    }

    public void setResponseTime4(int responseTime4) {
        this.responseTime4 = responseTime4;
    }

    /**
     * Unlike the Double getters, an index outside 1 to 4 gives 0, the same as an unset response
     * time.
     */
    public int getResponseTime(int idx) {
        int responseTime = 0;
        switch (idx) {
            case 1:
                responseTime = responseTime1;
                break;
            case 2:
                responseTime = responseTime2;
                break;
            case 3:
                responseTime = responseTime3;
                break;
            case 4:
                responseTime = responseTime4;
                break;
        }
        return responseTime;
    }

    public void setResponseTime(int index, int value) {
        if (index == 1) {
            this.responseTime1 = value;
        } else if (index == 2) {
            this.responseTime2 = value;
        } else if (index == 3) {
            this.responseTime3 = value;
        } else if (index == 4) {
            this.responseTime4 = value;
        }
    }

    /**
     * Covers the main settings only; results, check points, actuator and IMA values are left out.
     */
    @Override
    public String toString() {
        return "Test{" + "SELECTED=" + selected + ", ID=" + ID + ", injector_id=" + injector + ", test_item=" + item
            + ", test_name=" + name + ", frequency=" + frequency + ", cyclesWork = " + cyclesWork + ", cyclesIdle = "
            + cyclesIdle + ", valve = " + valve + ", outlet = " + outlet + ", pressure=" + pressure + ", duration="
            + duration + ", filling=" + filling + ", variation=" + variation + ", test_time=" + time + "}";
    }

    public void setFilling(Double filling) {
        this.filling = filling;
    }

    public void setVariation(Double variation) {
        this.variation = variation;
    }
    /**
     * When set, save goes through SettingsDatabase instead of Database and, for an insert without
     * boschID, uses this as the id.
     */
    private Long newID = null;

    public void setNewID(Long newID) {
        this.newID = newID;
    }
    /**
     * Takes precedence over newID and the sequence when save inserts.
     */
    private Long boschID = null;

    public void setBoschID(Long boschID) {
        this.boschID = boschID;
    }

    /**
     * Inserts when ID is null, else updates the row with this ID; both paths bind the same
     * parameters. Returns true once the statement ran. A SQLException is logged, shown in a modal
     * error dialog with the error code in its title, and gives false; the statement is closed in
     * every case.
     */
    public boolean save() {
        boolean result = false;
        NamedParamStatement ps = null;
        boolean isUpdate = false;
        try {
            if (this.ID == null) {
                ps = new NamedParamStatement(
                        "INSERT INTO tb_test ("
                        + "id, injector_id, test_item, test_name, frequency, valve, idle, outlet, pressure, duration, "
                        + "                     filling, variation, "
                        + "                     actuator_filling, actuator_variation, "
                        + "                     actuator_time, actuator_shift, actuator_pressure, "
                        + "                     ima_check_point, ima_absolute_value_min, ima_check_base, ima_check_value, ima_check_value_min, ima_check_value_max, ima_setting_base, ima_setting_value, ima_setting_value_min, ima_setting_value_max, "
                        + "                    denso_check_point, denso_pulse_time, denso_flow_range, denso_max_correction, "
                        + "                    siemens_check_point, idle_time, back_pressure) "
                        + "                VALUES (:id, :injector_id, :test_item, :test_name, :frequency, :valve, :idle, :outlet, :pressure, :duration, "
                        + "                         :filling, :variation, "
                        + "                         :actuator_filling, :actuator_variation, "
                        + "                         :actuator_time, :actuator_shift, :actuator_pressure, "
                        + "                         :ima_check_point, :ima_absolute_value_min, :ima_check_base, :ima_check_value, :ima_check_value_min, :ima_check_value_max, :ima_setting_base, :ima_setting_value, :ima_setting_value_min, :ima_setting_value_max, "
                        + "                        :denso_check_point, :denso_pulse_time, :denso_flow_range, :denso_max_correction, "
                        + "                        :siemens_check_point, :idle_time, :back_pressure)",
                        newID == null ? Database.getConnection() : SettingsDatabase.
                        getConnection());
                // The id is chosen in this order: boschID, then newID, then the next value of
                // SQ_TEST. It is assigned before the statement runs and cleared again when the
                // insert fails, so a later save inserts again.
                if (this.boschID != null) {
                    this.ID = boschID;
                } else {
                    if (newID == null) {
                        this.ID = Database.nextSequenceValue("SQ_TEST");
                    } else {
                        this.ID = newID;
                    }
                }
            } else {
                isUpdate = true;
                ps = new NamedParamStatement(
                        " UPDATE tb_test"
                        + "    SET injector_id            = :injector_id, "
                        + "        test_item              = :test_item, "
                        + "        test_name              = :test_name, "
                        + "        frequency              = :frequency, "
                        + "        valve                  = :valve, "
                        + "        idle                   = :idle, "
                        + "        idle_time              = :idle_time, "
                        + "        back_pressure          = :back_pressure, "
                        + "        outlet                 = :outlet, "
                        + "        pressure               = :pressure, "
                        + "        duration               = :duration, "
                        + "        filling                = :filling, "
                        + "        variation              = :variation, "
                        + "       actuator_filling       = :actuator_filling, "
                        + "        actuator_variation     = :actuator_variation, "
                        + "        actuator_time          = :actuator_time, "
                        + "        actuator_shift         = :actuator_shift, "
                        + "        actuator_pressure      = :actuator_pressure, "
                        + "        ima_check_point        = :ima_check_point, "
                        + "        ima_absolute_value_min = :ima_absolute_value_min, "
                        + "        ima_check_base         = :ima_check_base, "
                        + "        ima_check_value        = :ima_check_value, "
                        + "        ima_check_value_min    = :ima_check_value_min, "
                        + "        ima_check_value_max    = :ima_check_value_max, "
                        + "        ima_setting_base       = :ima_setting_base, "
                        + "        ima_setting_value      = :ima_setting_value, "
                        + "        ima_setting_value_min  = :ima_setting_value_min, "
                        + "        ima_setting_value_max  = :ima_setting_value_max, "
                        + "        denso_check_point      = :denso_check_point, "
                        + "        denso_pulse_time       = :denso_pulse_time, "
                        + "        denso_flow_range       = :denso_flow_range, "
                        + "        denso_max_correction   = :denso_max_correction, "
                        + "       siemens_check_point    = :siemens_check_point"
                        + "   WHERE id              = :id",
                        newID == null ? Database.getConnection() : SettingsDatabase.
                        getConnection());
            }
            // Zero or blank values of injector, item, name, pressure, duration, filling, variation
            // and actuator filling and variation go in as NULL, while frequency 0 or null is
            // stored as 1000, a null valve as 0 and null idle cycles as 50.
            ps.setObject("id", ID);
            ps.setObject("injector_id", (injector == null || injector == 0L ? null : injector));
            ps.setObject("test_item", (item == null || item == 0 ? null : item));
            ps.setObject("test_name", (name == null || name.trim().isEmpty() ? null : name.
                    trim()));
            ps.setObject("frequency", (frequency == null || frequency == 0 ? 1000 : frequency));
            ps.setObject("valve", (valve == null ? 0 : valve));
            ps.setObject("idle", (cyclesIdle == null ? 50 : cyclesIdle));
            // outlet is unboxed and stored as 1 or 0; a null outlet throws NullPointerException,
            // which is not a SQLException and leaves save after the finally block closes the
            // statement.
            ps.setObject("outlet", (outlet ? 1 : 0));
            ps.setObject("pressure", (pressure == null || pressure == 0 ? null : pressure));
            ps.setObject("duration", (duration == null || duration == 0 ? null : duration));
            // Exactly 0.0 becomes NULL here, and reload later turns a NULL variation back into the
            // filling.
            ps.setObject("filling", (filling == null || filling == 0 ? null : filling));
            ps.setObject("variation", (variation == null || variation == 0 ? null : variation));
            ps.setObject("actuator_filling", (actuatorFilling == null
                    || actuatorFilling == 0 ? null : actuatorFilling));
            ps.setObject("actuator_variation", (actuatorVariation == null
                    || actuatorVariation == 0 ? null : actuatorVariation));
            // IMA, Denso and Siemens values and the primitive times are bound as they are, so 0 is
            // stored as 0.
            ps.setObject("ima_check_point", imaCheckPoint);
            ps.setObject("ima_absolute_value_min", imaAbsoluteValueMin);
            ps.setObject("ima_check_base", imaCheckBase);
            ps.setObject("ima_check_value", imaCheckValue);
            ps.setObject("ima_check_value_min", imaCheckValueMin);
            ps.setObject("ima_check_value_max", imaCheckValueMax);
            ps.setObject("ima_setting_base", imaSettingBase);
            ps.setObject("ima_setting_value", imaSettingValue);
            ps.setObject("ima_setting_value_min", imaSettingValueMin);
            ps.setObject("ima_setting_value_max", imaSettingValueMax);
            ps.setObject("denso_check_point", densoCheckPoint);
            ps.setObject("denso_pulse_time", densoPulseTime);
            ps.setObject("denso_flow_range", densoFlowRange);
            ps.setObject("denso_max_correction", densoMaxCorrection);
            ps.setObject("siemens_check_point", siemensCheckPoint);
            ps.setObject("idle_time", idleTime);
            ps.setObject("back_pressure", backPressure);
            ps.setObject("actuator_time", actuatorTime);
            ps.setObject("actuator_shift", actuatorShift);
            ps.setObject("actuator_pressure", actuatorPressure);
            ps.executeUpdate();
            result = true;
            // Only a successful insert appends the plan to data, after executeUpdate; an update
            // leaves the list as it is.
            if (!isUpdate) {
                data.add(this);
            }
        } catch (SQLException e) {
            // Only a failed insert resets ID, so the next save tries an insert again; a failed
            // update keeps its ID.
            if (!isUpdate) {
                this.ID = null;
            }
            log.error("{}", e);
            JOptionPane.showMessageDialog(
                    null,
                    "Непредвиденная ошибка, обратитесь к разработчику!",
                    e.getErrorCode() + "-Ошибка:",
                    JOptionPane.ERROR_MESSAGE);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException ex) {
                log.error("{}", ex);
                JOptionPane.showMessageDialog(
                        null,
                        "Непредвиденная ошибка, обратитесь к разработчику!",
                        ex.getErrorCode() + "-Ошибка:",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
        return result;
    }

    /**
     * Deletes the row by ID through Database, even for a plan saved through SettingsDatabase, then
     * removes the plan from data. A plan with a null ID is only removed from the list. remove
     * compares by identity, as equals is not overridden here, so the result is true only when this
     * very object was in data.
     */
    public boolean delete() {
        boolean result = false;
        NamedParamStatement ps = null;
        try {
            if (this.ID != null) {
                ps = new NamedParamStatement(
                        " DELETE FROM tb_test "
                        + "      WHERE id = :id",
                        Database.getConnection());
                ps.setObject("id", this.ID);
                ps.executeUpdate();
            }
            // Reached only after a successful DELETE or with a null ID, so a SQLException leaves
            // the plan in data and returns false.
            result = data.remove(this);
        } catch (SQLException e) {
            log.error("{}", e);
            // Error code 23503 selects the dependent-records message; every other code gets the
            // generic one.
            if (e.getErrorCode() == 23503) {
                JOptionPane.showMessageDialog(
                        null,
                        "Существуют зависимые записи!",
                        e.getErrorCode() + "-Ошибка:",
                        JOptionPane.ERROR_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(
                        null,
                        "Непредвиденная ошибка, обратитесь к разработчику!",
                        e.getErrorCode() + "-Ошибка:",
                        JOptionPane.ERROR_MESSAGE);
            }
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException ex) {
                log.error("{}", ex);
                JOptionPane.showMessageDialog(
                        null,
                        "Непредвиденная ошибка, обратитесь к разработчику!",
                        ex.getErrorCode() + "-Ошибка:",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
        return result;
    }

    public boolean isWorking() {
        return working;
    }

    public void setWorking(boolean working) {
        this.working = working;
    }

    public Integer getCyclesWork() {
        return cyclesWork;
    }

    public void setCyclesWork(Integer cyclesWork) {
        this.cyclesWork = cyclesWork;
    }

    public Integer getCyclesIdle() {
        return cyclesIdle;
    }

    public void setCyclesIdle(Integer cyclesIdle) {
        this.cyclesIdle = cyclesIdle;
    }

    public Integer getFrequency() {
        return frequency;
    }

    public void setFrequency(Integer frequency) {
        this.frequency = frequency;
    }

    public Integer getValve() {
        return valve;
    }

    public void setValve(Integer valve) {
        this.valve = valve;
    }

    public Double getImaResult() {
        return imaResult;
    }

    public void setImaResult(Double imaResult) {
        this.imaResult = imaResult;
    }

    public Double getImaError() {
        return imaError;
    }

    public void setImaError(Double imaError) {
        this.imaError = imaError;
    }

    public String getDensoCheckPoint() {
        return densoCheckPoint;
    }

    public void setDensoCheckPoint(String densoCheckPoint) {
        this.densoCheckPoint = densoCheckPoint;
    }

    public int getDensoPulseTime() {
        return densoPulseTime;
    }

    public void setDensoPulseTime(int densoPulseTime) {
        this.densoPulseTime = densoPulseTime;
    }

    public double getDensoFlowRange() {
        return densoFlowRange;
    }

    public void setDensoFlowRange(double densoFlowRange) {
        this.densoFlowRange = densoFlowRange;
    }

    public double getDensoMaxCorrection() {
        return densoMaxCorrection;
    }

    public void setDensoMaxCorrection(double densoMaxCorrection) {
        this.densoMaxCorrection = densoMaxCorrection;
    }

    public String getSiemensCheckPoint() {
        return siemensCheckPoint;
    }

    public void setSiemensCheckPoint(String siemensCheckPoint) {
        this.siemensCheckPoint = siemensCheckPoint;
    }

    public int getScaleProfile() {
        return scaleProfile;
    }

    public void setScaleProfile(int scaleProfile) {
        this.scaleProfile = scaleProfile;
    }
    /**
     * Shared by all plans. reload sets it from the last row read or from a data-file injector,
     * and reloadTarget falls back to it when a link is null.
     */
    private static String injectorName = "";

    /**
     * Reads the shared name, the same for every plan.
     */
    public String getInjectorName() {
        return injectorName;
    }

    public void setInjectorName(String injectorName) {
        TestPlan.injectorName = injectorName;
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable is thrown unchanged, and T
        // is inferred as RuntimeException at the call sites, so no throws clause is needed there.
        // Writing throw rethrow(...) tells the compiler the branch ends.
        throw (T) thrown;
    }
}
