package com.rallelin.luna;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * The session pool of one slot: freed sessions are cached and handed out again while the HSM
 * still holds them open.
 */
class LunaSessionFactory {
    /** closeAllSessions mode that closes every session of the slot on the HSM. */
    static final int CLOSE_ON_HSM = 3;
    /** closeAllSessions mode that closes only the cached sessions. */
    static final int CLOSE_CACHED = 1;

    private static final LunaAPI lapi = new LunaAPI();
    private final int mSlot;
    /**
     * Used as a stack: free adds at the front and getSession takes from the front, so the most
     * recently freed session is reused first.
     */
    private final Deque<LunaSession> cached = new ArrayDeque<LunaSession>();
    /**
     * Membership is by reference, not equals, so each handed-out session is counted once.
     */
    private final Set<LunaSession> active = Collections.newSetFromMap(new IdentityHashMap<LunaSession, Boolean>());

    LunaSessionFactory(int slot) {
        this.mSlot = slot;
    }

    synchronized LunaSession getSession() {
        LunaSession session = this.cached.pollFirst();
        // Cached sessions the HSM has closed meanwhile are dropped.
        while (session != null && !session.StillValid()) {
            session.shutdown();
            session = this.cached.pollFirst();
        }
        if (session == null) {
            session = new LunaSession(this.mSlot);
        }
        // Reused and new sessions alike count as active until freed.
        this.active.add(session);
        return session;
    }

    /**
     * Caches a session handed out by this pool; a second Free of the same session, or one closed
     * meanwhile, is not cached.
     */
    synchronized void free(LunaSession session) {
        // remove is false for a session this pool did not hand out, or one already freed, so none
        // is cached twice.
        if (this.active.remove(session) && session.StillValid()) {
            this.cached.addFirst(session);
        }
    }

    /**
     * Mode 3 (CLOSE_ON_HSM) closes every session of the slot on the HSM, the ones handed out
     * included; any other mode closes the cached sessions only. The pool is emptied either way.
     */
    synchronized boolean closeAllSessions(int mode) {
        if (mode == CLOSE_ON_HSM) {
            lapi.CloseAllSessions(this.mSlot);
            // Handed-out sessions are forgotten, so a later Free of one of them is not cached.
            this.active.clear();
        }
        for (LunaSession session : this.cached) {
            session.shutdown();
        }
        this.cached.clear();
        // Always true.
        return true;
    }

    /** Sessions handed out and not yet freed. */
    synchronized int activeSessionCount() {
        return this.active.size();
    }

    synchronized int cachedSessionCount() {
        return this.cached.size();
    }
}
