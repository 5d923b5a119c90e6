package app.chart;

import app.render.LineBuffer;
import app.render.LineRun;
import app.render.PathRun;
import app.render.PathSegment;
import app.render.RangeFilter;
import app.util.CollectionUtils;

/**
 * Collects a stream of {@link PathRun} instances into
 * two {@link LineBuffer} collections.
 *
 * <p>This is a visitor implementation that visits a sequence of {@link PathRun}s.
 * Each run is optionally added to one and/or the other collection, depending
 * on the {@link RangeFilter} filters associated with each collection.</p>
 *
 * @see PathRun
 * @see LineBuffer
 * @see RangeFilter
 */
public abstract class TextRunCollector extends NodeVisitor {

    public LineBuffer[] lineBuffers = new LineBuffer[2];

    public RangeFilter[] primaryFilters;
    public RangeFilter[] secondaryFilters;

    public TextRunCollector()
    {
        // Each buffer is registered with the owner's layout as it is created. getOwner() runs
        // here, before any subclass constructor body.
        for (int i = 0; i < lineBuffers.length; i++) {
            lineBuffers[i] = new LineBuffer();
            CollectionUtils.add(this.getOwner().layout.buffers, lineBuffers[i]);
        }
        // The filter arrays match the buffer count but start with null entries. Every primary
        // filter must be set before the first run, since it is used without a null check.
        primaryFilters = new RangeFilter[lineBuffers.length];
        secondaryFilters = new RangeFilter[lineBuffers.length];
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
    public final void appendRun(PathRun run)
    {
        for (int i = 0; i < lineBuffers.length; i++) {
            // The primary filter wins, so a run that matches both filters of a buffer is only
            // appended.
            if (primaryFilters[i].contains(frameIndex)) {
                CollectionUtils.add(lineBuffers[i].runs, run.copy());
            } else if (secondaryFilters[i] != null &&
                           secondaryFilters[i].contains(frameIndex)) {
                PathRun copy = run.copy();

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
    public final void visitLine(int treeDepth, LineRun node)
    {
        appendRun(node);
    }

    @Override
    public final void visitPath(int treeDepth, PathSegment node, int paintType)
    {
        appendRun(node);
    }

}
