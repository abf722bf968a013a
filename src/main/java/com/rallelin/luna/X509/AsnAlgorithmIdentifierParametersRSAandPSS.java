/*
 * Holds, builds and checks the four-slot PSS parameter list kept in the inherited mList. Slot 0
 * holds the hash identifier in context tag [0], slot 1 the MGF1 identifier with its own hash in
 * [1], slot 2 the salt length in [2] and slot 3 the trailer in [3]. Constructors either fill the
 * list from a hash name through buildDefaultParameters, or adopt an existing sequence or decode
 * bytes and then run validateParameters. Both getters read slots 0 and 2 by position, so they
 * depend on this fixed layout.
 */
package com.rallelin.luna.X509;

/**
 * Parameters for RSAandPSS algorithm identifier
 */
public class AsnAlgorithmIdentifierParametersRSAandPSS extends AsnSequence {

	/** Constructor */
	public AsnAlgorithmIdentifierParametersRSAandPSS () {
		super();
	}

	/** Constructor */
	public AsnAlgorithmIdentifierParametersRSAandPSS (AsnBase parameters) {
		super();
		// A missing or NULL parameter field means the defaults: SHA1 for both the hash and MGF1,
		// salt 20 and trailer 1. A sequence is taken over and checked, and any other type is
		// rejected.
		if (parameters == null || parameters instanceof AsnNull)
		{
			buildDefaultParameters(null);  // use SHA1 with default salt length of 20 bytes
		}
		else if (parameters instanceof AsnSequence)
		{
			mList = ((AsnSequence)parameters).GetSequence();
			validateParameters();
		}
		else
		{
			throw new AsnDecodingException("Bad parameter type");
		}

		// Encoding runs only once the list is complete, including a trailer that
		// validateParameters may have appended.
		EncodeValue();
	}

	/** Constructor */
	public AsnAlgorithmIdentifierParametersRSAandPSS (String hashAlg, int salt) {
		super();
		// Starting from the defaults for hashAlg and then overwriting slot 2 changes only the
		// salt. For example, ("SHA256", 48) gives SHA256, MGF1 over SHA256, salt 48 and trailer 1.
		buildDefaultParameters(hashAlg);
		mList[2] = new AsnConstructedContextSpecific2(new AsnInteger(salt));
		EncodeValue();
	}

	/** Constructor */
	public AsnAlgorithmIdentifierParametersRSAandPSS (String hashAlg, AsnInteger asnSalt) {
		super();
		buildDefaultParameters(hashAlg);
		// The given integer is wrapped in tag [2] as it is.
		mList[2] = new AsnConstructedContextSpecific2(asnSalt);
		EncodeValue();
	}

	/** Constructor */
	public AsnAlgorithmIdentifierParametersRSAandPSS (byte[] encodedValue) {
		super(encodedValue);
		// The base class decodes the bytes into mList first, and only then can the slots be
		// checked or a trailer appended.
		validateParameters();
	}

	/** Constructor */
	public AsnAlgorithmIdentifierParametersRSAandPSS (byte[] encodedValue,int offset, int expectedLength) {
		super(encodedValue,offset,expectedLength);
		validateParameters();
	}

	public AsnOID getHashAlgorithmOID()
	{
		// With no list, for example after the no-argument constructor, there is no hash to report.
		if (mList == null)
		{
			return null;
		}
		else
		{
			// Takes item 0, the OID, of the algorithm sequence wrapped in slot 0.
			return (AsnOID)((AsnSequence)(((AsnConstructedContextSpecific0)mList[0]).getContents())).GetItem(0);

		}
	}

	public AsnInteger getSaltValue()
	{
		if (mList == null)
		{
			// Without a list the salt reads as 0, not as a default length.
			return new AsnInteger(0);
		}
		else
		{
			return (AsnInteger)((AsnConstructedContextSpecific2)mList[2]).getContents();
		}
	}

