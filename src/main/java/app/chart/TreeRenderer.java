/*
 * Renders a document tree as plain text while a DocumentVisitor walks it, using each visit
 * callback to push or pop state on three stacks: sections for text blocks, content frames for
 * nested content, and element frames for bordered structures drawn with '|' characters. Text
 * collects in the innermost open content frame or in the top section. A finished section then goes
 * to the enclosing frame, to the current table row's cells, or straight to the output. Table rows
 * are gathered in a lazily created TableState and written out by writeTable as numbered lines.
 * Begin and end callbacks must pair up, because most methods read the top of a stack without
 * checking that it exists.
 */
package app.chart;

import app.render.DecodeParams;
import app.render.NodeStack;
import app.render.StringFormat;
import java.util.ArrayList;
import java.util.Stack;
import util.CollectionUtils;

public final class TreeRenderer extends DocumentVisitor
{
    /**
     * Created on first use by getTableState; code in this class reads it only through that method.
     */
    public TableState tableState;

    /**
     * Each nested frame shares its parent's renderer, so every frame appends to one output
     * builder.
     */
    public NodeStack<ElementFrame> frames = new NodeStack<>();
    public NodeStack<ContentFrame> contentStack = new NodeStack<>();
    public NodeStack<Section> sectionStack = new NodeStack<>();
    public ImageRenderer imageRenderer;
    public boolean suppressed;
    /**
     * Holds the section that was on top of the stack at the last push or pop; resetRegion clears
     * it.
     */
    public Section currentSection;

    public final ElementFrame currentFrame()
    {
        if (hasFrame())
        {
            return frames.peek();
        }
        return null;
    }

    public final Section currentSection()
    {
        if (sectionStack.size() > 0)
        {
            return sectionStack.peek();
        }
        return null;
    }

    public final ContentFrame currentContent()
    {
        if (hasContent())
        {
            return contentStack.peek();
        }
        return null;
    }

    /**
     * Created lazily with a fixed argument of 28, then reused for the rest of the visit.
     */
    public final TableState getTableState()
    {
        if (tableState == null)
        {
            tableState = new TableState(28);
        }
        return tableState;
    }

    public final boolean hasContent()
    {
        return contentStack.size() > 0;
    }

    public final boolean hasFrame()
    {
        return frames.size() > 0;
    }

    /**
     * A null argument pops the top section and a non-null one pushes it; in both cases the
     * previous top is first recorded in the currentSection field.
     */
    public final void pushSection(Section section)
    {
        Section sectionCurrent = currentSection();
        if (sectionCurrent != null)
        {
            currentSection = sectionCurrent;
        }
        if (section == null)
        {
            if (sectionStack.size() > 0)
            {
                sectionStack.pop();
            }
        } else
        {
            sectionStack.push(section);
        }
    }

    public final ImageRenderer getImageRenderer()
    {
        if (imageRenderer == null)
        {
            imageRenderer = new ImageRenderer(document, (SaveOptions)options);
        }
        return imageRenderer;
    }


    /**
     * A section must be open, because currentSection() returns null on an empty stack and the call
     * would then throw.
     */
    public final void writeRaw(String text, boolean bLast)
    {
        Section section = currentSection();
        section.writeText(text, bLast);
    }

    /**
     * Each row opens a new cell list in TableState, so the sections that endSection later collects
     * belong to this row. The section then gets the row number, which is the count of rows so far;
     * after three rows it receives formatNumber(3), matching the "3: " label that writeTable
     * prints.
     */
    @Override
    public final int addRow(TableRow row)
    {
        TableState state = getTableState();
        ArrayList cells = (ArrayList) (state.currentCells = new ArrayList<>(1));
        CollectionUtils.add((ArrayList) state.rows, cells);
        state.currentRow = row;
        Section section = currentSection();
        if (!section.skipped && !section.isEmpty())
        {
            section.writer.visitRow(row);
        }
        currentSection().writeText(TableState.formatNumber(((ArrayList) getTableState().rows).size()), false);
        return 0;
    }

    @Override
    public final int beginContent(Item item)
    {
        ContentFrame frame = null;
        // Items of type 88 get a TextContentFrame, and all other items get a plain ContentFrame.
        if (item.type != 88)
        {
            frame = new ContentFrame(item);
        } else
        {
            frame = new TextContentFrame(item);
        }
        contentStack.push(frame);
        return 0;
    }

    @Override
    public final int beginSection(Block block)
    {
        Section section = new Section(block, this);
        pushSection(section);
        return 0;
    }

    @Override
    public final int clearRow(TableRow row)
    {
        // With no current row, endSection flushes sections to the output instead of collecting
        // them as cells.
        getTableState().currentRow = null;
        return 0;
    }

