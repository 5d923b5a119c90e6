package app.chart;

import app.render.Bounds;
import app.render.NodeStack;
import app.render.StringFormat;
import java.util.ArrayList;

/**
 * Turns a {@link Block} tree into nested {@link BlockNode}s and splits
 * text runs into symbol and non-symbol parts.
 *
 * @see Block
 * @see BlockNode
 */
public final class TextRunFlattener extends BlockVisitor {
    /**
     * Context shared by all nodes built for one block.
     */
    public OdfDetector styleContext;

    /**
     * The current block this class adds nested structuring blocks to.
     */
    public BlockNode current;

    /**
     * Holds the open nodes from the root down; its top is always current.
     */
    public NodeStack<BlockNode> stack =
        new NodeStack<BlockNode>();

    public final StringBuilder flushRun(RunFormat context,
                                     boolean symbolic,
                                     StringBuilder buffer,
                                     ArrayList<TextRunNode> result)
    {
        // Empty buffers add nothing. A fresh builder is always returned, so callers must use the
        // result.
        if (buffer.length() > 0) {
            TextRunNode unit = new TextRunNode(
                styleContext,
                buffer.toString(), context);
            unit.symbolic = symbolic;
            result.add(unit);
        }

        return new StringBuilder();
    }

    public final BlockNode buildBlock(Block block)
    {
        // Set context for the single execution of this class.
        styleContext = new OdfDetector(block.getDocument(), 9);
        // Adds a new root node.
        this.current = BlockFactory.create(
            block.hasContent() ? block: new Block (
            block.getDocument(), new EmptyContent()), null,
                              styleContext);

        // The root stays at the bottom of the stack. A block without content was replaced above by
        // an empty block of the same document.
        stack.push(current);

        PropertyValue baseline = (PropertyValue)block.getProperty(2);
        // NaN marks a missing property 2.
        current.baseline = baseline == null ? Float.NaN : baseline.getValue().toFloat();

        block.accept(this);

        current.layout();

        // Prevent empty bounds.
        if (current.bounds.isEmpty()) {
            // The fallback is a square of half the font size: size 12 gives 6 by 6.
            float size = (float)(block.metrics.getFontSize() / 2.0);
            current.bounds = new Bounds(0, 0, size, size);
        }

        BlockNode b = current;

        // Grow the bounds upward when they are lower than required, and
        // move the content down by the same amount.
        if (b.bounds.height < b.requiredHeight()) {
            Bounds bounds = current.bounds;
            // Height 10 against 14 required gives a shift of 4: the top moves up 4, the offset
            // grows by 4 and the shape moves down 4.
            float shift = current.requiredHeight() - bounds.height;
            current.offset = current.getOffset() + shift;
            current.bounds = new Bounds(bounds.x,
                bounds.y - shift, bounds.width, current.requiredHeight());
            if (current.shape.transform == null) {
                current.shape.transform =
                    new app.render.Transform();
            }
            current.shape.transform.translate(0.0F, shift);
        }

        return current;
    }

    @Override
    public final int visitBreak(BreakNode obj)
    {
        // Collapsed breaks do not end the line.
        if (!(obj.isCollapsed)) {
            this.breakLine();
        }

        return 0;
    }

    @Override
    public final int visitTab(TabNode obj)
    {
        this.breakLine();

        return 0;
    }

    @Override
    public final int visitParagraph(final Paragraph paragraph)
    {
        final ParagraphMark paraMarkProps = paragraph.getMarkProperties();

        final RunContent markContent =
        paraMarkProps.getContent();

        // Mark content is visited only when the mark is visible and its content is present, not
        // removed and not empty. endParagraph always follows.
        if (!paraMarkProps.isHidden() && markContent
            != null && !markContent.isRemoved() && !
                          markContent.isEmpty()) {
          markContent.accept(this, new ContentVisitor(markContent, false));
        }

        this.endParagraph();

        return 0;
    }

    @Override
    public final int leaveBlock(Block topNode)
    {
        // Pops the finished block and continues with its parent.
        this.stack.pop();

        // After the pop, the parent on the stack becomes current again.
        this.current = stack.peek();

        return 0;
    }

    @Override
    public final int enterBlock(Block subnode)
    {
        // The new block is nested in the current one.
        this.current = BlockFactory.create(
            subnode, this.current, styleContext);

        stack.push(current);

        return 0;
    }

    @Override
    public final int visitRun(TextRun item)
    {
        // While skipping, runs add nothing.
        if (!this.isSkipping()) {
            // A line break marker becomes a line break node, added to the
            // parent when the run is nested.
            if (StringFormat.areEqual(item.text, Markers.LINE_BREAK)) {
                BlockNode node;
                if (item.isNested() && current.parent != null) {
                    node = current.parent;
                    node.append(new LineBreakNode(styleContext));
                } else {
                    this.current.append(
                        new LineBreakNode(styleContext));
                }
            } else {
                String text = item.text;
                RunFormat context = RunFormats.resolve(item, 1);
                ArrayList<TextRunNode> subruns =
                    new ArrayList<TextRunNode>();
                StringBuilder sbLT =
                    new StringBuilder();
                StringBuilder sbTH =
                    new StringBuilder();
                char code;

                for (int i = 0; i < text.length(); i++) {
                    code = text.charAt(i);

                    // '&' flushes both buffers and becomes a node of its own, so it never joins a
                    // run.
                    if (code == '&') {
                        sbLT = flushRun(context, false, sbLT,
                            subruns);
                        sbTH = flushRun(context, true, sbTH, subruns);
                        subruns.add(new TextRunNode(
                            styleContext, "&",
                            context));
                    }
                    else if (SymbolChars.isSymbol(code)) {
                        // Switching kind flushes the other buffer, so order is kept: "abSc", with
                        // S a symbol, gives "ab", symbolic "S" and "c".
                        sbLT = flushRun(context, false, sbLT,
                            subruns);
                        sbTH.append(code);
                    }
                    else {
                        sbTH = flushRun(context, true, sbTH, subruns);
                        sbLT.append(code);
                    }
                }

                // Only one buffer can hold text here, so the flush order cannot reorder the
                // output.
                flushRun(context, false, sbLT, subruns);
                flushRun(context, true, sbTH, subruns);

                for (TextRunNode firstrun : subruns)
                {
                    current.append(firstrun);
                }
            }
        }
        return 0;
    }

    /**
     * Initializes a new instance of the {@link TextRunFlattener} class.
     */
    public TextRunFlattener()
    {
        super(0, null);
    }
}
