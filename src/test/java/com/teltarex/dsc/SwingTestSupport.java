package com.teltarex.dsc;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/** Lets a test act as the user on the program's windows and modal dialogs (needs a display). */
public final class SwingTestSupport {

    private SwingTestSupport() { }

    /**
     * In the background, waits for the dialog titled title, types text into its password
     * field when text is given, and chooses option (JOptionPane.OK_OPTION, YES_OPTION, ...).
     */
    public static void answerDialog(String title, String text, int option) {
        Thread t = new Thread(() -> {
            await(() -> dialog(title) != null, "dialog '" + title + "'");
            JDialog d = dialog(title);
            // JOptionPane clears its value when its "shown" event arrives, a moment after it shows
            try { Thread.sleep(300); } catch (InterruptedException e) { return; }
            SwingUtilities.invokeLater(() -> {
                if (text != null) find(d, JPasswordField.class, f -> true).setText(text);
                find(d, JOptionPane.class, p -> true).setValue(option);
            });
        }, "answer " + title);
        t.setDaemon(true);
        t.start();
    }

    private static JDialog dialog(String title) {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) return (JDialog) w;
        }
        return null;
    }

    /** The first component below root of the given type that matches, or null. */
    public static <T> T find(Container root, Class<T> type, Predicate<T> match) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && match.test(type.cast(c))) return type.cast(c);
            if (c instanceof Container) {
                T found = find((Container) c, type, match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits up to 20 s for the condition; fails the test naming what did not happen. */
    public static void await(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            try { Thread.sleep(50); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
    }
}
