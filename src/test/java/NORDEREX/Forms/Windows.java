package NORDEREX.Forms;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

// What the Swing tests do as a user would: wait for a dialog, read its message, press its buttons.
class Windows {

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
        }
    }

    // A JOptionPane's dialog, showing with that title.
    static Dialog showingOptionPane(String title) throws InterruptedException {
        Dialog[] found = new Dialog[1];
        waitFor("a message titled " + title, () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())
                        && find(w, JOptionPane.class, null) != null) found[0] = (Dialog) w;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static String message(Dialog dialog) {
        return String.valueOf(((JOptionPane) find(dialog, JOptionPane.class, null)).getMessage());
    }

    // Presses the button on the event thread without waiting, as a modal dialog may open behind it.
    static void press(Container window, String text) {
        AbstractButton button = (AbstractButton) find(window, AbstractButton.class, text);
        if (button == null) fail("no button " + text);
        SwingUtilities.invokeLater(button::doClick);
    }

    private static Component find(Container parent, Class<?> type, String text) {
        for (Component c : parent.getComponents()) {
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) return c;
            if (c instanceof Container) {
                Component inner = find((Container) c, type, text);
                if (inner != null) return inner;
            }
        }
        return null;
    }
}
