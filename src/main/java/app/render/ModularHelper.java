/*
 * Reduces a+b+c with IntMath.mod by modulus, then adds base as an offset.
 */
package app.render;

public final class ModularHelper {
    public static int compute(int a, int b, int c, int modulus, int base) {
        return IntMath.mod(a + b + c, modulus) + base;
    }
}
