/*
 * Imports Siemens injector test files from ./testData into the settings database, then normalises
 * the stored test plans. main first restarts the injector and test sequences. It then reads each
 * .inj file line by line: the header line creates an Injector, and keyword lines fill in its
 * details. Each TEST_NAME line starts a TestPlan, which takes its fields from the lines after it
 * and is saved once pressure, duration and filling are known. All statements share one static
 * connection. After the import, SQL passes in one transaction add leak tests, rename P-prefixed
 * tests and renumber test items per injector, and then the database is shut down.
 */
package rentabex;

import app.db.SettingsDatabase;
import app.db.NamedParamStatement;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Scanner;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.injection.Injector;
import app.injection.TestPlan;
import app.injection.OpenType;
import app.injection.Measurements;

public class DecodeInjectorTestDataSIEMENS_SPB {

	private static final Logger log = LoggerFactory.getLogger(DecodeInjectorTestDataSIEMENS_SPB.class);
	/**
	 * A single connection opened when the class loads; every statement and commit here runs on it,
	 * and main closes it at the end.
	 */
	private static final Connection connection = SettingsDatabase.getConnection();

	@SneakyThrows
	public static void main(String[] args) {

		// Restarts the injector sequence just above the highest id below 1000000000 and ignores
		// ids from that value up; ids 57 and 1000000003 give a restart at 58, and an empty table
		// gives 1.
		connection.prepareStatement("" //
				+ "set @lastid select coalesce((select max(id) from tb_injector where id < 1000000000),0)+1;" //
				+ " alter sequence sq_injector restart with @lastid;"
		).execute();

		// The same reset for the test sequence, so new tests continue the low id range.
		connection.prepareStatement("" //
				+ "set @lastid select coalesce((select max(id) from tb_test where id < 1000000000),0)+1;" //
				+ " alter sequence sq_test restart with @lastid;"
		).execute();


		// Kept across files: the last name whose stored injector and tests were deleted, so a
		// following file with the same InjectorCode does not delete what the previous file just
		// saved.
		String injectorName_tmp = "";

		for (File file : new File("./testData/").listFiles()) {

			// Only files ending in .inj or .inj#.txt, in any letter case, are read; other files
			// are skipped.
			if (file.getName().toLowerCase().endsWith(".inj")
					|| file.getName().toLowerCase().endsWith(".inj#.txt")) {
				System.out.println(file.getName());

				try (Scanner sc = new Scanner(file)) {

					int iLineCount = 0;
					// 0 once a CodeType line parsed as an integer, 1 otherwise.
					int codeType = 1;
					Injector injector = null;
					TestPlan testPlan = null;

					// Pressure and duration of the first saved DL test in this file; both zero
					// means none has been seen yet, and the pair drives the VL renaming further
					// down.
					double dlPressure = 0.0;
					double dlDuration = 0.0;

					// Brand index from Measurements.brands; it stays -1 unless the header names
					// Siemens.
					int bInjectorSystem = -1;

					while (sc.hasNextLine()) {

						String line = sc.nextLine();
						// Tokens are split on single spaces, so a key and its value need exactly
						// one space between them; two spaces leave an empty value token.
						String[] lineInfo = line.split(" ");


						if (iLineCount == 0 && lineInfo.length > 1) {

							if (lineInfo[1].contains("Siemens"))
								bInjectorSystem = Measurements.indexOf(Measurements.brands, "SIEMENS");
						}


						// This value is set only from the header line, so a header without
						// Siemens, or an index of zero or below, stops this file at its first line
						// and moves on to the next file.
						if (bInjectorSystem <= 0) {
							break;
						}


						// The header line creates the injector; every later line is handled by
						// keyword in the else branch.
						if (iLineCount == 0) {
							dlPressure = 0.0;
							dlDuration = 0.0;

							int iDbY = 0;


							OpenType ot = null;

							if (lineInfo[1].contains("Siemens")) iDbY = 0x3C;


							// Picks the SIEMENS catalog entry with open type id 0x3C; ot stays
							// null if the catalog has none.
							for (OpenType OT : OpenType.catalog) {
								if (OT.injectorType.equals("SIEMENS") && OT.openTypeId.intValue() == iDbY) {
									ot = OT;
									break;
								}
							}



							injector = new Injector();

							injector.setName(lineInfo[1]);



							injector.setOpenTypeID(ot.openTypeId);
							injector.setOpenType(ot.openTypeName);

							injector.setPower(ot.injectorPower);
							// The piezo flag is 1 only when the catalog power is 1, and 0
							// otherwise.
							injector.setPiezo(ot.injectorPower == 1 ? 1 : 0);
							injector.setInjectorType(bInjectorSystem);


							// The id comes from the sequence reset above and is assigned before
							// the injector is saved at its first TEST_NAME line.
							injector.setNewID(SettingsDatabase.nextSequenceValue("SQ_INJECTOR"));
							injector.setDescription("");
						} else {

							// InjectorCode replaces the header name. When it differs from the last
							// deleted name, all stored tests and injectors with this name are
							// deleted first, so this file's data replaces them.
							if (lineInfo[0].equals("InjectorCode:")) {
								injector.setName(lineInfo[1]);
								injector.setSiemensLink(lineInfo[1]);
								if (!injectorName_tmp.equalsIgnoreCase(injector.getName())) {
									String injectorName = injector.getName();
									String injectorDescription = injector.getDescription();
									try {
										// Tests are deleted before their injectors because the
										// subquery finds them through the injector name; each
										// delete is committed on its own.
										NamedParamStatement ps = new NamedParamStatement("" // Удаляем из БД
												+ "DELETE FROM tb_test       " //
												+ "WHERE injector_id IN (SELECT x.id                              " //
												+ "FROM tb_injector x                             " //
												+ "WHERE x.injector_name = :injector_name                               " //
												+ "/*AND x.description = :injector_description*/)" //
												, connection);
										ps.setString("injector_name", injectorName);
										log.info("удалено тестов {}", ps.executeUpdate());
										connection.commit();
										ps.close();

										NamedParamStatement ps2 = new NamedParamStatement("" // Удаляем из БД
												+ "DELETE FROM tb_injector      "//
												+ "WHERE injector_name = :injector_name        " //
												+ "/*AND description = :injector_description*/" //
												, connection);
										ps2.setString("injector_name", injectorName);
										log.info("удалено тест-планов {}", ps2.executeUpdate());
										connection.commit();
										ps2.close();
									} catch (SQLException throwables) {
										// A failed delete is only logged, and the import goes on.
										log.error("", throwables);
									}
									injectorName_tmp = injector.getName();
								}
							}

							if (lineInfo[0].equals("SerialNumber:")) {
								// The description builds up as 'S/N <serial>' and then ' <model>',
								// in file order, starting from the empty string set at the header.
								injector.setDescription(injector.getDescription() + "S/N " + lineInfo[1]);
							}

							if (lineInfo[0].equals("Model:")) {
								injector.setDescription(injector.getDescription() + " " + lineInfo[1]);
							}

							if (lineInfo[0].equals("CodeType:")) {

								try {
									// A numeric code type sets codeType to 0. Anything else stores
									// -1 and sets codeType to 1, which also turns off the Position
									// handling below, since that needs a code type above zero.
									injector.setSiemensCodeType(Integer.parseInt(lineInfo[1]));
									codeType = 0;
								} catch (Exception e) {
									injector.setSiemensCodeType(-1);
									codeType = 1;
								}
							}

							if (lineInfo[0].equals("HighVoltage:")) { // напряжение
								injector.setSiemensVoltage(lineInfo[1].trim());
							}

							// The N1 value is all remaining tokens joined by spaces, then cleaned.
							// replaceAll takes regexes, so the dot in '.inj#' matches any
							// character. This link overwrites the one set by InjectorCode.
							if (lineInfo[0].equals("N1:") && lineInfo.length > 1) {
								String sRet = "";
								for (int i = 1; i < lineInfo.length; i++) {
									sRet += lineInfo[i];
									sRet += " ";
								}
								injector
										.setSiemensLink(sRet
												.replaceAll(".inj#", "")
												.replaceAll("Auto generated from", "")
												.trim()
								);
							}

							// TEST_NAME saves the injector and opens a new plan numbered with the
							// injector's next item; the keys below all write into that plan, so
							// they must come after a TEST_NAME line.
							if (lineInfo[0].equals("TEST_NAME:")) {

								// =========================INJECTOR========================

								injector.save();

								testPlan = new TestPlan(injector.getID());
								testPlan.setItem(SettingsDatabase.nextItemNumber(injector.getID()));


								// =========================TEST PLAN========================

								System.out.println(injector);
								testPlan.setName(lineInfo[1]);


								if (codeType == 0 && lineInfo[1].length() == 3) {
								}



								// Known Siemens test names map to short codes. BackFlow,
								// BackFlow_2 and Leakage also set the outlet, and Leakage fixes
								// duration 60 with filling and variation 21.0.
								if (testPlan.getName().equals("MaximumValue")) testPlan.setName("VL");
								if (testPlan.getName().equals("LowSpeed")) testPlan.setName("LL");
								if (testPlan.getName().equals("PreInjection")) testPlan.setName("VE");
								if (testPlan.getName().equals("PreInjection_2")) testPlan.setName("VE2");
								if (testPlan.getName().equals("BackFlow")) {
									testPlan.setName("DL");
									testPlan.setOutlet(true);
								}
								if (testPlan.getName().equals("BackFlow_2")) {
									testPlan.setName("DL2");
									testPlan.setOutlet(true);
								}
								if (testPlan.getName().equals("MediumValue")) testPlan.setName("EM");
								if (testPlan.getName().equals("Leakage")) {
									testPlan.setName("LT");
									testPlan.setOutlet(true);
									testPlan.setDuration(60);
									testPlan.setFilling(21.0);
									testPlan.setVariation(21.0);
								}

							} else if (lineInfo[0].equals("Info:")) {
								if (lineInfo[1].length() == 2) {
									lineInfo[1].length();
								}
							} else if (lineInfo[0].equals("NominalFlow:")) {
								// Comma decimals become dots and '-' becomes '0', so '12,5' reads
								// as 12.5 and a lone '-' reads as 0; the value is rounded to one
								// decimal.
								testPlan.setFilling(Measurements.roundTo(Double.valueOf(lineInfo[1].replace(",", ".").replace("-", "0")), 1));
							} else if (lineInfo[0].equals("FlowRange:")) {
								// Variation is a percentage of the filling, so NominalFlow must
								// come first. Filling 50.0 with range '10' gives 5.0, rounded to
								// two decimals here and to one in the direct variant.
								testPlan.setVariation(
										Measurements.roundTo(testPlan.getFilling() / 100.0 * Double.valueOf(lineInfo[1].replace(",", ".").replace("-", "0")), 2));
							} else if (lineInfo[0].equals("DirectNominalFlow:")) {
								testPlan.setFilling(Measurements.roundTo(Double.valueOf(lineInfo[1].replace(",", ".").replace("-", "0")), 1));
							} else if (lineInfo[0].equals("DirectFlowRange:")) {
								testPlan.setVariation(
										Measurements.roundTo(testPlan.getFilling() / 100.0 * Double.valueOf(lineInfo[1].replace(",", ".").replace("-", "0")), 1));
							} else if (lineInfo[0].equals("SettedPressure:")) {
								String sPressureLine = lineInfo[1].replace(",", ".").replace("-", "0");
								// Pressure must parse as an integer after the replacements: '1600'
								// works, while '1600,5' becomes '1600.5' and throws.
								testPlan.setPressure(Integer.valueOf(sPressureLine));
							} else if (lineInfo[0].equals("TotalPulseTime:")) {
								String sDuration = lineInfo[1].replace(",", ".").replace("-", "0");
								// Duration may carry decimals and is truncated to an int, so
								// '1232,7' gives 1232.
								testPlan.setDuration(Double.valueOf(sDuration).intValue());
							} else if (lineInfo[0].equals("Position:") && injector.getSiemensCodeType() > 0) {
								// Позиция тарировки
								try {
									// A position above zero becomes a check point such as 'P3';
									// zero, negative or unparseable values clear it.
									int position = Integer.valueOf(lineInfo[1].replace(",", ".").replace("-", "0"));
									if (position > 0)
										testPlan.setSiemensCheckPoint(new StringBuilder("P").append(position).toString().replaceAll(" ", ""));
									else
										testPlan.setSiemensCheckPoint(null);
								} catch (Exception e) {
									testPlan.setSiemensCheckPoint(null);
								}
							} else if (lineInfo[0].equals("Measurement:")) {
								// не используется.
							} else if (lineInfo[0].equals("CodingFlowRange:")) {
								// не используется.
							} else if (lineInfo[0].equals("MaxCorrection:")) {
								// не используется.
							} else {
								// Unrecognised lines skip the save logic. Skipping the counter
								// increment below does no harm, because only the header line
								// checks for zero.
								continue;
							}

							// A plan is saved only once it has a duration, a filling and a
							// non-zero pressure. Every recognised line after that point reaches
							// the save again and takes a fresh SQ_TEST id each time.
							if (testPlan == null || testPlan.getDuration() == null || testPlan.getFilling() == null || testPlan.getPressure() == null || testPlan.getPressure().intValue() == 0)
								continue;

							System.out.println(testPlan);

							testPlan.setNewID(SettingsDatabase.nextSequenceValue("SQ_TEST"));
							testPlan.setValve(0);

							// Rounds the duration up to the next multiple of 5: 1232 steps up to
							// 1235, and 1240 stays as it is.
							while (testPlan.getDuration().intValue() % 5 != 0) {
								testPlan.setDuration(testPlan.getDuration().intValue() + 1);
							}

							// Only the first DL plan that gets this far sets the reference pair.
							if (dlPressure == 0 && dlDuration == 0 && testPlan.getName().equals("DL")) {
								dlPressure = testPlan.getPressure().intValue();
								dlDuration = testPlan.getDuration().intValue();
							}

							injector.getPiezo().intValue();
							// Once a DL reference exists, any other name containing 'P' becomes VL
							// if its pressure is at least the DL pressure and its duration is at
							// most 200 below the DL duration; with DL at 1600/1000, a test at
							// 1600/850 becomes VL.
							if (dlPressure > 0 && dlDuration > 0 && !testPlan.getName().equals("DL") && testPlan.getName().contains("P")) {

								if (testPlan.getPressure().intValue() >= dlPressure && testPlan.getDuration().intValue() >= (dlDuration - 200)) {
									testPlan.setName("VL");
								}
							}

							testPlan.save();
						}

						iLineCount++;
					}
				}
			}


		}


		// Commits the file import before the post-processing switches to manual commits.
		connection.commit();




		// From here on, all updates form one transaction, which is committed after renumbering or
		// rolled back by the catch.
		connection.setAutoCommit(false);
		try {
			// Type-4 injectors with VL or DL tests but no LT test get two LT tests: one at their
			// lowest VL/DL pressure and one at 300. Item 1 is temporary, since the final
			// renumbering replaces it.
			ResultSet rsLT1 = connection.createStatement().executeQuery("" //
					+ " SELECT t.injector_id, MIN(pressure) AS pressure" //
					+ "   FROM tb_test t JOIN tb_injector i on t.injector_id = i.id" //
					+ " WHERE i.injector_type IN (4) " //
					+ "     AND (t.test_name = 'VL' OR t.test_name = 'DL') " //
					+ "     AND t.injector_id NOT IN (select injector_id FROM tb_test WHERE test_name = 'LT')" //
					+ "GROUP BY t.injector_id");
			while (rsLT1.next()) {
				TestPlan ttpp = new TestPlan(rsLT1.getLong("injector_id"));
				ttpp.setNewID(SettingsDatabase.nextSequenceValue("SQ_TEST"));
				ttpp.setItem(1);
				ttpp.setName("LT");
				ttpp.setPressure(rsLT1.getInt("pressure"));
				ttpp.setDuration(60);
				ttpp.setFilling(0.0);
				ttpp.setVariation(40.0);
				ttpp.setOutlet(true);
				ttpp.save();

				ttpp = new TestPlan(rsLT1.getLong("injector_id"));
				ttpp.setNewID(SettingsDatabase.nextSequenceValue("SQ_TEST"));
				ttpp.setItem(1);
				ttpp.setName("LT");
				ttpp.setPressure(300);
				ttpp.setDuration(60);
				ttpp.setFilling(0.0);
				ttpp.setVariation(40.0);
				ttpp.setOutlet(true);
				ttpp.save();

			}
			rsLT1.close();





			// For each injector, the lowest-pressure P tests become LL. The update matches only
			// the P tests of that injector with that pressure.
			ResultSet rsPP = connection.createStatement().executeQuery("" //
					+ " SELECT t.injector_id, MIN(pressure) AS pressure" //
					+ "   FROM tb_test t JOIN tb_injector i on t.injector_id = i.id" //
					+ " WHERE i.injector_type NOT IN (1) " //
					+ "     AND (t.test_name LIKE 'P%')" //
					+ "GROUP BY t.injector_id");
			NamedParamStatement psLL = new NamedParamStatement("" //
					+ "UPDATE tb_test       " //
					+ "SET test_name = 'LL'" //
					+ " WHERE injector_id = :id AND pressure = :pressure AND test_name LIKE 'P%'"
					, connection);
			while (rsPP.next()) {
				psLL.setInt("pressure", rsPP.getInt("pressure"));
				psLL.setLong("id", rsPP.getLong("injector_id"));
				psLL.executeUpdate();
			}
			rsPP.close();




			// This runs after the LL update, so tests already renamed LL no longer match 'P%'. The
			// shortest duration is taken from the remaining P tests, and those with it become VE.
			ResultSet rsVE = connection.createStatement().executeQuery("" //
					+ " SELECT t.injector_id, MIN(duration) AS duration" //
					+ "   FROM tb_test t JOIN tb_injector i on t.injector_id = i.id" //
					+ " WHERE i.injector_type NOT IN (1) " //
					+ "     AND (t.test_name LIKE 'P%')" //
					+ "GROUP BY t.injector_id");
			NamedParamStatement psVE = new NamedParamStatement("" //
					+ "UPDATE tb_test       " //
					+ "SET test_name = 'VE'" //
					+ " WHERE injector_id = :id AND duration = :duration AND test_name LIKE 'P%'"
					, connection);
			while (rsVE.next()) {
				psVE.setInt("duration", rsVE.getInt("duration"));
				psVE.setLong("id", rsVE.getLong("injector_id"));
				psVE.executeUpdate();
			}
			rsVE.close();





			// Any P test left after the LL and VE passes becomes EM, so these injectors keep no
			// P-prefixed test names.
			ResultSet rsEM = connection.createStatement().executeQuery("" //
					+ " SELECT t.injector_id" //
					+ "   FROM tb_test t JOIN tb_injector i on t.injector_id = i.id" //
					+ " WHERE i.injector_type NOT IN (1) " //
					+ "     AND (t.test_name LIKE 'P%')" //
					+ "GROUP BY t.injector_id");
			NamedParamStatement psEM = new NamedParamStatement("" //
					+ "UPDATE tb_test       " //
					+ "SET test_name = 'EM'" //
					+ "WHERE injector_id = :id AND test_name LIKE 'P%'" //
					, connection);
			while (rsEM.next()) {
				psEM.setLong("id", rsEM.getLong("injector_id"));
				psEM.executeUpdate();
			}
			rsEM.close();




			// Orders each injector's tests by category rank. The WHEN order matters: '%DL2%' is
			// checked before '%DL%', so DL2 ranks 11, not 2. Patterns match anywhere in the name,
			// so VE2 ranks with VE.
			ResultSet resultSet = connection.createStatement().executeQuery(""
					+ "select * \n"
					+ "  from tb_test"
					+ "\norder by injector_id,\n"
					+ "         case \n"
					+ "              when test_name like '%ST%' then -1 \n"
					+ "              when test_name like '%BP%' then 0 \n"
					+ "              when test_name like '%LT%' then 1 \n"
					+ "              when test_name like '%DL2%' then 11 \n"
					+ "              when test_name like '%DL%' then 2 \n"
					+ "              when test_name like '%VL%' or test_name like '%TP%' then 3 \n"
					+ "              when test_name like '%EM%' then 4 \n"
					+ "              when test_name like '%TL%' then 5 \n"
					+ "              when test_name like '%LL%' then 6\n"
					+ "              when test_name like '%VE%' then 10 \n"
					+ "         else 100 end,\n"
					+ "         case when test_name like 'DL2'               then 0               else 1           end,\n"
					+ "         test_name,"
					+ "         pressure, duration \n");

			NamedParamStatement ps = new NamedParamStatement("" //
					+ "UPDATE tb_test    " //
					+ "SET test_item = :test_item" //
					+ "  WHERE id = :id"
					, connection);


			// Numbers each injector's tests 1, 2, 3 in the order above and restarts when
			// injector_id changes; LT, DL, VL and EM tests of one injector get items 1 to 4.
			long injector_id = 0;
			int point = 0;
			while (resultSet.next()) {
				if (injector_id != resultSet.getLong("injector_id")) {
					injector_id = resultSet.getLong("injector_id");
					point = 0;
				}
				point++;
				long id = resultSet.getLong("ID");

				ps.setInt("test_item", point);
				ps.setLong("id", id);
				ps.executeUpdate();


			}
		} catch (Exception e) {
			e.printStackTrace();
			// Undoes the post-processing only, since the import was committed earlier. The
			// exception is rethrown, so the final commit and the shutdown are skipped.
			connection.rollback();
			throw e;
		}


		SettingsDatabase.getConnection().commit();

		// Shuts the database down with compaction before the connection is closed.
		connection.prepareStatement("" //
				+ "SHUTDOWN COMPACT"
		).execute();

		connection.close();

	}



}
