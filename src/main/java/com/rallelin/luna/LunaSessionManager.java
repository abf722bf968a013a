package com.rallelin.luna;

import com.rallelin.luna.provider.key.LunaKey;

/**
 * Hands out pooled sessions; after a lost HSM (see LunaSlotManager.setReconnectRequired) the
 * slot's cached sessions are dropped first.
 */
public final class LunaSessionManager {

    private LunaSessionManager() {
    }

    public static LunaSession getSession(int slot) {
        LunaSlotManager lsm = LunaSlotManager.getInstance();
        LunaSlot lunaSlot = lsm.getLunaSlot(slot);
        // Taking the flag clears it, so only the first caller after a loss drops the cache.
        if (lsm.takeReconnectRequired(slot)) {
            // Only cached sessions are closed; sessions already handed out stay open.
            lunaSlot.closeAllSessions(LunaSessionFactory.CLOSE_CACHED);
        }
        return lunaSlot.getSession();
    }

    /** A session on the key's slot. */
    public static LunaSession getSession(LunaKey key) {
        return getSession(key.getSlot());
    }
}
