/*
 * Reports errors to the user. Each message is logged at SEVERE first and then shown in a modal
 * error dialog titled AbaClient; the dialog is skipped in a headless JVM.
 */
package ch.abacus.abaclient.lib;

import java.awt.GraphicsEnvironment;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;
import javax.swing.JOptionPane;

/**
 * Error dialogs. Every message is logged; without a display it is only logged.
 */
public final class DialogCenter {

    private static final Logger LOG = Logger.getLogger(DialogCenter.class.getSimpleName());

    private DialogCenter() {
    }

    public static void showExceptionDialog(String message) {
        LOG.log(Level.SEVERE, message);
        show(message);
    }

    public static void showExceptionDialog(Throwable throwable, @Nullable String message) {
        LOG.log(Level.SEVERE, message, throwable);
        // Example: the message Unerwarteter Fehler with a NullPointerException that has no message
        // gives Unerwarteter Fehler, a line break and java.lang.NullPointerException. A null or
        // empty message shows the cause alone.
        String cause = throwable.getMessage() != null ? throwable.getMessage() : throwable.toString();
        show(message == null || message.isEmpty() ? cause : message + "\n" + cause);
    }

    private static void show(String text) {
        if (!GraphicsEnvironment.isHeadless()) {
            JOptionPane.showMessageDialog(null, text, "AbaClient", JOptionPane.ERROR_MESSAGE);
        }
    }
}
