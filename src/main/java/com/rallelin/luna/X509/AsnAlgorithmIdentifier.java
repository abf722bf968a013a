/*
 * Builds and parses ASN.1 AlgorithmIdentifier sequences: an OID followed by optional parameters.
 * GetInstance picks a subclass from a Java algorithm name, or builds a plain instance for six
 * dotted AES OID strings with NULL parameters. DecodeAlgId parses a sequence, checks its shape and
 * picks the subclass from the OID. Encoding goes through EncodeValue, which fills the parent's
 * item list from mOID and mParameters before the parent encodes it, and DecodeValue reads both
 * back from that list. DecodeEcdsaParameters gives subclasses a shared check that wraps curve
 * parameters.
 */
package com.rallelin.luna.X509;

import com.rallelin.luna.LunaLogging;

import java.util.logging.Level;
import java.util.logging.Logger;

// Yet another wrapper class over the ASN lib.
public class AsnAlgorithmIdentifier extends AsnSequence
{
	/**
	 * Set only by the private constructor in this class; the other constructors here leave it
	 * null.
	 */
	protected String mAlgorithm;
	protected AsnOID mOID;
	/**
	 * Optional second element; null means the sequence holds only the OID.
	 */
	protected AsnBase mParameters;
	private static final Logger LOGGER = LunaLogging.getLogger();
	
	
	// Empty constructor
	public AsnAlgorithmIdentifier()
	{
        	super();
		mAlgorithm = null;
		mOID = null;
		mParameters = null;
	}
	
	// Private constructor that encodes the given OID and parameters
	private AsnAlgorithmIdentifier(String algorithm, AsnOID oid, AsnBase parameters)
	{
        	super();
		mAlgorithm = algorithm;
		mOID = oid;
		mParameters = parameters;

		// Fills the item list and encodes at once, so the instance is ready as soon as it is
		// built.
		EncodeValue();
	}
	
	// Decoding constructor
	public AsnAlgorithmIdentifier(byte[] encodedValue, int offset, int expectedLength)
	{
		super(encodedValue, offset, expectedLength);
	}
	
	public AsnAlgorithmIdentifier(byte[] encodedValue)
	{
		// Decodes the whole array, starting at offset 0.
		this(encodedValue, 0, encodedValue.length);
	}


	// Static factory method - create an instance based on a declaration of an algorithm,
	// such as you got using Java's crypto API.  For example, you might call it
	// with a parameter set to "RSA" and get back a 30 .. 06 .. 09 ... 

