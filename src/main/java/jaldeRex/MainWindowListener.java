package jaldeRex;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Ends the program when the window of a stand-alone launch (FrdC2I.main) has closed. */
class MainWindowListener extends WindowAdapter {

    @Override
    public void windowClosed(WindowEvent e) {
        System.exit(0);
    }
}
