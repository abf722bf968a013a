package com.rallelin.luna;

/**
 * One PKCS#11 attribute of a template: its CKA type and its value bytes (a boolean is one byte,
 * 0 or 1).
 */
public class LunaCKAttribute {
    private final long mType;
    private final byte[] mValue;

    public LunaCKAttribute(long type, byte[] value) {
        this.mType = type;
        // Null becomes an empty value. The caller's array is copied, so later changes to it do not
        // reach the template.
        this.mValue = value == null ? new byte[0] : value.clone();
    }

    public LunaCKAttribute(long type, boolean value) {
        this(type, new byte[]{(byte) (value ? 1 : 0)});
    }

    public long getType() {
        return this.mType;
    }

    public byte[] getValue() {
        // Returns a copy, so callers cannot change the stored value.
        return this.mValue.clone();
    }
}
