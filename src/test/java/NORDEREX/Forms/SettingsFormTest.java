/*
 * Drives the proxy settings dialog through the Windows helpers. open shows it from the event
 * thread and waits until it is showing, while closeWith presses a button and reads the static
 * returnString once the dialog has hidden. returnString is shared by every dialog, so open first
 * sets it to a marker, which lets a test tell an untouched value from one the dialog wrote.
 */
package NORDEREX.Forms;

import static NORDEREX.Forms.Windows.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dialog;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

// The proxy settings dialog, opened modal with no parent as a program opens it, through its own buttons.
class SettingsFormTest {

    private SettingsForm open(String[] proxyParms) throws Exception {
        SettingsForm.returnString = "unchanged";
        SettingsForm form = new SettingsForm(null, proxyParms);
        // setVisible on a modal dialog blocks until it closes, so it runs later on the event
        // thread while the test thread polls isShowing.
        SwingUtilities.invokeLater(() -> form.setVisible(true));
        waitFor("the dialog to open", form::isShowing);
        return form;
    }

    private String closeWith(SettingsForm form, String button) throws Exception {
        press(form, button);
        // press returns before the click runs, so the result is read only after the dialog has
        // hidden.
        waitFor("the dialog to close", () -> !form.isVisible());
        return SettingsForm.returnString;
    }

    @Test
    void applyGivesTheManualSettings() throws Exception {
        assertEquals("proxy.local~3128~bob~secret", closeWith(open(new String[] {"proxy.local", "3128", "bob", "secret"}), "Apply"));
    }

    @Test
    void applyOnADirectConnectionGivesAnEmptyString() throws Exception {
        assertEquals("", closeWith(open(null), "Apply"));
    }

    @Test
    void cancelGivesNull() throws Exception {
        assertNull(closeWith(open(new String[] {"proxy.local", "3128", "", ""}), "Cancel"));
    }

    @Test
    void applyWithoutHostAndPortNamesThemAndKeepsTheDialogOpen() throws Exception {
        SettingsForm form = open(new String[] {"", "", "", ""});
        press(form, "Apply");
        Dialog message = showingOptionPane("Proxy Settings");
        // Each missing field gets its own CRLF-ended line, with the host before the port.
        assertEquals("Please complete the following before saving:\r\nProxy Server\r\nProxy Port\r\n", message(message));
        press(message, "OK");
        waitFor("the message to close", () -> !message.isVisible());
        assertTrue(form.isVisible());
        assertEquals("unchanged", SettingsForm.returnString);
        closeWith(form, "Cancel");
    }
}
