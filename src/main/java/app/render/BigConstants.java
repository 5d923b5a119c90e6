package app.render;

import java.math.BigInteger;

/**
 * Collection of big integer constant values.
 */
public final class BigConstants {
  public static final BigInteger TWO = BigInteger.valueOf(2L);
}
