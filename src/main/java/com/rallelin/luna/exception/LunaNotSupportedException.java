/*
 * Signals an unsupported function and passes only its message to LunaException.
 */
package com.rallelin.luna.exception;

public class LunaNotSupportedException extends LunaException { 
	public LunaNotSupportedException(String msg){
		super(msg);
	}
}
