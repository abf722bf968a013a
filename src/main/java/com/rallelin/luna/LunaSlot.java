/*
 * Wraps one numbered HSM slot. A lazily opened master session handles login, key listing and key
 * generation, and a per-slot session factory hands out pooled work sessions. Two wrapping keys are
 * created on demand; the second is generated, wrapped under the first, then decrypted back so its
 * raw bytes can be read. Login records the FIPS flag and retries once on a new master session
 * after one specific failure, clearing the cached keys first. Equality, hashing and ordering use
 * only the slot number.
 */
package com.rallelin.luna;

import com.rallelin.luna.exception.LunaCryptokiException;
import com.rallelin.luna.exception.LunaException;
import com.rallelin.luna.provider.key.LunaKey;

import java.security.ProviderException;

final class LunaSlot implements Comparable<LunaSlot> {
    /**
     * Being static, one API instance is shared by every slot.
     */
    private static final LunaAPI lapi = new LunaAPI();
    /**
     * Created on first use by getMasterSession and replaced on a login retry.
     */
    private LunaSession masterSession;
    private final int mSlot;
    private final LunaSessionFactory sessFactory;
    private LunaKey wrappingKey;
    private LunaKey wrappingKeyToo;
    /**
     * Plain bytes of wrappingKeyToo, set only after a successful wrap and decrypt; null until then
     * and after a login retry.
     */
    private byte[] wrappingKeyTooBytes;
    /**
     * True when the slot was already logged in at construction; logout then leaves the HSM login
     * alone but still closes the pooled sessions.
     */
    private boolean externalLogin;
    private boolean fipsEnabled;

    protected LunaSlot(int slot, boolean startup) {
        this.externalLogin = false;
        this.fipsEnabled = false;
        this.mSlot = slot;
        this.sessFactory = new LunaSessionFactory(this.mSlot);
        if (startup) {
            // isLoggedIn opens the master session, so the session is shut down and nulled right
            // after, leaving no session open from the probe.
            this.externalLogin = this.isLoggedIn();
            this.masterSession.shutdown();
            this.masterSession = null;
        }
    }

    protected int getSlotNumber() {
        return this.mSlot;
    }

    protected boolean isFipsEnabled() {
        return this.fipsEnabled;
    }

    protected boolean isExternalLogin() {
        return this.externalLogin;
    }

    /**
     * Counts the handles listed through the master session; an empty list gives zero.
     */
    protected int getCurrentObjectCount() throws LunaException {
        int[] objectList = lapi.GetKeyList(this.getMasterSession().GetSessionHandle());
        return objectList.length;
    }

    /**
     * Reuses the cached key when its handle can still be read; a failed lookup or a -1 handle
     * makes a fresh key through the master session and caches it.
     */
    protected int getWrappingKeyHandle() {
        int existingHandle = -1;
        LunaCKAttribute[] keygenTemplate = LunaTokenObject.getDeriveTemplate();
        if (this.wrappingKey != null) {
            try {
                existingHandle = this.wrappingKey.GetKeyHandle();
            }
            catch (LunaException lunaException) {
            }
        }
        if (existingHandle == -1) {
            int newKeyHandle = lapi.GenerateSecretKey(this.getMasterSession().GetSessionHandle(), 24, 305L, keygenTemplate, false, false);
            this.wrappingKey = LunaKey.LocateKeyByHandle(newKeyHandle, this.mSlot);
        }
        return this.wrappingKey.GetKeyHandle();
    }

    /**
     * Synchronized, and checks again under the lock, so concurrent callers who all found no valid
     * key make only one new key; the caller below checks without the lock first.
     */
    private synchronized int getWrappingKeyHandleTooSync() {
        byte[] encKeyBytes;
        int existingHandle = -1;
        if (this.wrappingKeyToo != null) {
            try {
                existingHandle = this.wrappingKeyToo.GetKeyHandle();
            }
            catch (LunaException lunaException) {
            }
        }
        if (existingHandle == -1) {
            byte[] decKeyBytes;
            int wrappingKeyHandle;
            LunaCKAttribute[] keygenTemplate = LunaTokenObject.getDeriveTemplate();
            // Unlike the first wrapping key, this call passes true as its fifth argument.
            int newKeyHandle = lapi.GenerateSecretKey(this.getMasterSession().GetSessionHandle(), 24, 305L, keygenTemplate, true, false);
            LunaKey newKek = LunaKey.LocateKeyByHandle(newKeyHandle, this.mSlot);
            try {
                wrappingKeyHandle = this.getWrappingKeyHandle();
                LunaSession session = this.getMasterSession();
                int sess = session.GetSessionHandle();
                byte[] iv = new byte[]{4, 8, 49, 50, 51, 52, 53, 54, 55, 56};
                // Wraps the new key under the first wrapping key, then decrypts the wrapped blob
                // with the same key, mechanism and IV to recover the new key's raw bytes.
                encKeyBytes = lapi.WrapKey(sess, wrappingKeyHandle, 307L, iv, newKeyHandle);
                lapi.CipherInit(0, sess, 307L, wrappingKeyHandle, iv);
                decKeyBytes = new byte[encKeyBytes.length];
                lapi.Cipher(0, sess, encKeyBytes, 0, encKeyBytes.length, decKeyBytes, 0);
                // Both fields are set only after the decrypt succeeds; on a cryptoki failure
                // neither changes and the error is rethrown as a LunaException.
                this.wrappingKeyTooBytes = decKeyBytes;
                this.wrappingKeyToo = newKek;
            }
            catch (LunaCryptokiException e) {
                throw new LunaException("Unable to extract kek", e);
            }
        }
        return this.wrappingKeyToo.GetKeyHandle();
    }

