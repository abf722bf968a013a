package com.rallelin.luna;

/**
 * An object on the HSM, known by its handle on a slot. Every new one is registered with the
 * SessionObjectAuditor, which deletes the HSM object once no Java object refers to it; the handle
 * becomes -1 when the object is deleted.
 */
public class LunaTokenObject {
    /**
     * Volatile, so a handle changed by setDeleted or setNewHandle on another thread is seen at
     * once.
     */
    private volatile int mHandle;
    private final int mSlot;

    protected LunaTokenObject(int handle, int slot) {
        this.mHandle = handle;
        this.mSlot = slot;
        // Every constructor registers the object, so no token object escapes the auditor.
        SessionObjectAuditor.getInstance().addReference(this);
    }

    public int GetHandle() {
        return this.mHandle;
    }

    public int getSlot() {
        return this.mSlot;
    }

    void setDeleted() {
        // GetHandle returns -1 from now on, which is how a deleted object is recognised.
        this.mHandle = -1;
    }

    void setNewHandle(int handle) {
        this.mHandle = handle;
    }

    /**
     * Template for keys the slot generates for itself: not derivable.
     */
    public static LunaCKAttribute[] getDeriveTemplate() {
        // Holds a single attribute, CKA_DERIVE set to false.
        return new LunaCKAttribute[]{new LunaCKAttribute(LunaAPI.CKA_DERIVE, false)};
    }

    /**
     * Deletes the object on the HSM; every Java object with this handle is marked deleted.
     */
    protected void DestroyObject() {
        SessionObjectAuditor.getInstance().delete(this, -1);
    }
}
