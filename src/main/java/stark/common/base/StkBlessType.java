package stark.common.base;

/**
 * The kinds of blessing text the resource server knows, by the type id it expects.
 */
public enum StkBlessType {
    BIRTHDAY(1),
    NEW_YEAR(2),
    WEDDING(3),
    GRADUATION(4);

    private final int value;

    StkBlessType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
