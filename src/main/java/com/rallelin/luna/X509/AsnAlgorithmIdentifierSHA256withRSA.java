package com.rallelin.luna.X509;

/**
 * Representation of the ASN.1 type AlgorithmIdentifier where the algorithm is a SHA256withRSA.
 * <p>
 * A SHA256withRSA has no parameters, so the {@code
 * parameters} field must be an ASN.1 type NULL.
 * 
 */
public class AsnAlgorithmIdentifierSHA256withRSA extends AsnAlgorithmIdentifier
{
  /** The algorithm name stored in this object. */
  private static final String mSubclassAlgorithm = "SHA256withRSA";

  /**
   * Constructor without any arguments.
   * <p>
   * Leaves the algorithm, OID and parameters empty.
   */
  public AsnAlgorithmIdentifierSHA256withRSA()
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
   * Instantiate an AsnAlgorithmIdentifierSHA256withRSA, from the supplied ASN.1 {@code parameters}.
   * 
   * @param parameters The ASN.1 parameters for the sha256withRSA algorithm identifier.
   */
  public AsnAlgorithmIdentifierSHA256withRSA(AsnBase parameters)
  {
    super();

    // initialise the fields of the super-class AlgorithmIdentifier
    mAlgorithm = mSubclassAlgorithm;
    mOID = new AsnOID(AsnOID.sha256WithRSAEncryption);
    // The parameters are stored as given, with no type check here, and then they are encoded.
    mParameters = parameters;
    // This runs last because the encoding is built from the OID and parameters set just above.
    EncodeValue();
  }

  /**
   * Instantiate an AsnAlgorithmIdentifierSHA256withRSA, from the supplied array,
   * which contains length bytes of data, starting from the given offset.
   * 
   * @param encodedComponent A byte array which contains an DER-encoded sha256withRSA algorithm identifier.
   * @param offset The byte offset for where the sha256withRSA algorithm identifier starts within
   *            encodedComponent.
   * @param length The number of bytes which comprise the sha256withRSA algorithm identifier within
   *            encodedComponent.
   */
  public AsnAlgorithmIdentifierSHA256withRSA(byte[] encodedComponent, int offset, int length)
  {
    super(encodedComponent, offset, length);
  }

  /**
   * Instantiate an AsnAlgorithmIdentifierSHA256withRSA, from the supplied array.
   * 
   * @param encodedComponent A byte array which contains an DER-encoded sha256withRSA algorithm identifier.
   */
  public AsnAlgorithmIdentifierSHA256withRSA(byte[] encodedComponent)
  {
    // This covers the whole array, starting at offset 0 and spanning its full length. A null array
    // throws before the super-class sees it.
    super(encodedComponent, 0, encodedComponent.length);
  }

  /**
   * Return a string representation of this object.
   * @return the string "AsnAlgorithmIdentifierSHA256withRSA()"
   */
  public String toString()
  {
    return "AsnAlgorithmIdentifierSHA256withRSA()";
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

    // check we have the right OID and its parameters
    if (!mOID.Equals(AsnOID.sha256WithRSAEncryption))
    {
      throw new AsnDecodingException("Wrong OID for an SHA256withRSA algorithm identifier");
    }

    // Decoding throws unless the parameters are ASN.1 NULL. Absent parameters are rejected too.
    if (!(mParameters instanceof AsnNull))
    {
      throw new AsnDecodingException("SHA256withRSA AlgorithmIdentifier sequence has wrong parameters");
    }
  }
}
