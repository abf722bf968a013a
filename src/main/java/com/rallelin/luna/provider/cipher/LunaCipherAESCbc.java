package com.rallelin.luna.provider.cipher;

/**
 * Cipher using AES in CBC mode
 * 
 */
public class LunaCipherAESCbc extends LunaCipherIv
{

	/**
	 * Constructor
	 */
	public LunaCipherAESCbc()
	{
		// The block size is 16 bytes with no padding, so every input must be a whole number of
		// blocks.
		super( 4226L, //
				"AES", //
				"NoPadding", //
				16 );
	}
}
