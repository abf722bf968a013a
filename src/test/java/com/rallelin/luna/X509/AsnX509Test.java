package com.rallelin.luna.X509;

import static org.junit.jupiter.api.Assertions.*;

import com.rallelin.luna.LunaSlotManager;
import com.rallelin.luna.LunaUtils;
import com.rallelin.luna.provider.LunaProvider;
import com.rallelin.luna.provider.param.LunaNamedCurve;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AlgorithmParameters;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AsnX509Test {
    private static final String P256 = "1.2.840.10045.3.1.7";

    @BeforeAll
    static void login() {
        if (!LunaSlotManager.getInstance().isLoggedIn())
            LunaSlotManager.getInstance().login("userpin");
    }

    @AfterAll
    static void logout() {
        if (LunaSlotManager.getInstance().isLoggedIn())
            LunaSlotManager.getInstance().logout();
    }

    private static KeyPair pair(String alg, Object size) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance(alg);
        if (size instanceof String)
            g.initialize(new ECGenParameterSpec((String) size));
        else
            g.initialize((Integer) size);
        return g.generateKeyPair();
    }

    private static X509Certificate parse(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
    }

    @Test
    void certificatesSignedOnTheHsmAreReadAndVerifiedByTheJdk() throws Exception {
        Object[][] cases = { { "RSA", 2048, "SHA256withRSA", new AsnNull() },
                { "EC", "secp256r1", "SHA256withECDSA", null }, { "DSA", 1024, "SHA1withDSA", new AsnNull() } };
        // Whole seconds: UTCTime now, GeneralizedTime for the year 2060.
        Date notBefore = new Date(System.currentTimeMillis() / 1000 * 1000);
        Date notAfter = new Date(2840140800000L);
        for (Object[] c : cases) {
            KeyPair kp = pair((String) c[0], c[1]);
            AsnAlgorithmIdentifier algId = AsnAlgorithmIdentifier.GetInstance((String) c[2], (AsnBase) c[3]);
            AsnTBSCertificate tbs = new AsnTBSCertificate(kp.getPublic(), algId, "CN=Subject " + c[0] + ",O=Rallelin",
                    "CN=Issuer,C=GB", BigInteger.valueOf(0x1234567890L), notBefore, notAfter);
            Signature signer = Signature.getInstance((String) c[2], LunaProvider.getInstance());
            signer.initSign(kp.getPrivate());
            signer.update(tbs.getEncoded());
            byte[] sig = signer.sign();
            byte[] der = new AsnCertificate(tbs, algId, new AsnBitString(sig, sig.length * 8)).getEncoded();

            X509Certificate x = parse(der);
            x.verify(kp.getPublic());
            assertEquals("CN=Subject " + c[0] + ",O=Rallelin", x.getSubjectX500Principal().getName());
            assertEquals("CN=Issuer,C=GB", x.getIssuerX500Principal().getName());
            assertEquals(BigInteger.valueOf(0x1234567890L), x.getSerialNumber());
            assertEquals(notBefore, x.getNotBefore());
            assertEquals(notAfter, x.getNotAfter());

            AsnTBSCertificate back = new AsnCertificate(der).GetTbsCertificate();
            assertEquals(x.getSubjectX500Principal(), back.GetSubjectDN());
            assertEquals(x.getSerialNumber(), back.GetSerialNumber());
            assertEquals(notAfter, back.GetNotAfter());
            assertArrayEquals(kp.getPublic().getEncoded(), back.GetSubjectKey().getEncoded());
        }
    }

    @Test
    void jdkCertificatesWithExtensionsDecodeAsX509CertificateReportsThem(@TempDir Path dir) throws Exception {
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        String[][] cases = { { "RSA", "-keysize", "2048", "ca:true,pathlen:3" },
                { "EC", "-groupname", "secp256r1", "ca:true" } };
        for (String[] c : cases) {
            Path ks = dir.resolve("ks.p12"), cer = dir.resolve(c[0] + ".cer");
            String[] common = { keytool, "-keystore", ks.toString(), "-storepass", "changeit", "-alias", c[0] };
            run(common, "-genkeypair", "-keyalg", c[0], c[1], c[2], "-dname", "CN=" + c[0] + ",O=Rallelin",
                    "-ext", "KeyUsage=digitalSignature,keyCertSign", "-ext", "ExtendedKeyUsage=serverAuth,codeSigning",
                    "-ext", "BasicConstraints=" + c[3]);
            run(common, "-exportcert", "-file", cer.toString());
            byte[] der = Files.readAllBytes(cer);
            X509Certificate x = parse(der);

            AsnTBSCertificate tbs = new AsnCertificate(der).GetTbsCertificate();
            assertArrayEquals(x.getKeyUsage(), tbs.GetKeyUsage());
            assertEquals(x.getExtendedKeyUsage(), tbs.GetExtKeyUsage());
            assertEquals(x.getBasicConstraints(), tbs.GetBasicConstraints());
            assertEquals(x.getNotBefore(), tbs.GetNotBefore());
            assertEquals(x.getNotAfter(), tbs.GetNotAfter());
            assertArrayEquals(x.getPublicKey().getEncoded(), tbs.GetSubjectKey().getEncoded());
        }
    }

    private static void run(String[] common, String... args) throws Exception {
        String[] cmd = Arrays.copyOf(common, common.length + args.length);
        System.arraycopy(args, 0, cmd, common.length, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
    }

    @Test
    void pkcs8EcKeyIsEncodedAsTheJdkDoesAndDecodesIntoTheHsmForEcdsa() throws Exception {
        KeyPair kp = pair("EC", "secp256r1");
        ECParameterSpec spec = ((ECPublicKey) kp.getPublic()).getParams();
        byte[] pkcs8 = new AsnPrivateKeyInfo(kp.getPrivate(), AsnEcdsaPublicKey.EncodeAlgorithmParameters(spec)).getEncoded();
        assertArrayEquals(kp.getPrivate().getEncoded(), pkcs8);

        assertHsmKeySignsForTheJdk(pkcs8, kp);
    }

    /** Decodes the PKCS#8 into the HSM, signs with it there and verifies with the JDK. */
    private static void assertHsmKeySignsForTheJdk(byte[] pkcs8, KeyPair kp) throws Exception {
        PrivateKey hsmKey = new AsnPrivateKeyInfo(pkcs8).GetKey();
        Signature signer = Signature.getInstance("SHA256withECDSA", LunaProvider.getInstance());
        signer.initSign(hsmKey);
        signer.update(pkcs8);
        byte[] sig = signer.sign();
        Signature verifier = Signature.getInstance("SHA256withECDSA", "SunEC");
        verifier.initVerify(kp.getPublic());
        verifier.update(pkcs8);
        assertTrue(verifier.verify(sig));
    }

    /** ECParameters with the curve given explicitly, built with the X509 classes. */
    private static AsnSequence explicit(ECParameterSpec s) {
        int n = (s.getCurve().getField().getFieldSize() + 7) / 8;
        byte[] g = new byte[1 + 2 * n];
        g[0] = 4;
        byte[] x = s.getGenerator().getAffineX().toByteArray(), y = s.getGenerator().getAffineY().toByteArray();
        System.arraycopy(x, Math.max(0, x.length - n), g, 1 + n - Math.min(n, x.length), Math.min(n, x.length));
        System.arraycopy(y, Math.max(0, y.length - n), g, g.length - Math.min(n, y.length), Math.min(n, y.length));
        BigInteger p = ((ECFieldFp) s.getCurve().getField()).getP();
        return new AsnSequence(new AsnBase[] { new AsnInteger(1),
                new AsnSequence(new AsnBase[] { new AsnOID("1.2.840.10045.1.1"), new AsnInteger(p) }),
                new AsnSequence(new AsnBase[] { AsnOctetString.ConstructOctetString(s.getCurve().getA().toByteArray()),
                        AsnOctetString.ConstructOctetString(s.getCurve().getB().toByteArray()) }),
                AsnOctetString.ConstructOctetString(g), new AsnInteger(s.getOrder()), new AsnInteger(s.getCofactor()) });
    }

    @Test
    void explicitCurveParametersResolveToTheirNamedCurveAndTheirKeyDecodesIntoTheHsm() throws Exception {
        AsnSequence algIdSeq = new AsnSequence(new AsnBase[] { new AsnOID(AsnOID.idECDSA),
                explicit(LunaNamedCurve.getECParameterSpec(P256)) });
        byte[] algId = algIdSeq.getEncoded();
        AsnCurveParameters curve = (AsnCurveParameters) AsnAlgorithmIdentifier.DecodeAlgId(algId, 0, algId.length)
                .GetParameters();
        assertFalse(curve.isNamedCurve());
        assertEquals(P256, LunaNamedCurve.getOid(curve.getEcParameters().getEcParameterSpec()));

        KeyPair kp = pair("EC", "secp256r1");
        assertHsmKeySignsForTheJdk(new AsnSequence(new AsnBase[] { new AsnInteger(0), algIdSeq,
                new AsnSequence(kp.getPrivate().getEncoded()).GetItem(2) }).getEncoded(), kp);
    }

    @Test
    void privateKeyOnAnUnnamedCurveIsRefused() throws Exception {
        // y^2 = x^3 + x + 1 over F23 with G = (3, 10): a valid curve that no name matches.
        ECParameterSpec toy = new ECParameterSpec(new EllipticCurve(new ECFieldFp(BigInteger.valueOf(23)),
                BigInteger.ONE, BigInteger.ONE), new ECPoint(BigInteger.valueOf(3), BigInteger.TEN), BigInteger.valueOf(28), 1);
        byte[] pkcs8 = new AsnSequence(new AsnBase[] { new AsnInteger(0),
                new AsnSequence(new AsnBase[] { new AsnOID(AsnOID.idECDSA), explicit(toy) }),
                AsnOctetString.ConstructOctetString(new AsnSequence(new AsnBase[] { new AsnInteger(1),
                        AsnOctetString.ConstructOctetString(new byte[] { 5 }) }).getEncoded()) }).getEncoded();
        AsnDecodingException e = assertThrows(AsnDecodingException.class, () -> new AsnPrivateKeyInfo(pkcs8));
        assertTrue(e.getMessage().contains("unnamed curve"), e.getMessage());
    }

    @Test
    void rsaPssParametersAreReadBackByTheJdk() throws Exception {
        AsnAlgorithmIdentifier pss = AsnAlgorithmIdentifier.GetInstance("SHA256withRSAandMGF1",
                new AsnAlgorithmIdentifierParametersRSAandPSS("SHA256", 32));
        AlgorithmParameters jdk = AlgorithmParameters.getInstance("RSASSA-PSS");
        jdk.init(pss.GetParameters().getEncoded());
        PSSParameterSpec spec = jdk.getParameterSpec(PSSParameterSpec.class);
        assertEquals("SHA-256", spec.getDigestAlgorithm());
        assertEquals("SHA-256", ((MGF1ParameterSpec) spec.getMGFParameters()).getDigestAlgorithm());
        assertEquals(32, spec.getSaltLength());
        byte[] der = pss.getEncoded();
        assertEquals(32, ((AsnAlgorithmIdentifierRSAandPSS) AsnAlgorithmIdentifier.DecodeAlgId(der, 0, der.length))
                .getSaltValue().GetIntValue());
    }

    @Test
    void ecdsaSignatureIdentifiersDecodeTheirOwnEncodingsWithAbsentOrCurveParameters() {
        Map<String, Function<byte[], AsnAlgorithmIdentifier>> decoders = Map.of(
                "SHA1withECDSA", AsnAlgorithmIdentifierSHA1withECDSA::new,
                "SHA224withECDSA", AsnAlgorithmIdentifierSHA224withECDSA::new,
                "SHA256withECDSA", AsnAlgorithmIdentifierSHA256withECDSA::new,
                "SHA256withECDSAGBCS", AsnAlgorithmIdentifierSHA256withECDSAGBCS::new,
                "SHA384withECDSA", AsnAlgorithmIdentifierSHA384withECDSA::new,
                "SHA512withECDSA", AsnAlgorithmIdentifierSHA512withECDSA::new);
        for (Map.Entry<String, Function<byte[], AsnAlgorithmIdentifier>> d : decoders.entrySet()) {
            for (AsnBase params : new AsnBase[] { null, new AsnOID(P256) }) {
                byte[] der = AsnAlgorithmIdentifier.GetInstance(d.getKey(), params).getEncoded();
                AsnBase back = d.getValue().apply(der).GetParameters();
                if (params == null)
                    assertNull(back, d.getKey());
                else
                    assertArrayEquals(params.getEncoded(), back.getEncoded(), d.getKey());
            }
        }
    }

    @Test
    void utcTimeIsWrittenInAsciiDigitsWhateverTheDefaultLocale() {
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("th-TH-u-nu-thai"));
        try {
            Date date = new Date(1700000000000L);
            byte[] der = new AsnUTCTime(date).getEncoded();
            assertEquals("\u0017\r231114221320Z", new String(der, StandardCharsets.UTF_8));
            assertEquals(date, new AsnUTCTime(der).GetDate());
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    void cmsSharedInfoEncodesToItsExpectedBytes() {
        assertEquals("3017300d06096086480165030401050500a206040400000080",
                LunaUtils.getHexString(new AsnCmsSharedInfo("2.16.840.1.101.3.4.1.5", 128).getEncoded(), false));
    }

    @Test
    void malformedInputIsRejected() throws Exception {
        KeyPair kp = pair("EC", "secp256r1");
        AsnAlgorithmIdentifier algId = AsnAlgorithmIdentifier.GetInstance("SHA256withECDSA", null);
        byte[] cert = new AsnCertificate(new AsnTBSCertificate(kp.getPublic(), algId, "CN=A", "CN=A", BigInteger.ONE,
                new Date(0), new Date(1000)), algId, new AsnBitString(new byte[8], 64)).getEncoded();
        byte[] truncated = Arrays.copyOf(cert, cert.length - 1);
        assertThrows(AsnDecodingException.class, () -> new AsnCertificate(truncated));
        byte[] mistagged = cert.clone();
        mistagged[0] = 0x31;
        assertThrows(AsnEncodingException.class, () -> new AsnCertificate(mistagged));

        byte[] offCurve = kp.getPublic().getEncoded();
        offCurve[offCurve.length - 1] ^= 1;
        assertThrows(AsnDecodingException.class, () -> new AsnSubjectPublicKeyInfo(offCurve));

        // Each primitive goes through AsnBase's reflective decoder inside a SEQUENCE.
        byte[][] bad = { { 0x02, 0x02, 0x00, 0x01 }, { 0x06, 0x02, (byte) 0x80, 0x01 }, { 0x05, 0x01, 0x00 },
                "\u0018\u000f20241331000000Z".getBytes("US-ASCII") };
        for (byte[] b : bad) {
            byte[] seq = new byte[b.length + 2];
            seq[0] = 0x30;
            seq[1] = (byte) b.length;
            System.arraycopy(b, 0, seq, 2, b.length);
            assertThrows(AsnDecodingException.class, () -> new AsnSequence(seq), LunaUtils.getHexString(b, true));
        }
    }
}
