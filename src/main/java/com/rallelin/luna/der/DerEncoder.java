package com.rallelin.luna.der;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Interface for a class that can write out a DER encoding 
 * of itself to an OutputStream.
 */

public interface DerEncoder {

    /**
     * Writes this object's DER encoding to out.
     */
    public void derEncode(OutputStream out) throws IOException;

}
