/*
 * Holds PRF key-derivation settings (label, context, PRF type, counter and encoding scheme) taken
 * from a LunaPRFKDFParameterSpec and hands them back as a new spec. Init state is tracked through
 * label and context: engineInit refuses to run when either one is set, while reading and encoding
 * need both. The byte-array init paths end in an exception, and encoding returns no bytes even
 * after initialization.
 */
package com.rallelin.luna.provider.param;

import com.rallelin.luna.LunaLogging;
import com.rallelin.luna.LunaUtils;
import com.rallelin.luna.exception.LunaException;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LunaParametersPRFKDF extends AlgorithmParametersSpi {
    private static final Logger LOGGER = LunaLogging.getLogger();

    protected long mechType;
    protected long prfType;
    protected long counter;
    protected long encodingScheme; 
    
    protected byte[] label;
    protected byte[] context;
    
	@Override
	//Initializes this parameters object using the specified parameter specification. 
	protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException 
	{          
    	LOGGER.log(Level.FINE, "paramSpec:" + paramSpec);

		// Guards against a second init; a spec that supplies both a null label and a null context
		// would let init run again.
		if (label != null  || context != null)
            throw new InvalidParameterSpecException("Algorithm parameters already initialized");

        // Values are copied field by field from the spec; if the spec gives both label and context
        // as null, the getters below still treat the object as uninitialized.
        if (paramSpec instanceof LunaPRFKDFParameterSpec)
        {
        	label = ((LunaPRFKDFParameterSpec)paramSpec).getLabel();
        	context = ((LunaPRFKDFParameterSpec)paramSpec).getContext();
        	prfType = ((LunaPRFKDFParameterSpec)paramSpec).getPrfType();
        	counter = ((LunaPRFKDFParameterSpec)paramSpec).getCounter();
        	encodingScheme = ((LunaPRFKDFParameterSpec)paramSpec).getEncodingScheme();
        }
        else
        {
            throw new InvalidParameterSpecException
                    (paramSpec.getClass().getName() + " supplied; LunaPRFKDFParameterSpec required");
        }
	}

	@Override
	//Delegates to the format-specific init using the ASN.1 format
	protected void engineInit(byte[] params) throws IOException 
	{
    	LOGGER.log(Level.FINE, "params:{0}", new Object[] {});
		// Routes to the two-argument form, so this path also ends in a LunaException.
		engineInit(params, "ASN.1");                  
	}

	@Override
	//Importing encoded parameters is not supported
	protected void engineInit(byte[] params, String format) throws IOException {
    	LOGGER.log(Level.FINE, "params:{0} format:" + format, new Object[] {});
		throw new LunaException("Init(byte[],String) not supported");
	}

	@Override
	protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec) throws InvalidParameterSpecException 
	{
    	LOGGER.log(Level.FINE, "paramSpec:" + paramSpec);
        // Both label and context must be non-null here, a stricter test than the one engineInit
        // uses to refuse a second init.
        if (label == null || context == null)
        {
            throw new InvalidParameterSpecException("Algorithm parameters not initialized");
        }
 
        // The requested class must be LunaPRFKDFParameterSpec or a subclass. The constructor takes
        // counter before prfType, which is a different order from the reads in engineInit.
        if (LunaPRFKDFParameterSpec.class.isAssignableFrom(paramSpec))
        {
            return paramSpec.cast(new LunaPRFKDFParameterSpec(label, context, counter, prfType, encodingScheme));
        }
        else
        {
            throw new InvalidParameterSpecException
                    ("Parameter spec of type " + paramSpec.getCanonicalName()
                    + " is invalid; LunaPRFKDFParameterSpec required");
        }
	}

	@Override
	//Delegates to the format-specific encoding using the ASN.1 format
    protected byte[] engineGetEncoded() throws IOException 
    {                                           
    	LOGGER.log(Level.FINE, "");
    	// The default format is ASN.1, so this shares the initialized check and the null result of
    	// the format form.
    	return engineGetEncoded("ASN.1");			
	}

	@Override
	protected byte[] engineGetEncoded(String format) throws IOException 
	{
    	LOGGER.log(Level.FINE, "format:" + format);
        // no encoding is produced; null is returned once initialized
        byte[] encoded = null;
        // The format argument is never checked; the only test is whether the object is
        // initialized.
        if (label != null  && context != null)
        {
        }
        else
        {
            throw new IOException("Parameters have not been initialized");
        }
        return encoded;
    }

	@Override
	protected String engineToString() 
	{
				
		// Shows label and context in hex followed by the numeric fields, with no separators
		// between entries.
		return "label: " + LunaUtils.getHexString(label, false) + 
				"context: " + LunaUtils.getHexString(context, false) +				
				"prfType: " + prfType + 
				"counter: " + counter +
				"enchodingScheme: " + encodingScheme;
	}
}
