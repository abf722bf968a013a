/*
 * Runs a demonstration against the HSM: it registers LunaProvider, logs in on the default slot,
 * round-trips AES/CBC through the HSM, signs with SHA256withRSA on the HSM and checks that
 * signature with the JDK, then builds, signs and parses a self-signed X.509 certificate before
 * logging out. One RSA key pair and one Signature object serve both the plain signature and the
 * certificate signature.
 */
import com.rallelin.luna.LunaSlotManager;
import com.rallelin.luna.X509.AsnAlgorithmIdentifier;
import com.rallelin.luna.X509.AsnBitString;
import com.rallelin.luna.X509.AsnCertificate;
import com.rallelin.luna.X509.AsnNull;
import com.rallelin.luna.X509.AsnTBSCertificate;
import com.rallelin.luna.provider.LunaProvider;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Adds LunaProvider, logs in, encrypts, signs and builds a self-signed certificate on the HSM. */
public class Example {
    public static void main(String[] args) throws Exception {
        Security.addProvider(new LunaProvider());
        LunaSlotManager slotManager = LunaSlotManager.getInstance();
        slotManager.login("userpin");
        System.out.println("logged in: " + slotManager.isLoggedIn());

        // The message is 32 ASCII bytes, exactly two AES blocks, as NoPadding accepts only input
        // whose length is a multiple of 16 bytes.
        byte[] message = "sixteen byte msg and another 16!".getBytes(StandardCharsets.US_ASCII);
        SecretKeySpec aesKey = new SecretKeySpec(new byte[16], "AES");
        IvParameterSpec iv = new IvParameterSpec(new byte[16]);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding", "LunaProvider");
        cipher.init(Cipher.ENCRYPT_MODE, aesKey, iv);
        byte[] encrypted = cipher.doFinal(message);
        // Decryption reuses the same key and IV; CBC needs the IV used for encryption to recover
        // the first block.
        cipher.init(Cipher.DECRYPT_MODE, aesKey, iv);
        System.out.println("AES/CBC round trip: " + Arrays.equals(message, cipher.doFinal(encrypted)));

        // No provider is named, so the first registered provider that offers RSA makes the pair.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA256withRSA", "LunaProvider");
        signer.initSign(pair.getPrivate());
        signer.update(message);
        byte[] signature = signer.sign();
        // The JDK's own provider checks the signature, so a true result is not just the HSM
        // agreeing with itself.
        Signature verifier = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        verifier.initVerify(pair.getPublic());
        verifier.update(message);
        System.out.println("SHA256withRSA signed on the HSM, verified by the JDK: " + verifier.verify(signature));

        // The same identifier goes into the TBS part and into the outer certificate, as X.509
        // requires the two to match.
        AsnAlgorithmIdentifier algId = AsnAlgorithmIdentifier.GetInstance("SHA256withRSA", new AsnNull());
        Date now = new Date();
        // Issuer and subject are equal, which makes the certificate self-signed; validity runs
        // from now for 86400000 ms, that is 24 hours.
        AsnTBSCertificate tbs = new AsnTBSCertificate(pair.getPublic(), algId, "CN=Example", "CN=Example",
                BigInteger.ONE, now, new Date(now.getTime() + 86400000L));
        signer.initSign(pair.getPrivate());
        signer.update(tbs.getEncoded());
        byte[] certSignature = signer.sign();
        // The bit length is the byte count times 8; for example, 256 signature bytes from a
        // 2048-bit key give 2048 bits.
        AsnCertificate cert = new AsnCertificate(tbs, algId, new AsnBitString(certSignature, certSignature.length * 8));
        X509Certificate parsed = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
        // verify throws rather than returning false when the signature does not match the key.
        parsed.verify(pair.getPublic());
        System.out.println("self-signed certificate verified by the JDK: " + parsed.getSubjectX500Principal());

        slotManager.logout();
        // Negated, so the line prints true once the slot reports it is no longer logged in.
        System.out.println("logged out: " + !slotManager.isLoggedIn());
    }
}
