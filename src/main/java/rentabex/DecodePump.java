/*
 * Imports pump definitions, and then their test settings, from two sheets of a legacy spreadsheet
 * into the settings database, replacing every pump with producer 1. main clears the old rows, maps
 * each row of sheet 0 to a pump, and then calls importPumpTests. importPumpTests uses
 * queryPumpType to keep only tests whose pump is now stored with a positive type, so the pump
 * import has to finish first. Both sheets are read by header name: the first row's cell texts
 * become a lookup list, and every later cell is found with indexOf on that list. After the import,
 * the database is shut down twice, with a close and a fresh connection in between.
 */
package rentabex;

import app.db.NamedParamStatement;
import app.db.SettingsDatabase;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

public class DecodePump {
    /**
     * A connection opened when the class loads and shared by both import methods for their commits
     * and for the first shutdown statement.
     */
    private static final Connection connection;

    static {
        connection = SettingsDatabase.getConnection();
    }
    /**
     * SneakyThrows lets checked exceptions from file, spreadsheet and database calls leave main
     * without being declared, and any such exception stops the whole import.
     */
    @SneakyThrows
    public static void main(String[] args) {
        // Tests are deleted before pumps because the subquery finds their pump ids in tb_pump. If
        // the pumps were deleted first, the subquery would match nothing and the old tests would
        // remain.
        connection.createStatement().execute("DELETE FROM tb_test_pump WHERE pump_id IN (SELECT id FROM tb_pump WHERE producer=1) ");
        connection.createStatement().execute("DELETE FROM tb_pump WHERE producer=1");
        // One prepared insert is reused for every pump row; each row sets all seven parameters
        // before it executes.
        NamedParamStatement insertPump = new NamedParamStatement(
                "INSERT INTO tb_pump (id, producer, power, type, rotation, name, description) " +
                        " VALUES (:id, :producer, :power, :type, :rotation, :name, :description)",
                SettingsDatabase.getConnection()
        );
        // The spreadsheet is read from the working directory. Try-with-resources closes the stream
        // even when a row fails.
        try (FileInputStream fileInputStream = new FileInputStream("./eps945-cdw_cp.xls")) {
            HSSFWorkbook wb = new HSSFWorkbook(fileInputStream);
            HSSFSheet sheet = wb.getSheetAt(0);
            Iterator row = sheet.rowIterator();
            // Holds the header names in column order, so that indexOf on a name gives the column
            // index used by getCell.
            List cellStoreVector = new ArrayList<String>();
            while (row.hasNext()) {
                Row hssfRow = (Row) row.next();
                Iterator cells = hssfRow.cellIterator();
                // Only the first row with at least one cell becomes the header; if the first row
                // had no cells, the next row would be taken as the header instead.
                if (cellStoreVector.isEmpty()) {
                    // first row holds the column names
                    while (cells.hasNext()) {
                        Cell hssfCell = (Cell) cells.next();
                        cellStoreVector.add(hssfCell.toString());
                    }
                } else {
                    // Maps the P02_ID cell text to a pump type: "3" gives 1, "4" gives 2, "5"
                    // gives 3 and "18" gives 4. Any other text leaves 0, and a type of 0 causes
                    // the row to be skipped.
                    int pumpType = 0;
                    if (hssfRow.getCell(cellStoreVector.indexOf("P02_ID")).toString().equals("3"))
                        pumpType = 1;
                    else
                    if (hssfRow.getCell(cellStoreVector.indexOf("P02_ID")).toString().equals("4"))
                        pumpType = 2;
                    else
                    if (hssfRow.getCell(cellStoreVector.indexOf("P02_ID")).toString().equals("5"))
                        pumpType = 3;
                    else
                    if (hssfRow.getCell(cellStoreVector.indexOf("P02_ID")).toString().equals("18"))
                        pumpType = 4;
                    // A formula cell of exactly "CR/CPN2" forces type 0, so such a row is skipped
                    // even when its P02_ID mapped to a type.
                    if (hssfRow.getCell(cellStoreVector.indexOf("S01_TYP_FORMEL")).toString().equals("CR/CPN2"))
                        pumpType = 0;

                    if (pumpType > 0) {
                        // S01_ID becomes the pump id that sheet 1 uses to link tests back to this
                        // pump; Integer.valueOf throws if the cell text is not a plain integer.
                        int id = Integer.valueOf(hssfRow.getCell(cellStoreVector.indexOf("S01_ID")).toString());
                        // A V01_ID of "1" gives 12, and any other value gives 24.
                        int power = hssfRow.getCell(cellStoreVector.indexOf("V01_ID")).toString().equals("1") ? 12 : 24;
                        int rotation = Integer.valueOf(hssfRow.getCell(cellStoreVector.indexOf("D01_ID")).toString());
                        String name = hssfRow.getCell(cellStoreVector.indexOf("S01_TYP_TEILE_NR")).toString();
                        // The extra part number is added in brackets unless the cell reads "--";
                        // for example, "X" with extra "Y" becomes "X (Y)".
                        if (!hssfRow.getCell(cellStoreVector.indexOf("S01_TYP_TEILE_NR_EX")).toString().equals("--"))
                            name += " (" +
                                hssfRow.getCell(cellStoreVector.indexOf("S01_TYP_TEILE_NR_EX")).toString()
                                + ")";
                        String description = hssfRow.getCell(cellStoreVector.indexOf("S01_TYP_FORMEL")).toString();

                        insertPump.setInt("id", id);
                        // The producer is always 1, matching the filter in the deletes above, so a
                        // rerun replaces exactly the pumps this import created.
                        insertPump.setInt("producer", 1);
                        insertPump.setInt("type", pumpType);
                        insertPump.setInt("power", power);
                        insertPump.setInt("rotation", rotation);
                        insertPump.setString("name", name);
                        insertPump.setString("description", description);
                        insertPump.executeUpdate();
                        // Commits after each pump, so the pumps written before a failing row
                        // remain stored.
                        connection.commit();
                        System.out.println(name);
                    }
                }
            }
        }

        // Must run after the pump loop, because it keeps a test only when queryPumpType finds that
        // test's pump in tb_pump.
        importPumpTests();

        SettingsDatabase.getConnection().commit();
        // The first shutdown runs on the class field connection; the SettingsDatabase connection
        // is then closed and fetched again so that the second shutdown runs on a connection
        // obtained after that close.
        connection.prepareStatement("SHUTDOWN DEFRAG").execute();
        SettingsDatabase.closeConnection();
        SettingsDatabase.getConnection();
        SettingsDatabase.getConnection().prepareStatement("SHUTDOWN COMPACT").execute();
        SettingsDatabase.closeConnection();
    }

