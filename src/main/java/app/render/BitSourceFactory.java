/*
 * Opens a stream through the shared registry and wraps it, giving its size as the block size in
 * bits.
 */
package app.render;

/**
 * Sized bit stream.
 */
public final class BitSourceFactory extends Producer {

  @Override
  public final Object createBuffer() {
    SeekableStream source
        = ((SourceRegistry.StreamOpener) SourceRegistry.instance).open();
    return new SizedSource(
        source, source.getBlockSize() * 8);
  }
}