    @Override
    public final int endCell(CellElement cell)
    {
        ElementFrame frame = currentFrame();
        // A separator is written before the frame's prefix; when the cell is the frame's last
        // child, that child is closed and the prefix, which may have changed, is written again.
        frame.renderer.output.append('|');
        String prefix = frame.getPrefix();
        if (prefix != null)
        {
            frame.renderer.output.append(prefix);
        }
        if (cell == frame.getLastChild())
        {
            frame.closeChild(cell);
            prefix = frame.getPrefix();
            if (prefix != null)
            {
                frame.renderer.output.append(prefix);
            }
        }
        return 0;
    }

    @Override
    public final int endContent(ContentEnd shape)
    {
        ContentFrame frame = currentContent();
        frame.mark(shape);
        String text = frame.getText();
        contentStack.pop();
        // Nested content collects into the enclosing frame's builder; only the outermost content
        // writes to the section.
        if (hasContent())
        {
            StringBuilder builder = currentContent().buffer.getBuilder();
            if (text != null)
            {
                builder.append(text);
            }
        } else
        {
            writeRaw(text, false);
        }
        return 0;
    }

    @Override
    public final int endSection(Block block)
    {
        // Content frames stay on the stack; only their buffers are emptied, so text written here
        // does not reappear when those frames end later.
        Stack stack = contentStack;
        int iIdx = stack.size();
        // flush every open content frame into the current section, innermost first
        while (iIdx > 0)
        {
            iIdx--;
            ContentFrame frame = (ContentFrame) stack.elementAt(iIdx);
            Section section = currentSection();
            frame.mark(null);
            String text = frame.getText();
            frame.buffer.getBuilder().setLength(0);
            section.writeText(text, false);
        }
        currentSection().addBreak(null);
        // A finished section goes to the open frame first, otherwise to the current table row, and
        // only otherwise is flushed with a line break.
        if (hasFrame())
        {
            ElementFrame frame = currentFrame();
            Section section = currentSection();
            CollectionUtils.add(frame.sections, section);
        } else
        if ((TableRow) getTableState().currentRow != null)
        {
            TableState state = getTableState();
            Section section = currentSection();
            CollectionUtils.add((ArrayList) state.currentCells, section);
        } else
        {
            currentSection().flush();
            String lineBreak = ((SaveOptions)options).lineBreak;
            if (lineBreak != null)
            {
                output.append(lineBreak);
            }
        }
        // Pops the section that beginSection pushed.
        pushSection(null);
        return 0;
    }

    @Override
    public final int endFrame(FrameElement frm)
    {
        frames.pop();
        if (hasFrame())
        {
            ElementFrame frame = currentFrame();
            String prefix = frame.getPrefix();
            if (prefix != null)
            {
                frame.renderer.output.append(prefix);
            }
            // The parent appends one '|' per column up to its current child, so a current index of
            // 2 writes three.
            int colCount = frame.current.getIndex() + 1;
            CollectionUtils.appendRepeated(frame.renderer.output, '|', colCount);
            frame.finishLine();
        }
        return 0;
    }

    @Override
    public final int endLine(LineElement line)
    {
        ElementFrame frame = currentFrame();
        frame.finishLine();
        return 0;
    }

    @Override
    public final int writeBreak(BreakNode shape)
    {
        // Breaks go to the innermost open content if there is one, otherwise to the section.
        if (hasContent())
        {
            currentContent().addBreak(shape);
        } else
        {
            currentSection().addBreak(shape);
        }
        return 0;
    }

    @Override
    public final int writeImage(Shape shape)
    {
        // A shape with an enabled horizontal rule is written as a dashed line instead of being
        // treated as an image.
        if (shape.getFormat().getHorizontalRule() != null && shape.getFormat().getHorizontalRule().isEnabled())
        {
            currentSection();
            currentSection().writeText("-----", true);
        } else
        {
            ImageRenderer imageRenderer = getImageRenderer();
            boolean rendered;
            if (!ShapeHelper.hasImage(shape))
            {
                rendered = false;
            } else if (shape.getDocument().resourceCallback == null)
            {
                // Without a resource callback, an embedded image counts as available, while a
                // linked one counts only if ImageLoader can open it and it is non-empty; a
                // document base that is not a Document makes it unavailable.
                boolean available;
                if (shape.getImageData() != null)
                {
                    if (!shape.getImageData().isLinked())
                    {
                        available = true;
                    } else
                    {
                        DocumentBase base = shape.getDocument();
                        Document document = base instanceof Document ? (Document) base : null;
                        if (document != null)
                        {
                            // a linked image counts as available only if it can be opened and is not empty
                            try
                            {
                                DecodeParams stream = ImageLoader.open(shape.getImageData().getSourcePath(), document);
                                try
                                {
                                    available = stream.length() != 0L;
                                } finally
                                {
                                    stream.close();
                                }
                            } catch (Exception ex)
                            {
                                available = false;
                            }
                        } else
                        {
                            available = false;
                        }
                    }
                } else
                {
                    available = false;
                }
                if (!available)
                {
                    // For a missing image, the renderer keeps the source and shape and a warning
                    // is raised; rendered is still set, so the renderer's current text is written.
                    imageRenderer.source = shape.getImageData() != null ? shape.getImageData().getSourcePath() : null;
                    imageRenderer.shape = shape;
                    Warnings.warn(shape.getDocument().warningCallback, 255, 8, StringFormat.format("The image is not available: {0}.", (String) imageRenderer.source));
                    rendered = true;
                } else
                {
                    rendered = imageRenderer.renderShape(shape);
                }
            } else
            {
                // With a resource callback present, rendering is left to the renderer without
                // checking availability first.
                rendered = imageRenderer.renderShape(shape);
            }
            if (rendered)
            {
                writeRaw(getImageRenderer().getText(), true);
            }
        }
        return 0;
    }

