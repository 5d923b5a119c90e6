/*
 * Frame duplicate with the same position and size and cloned data.
 */
package app.render;

public final class FrameCopy extends FrameInfo {
    public FrameCopy(FrameInfo frame) {
        super(frame.x, frame.y, frame.width, frame.height, frame.cloneData());
    }
}
