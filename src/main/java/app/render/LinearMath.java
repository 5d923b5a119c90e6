/*
 * Computes (c - a*b) / d in double arithmetic; a zero d gives infinity or NaN.
 */
package app.render;

public final class LinearMath {
    public static double computeQuotient(double a, double b, double c, double d) {
        return (c - a * b) / d;
    }
}
