/*
 * Signals an invalid mechanism and passes only its message to LunaException.
 */
package com.rallelin.luna.exception;

public class LunaMechanismInvalidException extends LunaException {
	
  public LunaMechanismInvalidException(String msg) {
		  super(msg);
  }

}
