/*
 * Draws two 32-byte blocks from the provider's LunaRNG SecureRandom and checks that the first is
 * not all zeros and that the two draws differ.
 */
package com.rallelin.luna.provider;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.security.SecureRandom;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class LunaSecureRandomTest {

    @Test
    void lunaRngGivesFreshHsmBytes() throws Exception {
        SecureRandom rng = SecureRandom.getInstance("LunaRNG", LunaProvider.getInstance());
        byte[] first = new byte[32];
        byte[] second = new byte[32];
        rng.nextBytes(first);
        rng.nextBytes(second);
        assertFalse(Arrays.equals(new byte[32], first));
        assertFalse(Arrays.equals(first, second));
    }
}
