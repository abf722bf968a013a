package com.rallelin.luna.provider;

import com.rallelin.luna.LunaSession;
import com.rallelin.luna.LunaSessionManager;
import com.rallelin.luna.LunaSlotManager;

import java.security.SecureRandomSpi;

/**
 * SecureRandom "LunaRNG": random bytes from the HSM's generator on the default slot.
 */
public class LunaSecureRandom extends SecureRandomSpi {

    private static final long serialVersionUID = 1L;

    /** The HSM seeds its generator itself, so a caller's seed is ignored. */
    @Override
    protected void engineSetSeed(byte[] seed) {
    }

    @Override
    protected void engineNextBytes(byte[] bytes) {
        LunaSlotManager lsm = LunaSlotManager.getInstance();
        // One session per call, released in the finally block even when generation throws.
        LunaSession session = LunaSessionManager.getSession(lsm.getDefaultSlot());
        try {
            lsm.getLunaAPI().GenerateRandom(session.GetSessionHandle(), bytes);
        } finally {
            session.Free();
        }
    }

    @Override
    protected byte[] engineGenerateSeed(int numBytes) {
        // Seed bytes come from the same generator; numBytes of 0 gives an empty array.
        byte[] seed = new byte[numBytes];
        engineNextBytes(seed);
        return seed;
    }
}
