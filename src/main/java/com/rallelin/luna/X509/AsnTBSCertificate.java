package com.rallelin.luna.X509;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * Class representing a TBSCertificate.
 * */
public class AsnTBSCertificate extends AsnSequence
{
	/** Certificate version field*/
	private int mVersion;
	/** Certificate serial number */
	private BigInteger mSerialNumber;
	/** Certificate signature algorithm identifier object */
	private AsnAlgorithmIdentifier mSignatureAlgId;
	/** Certificate issuer distinguished name (DN) */
	private X500Principal mIssuerDN;
	/**
	 * Validity period bounds; set together from one AsnValidity when decoding and encoded together
	 * as list element 4.
	 */
	private Date mNotBefore;
	private Date mNotAfter;
	/** Certificate subject distinguished name (DN) */
	private X500Principal mSubjectDN;
	/** Certificate subject public key (Java PublicKey object) */
	private PublicKey mSubjectKey;
	/** Certificate subject public key info object */
	private AsnSubjectPublicKeyInfo mSubjectKeyInfo;
	/** Certificate issuer unique ID */
	private AsnBitString mIssuerUniqueId;
	/** Certificate subject unique ID */
	private AsnBitString mSubjectUniqueId;
	/** Certificate extensions sequence object */
	private AsnX509ExtensionSequence mExtensions;
	
	/** Creates a new instance of AsnTBSCertificate */
    public AsnTBSCertificate() {
		// Version here is the stored value (1, 2 or 3), not the encoded integer; EncodeValue
		// recomputes it from which optional fields are set.
		mVersion = 1;
        mSubjectKey = null;
		mSubjectKeyInfo = null;
		mSignatureAlgId = null;
		mSubjectDN = null;
		mIssuerDN = null;
		mSerialNumber = null;
		mNotBefore = null;
		mNotAfter = null;
    }
    /**
     * Encodes at once, so the DN strings must parse as X.500 names and the key must be RSA, DSA or
     * EC, or construction throws.
     */
    public AsnTBSCertificate(PublicKey subjectKey, AsnAlgorithmIdentifier sigAlgId, String subjectDN, String issuerDN, BigInteger serialNumber, Date notBefore, Date notAfter) {
		mVersion = 1;
        mSubjectKey = subjectKey;
		mSubjectKeyInfo = null;
		mSignatureAlgId = sigAlgId;
		mSubjectDN = new X500Principal(subjectDN);
		mIssuerDN = new X500Principal(issuerDN);
		mSerialNumber = serialNumber;
		mNotBefore = notBefore;
		mNotAfter = notAfter;
		EncodeValue();
    }
	/**
	 * Create an object from a byte array
	 * @param encodedValue The DER encoded value
	 * @param offset The byte array offset
	 * @param expectedLength Number of bytes expected to encode this object
	 */
	public AsnTBSCertificate(byte[] encodedValue, int offset, int expectedLength)
	{
		// The superclass constructor runs DecodeValue, so no field initializers may reset decoded
		// state afterwards.
		super(encodedValue, offset, expectedLength); //Calls DecodeValue
	}
	/**
	 * Create an object from a byte array
	 * @param encodedValue The DER encoded value
	 */
	public AsnTBSCertificate(byte[] encodedValue)
	{
		super(encodedValue, 0, encodedValue.length); //Calls DecodeValue
	}
	/**
	 * Return the serial number field value
	 * @return The serial number field value
	 */
	public BigInteger GetSerialNumber()
	{
		return mSerialNumber;
	}
	/**
	 * Return the signature algorithm identifier field value
	 * @return The signature algorithm identifier field value
	 */
	public AsnAlgorithmIdentifier GetSignatureAlgId()
	{
		return mSignatureAlgId;
	}
	/**
	 * Return the issuer distinguished name (DN) field value
	 * @return The issuer distinguished name (DN) field value
	 */
	public X500Principal GetIssuerDN()
	{
		return mIssuerDN;
	}
	/**
	 * Return the subject distinguished name (DN) field value
	 * @return The subject distinguished name (DN) field value
	 */
	public X500Principal GetSubjectDN()
	{
		return mSubjectDN;
	}
	public Date GetNotBefore()
	{
		return mNotBefore;
	}
	public Date GetNotAfter()
	{
		return mNotAfter;
	}
	/**
	 * Return the subject public value field value
	 * @return The subject public value field value
	 */
	public PublicKey GetSubjectKey()
	{
		if (mSubjectKey != null)
		{
			return mSubjectKey;
		}
		// A decoded object has no Java key, only key info; an object built by the no-argument
		// constructor has neither and this throws.
		return mSubjectKeyInfo.GetKey(); //The AlgorithmIdentifier (ECC parameters) is taken from the AsnSubjectPublicKeyInfo
	}
	/**
	 * Return the version field value
	 * @return The version field value
	 */
	public int GetVersion()
	{
		return mVersion;
	}
	public AsnBitString GetIssuerUniqueId()
	{
		return mIssuerUniqueId;
	}
	public AsnBitString GetSubjectUniqueId()
	{
		return mSubjectUniqueId;
	}
	/**
	 * Returns null when there are no extensions, no key usage extension, or an empty extension
	 * value.
	 */
	public boolean[] GetKeyUsage()
	{
		AsnExtensionKeyUsage ku;
		AsnX509Extension ext;
		if (mExtensions != null)
		{
			ext = this.mExtensions.GetExtension(AsnOID.idCeKeyUsage);
			if (ext != null)
			{
				// The cast assumes the extension with this OID always decodes to
				// AsnExtensionKeyUsage.
				ku = (AsnExtensionKeyUsage)ext.GetExtnValue();
				if (ku != null)
				{
					return ku.GetKeyUsage();
				}
			}
		}
		return null;
	}
	public List<String> GetExtKeyUsage()
	{
		AsnExtensionExtKeyUsage ku;
		AsnX509Extension ext;
		if (mExtensions != null)
		{
			ext = this.mExtensions.GetExtension(AsnOID.idCeExtKeyUsage);
			if (ext != null)
			{
				ku = (AsnExtensionExtKeyUsage)ext.GetExtnValue();
				if (ku != null)
				{
					return ku.GetExtKeyUsage();
				}
			}
		}
		return null;
	}	
	/**
	 * Returns -1 when the basic constraints extension is absent, so -1 cannot be told apart from a
	 * value of -1 the extension itself reports.
	 */
	public int GetBasicConstraints()
	{
		AsnExtensionBasicConstraints bc;
		AsnX509Extension ext;
		if (mExtensions != null)
		{
			ext = this.mExtensions.GetExtension(AsnOID.idCeBasicConstraints);
			if (ext != null)
			{
				bc = (AsnExtensionBasicConstraints)ext.GetExtnValue();
				if (bc != null)
				{
					return bc.GetBasicConstraints();
				}
			}
		}
		return -1;
	}
	public AsnX509Extension GetExtension(AsnOID extnID)
	{
		if (mExtensions != null)
		{
			return mExtensions.GetExtension(extnID);
		}
		return null;
	}
	/** Get the amount of extensions exists in this TBS Certificate
	 */ 
	public int GetExtensionCount()
	{
		if (mExtensions != null)
		{
			return mExtensions.GetExtensionCount();
		}	
		else
		{
			return 0;
		}
	}
	/** Get the extension object of the first, second, third, etc.. extension
	 * (extension index starts from 0!)
	 */ 
	public AsnX509Extension GetExtension(int index)
	{
		if (mExtensions != null)
		{
			return mExtensions.GetExtension(index);
		}
		return null;
	}
	
