package app.chart;

/**
 * Collects a stream of {@link app.render.PathRun} instances into
 * two {@link app.render.LineBuffer} collections.
 *
 * <p>This is a visitor implementation that visits a sequence of {@link app.render.PathRun}s.
 * Each run is optionally added to one and/or the other collection, depending
 * on the {@link app.render.RangeFilter} filters associated with each collection.</p>
 *
 * @see app.render.PathRun
 * @see app.render.LineBuffer
 * @see app.render.RangeFilter
 */
public abstract class TextRunCollector extends NodeVisitor {

    public app.render.LineBuffer[] lineBuffers = new app.render.LineBuffer[2];

    public app.render.RangeFilter[] primaryFilters;
    public app.render.RangeFilter[] secondaryFilters;

    public TextRunCollector()
    {
        // Each buffer is registered with the owner's layout as it is created. getOwner() runs
        // here, before any subclass constructor body.
        for (int i = 0; i < lineBuffers.length; i++) {
            lineBuffers[i] = new app.render.LineBuffer();
            app.util.CollectionUtils.add(this.getOwner().layout.buffers, lineBuffers[i]);
        }
        // The filter arrays match the buffer count but start with null entries. Every primary
        // filter must be set before the first run, since it is used without a null check.
        primaryFilters = new app.render.RangeFilter[lineBuffers.length];
        secondaryFilters = new app.render.RangeFilter[lineBuffers.length];
    }

    /**
     * The current run position.
     */
    public int frameIndex;

    /**
     * Appends a copy of the run to each buffer whose primary filter matches
     * the current position, or puts a reversed copy at the front of a buffer
     * whose secondary filter matches.
     */
    public final void appendRun(app.render.PathRun run)
    {
        for (int i = 0; i < lineBuffers.length; i++) {
            // The primary filter wins, so a run that matches both filters of a buffer is only
            // appended.
            if (primaryFilters[i].contains(frameIndex)) {
                app.util.CollectionUtils.add(lineBuffers[i].runs, run.copy());
            } else if (secondaryFilters[i] != null &&
                           secondaryFilters[i].contains(frameIndex)) {
                app.render.PathRun copy = run.copy();

                copy.reverse();

                // Secondary matches go in front, reversed, so runs A then B give [B reversed, A
                // reversed] ahead of earlier content.
                this.lineBuffers[i].runs.add(0, copy);
            }
        }

        // The index advances for every run, matched or not, so filter ranges count visit
        // positions.
        frameIndex++;
    }

    @Override
    public final void visitLine(int treeDepth, app.render.LineRun node)
    {
        appendRun(node);
    }

    @Override
    public final void visitPath(int treeDepth, app.render.PathSegment node, int paintType)
    {
        appendRun(node);
    }

}
