/*
 * Holds OAEP settings as numeric hash, MGF and source ids plus optional label bytes, filled by
 * engineInit from either a LunaParameterSpecOAEP or a standard OAEPParameterSpec. engineGetEncoded
 * with the "Luna" format packs those fields into a flat byte array. engineGetParameterSpec
 * rebuilds a LunaParameterSpecOAEP from the same fields, with hashTypeToString turning the stored
 * hash id back into a name. Both init paths map the same five digests to the same hash ids, so the
 * output does not depend on which spec type was supplied. Byte-array init and the format-less
 * encoding always throw.
 */
package com.rallelin.luna.provider.param;

import com.rallelin.luna.LunaAPI;
import com.rallelin.luna.LunaLogging;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public class LunaParametersOAEP extends AlgorithmParametersSpi {
	private static final Logger LOGGER = LunaLogging.getLogger();
	/**
	 * Numeric hash id, 0 until an init sets it; hashTypeToString gives an empty name for 0.
	 */
	private long mHashType;
	/**
	 * MGF id from 1 to 5; initNonLuna derives it from the MGF1 digest (SHA1 1, SHA256 2, SHA384 3,
	 * SHA512 4, SHA224 5).
	 */
	private long mMgfType;
	/**
	 * Every successful init sets this to 1.
	 */
	private long mSourceType;
	/**
	 * Label bytes; null when the standard spec has no PSpecified source, and the encoding then
	 * records length 0.
	 */
	private byte [] mSourceData;
	public LunaParametersOAEP() {
		super();
	}

	@Override
	protected byte[] engineGetEncoded() throws IOException {
		// Callers must name the "Luna" format explicitly to get an encoding.
		throw new IOException("LunaParametersOAEP: Unsupported engineGetEncoded method");
	}

	@Override
	protected byte[] engineGetEncoded(String format) throws IOException {
		LOGGER.log(Level.FINE, "format:" + format);
		// Format match ignores case; any other name is rejected below.
		if (format.compareToIgnoreCase("Luna")==0) {
			int dataLen = 0;
			if (mSourceData!=null)
				dataLen= mSourceData.length;
			// Layout is four integers at offsets 0, 4, 8 and 12 (hash id, MGF id, source type,
			// label length) followed by the label; a 3-byte label with SHA256 gives 19 bytes, with
			// 592 at offset 0 and 3 at offset 12.
			byte [] encoded = new byte[16+dataLen];
			LunaAPI.EncodeInteger(encoded, 0, (int) mHashType);
			LunaAPI.EncodeInteger(encoded, 4, (int) mMgfType);
			LunaAPI.EncodeInteger(encoded, 8, (int) mSourceType);
			LunaAPI.EncodeInteger(encoded, 12, dataLen);
			// Copies the label after the 16-byte header; does nothing when the label is null
			// because dataLen stays 0.
			for (int i=0; i<dataLen; i++) {
				encoded[i+16] = mSourceData[i];
			}
			return encoded;
		} else {
			throw new IOException("Unsupported format: " + format);
		}
	}

	@Override
	protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(
			Class<T> paramSpec) throws InvalidParameterSpecException {
		LOGGER.log(Level.FINE, "paramSpec:" + paramSpec);
		// The requested class must be LunaParameterSpecOAEP or a subclass of it; the result is
		// always built as a LunaParameterSpecOAEP.
		if (!LunaParameterSpecOAEP.class.isAssignableFrom(paramSpec)) {
			throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec class");	
		}
        
		int sourceType = 0;
		int mgfType = 0;

        String hash = hashTypeToString();
       
        // Copies the MGF id only when it is one of the five known values; anything else, including
        // the 0 of an uninitialized object, leaves mgfType at 0.
        if (mMgfType==1L)
        	mgfType = 1;
        else if (mMgfType==5L)
        	mgfType = 5;
        else if (mMgfType==2L)
        	mgfType = 2;
        else if (mMgfType==3L)
        	mgfType = 3;
        else if (mMgfType==4L)
        	mgfType = 4;
        
        // Source type comes out as 1 after a successful init and 0 otherwise.
        if (mSourceType==1L)
        	sourceType=1;
        
        LunaParameterSpecOAEP oaepSpec = new LunaParameterSpecOAEP(hash,mgfType,sourceType,mSourceData);
        return paramSpec.cast(oaepSpec);
	}

	@Override
	protected void engineInit(AlgorithmParameterSpec paramSpec)
			throws InvalidParameterSpecException {
		LOGGER.log(Level.FINE, "paramSpec:" + paramSpec);
		// A null spec fails both instanceof tests and reaches the final branch.
		if(paramSpec instanceof LunaParameterSpecOAEP) {
	           initLuna(paramSpec);
	        } else if(paramSpec instanceof OAEPParameterSpec) {
	        	initNonLuna((OAEPParameterSpec) paramSpec);
	        } else {
	        	throw new InvalidParameterSpecException("OAEP parameter spec required");
	        }
	}
	
	private void initLuna(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
		LunaParameterSpecOAEP spec = (LunaParameterSpecOAEP)paramSpec;
		LOGGER.log(Level.FINE, "paramSpec:" + paramSpec);
		//make sure hashMechType passed with parameter is valid
		//and defined.
		if(spec.GetHashMechType().equals("SHA1"))
		{
			mHashType = 544L;
		}
		else if(spec.GetHashMechType().equals("SHA224"))
		{
			mHashType = 597L;
		}
		else if(spec.GetHashMechType().equals("SHA256"))
		{
			mHashType = 592L;
		}
		else if(spec.GetHashMechType().equals("SHA384"))
		{
			mHashType = 608L;
		}
		else if(spec.GetHashMechType().equals("SHA512"))
		{
			mHashType = 624L;
		}
	
		else
		{
			throw new InvalidParameterSpecException("Invalid hash mechanism: " + spec.GetHashMechType());
		}

		// The MGF type must already be a raw id from 1 to 5 and is stored unchanged.
		if (spec.GetMgfType()==1) 
			mMgfType = 1L;
		else if (spec.GetMgfType()==5) 
			mMgfType = 5L;
		else if (spec.GetMgfType()==2) 
			mMgfType = 2L;
		else if (spec.GetMgfType()==3) 
			mMgfType = 3L;
		else if (spec.GetMgfType()==4) 
			mMgfType = 4L;
		else {
			throw new InvalidParameterSpecException("Invalid MGF type: " + spec.GetMgfType());
		}
		// Only source type 1 is accepted, and only then is the label taken from the spec.
		if (spec.GetSourceType()==1) {
			mSourceType = 1L;
			mSourceData = spec.GetSourceData();
		} else {
			throw new InvalidParameterSpecException("Invalid source type: " + spec.GetSourceType());
		}
	}
	
	private void initNonLuna(OAEPParameterSpec spec) throws InvalidParameterSpecException 
	{
		LOGGER.log(Level.FINE, "spec:" + spec);
		// The MGF algorithm name must equal "MGF1" exactly, including case.
		if(!spec.getMGFAlgorithm().equals("MGF1")) {
			throw new InvalidParameterSpecException("Unsupported MGF type " + spec.getMGFAlgorithm() +
					"; MGF1 required");
		}
		
		String digest = spec.getDigestAlgorithm();
		// Plain or hyphenated digest names in any case map to the same ids that initLuna uses.
		if ((digest.equalsIgnoreCase("SHA1")) || (digest.equalsIgnoreCase("SHA-1"))) {
			mHashType=544L;
		}
		else if ((digest.equalsIgnoreCase("SHA224")) || (digest.equalsIgnoreCase("SHA-224"))) {
			mHashType=597L;
		}
		else if ((digest.equalsIgnoreCase("SHA256")) || (digest.equalsIgnoreCase("SHA-256"))) {
			mHashType=592L;
		} else if ((digest.equalsIgnoreCase("SHA384")) || (digest.equalsIgnoreCase("SHA-384"))) {
			mHashType=608L;
		} else if ((digest.equalsIgnoreCase("SHA512")) || (digest.equalsIgnoreCase("SHA-512"))) {
			mHashType=624L;
		} else {
			throw new InvalidParameterSpecException("Unsupported hash mechanism " + spec.getDigestAlgorithm());
		}

		// The MGF parameters are cast straight to MGF1ParameterSpec, so any other class raises
		// ClassCastException rather than InvalidParameterSpecException.
		MGF1ParameterSpec mgf1ParameterSpec = (MGF1ParameterSpec) spec.getMGFParameters();
		String mgf1DigestAlgorithm = mgf1ParameterSpec.getDigestAlgorithm();
		// The MGF1 digest chooses the MGF id; SHA224 maps to 5, not to the number after SHA1.
		if ((mgf1DigestAlgorithm.equalsIgnoreCase("SHA1")) || (mgf1DigestAlgorithm.equalsIgnoreCase("SHA-1"))) {
			mMgfType=1L;
		} else if ((mgf1DigestAlgorithm.equalsIgnoreCase("SHA224")) || (mgf1DigestAlgorithm.equalsIgnoreCase("SHA-224"))) {
			mMgfType=5L;
		} else if ((mgf1DigestAlgorithm.equalsIgnoreCase("SHA256")) || (mgf1DigestAlgorithm.equalsIgnoreCase("SHA-256"))) {
			mMgfType=2L;
		} else if ((mgf1DigestAlgorithm.equalsIgnoreCase("SHA384")) || (mgf1DigestAlgorithm.equalsIgnoreCase("SHA-384"))) {
			mMgfType=3L;
		} else if ((mgf1DigestAlgorithm.equalsIgnoreCase("SHA512")) || (mgf1DigestAlgorithm.equalsIgnoreCase("SHA-512"))) {
			mMgfType=4L;
		} else {
			throw new InvalidParameterSpecException("Unsupported MGF1 digest algorithm " + mgf1DigestAlgorithm);
		}
		// Source type is fixed at 1 whatever kind of PSource the spec carries.
		mSourceType=1L;
		
		PSource psource = spec.getPSource();
		// A PSpecified source supplies the label bytes; any other PSource leaves the label null,
		// so the encoding records length 0.
		if (psource instanceof PSource.PSpecified)
			mSourceData = ((PSource.PSpecified)psource).getValue();
		else
			mSourceData = null;
	}

	@Override
	protected void engineInit(byte[] params) throws IOException {
		throw new IOException("LunaIvParameters: Unsupported engineInit method");
	}

	@Override
	protected void engineInit(byte[] params, String format) throws IOException {
		throw new IOException("LunaIvParameters: Unsupported engineInit method");
	}

	@Override
	protected String engineToString() {
		// Only the hash name comes from state; MGF1 and DATA_SPECIFIED are fixed text.
		return "OAEP(" + hashTypeToString() + ", MGF1, DATA_SPECIFIED)";
	}

	/**
	 * Reverses the init hash mapping into the names initLuna accepts; an unknown id, including 0
	 * before init, yields an empty string.
	 */
	protected String hashTypeToString() {
		String hash = "";
		if (mHashType==544L) 
            hash="SHA1";
        else if (mHashType==597L) 
            hash="SHA224";
        else if (mHashType==592L) 
            hash="SHA256";
        else if (mHashType==608L) 
            hash="SHA384";
        else if (mHashType==624L) 
            hash="SHA512";
		return hash;
	}
}
