package com.rallelin.luna.X509;

/**
 * Representation of the ASN.1 type AlgorithmIdentifier where the algorithm is a SHA512.
 * <p>
 * A SHA512 has no parameters, so the {@code
 * parameters} field must be an ASN.1 type NULL.
 * 
 */
public class AsnAlgorithmIdentifierSHA512 extends AsnAlgorithmIdentifier
{
  /** The algorithm name stored in this object. */
  private static final String mSubclassAlgorithm = "SHA512";

  /**
   * Constructor without any arguments.
   * <p>
   * Leaves the algorithm, OID and parameters empty.
   */
  public AsnAlgorithmIdentifierSHA512()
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
   * Instantiate an AsnAlgorithmIdentifierSHA512, from the supplied ASN.1 {@code parameters}.
   * 
   * @param parameters The ASN.1 parameters for the sha512 algorithm identifier - must be an AsnNUll
   */
  public AsnAlgorithmIdentifierSHA512(AsnBase parameters)
  {
    super();

    // check the parameters are valid for this algorithm identifier
    if (!(parameters instanceof AsnNull))
    {
      // The check comes before any field is set, so a rejected call leaves nothing half-built. A
      // null argument also fails here, because instanceof is false for null.
      throw new AsnDecodingException("Invalid parameters for SHA512withRSA algorithm identifier");
    }

    // initialise the fields of the super-class AlgorithmIdentifier
    mAlgorithm = mSubclassAlgorithm;
    mOID = new AsnOID(AsnOID.idSHA512);
    mParameters = parameters;
    // This runs last because the encoding is built from the algorithm, OID and parameters set just
    // above.
    EncodeValue();
  }

  /**
   * Instantiate an AsnAlgorithmIdentifierSHA512, from the supplied array,
   * which contains length bytes of data, starting from the given offset.
   * 
   * @param encodedComponent A byte array which contains an DER-encoded sha512 algorithm identifier.
   * @param offset The byte offset for where the sha512 algorithm identifier starts within
   *            encodedComponent.
   * @param length The number of bytes which comprise the sha512 algorithm identifier within
   *            encodedComponent.
   */
  public AsnAlgorithmIdentifierSHA512(byte[] encodedComponent, int offset, int length)
  {
    super(encodedComponent, offset, length);
  }

  /**
   * Instantiate an AsnAlgorithmIdentifierSHA512, from the supplied array.
   * 
   * @param encodedComponent A byte array which contains an DER-encoded sha512 algorithm identifier.
   */
  public AsnAlgorithmIdentifierSHA512(byte[] encodedComponent)
  {
    // This covers the whole array, starting at offset 0 and spanning its full length. A null array
    // throws before the super-class sees it.
    super(encodedComponent, 0, encodedComponent.length);
  }

  /**
   * Return a string representation of this object.
   * @return the string "AsnAlgorithmIdentifierSHA512()"
   */
  public String toString()
  {
    return "AsnAlgorithmIdentifierSHA512()";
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
    if (!mOID.Equals(AsnOID.idSHA512))
    {
      // This rejects a well-formed AlgorithmIdentifier that carries any other OID, so a different
      // algorithm cannot be decoded as this type.
      throw new AsnDecodingException("Wrong OID for an SHA512withRSA algorithm identifier");
    }

    if (!(mParameters instanceof AsnNull))
    {
      throw new AsnDecodingException("SHA512withRSA AlgorithmIdentifier sequence has wrong parameters");
    }
  }
}
