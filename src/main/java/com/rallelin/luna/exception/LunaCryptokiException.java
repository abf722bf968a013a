package com.rallelin.luna.exception;

import com.rallelin.luna.LunaSlotManager;

import java.security.ProviderException;

/**
 * @class LunaCryptokiException
 * @brief 
 *   The HSM Cryptoki library returned an error.
*/
public class LunaCryptokiException extends ProviderException {

  static final long serialVersionUID = 0;

  private long	mCKRValue;

	public LunaCryptokiException() {}

  public LunaCryptokiException(String msg) {

		super(msg);

  }
	
  /**
   * The code is stored only when the slot manager is initialized; otherwise GetCKRValue still
   * returns 0.
   */
  public void SetCKRValue(long rc) {
	  
	// The slot manager may not be initialized, so 
	// check before calling
	  if (LunaSlotManager.isInitialized()){
		  LunaSlotManager slotManager = LunaSlotManager.getInstance();
		  // The slot manager is given every error code, so it can decide whether to reconnect.
		  slotManager.setReconnectRequired(rc);
		  mCKRValue = rc;
	  }	  
  }

	public long GetCKRValue() {

		return mCKRValue;

	}


	/**
	 * @brief Throws an exception matching the CKR error code from PKCS#11
	 *
	 * @param msg The message of the exception
	 * @param rc The CKR error code
	 * @param keyHandle The handle of the key involved
	 */
	public static void ThrowNew(String msg, long rc, int keyHandle) {
		// Keeps only the low 32 bits, so sign-extended codes from native calls match the unsigned
		// cases below.
		rc = rc & 0xFFFFFFFFL;
		switch ((int)rc) {
		// Only this case uses keyHandle; the caller's msg is not used here.
		case 0x80000136: /*Key usage limit exceeded*/
			throw new LunaKeyLimitException("Key usage limit exceeded for key "+ keyHandle, keyHandle);
		case 0x00000070: /*Mechanism invalid*/
			throw new LunaMechanismInvalidException(msg);
	    case 0x00000054: /*CKR_FUNCTION_NOT_SUPPORTED*/
	    	throw new LunaNotSupportedException(msg);
		// For any other code, the name is appended to msg, and the code is recorded, which can
		// mark a reconnect as needed.
		default:
			StringBuilder newMsg = new StringBuilder(msg);
			newMsg.append(translate(rc));
			LunaCryptokiException exc = new LunaCryptokiException(newMsg.toString());
			exc.SetCKRValue(rc);
			throw exc;
		}	    
	}
	
	
	/**
	 * @brief Creates a human readable version of the CKR error codes from PKCS#11
	 *
	 * @param rc The CKR error code
	 *
	 * @return The name of the error code preceded by a space, or an empty string if unknown.
	 */
	private static String translate(long rc)
	{
		// Unknown codes leave this empty, so msg is left unchanged.
		String rv = "";
		
		if (3 == rc) {
		    rv = "(CKR_SLOT_ID_INVALID)";
		} else if (5 == rc) {
		    rv = "(CKR_GENERAL_ERROR)";
		} else if (7 == rc) {
		    rv = "(CKR_ARGUMENTS_BAD)";
		} else if (16 == rc) {
			rv = "(CKR_ATTRIBUTE_READ_ONLY)";
		} else if (18 == rc) {
			rv = "(CKR_ATTRIBUTE_TYPE_INVALID)";
		} else if (19 == rc) {
			rv = "(CKR_ATTRIBUTE_VALUE_INVALID)";
		} else if (32 == rc) {
			rv = "(CKR_DATA_INVALID)";
		} else if (48 == rc) {
			rv = "(CKR_DEVICE_ERROR)";
		} else if (49 == rc) {
			rv = "(CKR_DEVICE_MEMORY)";
		} else if (50 == rc) {
			rv = "(CKR_DEVICE_REMOVED)";
		} else if (64 == rc) {
			rv = "(CKR_ENCRYPTED_DATA_INVALID)";
		} else if (84 == rc) {
			rv = "(CKR_FUNCTION_NOT_SUPPORTED)";
		} else if (98 == rc) {
			rv = "(CKR_KEY_SIZE_RANGE)";
		} else if (112 == rc) {
			rv = "(CKR_MECHANISM_INVALID)";
		} else if (113 == rc) {
			rv = "(CKR_MECHANISM_PARAM_INVALID)";
		} else if (176 == rc) {
			rv = "(CKR_SESSION_CLOSED)";
		} else if (179 == rc) {
			rv = "(CKR_SESSION_HANDLE_INVALID)";
		} else if (224 == rc) {
			rv = "(CKR_TOKEN_NOT_PRESENT)";
		} else if (208 == rc) {
			rv = "(CKR_TEMPLATE_INCOMPLETE)";
		} else if (209 == rc) {
			rv = "(CKR_TEMPLATE_INCONSISTENT)";
		} else if (336 == rc) {
			rv = "(CKR_BUFFER_TOO_SMALL)";
		} else if (0x8000001AL == rc) {
			rv = "(CKR_USER_NOT_AUTHORIZED)";
		} else if (0x80000136L == rc) {
			rv = "(CKR_KEY_NOT_ACTIVE)";
		}

		// The leading space is added only when a name was found.
		if (rv.length() > 0) {
			rv = " " + rv;
		}
		
		return rv;
	}
	
}
