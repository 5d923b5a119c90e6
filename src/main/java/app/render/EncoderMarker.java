/*
 * Empty marker interface; implementing it adds no methods or behaviour.
 */
package app.render;

public interface EncoderMarker
{
}