    /**
     * Fast path without the lock: a readable cached handle is returned directly, otherwise the
     * synchronized method builds the key.
     */
    protected int getWrappingKeyHandleToo() {
        int existingHandle = -1;
        if (this.wrappingKeyToo != null) {
            try {
                existingHandle = this.wrappingKeyToo.GetKeyHandle();
            }
            catch (LunaException lunaException) {
            }
        }
        // A second thread may also reach this point; the synchronized method checks again under
        // the lock, so it then finds the new key instead of making another.
        if (existingHandle == -1) {
            this.getWrappingKeyHandleTooSync();
        }
        return this.wrappingKeyToo.GetKeyHandle();
    }

    /**
     * Returns null until getWrappingKeyHandleToo has built the key.
     */
    protected byte[] getWrappingKeyBytesToo() {
        return this.wrappingKeyTooBytes;
    }

    protected boolean isLoggedIn() {
        return this.getMasterSession().isLoggedIn();
    }

    /**
     * A null or NONE role is rejected before any HSM call; a null password is sent as an empty
     * string.
     */
    protected synchronized boolean login(UserRole user, String passwd) throws LunaException {
        if (user == null || user == UserRole.NONE) {
            throw new IllegalArgumentException("Must specify a valid user type");
        }
        if (passwd == null) {
            passwd = "";
        }
        // The FIPS flag is refreshed on every login from whether this HSM policy value is zero.
        this.fipsEnabled = lapi.GetHSMPolicySetting(this.mSlot, 12L) == 0L;
        try {
            this.tryLogin(user.getPkcsUserType(), passwd);
        }
        catch (LunaCryptokiException lcex) {
            // Only this one return code leads to a retry; any other cryptoki error is rethrown.
            // The retry drops both cached keys and the stored bytes, opens a new master session
            // and logs in once more, so a second failure propagates.
            if (lcex.GetCKRValue() != 179L) {
                throw lcex;
            }
            this.wrappingKey = null;
            this.wrappingKeyToo = null;
            this.wrappingKeyTooBytes = null;
            this.masterSession = new LunaSession(this.mSlot);
            this.tryLogin(user.getPkcsUserType(), passwd);
        }
        return true;
    }

    private void tryLogin(long userType, String passwd) {
        try {
            lapi.Login(this.getMasterSession().GetSessionHandle(), userType, passwd);
        }
        catch (LunaCryptokiException lcex) {
            // Only this code becomes a LunaException with a PIN message; other errors pass through
            // unchanged.
            if (lcex.GetCKRValue() == 160L) {
                throw new LunaException("PIN is incorrect", lcex);
            }
            throw lcex;
        }
    }

    protected synchronized boolean login(String passwd) throws ProviderException {
        return this.login(UserRole.USER, passwd);
    }

    /**
     * Skips the HSM logout when the login was external or the master session is no longer valid,
     * but closes all pooled sessions on the HSM in every case.
     */
    protected synchronized void logout() {
        if (!this.externalLogin && this.getMasterSession().StillValid()) {
            lapi.Logout(this.getMasterSession().GetSessionHandle());
        }
        this.closeAllSessions(LunaSessionFactory.CLOSE_ON_HSM);
    }

    LunaSession getSession() {
        return this.sessFactory.getSession();
    }

    void free(LunaSession sess) {
        this.sessFactory.free(sess);
    }

    boolean closeAllSessions(int mode) {
        return this.sessFactory.closeAllSessions(mode);
    }

    int activeSessionCount() {
        return this.sessFactory.activeSessionCount();
    }

    int cachedSessionCount() {
        return this.sessFactory.cachedSessionCount();
    }

    /**
     * Opens the master session on first call and returns the same one afterwards until it is
     * replaced or nulled.
     */
    private LunaSession getMasterSession() {
        if (this.masterSession == null) {
            this.masterSession = new LunaSession(this.mSlot);
        }
        return this.masterSession;
    }

    /**
     * Depends only on the slot number, matching equals.
     */
    public int hashCode() {
        return 31 * (2 + this.mSlot);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (obj instanceof LunaSlot) {
            return ((LunaSlot)obj).getSlotNumber() == this.mSlot;
        }
        return false;
    }

    @Override
    public int compareTo(LunaSlot ls) {
        // Orders slots ascending by slot number.
        return this.mSlot - ls.getSlotNumber();
    }

    /**
     * Borrows a pooled session for the message and returns it in finally, even if the call throws.
     */
    public long logExternal(String msg) {
        LunaSession session = this.getSession();
        try {
            return lapi.LogExternal(this.mSlot, session.GetSessionHandle(), msg);
        }
        finally {
            session.Free();
        }
    }

}