    /**
     * Reads sheet 1, which has one test per row, and inserts each test whose S01_ID belongs to a
     * pump stored with a positive type. Cells holding a negative number are stored as null through
     * nullIfNegative.
     */
    @SneakyThrows
    private static void importPumpTests() {
        NamedParamStatement insertTestPump = new NamedParamStatement(
                "INSERT INTO tb_test_pump (" +
                        "id, pump_id, item, name, description, " +
                        "quant, quant_var, " +
                        "quant_outlet, quant_outlet_var,  " +
                        "temp_inlet, temp_inlet_var,  " +
                        "temp_outlet, temp_outlet_var,  " +
                        "temp_tank, temp_tank_var,  " +
                        "pressure_inlet, pressure_inlet_var,  " +
                        "pressure_outlet, pressure_outlet_var,  " +
                        "pressure, pressure_var,  " +
                        "speed, speed_var,  " +
                        "amperage, frequency, " +
                        "drv,  dmv1, dmv2, angle1, angle2, " +
                        "swap_pressure) " +
                        " VALUES (:id, :pump_id, :item, :name, :description, " +
                            ":quant, :quant_var, " +
                            ":quant_outlet, :quant_outlet_var, " +
                            ":temp_inlet, :temp_inlet_var, " +
                            ":temp_outlet, :temp_outlet_var, " +
                            ":temp_tank, :temp_tank_var, " +
                            ":pressure_inlet, :pressure_inlet_var, " +
                            ":pressure_outlet, :pressure_outlet_var, " +
                            ":pressure, :pressure_var, " +
                            ":speed, :speed_var, " +
                            ":amperage, :frequency, " +
                            ":drv, :dmv1, :dmv2, :angle1, :angle2, " +
                            ":swap_pressure)",
                SettingsDatabase.getConnection()
        );
        try (FileInputStream fileInputStream = new FileInputStream("./eps945-cdw_cp.xls")) {
            HSSFWorkbook wb = new HSSFWorkbook(fileInputStream);
            // Test settings come from the second sheet of the same file, and that sheet has its
            // own header row.
            HSSFSheet sheet = wb.getSheetAt(1);
            Iterator row = sheet.rowIterator();
            List cellStoreVector = new ArrayList<String>();
            while (row.hasNext()) {
                Row hssfRow = (Row) row.next();
                Iterator cells = hssfRow.cellIterator();
                if (cellStoreVector.isEmpty()) {
                    // first row holds the column names
                    while (cells.hasNext()) {
                        Cell hssfCell = (Cell) cells.next();
                        cellStoreVector.add(hssfCell.toString());
                    }
                } else {
                    int pumpId = Integer.valueOf(hssfRow.getCell(cellStoreVector.indexOf("S01_ID")).toString());
                    // Returns 0 when no pump has this id, when the pump's type is 0, or when the
                    // lookup fails. In each of these cases the test is skipped, which drops tests
                    // for rows that the pump import filtered out.
                    int pumpType = queryPumpType(pumpId);
                    if (pumpType > 0) {
                        insertTestPump.setInt("pump_id", pumpId);
                        insertTestPump.setInt("id", Integer.valueOf(hssfRow.getCell(cellStoreVector.indexOf("P01_ID")).toString()));
                        insertTestPump.setInt("item", Integer.valueOf(hssfRow.getCell(cellStoreVector.indexOf("P01_NUMMER")).toString()));

                        String pumpTestItem = hssfRow.getCell(cellStoreVector.indexOf("P01_NAME")).toString();
                        // Stays 0 when P01_NAME is not an integer, because the parse failure is
                        // ignored; a value of 0 means no swap takes place.
                        int testNumber = 0;
                        try {
                            testNumber = Integer.parseInt(pumpTestItem);
                        } catch (Exception ignored) {}
                        String description = null;
                        // The remark cell can be absent, so it is checked for null before toString
                        // is called, and description stays null when the cell is missing.
                        if (hssfRow.getCell(cellStoreVector.indexOf("P01_BEMERKUNG")) != null)
                            description = hssfRow.getCell(cellStoreVector.indexOf("P01_BEMERKUNG")).toString();
                        // numeric test names swap with the remark column
                        if (testNumber > 0 && description != null && !description.isEmpty()) {
                            pumpTestItem = hssfRow.getCell(cellStoreVector.indexOf("P01_BEMERKUNG")).toString();
                            description = hssfRow.getCell(cellStoreVector.indexOf("P01_NAME")).toString();
                        }
                        insertTestPump.setString("name", pumpTestItem);
                        insertTestPump.setString("description", description);

                        // Each value is paired with its tolerance; a negative cell marks "no
                        // value" and is stored as null. A non-numeric cell makes Double.valueOf
                        // throw, which ends the import.
                        Double queryCycQV = nullIfNegative(Double.valueOf(hssfRow.getCell(cellStoreVector.indexOf("P01_Q_SUMME")).toString()));
                        Double queryCycQVar = nullIfNegative(Double.valueOf(hssfRow.getCell(cellStoreVector.indexOf("P01_Q_SUMME_TOL")).toString()));
                        insertTestPump.setDouble("quant", queryCycQV);
                        insertTestPump.setDouble("quant_var", queryCycQVar);

                        Double queryCycQVB = nullIfNegative(Double.valueOf(hssfRow.getCell(cellStoreVector.indexOf("P01_UEBERLAUF")).toString()));
                        Double queryCycQVarB = nullIfNegative(Double.valueOf(hssfRow.getCell(cellStoreVector.indexOf("P01_UEBERLAUF_TOL")).toString()));
                        insertTestPump.setDouble("quant_outlet", queryCycQVB);
                        insertTestPump.setDouble("quant_outlet_var", queryCycQVarB);

                        Double queryCycTemp = nullIfNegative(Double.valueOf(hssfRow.getCell(cellStoreVector.indexOf("P01_TEMP_ZULAUF")).toString()));
                        Double queryCycTempVar = nullIfNegative(Double.valueOf(hssfRow.getCell(cellStoreVector.indexOf("P01_TEMP_ZULAUF_TOL")).toString()));
                        insertTestPump.setDouble("temp_inlet", queryCycTemp);
                        insertTestPump.setDouble("temp_inlet_var", queryCycTempVar);

                        Double queryCycTempA = nullIfNegative(Double.valueOf(hssfRow.getCell(cellStoreVector.indexOf("P01_TEMP_UEBERLAUF")).toString()));
                        Double queryCycTempAVar = nullIfNegative(Double.valueOf(hssfRow.getCell(cellStoreVector.indexOf("P01_TEMP_UEBERLAUF_TOL")).toString()));
                        insertTestPump.setDouble("temp_outlet", queryCycTempA);
                        insertTestPump.setDouble("temp_outlet_var", queryCycTempAVar);

                        Double queryCycTempT = nullIfNegative(Double.valueOf(hssfRow.getCell(cellStoreVector.indexOf("P01_TEMP_TANK")).toString()));
                        Double queryCycTempTVar = nullIfNegative(Double.valueOf(hssfRow.getCell(cellStoreVector.indexOf("P01_TEMP_TANK_TOL")).toString()));
                        insertTestPump.setDouble("temp_tank", queryCycTempT);
                        insertTestPump.setDouble("temp_tank_var", queryCycTempTVar);

                        Double queryCycPI = nullIfNegative(Double.valueOf(hssfRow.getCell(cellStoreVector.indexOf("P01_ZULAUF")).toString()));
                        Double queryCycPIVar = nullIfNegative(Double.valueOf(hssfRow.getCell(cellStoreVector.indexOf("P01_ZULAUF_TOL")).toString()));
                        insertTestPump.setDouble("pressure_inlet", queryCycPI);
                        insertTestPump.setDouble("pressure_inlet_var", queryCycPIVar);

                        Double queryCycPV = nullIfNegative(Double.valueOf(hssfRow.getCell(cellStoreVector.indexOf("P01_DRUCK_UEBERLAUF")).toString()));
                        Double queryCycPVVar = nullIfNegative(Double.valueOf(hssfRow.getCell(cellStoreVector.indexOf("P01_DRUCK_UEBERLAUF_TOL")).toString()));
                        insertTestPump.setDouble("pressure_outlet", queryCycPV);
                        insertTestPump.setDouble("pressure_outlet_var", queryCycPVVar);

                        Double queryCycPR = nullIfNegative(Double.valueOf(hssfRow.getCell(cellStoreVector.indexOf("P01_DRUCK_RAIL")).toString()));
                        Double queryCycPRVar = nullIfNegative(Double.valueOf(hssfRow.getCell(cellStoreVector.indexOf("P01_DRUCK_RAIL_TOL")).toString()));
                        // rail pressure values are scaled by 10
                        if (queryCycPR != null)
                            queryCycPR *= 10;
                        if (queryCycPRVar != null)
                            queryCycPRVar *= 10;
                        insertTestPump.setDouble("pressure", queryCycPR);
                        insertTestPump.setDouble("pressure_var", queryCycPRVar);

                        Double queryCycN = nullIfNegative(Double.valueOf(hssfRow.getCell(cellStoreVector.indexOf("P01_DREHZAHL")).toString()));
                        // speed_var is taken from P01_VERSTELL_DREHZAHL, not from a tolerance
                        // column.
                        Double queryCycNVar = nullIfNegative(Double.valueOf(hssfRow.getCell(cellStoreVector.indexOf("P01_VERSTELL_DREHZAHL")).toString()));
                        insertTestPump.setDouble("speed", queryCycN);
                        insertTestPump.setDouble("speed_var", queryCycNVar);

                        Double queryAmperage = nullIfNegative(Double.valueOf(hssfRow.getCell(cellStoreVector.indexOf("P01_MPROP_CP3_STROM")).toString()));
                        Double queryFreq = nullIfNegative(Double.valueOf(hssfRow.getCell(cellStoreVector.indexOf("P01_MPROP_CP3_FREQUENZ")).toString()));
                        // drv is decided from the CP3 pair alone, before any fallback: it is 0
                        // only when both CP3 current and CP3 frequency are non-negative, and 1
                        // otherwise.
                        if (queryAmperage != null && queryFreq != null)
                            insertTestPump.setInt("drv", 0);
                        else
                            insertTestPump.setInt("drv", 1);
                        // When CP3 current is missing, both current and frequency are taken from
                        // the DMV 2 CP2 columns, and then from the DRV CP1 columns if still
                        // missing. Frequency is replaced only together with current, so if CP3
                        // current is present but its frequency is negative, frequency stays null
                        // here.
                        if (queryAmperage == null) {
                            queryAmperage = nullIfNegative(Double.valueOf(hssfRow.getCell(cellStoreVector.indexOf("P01_DMV_2_CP2_STROM")).toString())); //cp2
                            queryFreq = nullIfNegative(Double.valueOf(hssfRow.getCell(cellStoreVector.indexOf("P01_DMV_2_CP2_FREQUENZ")).toString()));
                        }
                        if (queryAmperage == null) {
                            queryAmperage = nullIfNegative(Double.valueOf(hssfRow.getCell(cellStoreVector.indexOf("P01_DRV_CP1_STROM")).toString())); //cp1
                            queryFreq = nullIfNegative(Double.valueOf(hssfRow.getCell(cellStoreVector.indexOf("P01_DRV_CP1_FREQUENZ")).toString()));
                        }
                        insertTestPump.setDouble("amperage", queryAmperage);

                        Double queryDmv1 = nullIfNegative(Double.valueOf(hssfRow.getCell(cellStoreVector.indexOf("P01_DMV_1_CP2_TASTVER")).toString()));
                        Double queryDmv2 = nullIfNegative(Double.valueOf(hssfRow.getCell(cellStoreVector.indexOf("P01_DMV_2_CP2_TASTVER")).toString()));

                        // If either duty-cycle value is present but no frequency was found,
                        // frequency is taken from the DMV 2 CP2 column. This check is why
                        // frequency is bound below rather than next to amperage.
                        if ((queryDmv1 != null || queryDmv2 != null) && queryFreq == null)
                            queryFreq = nullIfNegative(Double.valueOf(hssfRow.getCell(cellStoreVector.indexOf("P01_DMV_2_CP2_FREQUENZ")).toString()));
                        // Both angles are always stored as null.
                        Double queryAngle1 = null;
                        Double queryAngle2 = null;
                        // Uses the same P01_ZULAUF column as pressure_inlet, so the two fields
                        // hold the same value.
                        Double querySwapPressure = nullIfNegative(Double.valueOf(hssfRow.getCell(cellStoreVector.indexOf("P01_ZULAUF")).toString()));

                        insertTestPump.setDouble("frequency", queryFreq);
                        insertTestPump.setDouble("dmv1", queryDmv1);
                        insertTestPump.setDouble("dmv2", queryDmv2);
                        insertTestPump.setDouble("angle1", queryAngle1);
                        insertTestPump.setDouble("angle2", queryAngle2);
                        insertTestPump.setDouble("swap_pressure", querySwapPressure);

                        insertTestPump.executeUpdate();
                        // Commits after each test, so the tests written before a failing row
                        // remain stored.
                        connection.commit();
                        System.out.println(pumpTestItem);
                    }
                }
            }
        }
    }

    /**
     * Looks up the type of the first tb_pump row with the given id. SQLExceptions are printed and
     * swallowed, so a lookup failure returns 0 instead of stopping the import.
     */
    @SneakyThrows
    private static int queryPumpType(int pumpId) {
        int pumpType = 0;
        try {
            try (NamedParamStatement querySettingsStatement = new NamedParamStatement("SELECT type FROM tb_pump WHERE id = :id")) {
                querySettingsStatement.setInt("id", pumpId);
                try (ResultSet resultSet = querySettingsStatement.executeQuery()) {
                    if (resultSet.next()) {
                        // getInt returns 0 for an SQL NULL type, which the caller treats the same
                        // as a missing pump.
                        pumpType = resultSet.getInt(1);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return pumpType;
    }

    /**
     * Turns a negative cell value into null, so -1.0 becomes null while 0.0 is kept. A null
     * argument would throw a NullPointerException when unboxed, but each caller passes the result
     * of Double.valueOf, which is never null.
     */
    private static Double nullIfNegative(Double value) {
        return value < 0.0 ? null : value;
    }
}
