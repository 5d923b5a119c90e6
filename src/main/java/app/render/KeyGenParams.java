/*
 * Holds a SecureRandom with a BigIntegerTriple; the constructor dereferences params.first, so a
 * null triple or null first element throws.
 */
package app.render;

import java.security.SecureRandom;

public final class KeyGenParams {

    public KeyGenParams(SecureRandom random, BigIntegerTriple params) {
        params.first.bitLength(); // result intentionally unused
        this.random = random;
        this.params = params;
    }

    public SecureRandom random;
    public BigIntegerTriple params;
}
