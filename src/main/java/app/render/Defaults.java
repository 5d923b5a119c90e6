/*
 * Holds one shared Setting constant, an IntSetting created with 0.
 */
package app.render;

public final class Defaults
{
    public final static Setting EMPTY
        = new IntSetting(0);
}
