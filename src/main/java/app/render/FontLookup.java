/*
 * Maps a font index to its FontInfo, one lookup per call.
 */
package app.render;

public interface FontLookup {
    FontInfo get(int fontIndex);
}
