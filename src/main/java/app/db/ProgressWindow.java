/*
 * Shows an undecorated, always-on-top window that holds a single progress bar, centred on the
 * screen at 400 by 48 pixels. Callers set the maximum, then push a value and caption through
 * setProgress, which hands both to the Swing event thread.
 */
package app.db;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.GroupLayout;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProgressWindow extends JWindow {
    private static final Logger logger = LoggerFactory.getLogger(ProgressWindow.class);

    JProgressBar progressBar = new JProgressBar();
    public ProgressWindow() {
        try{
            GroupLayout groupLayout = new GroupLayout(getContentPane());
            getContentPane().setLayout(groupLayout);
            groupLayout.setHorizontalGroup(
                    groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(progressBar, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
            );
            groupLayout.setVerticalGroup(
                    groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(groupLayout.createSequentialGroup()
                                    .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, 48, GroupLayout.PREFERRED_SIZE)
                                    .addGap(0, 0, Short.MAX_VALUE))
            );

            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            // Centres the window: on a 1920x1080 screen, x = (1920 - 400) / 2 = 760 and y = (1080
            // - 48) / 2 = 516.
            setBounds((screenSize.width - 400) / 2, (screenSize.height - 48) / 2, 400, 48);
            setAlwaysOnTop(true);
        }catch (Exception e)
        {
            // A layout or toolkit failure is logged, and the constructor still returns normally.
            logger.error("{}", e);
        }
    }

    public void setProgressMaximum(int max)
    {
        progressBar.setMaximum(max);
        progressBar.repaint();
    }

    /**
     * Callable from a worker thread: both updates are queued with invokeLater and run on the event
     * thread in the order they were posted, and the second one also sets the caption.
     */
    public void setProgress(final String text, final int progress) {

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              progressBar.setValue(progress);
                progressBar.repaint();
            }
        });

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                progressBar.setValue(progress);
                setStatusText(text);
                progressBar.repaint();
            }
        });

    }

    /**
     * A null text hides the caption by turning string painting off; any non-null text, even an
     * empty one, turns it on.
     */
    public void setStatusText( String text)
    {
        if (text == null) {
            text = "";
            this.progressBar.setStringPainted(false);
        } else {
            this.progressBar.setStringPainted(true);
        }
        this.progressBar.setString(text);
    }
}
