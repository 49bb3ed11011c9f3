/*
 * Finds a physical smart-card reader that holds a card, asks the user once for a PIN in a Swing
 * dialog, and returns the parsed certificate from the token. readCertificateFromToken first talks
 * to the card through javax.smartcardio, reached only by reflection, and sends ISO 7816 APDUs that
 * verify the PIN and then probe PIV, PKCS#15 and fixed file IDs for bytes that parse as X.509. If
 * that path returns null without a PIN error, it falls back to the SunMSCAPI Windows-MY key store
 * and takes the first alias whose private-key entry opens with the PIN. Reader discovery and the
 * token model come from smartcardio or from parsing the text that the Windows certutil -scinfo
 * command prints. A PIN error from either path ends the call with a user-facing exception and does
 * not fall through.
 */
package com.teltarex.dsc.service;

import com.teltarex.dsc.model.CertificateParseResult;

import java.awt.Font;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.Timer;

/**
 * Keeps no state between calls except the parser, so each call lists the readers again and reopens
 * the card.
 */
public class TokenService {

    private static final Logger log = Logger.getLogger(TokenService.class.getName());
    /**
     * Used by both read paths to turn DER bytes into a CertificateParseResult.
     */
    private final CertificateParserService parserService = new CertificateParserService();

    /**
     * Lower-case substrings: isVirtualReader lower-cases a reader name and rejects it if any entry
     * appears anywhere in it, so a name such as "Software Reader 0" is excluded.
     */
    private static final String[] VIRTUAL_READER_KEYWORDS = {
        "windows hello", "microsoft virtual", "virtual smart card",
        "tpm virtual", "emulated", "software"
    };

    /**
     * Throws instead of returning null when no reader holds a card, when the PIN dialog is
     * cancelled or left empty, or when both paths fail.
     */
    public CertificateParseResult readCertificateFromToken() throws Exception {
        String physicalReader = getPhysicalReaderName();
        if (physicalReader == null) {
            throw new Exception("No USB token detected.\n\nPlease insert your DSC USB token and try again.");
        }
        log.info("Reader: [" + physicalReader + "]");

        // Single secure PIN dialog
        char[] pin = collectPin();
        // collectPin returns null for both Cancel and an empty PIN, so both cases end here.
        if (pin == null) {
            throw new Exception("PIN entry cancelled. Cannot proceed without PIN.");
        }
        try {
            // Path 1: direct APDU — no middleware required
            CertificateParseResult direct = readFromCardDirectly(physicalReader, pin);
            if (direct != null) {
                log.info("Cert read via direct APDU.");
                return direct;
            }
            // Path 2: SunMSCAPI fallback — middleware installed
            log.info("Direct APDU failed, trying SunMSCAPI fallback.");
            // Wrong-PIN and locked-PIN errors from the direct path propagate before this line, so
            // the fallback never retries a PIN the card has rejected.
            return readViaSunMscApi(physicalReader, pin);
        } finally {
            // Runs on every exit, including exceptions, so the char array from the dialog is
            // zeroed once both paths are done with it.
            Arrays.fill(pin, '\0');
        }
    }

    /**
     * Goes through the same search as a full read, including the certutil fallback, so this check
     * can start an external process.
     */
    public boolean isTokenPresent() { return getPhysicalReaderName() != null; }

    // ── PATH 1 ────────────────────────────────────────────────────────────────

