package com.rallelin.luna.exception;

import java.security.ProviderException;

/**
 * @class LunaException
 * @brief Top level class of the HSM based exceptions.
 */
public class LunaException extends ProviderException {

  static final long serialVersionUID = 0;

  /**
   * Unchecked like ProviderException, so callers are not forced to catch it.
   */
  public LunaException() {}

  public LunaException(String msg) {

	  super(msg);

  }
	
  /**
   * Keeps the underlying cause for stack traces.
   */
  public LunaException(String msg, Throwable cause) {

	  super(msg, cause);

  }
	
  public LunaException(Throwable cause) {

	  super(cause);

  }
}
