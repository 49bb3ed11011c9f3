/*
 * Turns certificate bytes (DER, PEM, or Base64 of DER) into a CertificateParseResult.
 * loadCertificate tries the platform X.509 factory first and then a Bouncy Castle PEM reader.
 * buildResult then fills the result from the parsed certificate: Base64 DER, hex serial, subject
 * and issuer DNs with fields split out, email, validity, SHA-1 and SHA-256 fingerprints, key
 * algorithm and size, and key usage names. The static block registers the Bouncy Castle provider
 * once per JVM when no provider named BC is present, and parse failures reach the caller as
 * exceptions.
 */
package com.teltarex.dsc.service;

import com.teltarex.dsc.model.CertificateParseResult;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.util.encoders.Hex;

/**
 * Parses DER or PEM X.509 certificate bytes and returns a populated CertificateParseResult.
 */
public class CertificateParserService {

    static {
        // Looked up by name so a provider already installed elsewhere is not added a second time.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * Index i corresponds to bit i of the boolean array returned by getKeyUsage.
     */
    private static final String[] KEY_USAGE_NAMES = {
        "Digital Signature",   // bit 0
        "Non Repudiation",     // bit 1
        "Key Encipherment",    // bit 2
        "Data Encipherment",   // bit 3
        "Key Agreement",       // bit 4
        "Key Cert Sign",       // bit 5
        "CRL Sign",            // bit 6
        "Encipher Only",       // bit 7
        "Decipher Only"        // bit 8
    };

    // ── Public entry points ──────────────────────────────────────────────────

    public CertificateParseResult parse(byte[] certBytes) throws Exception {
        X509Certificate x509 = loadCertificate(certBytes);
        // The input bytes are passed along, but buildResult works from the parsed certificate's
        // own encoding.
        return buildResult(x509, certBytes);
    }

    public CertificateParseResult parseFromBase64(String base64Der) throws Exception {
        // The basic decoder rejects line breaks and other non-alphabet characters, so line-wrapped
        // Base64 throws IllegalArgumentException.
        byte[] bytes = Base64.getDecoder().decode(base64Der);
        return parse(bytes);
    }

    // ── Internal loading ─────────────────────────────────────────────────────

    private X509Certificate loadCertificate(byte[] bytes) throws Exception {
        // Try the standard X.509 certificate factory first
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Any failure is swallowed so that the PEM parser below gets a chance at input the
            // factory rejects.
            return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(bytes));
        } catch (Exception ignored) {}