    private CertificateParseResult readFromCardDirectly(String readerName, char[] pin) throws Exception {
        // Declared outside the try so the finally block can disconnect any card that was opened,
        // even when a later step throws.
        Object cardObj = null;
        try {
            // Use wildcard "*" — allows any card protocol the reader supports.
            Object terminal = getTerminal(readerName);
            // Null means the terminal list had no exact, partial or physical match, and returning
            // null hands control to SunMSCAPI.
            if (terminal == null) return null;

            Class<?> cardTermClz = Class.forName("javax.smartcardio.CardTerminal");
            cardObj = cardTermClz.getMethod("connect", String.class)
                    .invoke(terminal, "*");
            Class<?> cardClz = Class.forName("javax.smartcardio.Card");
            Object channel = cardClz.getMethod("getBasicChannel").invoke(cardObj);
            // The wrapper resolves the smartcardio methods once, so each later command costs a
            // single reflective transmit.
            APDU apdu = new APDU(channel);

            // Optional PIN verification; tokens without VERIFY support are read without it
            if (!verifyPin(apdu, pin)) {
                log.info("VERIFY APDU not supported by this token — reading cert without PIN verification.");
            }

            // Read cert from PIV / PKCS#15 / direct file scan
            byte[] certDer = readCertBytes(apdu);
            // Null here means none of PIV, PKCS#15 or the file scan produced bytes that parse as
            // X.509.
            if (certDer == null) return null;

            CertificateParseResult result = parserService.parse(certDer);

            // Look up the token model from certutil output
            String model = getTokenModelFromCertutil(readerName);
            // The model is optional, and a failed or empty certutil lookup leaves the parser's
            // result as it was.
            if (model != null) {
                result.setTokenModel(model);
            }

            return result;

        } catch (Exception e) {
            // Messages from the whole cause chain are upper-cased so that hex status words and
            // keywords match. For example, verifyPin's "Incorrect PIN ... 2 attempt(s) remaining"
            // text matches INCORRECT here and comes back from translatePinError as "Incorrect PIN.
            // Please try again."
            String msg = fullMessage(e).toUpperCase();
            // Wrong PIN / locked: propagate immediately — no point trying SunMSCAPI
            if (msg.contains("6300") || msg.contains("63C") ||
                msg.contains("6983") || msg.contains("WRONG") ||
                msg.contains("INCORRECT") || msg.contains("LOCKED") ||
                msg.contains("BLOCKED")) {
                throw translatePinError(e, msg);
            }
            log.fine("Direct APDU read failed: " + e.getMessage());
            // Any other failure, such as a missing smartcardio class or a transmit error, counts
            // as "no result" so that SunMSCAPI gets its turn.
            return null;
        } finally {
            // Disconnect with resetCard=false to leave token in clean state for next call
            disconnectCard(cardObj);
        }
    }

    /**
     * Verify PIN via VERIFY APDU: 00 20 00 <ref> Lc [pinBytes].
     * Returns true on success, false if no PIN reference was accepted.
     * Throws if the PIN was definitively wrong or the token is locked.
     */
    private boolean verifyPin(APDU apdu, char[] pin) throws Exception {
        // Each PIN character becomes one ASCII byte, so a four-digit PIN gives Lc = 4 and a
        // nine-byte command.
        byte[] pinBytes = new String(pin).getBytes(StandardCharsets.US_ASCII);
        // References are tried in this order and the loop stops at the first 9000. Any status that
        // is neither success nor a PIN error moves on to the next reference, so up to four VERIFY
        // commands can be sent.
        for (int ref : new int[]{0x80, 0x81, 0x01, 0x00}) {
            byte[] verifyCmd = new byte[5 + pinBytes.length];
            verifyCmd[0] = 0x00;           // CLA
            verifyCmd[1] = 0x20;           // INS VERIFY
            verifyCmd[2] = 0x00;           // P1
            verifyCmd[3] = (byte) ref;     // P2: PIN reference
            verifyCmd[4] = (byte) pinBytes.length;   // Lc
            System.arraycopy(pinBytes, 0, verifyCmd, 5, pinBytes.length);
            int sw = apdu.sw(verifyCmd);
            log.info("VERIFY P2=" + String.format("%02X", ref) + " SW="
                    + String.format("%04X", sw));
            if (sw == 0x9000) return true;
            // 63xx means the PIN was rejected, and the low nibble is taken as the retry count:
            // 63C2 reports 2 attempts left, while 63C0 or a bare 6300 is reported as locked.
            if ((sw & 0xFF00) == 0x6300) {
                int r = sw & 0x0F;
                if (r == 0) throw new Exception("Token PIN is LOCKED.\nContact your administrator.");
                throw new Exception("Incorrect PIN.\n\n" + r + " attempt(s) remaining before the token locks.");
            }
            // 6983 is the ISO 7816 status for an authentication method that is blocked.
            if (sw == 0x6983)
                throw new Exception("Token PIN is LOCKED.\nContact your administrator.");
            // Other status words: try the next PIN reference
        }
        return false;  // card does not support/require PIN
    }

    /** Try PIV, then PKCS#15, then a direct file scan */
    private byte[] readCertBytes(APDU apdu) {

        // PIV standard
        byte[] piv = tryPiv(apdu);
        // The first method that yields parseable bytes wins and later probes are never sent, so
        // which file is left selected on the card depends on the branch that succeeded.
        if (piv != null) { log.info("Cert via PIV"); return piv; }

        // PKCS#15
        byte[] pkcs15 = tryPkcs15(apdu);
        if (pkcs15 != null) { log.info("Cert via PKCS#15"); return pkcs15; }

        // Direct file scan
        byte[] direct = tryDirectScan(apdu);
        if (direct != null) { log.info("Cert via direct scan"); return direct; }

        return null;
    }