        public static AsnAlgorithmIdentifier GetInstance(String algorithm, AsnBase parameters)
        {
                // Names are matched exactly and case-sensitively with String.equals, in order, and
                // the first match wins; a null name throws NullPointerException.
                LOGGER.log(Level.FINE, "algorithm:" + algorithm);
		if (algorithm.equals("RSA") ) {
                    return new AsnAlgorithmIdentifierRSA(parameters);
                }
                if(algorithm.equals("DSA") ) {
			return new AsnAlgorithmIdentifierDSA(parameters);
		}
		// Both spellings yield the same DH identifier.
		if (algorithm.equals("DH") || algorithm.equals("DiffieHellman") ) {
			return new AsnAlgorithmIdentifierDH(parameters);
		}
		// EC and ECDSA both give the ECDSA key identifier.
		if (algorithm.equals("ECDSA") || algorithm.equals("EC")) {
			return new AsnAlgorithmIdentifierECDSA(parameters);
		}
		if (algorithm.equals("SHA1withRSA") ) {
			return new AsnAlgorithmIdentifierSHA1withRSA(parameters);
		}
		if (algorithm.equals("SHA224withRSA") ) {
			return new AsnAlgorithmIdentifierSHA224withRSA(parameters);
		}
		if (algorithm.equals("SHA256withRSA") ) {
			return new AsnAlgorithmIdentifierSHA256withRSA(parameters);
		}
		if (algorithm.equals("SHA384withRSA") ) {
			return new AsnAlgorithmIdentifierSHA384withRSA(parameters);
		}
		if (algorithm.equals("SHA512withRSA") ) {
			return new AsnAlgorithmIdentifierSHA512withRSA(parameters);
		}
		if (algorithm.equals("SHA1withECDSA") ) {
			return new AsnAlgorithmIdentifierSHA1withECDSA(parameters);
		}
		if (algorithm.equals("SHA224withECDSA") ) {
			return new AsnAlgorithmIdentifierSHA224withECDSA(parameters);
		}
		if (algorithm.equals("SHA256withECDSA") ) {
			return new AsnAlgorithmIdentifierSHA256withECDSA(parameters);
		}
		if (algorithm.equals("SHA256withECDSAGBCS") ) {
			return new AsnAlgorithmIdentifierSHA256withECDSAGBCS(parameters);
		}
		if (algorithm.equals("SHA384withECDSA") ) {
			return new AsnAlgorithmIdentifierSHA384withECDSA(parameters);
		}
		if (algorithm.equals("SHA512withECDSA") ) {
			return new AsnAlgorithmIdentifierSHA512withECDSA(parameters);
		}
		if (algorithm.equals("MD2withRSA") ) {
			return new AsnAlgorithmIdentifierMD2withRSA(parameters);
		}
		if (algorithm.equals("MD5withRSA") ) {
			return new AsnAlgorithmIdentifierMD5withRSA(parameters);
		}
		if (algorithm.equals("SHA1withECDSA") ) {
			return new AsnAlgorithmIdentifierSHA1withECDSA(parameters);
		}
		if (algorithm.equals("SHA224withECDSA") ) {
			return new AsnAlgorithmIdentifierSHA224withECDSA(parameters);
		}
		if (algorithm.equals("SHA256withECDSA") ) {
			return new AsnAlgorithmIdentifierSHA256withECDSA(parameters);
		}
		if (algorithm.equals("SHA384withECDSA") ) {
			return new AsnAlgorithmIdentifierSHA384withECDSA(parameters);
		}
		if (algorithm.equals("SHA512withECDSA") ) {
			return new AsnAlgorithmIdentifierSHA512withECDSA(parameters);
		}
		if (algorithm.equals("SHA1withDSA") ) {
			return new AsnAlgorithmIdentifierSHA1withDSA(parameters);
		}
		if (algorithm.equals("MD2") ) {
			return new AsnAlgorithmIdentifierMD2(parameters);
		}
		if (algorithm.equals("MD5") ) {
			return new AsnAlgorithmIdentifierMD5(parameters);
		}
		if (algorithm.equals("SHA1") ) {
			return new AsnAlgorithmIdentifierSHA1(parameters);
		}
		if (algorithm.equals("SHA224") ) {
			return new AsnAlgorithmIdentifierSHA224(parameters);
		}
		if (algorithm.equals("SHA256") ) {
			return new AsnAlgorithmIdentifierSHA256(parameters);
		}
		if (algorithm.equals("SHA384") ) {
			return new AsnAlgorithmIdentifierSHA384(parameters);
		}
		if (algorithm.equals("SHA512") ) {
			return new AsnAlgorithmIdentifierSHA512(parameters);
		}
		// All five RSA-with-MGF1 names give the same RSAandPSS class; only the parameters are
		// passed on, not the digest name.
		if (algorithm.equals("SHA1withRSAandMGF1") ) {
			return new AsnAlgorithmIdentifierRSAandPSS(parameters);
		}
		if (algorithm.equals("SHA224withRSAandMGF1") ) {
			return new AsnAlgorithmIdentifierRSAandPSS(parameters);
		}
		if (algorithm.equals("SHA256withRSAandMGF1") ) {
			return new AsnAlgorithmIdentifierRSAandPSS(parameters);
		}
		if (algorithm.equals("SHA384withRSAandMGF1") ) {
			return new AsnAlgorithmIdentifierRSAandPSS(parameters);
		}
		if (algorithm.equals("SHA512withRSAandMGF1") ) {
			return new AsnAlgorithmIdentifierRSAandPSS(parameters);
		}
		// Dotted OID strings are matched literally and encoded with the named OID constant and an
		// explicit NULL, ignoring the caller's parameters; for example, "2.16.840.1.101.3.4.1.2"
		// gives idAes128Cbc with NULL.
		if(algorithm.equals("2.16.840.1.101.3.4.1.2") ) {
			return new AsnAlgorithmIdentifier(algorithm, new AsnOID(AsnOID.idAes128Cbc), new AsnNull());
		}
		if(algorithm.equals("2.16.840.1.101.3.4.1.22") ) {
			return new AsnAlgorithmIdentifier(algorithm, new AsnOID(AsnOID.idAes192Cbc), new AsnNull());
		}
		if(algorithm.equals("2.16.840.1.101.3.4.1.42") ) {
			return new AsnAlgorithmIdentifier(algorithm, new AsnOID(AsnOID.idAes256Cbc), new AsnNull());
		}
		if(algorithm.equals("2.16.840.1.101.3.4.1.5") ) {
			return new AsnAlgorithmIdentifier(algorithm, new AsnOID(AsnOID.idAes128Wrap), new AsnNull());
		}
		if(algorithm.equals("2.16.840.1.101.3.4.1.25") ) {
			return new AsnAlgorithmIdentifier(algorithm, new AsnOID(AsnOID.idAes192Wrap), new AsnNull());
		}
		if(algorithm.equals("2.16.840.1.101.3.4.1.45") ) {
			return new AsnAlgorithmIdentifier(algorithm, new AsnOID(AsnOID.idAes256Wrap), new AsnNull());
		}
		// Any other name, including a different case such as "rsa", throws AsnEncodingException.
		throw new AsnEncodingException ("Don't understand algorithm '" + algorithm + "'");
	}


	
	// Decoder that takes a byte[] array and interprets it as an algorithm identifier.
	public static AsnAlgorithmIdentifier DecodeAlgId(byte[] encodedValue, int offset, int expectedLength)
	{
		// Parses a generic sequence first, then requires one or two items with an OID first; with
		// OID plus NULL the parameters are that NULL item, and with the OID alone they are null.
		LOGGER.log(Level.FINE, "");
		AsnSequence seq;
		
		seq = new AsnSequence(encodedValue, offset, expectedLength);
		if (seq.GetSequenceSize() == 0)
			throw new AsnDecodingException ("Couldn't find a sequence for the algorithm identifier");
		if (seq.GetSequenceSize() > 2)
			throw new AsnDecodingException ("Sequence for algorithm identifier too long");
		if (!(seq.GetItem(0) instanceof AsnOID))
			throw new AsnDecodingException ("First element of algorithm identifier sequence isn't an OID");
	
		AsnOID	oid = (AsnOID)seq.GetItem(0);
		AsnBase	parameters = null;
		
		if (seq.GetSequenceSize() == 2)
			parameters = seq.GetItem(1);
	
		// The OID alone picks the subclass, which receives the parameters; checks run in order and
		// the first match wins.
		if(oid.Equals(AsnOID.rsaEncryption))
			return new AsnAlgorithmIdentifierRSA(parameters);
		if(oid.Equals(AsnOID.idDSA))
			return new AsnAlgorithmIdentifierDSA(parameters);
		if(oid.Equals(AsnOID.idECDSA))
			return new AsnAlgorithmIdentifierECDSA(parameters);
		if(oid.Equals(AsnOID.sha1WithECDSAEncryption))
			return new AsnAlgorithmIdentifierSHA1withECDSA(parameters);
		if(oid.Equals(AsnOID.sha224WithECDSAEncryption))
			return new AsnAlgorithmIdentifierSHA224withECDSA(parameters);
		if(oid.Equals(AsnOID.sha256WithECDSAEncryption))
			return new AsnAlgorithmIdentifierSHA256withECDSA(parameters);
        // The GBCS variant matches only its own OID.
        if(oid.Equals(AsnOID.sha256WithECDSAGBCSEncryption))
            return new AsnAlgorithmIdentifierSHA256withECDSAGBCS(parameters);
		if(oid.Equals(AsnOID.sha384WithECDSAEncryption))
			return new AsnAlgorithmIdentifierSHA384withECDSA(parameters);
		if(oid.Equals(AsnOID.sha512WithECDSAEncryption))
			return new AsnAlgorithmIdentifierSHA512withECDSA(parameters);
		if(oid.Equals(AsnOID.dhKeyAgreement))
			return new AsnAlgorithmIdentifierDH(parameters);
		if(oid.Equals(AsnOID.sha1WithRSAEncryption))
			return new AsnAlgorithmIdentifierSHA1withRSA(parameters);
		if(oid.Equals(AsnOID.sha224WithRSAEncryption))
			return new AsnAlgorithmIdentifierSHA224withRSA(parameters);
		if(oid.Equals(AsnOID.sha256WithRSAEncryption))
			return new AsnAlgorithmIdentifierSHA256withRSA(parameters);
		if(oid.Equals(AsnOID.sha384WithRSAEncryption))
			return new AsnAlgorithmIdentifierSHA384withRSA(parameters);
		if(oid.Equals(AsnOID.sha512WithRSAEncryption))
			return new AsnAlgorithmIdentifierSHA512withRSA(parameters);
		if(oid.Equals(AsnOID.md2WithRSAEncryption))
			return new AsnAlgorithmIdentifierMD2withRSA(parameters);
		if(oid.Equals(AsnOID.md5WithRSAEncryption))
			return new AsnAlgorithmIdentifierMD5withRSA(parameters);
		if(oid.Equals(AsnOID.idDSAWithSHA1))
			return new AsnAlgorithmIdentifierSHA1withDSA(parameters);
		if(oid.Equals(AsnOID.idMd2))
			return new AsnAlgorithmIdentifierMD2(parameters);
		if(oid.Equals(AsnOID.idMd5))
			return new AsnAlgorithmIdentifierMD5(parameters);
		if(oid.Equals(AsnOID.idSHA1))
			return new AsnAlgorithmIdentifierSHA1(parameters);
		if(oid.Equals(AsnOID.idSHA224))
			return new AsnAlgorithmIdentifierSHA224(parameters);
		if(oid.Equals(AsnOID.idSHA256))
			return new AsnAlgorithmIdentifierSHA256(parameters);
		if(oid.Equals(AsnOID.idSHA384))
			return new AsnAlgorithmIdentifierSHA384(parameters);
		if(oid.Equals(AsnOID.idSHA512))
			return new AsnAlgorithmIdentifierSHA512(parameters);
		// Every RSA-PSS identifier maps to one class, whatever its parameters hold.
		if(oid.Equals(AsnOID.idRSAwithPSS))
			return new AsnAlgorithmIdentifierRSAandPSS(parameters);
		
		// An unrecognised OID throws, with the OID's text in the message.
		throw new AsnDecodingException ("Couldn't recognize OID in algorithm identifier sequence: " + oid.toString());
	}


