package com.teltarex.dsc.service;

import static com.teltarex.dsc.SwingTestSupport.answerDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltarex.dsc.model.CertificateParseResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** TokenService against the USB token and certutil stand-ins in stubs/ (see the pom's surefire settings). */
public class TokenServiceTest {

    /**
     * Title by which the background answerer finds the PIN dialog.
     */
    public static final String PIN_DIALOG = "Token PIN — DSC Auth";
    public static final String READER     = "FT ePass2003Auto 0";
    /**
     * Read once at class load; if the property is unset, Path.of(null) throws and the class cannot
     * load.
     */
    public static final Path   SETTINGS   = Path.of(System.getProperty("dsc.token.settings"));

    private final TokenService tokenService = new TokenService();

    /** Writes the token stand-in's settings: the sample certificate kept as layout says. */
    public static void insertToken(Path settings, String reader, boolean present, String layout) throws IOException {
        Files.writeString(settings, "reader=" + reader + "\ncard.present=" + present
                + "\ncard.model=ePass2003\npin=1234\npin.reference=81\nlayout=" + layout
                + "\ncertificate=" + Path.of("stubs/sample-dsc.pem").toAbsolutePath() + "\n");
    }

    /**
     * The answer thread waits for the dialog in the background while the read runs here. The
     * method returns the message of whatever exception the read throws.
     */
    private String readError(String pin, int option) {
        answerDialog(PIN_DIALOG, pin, option);
        return assertThrows(Exception.class, tokenService::readCertificateFromToken).getMessage();
    }

    @Test
    void detectsTheTokenOnlyWhenACardIsInAPhysicalReader() throws Exception {
        insertToken(SETTINGS, READER, true, "pkcs15");
        assertTrue(tokenService.isTokenPresent());

        // With no card, the read fails before asking for a PIN.
        insertToken(SETTINGS, READER, false, "pkcs15");
        assertFalse(tokenService.isTokenPresent());
        assertTrue(assertThrows(Exception.class, tokenService::readCertificateFromToken)
                .getMessage().startsWith("No USB token detected"));

        // A virtual reader is not counted even with a card in it.
        insertToken(SETTINGS, "Microsoft Virtual Smart Card 0", true, "pkcs15");
        assertFalse(tokenService.isTokenPresent());
    }

    @ParameterizedTest
    @ValueSource(strings = {"piv", "pkcs15", "file"})
    void readsTheCertificateAndTokenModel(String layout) throws Exception {
        insertToken(SETTINGS, READER, true, layout);
        answerDialog(PIN_DIALOG, "1234", JOptionPane.OK_OPTION);
        CertificateParseResult cert = tokenService.readCertificateFromToken();

        assertEquals("Asha Rao", cert.getCommonName());
        assertEquals("5A17C0DE2026", cert.getSerialNumber());
        assertEquals("ePass2003", cert.getTokenModel());
    }

    @Test
    void wrongPinsCountDownThenLockTheToken(@TempDir Path dir) throws Exception {
        // a card of its own, so that its retry counter is not the other tests' one
        Path own = dir.resolve("token.properties");
        insertToken(own, READER, true, "pkcs15");
        System.setProperty("dsc.token.settings", own.toString());
        try {
            // Two wrong PINs report Incorrect PIN, the third locks the token, and after that even
            // the correct 1234 gets the locked message.
            assertTrue(readError("0000", JOptionPane.OK_OPTION).startsWith("Incorrect PIN"));
            assertTrue(readError("0000", JOptionPane.OK_OPTION).startsWith("Incorrect PIN"));
            assertEquals("Token PIN is LOCKED. Contact your administrator.", readError("0000", JOptionPane.OK_OPTION));
            assertEquals("Token PIN is LOCKED. Contact your administrator.", readError("1234", JOptionPane.OK_OPTION));
        } finally {
            System.setProperty("dsc.token.settings", SETTINGS.toString());
        }
    }

    @Test
    void cancelledPinDialogStopsTheRead() throws Exception {
        insertToken(SETTINGS, READER, true, "pkcs15");
        // A null text types nothing, and CANCEL closes the dialog.
        assertEquals("PIN entry cancelled. Cannot proceed without PIN.", readError(null, JOptionPane.CANCEL_OPTION));
    }

    @Test
    void cardWithoutCertificateAsksForMiddleware() throws Exception {
        // The none layout keeps the certificate nowhere the service looks.
        insertToken(SETTINGS, READER, true, "none");
        assertTrue(readError("1234", JOptionPane.OK_OPTION).contains("No middleware is installed"));
    }
}
