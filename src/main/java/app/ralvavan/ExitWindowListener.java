package app.ralvavan;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Ends the program when the window of a stand-alone launch (FrdRalvaVan.main) has closed. */
class ExitWindowListener extends WindowAdapter {

    @Override
    public void windowClosed(WindowEvent e) {
        System.exit(0);
    }
}
