package com.rallelin.luna;

import com.rallelin.luna.exception.LunaCryptokiException;

/**
 * An open session on an HSM slot. Sessions are pooled per slot: take one with
 * LunaSessionManager.getSession and give it back with Free.
 */
public class LunaSession {
    private static final LunaAPI lapi = new LunaAPI();
    private final int mSlot;
    private final int mHandle;
    private volatile boolean closed;

    LunaSession(int slot) {
        this.mSlot = slot;
        // The HSM session is opened in the constructor, so every LunaSession holds a handle from
        // the start.
        this.mHandle = lapi.OpenSession(slot);
    }

    public int GetSessionHandle() {
        return this.mHandle;
    }

    public int getSlot() {
        return this.mSlot;
    }

    /**
     * Returns the session to its slot's pool.
     */
    public void Free() {
        // The pool caches only sessions it still counts as handed out, so a second Free does
        // nothing.
        LunaSlotManager.getInstance().getLunaSlot(this.mSlot).free(this);
    }

    /**
     * Login state of the slot, seen through this session; false once the session is closed.
     */
    boolean isLoggedIn() {
        try {
            // A closed session gives false without asking the HSM.
            return this.StillValid() && lapi.IsLoggedIn(this.mHandle);
        } catch (LunaCryptokiException lcex) {
            // closed on the HSM between the two calls
            return false;
        }
    }

    /**
     * Closes the session on the HSM, unless the HSM already closed it (CloseAllSessions, lost HSM).
     */
    void shutdown() {
        if (this.closed) {
            return;
        }
        // The flag is set before the HSM call, so a later shutdown returns at once even if closing
        // fails.
        this.closed = true;
        try {
            if (lapi.IsSessionValid(this.mHandle)) {
                lapi.CloseSession(this.mHandle);
            }
        } catch (LunaCryptokiException lcex) {
            // closed on the HSM meanwhile
        }
    }

    boolean StillValid() {
        // Once shut down here, a session is never reported valid, whatever the HSM says.
        return !this.closed && lapi.IsSessionValid(this.mHandle);
    }
}
