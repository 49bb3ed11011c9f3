package com.teltarex.dsc;

import static com.teltarex.dsc.SwingTestSupport.answerDialog;
import static com.teltarex.dsc.SwingTestSupport.await;
import static com.teltarex.dsc.SwingTestSupport.find;
import static com.teltarex.dsc.service.TokenServiceTest.PIN_DIALOG;
import static com.teltarex.dsc.service.TokenServiceTest.READER;
import static com.teltarex.dsc.service.TokenServiceTest.SETTINGS;
import static com.teltarex.dsc.service.TokenServiceTest.insertToken;

import com.teltarex.dsc.config.AppConfig;

import java.awt.Container;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A user's whole journey through the window, with the token and DSC backend stand-ins. */
class DscApplicationTest {

    /**
     * Shared by every test in the class; started by startBackend and stopped by stopBackend.
     */
    private static Process backend;

    @BeforeAll
    static void startBackend() throws Exception {
        URI base = URI.create(AppConfig.getInstance().getBaseUrl());
        backend = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "target/test-classes", "DscBackendStub", String.valueOf(base.getPort()), base.getPath())
                .redirectErrorStream(true).start();
        // the stand-in prints one line once it listens
        new BufferedReader(new InputStreamReader(backend.getInputStream())).readLine();
    }

    @AfterAll
    static void stopBackend() throws InterruptedException {
        // Waiting for the process to exit after destroy makes sure the port is free before the JVM
        // moves on.
        backend.destroy();
        backend.waitFor();
    }

    /**
     * invokeAndWait blocks until the EDT has run r, and it wraps r's exceptions, hence throws
     * Exception.
     */
    private static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    private static void click(Container tab, String text) {
        JButton b = find(tab, JButton.class, x -> x.getText().contains(text));
        // invokeLater rather than invokeAndWait, because the click may open a modal dialog and
        // would block the test thread until that dialog is answered.
        SwingUtilities.invokeLater(b::doClick);
    }

    /**
     * Polls for up to 20 s; labels with null text are skipped instead of throwing.
     */
    private static void awaitLabel(Container tab, String text) {
        await(() -> find(tab, JLabel.class, l -> l.getText() != null && l.getText().contains(text)) != null,
              "'" + text + "'");
    }

    private static void verifyIdentity(Container tab, String userId, String password) throws Exception {
        onEdt(() -> {
            // JPasswordField is a JTextField, so it is excluded here to reach the user ID field.
            find(tab, JTextField.class, f -> !(f instanceof JPasswordField)).setText(userId);
            find(tab, JPasswordField.class, f -> true).setText(password);
        });
        click(tab, "Verify Identity");
        awaitLabel(tab, "Identity verified.");
    }

    @Test
    void userEnrollsTheTokensDscAndThenVerifiesIt() throws Exception {
        // Card present in a physical reader with the pkcs15 layout, written before the window is
        // built.
        insertToken(SETTINGS, READER, true, "pkcs15");
        AtomicReference<DscApplication> app = new AtomicReference<>();
        onEdt(() -> {
            app.set(new DscApplication());
            app.get().setVisible(true);
        });
        try {
            JTabbedPane tabs = find(app.get().getContentPane(), JTabbedPane.class, t -> true);
            // Tab 0 is taken as the enroll tab and tab 1 as the verify tab, so the window's tab
            // order matters.
            Container enroll = (Container) tabs.getComponentAt(0);
            Container verify = (Container) tabs.getComponentAt(1);

            // Enroll tab: identity, certificate from the token, submit
            verifyIdentity(enroll, "EMP1001", "Welcome@1001");
            // Queued before the read click; the answering thread waits up to 20 s for the PIN
            // dialog.
            answerDialog(PIN_DIALOG, "1234", JOptionPane.OK_OPTION);
            click(enroll, "Read Certificate from Token");
            // The preview counts as loaded once it shows the sample certificate's common name.
            await(() -> find(enroll, JTextArea.class, a -> a.getText().contains("Asha Rao")) != null, "preview");
            // Both answers wait in parallel: Confirm gets YES, and the Submitted notice that
            // follows gets OK.
            answerDialog("Confirm", null, JOptionPane.YES_OPTION);
            answerDialog("Submitted", null, JOptionPane.OK_OPTION);
            click(enroll, "Submit Enrollment Request");
            awaitLabel(enroll, "Enrollment request submitted for EMP1001");

            // Verify tab: identity, then the token's DSC against the enrolled one
            onEdt(() -> tabs.setSelectedIndex(1));
            verifyIdentity(verify, "EMP1001", "Welcome@1001");
            answerDialog(PIN_DIALOG, "1234", JOptionPane.OK_OPTION);
            click(verify, "Read Token & Verify DSC");
            awaitLabel(verify, "Identity Verified");
        } finally {
            // Disposed in finally so a failed step does not leave the window open.
            onEdt(() -> app.get().dispose());
        }
    }
}
