/*
 * Abstract callback that receives one value of type T through accept.
 */
package app.render;

public abstract class ResultHandler <T>
{
    public abstract void accept(final T value);
}