	/**
	 * Replaces the whole list with a fresh four-slot one. The name must exactly and
	 * case-sensitively match SHA1, SHA224, SHA256, SHA384 or SHA512, with null treated as SHA1,
	 * and any other name throws. The MGF1 hash always equals the main hash, and the salt length
	 * equals that digest's output size in bytes: 20, 28, 32, 48 or 64.
	 */
	public void buildDefaultParameters(String hashAlg)
	{
		mList = new AsnBase [4];
		if (hashAlg == null || hashAlg.equals("SHA1"))
		{
			mList[0] = new AsnConstructedContextSpecific0(new AsnAlgorithmIdentifierSHA1(new AsnNull()));
			mList[1] = new AsnConstructedContextSpecific1(new AsnAlgorithmIdentifierMGF1(new AsnAlgorithmIdentifierSHA1(new AsnNull())));
			mList[2] = new AsnConstructedContextSpecific2(new AsnInteger(20));
		}
		else if (hashAlg.equals("SHA224"))
		{
			mList[0] = new AsnConstructedContextSpecific0(new AsnAlgorithmIdentifierSHA224(new AsnNull()));
			mList[1] = new AsnConstructedContextSpecific1(new AsnAlgorithmIdentifierMGF1(new AsnAlgorithmIdentifierSHA224(new AsnNull())));
			mList[2] = new AsnConstructedContextSpecific2(new AsnInteger(28));
		}
		else if (hashAlg.equals("SHA256"))
		{
			mList[0] = new AsnConstructedContextSpecific0(new AsnAlgorithmIdentifierSHA256(new AsnNull()));
			mList[1] = new AsnConstructedContextSpecific1(new AsnAlgorithmIdentifierMGF1(new AsnAlgorithmIdentifierSHA256(new AsnNull())));
			mList[2] = new AsnConstructedContextSpecific2(new AsnInteger(32));
		}
		else if (hashAlg.equals("SHA384"))
		{
			mList[0] = new AsnConstructedContextSpecific0(new AsnAlgorithmIdentifierSHA384(new AsnNull()));
			mList[1] = new AsnConstructedContextSpecific1(new AsnAlgorithmIdentifierMGF1(new AsnAlgorithmIdentifierSHA384(new AsnNull())));
			mList[2] = new AsnConstructedContextSpecific2(new AsnInteger(48));
		}
		else if (hashAlg.equals("SHA512"))
		{
			mList[0] = new AsnConstructedContextSpecific0(new AsnAlgorithmIdentifierSHA512(new AsnNull()));
			mList[1] = new AsnConstructedContextSpecific1(new AsnAlgorithmIdentifierMGF1(new AsnAlgorithmIdentifierSHA512(new AsnNull())));
			mList[2] = new AsnConstructedContextSpecific2(new AsnInteger(64));
		}
		else
		{
			throw new AsnDecodingException("Invalid hash algorithm");
		}
		// The trailer is always 1, the only value validateParameters accepts.
		mList[3] = new AsnConstructedContextSpecific3(new AsnInteger(1));
	}


	/**
	 * Only these five OIDs pass, for both the main digest and the MGF1 digest.
	 */
	private boolean isValidHashAlg(AsnOID algOID)
	{
		return (algOID.Equals(AsnOID.idSHA1) || algOID.Equals(AsnOID.idSHA224) || algOID.Equals(AsnOID.idSHA256) ||
				algOID.Equals(AsnOID.idSHA384) || algOID.Equals(AsnOID.idSHA512));
	}



