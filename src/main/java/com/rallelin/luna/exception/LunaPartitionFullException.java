package com.rallelin.luna.exception;

/**
 * A LunaException which is
 * raised when the Partition is full and a new object cannot be added.
 *
 */
public class LunaPartitionFullException extends LunaException{
    
    /**
     * Keeps the underlying failure as the cause.
     */
    public LunaPartitionFullException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