    /**
	 * Return a string representation of the object
	 * @return A string representation of the object
	 */
	public String toString()
	{
		StringBuffer rv = new StringBuffer();
		rv.append("AsnTBSCertificate(");
		rv.append("version=" + mVersion);
		rv.append(",sn=" + mSerialNumber);
		rv.append(",sigAlgId=" + mSignatureAlgId);
		rv.append(",issuerDN=" + mIssuerDN);
		rv.append(",notBefore=" + mNotBefore);
		rv.append(",notAfter=" + mNotAfter);
		rv.append(",subjectDN=" + mSubjectDN);
		if (mSubjectKey != null)
			rv.append(",subjectKey=" + mSubjectKey);
		else
			rv.append(",subjectKey=" + mSubjectKeyInfo);
		// The issuer ID, subject ID and extensions are all printed under the label "uniqueId".
		if (mIssuerUniqueId != null)
			rv.append(",uniqueId=" + mIssuerUniqueId);
		if (mSubjectUniqueId != null)
			rv.append(",uniqueId=" + mSubjectUniqueId);
		if (mExtensions != null)
			rv.append(",uniqueId=" + mExtensions);		
		rv.append(")");
		return rv.toString();
	}
	
	/**
	 * <p>Build the <i>mList</i> member variable including initialising all the needed internal objects.
	 */
	protected void EncodeValue()
	{
        // Seven mandatory elements: version, serial, signature algorithm, issuer, validity,
        // subject, key info; each optional field adds one.
        int listSize = 7;
		mVersion = 1;
		if (mIssuerUniqueId != null)
		{
			listSize++;
			// Version is derived from which optional fields are set: unique IDs need at least 2,
			// extensions need 3, overriding any decoded value.
			mVersion = 2;
		}
		if (mSubjectUniqueId != null)
		{
			listSize++;
			mVersion = 2;
		}			
		if (mExtensions != null)
		{
			listSize++;
			mVersion = 3;
		}			
		mList = new AsnBase[listSize];
		mList[0] = new AsnVersion(mVersion);
        mList[1] =  new AsnInteger(mSerialNumber);
		mList[2] = mSignatureAlgId;
		mList[3] = new AsnName(mIssuerDN);
		mList[4] = new AsnValidity(mNotBefore, mNotAfter);
		mList[5] = new AsnName(mSubjectDN);
		// With no Java key the decoded key info is reused as is, keeping the original parameter
		// encoding.
		if (mSubjectKey == null)
		{
			mList[6] = mSubjectKeyInfo;
		} 
		else 
		{
			 if (mSubjectKey instanceof RSAPublicKey)
			 {
			  	// RSA keys carry an explicit NULL as algorithm parameters.
			  	mList[6] = new AsnSubjectPublicKeyInfo(mSubjectKey, new AsnNull());
			 }
			 else if (mSubjectKey instanceof DSAPublicKey) 
			 {
			  	mList[6] = new AsnSubjectPublicKeyInfo(mSubjectKey, AsnDsaPublicKey.EncodeAlgorithmParameters((DSAPublicKey) mSubjectKey)); 	
			 }
			 else if (mSubjectKey instanceof ECPublicKey)
			 {
			  	mList[6] = new AsnSubjectPublicKeyInfo(mSubjectKey, AsnEcdsaPublicKey.EncodeAlgorithmParameters(((ECPublicKey)mSubjectKey).getParams()));
			 }
			 else
			 {
			  	// Any other key type cannot be encoded, and this propagates out of the constructor
			  	// that called EncodeValue.
			  	throw new AsnEncodingException("Can't handle keys of type :" + mSubjectKey.getClass().getName());
			 }
		}
		// Optional elements follow in the fixed order issuer ID, subject ID, extensions; index
		// ends equal to listSize.
		int index = 7;
		if (mIssuerUniqueId != null)
		{
			mList[index] = mIssuerUniqueId;
			index++;
		}	
		if (mSubjectUniqueId != null)
		{
			mList[index] = mSubjectUniqueId;
			index++;
		}
		if (mExtensions != null)
		{
			mList[index] = mExtensions;
			index++;
		}					
		//Now let the parent AsnSequence class do its job:
		super.EncodeValue();
		return;
	}
	/**
	 * Decode the <i>value</i> member variable
	 */
	protected void DecodeValue(byte[] value, AsnBase parameters)
	{
		mList = null;
		int remaining = value.length, offset = 0;
		int tuplelength;
		byte[] tag;
		// Version field is optional; when it is absent the certificate is version 1.
		mVersion = 1;
		// See if the version field exists.
		// If it does exist, then the first byte is 0xa0 (constructed, type 0, explicit)
		tuplelength = TupleLength(value, offset);
		// Every element is checked against the bytes left before decoding, so a length past the
		// end throws instead of reading further.
		if (tuplelength > remaining)
			throw new AsnDecodingException("Overran end of buffer");
		tag = ExtractTag(value, offset, tuplelength);
		// Only the version element's tag distinguishes it; otherwise the first element is taken as
		// the serial number.
		if (Arrays.equals(tag, new AsnVersion().SubclassTag()))
		{
			AsnVersion version = new AsnVersion(value, offset, tuplelength);
			mVersion = version.GetVersion();
			mList = ExtendAsnBaseArray(mList, version);
			offset += tuplelength;
			remaining -= tuplelength;
		}
		tuplelength = TupleLength(value, offset);
		if (tuplelength > remaining)
			throw new AsnDecodingException("Overran end of buffer");
        AsnInteger sn = new AsnInteger(value, offset, tuplelength);
		mSerialNumber = sn.GetBigIntegerValue();
		mList = ExtendAsnBaseArray(mList, sn);
		offset += tuplelength;
		remaining -= tuplelength;
		tuplelength = TupleLength(value, offset);
		if (tuplelength > remaining)
			throw new AsnDecodingException("Overran end of buffer");

		// Only the signature algorithm classes listed below are accepted; anything else stops
		// decoding.
		AsnAlgorithmIdentifier algid = AsnAlgorithmIdentifier.DecodeAlgId(value, offset, tuplelength);
		
		if (algid instanceof AsnAlgorithmIdentifierSHA1withRSA || 
		    algid instanceof AsnAlgorithmIdentifierSHA224withRSA || 
		    algid instanceof AsnAlgorithmIdentifierSHA256withRSA || 
		    algid instanceof AsnAlgorithmIdentifierSHA384withRSA || 
		    algid instanceof AsnAlgorithmIdentifierSHA512withRSA || 
		    algid instanceof AsnAlgorithmIdentifierMD2withRSA || 
		    algid instanceof AsnAlgorithmIdentifierMD5withRSA ||
			algid instanceof AsnAlgorithmIdentifierRSAandPSS ||
		    algid instanceof AsnAlgorithmIdentifierSHA1withDSA || 
			algid instanceof AsnAlgorithmIdentifierSHA1withECDSA ||
			algid instanceof AsnAlgorithmIdentifierSHA224withECDSA || 
			algid instanceof AsnAlgorithmIdentifierSHA256withECDSA || 
			algid instanceof AsnAlgorithmIdentifierSHA256withECDSAGBCS || 
			algid instanceof AsnAlgorithmIdentifierSHA384withECDSA ||
			algid instanceof AsnAlgorithmIdentifierSHA512withECDSA)
		{
			mSignatureAlgId = algid;
		}
		else
		{
			throw new AsnDecodingException("Can't handle algid of type " + algid.getClass().getName());
		}
		mList = ExtendAsnBaseArray(mList, algid);
		offset += tuplelength;
		remaining -= tuplelength;
		tuplelength  = TupleLength(value, offset);
		if (tuplelength > remaining)
			throw new AsnDecodingException("Overran end of buffer");

        AsnName name = new AsnName(value, offset, tuplelength);
		mIssuerDN = name.GetName();
		mList = ExtendAsnBaseArray(mList, name);
		offset += tuplelength;
		remaining -= tuplelength;
		tuplelength  = TupleLength(value, offset);
		if (tuplelength > remaining)
			throw new AsnDecodingException("Overran end of buffer");

		AsnValidity val = new AsnValidity(value, offset, tuplelength);
		mNotBefore = val.GetNotBefore();
		mNotAfter = val.GetNotAfter();
		mList = ExtendAsnBaseArray(mList, val);
		offset += tuplelength;
		remaining -= tuplelength;
		tuplelength  = TupleLength(value, offset);
		if (tuplelength > remaining)
			throw new AsnDecodingException("Overran end of buffer");

        name = new AsnName(value, offset, tuplelength);
		mSubjectDN = name.GetName();
		mList = ExtendAsnBaseArray(mList, name);
		offset += tuplelength;
		remaining -= tuplelength;
		mSubjectKey = null;
		tuplelength = TupleLength(value, offset);
		if (tuplelength > remaining)
			throw new AsnDecodingException("Overran end of buffer");
			
		// The signature algorithm's parameters are passed along; the key info reads its own
		// algorithm identifier.
		mSubjectKeyInfo = new AsnSubjectPublicKeyInfo(value, offset, tuplelength, algid.GetParameters());
		mList = ExtendAsnBaseArray(mList, mSubjectKeyInfo);
		offset += tuplelength;
		remaining -= tuplelength;
		// The three optional elements are each tried once in order; an element whose tag does not
		// match is left for the next check, and anything left at the end throws.
		if (remaining != 0)
		{
			tuplelength = TupleLength(value, offset);
			if (tuplelength > remaining)
				throw new AsnDecodingException("Overran end of buffer");
			tag = ExtractTag(value, offset, tuplelength);
			if (Arrays.equals(tag, new AsnUniqueIDIssuer().SubclassTag()))
			{
				mIssuerUniqueId = new AsnUniqueIDIssuer(value, offset, tuplelength);
				mList = ExtendAsnBaseArray(mList, mIssuerUniqueId);
				offset += tuplelength;
				remaining -= tuplelength;
				// Version is raised to match the fields present but never lowered below the
				// decoded value.
				if (mVersion < 2)
					mVersion = 2;
			}
		}
		if (remaining != 0)
		{
			tuplelength = TupleLength(value, offset);
			if (tuplelength > remaining)
				throw new AsnDecodingException("Overran end of buffer");
			tag = ExtractTag(value, offset, tuplelength);
			if (Arrays.equals(tag, new AsnUniqueIDSubject().SubclassTag()))
			{
				mSubjectUniqueId = new AsnUniqueIDSubject(value, offset, tuplelength);
				mList = ExtendAsnBaseArray(mList, mSubjectUniqueId);
				offset += tuplelength;
				remaining -= tuplelength;
				if (mVersion < 2)
					mVersion = 2;
			}
		}
		if (remaining != 0)
		{
			tuplelength = TupleLength(value, offset);
			if (tuplelength > remaining)
				throw new AsnDecodingException("Overran end of buffer");
			tag = ExtractTag(value, offset, tuplelength);
			if (Arrays.equals(tag, new AsnX509ExtensionSequence().SubclassTag()))
			{
				mExtensions = new AsnX509ExtensionSequence(value, offset, tuplelength);
				mList = ExtendAsnBaseArray(mList, mExtensions);
				offset += tuplelength;
				remaining -= tuplelength;
				if (mVersion < 3)
					mVersion = 3;
			}
		}
		if (remaining != 0)
			throw new AsnDecodingException("TBSCertificate sequence has extra elements");
	}
}
