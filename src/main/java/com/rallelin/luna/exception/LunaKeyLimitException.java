/*
 * Reports a key whose usage limit is exceeded and carries that key's handle for the caller to read
 * back.
 */
package com.rallelin.luna.exception;

public class LunaKeyLimitException extends LunaException {

    int keyHandle = 0;

    public LunaKeyLimitException(String message, int keyHandle) {
        super(message);
        this.keyHandle = keyHandle;
    }

    public int getKeyHandle() {
        return keyHandle;
    }

}
