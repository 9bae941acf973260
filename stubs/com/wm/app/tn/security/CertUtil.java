// Stand-in for the document manager's certificate helper.
package com.wm.app.tn.security;

import java.util.Arrays;

public class CertUtil
{
  /** The CA certificates of a chain: every certificate after the first (the partner's own). */
  public static byte[][] getCaBytes(byte[][] chain)
  {
    return chain == null || chain.length == 0 ? null : Arrays.copyOfRange(chain, 1, chain.length);
  }
}
