/*
 * Turns a standard PSSParameterSpec into numeric hash and MGF ids plus a salt length. It returns
 * them either as a 12-byte "Luna" encoding or as a rebuilt PSSParameterSpec. hashAlg acts as the
 * initialized flag: engineInit refuses to run once it is set, and the encoding and spec getters
 * refuse to run until it is set. Only MGF1 with one of five SHA digests and trailer field 1 is
 * accepted, and byte-array init is not supported.
 */
package com.rallelin.luna.provider.param;

import com.rallelin.luna.LunaAPI;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

public class LunaParametersPSS extends AlgorithmParametersSpi {

  /**
   * Byte offsets of the three integers in the 12-byte encoding: hash id, MGF id and salt length.
   */
  final private int SALT_LENGTH_OFFSET = 8;
  final private int MGF_OFFSET = 4;
  final private int HASH_OFFSET = 0;

  /**
   * Digest name in hyphen-free form (for example, "SHA-256" is stored as "SHA256"); it is non-null
   * only after a fully valid init.
   */
  private String hashAlg;
  private final String mgfAlg = "MGF1";
  /**
   * MGF1 spec kept as supplied and returned in the rebuilt PSSParameterSpec.
   */
  private AlgorithmParameterSpec mgfSpec;
  private int saltLen;
  private final int trailerField = 1;

  /**
   * Ids written into the encoding; shaId comes from the digest name and mgfId from the MGF1
   * digest.
   */
  private long shaId;
  private long mgfId;


  public LunaParametersPSS() {
    super();
  }


  @Override
  protected byte[] engineGetEncoded() throws IOException {
    return engineGetEncoded("Luna");
  }


  @Override
  protected byte[] engineGetEncoded(String format) throws IOException {
    if (hashAlg == null) {
      throw new IOException("Parameters have not been initialized");
    }
    if ("Luna".equalsIgnoreCase(format)) {
      // For example, SHA256 with MGF1 over SHA256 and salt 32 puts 592 at offset 0, 2 at offset 4
      // and 32 at offset 8.
      byte[] encoded = new byte[12];
      LunaAPI.EncodeInteger(encoded, HASH_OFFSET, (int) shaId);
      LunaAPI.EncodeInteger(encoded, MGF_OFFSET, (int) mgfId);
      LunaAPI.EncodeInteger(encoded, SALT_LENGTH_OFFSET, saltLen);
      return encoded;
    }
    throw new IOException("Unsupported encoding format: " + format);
  }


  @Override
  protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec) throws InvalidParameterSpecException {
    if (hashAlg == null) {
      throw new InvalidParameterSpecException("Algorithm parameters not initialized");
    }
    if (PSSParameterSpec.class.isAssignableFrom(paramSpec)) {
      // The spec is rebuilt with the normalized digest name rather than the caller's spelling, and
      // with trailer field 1.
      return paramSpec.cast(new PSSParameterSpec(hashAlg, mgfAlg, mgfSpec, saltLen, trailerField));
    } else {
      throw new InvalidParameterSpecException("Parameter spec of type " + paramSpec.getCanonicalName()
          + " is invalid; PSSParameterSpec required");
    }
  }


  @Override
  protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {

    // hashAlg is set only at the end of a fully valid init, so a rejected attempt can be retried.
    if (hashAlg != null) {
      throw new InvalidParameterSpecException("Algorithm parameters already initialized");
    }

    // Anything other than a PSSParameterSpec or a subclass of it is rejected.
    if (paramSpec instanceof PSSParameterSpec == false) {
      throw new InvalidParameterSpecException(paramSpec.getClass().getName() + " supplied; PSSParameterSpec required");
    }

    PSSParameterSpec pssSpec = (PSSParameterSpec) paramSpec;

    String hash = pssSpec.getDigestAlgorithm();

    // Digest names match in any case, with or without a hyphen, and are stored without the hyphen.
    if ("SHA1".equalsIgnoreCase(hash) || "SHA-1".equalsIgnoreCase(hash)) {
      shaId = 544L;
      hash = "SHA1";
    } else if ("SHA224".equalsIgnoreCase(hash) || "SHA-224".equalsIgnoreCase(hash)) {
      shaId = 597L;
      hash = "SHA224";
    } else if ("SHA256".equalsIgnoreCase(hash) || "SHA-256".equalsIgnoreCase(hash)) {
      shaId = 592L;
      hash = "SHA256";
    } else if ("SHA384".equalsIgnoreCase(hash) || "SHA-384".equalsIgnoreCase(hash)) {
      shaId = 608L;
      hash = "SHA384";
    } else if ("SHA512".equalsIgnoreCase(hash) || "SHA-512".equalsIgnoreCase(hash)) {
      shaId = 624L;
      hash = "SHA512";
    } else {
      throw new InvalidParameterSpecException("Unsupported hash algorithm " + hash);
    }

    // The MGF name must be MGF1 in any case, and its parameters must be an MGF1ParameterSpec;
    // otherwise the else branch rejects the spec.
    if (mgfAlg.equalsIgnoreCase(pssSpec.getMGFAlgorithm()) && pssSpec.getMGFParameters() instanceof MGF1ParameterSpec) {
      MGF1ParameterSpec mspec = (MGF1ParameterSpec) pssSpec.getMGFParameters();
      String mdigestAlg = mspec.getDigestAlgorithm();
      if ("SHA1".equalsIgnoreCase(mdigestAlg) || "SHA-1".equalsIgnoreCase(mdigestAlg)) {
        mgfId = 1L;
      } else if ("SHA224".equalsIgnoreCase(mdigestAlg) || "SHA-224".equalsIgnoreCase(mdigestAlg)) {
        mgfId = 5L;
      } else if ("SHA256".equalsIgnoreCase(mdigestAlg) || "SHA-256".equalsIgnoreCase(mdigestAlg)) {
        mgfId = 2L;
      } else if ("SHA384".equalsIgnoreCase(mdigestAlg) || "SHA-384".equalsIgnoreCase(mdigestAlg)) {
        mgfId = 3L;
      } else if ("SHA512".equalsIgnoreCase(mdigestAlg) || "SHA-512".equalsIgnoreCase(mdigestAlg)) {
        mgfId = 4L;
      } else {
        throw new InvalidParameterSpecException("Unsupported MGF1 digest algorithm " + mdigestAlg);
      }

      // This check runs after the ids are set, but the fields that mark init are assigned only
      // below, so a rejection here leaves the object uninitialized.
      if (pssSpec.getTrailerField() != 1) {
        throw new InvalidParameterSpecException("Trailer field must be set to 1");
      }

      this.hashAlg = hash;
      this.mgfSpec = mspec;
      // Salt length is stored without a range check and encoded as given.
      this.saltLen = pssSpec.getSaltLength();
    } else {
      throw new InvalidParameterSpecException("MGF must be MGF1");
    }
  }


  @Override
  protected void engineInit(byte[] params) throws IOException {
    throw new IOException("Unsupported engineInit method");
  }


  @Override
  protected void engineInit(byte[] params, String format) throws IOException {
    throw new IOException("Unsupported engineInit method");
  }


  @Override
  protected String engineToString() {
    // Requires a successful init first, because mgfSpec is cast and dereferenced here.
    return new StringBuilder().append("Digest algorithm: ").append(hashAlg).append("; MGF algorithm ").append(mgfAlg)
        .append("; MGF digest algorithm: ").append(((MGF1ParameterSpec) mgfSpec).getDigestAlgorithm()).append("; Salt length: ")
        .append(saltLen).append("; Trailer bytes: ").append(trailerField).toString();
  }
}
