package com.rallelin.luna.provider.param;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named EC curves, looked up by OID or matched from explicit parameters. The specs come from
 * the JDK's "EC" AlgorithmParameters.
 */
public class LunaNamedCurve {

  /** Dotted OIDs of the curves offered: those the JDK can make keys on. */
  private static final String[] CURVE_OIDS = {
      "1.2.840.10045.3.1.7", // secp256r1 (NIST P-256)
      "1.3.132.0.34",        // secp384r1 (NIST P-384)
      "1.3.132.0.35" };      // secp521r1 (NIST P-521)

  /** Filled on first use; a curve the running JDK lacks is left out. */
  private static Map<String, ECParameterSpec> curves;

  private LunaNamedCurve() {
  }

  /** The named curve with this dotted OID, or null if unknown. */
  public static ECParameterSpec getECParameterSpec(String oid) {
    return getCurves().get(oid);
  }

  /** The named curve equal to explicit parameters (field, a, b, G, n, h), or null if none is. */
  public static ECParameterSpec getNamedCurve(ECParameterSpec explicit) {
    // The stored named spec is returned, not the explicit one passed in; a null OID means no curve
    // matched.
    String oid = getOid(explicit);
    return (oid == null) ? null : getECParameterSpec(oid);
  }

  /** The dotted OID of the named curve equal to spec, or null if the curve is unnamed. */
  public static String getOid(ECParameterSpec spec) {
    // The first match in CURVE_OIDS order wins; the map keeps that order.
    for (Map.Entry<String, ECParameterSpec> entry : getCurves().entrySet()) {
      ECParameterSpec named = entry.getValue();
      // EllipticCurve.equals compares the field, a and b (not the seed).
      if (named.getCurve().equals(spec.getCurve())
          && named.getGenerator().equals(spec.getGenerator())
          && named.getOrder().equals(spec.getOrder())
          && named.getCofactor() == spec.getCofactor()) {
        return entry.getKey();
      }
    }
    return null;
  }

  /**
   * Synchronized so that concurrent first calls build the map once and no caller sees it half
   * filled.
   */
  private static synchronized Map<String, ECParameterSpec> getCurves() {
    if (curves == null) {
      Map<String, ECParameterSpec> map = new LinkedHashMap<String, ECParameterSpec>();
      for (String oid : CURVE_OIDS) {
        try {
          // A fresh instance for each OID, since an AlgorithmParameters can be initialised only
          // once.
          AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
          params.init(new ECGenParameterSpec(oid));
          map.put(oid, params.getParameterSpec(ECParameterSpec.class));
        } catch (GeneralSecurityException e) {
          // not offered by this JDK
        }
      }
      // A curve the JDK rejected has no entry, so lookups of it return null rather than throwing.
      curves = map;
    }
    return curves;
  }
}
