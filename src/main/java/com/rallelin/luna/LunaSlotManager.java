package com.rallelin.luna;

import com.rallelin.luna.exception.LunaException;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entry point to the HSM: owns the LunaAPI and one LunaSlot per slot the HSM lists, and starts
 * the SessionObjectAuditor. Its public calls act on the default slot (the first listed).
 */
public class LunaSlotManager {
    private static volatile LunaSlotManager instance;

    private final LunaAPI lapi = new LunaAPI();
    /**
     * Slots are sorted by number. The map is filled only in the constructor.
     */
    private final Map<Integer, LunaSlot> slots = new TreeMap<Integer, LunaSlot>();
    private final int defaultSlot;
    /** Slots whose cached sessions must be dropped after a lost HSM. */
    private final Set<Integer> reconnectSlots = ConcurrentHashMap.newKeySet();
    private volatile boolean shuttingDown = false;
    /**
     * Volatile, so a change made by one thread is seen by the others.
     */
    private volatile boolean secretKeysExtractable = false;
    private final boolean secretKeysDerive = false;

    private LunaSlotManager() {
        int[] slotList = this.lapi.GetSlotList();
        // If this throws, instance stays null and the next getInstance tries again.
        if (slotList.length == 0) {
            throw new LunaException("The HSM lists no slots");
        }
        for (int slot : slotList) {
            this.slots.put(slot, new LunaSlot(slot, true));
        }
        // The default slot is the first one in the HSM's list order, which need not be the lowest
        // number.
        this.defaultSlot = slotList[0];
        // The auditor is started once, because this constructor runs only for the one successful
        // getInstance.
        final SessionObjectAuditor auditor = SessionObjectAuditor.getInstance();
        auditor.start();
        Runtime.getRuntime().addShutdownHook(new Thread("LunaSlotManager shutdown") {
            @Override
            public void run() {
                // The flag is set before the auditor stops, so isShuttingDown already reads true
                // while it stops.
                shuttingDown = true;
                auditor.shutdown();
            }
        });
    }

    /**
     * Synchronized, so only one thread builds the singleton. The volatile field lets isInitialized
     * read it without the lock.
     */
    public static synchronized LunaSlotManager getInstance() {
        if (instance == null) {
            instance = new LunaSlotManager();
        }
        return instance;
    }

    /**
     * True once the singleton is built; false while it is being built, so errors raised then do
     * not call back into it.
     */
    public static boolean isInitialized() {
        return instance != null;
    }

    public LunaAPI getLunaAPI() {
        return this.lapi;
    }

    public boolean isShuttingDown() {
        return this.shuttingDown;
    }

    /**
     * Records a lost HSM (CKR_DEVICE_ERROR, CKR_DEVICE_REMOVED, CKR_TOKEN_NOT_PRESENT): the next
     * LunaSessionManager.getSession on each slot drops the slot's cached sessions first.
     */
    public void setReconnectRequired(long rc) {
        if (rc == 0x30L || rc == 0x32L || rc == 0xE0L) {
            // Every slot is flagged, since the return code does not name a slot.
            this.reconnectSlots.addAll(this.slots.keySet());
        }
    }

    /** True once per recorded loss of the HSM for this slot. */
    boolean takeReconnectRequired(int slot) {
        // Set.remove is true only when the slot was flagged, so exactly one of several concurrent
        // callers gets true.
        return this.reconnectSlots.remove(slot);
    }

    public boolean areSecretKeysExtractable() {
        return this.secretKeysExtractable;
    }

    /** Secret keys imported from now on are extractable (so an HSM key can wrap them) or not. */
    public void setSecretKeysExtractable(boolean extractable) {
        this.secretKeysExtractable = extractable;
    }

    public boolean querySecretKeysDeriveFlag() {
        return this.secretKeysDerive;
    }

    LunaSlot getLunaSlot(int slot) {
        LunaSlot lunaSlot = this.slots.get(slot);
        if (lunaSlot == null) {
            // An unknown slot number throws instead of giving null.
            throw new LunaException("No HSM slot " + slot);
        }
        return lunaSlot;
    }

    private LunaSlot defaultLunaSlot() {
        return this.getLunaSlot(this.defaultSlot);
    }

    public int getDefaultSlot() {
        return this.defaultSlot;
    }

    public boolean login(String pin) {
        // Only the default slot logs in; other slots are reached through getLunaSlot.
        return this.defaultLunaSlot().login(pin);
    }

    public boolean login(UserRole role, String pin) {
        return this.defaultLunaSlot().login(role, pin);
    }

    /** Logs out (closing the slot's sessions) and marks every key object of the slot deleted. */
    public void logout() {
        // Only the default slot is logged out and cleared; key objects on other slots keep their
        // handles.
        this.defaultLunaSlot().logout();
        SessionObjectAuditor.getInstance().clearReferences(this.defaultSlot);
    }

    public boolean isLoggedIn() {
        return this.defaultLunaSlot().isLoggedIn();
    }

    public boolean isFipsEnabled() {
        return this.defaultLunaSlot().isFipsEnabled();
    }

    public int getCurrentObjectCount() {
        return this.defaultLunaSlot().getCurrentObjectCount();
    }

    public long logExternal(String msg) {
        return this.defaultLunaSlot().logExternal(msg);
    }

    public int activeSessionCount() {
        return this.defaultLunaSlot().activeSessionCount();
    }

    public int cachedSessionCount() {
        return this.defaultLunaSlot().cachedSessionCount();
    }

    /** Handle of the slot's key-import wrapping key, made when needed. */
    public int getWrappingKeyHandleToo(int slot) {
        // Acts on the given slot, unlike the public calls above that use the default slot.
        return this.getLunaSlot(slot).getWrappingKeyHandleToo();
    }

    /** Plain bytes of that key; call getWrappingKeyHandleToo first, which makes them. */
    public byte[] getWrappingKeyBytesToo(int slot) {
        return this.getLunaSlot(slot).getWrappingKeyBytesToo();
    }
}
