/*
 * Checks that LunaCryptokiException.ThrowNew turns a method name, a CKR code and a key handle into
 * the matching exception subclass. An unmapped code falls back to a plain LunaCryptokiException
 * that carries the code and a readable message.
 */
package com.rallelin.luna.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.rallelin.luna.LunaSlotManager;

import org.junit.jupiter.api.Test;

class LunaCryptokiExceptionTest {

    @Test
    void throwNewMapsCkrCodes() {
        LunaSlotManager.getInstance(); // the CKR value is recorded only once the slot manager exists
        assertThrows(LunaMechanismInvalidException.class, () -> LunaCryptokiException.ThrowNew("m", 0x70, 0));
        assertThrows(LunaNotSupportedException.class, () -> LunaCryptokiException.ThrowNew("m", 0x54, 0));
        // sign-extended, as a native int code arrives
        LunaKeyLimitException limit = assertThrows(LunaKeyLimitException.class,
                () -> LunaCryptokiException.ThrowNew("m", (int) 0x80000136, 7));
        // The key handle 7 passed to ThrowNew comes back on the key-limit exception.
        assertEquals(7, limit.getKeyHandle());
        // 0x71 gets no dedicated subclass here, so the base type is thrown, with a message made of
        // the method name and the CKR name in parentheses.
        LunaCryptokiException other = assertThrows(LunaCryptokiException.class,
                () -> LunaCryptokiException.ThrowNew("C_Encrypt", 0x71, 0));
        assertEquals("C_Encrypt (CKR_MECHANISM_PARAM_INVALID)", other.getMessage());
        assertEquals(0x71, other.GetCKRValue());
    }
}
