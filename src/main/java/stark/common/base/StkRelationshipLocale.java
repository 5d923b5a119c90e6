package stark.common.base;

/**
 * The regional naming modes the kinship calls send as "mode".
 */
public enum StkRelationshipLocale {
    DEFAULT("default"),
    NORTH("north"),
    GUANGDONG("guangdong");

    private final String name;

    StkRelationshipLocale(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