	/**
	 * Walks the slots in order and throws AsnDecodingException at the first mismatch. It requires
	 * 3 or 4 entries, with slot 0 a [0] wrapping an accepted hash OID plus NULL, and slot 1 a [1]
	 * wrapping MGF1 whose parameter is an accepted hash OID plus NULL. Slot 2 must be a [2]
	 * non-negative integer, and slot 3, if present, a [3] integer equal to 1. After a successful
	 * call the list always has four entries.
	 */
	public void validateParameters() {

		AsnOID digestOID = null;

		if (mList == null || (mList.length != 3 && mList.length != 4))
		{
			throw new AsnDecodingException("Incorrect number of parameters");
		}

		if (mList[0] instanceof AsnConstructedContextSpecific0 && ((AsnConstructedContextSpecific0)mList[0]).getContents() instanceof AsnSequence)
		{
			AsnSequence hashAlgId = (AsnSequence)((AsnConstructedContextSpecific0)mList[0]).getContents();
			if (hashAlgId.GetSequenceSize() == 2 && hashAlgId.GetItem(0) instanceof AsnOID && isValidHashAlg((AsnOID)hashAlgId.GetItem(0)) && hashAlgId.GetItem(1) instanceof AsnNull)
			{
				digestOID =	(AsnOID)hashAlgId.GetItem(0);

				if (mList[1] instanceof AsnConstructedContextSpecific1 && ((AsnConstructedContextSpecific1)mList[1]).getContents() instanceof AsnSequence)
				{
					AsnSequence mgfAlgId = (AsnSequence)((AsnConstructedContextSpecific1)mList[1]).getContents();
					if (mgfAlgId.GetSequenceSize() == 2 && mgfAlgId.GetItem(0) instanceof AsnOID && ((AsnOID)mgfAlgId.GetItem(0)).Equals(AsnOID.idMGF1) && mgfAlgId.GetItem(1) instanceof AsnSequence)
					{
						AsnSequence mgfHashAlgId = (AsnSequence)mgfAlgId.GetItem(1);
						if (mgfHashAlgId.GetSequenceSize() == 2 && mgfHashAlgId.GetItem(0) instanceof AsnOID && isValidHashAlg((AsnOID)mgfHashAlgId.GetItem(0)) && mgfHashAlgId.GetItem(1) instanceof AsnNull)
						{
							// The main digest is compared with the MGF1 digest, and a mismatch is
							// rejected.
							if (!digestOID.Equals(((AsnOID)mgfHashAlgId.GetItem(0)).GetOID()))
							{
								throw new AsnDecodingException("Digest algorithm does not match the MGF1 digest algorithm");
							}
							if (mList[2] instanceof AsnConstructedContextSpecific2 && ((AsnConstructedContextSpecific2)mList[2]).getContents() instanceof AsnInteger)
							{
								// A salt of 0 passes and only a negative value throws.
								if (((AsnInteger)(((AsnConstructedContextSpecific2)mList[2]).getContents())).GetIntValue() < 0)
								{
									throw new AsnDecodingException("Salt value cannot be negative");
								}
								// An absent trailer gets a new four-slot array ending in [3] 1,
								// because Java arrays cannot grow.
								if (mList.length == 3)
								{
									// add default trailer value - 1
									AsnBase[] newList = new AsnBase [4];
									newList[0] = mList[0];
									newList[1] = mList[1];
									newList[2] = mList[2];
									newList[3] = new AsnConstructedContextSpecific3(new AsnInteger(1));
									mList = newList;
								}
								else
								{
									if (mList[3] instanceof AsnConstructedContextSpecific3 && ((AsnConstructedContextSpecific3)mList[3]).getContents() instanceof AsnInteger)
									{
										// A trailer that is present must be exactly 1, so for
										// example 2 throws.
										if (((AsnInteger)(((AsnConstructedContextSpecific3)mList[3]).getContents())).GetIntValue() != 1)
										{
											throw new AsnDecodingException("Trailer value must be 1");
										}
									}
									else
									{
										throw new AsnDecodingException("Bad parameter type for trailer");
									}
								}
							}
							else
							{
								throw new AsnDecodingException("Bad parameter type for salt");
							}
						}
						else
						{
							throw new AsnDecodingException("Bad MGF digest algorithm");
						}
					}
					else
					{
						throw new AsnDecodingException("Bad MGF algorithm");
					}
				}
				else
				{
					throw new AsnDecodingException("Bad parameter type for MGF");
				}
			}
			else
			{
				throw new AsnDecodingException("Bad digest algorithm");
			}
		}
		else
		{
			throw new AsnDecodingException("Bad parameter type for digest");
		}
	}

	/**
	 * Encodes object to a string
	 * @return string containing human-readable version of object
	 */
	public String toString ( )
	{
		StringBuffer rv = new StringBuffer("AsnAlgorithmIdentiferParametersRSAandPSS(");
		String delim = "";

		// Appends each slot's own text, separated by commas.
		for (AsnBase entry : mList) {
			rv.append(delim).append(entry);
			delim = ", ";
		}
		rv.append(")");
		return rv.toString();
	}
}
