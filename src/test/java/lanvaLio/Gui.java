/*
 * Helpers that drive Swing windows from test threads. onEdt runs code on the event thread, waits
 * for it and rethrows its exception. open and press click later on the event thread, so that a
 * modal dialog opened by the click does not block the test thread. The test thread then polls
 * every 20 ms with showing, answer or waitFor. find walks a component tree depth-first, and field
 * reads private fields by reflection.
 */
package lanvaLio;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

/** Drives the program's windows from a test: menu items, modal dialogs, their private fields. */
public final class Gui {

    private Gui() {
    }

    /** Runs the action on the event thread under the program's look and feel (FrMainPump.main), set once: setting it again drops the styles of the windows already made. */
    public static <T> T onEdt(Callable<T> action) throws Exception {
        // One-element arrays carry the result and the failure out of the lambda, which cannot
        // assign the caller's local variables.
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                if (!(UIManager.getLookAndFeel() instanceof NimbusLookAndFeel)) {
                    UIManager.setLookAndFeel(new NimbusLookAndFeel());
                }
                result[0] = action.call();
            } catch (Exception e) {
                // Only an Exception is caught here. An Error such as a failed assertion escapes
                // the runnable, and invokeAndWait rethrows it wrapped in an
                // InvocationTargetException, which still fails the test.
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    /**
     * Polls the condition on the calling thread, not the event thread, every 20 ms. It returns as
     * soon as the condition holds, and fails once the deadline has passed.
     */
    public static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met within " + ms + " ms");
            }
            Thread.sleep(20);
        }
    }

    /** Chooses the menu item later on the event thread (its modal dialog blocks) and returns the window it shows. */
    static <T extends Window> T open(FrMainPump frame, String item, Class<T> type) throws Exception {
        JMenuItem menuItem = null;
        // Every menu of the bar is searched, and if two items share the text the last one wins. If
        // none matches, chosen is null and the method reference below throws a
        // NullPointerException at once, on this thread.
        for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++) {
            JMenu menu = frame.getJMenuBar().getMenu(m);
            for (int i = 0; i < menu.getItemCount(); i++) {
                if (menu.getItem(i).getText().equals(item)) {
                    menuItem = menu.getItem(i);
                }
            }
        }
        JMenuItem chosen = menuItem;
        SwingUtilities.invokeLater(chosen::doClick);
        return showing(type, 20_000);
    }

    /**
     * Scans all windows every 20 ms and returns the first one of the type that is showing. A
     * hidden window of the same type is skipped, so closing a dialog before reopening it makes
     * sure the new one is found.
     */
    public static <T extends Window> T showing(Class<T> type, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing()) {
                    return type.cast(window);
                }
            }
            Thread.sleep(20);
        }
        // fail always throws; its generic return type only lets it stand as the return expression.
        return fail(type.getSimpleName() + " not shown");
    }

    /** Answers the option pane now showing with the value (an option text or JOptionPane.OK_OPTION). */
    public static void answer(Object value) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            for (Window window : Window.getWindows()) {
                // Only showing windows are searched, so option panes left in disposed or hidden
                // windows are ignored.
                JOptionPane pane = window.isShowing() ? find(window, JOptionPane.class) : null;
                if (pane != null) {
                    // Setting the pane's value closes the dialog that showed it and hands the
                    // value to the code that is waiting on it.
                    onEdt(() -> {
                        pane.setValue(value);
                        return null;
                    });
                    return;
                }
            }
            Thread.sleep(20);
        }
        fail("no option pane shown");
    }

    /**
     * Pre-order search: the root itself counts, children are tried in order, and null comes back
     * when nothing in the tree matches.
     */
    public static <T> T find(Component root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the owner's own class, so a field declared in a
        // superclass raises NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // The cast is unchecked; a wrong type shows up as a ClassCastException where the caller
        // assigns the result.
        return (T) field.get(owner);
    }

    /** Presses a button later on the event thread, as a click does. */
    static void press(Object owner, String button) throws ReflectiveOperationException {
        AbstractButton b = field(owner, button);
        SwingUtilities.invokeLater(b::doClick);
    }
}
