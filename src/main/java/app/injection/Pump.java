/*
 * Holds pump records for the tb_pump table in one shared observable list. When the class loads,
 * the static block fills data from SettingsDatabase, with local set to false, and then from
 * Database, with local set to true. save() inserts or updates a row through Database and
 * saveAuto() does the same through SettingsDatabase; both append a newly inserted pump to data.
 * delete() removes the row from Database and the pump from data. The test plan is not stored per
 * pump but in the shared PumpTest.data list.
 */
package app.injection;

import app.db.Database;
import app.db.NamedParamStatement;
import app.db.SettingsDatabase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import org.jdesktop.observablecollections.ObservableCollections;
import org.jdesktop.observablecollections.ObservableList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Pump {

    private static final Logger log = LoggerFactory.getLogger(Pump.class);

    /**
     * Shared list of every loaded pump and every newly inserted one; as an ObservableList it
     * notifies registered ObservableListListeners of each add and remove.
     */
    public static ObservableList<Pump> data = ObservableCollections.observableListHelper(new ArrayList<Pump>()).getObservableList();

    /**
     * Producer names; index i here matches row i of pumpType and pumpTypeID.
     */
    public static final String[] pumpProducer = new String[]{"BOSCH", "DELPHI", "DENSO", "SIEMENS"};
    /**
     * Model names per producer, parallel to pumpTypeID: pumpType[1][2] is "DEP3" and
     * pumpTypeID[1][2] is 33, so both tables must keep the same row lengths (4, 6, 5 and 1).
     */
    public static final String[][] pumpType = new String[][]{{"CP1", "CP2", "CP3", "CP4"},
    {"DEP1", "DEP2", "DEP3", "DEP4", "DEP5", "DEP6"},
    {"HP0", "HP1", "HP2", "HP3", "HP4"},
    {"S#"}
    };
    /**
     * Numeric code for the name at the same indices in pumpType; a new model must be added to both
     * arrays at the same position.
     */
    public static final int[][] pumpTypeID = new int[][]{{11, 12, 13, 14},
    {31, 32, 33, 34, 35, 36},
    {51, 52, 53, 54, 55},
    {61}
    };
    private Long ID;
    private String name;
    private String description;
    private Integer producer;
    private Integer type;
    private Integer power;
    private Integer rotation;
    /**
     * True for pumps read from Database and for the no-argument constructor, false for rows read
     * from SettingsDatabase.
     */
    private boolean local;

    static {
        log.info("start load pump data");
        NamedParamStatement settingsStatement = null;
        try {
            settingsStatement = new NamedParamStatement("SELECT * "
                    + "  FROM tb_pump", SettingsDatabase.getConnection());
            ResultSet rs = settingsStatement.executeQuery();
            // The list is cleared only here, before the first query, so the second loop appends
            // the Database rows after the SettingsDatabase rows and the same id may appear twice
            // with different local flags.
            data.clear();
            while (rs.next()) {
                // JDBC getInt returns 0 for a NULL column, so a missing producer, type, power or
                // rotation loads as 0, not null.
                data.add(new Pump(rs.getLong("id"),
                        false,
                        rs.getInt("producer"),
                        rs.getInt("type"),
                        rs.getInt("power"),
                        rs.getInt("rotation"),
                        rs.getString("name"),
                        rs.getString("description")));
            }
        } catch (SQLException ex) {
            // A failed settings query is only logged; the Database query below still runs, and
            // data keeps whatever rows were read.
            log.error("{}", ex);
        } finally {
            close(settingsStatement);
        }
        NamedParamStatement localStatement = null;
        try {
            localStatement = new NamedParamStatement("SELECT * "
                    + "  FROM tb_pump", Database.getConnection());
            ResultSet rs = localStatement.executeQuery();
            while (rs.next()) {
                data.add(new Pump(rs.getLong("id"),
                        true,
                        rs.getInt("producer"),
                        rs.getInt("type"),
                        rs.getInt("power"),
                        rs.getInt("rotation"),
                        rs.getString("name"),
                        rs.getString("description")));
            }
        } catch (SQLException ex) {
            log.error("{}", ex);
        } finally {
            close(localStatement);
        }
        log.info("finish load pump data");
    }

    public Pump() {
        // A new pump has no ID, so its first save() inserts; local is true and every other field
        // is null.
        this(null, true, null, null, null, null, null, null);
    }

    public Pump(Long ID, boolean local, Integer producer, Integer type, Integer power, Integer rotation, String name, String description) {
        this.ID = ID;
        this.producer = producer;
        this.power = power;
        this.rotation = rotation;
        this.type = type;
        this.name = name;
        this.description = description;
        this.local = local;
    }

    public Pump(Long ID, boolean local, Integer producer, Integer type, Integer power, Integer rotation, String name, String description, ArrayList<PumpTest> testPlan) {
        this(ID, local, producer, type, power, rotation, name, description);
        // Replaces the contents of the shared PumpTest.data, so building a pump this way changes
        // the test plan seen through every Pump.
        setTestPlan(testPlan);
    }

    public Long getID() {
        return ID;
    }

    public void setID(Long ID) {
        this.ID = ID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getProducer() {
        return producer;
    }

    public void setProducer(Integer producer) {
        this.producer = producer;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getPower() {
        return power;
    }

    public void setPower(Integer power) {
        this.power = power;
    }

    public Integer getRotation() {
        return rotation;
    }

    public void setRotation(Integer rotation) {
        this.rotation = rotation;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public List<PumpTest> getTestPlan() {
        // Returns the shared PumpTest.data list itself, and the same list for any pump.
        return PumpTest.data;
    }

    public final void setTestPlan(ArrayList<PumpTest> testPlan) {
        // Clearing first keeps tests from the previous plan from lingering; a null testPlan throws
        // after the clear and leaves the list empty.
        PumpTest.data.clear();
        for (PumpTest test : testPlan) {
            PumpTest.data.add(test);
        }
    }

    @Override
    public String toString() {
        return "Injector{" + ", ID=" + ID + ", producer=" + producer + ", power=" + power + ", type=" + type + ", name=" + name + ", description=" + description + '}';
    }

    /**
     * Same as save(), except the new ID comes from SettingsDatabase and both statements are built
     * with false, so they run on SettingsDatabase. local is left unchanged.
     */
    public boolean saveAuto() {
        boolean result = false;
        NamedParamStatement preparedStatement = null;
        boolean update = true;
        try {
            // A null ID selects INSERT and any other ID selects UPDATE. An UPDATE that matches no
            // row still counts as success, because the update count is not checked.
            if (ID == null) {
                update = false;
                preparedStatement = new NamedParamStatement("INSERT INTO tb_pump (id, producer, type, power, rotation, name, description) "
                        + "                VALUES (:id, :producer, :type, :power, :rotation, :name, :description)", false);
                // The ID is set before executeUpdate. If the insert fails, the ID is cleared again
                // so the next call inserts.
                ID = SettingsDatabase.nextSequenceValue("SQ_PUMP");
            } else {
                preparedStatement = new NamedParamStatement(" UPDATE tb_pump "
                        + "   SET producer    = :producer, "
                        + "        type        = :type, "
                        + "        power       = :power, "
                        + "        rotation    = :rotation, "
                        + "        name        = :name, "
                        + "        description = :description "
                        + " WHERE id          = :id", false);
            }
            preparedStatement.setLong("id", ID);
            // A null producer, type or rotation is stored as 0. Name and description are trimmed
            // and a blank value is stored as NULL: "  CP3 " becomes "CP3" and "   " becomes NULL.
            preparedStatement.setInt("producer", producer == null ? 0 : producer);
            preparedStatement.setInt("type", type == null ? 0 : type);
            preparedStatement.setInt("power", power);
            preparedStatement.setInt("rotation", rotation == null ? 0 : rotation);
            preparedStatement.setString("name", name == null || name.trim().isEmpty() ? null : name.trim());
            preparedStatement.setString("description", description == null || description.trim().isEmpty() ? null : description.trim());
            preparedStatement.executeUpdate();
            // Only an insert appends to data; an update leaves the list unchanged.
            if (!update) {
                data.add(this);
            }
            // result becomes true only after executeUpdate returns without SQLException; on
            // failure a dialog is shown and false is returned.
            result = true;
        } catch (SQLException ex) {
            if (!update) {
                ID = null;
            }
            log.error("{}", ex);
            JOptionPane.showMessageDialog(null,
                    "Непредвиденная ошибка, обратитесь к разработчику!",
                    ex.getErrorCode() + "-Ошибка:",
                    JOptionPane.OK_OPTION);
        } finally {
            close(preparedStatement);
        }
        return result;
    }

    /**
     * Works like saveAuto(), but the new ID comes from Database's SQ_PUMP sequence and both
     * statements are built with true.
     */
    public boolean save() {
        boolean result = false;
        NamedParamStatement preparedStatement = null;
        boolean update = true;
        try {
            if (ID == null) {
                update = false;
                preparedStatement = new NamedParamStatement("INSERT INTO tb_pump (id, producer, type, power, rotation, name, description) "
                        + "                VALUES (:id, :producer, :type, :power, :rotation, :name, :description)", true);
                ID = Database.nextSequenceValue("SQ_PUMP");
            } else {
                preparedStatement = new NamedParamStatement(" UPDATE tb_pump "
                        + "   SET producer    = :producer, "
                        + "        type        = :type, "
                        + "        power       = :power, "
                        + "        rotation    = :rotation, "
                        + "        name        = :name, "
                        + "        description = :description "
                        + " WHERE id          = :id", true);
            }
            preparedStatement.setLong("id", ID);
            preparedStatement.setInt("producer", producer == null ? 0 : producer);
            preparedStatement.setInt("type", type == null ? 0 : type);
            preparedStatement.setInt("power", power);
            preparedStatement.setInt("rotation", rotation == null ? 0 : rotation);
            preparedStatement.setString("name", name == null || name.trim().isEmpty() ? null : name.trim());
            preparedStatement.setString("description", description == null || description.trim().isEmpty() ? null : description.trim());
            preparedStatement.executeUpdate();
            if (!update) {
                data.add(this);
            }
            result = true;
        } catch (SQLException ex) {
            if (!update) {
                // The sequence value drawn above is dropped, so a retry draws a new one.
                ID = null;
            }
            log.error("{}", ex);
            JOptionPane.showMessageDialog(null,
                    "Непредвиденная ошибка, обратитесь к разработчику!",
                    ex.getErrorCode() + "-Ошибка:",
                    JOptionPane.OK_OPTION);
        } finally {
            close(preparedStatement);
        }
        return result;
    }

    public boolean delete() {
        boolean result = false;
        NamedParamStatement preparedStatement = null;
        try {
            // With a null ID no SQL runs, yet the pump is still removed from data and true is
            // returned, so an unsaved pump can be discarded this way.
            if (ID != null) {
                preparedStatement = new NamedParamStatement(" DELETE FROM tb_pump "
                        + "      WHERE id = :id", Database.getConnection());
                preparedStatement.setLong("id", ID);
                preparedStatement.executeUpdate();
            }
            result = true;
            // Reached only when the DELETE succeeded or was skipped, so a pump whose row could not
            // be removed stays in data.
            data.remove(this);
        } catch (SQLException ex) {
            // Error code 23503 gets its own dialog and logs only the localized message; any other
            // code logs the full exception.
            if (ex.getErrorCode() == 23503) {
                log.error("{}", ex.getLocalizedMessage());
                JOptionPane.showMessageDialog(null,
                        "Существуют зависимые записи!",
                        ex.getErrorCode() + "-Ошибка:",
                        JOptionPane.OK_OPTION);
            } else {
                log.error("", ex);
                JOptionPane.showMessageDialog(null,
                        "Непредвиденная ошибка, обратитесь к разработчику!",
                        ex.getErrorCode() + "-Ошибка:",
                        JOptionPane.OK_OPTION);
            }
        } finally {
            // A close failure also shows the dialog but does not change result, so a completed
            // delete still returns true.
            try {
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
            } catch (SQLException ex) {
                log.error("", ex);
                JOptionPane.showMessageDialog(null,
                        "Непредвиденная ошибка, обратитесь к разработчику!",
                        ex.getErrorCode() + "-Ошибка:",
                        JOptionPane.OK_OPTION);
            }
        }
        return result;
    }

    /**
     * Errors on close are only logged, so the static loading and the save methods never fail at
     * this step.
     */
    private static void close(NamedParamStatement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException ex) {
                log.error("{}", ex);
            }
        }
    }

}
