package com.rallelin.luna.X509;

/**
 * Representation of the ASN.1 type AlgorithmIdentifier where the algorithm is
 * a SHA256withECDSAGBCS.
 * 
 */
public class AsnAlgorithmIdentifierSHA256withECDSAGBCS extends AsnAlgorithmIdentifier
{
  /** The algorithm name stored in this object. */
  private static final String mSubclassAlgorithm = "SHA256withECDSAGBCS";

  /**
   * Constructor without any arguments.
   * <p>
   * Leaves the algorithm, OID and parameters empty.
   */
  public AsnAlgorithmIdentifierSHA256withECDSAGBCS()
  {
    // The fields are set to null after the super-class constructor runs, so an instance made this
    // way holds no algorithm, OID or parameters until it is decoded or filled in.
    super();

    // start with no algorithm, OID or parameters
    mAlgorithm = null;
    mOID = null;
    mParameters = null;
  }

  /**
   * Instantiate an AsnAlgorithmIdentifierSHA256withECDSAGBCS, from the supplied ASN.1 {@code parameters}.
   * 
   * @param parameters The ASN.1 parameters for the sha256withECDSAGBCS algorithm identifier, which are optional.
   */
  public AsnAlgorithmIdentifierSHA256withECDSAGBCS(AsnBase parameters)
  {
    super();

    // initialise the fields of the super-class AlgorithmIdentifier
    mAlgorithm = mSubclassAlgorithm;
    mOID = new AsnOID(AsnOID.sha256WithECDSAGBCSEncryption);

    // wrap any non-NULL parameters as curve parameters
    if (parameters != null && !(parameters instanceof AsnNull))
    {
      // Only a non-null parameter that is not ASN.1 NULL is wrapped as curve parameters. A null or
      // NULL argument leaves mParameters as the super-class constructor set it.
      mParameters = new AsnCurveParameters(parameters);
    }
    // This runs last because the encoding is built from the OID and any parameters set just above.
    EncodeValue();
  }

  /**
   * Instantiate an AsnAlgorithmIdentifierSHA256withECDSAGBCS, from the supplied array,
   * which contains length bytes of data, starting from the given offset.
   * 
   * @param encodedComponent A byte array which contains an DER-encoded sha256withECDSAGBCS algorithm identifier.
   * @param offset The byte offset for where the sha256withECDSAGBCS algorithm identifier starts within
   *            encodedComponent.
   * @param length The number of bytes which comprise the sha256withECDSAGBCS algorithm identifier within
   *            encodedComponent.
   */
  public AsnAlgorithmIdentifierSHA256withECDSAGBCS(byte[] encodedComponent, int offset, int length)
  {
    super(encodedComponent, offset, length);
  }

  /**
   * Instantiate an AsnAlgorithmIdentifierSHA256withECDSAGBCS, from the supplied array.
   * 
   * @param encodedComponent A byte array which contains an DER-encoded sha256withECDSAGBCS algorithm identifier.
   */
  public AsnAlgorithmIdentifierSHA256withECDSAGBCS(byte[] encodedComponent)
  {
    // This covers the whole array, starting at offset 0 and spanning its full length. A null array
    // throws before the super-class sees it.
    super(encodedComponent, 0, encodedComponent.length);
  }

  /**
   * Return a string representation of this object.
   * @return the string "AsnAlgorithmIdentifierSHA256withECDSAGBCS()"
   */
  public String toString()
  {
    return "AsnAlgorithmIdentifierSHA256withECDSAGBCS()";
  }

  /**
   * Decode and store the OID which identifies the algorithm, and the
   * parameters which go with it.
   * <p>
   * This overrides the method in the super-class so we can check we 
   * have the right OID and the right parameters.
   * 
   * @param value The byte array which contains the DER-encoded value of this object,
   *             as well as other objects.
   * @param parameters The ASN.1 parameters for this object.
   */
  protected void DecodeValue(byte[] value, AsnBase parameters)
  {
    // The super-class fills mOID and mParameters first. The checks below can only run once that is
    // done.
    super.DecodeValue(value, parameters);

    // check we have the right OID and parameters
    if (!mOID.Equals(AsnOID.sha256WithECDSAGBCSEncryption))
    {
      throw new AsnDecodingException("Wrong OID for an SHA256withECDSAGBCS algorithm identifier");
    }

    DecodeEcdsaParameters(mSubclassAlgorithm);
  }
}
