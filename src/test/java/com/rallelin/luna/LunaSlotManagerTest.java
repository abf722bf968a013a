/*
 * Tests the slot manager against a live HSM: login by PIN and role, wrong and repeated logins,
 * FIPS mode under policy 12, object counting, audit logging and the session pool. Every test
 * shares the single lsm instance, so login state, policy 12 and pooled sessions carry over between
 * tests. restoreDevice undoes the first two after each test, and session tests compare counts
 * before and after instead of expecting fixed values.
 */
package com.rallelin.luna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallelin.luna.exception.LunaCryptokiException;
import com.rallelin.luna.exception.LunaException;
import com.rallelin.luna.provider.key.LunaKey;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LunaSlotManagerTest {
    private static final LunaSlotManager lsm = LunaSlotManager.getInstance();

    /**
     * Runs after every test. It sets policy 12 back to 1, the value under which FIPS mode is
     * expected off, and logs out if a test left a login, so each test starts logged out.
     */
    @AfterEach
    void restoreDevice() {
        LunaAPI.setHSMPolicySetting(12, 1);
        if (lsm.isLoggedIn()) {
            lsm.logout();
        }
    }

    /** The slot's own wrapping key, made on the HSM when missing. */
    private static LunaKey wrappingKey() {
        int slot = lsm.getDefaultSlot();
        return LunaKey.LocateKeyByHandle(lsm.getLunaSlot(slot).getWrappingKeyHandle(), slot);
    }

    @Test
    void loginLogsIn() {
        assertTrue(lsm.login("userpin"));
        assertTrue(lsm.isLoggedIn());
    }

    @Test
    void wrongPinIsIncorrect() {
        LunaException e = assertThrows(LunaException.class, () -> lsm.login("wrong"));
        assertEquals("PIN is incorrect", e.getMessage());
        assertFalse(lsm.isLoggedIn());
    }

    @Test
    void loginNeedsARole() {
        assertThrows(IllegalArgumentException.class, () -> lsm.login(UserRole.NONE, "userpin"));
        assertThrows(IllegalArgumentException.class, () -> lsm.login(null, "userpin"));
    }

    @Test
    void secondLoginIsRefusedByTheHsm() {
        // The first login uses the role overload. The one-argument login that follows is expected
        // to fail with a LunaCryptokiException carrying this CKR value, not a LunaException.
        lsm.login(UserRole.CRYPTO_USER, "userpin");
        LunaCryptokiException e = assertThrows(LunaCryptokiException.class, () -> lsm.login("userpin"));
        assertEquals(0x100, e.GetCKRValue());
    }

    @Test
    void fipsModeFollowsPolicy12() {
        // Each policy value is followed by a fresh login before isFipsEnabled is asserted, with a
        // logout in between.
        LunaAPI.setHSMPolicySetting(12, 0);
        lsm.login("userpin");
        assertTrue(lsm.isFipsEnabled());
        lsm.logout();
        LunaAPI.setHSMPolicySetting(12, 1);
        lsm.login("userpin");
        assertFalse(lsm.isFipsEnabled());
    }

    @Test
    void objectCountFollowsKeys() throws Exception {
        lsm.login("userpin");
        // The count is read after login. wrappingKey adds one object, and destroying it brings the
        // count back to before.
        int before = lsm.getCurrentObjectCount();
        LunaKey key = wrappingKey();
        assertEquals(before + 1, lsm.getCurrentObjectCount());
        key.destroy();
        assertEquals(before, lsm.getCurrentObjectCount());
    }

    @Test
    void logExternalWritesTheAuditLog() {
        assertEquals(0, lsm.logExternal("LunaSlotManagerTest audit"));
        assertTrue(LunaAPI.getAuditLog().contains("LunaSlotManagerTest audit"));
    }

    @Test
    void freedSessionGoesToThePool() {
        // Counts are taken as deltas because earlier tests may leave sessions pooled. The cached
        // count is read while the session is out, so Free must add exactly one to it.
        int active = lsm.activeSessionCount();
        LunaSession session = LunaSessionManager.getSession(lsm.getDefaultSlot());
        int cached = lsm.cachedSessionCount();
        assertEquals(active + 1, lsm.activeSessionCount());
        session.Free();
        assertEquals(active, lsm.activeSessionCount());
        assertEquals(cached + 1, lsm.cachedSessionCount());
    }

    @Test
    void logoutClosesSessionsAndDropsKeysThenLoginWorksAgain() {
        lsm.login("userpin");
        LunaKey key = wrappingKey();
        // A session is taken and freed so the pool holds one before logout. This makes the zero
        // cached count after logout meaningful.
        LunaSessionManager.getSession(lsm.getDefaultSlot()).Free();
        lsm.logout();
        assertFalse(lsm.isLoggedIn());
        assertEquals(0, lsm.cachedSessionCount());
        assertThrows(LunaException.class, key::GetKeyHandle);
        // the master session is closed too: LunaSlot.login retries on a new one (code 179)
        assertTrue(lsm.login("userpin"));
        assertTrue(lsm.isLoggedIn());
    }

    @Test
    void lostHsmDropsCachedSessions() {
        LunaSessionManager.getSession(lsm.getDefaultSlot()).Free();
        // After Free one session is pooled. Marking reconnect required makes the next getSession
        // leave the pool empty, and that session is freed at the end.
        lsm.setReconnectRequired(0x30);
        LunaSession session = LunaSessionManager.getSession(lsm.getDefaultSlot());
        assertEquals(0, lsm.cachedSessionCount());
        session.Free();
    }
}
