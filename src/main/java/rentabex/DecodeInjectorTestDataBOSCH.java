/*
 * Rebuilds the injector and test tables for injectors of type 1 from spreadsheet workbooks, then
 * tidies the result in the database. main clears the old type-1 rows and restarts sequences, then
 * creates one Injector per matching row of the first sheet. It then calls importTestPlans,
 * resetCriTables and importCriData in that order: test plans need the injectors found through
 * findInjector, and importCriData asks hasCriData about rows resetCriTables has just inserted.
 * Afterwards main deletes some injectors, removes duplicate tests, renumbers test items per
 * injector, fills default valve, frequency, idle and outlet values, and shuts the database down
 * twice. Every sheet is read the same way: the first row's cell texts become the column list, and
 * later cells are found by column name.
 */
package rentabex;

import app.db.NamedParamStatement;
import app.db.SettingsDatabase;
import app.injection.Injector;
import app.injection.OpenType;
import app.injection.TestPlan;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import lombok.SneakyThrows;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Holds only static members; the whole import runs from main and shares the connection field and
 * the findInjector cache between the steps.
 */
public class DecodeInjectorTestDataBOSCH {

    /**
     * Obtained once when the class loads and used by every step except hasCriData, which builds
     * its statement without it; each stage ends with an explicit commit on it.
     */
    private static final Connection connection = SettingsDatabase.getConnection();

