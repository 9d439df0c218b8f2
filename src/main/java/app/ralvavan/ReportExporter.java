/*
 * Writes each entry of TestPlan.data as one tab-separated line (name, a 1/0 flag, pressure,
 * duration, first result) to a text file named after the injector and the current minute. Returns
 * that file's path, or an empty string when writing fails.
 */
package app.ralvavan;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.injection.Injector;
import app.injection.TestPlan;

public class ReportExporter {
    private static final Logger log = LoggerFactory.getLogger(ReportExporter.class);

    public static String exportReport(Injector injector) {
        String result = "";
        // Relative to the working directory; a second export within the same minute overwrites the
        // first, since append is false.
        File report = new File("testData/out/" + injector.getName() + "-" + new SimpleDateFormat("yyyyMMdd-HHmm").format(new Date()) + ".txt");
        report.getParentFile().mkdirs();
        try (PrintWriter writer = new PrintWriter(new FileWriter(report, false))){
            for(TestPlan plan: TestPlan.data) {
                // The flag is 1 when the upper-cased name contains LT or DL, so "Delta" counts;
                // null fields become empty columns.
                writer.printf("%s\t%s\t%s\t%s\t%s\n",
                        plan.getName()     == null ? "" : plan.getName(),
                        (plan.getName() != null && ((plan.getName().toUpperCase().contains("LT")) || (plan.getName().toUpperCase().contains("DL")))) ? "1":"0",
                        plan.getPressure() == null ? "" : plan.getPressure(),
                        plan.getDuration() == null ? "" : plan.getDuration(),
                        plan.getResult1()  == null ? "" : plan.getResult1().toString().replace(",", ".")
                );
            }
            // PrintWriter reports write failures only through checkError.
            if (!writer.checkError()) {
                result = report.toString();
            } else {
                log.error("Error writing report " + report);
            }
        } catch (Exception e) {
            log.error("", e);
        }
        return result;
    }
}
