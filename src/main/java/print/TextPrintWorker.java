package print;

import app.db.Database;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * General purpose SwingWorker to print text using PrinterJob.
 */
public class TextPrintWorker extends SwingWorker<Object, Object> {

    private static final Logger logger = LoggerFactory.getLogger(TextPrintWorker.class);
    private final String text;
    private int fontSize;
    private int lineSpacing;

    /**
     * Instantiates a new text print worker object and stores the text to be printed.
     *
     * @param text - the text to be printed
     */
    public TextPrintWorker(String text) {
        this.text = text;
        // font size for POS printer, if not set then use 8
        try {
            // A missing setting gives size 8, and so does a value Integer.valueOf cannot parse,
            // because the catch also falls back to 8. Line spacing below follows the same rule.
            if (Database.getSetting("FONT_SIZE_POS_PRINTER") != null) {
                this.fontSize = Integer.valueOf(Database.getSetting("FONT_SIZE_POS_PRINTER"));
            } else {
                this.fontSize = 8;
            }
        } catch (Exception ex) {
            this.fontSize = 8;
        }
        // line spacing for POS printer, if not set then use 8
        try {
            if (Database.getSetting("LINE_SPACING_POS_PRINTER") != null) {
                this.lineSpacing = Integer.valueOf(Database.getSetting("LINE_SPACING_POS_PRINTER"));
            } else {
                this.lineSpacing = 8;
            }
        } catch (Exception ex) {
            this.lineSpacing = 8;
        }

    }

    /**
     * Send the print job to printer.
     *
     * @return null
     */
    @Override
    protected Object doInBackground() {
        // Create a printer job
        PrinterJob printerJob = PrinterJob.getPrinterJob();
        // get printer name from database
        if (Database.getSetting("NAME_POS_PRINTER") != null && !Database.getSetting("NAME_POS_PRINTER").isEmpty()) {
            String printerName = Database.getSetting("NAME_POS_PRINTER");

            // The first installed service whose name equals the setting, ignoring case, is used.
            // If none matches, the job keeps the default service that getPrinterJob chose.
            PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
            for (PrintService printService1 : services) {
                if (printService1.getName().equalsIgnoreCase(printerName)) {
                    try {
                        printerJob.setPrintService(printService1);
                        // The loop stops only after setPrintService succeeds. If it throws, the
                        // error is logged and later services with the same name are still tried.
                        break;
                    } catch (PrinterException ex) {
                        logger.error("", ex);
                    }
                }
            }
        }
        // Implement the printable interface in an anonymous inner-class.
        Printable printable = new Printable() {

            @Override
            public final int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
                // Move origin to be inside the margin area.
                Graphics2D g2d = (Graphics2D) graphics;
                g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
                // Set font family and size.
                g2d.setFont(new Font("Monospaced", Font.BOLD, fontSize));
                g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);
                // Only page 0 is drawn. Lines past the bottom of that page do not flow to further
                // pages.
                if (pageIndex > 0) {
                    // Have only one page. Return this value when asked for next page.
                    return Printable.NO_SUCH_PAGE;
                }

                // Print each line on the paper.
                String[] lines = text.split("\n");
                // drawString takes a baseline y, so the first line starts one spacing down. With
                // spacing 8 the baselines fall at y = 8, 16, 24 and so on.
                int y = lineSpacing;
                for (String textLine : lines) {
                    g2d.drawString(textLine, 0, y);
                    y += lineSpacing;
                }

                // Tell the print job that this page exists.
                return Printable.PAGE_EXISTS;
            }
        };


        // Set the printable interface implemented above.
        // Also, set a default page format size = paper format.
        PageFormat pageFormat = new PageFormat();
        pageFormat.setOrientation(PageFormat.PORTRAIT);
        Paper paper = pageFormat.getPaper();
        // The imageable area starts at the paper corner and stops 2 units short of the bottom
        // edge. Paper measures in 1/72 inch, so a 792-high sheet gives 612 by 790.
        paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight() - 2);


        // getPaper hands back a copy, so the margins take effect only through this setPaper call.
        pageFormat.setPaper(paper);
        printerJob.setPrintable(printable, pageFormat);

        try {
            // A print failure is logged and rethrown, so get() reports it as an ExecutionException.
            // The worker's result is null when printing succeeds.
            printerJob.print();

        } catch (PrinterException ex) {            
            logger.error("", ex);
            throw new RuntimeException(ex);
        }
        // null for no result.
        return null;

    }
}
