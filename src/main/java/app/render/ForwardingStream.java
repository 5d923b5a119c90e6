/*
 * Base for write-only streams layered over another DecodeParams: position, length and close pass
 * to the inner stream, while reading, seeking and resizing throw IllegalStateException. Subclasses
 * supply the write path, and writeByte is the one throwing member not marked final.
 */
package app.render;

public abstract class ForwardingStream extends DecodeParams {
    /**
     * Public and reassignable; each delegating member reads it at call time, so a null here fails
     * on first use.
     */
    public DecodeParams inner;
    
    public ForwardingStream(DecodeParams innerStream) {
        this.inner = innerStream;
    }
    
    @Override
    public void close() {
        inner.close();
    }

    @Override
    public final int read(byte[] buffer, int length, int offset) {
        throw new IllegalStateException();
    }
    
    @Override
    public final boolean canSeek() { 
        return false;
    }

    @Override
    public final long getPosition() {
        return inner.getPosition();
    }

    @Override
    public final long getLength() {
        return inner.getLength();
    }
    
    @Override
    public final boolean canWrite() { return true; }
    
    @Override
    public final void flush() { }
    
    @Override
    public void writeByte(byte value) { throw new IllegalStateException(); }
    
    @Override
    public final void setPosition(long offset) { throw new IllegalStateException(); }

    @Override
    public final void setLength(long offset) { throw new IllegalStateException(); }
    
    @Override
    public final long seek(long position, int origin) {
        throw new IllegalStateException();
    }
    
    @Override
    public final int readByte() { throw new IllegalStateException(); }
}