    private byte[] tryPiv(APDU apdu) {
        try {
            // SELECT by application identifier. buildSelect supplies CLA, INS, P1 and P2 around
            // the bytes given here.
            byte[] sel = buildSelect(new byte[]{(byte)0xA0, 0x00, 0x00, 0x03, 0x08});
            // Accepts any 90xx status or 6100; any other status means the application did not
            // answer and PIV is skipped.
            int sw = apdu.sw(sel); if ((sw & 0xFF00) != 0x9000 && sw != 0x6100) return null;
            // GET DATA (INS CB, P1P2 3FFF) with a 5C tag list of length 3 and Le 00. Only the
            // response body is kept, and its status word is not examined.
            byte[] tlv70 = apdu.data(new byte[]{0x00, (byte)0xCB, 0x3F, (byte)0xFF, 0x05, 0x5C, 0x03, 0x5F, (byte)0xC1, 0x0A, 0x00});
            if (tlv70 == null) return null;
            // Try the inner cert of a 0x70 TLV, then the raw bytes
            return extractCertFromTlv70(tlv70);
        } catch (Exception e) { log.fine("PIV: "+e.getMessage()); return null; }
    }

    /**
     * A file is accepted only if parseCert succeeds on its bytes, so a non-certificate file at one
     * path just moves the search on to the next path.
     */
    private byte[] tryPkcs15(APDU apdu) {
        // For each known path: select the DF, select the EF, then read it
        int[][] paths = {
            {0x5015, 0x4301}, {0x5015, 0x4302}, {-1, 0x4301}
        };
        // An entry with -1 skips the DF step and selects the EF relative to whatever DF is
        // currently selected.
        for (int[] p : paths) {
            try {
                // Select DF (skipped when -1)
                if (p[0] != -1) {
                    // SELECT with P1=01 (child DF by file ID) and P2=0C (no response data). The
                    // file ID is split high byte first, so 0x5015 is sent as 50 15.
                    int sw = apdu.sw(new byte[]{0x00, (byte)0xA4, 0x01, 0x0C, 0x02,
                                                (byte)(p[0]>>8), (byte)(p[0]&0xFF)});
                    // 9100 is accepted as success here alongside 90xx and 6100.
                    if ((sw&0xFF00)!=0x9000 && sw!=0x6100 && sw!=0x9100) continue;
                }
                // Select EF
                int sw2 = apdu.sw(new byte[]{0x00, (byte)0xA4, 0x02, 0x04, 0x02,
                                             (byte)(p[1]>>8), (byte)(p[1]&0xFF)});
                // The EF step also accepts 6200, a warning status, before reading.
                if ((sw2&0xFF00)!=0x9000 && sw2!=0x6100 && sw2!=0x9100 && sw2!=0x6200) continue;

                // Read the selected file
                byte[] cert = readBinaryFull(apdu);
                // An exception anywhere inside one path, including a transmit failure, is
                // swallowed and the next path is tried.
                if (cert != null && parseCert(cert) != null) {
                    // For the entry with no DF, Integer.toHexString(-1) logs "ffffffff".
                    log.info("Found cert at DF=" + Integer.toHexString(p[0]) + "/" + Integer.toHexString(p[1]));
                    return cert;
                }
            } catch (Exception ignored) {}
        }
        // Last resort: select by AID, then try each known file
        try {
            // Last resort: selects the application by AID instead of by path, then tries both EF
            // IDs inside it; here the EF step needs a 90xx status.
            int sw = apdu.sw(buildSelect(new byte[]{(byte)0xA0, 0x00, 0x00, 0x00, 0x63, 0x50, 0x4B, 0x43, 0x53, 0x2D, 0x31, 0x35}));
            if ((sw&0xFF00)==0x9000 || sw==0x6100) {
                for (int fid : new int[]{0x4301, 0x4302}) {
                    try {
                        if ((apdu.sw(new byte[]{0x00, (byte)0xA4, 0x02, 0x04, 0x02, (byte)(fid>>8), (byte)(fid&0xFF)})&0xFF00)==0x9000) {
                            byte[] cert = readBinaryFull(apdu);
                            if (cert!=null && parseCert(cert)!=null) return cert;
                        }
                    } catch (Exception ignored) {}
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Selecting the MF (3F00) first moves back to the root after the PIV and PKCS#15 probes; the
     * status of that select is ignored.
     */
    private byte[] tryDirectScan(APDU apdu) {
        // Select MF, then try each known file ID
        try { apdu.sw(new byte[]{0x00, (byte)0xA4, 0x00, 0x0C, 0x02, 0x3F, 0x00}); } catch (Exception ignored) {}
        for (int fid : new int[]{0xC000, 0xC001}) {
            try {
                // P1=00 selects by file ID relative to the current directory.
                int sw = apdu.sw(new byte[]{0x00, (byte)0xA4, 0x00, 0x0C, 0x02, (byte)(fid>>8), (byte)(fid&0xFF)});
                if ((sw&0xFF00)==0x9000 || sw==0x6100 || sw==0x9100) {
                    byte[] cert = readBinaryFull(apdu);
                    if (cert != null && parseCert(cert) != null) return cert;
                }
            } catch (Exception ignored) {}
        }
        return null;
    }

    // ── PATH 2 — SunMSCAPI (middleware required) ──────────────────────────────

    private CertificateParseResult readViaSunMscApi(String readerName, char[] pin) throws Exception {
        // SunMSCAPI is a Windows-only JDK provider, so on other platforms this is null and the
        // method throws the message below.
        Provider provider = Security.getProvider("SunMSCAPI");
        if (provider == null)
            throw new Exception(
                "Could not read certificate from the USB token.\n\n" +
                "No middleware is installed and direct card reading failed.\n\n" +
                "For HyperSecu HYP2003 tokens, please install the middleware from:\n" +
                "https://www.hypersecu.com/downloads\n\n" +
                "Or contact your system administrator.");

        // Windows-MY is the current user's personal certificate store; load(null, null) reads it
        // from the operating system.
        KeyStore ks = KeyStore.getInstance("Windows-MY", provider);
        ks.load(null, null);

        // Order: key-bearing (DSC) first, non-DSC last
        List<String> aliases = new ArrayList<>();
        Enumeration<String> en = ks.aliases();
        while (en.hasMoreElements()) aliases.add(en.nextElement());
        log.info("Windows-MY aliases: " + aliases);
        // Each alias is tried in the order returned here.
        aliases = orderByLikeliness(ks, aliases);

        for (String alias : aliases) {
            try {
                // The PIN is passed as the entry's protection. A trusted-certificate entry makes
                // the cast throw, and the catch below skips it unless its messages match a PIN
                // pattern.
                KeyStore.PrivateKeyEntry e = (KeyStore.PrivateKeyEntry) ks.getEntry(alias,
                        new KeyStore.PasswordProtection(pin));
                // A null entry just moves on to the next alias.
                if (e == null) continue;
                log.info("SunMSCAPI alias: [" + alias + "]");
                X509Certificate cert =
                        (X509Certificate) ks.getCertificate(alias);
                CertificateParseResult res = parserService.parse(cert.getEncoded());
                String model = getTokenModelFromCertutil(readerName);
                if (model != null) res.setTokenModel(model);
                return res;
            } catch (Exception ex) {
                // The first alias whose failure looks like a PIN error aborts the whole loop. The
                // wrong-PIN test runs before the locked test, so a message that matches both is
                // reported as a wrong PIN.
                String m = fullMessage(ex).toUpperCase();
                if (isPinWrong(m)) throw new Exception("Incorrect PIN. Please try again.\n\nWarning: too many wrong attempts will lock the token.");
                if (isLocked(m))   throw new Exception("Token PIN is LOCKED. Contact your administrator.");
                continue;
            }
        }
        // Reached when the store has no aliases or every alias failed with an error that is not a
        // PIN error.
        throw new Exception(
            "Could not read certificate from the USB token.\n\n" +
            "Reader: " + readerName + "\n\n" +
            "Direct card reading failed and no middleware is installed.\n" +
            "Please install HyperSecu middleware from:\n" +
            "https://www.hypersecu.com/downloads");
    }

    // ── APDU helpers ─────────────────────────────────────────────────────────

    private static class APDU {
        /**
         * A javax.smartcardio CardChannel, held as Object because every call to it goes through
         * reflection.
         */
        private final Object channel;
        private final Class<?> cmdClass, rspClass;
        private final Method transmit, getDataMethod, getSwMethod;
        /**
         * Overwritten by every sw call and read right after it, so a caller must take it before
         * sending another command.
         */
        byte[] lastData;

        /**
         * Throws if javax.smartcardio is absent; readFromCardDirectly turns that failure into a
         * null result.
         */
        APDU(Object channel) throws Exception {
            this.channel = channel;
            cmdClass     = Class.forName("javax.smartcardio.CommandAPDU");
            rspClass     = Class.forName("javax.smartcardio.ResponseAPDU");
            Class<?> chClass = Class.forName("javax.smartcardio.CardChannel");
            transmit     = chClass.getMethod("transmit", cmdClass);
            getDataMethod = rspClass.getMethod("getData");
            getSwMethod   = rspClass.getMethod("getSW");
        }

        /** Transmit and return SW; stores response data in lastData */
        int sw(byte[] cmd) throws Exception {
            // CommandAPDU parses Lc and Le out of the raw array, and a malformed array makes the
            // constructor throw, wrapped in an InvocationTargetException.
            Object command  = cmdClass.getConstructor(byte[].class).newInstance(cmd);
            Object response = transmit.invoke(channel, command);
            lastData = (byte[]) getDataMethod.invoke(response);
            // getSW returns the two status bytes as one int, for example 0x9000; invoke boxes it.
            return (Integer) getSwMethod.invoke(response);
        }

        /** Transmit and return the response data */
        byte[] data(byte[] cmd) throws Exception {
            // The status word is dropped, so callers of data cannot tell an error from an empty
            // body.
            sw(cmd);
            return lastData;
        }
    }

    // ── Card data helpers ────────────────────────────────────────────────────


    private byte[] buildSelect(byte[] aid) {
        // Builds SELECT by AID (P1=04, P2=0C) with no Le byte, so the card answers with a status
        // only; a five-byte AID gives a ten-byte command.
        byte[] cmd = new byte[5 + aid.length];
        cmd[0]=0x00; cmd[1]=(byte)0xA4; cmd[2]=0x04; cmd[3]=0x0C;
        cmd[4]=(byte)aid.length;
        System.arraycopy(aid,0,cmd,5,aid.length);
        return cmd;
    }

    /** Read binary fully — handles 62XX warnings, 6CXX updated Le, and multi-chunk files */
    private byte[] readBinaryFull(APDU apdu) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int readOffset = 0;
        // 0xF0 asks for 240 bytes per READ BINARY.
        int le = 0xF0; // start with safe chunk size
        while (true) {
            // The offset goes into P1 and P2 high byte first, so after two full chunks offset 480
            // (0x01E0) is sent as P1=01, P2=E0.
            int sw = apdu.sw(new byte[]{0x00, (byte)0xB0, (byte)(readOffset>>8), (byte)(readOffset&0xFF), (byte)le});
            byte[] chunk = apdu.lastData;
            // A 62xx warning that carries data is handled the same way as 9000.
            if (sw == 0x9000 || (sw & 0xFF00) == 0x6200) {
                if (chunk != null && chunk.length > 0) {
                    baos.write(chunk);
                    readOffset += chunk.length;
                    // A short chunk marks the end of the file: a 700-byte file reads 240, 240,
                    // then 220 and stops. A file of exactly 480 bytes ends when the next read
                    // returns an error status or no data.
                    if (chunk.length < le) break;
                } else break;
            } else if ((sw & 0xFF00) == 0x6C00) {
                // 6Cxx gives the exact length to request, so the same offset is sent again with Le
                // = xx; for example 6C20 retries with 32.
                le = sw & 0xFF;
                // retry with the corrected Le (loop — no recursion)
                continue;
            } else break;
        }
        byte[] result = baos.toByteArray();
        // Returns null, not an empty array, when nothing was read.
        return result.length > 0 ? result : null;
    }

    /**
     * Checks every byte position for tag 0x70, decodes a BER length in short form or one- or
     * two-byte long form, and returns the first value that parses as a certificate. For example,
     * 70 82 03 10 gives len 0x0310 = 784 and a 3-byte header, so the value starts at i+4.
     */
    private byte[] extractCertFromTlv70(byte[] data) {
        if (data == null) return null;
        // Try TLV 0x70 (PIV cert template)
        for (int i = 0; i < data.length - 3; i++) {
            if ((data[i]&0xFF) == 0x70) {
                int lb = data[i+1]&0xFF, len, hdr;
                if (lb < 0x80) { len=lb; hdr=1; }
                else if (lb==0x81) { len=data[i+2]&0xFF; hdr=2; }
                else if (lb==0x82) { len=((data[i+2]&0xFF)<<8)|(data[i+3]&0xFF); hdr=3; }
                else continue;
                // Skips any length that would run past the buffer, so copyOfRange never pads with
                // zeros.
                if (i+1+hdr+len <= data.length) {
                    byte[] c = Arrays.copyOfRange(data, i+1+hdr, i+1+hdr+len);
                    if (parseCert(c) != null) return c;
                }
            }
        }
        // Try raw bytes as-is
        return parseCert(data) != null ? data : null;
    }

    /**
     * DER certificates start with a SEQUENCE tag 0x30, so other input or input shorter than ten
     * bytes is rejected before CertificateFactory runs; any parse failure also returns null.
     */
    private X509Certificate parseCert(byte[] der) {
        if (der == null || der.length < 10 || (der[0]&0xFF) != 0x30) return null;
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception e) { return null; }
    }

    // ── Terminal / reader helpers ─────────────────────────────────────────────

    private String getPhysicalReaderName() {
        // Always exclude virtual readers — never use them even as last resort
        String r = smartcardioReader(false); if (r != null) return r;
        // The second pass first nulls a static field of the JDK's internal PC/SC class, then lists
        // the readers again.
        r = smartcardioReader(true);  if (r != null) return r;
        // Used only when neither smartcardio pass finds a physical reader with a card present.
        return certutilReader();
    }

    private String smartcardioReader(boolean flush) {
        try {
            Class<?> tfClz = Class.forName("javax.smartcardio.TerminalFactory");
            if (flush) {
                try {
                    Class<?> pct = Class.forName("sun.security.smartcardio.PCSCTerminals");
                    // Try each known field name; stop at the first one that can be cleared
                    for (String fname : new String[]{"implList", "terminals", "contextId", "CONTEXT_ID"}) {
                        try {
                            Field f = pct.getDeclaredField(fname);
                            f.setAccessible(true);
                            // Writing null fails for a primitive or final field, so any name whose
                            // write throws is skipped until one succeeds; if all fail, the listing
                            // runs without the flush.
                            f.set(null, null);
                            break;
                        } catch (Exception ignored) {}
                    }
                } catch (Exception ignored) {}
            }
            Object factory   = tfClz.getMethod("getDefault").invoke(null);
            Object terminals = tfClz.getMethod("terminals").invoke(factory);
            @SuppressWarnings("unchecked")
            List<Object> list = (List<Object>)
                    Class.forName("javax.smartcardio.CardTerminals").getMethod("list").invoke(terminals);
            // An empty list is not an error here; getPhysicalReaderName moves on to its next step.
            if (list == null || list.isEmpty()) return null;
            Class<?> ctClz = Class.forName("javax.smartcardio.CardTerminal");
            Method ip = ctClz.getMethod("isCardPresent");
            Method gn = ctClz.getMethod("getName");
            for (Object t : list) {
                String name = (String) gn.invoke(t);
                if (isVirtualReader(name)) continue;
                // Returns only a reader that reports a card present; the first such physical
                // reader in list order wins.
                if (Boolean.TRUE.equals(ip.invoke(t))) return name;
            }
            return null;
        } catch (Exception e) { log.fine("smartcardioReader: "+e.getMessage()); return null; }
    }

    /**
     * Each "--- Reader:" line in the certutil text starts a block, and the first non-virtual block
     * that contains SCARD_STATE_PRESENT supplies the name.
     */
    private String certutilReader() {
        try {
            List<String> lines = runCertutil();
            String cur = null;
            for (String line : lines) {
                line = line.trim();
                String ll = line.toLowerCase();
                if (ll.startsWith("--- reader:")) {
                    // The name is everything after the first colon, so "--- Reader: Token Reader
                    // 0" yields "Token Reader 0".
                    cur = line.substring(line.indexOf(':') + 1).trim();
                    if (isVirtualReader(cur)) { cur = null; } // skip virtual readers
                    continue;
                }
                if (cur != null && ll.contains("scard_state_present")) return cur;
            }
            return null;
        } catch (Exception e) { return null; }
    }

    /**
     * Does not check for a present card. The exact-name loop does not filter virtual readers; only
     * the partial-match and last-resort loops do.
     */
    private Object getTerminal(String readerName) throws Exception {
        Class<?> tfClz = Class.forName("javax.smartcardio.TerminalFactory");
        Object factory   = tfClz.getMethod("getDefault").invoke(null);
        Object terminals = tfClz.getMethod("terminals").invoke(factory);
        @SuppressWarnings("unchecked")
        List<Object> list = (List<Object>)
                Class.forName("javax.smartcardio.CardTerminals").getMethod("list").invoke(terminals);
        Method gn = Class.forName("javax.smartcardio.CardTerminal").getMethod("getName");
        // Exact match first
        for (Object t : list) if (readerName.equals(gn.invoke(t))) return t;
        // Partial name match, physical readers only
        for (Object t : list) {
            String name = (String) gn.invoke(t);
            if (isVirtualReader(name)) continue;
            String nl = name.toLowerCase(), rl = readerName.toLowerCase();
            // Matching works both ways, so a certutil name that is shorter or longer than the
            // smartcardio name can still match.
            if (nl.contains(rl) || rl.contains(nl)) return t;
        }
        // Last resort: first physical reader
        for (Object t : list) if (!isVirtualReader((String) gn.invoke(t))) return t;
        return null;
    }

    /**
     * Failures are ignored so that an error while closing cannot replace the result or exception
     * of the read.
     */
    private void disconnectCard(Object cardObj) {
        if (cardObj == null) return;
        try {
            Class.forName("javax.smartcardio.Card")
                 .getMethod("disconnect", boolean.class)
                 .invoke(cardObj, false);
        } catch (Exception ignored) {}
    }

    /**
     * stderr is merged into stdout and all output is read before waitFor, so the process cannot
     * block on a full pipe, and error text simply becomes lines for the parsers.
     */
    private List<String> runCertutil() throws Exception {
        ProcessBuilder pb = new ProcessBuilder("certutil", "-scinfo");
        pb.redirectErrorStream(true);
        Process p = pb.start();
        BufferedReader r = new BufferedReader(
                new InputStreamReader(p.getInputStream(),
                        StandardCharsets.UTF_8));
        List<String> lines = new ArrayList<>();
        String l;
        while ((l = r.readLine()) != null) lines.add(l);
        r.close(); p.waitFor();
        return lines;
    }

    /**
     * First looks for a "--- ... Card:" line inside the block of the reader whose lower-cased name
     * contains the target, stopping at that block's "--- Status:" line. Otherwise it takes the
     * first non-empty Card: line anywhere whose text does not contain "reader".
     */
    private String getTokenModelFromCertutil(String readerName) {
        try {
            List<String> lines = runCertutil();
            boolean nearby = false;
            String target = readerName.trim().toLowerCase();

            for (String line : lines) {
                line = line.trim();
                String ll = line.toLowerCase();
                if (ll.startsWith("--- reader:")) {
                    String thisReader = line.substring(line.indexOf(':') + 1).trim().toLowerCase();
                    // Each reader header resets nearby, so a Card: line is taken only from the
                    // matching block.
                    nearby = thisReader.contains(target);
                } else if (nearby && ll.startsWith("---") && ll.contains("card:")) {
                    int idx = ll.indexOf("card:");
                    // The index is found in the lower-cased copy but cut from the original line,
                    // so the model keeps its case; the +5 skips "card:".
                    if (idx >= 0) return line.substring(idx + 5).trim();
                } else if (nearby && ll.startsWith("--- status:")) {
                    break; // reached end of this reader block without finding card name
                }
            }

            // Fallback: scan for any "---  Card:" globally, excluding "reader"
            for (String line : lines) {
                line = line.trim();
                String ll = line.toLowerCase();
                if (ll.startsWith("---") && ll.contains("card:") && !ll.contains("reader")) {
                    int idx = ll.indexOf("card:");
                    if (idx >= 0) {
                        String attempt = line.substring(idx + 5).trim();
                        if (!attempt.isEmpty()) return attempt;
                    }
                }
            }
            return null;
        } catch (Exception e) { return null; }
    }

    // ── PIN collection ────────────────────────────────────────────────────────

    private char[] collectPin() {
        // Twelve columns wide; getPassword returns a fresh char array that the caller later
        // zeroes.
        JPasswordField pf = new JPasswordField(12);
        pf.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        // The modal dialog blocks this thread until it closes, so focus is requested from a
        // one-shot Swing timer that fires after 150 ms.
        Timer t = new Timer(150, e -> pf.requestFocusInWindow());
        t.setRepeats(false); t.start();
        int r = JOptionPane.showConfirmDialog(null,
                new Object[]{"Enter your USB token PIN:", pf},
                "Token PIN — DSC Auth",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (r != JOptionPane.OK_OPTION) return null;
        char[] pin = pf.getPassword();
        // An empty PIN is treated the same as Cancel.
        return (pin == null || pin.length == 0) ? null : pin;
    }

    // ── Error helpers ─────────────────────────────────────────────────────────

    private Exception translatePinError(Exception e, String msg) {
        // 63C0 is tested before the general 63C so that zero retries reads as locked. A message
        // with "63C2" goes on to the next branch and reports 2 attempts.
        if (msg.contains("LOCKED") || msg.contains("6983") || msg.contains("63C0")) {
            return new Exception("Token PIN is LOCKED. Contact your administrator.");
        }
        if (msg.contains("63C") || msg.contains("INCORRECT") || msg.contains("WRONG")) {
            int ix = msg.indexOf("63C");
            if (ix >= 0 && ix+3 < msg.length()) {
                try {
                    // A character after 63C that is not hex throws NumberFormatException, which
                    // falls through to the general message.
                    int r = Integer.parseInt(msg.substring(ix+3, ix+4), 16);
                    return new Exception("Incorrect PIN.\n\n" + r + " attempt(s) remaining.");
                } catch (Exception ignore) {}
            }
            return new Exception("Incorrect PIN. Please try again.");
        }
        // A message matching only 6300 or BLOCKED reaches this line and keeps the original
        // exception as its cause.
        return new Exception("Token error: " + e.getMessage(), e);
    }

    /** Returns true for aliases that are definitely NOT DSC (service principals, URLs, etc.). */
    private boolean isObviouslyNotDsc(String alias, KeyStore ks) {
        String l = alias.toLowerCase();
        if (l.contains(".com") ||
            l.contains(".org") || l.contains(".net") ||   // hostname → TLS
            l.contains("http") ||
            l.contains("@") ||                             // UPN convention
            l.contains("/") ||                             // path-like names
            l.contains("\\") ||                            // NT path
            l.contains("login.") ||
            l.contains("windows.net") ||
            l.contains("azure") ||
            l.contains("microsoft")) return true;
        // Self-signed certs with very long validity are treated as infrastructure certs
        try {
            Certificate c = ks.getCertificate(alias);
            // Certificates that are not X.509 are not treated as infrastructure.
            if (!(c instanceof X509Certificate)) return false;
            X509Certificate x = (X509Certificate) c;
            // Self-signed with more than 3650 days of validity
            boolean selfSigned = x.getIssuerX500Principal().equals(x.getSubjectX500Principal());
            // 315360000000 ms is 3650 days × 86,400,000 ms per day; the test uses the total span
            // from notBefore to notAfter, not the time that remains.
            long millis = x.getNotAfter().getTime() - x.getNotBefore().getTime();
            if (selfSigned && millis > 315360000000L) return true;
        } catch (Exception ignored) {}
        return false;
    }

    // ── Utility ───────────────────────────────────────────────────────────────

    private String fullMessage(Exception e) {
        // Walks the cause chain so that status words inside wrapped provider or reflection
        // exceptions still reach the matchers; for example "outer" caused by "SW=6983" becomes
        // "outer SW=6983 ".
        StringBuilder sb = new StringBuilder();
        Throwable t = e;
        while (t != null) {
            if (t.getMessage() != null) sb.append(t.getMessage()).append(" ");
            t = t.getCause();
        }
        return sb.toString();
    }

    /**
     * Expects upper-case input, as readViaSunMscApi passes it.
     */
    private boolean isPinWrong(String m) {
        return m.contains("WRONG") || m.contains("INCORRECT") || m.contains("63C") ||
                m.contains("ACCESS DENIED") || m.contains("ACCESS_DENIED") ||
                m.contains("8010006B") || m.contains("6982");
    }

    /**
     * Also expects upper-case input; it runs only after isPinWrong has returned false.
     */
    private boolean isLocked(String m) {
        return m.contains("LOCKED") || m.contains("BLOCKED") || m.contains("6983");
    }

    /**
     * A null name returns false, so it is treated as a physical reader.
     */
    private boolean isVirtualReader(String name) {
        if (name == null) return false;
        String n = name.toLowerCase();
        for (String kw : VIRTUAL_READER_KEYWORDS) if (n.contains(kw)) return true;
        return false;
    }

    /**
     * Returns the value of the first CN= part, so "CN=A B, O=X" gives "A B". With no CN part the
     * whole DN comes back, and null gives an empty string.
     */
    private String extractCN(String dn) {
        if (dn == null) return "";
        for (String p : dn.split(",")) {
            p = p.trim();
            if (p.toUpperCase().startsWith("CN=")) return p.substring(3).trim();
        }
        return dn;
    }

    /**
     * Order aliases by likelihood of being a genuine DSC:
     * non-repudiation certs first, then the rest, obvious non-DSC aliases last.
     */
    private List<String> orderByLikeliness(KeyStore ks, List<String> aliases) {
        // Three groups: aliases whose key usage has nonRepudiation set, all others, and the
        // obviously non-DSC ones.
        List<String> signing = new ArrayList<>();
        List<String> other = new ArrayList<>();
        List<String> notDsc = new ArrayList<>();
        for (String alias : aliases) {
            // The non-DSC test runs first, so a non-DSC alias lands last even if its certificate
            // has nonRepudiation set.
            if (isObviouslyNotDsc(alias, ks)) { notDsc.add(alias); continue; }
            try {
                Certificate c = ks.getCertificate(alias);
                if (c instanceof X509Certificate) {
                    boolean[] ku = ((X509Certificate) c).getKeyUsage();
                    // keyUsage[1] = nonRepudiation
                    if (ku != null && ku.length > 1 && ku[1]) { signing.add(alias); continue; }
                }
            } catch (Exception ignored) {}
            // Certificates without key usage, certificates that are not X.509, and lookup failures
            // all end up in the middle group.
            other.add(alias);
        }
        List<String> ordered = new ArrayList<>();
        // Each group keeps the order in which the store listed its aliases.
        ordered.addAll(signing);
        ordered.addAll(other);
        ordered.addAll(notDsc);
        return ordered;
    }
}