    @Override
    public final int resetRegion(Region elem)
    {
        // Only the recorded previous section is cleared; the section stack is left as it is.
        currentSection = null;
        return 0;
    }

    @Override
    public final int setLineFlag(LineElement elem)
    {
        ElementFrame frame = currentFrame();
        frame.line = elem;
        // Stores the line on the current frame and opens it with a separator.
        frame.renderer.output.append('|');
        return 0;
    }

    @Override
    public final int startContent(ContentStart str)
    {
        ContentFrame frame = currentContent();
        // Starting content clears the buffer's count and items, so text from before the start mark
        // is dropped.
        frame.started = true;
        frame.mark(str);
        TextBuffer buffer = frame.buffer;
        buffer.count = 0;
        buffer.items.clear();
        return 0;
    }

    @Override
    public final int startFrame(FrameElement element)
    {
        if (hasFrame())
        {
            ElementFrame parent = currentFrame();
            parent.finishLine();
            // The parent pads the rest of its row: with 4 children and the current child at index
            // 1, it appends three '|' characters.
            int childCount = parent.getLastChild().getChildren().getCount();
            int count = parent.getCurrentChild().getIndex();
            CollectionUtils.appendRepeated(parent.renderer.output, '|', childCount - count);
            String prefix = parent.getPrefix();
            if (prefix != null)
            {
                parent.renderer.output.append(prefix);
            }
            // When the current child belongs to the last child, that last child is closed before
            // the new frame starts.
            if (parent.getCurrentChild().getParentNode() == parent.getLastChild())
            {
                parent.closeChild(parent.getLastChild());
                prefix = parent.getPrefix();
                if (prefix != null)
                {
                    parent.renderer.output.append(prefix);
                }
            }
            prefix = parent.getPrefix();
            if (prefix != null)
            {
                parent.renderer.output.append(prefix);
            }
            parent.current = parent.getCurrentChild();
            // The nested frame inherits the parent's renderer, so its text lands in the same
            // output.
            frames.push(new ElementFrame(element, parent.renderer));
            return 0;
        }
        // A top-level frame renders through this visitor, and its prefix is written unless the
        // element is nested.
        frames.push(new ElementFrame(element, this));
        ElementFrame parent = currentFrame();
        if (!parent.element.isNested())
        {
            String prefix = parent.getPrefix();
            if (prefix != null)
            {
                parent.renderer.output.append(prefix);
            }
        }
        return 0;
    }

    @Override
    public final void visitDocument(DocumentPart elem)
    {
        // The line break goes to buffer rather than output, before the base visitor walks the
        // part.
        if (elem.hasBreakBefore())
        {
            String lineBreak = ((SaveOptions)options).lineBreak;
            if (lineBreak != null)
            {
                buffer.append(lineBreak);
            }
        }
        super.visitDocument(elem);
    }

    @Override
    public final int visitImageRef(ImageRef ref)
    {
        // The renderer's text is written only when renderRef reports success.
        if (getImageRenderer().renderRef(ref))
        {
            writeRaw(getImageRenderer().getText(), true);
        }
        return 0;
    }

    @Override
    public final int writeTable(Document elem)
    {
        TableState tableState = getTableState();
        for (int i = 0; i < ((ArrayList) tableState.rows).size(); ++i)
        {
            String lineBreak = ((SaveOptions)options).lineBreak;
            if (lineBreak != null)
            {
                output.append(lineBreak);
            }
            // Labels are one-based, so the first row prints formatNumber(1) followed by ": ".
            String label = StringFormat.format("{0}: ", TableState.formatNumber(i + 1));
            if (label != null)
            {
                output.append(label);
            }
            ArrayList list = (ArrayList) ((ArrayList) tableState.rows).get(i);
            for (int j = 0; j < list.size(); ++j)
            {
                ((Section) list.get(j)).flush();
                // Line breaks go between cells but not after the last one, so a row with three
                // cells gets two.
                if (j < list.size() - 1)
                {
                    String separator = ((SaveOptions)options).lineBreak;
                    if (separator != null)
                    {
                        output.append(separator);
                    }
                }
            }
        }
        return 0;
    }

}
