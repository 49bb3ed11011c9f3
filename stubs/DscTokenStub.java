/*
 * STAND-IN for a USB crypto token in a PC/SC reader, for machines without one; not part of
 * the product. A JCA provider offering a javax.smartcardio TerminalFactory of type
 * "DscTokenStub": register it with -Djava.security.properties=stubs/token.security and choose
 * it with -Djavax.smartcardio.TerminalFactory.DefaultType=DscTokenStub.
 *
 * Reader, card, PIN and certificate come from a settings file (system property
 * dsc.token.settings, default stubs/token.properties) that is read on every call, so editing
 * it inserts or removes the token while the program runs. The card answers the APDUs that
 * TokenService sends (SELECT, VERIFY, GET DATA, READ BINARY) from that data. The PIN retry
 * counter lives in memory, one per settings file, for as long as the JVM runs.
 */

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Provider;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

public class DscTokenStub extends Provider {

    private static final byte[] PIV_AID    = {(byte) 0xA0, 0x00, 0x00, 0x03, 0x08};
    private static final byte[] PKCS15_AID = {(byte) 0xA0, 0x00, 0x00, 0x00, 0x63,
                                              0x50, 0x4B, 0x43, 0x53, 0x2D, 0x31, 0x35};
    private static final byte[] PIV_CERT_TAG = {0x5C, 0x03, 0x5F, (byte) 0xC1, 0x0A};
    private static final int    PIN_TRIES  = 3;

    /** Remaining PIN tries, per settings file: the card's own counter. */
    private static final Map<Path, Integer> TRIES = new ConcurrentHashMap<>();

    public DscTokenStub() {
        super("DscTokenStub", "1.0", "USB token stand-in for javax.smartcardio");
        put("TerminalFactory.DscTokenStub", Factory.class.getName());
    }

    private static Path settingsPath() {
        return Path.of(System.getProperty("dsc.token.settings", "stubs/token.properties")).toAbsolutePath();
    }