    @SneakyThrows
    public static void main(String[] args) {

        // Both cri tables are emptied first because their rows belong to the tests and injectors
        // rebuilt below; resetCriTables empties them again before refilling.
        connection.createStatement().execute("DELETE FROM  tb_test_cri");
        connection.commit();

        connection.createStatement().execute("DELETE FROM tb_injector_cri");
        connection.commit();

        // Restarts the injector and test sequences at 1; each statement first stores the value in
        // a session variable and then uses that variable in the sequence command.
        connection.prepareStatement("set @lastid select 1; alter sequence sq_injector restart with @lastid;").execute();
        connection.commit();

        connection.prepareStatement("set @lastid select 1; alter sequence sq_test restart with @lastid;").execute();
        connection.commit();

        // Tests of type-1 injectors are deleted before the injectors themselves so no test row is
        // left pointing at a removed injector; rows of other injector types stay untouched.
        connection.createStatement().execute("DELETE FROM  tb_test WHERE injector_id IN (SELECT id FROM tb_injector WHERE injector_type = 1)");
        connection.commit();

        connection.createStatement().execute("DELETE FROM tb_injector WHERE injector_type = 1");
        connection.commit();

        System.gc();

        //set of the injectors ------------------------------------------------------------------------------------
        try (FileInputStream inputStream = new FileInputStream("./eps945-cdw_cp-0.xls")) {

            Workbook workbook = WorkbookFactory.create(inputStream);

            // The injector rows are on the first sheet; importTestPlans reads the second sheet of
            // the same file.
            Sheet sheet = workbook.getSheetAt(0);   // First sheet

            Iterator<Row> rowIterator = sheet.rowIterator();

            // Filled from the first row; an entry's position is the cell index used by every
            // getCell lookup, so a blank header cell, which cellIterator skips, would shift all
            // later names onto the wrong columns.
            ArrayList<String> columns = new ArrayList<>();

            while (rowIterator.hasNext()) {

                Row row = rowIterator.next();

                Iterator<Cell> cellIterator = row.cellIterator();   //  Fetch a cell-iterator


                // The first row with cells becomes the header; if the first row has none, the list
                // stays empty and the next row is taken as the header instead.
                if (columns.isEmpty()) {

                    while(cellIterator.hasNext())
                    {
                        columns.add(cellIterator.next().toString());
                    }

                } else {

                    // Set only after the open type is found below; before that, the P02_ID filter
                    // lets through only rows whose cell text is exactly 6.
                    String boschPartNo = "";

                    //data
                    if (!row.getCell(columns.indexOf("P02_ID")).toString().equals("6"))
                        continue;

                    // Both stay null unless the step cell has usable text; a null step also keeps
                    // imaFormula null.
                    Double imaStep          = null;
                    String imaStepTxt       = null;

                    String openType = row.getCell(columns.indexOf("S01_TYP_FORMEL")).toString().trim();

                    // A missing cell leaves the text null, so the parse below is skipped and the
                    // step stays null.
                    imaStepTxt = row.getCell(columns.indexOf("S01_CRI_IMA_SCHRITTWEITE"))==null?null:row.getCell(columns.indexOf("S01_CRI_IMA_SCHRITTWEITE")).toString();

                    // Every dash is removed before parsing, so a cell holding only dashes, such as
                    // "--", ends up empty and leaves the step null, while "0.5" parses to 0.5.
                    if(imaStepTxt != null && !imaStepTxt.isEmpty())
                    {
                        imaStepTxt = imaStepTxt.trim().replace("-","");

                        if(!imaStepTxt.isEmpty())
                            imaStep    = Double.parseDouble(imaStepTxt);
                    }

                    // Remains null for injectors without an IMA step, even when the formula cell
                    // has a value.
                    Integer imaFormula  = null;

                    //the formula is only read when a step is given
                    if(imaStep != null)
                    {
                        // Removes the text -9999 first and then any remaining dashes, so a cell
                        // reading -9999 becomes empty and leaves the formula null; any other text
                        // must parse as a whole integer.
                        String imaFormulaTxt = row.getCell(columns.indexOf("S01_CRI_IMA_FORMEL")).toString().trim().replace("-9999","").replaceAll("-","");

                        if(imaFormulaTxt != null && !imaFormulaTxt.isEmpty())
                            imaFormula = Integer.parseInt(imaFormulaTxt);
                    }

                    // Only the first suffix found in this order is cut, and only when it does not
                    // start the name (index above 0); for example "ABC - FD" becomes "ABC". "-OHW"
                    // is tried before "OHW" so the dash is cut along with it.
                    if (openType.indexOf("- FD") > 0)
                        openType = openType.substring(0, openType.indexOf("- FD")).trim();
                    else if (openType.indexOf("- (x-y-z)") > 0)
                        openType = openType.substring(0, openType.indexOf("- (x-y-z)")).trim();
                    else if (openType.indexOf("- (-)") > 0)
                        openType = openType.substring(0, openType.indexOf("- (-)")).trim();
                    else if (openType.indexOf("-OHW") > 0)
                        openType = openType.substring(0, openType.indexOf("-OHW")).trim();
                    else if (openType.indexOf("OHW") > 0)
                        openType = openType.substring(0, openType.indexOf("OHW")).trim();
                    else if (openType.indexOf("(3-20BL)") > 0)
                        openType = openType.substring(0, openType.indexOf("(3-20BL)")).trim();
                    else if (openType.indexOf("@EPS8xx") > 0)
                        openType = openType.substring(0, openType.indexOf("@EPS8xx")).trim();

                    // Applied after suffix stripping, so these rows need a catalog entry named
                    // CRI3-20 to be imported.
                    if (openType.equals("Restricted Test Sequence"))
                        openType = "CRI3-20";

                    // Stays null when no catalog entry matches, which sends the row to the error
                    // branch below.
                    OpenType openTypeObj = null;

                    // Exact, case-sensitive comparison on the catalog name; the first matching
                    // entry wins.
                    for (OpenType openTypeInfo : OpenType.catalog) {
                        if (openTypeInfo.openTypeName.equals(openType)) {
                            openTypeObj = openTypeInfo;
                            break;
                        }
                    }

                    // Rows with an unknown open type are reported on stderr and no injector is
                    // created for them here.
                    if (openTypeObj == null) {
                        System.err.println("error " + openType);
                        continue;
                    } else {
                        // The name is the S01_TYP_TEILE_NR text, with the S01_TYP_TEILE_NR_EX text
                        // added in brackets unless that cell reads "--"; part "A1" with extension
                        // "90" gives "A1 (90)", the form main deletes later when no IMA step was
                        // found.
                        boschPartNo = row.getCell(columns.indexOf("S01_TYP_TEILE_NR")).toString() ;
                        if(!row.getCell(columns.indexOf("S01_TYP_TEILE_NR_EX")).toString().equals("--"))
                            boschPartNo += " (" + row.getCell(columns.indexOf("S01_TYP_TEILE_NR_EX")).toString() + ")";
                        System.out.println(row.getRowNum() + " " + boschPartNo);
                    }

                    // A new Injector per accepted row; nothing is written until save at the end of
                    // the row.
                    Injector injector = new Injector();

                    // The sheet's S01_ID becomes the injector id, which importTestPlans later
                    // matches against the S01_ID column of the test sheet.
                    injector.setNewID(Long.valueOf(row.getCell(columns.indexOf("S01_ID")).toString()));

                    injector.setName(boschPartNo);  //parti numarasi
                    injector.setOpenTypeID(openTypeObj.openTypeId);
                    injector.setOpenType(openTypeObj.openTypeName);

                    // The piezo flag is derived from the catalog power: 1 only when injectorPower
                    // is 1, otherwise 0; main reads it later as is_piezo to decide valve defaults.
                    injector.setPower(openTypeObj.injectorPower);
                    injector.setPiezo(openTypeObj.injectorPower==1?1:0);
                    // Type 1 marks the rows this program owns: the tb_injector and tb_test deletes
                    // in main and importTestPlans are limited to injector_type = 1.
                    injector.setInjectorType(1);
                    injector.setImaStep(imaStep);
                    injector.setImaFormula(imaFormula);

                    //any u-char value other than -9999 makes this an isa injector
                    boolean isaValid = false;

                    // Stops at the first such cell; if all 16 cells read exactly -9999 the
                    // injector gets no ISA string at all.
                    for(int idx = 0; idx < 16; idx++)
                    {
                        String criIsaClass = row.getCell(columns.indexOf("S01_CRI_ISA_U_CHAR_"   + idx)).toString();

                        if(!criIsaClass.equals("-9999"))
                        {
                            isaValid = true;
                            break;
                        }

                    }

                    if(isaValid)
                    {
                        // Four parallel lists, each with one entry per ISA index 0 to 15 joined by
                        // ";".
                        String criIsaItemClasses    = "";
                        String criIsaItemCodes      = "";
                        String criIsaItemResults    = "";
                        String criIsaItemLevels     = "";

                        // Each index reads its four cells by a name built from a fixed prefix plus
                        // the index, so all 64 columns must exist in the header.
                        for(int idx = 0; idx < 16; idx++)
                        {
                            //a value containing '-' is written as a single '-'
                            String criIsaClass = row.getCell(columns.indexOf("S01_CRI_ISA_KLASSE_"       + idx)).toString().trim();

                            if(criIsaClass.contains("-"))
                                criIsaClass = "-";

                            // The separator goes before every entry except index 0, so each list
                            // has 16 entries and 15 semicolons; classes "1", "-9999" and "2" at
                            // indexes 0 to 2 start the list as "1;-;2".
                            criIsaItemClasses += (idx==0?"":";") +  criIsaClass;

                            String criIsaResult = row.getCell(columns.indexOf("S01_CRI_ISA_U_CHAR_"      + idx)).toString().trim();

                            if(criIsaResult.contains("-"))
                                criIsaResult = "-";

                            criIsaItemResults += (idx==0?"":";") +  criIsaResult;

                            String criIsaCode = row.getCell(columns.indexOf("S01_CRI_ISA_CODE_"         + idx)).toString().trim();

                            if(criIsaCode.contains("-"))
                                criIsaCode = "-";

                            criIsaItemCodes += (idx==0?"":";") +  criIsaCode;

                            String criIsaInjectorLevel = row.getCell(columns.indexOf("S01_CRI_ISA_U_NIVEAU_"    + idx)).toString().trim();

                            if(criIsaInjectorLevel.contains("-"))
                                criIsaInjectorLevel = "-";

                            criIsaItemLevels += (idx==0?"":";") +  criIsaInjectorLevel;
                        }

                        // Stored as classes, U_CHAR results, codes and levels in that order,
                        // separated by "+"; the printout below lists codes before results.
                        injector.setIsa(criIsaItemClasses + "+" + criIsaItemResults + "+" + criIsaItemCodes + "+" + criIsaItemLevels);

                        System.out.println("======================================================");
                        // Console output only; the stored value is the combined string set above.
                        System.out.println(criIsaItemClasses);
                        System.out.println(criIsaItemCodes);
                        System.out.println(criIsaItemResults);
                        System.out.println(criIsaItemLevels);

                    }

                    // Reached only by rows that passed every filter; any row left by continue
                    // above is never saved.
                    injector.save();
                }
            }

        }


        //import test data ----------------------------------------------------------------------------------------
        importTestPlans();

        //reset the cri tables and reload the injector cri classes
        resetCriTables();

        //import cri data
        importCriData();

        // Runs after the three imports, which must stay in their order: injectors whose name ends
        // in " (90)" and that have no IMA step are deleted together with their tests, tests first;
        // a failure is printed and main carries on.
        try {
            connection.createStatement().execute("DELETE FROM TB_TEST WHERE injector_id in(select id from tb_injector where injector_type = 1 and injector_name like '% (90)' and ima_step is null)");
            connection.createStatement().execute("DELETE from tb_injector where injector_type = 1 and injector_name like '% (90)' and ima_step is null");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Commits the deletes before deduplication so they persist even if a later block fails.
        SettingsDatabase.getConnection().commit();

        //remove duplicate tests --------------------------------------------------------------------------------------
        try {
            // Groups tests by injector, name, pressure, duration, filling and variation; DL tests,
            // tests with a tb_test_cri row and tests with an IMA check point are never grouped, so
            // this block never removes them.
            ResultSet rs = connection.createStatement().executeQuery(""  +
                    "SELECT injector_id, test_name, pressure, duration, filling, variation, count(*) cnt, MIN(id) AS test_id\n" +
                    "  FROM tb_test x\n" +
                    " WHERE test_name <> 'DL'\n" +
                    "     AND NOT EXISTS(SELECT 1 FROM tb_test_cri WHERE test_id = x.id)\n" +
                    "     AND ima_check_point is null\n" +
                    " GROUP BY injector_id, test_name, pressure, duration, filling, variation\n" +
                    "HAVING COUNT(*) > 1");

            // Deletes only the lowest id of each duplicate group, so one pass removes one row per
            // group: a group of three identical tests keeps two.
            NamedParamStatement ns = new NamedParamStatement("DELETE FROM tb_test WHERE id = :test_id", connection);

            while (rs.next()) {
                ns.setLong("test_id", Long.valueOf(rs.getLong("test_id")));

                System.out.println("delete " + ns.executeUpdate());
            }

            rs.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        //recreate test item sequence  ----------------------------------------------------------------------------------------
        SettingsDatabase.getConnection().commit();

        try {
            // Each test gets a rank from the first matching name pattern in the CASE, then ties
            // break by name and pressure; a name such as "TEST" contains ST and so sorts first.
            ResultSet rs = connection.createStatement().executeQuery("select * \n" +
                    "  from tb_test\n" +
                    "order by injector_id,\n" +
                    "         case \n" +
                    "              when test_name like '%ST%' then -1 \n" +
                    "              when test_name like '%BP%' then 0 \n" +
                    "              when test_name like '%LT%' then 1 \n" +
                    "              when test_name like '%DL%' then 2 \n" +
                    "              when test_name like '%VL%' or test_name like '%TP%' then 3 \n" +
                    "              when test_name like '%EM%' then 4 \n" +
                    "              when test_name like '%TL%' then 5 \n" +
                    "              when test_name like '%LL%' then 6\n" +
                    "              when test_name like '%VE%' then 10 \n" +
                    "         else 100 end,\n" +
                    "         test_name, " +
                    "        pressure \n");


            // Reused for every row; only the two parameters change per test.
            NamedParamStatement ns = new NamedParamStatement("UPDATE tb_test " +
                    "      SET test_item = :test_item WHERE id = :id", connection);

            // cnt restarts whenever injector_id changes, which relies on the query ordering by
            // injector first; an injector with ST, LT and "VL 1" tests gets test_item 1, 2 and 3.
            long injectorId = 0;
            int cnt = 0;
            while (rs.next()) {
                if (injectorId != rs.getLong("injector_id")) {
                    injectorId = rs.getLong("injector_id");
                    cnt = 0;
                }

                cnt++;

                // Covers every test of every injector type, not only the ones imported here.
                long id = rs.getLong("ID");

                ns.setInt("test_item", Integer.valueOf(cnt));
                ns.setLong("id", Long.valueOf(id));
                System.out.println(ns.executeUpdate());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // fill in valve, frequency, idle and outlet defaults
        SettingsDatabase.getConnection().commit();

        // Each test is joined to its injector so the valve default can depend on injector type and
        // piezo flag; every update below is committed on its own.
        try (ResultSet rs = connection.createStatement().executeQuery(" SELECT i.injector_type, i.is_piezo, t.*" +
                "    FROM tb_test t JOIN tb_injector i on t.injector_id = i.id")) {
            int recno = 0;
            while (rs.next()) {
                recno++;
                System.out.println(recno);

                // Piezo injectors of type 1 keep the valve value set by importTestPlans; all other
                // tests get valve 1 when their injector type is 2 and 0 otherwise.
                if (rs.getInt("injector_type") != 1 || rs.getInt("is_piezo") != 1) {

                    if (rs.getInt("injector_type") == 2) {
                        connection.createStatement().executeUpdate("update tb_test set valve = 1 where id = " + rs.getLong("id"));
                        connection.commit();
                    } else {
                        connection.createStatement().executeUpdate("update tb_test set valve = 0 where id = " + rs.getLong("id"));
                        connection.commit();
                    }
                }

                // A frequency of 0 becomes 1000, the same value importTestPlans uses for drive
                // times outside 100 to 2000; nonzero values are kept.
                if (rs.getInt("frequency") == 0) {
                    connection.createStatement().executeUpdate("update tb_test set frequency = 1000 where id = " + rs.getLong("id"));
                    connection.commit();
                }

                // An idle value of 0 becomes 50; any other value, such as accumulated conditioning
                // time, is kept.
                if (rs.getInt("idle") == 0) {
                    connection.createStatement().executeUpdate("update tb_test set idle = 50 where id = " + rs.getLong("id"));
                    connection.commit();
                }

                // Outlet is recomputed for every test from its name alone: 1 when the trimmed,
                // upper-cased name contains LT or DL, else 0, replacing what importTestPlans
                // stored.
                if (rs.getString("test_name").trim().toUpperCase().contains("LT") ||
                    rs.getString("test_name").trim().toUpperCase().contains("DL")) {
                    System.out.println("+ outlet " + connection.createStatement().executeUpdate("update tb_test set outlet = 1 where id = " + rs.getLong("id")));
                    connection.commit();
                } else {
                    System.out.println("- outlet " + connection.createStatement().executeUpdate("update tb_test set outlet = 0 where id = " + rs.getLong("id")));
                    connection.commit();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The first shutdown statement ends the database session, so the connection is closed and
        // requested again before the second shutdown statement runs; the JVM then exits with
        // status 0.
        connection.prepareStatement("SHUTDOWN DEFRAG").execute();

        SettingsDatabase.closeConnection();

        SettingsDatabase.getConnection();
        SettingsDatabase.getConnection().prepareStatement("SHUTDOWN COMPACT").execute();
        SettingsDatabase.closeConnection();

        System.exit(0);
    }
    /**
     * Reads the second sheet of the workbook main used and saves one or two TestPlan rows for each
     * measurement row of a known injector. Conditioning, warm-up and similar rows are not saved;
     * conditioning and stabilizing times are summed and given as idle time to the next plan that
     * is saved. Existing type-1 tests are deleted first, with no commit in this method.
     */
    private static void importTestPlans() throws IOException, SQLException {

        connection.createStatement().execute("DELETE FROM tb_test WHERE injector_id IN (SELECT id FROM tb_injector WHERE injector_type = 1)");

        Workbook workbook;
        // The stream is closed right after the workbook is built; the sheet is then read from the
        // in-memory workbook.
        try (FileInputStream inputStream = new FileInputStream("./eps945-cdw_cp-0.xls")) {
            workbook = WorkbookFactory.create(inputStream);
        }

        // Each row of this sheet is one measurement step of an injector named by S01_ID.
        Sheet sheet = workbook.getSheetAt(1);   // Second sheet

        Iterator<Row> rowIterator = sheet.rowIterator();

        ArrayList<String> columns = new ArrayList<>();

        int i = 0;
        int recno = 0;

        // Cleared only when a plan is saved, so time from skipped rows and from rows whose plan
        // fails the save condition flows into the next saved plan; conditioning rows of 30 and 60
        // followed by a saved test give it an idle time of 90.
        int totalIdleTime = 0;

        while (rowIterator.hasNext()) {

            recno++;

            // Progress output only; recno, which also counts the header row, is the number used in
            // the error messages.
            System.out.println(i++);

            System.currentTimeMillis();

            Row row = rowIterator.next();

            Iterator<Cell> cellIterator = row.cellIterator();   //  Fetch a cell-iterator

            if (columns.isEmpty()) {

                while(cellIterator.hasNext())
                {
                    columns.add(cellIterator.next().toString());
                }
            } else {

                if(row.getCell(columns.indexOf("S01_ID")).toString().equals("1000010512"))
                    System.out.println("LAST INJECTOR ----");
                //data

                if(row.getCell(columns.indexOf("S01_ID")).toString().isEmpty())
                {
                    // Rows with an empty or non-numeric S01_ID are reported with recno and skipped
                    // without stopping the import.
                    System.out.println("EMPTY S01_ID RECNO: " + recno);
                    continue;
                }

                try {
                    Long.valueOf(row.getCell(columns.indexOf("S01_ID")).toString());
                } catch(Exception ex) {
                    System.err.println("ERROR RECNO: " + recno);
                    ex.printStackTrace();
                    continue;
                }

                // Rows of the same injector that follow each other are answered from
                // findInjector's cache; an unknown id returns null and the row is skipped before
                // any idle time is counted.
                Injector injector = findInjector(Long.valueOf(row.getCell(columns.indexOf("S01_ID")).toString()));

                if (injector == null)
                    continue;

                // Conditioning is recognized in either P01_NAME or P01_BEMERKUNG; only a positive
                // P01_MESSZEIT is added, and the filter below then skips the row.
                if(((row.getCell(columns.indexOf("P01_NAME")) != null && row.getCell(columns.indexOf("P01_NAME")).toString().contains("Conditioning")) ||
                        (row.getCell(columns.indexOf("P01_BEMERKUNG")) != null && row.getCell(columns.indexOf("P01_BEMERKUNG")).toString().contains("Conditioning"))) &&
                        Integer.valueOf(row.getCell(columns.indexOf("P01_MESSZEIT")).toString()) > 0)
                {
                    totalIdleTime+=Integer.valueOf(row.getCell(columns.indexOf("P01_MESSZEIT")).toString());
                }

                // Stabilizing rows add their positive time too; this check reads only P01_NAME.
                if(row.getCell(columns.indexOf("P01_NAME")) != null && row.getCell(columns.indexOf("P01_NAME")).toString().contains("Stabilizing"))
                {
                    if(Integer.valueOf(row.getCell(columns.indexOf("P01_MESSZEIT")).toString()) > 0)
                        totalIdleTime+=Integer.valueOf(row.getCell(columns.indexOf("P01_MESSZEIT")).toString());
                }

                String p01_name = null;

                // Without a P01_NAME cell the name comes from P01_BEMERKUNG with "Measure point"
                // removed, so "Measure point VL 1" gives "VL 1".
                if (row.getCell(columns.indexOf("P01_NAME")) == null)
                    p01_name = row.getCell(columns.indexOf("P01_BEMERKUNG")).toString().replaceAll("Measure point", "").trim();
                else
                    p01_name = row.getCell(columns.indexOf("P01_NAME")).toString() ;

                //skip conditioning, warm-up and other preparation steps
                if (p01_name.equals("Conditioning") ||
                        p01_name.equals("Conditioning") ||
                        p01_name.contains("Warm") ||
                        p01_name.equals("ISA detection") ||
                        p01_name.equals("Clean run") ||
                        p01_name.equals("Warmup") ||
                        p01_name.equals("Stabilizing") ||
                        p01_name.equals("Warm Up") ||
                        (injector.getPiezo() == 1 && p01_name.equals("Leak test")) ||
                        (row.getCell(columns.indexOf("P01_BEMERKUNG")) == null ? false : row.getCell(columns.indexOf("P01_BEMERKUNG")).toString().contains("Conditioning")))
                    continue;

                // Order matters: a name containing both "leak" and "rl" becomes LT; names matching
                // none of the four checks are kept as written.
                if(p01_name.toLowerCase().contains("leak"))
                    p01_name = "LT";
                else if (p01_name.toLowerCase().contains("rl"))
                    p01_name = "DL";
                else if (p01_name.toLowerCase().contains("start test"))
                    p01_name = "ST";
                else if (p01_name.toLowerCase().contains("back pressure"))
                    p01_name = "BP";

                if(p01_name == null)
                    p01_name = "TEST";

                // A positive P01_CRI_Q_UEBERLAUF makes the row produce two plans; zero or negative
                // gives one.
                int loopy = (Double.valueOf(row.getCell(columns.indexOf("P01_CRI_Q_UEBERLAUF")).toString()) > 0 ? 2 : 1);

                for(int oCnt = 0; oCnt < loopy; oCnt++) {

                    String p01Name = p01_name;

                    // The second pass is renamed DL unless the row is a leak test. A row "VL 1"
                    // with overflow 2.5 and P01_ID 500 gives plan "VL 1" from the P01_CRI_Q_QUER
                    // values with id 500, and plan "DL" from the overflow values with id -500; an
                    // LT row gives two LT plans differing only in the sign of the id.
                    if(oCnt ==  1 && !"LT".equals(p01Name) && Double.valueOf(row.getCell(columns.indexOf("P01_CRI_Q_UEBERLAUF")).toString()) > 0)
                        p01Name = "DL";

                    TestPlan testPlan = new TestPlan(injector.getID());

                    testPlan.setNewID(-1L);

                    testPlan.setItem(Integer.valueOf(row.getCell(columns.indexOf("P01_NUMMER")).toString()));
                    testPlan.setName(p01Name);
                    // The cast truncates toward zero: a rail pressure of 1350.55 gives 13505.
                    testPlan.setPressure((int) (10 * Double.valueOf(row.getCell(columns.indexOf("P01_DRUCK_RAIL")).toString())));//bar to decibar
                    // Duration starts at 0, takes P01_CRI_ANSTEUERANZAHL when positive, is
                    // replaced by P01_WARTEZEIT for leak tests, and a negative result is clamped
                    // to 0.
                    testPlan.setDuration(0);
                    testPlan.setBackPressure((int) (10 * Double.valueOf(row.getCell(columns.indexOf("P01_DRUCK_UEBERLAUF")).toString())));//bar to decibar

                    if (Integer.valueOf(row.getCell(columns.indexOf("P01_CRI_ANSTEUERANZAHL")).toString()) > 0)
                        testPlan.setDuration(Integer.valueOf(row.getCell(columns.indexOf("P01_CRI_ANSTEUERANZAHL")).toString()));

                    if (p01Name.contains("LT"))
                        testPlan.setDuration(Integer.valueOf(row.getCell(columns.indexOf("P01_WARTEZEIT")).toString()));

                    if (testPlan.getDuration() < 0)
                        testPlan.setDuration(0);

                    // DL and LT plans take filling and tolerance from the overflow columns, all
                    // others from the P01_CRI_Q_QUER columns; negative results are clamped to 0
                    // below.
                    if (p01Name.contains("DL") || p01Name.contains("LT")) {
                        testPlan.setOutlet(true);
                        testPlan.setFilling(Double.valueOf(row.getCell(columns.indexOf("P01_CRI_Q_UEBERLAUF")).toString()));
                        testPlan.setVariation(Double.valueOf(row.getCell(columns.indexOf("P01_CRI_Q_UEBERLAUF_TOL")).toString()));
                    } else {
                        testPlan.setOutlet(false);
                        testPlan.setFilling(Double.valueOf(row.getCell(columns.indexOf("P01_CRI_Q_QUER")).toString()));
                        testPlan.setVariation(Double.valueOf(row.getCell(columns.indexOf("P01_CRI_Q_QUER_TOL")).toString()));
                    }

                    if (testPlan.getVariation() < 0)
                        testPlan.setVariation(0.0);

                    int ansteuerDauer = 0;
                    //values outside 100..2000 fall back to 1000
                    if ((ansteuerDauer = Integer.valueOf(row.getCell(columns.indexOf("P01_CRI_ANSTEUERDAUER")).toString())) < 100 || ansteuerDauer > 2000)
                        ansteuerDauer = 1000;

                    // For example 50 and 2500 both store 1000, while 150 is stored as is.
                    testPlan.setFrequency(ansteuerDauer);

                    // Valve is set only when the piezo back-pressure cell has text: 2 for a
                    // positive value, 0 otherwise; an empty cell leaves the TestPlan's own
                    // starting value.
                    if (!row.getCell(columns.indexOf("P01_CRI_PIEZO_DRUCK_RUECKLAUF")).toString().isEmpty()) {
                        if (Double.valueOf(row.getCell(columns.indexOf("P01_CRI_PIEZO_DRUCK_RUECKLAUF")).toString()) > 0)
                            testPlan.setValve(2);
                        else
                            testPlan.setValve(0);
                    }

                    //min 0 olacak
                    if (testPlan.getFilling() < 0)
                        testPlan.setFilling(0.0);

                    if (testPlan.getVariation() < 0)
                        testPlan.setVariation(0.0);

                    // The three class values only decide whether the plan is saved below;
                    // importCriData reads the same cells again to fill tb_test_cri.
                    double classVal01 = 0;
                    double classVal02 = 0;
                    double classVal03 = 0;

                    if(!row.getCell(columns.indexOf("P01_CRI_Q_QUER_KLASSE_1")).toString().trim().isEmpty())
                        classVal01 = Double.valueOf(row.getCell(columns.indexOf("P01_CRI_Q_QUER_KLASSE_1")).toString().trim());

                    if(!row.getCell(columns.indexOf("P01_CRI_Q_QUER_KLASSE_2")).toString().trim().isEmpty())
                        classVal02 = Double.valueOf(row.getCell(columns.indexOf("P01_CRI_Q_QUER_KLASSE_2")).toString().trim());

                    if(!row.getCell(columns.indexOf("P01_CRI_Q_QUER_KLASSE_3")).toString().trim().isEmpty())
                        classVal03 = Double.valueOf(row.getCell(columns.indexOf("P01_CRI_Q_QUER_KLASSE_3")).toString().trim());

                    String imaCheckPoint = null;

                    // IMA check points are read only for non-outlet plans; dashes are stripped and
                    // an empty result means the plan has none.
                    if(row.getCell(columns.indexOf("P01_CRI_IMA_PRUEFPUNKT")) != null && testPlan.isOutlet() == false)
                    {
                        imaCheckPoint = row.getCell(columns.indexOf("P01_CRI_IMA_PRUEFPUNKT")).toString().trim().replaceAll("-","");

                        if(imaCheckPoint.isEmpty())
                            imaCheckPoint = null;
                        else
                            testPlan.setImaCheckPoint(imaCheckPoint);
                    }

                    // Each IMA value is set only when its cell exists and does not contain -9999;
                    // every dash is removed before parsing, so a cell reading -1.5 is stored as
                    // 1.5.
                    if(testPlan.getImaCheckPoint() != null)
                    {
                        if (row.getCell(columns.indexOf("P01_CRI_IMA_ABSOLUTWERT_MIN")) != null && !row.getCell(columns.indexOf("P01_CRI_IMA_ABSOLUTWERT_MIN")).toString().contains("-9999"))
                            testPlan.setImaAbsoluteValueMin(Double.parseDouble(row.getCell(columns.indexOf("P01_CRI_IMA_ABSOLUTWERT_MIN")).toString().trim().replace("-9999", "").replaceAll("-","")));

                        if (row.getCell(columns.indexOf("P01_CRI_IMA_UEBERPRUEFBASIS")) != null && !row.getCell(columns.indexOf("P01_CRI_IMA_UEBERPRUEFBASIS")).toString().contains("-9999"))
                            testPlan.setImaCheckBase(Double.parseDouble(row.getCell(columns.indexOf("P01_CRI_IMA_UEBERPRUEFBASIS")).toString().trim().replace("-9999", "").replaceAll("-","")));

                        if (row.getCell(columns.indexOf("P01_CRI_IMA_UEBERPRUEFWERT")) != null && !row.getCell(columns.indexOf("P01_CRI_IMA_UEBERPRUEFWERT")).toString().contains("-9999"))
                            testPlan.setImaCheckValue(Double.parseDouble(row.getCell(columns.indexOf("P01_CRI_IMA_UEBERPRUEFWERT")).toString().trim().replace("-9999", "").replaceAll("-","")));

                        if (row.getCell(columns.indexOf("P01_CRI_IMA_UEBERPRUEFWERT_MIN")) != null && !row.getCell(columns.indexOf("P01_CRI_IMA_UEBERPRUEFWERT_MIN")).toString().contains("-9999"))
                            testPlan.setImaCheckValueMin(Double.parseDouble(row.getCell(columns.indexOf("P01_CRI_IMA_UEBERPRUEFWERT_MIN")).toString().trim().replace("-9999", "").replaceAll("-","")));

                        if (row.getCell(columns.indexOf("P01_CRI_IMA_UEBERPRUEFWERT_MAX")) != null && !row.getCell(columns.indexOf("P01_CRI_IMA_UEBERPRUEFWERT_MAX")).toString().contains("-9999"))
                            testPlan.setImaCheckValueMax(Double.parseDouble(row.getCell(columns.indexOf("P01_CRI_IMA_UEBERPRUEFWERT_MAX")).toString().trim().replace("-9999", "").replaceAll("-","")));

                        if (row.getCell(columns.indexOf("P01_CRI_IMA_EINSTELLBASIS")) != null && !row.getCell(columns.indexOf("P01_CRI_IMA_EINSTELLBASIS")).toString().contains("-9999"))
                            testPlan.setImaSettingBase(Double.parseDouble(row.getCell(columns.indexOf("P01_CRI_IMA_EINSTELLBASIS")).toString().trim().replace("-9999", "").replaceAll("-","")));

                        if (row.getCell(columns.indexOf("P01_CRI_IMA_EINSTELLWERT")) != null && !row.getCell(columns.indexOf("P01_CRI_IMA_EINSTELLWERT")).toString().contains("-9999"))
                            testPlan.setImaSettingValue(Double.parseDouble(row.getCell(columns.indexOf("P01_CRI_IMA_EINSTELLWERT")).toString().trim().replace("-9999", "").replaceAll("-","")));

                        if (row.getCell(columns.indexOf("P01_CRI_IMA_EINSTELLWERT_MIN")) != null)
                            if(!row.getCell(columns.indexOf("P01_CRI_IMA_EINSTELLWERT_MIN")).toString().contains("-9999"))
                                testPlan.setImaSettingValueMin(Double.parseDouble(row.getCell(columns.indexOf("P01_CRI_IMA_EINSTELLWERT_MIN")).toString().trim().replace("-9999", "").replaceAll("-","")));

                        if (row.getCell(columns.indexOf("P01_CRI_IMA_EINSTELLWERT_MAX")) != null)
                            if(!row.getCell(columns.indexOf("P01_CRI_IMA_EINSTELLWERT_MAX")).toString().contains("-9999"))
                                testPlan.setImaSettingValueMax(Double.parseDouble(row.getCell(columns.indexOf("P01_CRI_IMA_EINSTELLWERT_MAX")).toString().trim().replace("-9999", "").replaceAll("-","")));
                    }


                    // A plan is saved only with a positive filling, a positive class value or an
                    // IMA check point; otherwise nothing is written and the idle total keeps
                    // growing.
                    if (testPlan.getFilling() > 0 || classVal01 > 0 || classVal02 > 0 || classVal03 > 0 || testPlan.getImaCheckPoint() != null) {

                        // importCriData keys its tb_test_cri rows by the same positive P01_ID, so
                        // only the first plan of a row shares that number.
                        testPlan.setBoschID(Long.valueOf(row.getCell(columns.indexOf("P01_ID")).toString()) * (oCnt == 0 ? 1 : -1));//the second row of a test gets a negative id

                        // An empty name, possible when P01_BEMERKUNG held only "Measure point",
                        // falls back to the IMA check point and then to TEST.
                        if(testPlan.getName() == null) testPlan.setName(testPlan.getImaCheckPoint());
                        if(testPlan.getName() == null) testPlan.setName("TEST");
                        if(testPlan.getName().isEmpty()) testPlan.setName(testPlan.getImaCheckPoint());
                        if(testPlan.getName() == null || testPlan.getName().isEmpty()) testPlan.setName("TEST");

                        testPlan.setIdleTime(totalIdleTime);

                        testPlan.save();

                        totalIdleTime = 0;
                    }
                }
            }
        }
    }

    /**
     * One-entry cache for findInjector holding the last id looked up and its result, including a
     * null result for an id that was not found.
     */
    private static Injector cachedInjector = null;
    private static long cachedInjectorId = 0;

    /**
     * Linear search of Injector.data, skipped when the id equals the cached one. Because the cache
     * starts with id 0 and a null injector, a lookup of id 0 returns null without searching. Each
     * search, hit or miss, replaces the cached pair.
     */
    private static Injector findInjector(long injectorId)
    {
        System.currentTimeMillis();

        if (injectorId == cachedInjectorId)
            return cachedInjector;

        Injector targetInjector = null;

        for (Injector injector : Injector.data) {
            if (injector.getID().equals(injectorId)) {
                targetInjector = injector;
                break;
            }
        }

        cachedInjectorId = injectorId;
        cachedInjector = targetInjector;

        return targetInjector;
    }

    /**
     * Returns true when tb_injector_cri has at least one row for the injector; SQL errors are
     * printed and reported as false, so such an injector's rows are skipped by importCriData.
     */
    @SneakyThrows
    private static boolean hasCriData(Long injectorId)
    {
        try (NamedParamStatement ns = new NamedParamStatement("SELECT * FROM tb_injector_cri WHERE injector_id = :id")){

            ns.setLong("id", injectorId);

            try (ResultSet rs = ns.executeQuery()){

                if(rs.next())
                    return true;

            }catch (SQLException ex){
                ex.printStackTrace();
            }

        }catch (SQLException ex){
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Empties both cri tables, restarts their sequences and fills tb_injector_cri from the first
     * sheet of a second workbook. Must run before importCriData, whose hasCriData check reads
     * these rows.
     */
    @SneakyThrows
    private static void resetCriTables() {

        connection.createStatement().execute("DELETE FROM  tb_test_cri");
        connection.createStatement().execute("DELETE FROM tb_injector_cri");

        // After the deletes max(id) is null, so coalesce gives 0 and both sequences restart at 1;
        // had a table still held rows up to id 41, the restart value would be 42.
        connection.prepareStatement("set @lastid select coalesce((select max(id) from tb_injector_cri),0)+1; alter sequence sq_injector_cri restart with @lastid;").execute();
        connection.prepareStatement("set @lastid select coalesce((select max(id) from tb_test_cri),0)+1; alter sequence sq_test_cri restart with @lastid;").execute();

        connection.commit();

        try (FileInputStream inputStream = new FileInputStream("./eps945-cdw_cp.xls")) {

            Workbook workbook = WorkbookFactory.create(inputStream);

            Sheet sheet = workbook.getSheetAt(0);   // First sheet

            Iterator<Row> rowIterator = sheet.rowIterator();

            ArrayList<String> columns = new ArrayList<>();

            while (rowIterator.hasNext()) {

                Row row = rowIterator.next();

                Iterator<Cell> cellIterator = row.cellIterator();   //  Fetch a cell-iterator

                // Same header rule as in main: the first row with cells supplies the column names.
                if (columns.isEmpty()) {

                    while(cellIterator.hasNext())
                    {
                        columns.add(cellIterator.next().toString());
                    }
                } else {

                    //data

                    if (!row.getCell(columns.indexOf("P02_ID")).toString().equals("6"))
                        continue;

                    // Rows reaching here passed the same P02_ID filter main uses; an S01_ID that
                    // does not parse throws out of this method and out of main, since nothing here
                    // catches it.
                    Long injectorId = Long.valueOf(row.getCell(columns.indexOf("S01_ID")).toString());

                    // A missing class cell counts as an empty string, so its column is stored as
                    // "" rather than left out.
                    String klasse01 =   row.getCell(columns.indexOf("S01_CRI_KLASSE_1")) == null ? "" : row.getCell(columns.indexOf("S01_CRI_KLASSE_1")).toString().trim();
                    String klasse02 =   row.getCell(columns.indexOf("S01_CRI_KLASSE_2")) == null ? "" : row.getCell(columns.indexOf("S01_CRI_KLASSE_2")).toString().trim();
                    String klasse03 =   row.getCell(columns.indexOf("S01_CRI_KLASSE_3")) == null ? "" : row.getCell(columns.indexOf("S01_CRI_KLASSE_3")).toString().trim();

                    // A row is inserted only when at least one of the three classes has text; an
                    // injector with none gets no tb_injector_cri row and therefore no tb_test_cri
                    // rows later.
                    if(!klasse01.isEmpty() || !klasse02.isEmpty() || !klasse03.isEmpty()) {
                        NamedParamStatement ns = new NamedParamStatement("INSERT INTO tb_injector_cri (injector_id, class01, class02, class03) VALUES (:injector_id, :class01, :class02, :class03)", connection);

                        ns.setLong("injector_id", injectorId);
                        ns.setString("class01",klasse01);
                        ns.setString("class02",klasse02);
                        ns.setString("class03",klasse03);

                        ns.execute();
                        ns.close();
                    }

                }
            }

            // All inserts are committed once, after the whole sheet has been read.
            connection.commit();
        }
    }

    /**
     * Reads the second sheet of the second workbook and writes one tb_test_cri row per measurement
     * row whose injector has class entries and at least one positive class value. Each class has a
     * value, a min from its TOL_ET column and a max from its TOL_UT column; an empty value cell
     * leaves all three at 0.
     */
    @SneakyThrows
    private static void importCriData() {

        try (FileInputStream inputStream = new FileInputStream("./eps945-cdw_cp.xls")) {

            Workbook workbook = WorkbookFactory.create(inputStream);

            Sheet sheet = workbook.getSheetAt(1);   // Second sheet

            Iterator<Row> rowIterator = sheet.rowIterator();

            ArrayList<String> columns = new ArrayList<>();


            while (rowIterator.hasNext()) {

                Row row = rowIterator.next();

                Iterator<Cell> cellIterator = row.cellIterator();   //  Fetch a cell-iterator

                if (columns.isEmpty()) {

                    while(cellIterator.hasNext())
                    {
                        columns.add(cellIterator.next().toString());
                    }
                } else {

                    // hasCriData runs one query per data row; rows of injectors without a
                    // tb_injector_cri entry are skipped.
                    if(!hasCriData(Long.valueOf(row.getCell(columns.indexOf("S01_ID")).toString())))
                        continue;

                    // The positive P01_ID, the same number importTestPlans gives the first plan of
                    // the row.
                    long criTestId = Long.valueOf(row.getCell(columns.indexOf("P01_ID")).toString()) * 1L;

                    String txt01 = row.getCell(columns.indexOf("P01_CRI_Q_QUER_KLASSE_1")).toString().trim();
                    Double class01_val = 0D;
                    Double class01_min = 0D;
                    Double class01_max = 0D;

                    // A nonempty value cell requires both tolerance cells to parse; a negative
                    // value resets value, min and max, so -1 with tolerances 0.2 and 0.3 gives 0,
                    // 0 and 0.
                    if(!txt01.isEmpty()) {
                        class01_val = Double.valueOf(row.getCell(columns.indexOf("P01_CRI_Q_QUER_KLASSE_1")).toString().trim());
                        class01_min = Double.valueOf(row.getCell(columns.indexOf("P01_CRI_Q_QUER_TOL_ET_KLASSE_1")).toString().trim());
                        class01_max = Double.valueOf(row.getCell(columns.indexOf("P01_CRI_Q_QUER_TOL_UT_KLASSE_1")).toString().trim());
                        if(class01_val < 0)
                        {
                            class01_val = 0D;
                            class01_min = 0D;
                            class01_max = 0D;
                        }
                    }

                    String txt02 = row.getCell(columns.indexOf("P01_CRI_Q_QUER_KLASSE_2")).toString().trim();
                    Double class02_val = 0D;
                    Double class02_min = 0D;
                    Double class02_max = 0D;

                    if(!txt02.isEmpty()) {
                        class02_val = Double.valueOf(row.getCell(columns.indexOf("P01_CRI_Q_QUER_KLASSE_2")).toString().trim());
                        class02_min = Double.valueOf(row.getCell(columns.indexOf("P01_CRI_Q_QUER_TOL_ET_KLASSE_2")).toString().trim());
                        class02_max = Double.valueOf(row.getCell(columns.indexOf("P01_CRI_Q_QUER_TOL_UT_KLASSE_2")).toString().trim());

                        if(class02_val < 0)
                        {
                            class02_val = 0D;
                            class02_min = 0D;
                            class02_max = 0D;
                        }
                    }

                    String txt03 = row.getCell(columns.indexOf("P01_CRI_Q_QUER_KLASSE_3")).toString().trim();
                    Double class03_val = 0D;
                    Double class03_min = 0D;
                    Double class03_max = 0D;

                    if(!txt03.isEmpty()) {
                        class03_val = Double.valueOf(row.getCell(columns.indexOf("P01_CRI_Q_QUER_KLASSE_3")).toString().trim());
                        class03_min = Double.valueOf(row.getCell(columns.indexOf("P01_CRI_Q_QUER_TOL_ET_KLASSE_3")).toString().trim());
                        class03_max = Double.valueOf(row.getCell(columns.indexOf("P01_CRI_Q_QUER_TOL_UT_KLASSE_3")).toString().trim());

                        if(class03_val < 0)
                        {
                            class03_val = 0D;
                            class03_min = 0D;
                            class03_max = 0D;
                        }

                    }

                    // Rows whose three values are all 0 after clamping are not written.
                    if(class01_val > 0 || class02_val > 0 || class03_val > 0)
                    {
                        NamedParamStatement ns = new NamedParamStatement("INSERT INTO tb_test_cri (test_id, class01_val, class01_min, class01_max, class02_val, class02_min, class02_max, class03_val, class03_min, class03_max) VALUES (:test_id, :class01_val, :class01_min, :class01_max, :class02_val, :class02_min, :class02_max, :class03_val, :class03_min, :class03_max)", connection);

                        ns.setLong("test_id", criTestId);
                        ns.setDouble("class01_val",class01_val);
                        ns.setDouble("class01_min",class01_min);
                        ns.setDouble("class01_max",class01_max);

                        ns.setDouble("class02_val",class02_val);
                        ns.setDouble("class02_min",class02_min);
                        ns.setDouble("class02_max",class02_max);

                        ns.setDouble("class03_val",class03_val);
                        ns.setDouble("class03_min",class03_min);
                        ns.setDouble("class03_max",class03_max);

                        // A failing insert is printed and the loop moves to the next row; the
                        // statement is closed either way.
                        try {
                            ns.execute();
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                        ns.close();
                    }
                }
            }

            // The inserts are committed once at the end; a failure before this point leaves them
            // uncommitted.
            connection.commit();

        }
    }

}
