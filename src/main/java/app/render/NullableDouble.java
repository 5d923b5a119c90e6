/*
 * Optional double with a presence flag; getValue only returns the stored number when the flag is
 * set.
 */
package app.render;

public final class NullableDouble {
    public boolean hasValue;
    public double value;
        
    public NullableDouble() {
        // default ctor
    }
    
    public NullableDouble(double value) {
        this.value = value;
        this.hasValue = true;
    }

    /**
     * Throws rather than returning the stored 0.0 when no value was given.
     */
    public final double getValue() {
        if (!hasValue) throw new IllegalStateException("NullableDouble doesn't have a value.");
        return value;
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof NullableDouble) {
            NullableDouble otherValue = (NullableDouble)other;
            // Two empty instances compare equal because the default constructor leaves value at
            // 0.0 in both.
            return hasValue == otherValue.hasValue && value == otherValue.value;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        if (!hasValue) return 0;
        return HashUtil.hashDouble(value);
    }    
}
