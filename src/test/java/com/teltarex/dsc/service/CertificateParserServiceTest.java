/*
 * Builds DSC-like certificates at run time with Bouncy Castle and checks that
 * CertificateParserService reads back the values they were built with. Certificates are passed to
 * the parser as DER, PEM and Base64. A last test checks that bytes holding no certificate are
 * rejected with a readable message.
 */
package com.teltarex.dsc.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltarex.dsc.model.CertificateParseResult;

import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class CertificateParserServiceTest {

    /**
     * JUnit makes a new test instance per test method by default, so each test gets its own
     * parser.
     */
    private final CertificateParserService parser = new CertificateParserService();

    /** A DSC-like certificate; the e-mail goes in the subject or, when sanEmail is set, only in the SAN. */
    static byte[] makeCert(KeyPair kp, String subject, String sanEmail) throws Exception {
        // The issuer name differs from the subject, but the certificate is signed with the
        // subject's own key. Validity runs from one day back to 365 days ahead, so it is currently
        // valid. Serial 0ABCDEF123 hex is expected back as ABCDEF123, without the leading zero.
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(
                new X500Name("CN=Teltarex Test CA, O=Teltarex"), new BigInteger("0ABCDEF123", 16),
                new Date(System.currentTimeMillis() - 86_400_000L),
                new Date(System.currentTimeMillis() + 365 * 86_400_000L),
                new X500Name(subject), kp.getPublic());
        // Marked critical with two bits set; the parser is expected to render them as "Digital
        // Signature, Non Repudiation".
        b.addExtension(Extension.keyUsage, true,
                new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        // With sanEmail set, the e-mail appears only as an rfc822Name in the subject alternative
        // name.
        if (sanEmail != null) {
            b.addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(new GeneralName(GeneralName.rfc822Name, sanEmail)));
        }
        // Any key that is not RSA is signed with ECDSA.
        String alg = kp.getPublic().getAlgorithm().equals("RSA") ? "SHA256withRSA" : "SHA256withECDSA";
        X509CertificateHolder h = b.build(new JcaContentSignerBuilder(alg).build(kp.getPrivate()));
        return h.getEncoded();
    }

    static KeyPair rsaKey() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // 2048 bits, matching the key size the DER test expects back.
        g.initialize(2048);
        return g.generateKeyPair();
    }

    @Test
    void parsesDerCertificateFields() throws Exception {
        byte[] der = makeCert(rsaKey(),
                "E=asha@teltarex.example, CN=Asha Rao, OU=Finance, O=Teltarex Ltd, C=IN", null);
        CertificateParseResult r = parser.parse(der);

        assertEquals("Asha Rao", r.getCommonName());
        assertEquals("Teltarex Ltd", r.getOrganizationName());
        assertEquals("Finance", r.getOrganizationUnit());
        assertEquals("Teltarex Test CA", r.getIssuerName());
        assertEquals("asha@teltarex.example", r.getEmail());
        assertEquals("ABCDEF123", r.getSerialNumber());
        // Expected thumbprint: SHA-1 of the whole DER, in upper-case hex with colons, so its 20
        // bytes give 20 pairs and 19 colons.
        String sha1 = HexFormat.ofDelimiter(":").withUpperCase()
                .formatHex(MessageDigest.getInstance("SHA-1").digest(der));
        assertEquals(sha1, r.getThumbprint());
        assertEquals("Digital Signature, Non Repudiation", r.getKeyUsage());
        assertEquals("RSA", r.getPublicKeyAlgorithm());
        assertEquals(2048, r.getKeySize());
        assertTrue(r.isCurrentlyValid());
        assertEquals(Base64.getEncoder().encodeToString(der), r.getCertificateBase64());
    }

    @Test
    void keepsNamesWithAnEscapedCommaWhole() throws Exception {
        // Backslash-escaped commas must stay inside the value rather than split the name.
        CertificateParseResult r = parser.parse(makeCert(rsaKey(), "CN=Rao\\, Asha, O=Teltarex\\, Ltd, C=IN", null));
        assertEquals("Rao, Asha", r.getCommonName());
        assertEquals("Teltarex, Ltd", r.getOrganizationName());
    }

    @Test
    void parsesPemAndBase64WithEmailFromSubjectAltNameAndEcKey() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        // Curve secp256r1, so a key size of 256 is expected.
        g.initialize(new ECGenParameterSpec("secp256r1"));
        byte[] der = makeCert(g.generateKeyPair(), "CN=Ravi Kumar, O=Teltarex Ltd", "ravi@teltarex.example");
        StringWriter pem = new StringWriter();
        try (JcaPEMWriter w = new JcaPEMWriter(pem)) {
            w.writeObject(new X509CertificateHolder(der));
        }

        // PEM text goes through the same parse method as DER.
        CertificateParseResult fromPem = parser.parse(pem.toString().getBytes(StandardCharsets.US_ASCII));
        assertEquals("Ravi Kumar", fromPem.getCommonName());
        assertEquals("ravi@teltarex.example", fromPem.getEmail());
        assertEquals(256, fromPem.getKeySize());

        CertificateParseResult fromB64 = parser.parseFromBase64(Base64.getEncoder().encodeToString(der));
        // The same DER reached through Base64 must give the same thumbprint.
        assertEquals(fromPem.getThumbprint(), fromB64.getThumbprint());
    }

    @Test
    void rejectsBytesThatHoldNoCertificate() {
        // Any exception type is accepted; only its message is checked.
        Exception e = assertThrows(Exception.class,
                () -> parser.parse("not a certificate".getBytes(StandardCharsets.US_ASCII)));
        assertTrue(e.getMessage().contains("does not contain a valid X.509 certificate"), e.getMessage());
    }
}