        /**
         * Null from the public constructors of this class unless a subclass sets mAlgorithm.
         */
        public String GetAlgorithm()
        {
		return mAlgorithm;
	}

        public AsnOID GetOID()
        {
		return mOID;
	}
	
        public AsnBase GetParameters()
        {
		return mParameters;
	}

        /**
         * Shows the algorithm name and parameters but not the OID.
         */
        public String toString()
        {
		return "AsnAlgorithmIdentifier(" + mAlgorithm + ", " + mParameters + ")";
	}


	/**
	 * Rebuilds mList before the parent encodes it; with null parameters the sequence holds only
	 * the OID, so absent parameters and an encoded NULL give different encodings.
	 */
	protected void EncodeValue()
	{
		if (mParameters == null) {	
			mList = new AsnBase[1];
			mList[0] = mOID;
		} else {
			mList = new AsnBase[2];
			mList[0] = mOID;
			mList[1] = mParameters;
		}
		super.EncodeValue();
	}
	
	/**
	 * For the ECDSA signature identifiers: absent or NULL parameters pass, and curve parameters are
	 * wrapped as their constructors wrap them; any other parameters are refused.
	 */
	protected void DecodeEcdsaParameters(String name)
	{
		// A null mParameters fails both instanceof tests and reaches the next check, where it
		// passes unchanged.
		if (mParameters instanceof AsnOID || mParameters instanceof AsnSequence)
			mParameters = new AsnCurveParameters(mParameters);
		else if (mParameters != null && !(mParameters instanceof AsnNull))
			throw new AsnDecodingException(name + " AlgorithmIdentifier sequence has wrong parameters");
	}

	/**
	 * Lets the parent decode the item list, then requires one or two items with an OID first and
	 * reloads mOID and mParameters from that list.
	 */
	protected void DecodeValue(byte[] value, AsnBase parent)
	{
		super.DecodeValue(value, parent);
		if (mList == null  ||  mList.length == 0)
			throw new AsnDecodingException("AlgorithmIdentifier sequence empty");
		if (mList.length > 2)
			throw new AsnDecodingException("AlgorithmIdentifier sequence has too many elements");
		if (!(mList[0] instanceof AsnOID))
			throw new AsnDecodingException("AlgorithmIdentifier sequence has wrong first element");
		mOID = (AsnOID)mList[0];
		// Reset so a value left from earlier does not survive a one-item decode.
		mParameters = null;
		if (mList.length == 2)
			mParameters = mList[1];
	}

}