        // Try PEM
        PEMParser parser = new PEMParser(
            new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8));
        try {
            // Reads only the first PEM object; null (no PEM block) or any non-certificate object
            // falls through to the exception below.
            Object obj = parser.readObject();
            if (obj instanceof X509CertificateHolder) {
                X509CertificateHolder holder = (X509CertificateHolder) obj;
                return new JcaX509CertificateConverter().getCertificate(holder);
            }
        } finally {
            // Closes the reader whether conversion succeeded or threw.
            parser.close();
        }

        throw new Exception("File does not contain a valid X.509 certificate.");
    }

    // ── Result builder ───────────────────────────────────────────────────────

    private CertificateParseResult buildResult(X509Certificate x509, byte[] derBytes)
            throws Exception {

        CertificateParseResult r = new CertificateParseResult();
        // Re-encoded from the parsed certificate, so fingerprints and certificateBase64 are
        // DER-based even when the input was PEM.
        byte[] der = x509.getEncoded();

        // Base-64 DER
        r.setCertificateBase64(Base64.getEncoder().encodeToString(der));

        // Serial number (upper-case hex)
        r.setSerialNumber(x509.getSerialNumber().toString(16).toUpperCase());

        // DNs (RFC 2253 prints the e-mail attribute as an OID unless it is given a keyword)
        String subjectDN = x509.getSubjectX500Principal().getName(X500Principal.RFC2253,
                Map.of("1.2.840.113549.1.9.1", "EMAILADDRESS"));
        // Uses the default RFC 2253 form without the e-mail keyword mapping, so an issuer e-mail
        // shows as its OID.
        String issuerDN  = x509.getIssuerX500Principal().getName();
        r.setSubjectDN(subjectDN);
        r.setIssuerDN(issuerDN);

        // Named fields from subject DN
        r.setCommonName(extractDnField(subjectDN, "CN"));
        r.setOrganizationName(extractDnField(subjectDN, "O"));
        r.setOrganizationUnit(extractDnField(subjectDN, "OU"));
        r.setIssuerName(extractDnField(issuerDN, "CN"));

        // Email: subject E / EMAILADDRESS attribute, fall back to SAN
        String email = extractDnField(subjectDN, "E");
        // Order of fallbacks: an E attribute, then EMAILADDRESS from the keyword mapping above,
        // then the first rfc822Name in the SAN.
        if (email == null) email = extractDnField(subjectDN, "EMAILADDRESS");
        if (email == null) email = extractEmailFromSan(x509);
        r.setEmail(email);

        // Validity
        r.setValidFrom(x509.getNotBefore());
        r.setValidTo(x509.getNotAfter());
        // Strict after and before, so the certificate does not count as valid at exactly its start
        // or end instant.
        r.setCurrentlyValid(new Date().after(x509.getNotBefore()) && new Date().before(x509.getNotAfter()));

        // Fingerprints
        r.setThumbprint(hexFingerprint(der, "SHA-1"));
        // Both digests use the DER bytes, so they match fingerprints shown by other X.509 tools.
        r.setSha256Fingerprint(hexFingerprint(der, "SHA-256"));

        // Public key
        r.setPublicKeyAlgorithm(x509.getPublicKey().getAlgorithm());
        // -1 for key types other than RSA and EC.
        r.setKeySize(resolveKeySize(x509));
        r.setPublicKeyBase64(Base64.getEncoder().encodeToString(x509.getPublicKey().getEncoded()));

        // Key usage
        r.setKeyUsage(buildKeyUsageString(x509));

        // DSC type is always USB_TOKEN
        r.setDscType("USB_TOKEN");

        // Token model is not detected
        r.setTokenModel("");

        return r;
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private String hexFingerprint(byte[] der, String algorithm) throws Exception {
        // SHA-1 and SHA-256 are both required in every Java platform, so getInstance finds them
        // here.
        MessageDigest md = MessageDigest.getInstance(algorithm);
        byte[] hash = md.digest(der);
        String hex = Hex.toHexString(hash).toUpperCase();
        // Format as colon-separated pairs
        StringBuilder sb = new StringBuilder();
        // Example: digest bytes 0xAB 0x01 give "AB01" and then "AB:01"; SHA-1 yields 20 pairs and
        // SHA-256 yields 32.
        for (int i = 0; i < hex.length(); i += 2) {
            if (sb.length() > 0) sb.append(':');
            sb.append(hex, i, i + 2);
        }
        return sb.toString();
    }

    private String buildKeyUsageString(X509Certificate x509) {
        boolean[] ku = x509.getKeyUsage();
        if (ku == null) return "";
        List<String> parts = new ArrayList<>();
        // Bits beyond index 8 are ignored, and a null array (no extension) has already returned
        // "".
        for (int i = 0; i < ku.length && i < KEY_USAGE_NAMES.length; i++) {
            if (ku[i]) parts.add(KEY_USAGE_NAMES[i]);
        }
        // E.g. bits 0 and 1 set give "Digital Signature, Non Repudiation".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(parts.get(i));
        }
        return sb.toString();
    }

    /**
     * Extracts a field value from an RFC 2253 DN string.
     * Handles values that contain commas, quoted or escaped with a backslash (\,) as RFC 2253 writes them.
     */
    private String extractDnField(String dn, String key) {
        if (dn == null || key == null) return null;
        String upperKey = key.toUpperCase() + "=";
        // Split on commas that are NOT escaped or inside quotes
        String[] parts = dn.split("(?<!\\\\),(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
        for (String part : parts) {
            String trimmed = part.trim();
            // The match is case-insensitive and includes "=", so key "O" does not match "OU=...";
            // the first matching part wins.
            if (trimmed.toUpperCase().startsWith(upperKey)) {
                String value = trimmed.substring(upperKey.length()).trim();
                // Strip surrounding quotes if present
                if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
                    value = value.substring(1, value.length() - 1);
                }
                // Drop the backslash of each escaped character
                value = value.replaceAll("\\\\(.)", "$1");
                return value.isEmpty() ? null : value;
            }
        }
        return null;
    }

    private String extractEmailFromSan(X509Certificate x509) {
        try {
            Collection<List<?>> sans = x509.getSubjectAlternativeNames();
            if (sans == null) return null;
            for (List<?> san : sans) {
                // type 1 = rfc822Name
                if (((Integer) san.get(0)) == 1) {
                    return (String) san.get(1);
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    private int resolveKeySize(X509Certificate x509) {
        try {
            if (x509.getPublicKey() instanceof RSAPublicKey) {
                // Bit length of the modulus, e.g. 2048 for a 2048-bit RSA key.
                return ((RSAPublicKey) x509.getPublicKey()).getModulus().bitLength();
            }
            if (x509.getPublicKey() instanceof ECPublicKey) {
                // Field size of the curve, e.g. 256 for a P-256 key.
                return ((ECPublicKey) x509.getPublicKey())
                        .getParams().getCurve().getField().getFieldSize();
            }
        } catch (Exception ignored) {}
        return -1;
    }
}
