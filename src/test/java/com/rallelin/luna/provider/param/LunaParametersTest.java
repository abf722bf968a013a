/*
 * Exercises the provider's AlgorithmParameters for OAEP, PSS, RC2 and PRFKDF. Each is initialised
 * from a spec, encoded and asked for its spec back, and each must refuse a spec of the wrong type
 * and a second init. OAEP and PSS encode as big-endian int fields, and RC2 as its effective key
 * bits followed by an optional length-prefixed IV.
 */
package com.rallelin.luna.provider.param;

import static org.junit.jupiter.api.Assertions.*;

import com.rallelin.luna.provider.LunaProvider;

import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Map;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.RC2ParameterSpec;

import org.junit.jupiter.api.Test;

class LunaParametersTest {
    private static final Provider LUNA = LunaProvider.getInstance();
    private static final byte[] IV = { 1, 2, 3, 4, 5, 6, 7, 8 };

    /**
     * Returns parameters that are already initialised, so any later init on them is a second init.
     */
    private static AlgorithmParameters init(String name, AlgorithmParameterSpec spec) throws Exception {
        AlgorithmParameters ap = AlgorithmParameters.getInstance(name, LUNA);
        ap.init(spec);
        return ap;
    }

    @Test
    void oaepEncodesInTheLunaLayout() throws Exception {
        AlgorithmParameters ap = init("OAEP", new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,
                new PSource.PSpecified("abc".getBytes())));
        // The "Luna" format is 19 bytes. Four big-endian ints take 16 bytes: 592, MGF type 2,
        // source type 1, and a final 3 that matches the three source bytes. The source bytes "abc"
        // follow, giving 16 + 3 = 19.
        byte[] enc = ap.getEncoded("Luna");
        ByteBuffer b = ByteBuffer.wrap(enc);
        assertEquals(19, enc.length);
        assertArrayEquals(new int[] { 592, 2, 1, 3 }, new int[] { b.getInt(), b.getInt(), b.getInt(), b.getInt() });
        assertEquals("abc", new String(enc, 16, 3));
        assertEquals("OAEP(SHA256, MGF1, DATA_SPECIFIED)", ap.toString());

        // Converting back gives Luna's own spec, with the hash named SHA256 and numeric MGF and
        // source types. Re-initialising from it reproduces the same encoding, but the JDK
        // OAEPParameterSpec is not offered back.
        LunaParameterSpecOAEP spec = ap.getParameterSpec(LunaParameterSpecOAEP.class);
        assertEquals("SHA256", spec.GetHashMechType());
        assertEquals(2, spec.GetMgfType());
        assertEquals(1, spec.GetSourceType());
        assertArrayEquals("abc".getBytes(), spec.GetSourceData());
        assertArrayEquals(enc, init("OAEP", spec).getEncoded("Luna"));
        assertThrows(InvalidParameterSpecException.class, () -> ap.getParameterSpec(OAEPParameterSpec.class));
    }

    @Test
    void pssEncodesAndGivesItsSpecBack() throws Exception {
        AlgorithmParameters ap = AlgorithmParameters.getInstance("PSS", LUNA);
        // A trailer field of 2 is refused at init, while 1 is accepted.
        assertThrows(InvalidParameterSpecException.class,
                () -> ap.init(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 2)));
        ap.init(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        // The encoding is three big-endian ints, 12 bytes in all, and the last one is the salt
        // length 32.
        assertArrayEquals(ByteBuffer.allocate(12).putInt(592).putInt(2).putInt(32).array(), ap.getEncoded());
        PSSParameterSpec spec = ap.getParameterSpec(PSSParameterSpec.class);
        // The returned spec names the digest without a hyphen, SHA256, while its MGF1 parameters
        // keep the JDK name SHA-256.
        assertEquals("SHA256", spec.getDigestAlgorithm());
        assertEquals("SHA-256", ((MGF1ParameterSpec) spec.getMGFParameters()).getDigestAlgorithm());
        assertEquals(32, spec.getSaltLength());
        assertEquals(1, spec.getTrailerField());
    }

    @Test
    void rc2WithAndWithoutIv() throws Exception {
        AlgorithmParameters withIv = init("RC2", new RC2ParameterSpec(128, IV));
        // Encoding: the 128 effective bits as a 4-byte big-endian int, one length byte 8, then the
        // eight IV bytes, for 4 + 1 + 8 = 13.
        assertArrayEquals(new byte[] { 0, 0, 0, (byte) 128, 8, 1, 2, 3, 4, 5, 6, 7, 8 }, withIv.getEncoded());
        assertEquals(new RC2ParameterSpec(128, IV), withIv.getParameterSpec(RC2ParameterSpec.class));
        assertEquals("effectivekeybits: 128, iv: 0102030405060708", withIv.toString().toLowerCase());

        AlgorithmParameters noIv = init("RC2", new RC2ParameterSpec(40));
        // Without an IV only the four key-bit bytes remain.
        assertArrayEquals(new byte[] { 0, 0, 0, 40 }, noIv.getEncoded());
        assertEquals(new RC2ParameterSpec(40), noIv.getParameterSpec(RC2ParameterSpec.class));
        // Zero effective bits initialise without error but cannot be turned back into a spec.
        assertThrows(InvalidParameterSpecException.class,
                () -> init("RC2", new RC2ParameterSpec(0)).getParameterSpec(RC2ParameterSpec.class));
    }

    @Test
    void prfkdfGivesItsSpecBack() throws Exception {
        // The IV bytes serve as the label; context, counter 2, PRF type 3 and encoding scheme 4
        // must all come back unchanged.
        AlgorithmParameters ap = init("PRFKDF", new LunaPRFKDFParameterSpec(IV, new byte[] { 9 }, 2, 3, 4));
        LunaPRFKDFParameterSpec spec = ap.getParameterSpec(LunaPRFKDFParameterSpec.class);
        assertArrayEquals(IV, spec.getLabel());
        assertArrayEquals(new byte[] { 9 }, spec.getContext());
        assertEquals(2, spec.getCounter());
        assertEquals(3, spec.getPrfType());
        assertEquals(4, spec.getEncodingScheme());
        assertThrows(InvalidParameterSpecException.class, () -> ap.getParameterSpec(IvParameterSpec.class));
    }

    @Test
    void refuseWrongSpecAndSecondInit() throws Exception {
        Map<String, AlgorithmParameterSpec> specs = Map.of("OAEP", OAEPParameterSpec.DEFAULT, "PSS",
                PSSParameterSpec.DEFAULT, "RC2", new RC2ParameterSpec(40), "PRFKDF",
                new LunaPRFKDFParameterSpec(IV, IV, 1, 1, 1));
        for (Map.Entry<String, AlgorithmParameterSpec> e : specs.entrySet()) {
            AlgorithmParameters ap = AlgorithmParameters.getInstance(e.getKey(), LUNA);
            // For each algorithm an IvParameterSpec is refused. A valid spec is then accepted
            // once, and the same spec is refused on a second init.
            assertThrows(InvalidParameterSpecException.class, () -> ap.init(new IvParameterSpec(IV)), e.getKey());
            ap.init(e.getValue());
            assertThrows(InvalidParameterSpecException.class, () -> ap.init(e.getValue()), e.getKey());
        }
    }
}
