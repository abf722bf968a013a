/*
 * Maps user roles to PKCS user-type values and back; getRole returns the first role in declaration
 * order with that value, so 1 gives USER, and an unknown value throws LunaException.
 */
package com.rallelin.luna;

import com.rallelin.luna.exception.LunaException;

public enum UserRole {
	
	USER(1L),
	CRYPTO_OFFICER(1L),
	LIMITED_USER(2147483649L),
	CRYPTO_USER(2147483649L),
	NONE(-2);
	
	long pkcsUserType;
	
	UserRole(long pkcsUserType) {
		this.pkcsUserType = pkcsUserType;
	}
	
	long getPkcsUserType() {
		return this.pkcsUserType;
	}
	
	static UserRole getRole (long userType) {
		for(UserRole role : UserRole.values()) {
			if(role.getPkcsUserType() == userType)
				return role;
		}
		throw new LunaException("No user role matching value " + Long.toHexString(userType));
	}
}
