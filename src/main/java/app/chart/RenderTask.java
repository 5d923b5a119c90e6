/*
 * Inserts decoded content into the editor model inside a single update, then optionally
 * repositions the inserted shape.
 */
package app.chart;

import app.render.DecodeParams;
import app.render.UpdateToken;

/**
 * Inserts content into the document and optionally moves it to the given offsets.
 */
public final class RenderTask extends DocumentCommand {

    public DecodeParams target;
    public Offset horizontalOffset;
    public Offset verticalOffset;

    @Override
    public void renderContent() {
        UpdateToken lock = ((EditorContext) this.owner).model.beginUpdate();
        // endUpdate runs in finally, so a failing insertion still closes the update opened above.
        try {
            ContentInserter copy = new ContentInserter(getSource());
            copy.configure(((EditorContext) this.owner).getSettings());
            // With a null target nothing is inserted, but the update is still opened and closed.
            if (this.target != null) {
                Shape renderSnapshot = copy.insert(this.target);
                this.target.rewind();
                // Moving happens only when at least one offset is set; each axis passes its
                // current top-left coordinate to Offset.resolve alongside the offset.
                if (Offset.isSet(this.horizontalOffset) || Offset.isSet(this.verticalOffset)) {
                    Point topLeft = renderSnapshot.getBounds().getLocation();
                    renderSnapshot.setPosition(Offset.resolve(this.horizontalOffset, topLeft.getX()),
                            Offset.resolve(this.verticalOffset, topLeft.getY()));
                }
            }
        } finally {
            ((ModelLock.Handle) lock).owner.endUpdate();
        }
    }

    public RenderTask(EditorContext parent, DecodeParams target, Offset horizontalOffset, Offset verticalOffset) {
        super(parent);
        this.target = target;
        this.horizontalOffset = horizontalOffset;
        this.verticalOffset = verticalOffset;
    }
}
