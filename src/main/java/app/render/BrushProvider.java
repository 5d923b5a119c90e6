/*
 * Single-method contract for objects that can supply a BrushSource.
 */
package app.render;

public interface BrushProvider {
    BrushSource getBrushSource();
}