    /** The settings as they are now; no file means no reader. */
    private static Properties settings() {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(settingsPath())) {
            p.load(r);
        } catch (IOException e) {
            // no settings file: no reader attached
        }
        return p;
    }

    // ── javax.smartcardio SPI ────────────────────────────────────────────────

    public static class Factory extends TerminalFactorySpi {
        public Factory(Object params) { }

        @Override protected CardTerminals engineTerminals() { return new Terminals(); }
    }

    static class Terminals extends CardTerminals {
        @Override public List<CardTerminal> list(State state) {
            // Any state other than ALL throws here. The javax.smartcardio
            // CardTerminals.list(State) instead filters terminals by state, for example
            // CARD_PRESENT.
            if (state != State.ALL) throw new UnsupportedOperationException("list(" + state + ")");
            String reader = settings().getProperty("reader", "").trim();
            return reader.isEmpty() ? List.of() : List.of(new Terminal(reader));
        }

        /**
         * This stub throws instead of blocking until a terminal changes state or the timeout
         * passes, as javax.smartcardio does.
         */
        @Override public boolean waitForChange(long timeout) { throw new UnsupportedOperationException(); }
    }

    static class Terminal extends CardTerminal {
        private final String name;

        Terminal(String name) { this.name = name; }

        @Override public String getName() { return name; }

        @Override public boolean isCardPresent() { return cardIn(settings()); }

        private boolean cardIn(Properties s) {
            return name.equals(s.getProperty("reader", "").trim())
                && Boolean.parseBoolean(s.getProperty("card.present", "false").trim());
        }

        /**
         * The protocol argument is ignored and any string is accepted, and getProtocol always
         * answers T=1. The javax.smartcardio connect rejects unknown protocol names and protocols
         * the card does not support.
         */
        @Override public Card connect(String protocol) throws CardException {
            Properties s = settings();   // one reading: the card is the one found present
            if (!cardIn(s)) throw new CardNotPresentException("No card present in " + name);
            return new TokenCard(s);
        }

        /**
         * Both waits throw here, whereas javax.smartcardio blocks until the card is inserted or
         * removed or the timeout runs out.
         */
        @Override public boolean waitForCardPresent(long timeout) { throw new UnsupportedOperationException(); }
        @Override public boolean waitForCardAbsent(long timeout)  { throw new UnsupportedOperationException(); }
    }

    // ── The card ─────────────────────────────────────────────────────────────

    static class TokenCard extends Card {
        private final Path   key = settingsPath();
        private final String layout;
        private final byte[] pin;
        private final int    pinRef;
        private final byte[] cert;      // DER, or null when the card holds none
        private final String certDf;    // DF that holds the certificate EF
        private final int    certFid;
        private String  df = "mf";      // current DF: mf, piv or pkcs15
        private Integer ef;             // current EF, null when none is selected
        private final CardChannel channel = new Channel();

        TokenCard(Properties s) throws CardException {
            pin    = s.getProperty("pin", "").trim().getBytes(StandardCharsets.US_ASCII);
            pinRef = Integer.parseInt(s.getProperty("pin.reference", "81").trim(), 16);
            String file = s.getProperty("certificate", "").trim();
            String lay  = s.getProperty("layout", "none").trim();
            cert   = file.isEmpty() || lay.equals("none") ? null : readCert(key.resolveSibling(file));
            layout = cert == null ? "none" : lay;
            certDf  = layout.equals("pkcs15") ? "pkcs15" : "mf";
            certFid = layout.equals("pkcs15") ? 0x4301 : layout.equals("file") ? 0xC000 : -1;
        }

        private static byte[] readCert(Path file) throws CardException {
            try (InputStream in = Files.newInputStream(file)) {
                return CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded();
            } catch (Exception e) {
                throw new CardException("Token stand-in cannot load its certificate " + file, e);
            }
        }

        ResponseAPDU answer(CommandAPDU c) {
            switch (c.getINS()) {
                case 0xA4: return sw(select(c));
                case 0x20: return sw(verify(c));
                case 0xCB: return getData(c);
                case 0xB0: return readBinary(c);
                default:   return sw(0x6D00);                     // INS not supported
            }
        }

        private int select(CommandAPDU c) {
            byte[] d = c.getData();
            if (c.getP1() == 0x04) {                              // by application name
                String app = Arrays.equals(d, PIV_AID) ? "piv" : Arrays.equals(d, PKCS15_AID) ? "pkcs15" : null;
                if (app == null || !app.equals(layout)) return 0x6A82;
                df = app; ef = null;
                return 0x9000;
            }
            if (d.length != 2 || c.getP1() > 0x02) return 0x6A86;
            int fid = ((d[0] & 0xFF) << 8) | (d[1] & 0xFF);
            if (c.getP1() == 0x00 && fid == 0x3F00) { df = "mf"; ef = null; return 0x9000; }
            if (c.getP1() != 0x02 && fid == 0x5015 && df.equals("mf") && layout.equals("pkcs15")) {
                df = "pkcs15"; ef = null;
                return 0x9000;
            }
            if (c.getP1() != 0x01 && fid == certFid && df.equals(certDf)) { ef = fid; return 0x9000; }
            return 0x6A82;                                        // file not found
        }

        private int verify(CommandAPDU c) {
            if (c.getP2() != pinRef) return 0x6A88;               // no such PIN reference
            int left = TRIES.getOrDefault(key, PIN_TRIES);
            if (left == 0) return 0x6983;                         // blocked
            if (Arrays.equals(c.getData(), pin)) { TRIES.put(key, PIN_TRIES); return 0x9000; }
            TRIES.put(key, --left);
            return 0x63C0 | left;
        }

        private ResponseAPDU getData(CommandAPDU c) {
            if (!df.equals("piv") || !Arrays.equals(c.getData(), PIV_CERT_TAG)) return sw(0x6A82);
            byte[] object = concat(tlv(0x70, cert), tlv(0x71, new byte[]{0x00}), tlv(0xFE, new byte[0]));
            return withSw(tlv(0x53, object), 0x9000);
        }

        private ResponseAPDU readBinary(CommandAPDU c) {
            if (ef == null) return sw(0x6986);                    // no current EF
            int offset = (c.getP1() << 8) | c.getP2();
            if (offset >= cert.length) return sw(0x6B00);         // offset past the end
            int n = Math.min(c.getNe(), cert.length - offset);
            return withSw(Arrays.copyOfRange(cert, offset, offset + n), 0x9000);
        }

        class Channel extends CardChannel {
            @Override public Card getCard() { return TokenCard.this; }
            @Override public int getChannelNumber() { return 0; }
            /**
             * Commands go straight to answer() without checks. The javax.smartcardio transmit
             * rejects a MANAGE CHANNEL APDU with IllegalArgumentException.
             */
            @Override public ResponseAPDU transmit(CommandAPDU command) { return answer(command); }
            /**
             * The ByteBuffer form throws here, although javax.smartcardio sends the command like
             * the CommandAPDU form does.
             */
            @Override public int transmit(ByteBuffer command, ByteBuffer response) { throw new UnsupportedOperationException(); }
            @Override public void close() { throw new IllegalStateException("Cannot close the basic channel"); }
        }

        @Override public CardChannel getBasicChannel() { return channel; }
        /**
         * This only resets the selected DF and EF and ignores reset. The card and its channel keep
         * answering afterwards, whereas after a javax.smartcardio disconnect further calls raise
         * IllegalStateException.
         */
        @Override public void disconnect(boolean reset) { df = "mf"; ef = null; }
        @Override public String getProtocol() { return "T=1"; }
        /**
         * getATR, openLogicalChannel, beginExclusive, endExclusive and transmitControlCommand all
         * throw in this stub. A javax.smartcardio Card returns the ATR and passes the other
         * requests on to the card.
         */
        @Override public ATR getATR() { throw new UnsupportedOperationException(); }
        @Override public CardChannel openLogicalChannel() { throw new UnsupportedOperationException(); }
        @Override public void beginExclusive() { throw new UnsupportedOperationException(); }
        @Override public void endExclusive() { throw new UnsupportedOperationException(); }
        @Override public byte[] transmitControlCommand(int code, byte[] command) { throw new UnsupportedOperationException(); }
    }

    // ── BER-TLV and response helpers ─────────────────────────────────────────

    private static byte[] tlv(int tag, byte[] value) {
        int n = value.length;
        byte[] len = n < 0x80 ? new byte[]{(byte) n}
                   : n < 0x100 ? new byte[]{(byte) 0x81, (byte) n}
                   : new byte[]{(byte) 0x82, (byte) (n >> 8), (byte) n};
        return concat(new byte[]{(byte) tag}, len, value);
    }

    private static byte[] concat(byte[]... parts) {
        ByteBuffer b = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] p : parts) b.put(p);
        return b.array();
    }

    private static ResponseAPDU sw(int sw) { return withSw(new byte[0], sw); }

    private static ResponseAPDU withSw(byte[] data, int sw) {
        return new ResponseAPDU(concat(data, new byte[]{(byte) (sw >> 8), (byte) sw}));
    }
}
