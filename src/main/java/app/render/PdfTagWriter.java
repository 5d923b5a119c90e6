/*
 * Builds a tagged-PDF structure tree while a document is walked. Each begin callback creates an
 * element with the matching tag and pushes it under the current top of a stack, and the paired end
 * callback pops it. Marked content and link or annotation targets attach to whatever element is on
 * top, and back-links are stored on the resource objects from the context's tables. Footnotes and
 * endnotes also get sequential ids from an IdTable. A node must already be on the stack before the
 * first begin call.
 */
package app.render;

import l.CollectionUtils;
import app.chart.IdTable;

public final class PdfTagWriter extends StructureVisitor {
    public PdfWriterContext context;
    /**
     * Open structure nodes, innermost on top. Each begin call pushes exactly one element and its
     * end call pops one, so the calls must nest the way the document does.
     */
    public Registry<StructNode> stack = new Registry<>();
    /**
     * Hands out sequential note ids; count is the next id to assign.
     */
    public IdTable idCounter = new IdTable(2, null);
    public StructureRoot rootWriter;

    public PdfTagWriter(PdfWriterContext context)
    {
        super(0);
        this.context = context;
    }

    /**
     * Sets the element's parent to the current top, appends a ChildRef to that parent's children
     * and then makes the element the new top. An empty stack throws NullPointerException, which is
     * why even beginDocument needs a node already pushed.
     */
    public final void pushElement(StructElement eel)
    {
        StructNode parent = stack.peek();
        if (parent == null)
        {
            throw new NullPointerException();
        }
        eel.parent = parent;
        ChildRef rl = new ChildRef(eel);
        CollectionUtils.add(parent.children, rl);
        stack.push(eel);
    }

    /**
     * Pushes as well as creates, so the caller must later pop the element with the matching end
     * call.
     */
    public final StructElement createElement(String s1, String s2)
    {
        StructElement eel = new StructElement(context, s1, s2);
        pushElement(eel);
        return eel;
    }

    @Override
    public final void endAnnot()
    {
        stack.pop();
    }

    @Override
    public final void beginFootnote()
    {
        // Pushed like any container and also given a note id, so endFootnote still pops a single
        // element.
        addLeafElement("/Footnote");
    }

    @Override
    public final void endFootnote()
    {
        stack.pop();
    }

    @Override
    public final void beginTextbox()
    {
        pushElement(new StructElement(context, "/Textbox", ""));
    }

    @Override
    public final void endTextbox()
    {
        stack.pop();
    }

    @Override
    public final void beginAnnotation()
    {
        pushElement(new StructElement(context, "/Annotation", ""));
    }

    @Override
    public final void endAnnotation()
    {
        stack.pop();
    }

    @Override
    public final void beginEndnote()
    {
        addLeafElement("/Endnote");
    }

    @Override
    public final void endEndnote()
    {
        stack.pop();
    }

    @Override
    public final void beginShape(ShapeNode shape)
    {
        pushElement(new FigureElement(context, shape));
    }

    /**
     * The table's name goes in as the element's second argument.
     */
    @Override
    public final void beginTable(TableNode table)
    {
        String tableNumber = table.name;
        pushElement(new StructElement(context, "/Table", tableNumber));
    }

    @Override
    public final void beginList(ListNode list)
    {
        pushElement(new ListElement(context, list.style));
    }

    @Override
    public final void beginParagraph(TextNode text)
    {
        // Levels 0-5 become headings /H1-/H6, deeper levels plain paragraphs
        createElement(text.Id >= 6 ? "/P" : StringFormat.format("{0}{1}", "/H", text.Id + 1), "");
    }

    @Override
    public final void beginImage(IntNode imageId)
    {
        pushElement(new ImageElement(context, imageId.value));
    }

    @Override
    public final void beginLink(LinkNode link)
    {
        // Pushed before linkTarget runs, so the link is already in the tree when the anchor is
        // pointed back at it.
        StructElement elem = new StructElement(context, "/Link", link.text);
        pushElement(elem);
        linkTarget(elem, link);
    }

    @Override
    public final void beginFigure(FigureNode figure)
    {
        // A kind of 1 yields /Formula; any other kind, including 0, yields /Figure.
        pushElement(new FigureElement(context, figure.kind == 1 ? "/Formula" : "/Figure", figure.altText, figure.bbox));
    }

    @Override
    public final void endShape()
    {
        stack.pop();
    }

    @Override
    public final void beginTableRow()
    {
        pushElement(new StructElement(context, "/TR", ""));
    }

    @Override
    public final void endTableRow()
    {
        stack.pop();
    }

    @Override
    public final void endTable()
    {
        stack.pop();
    }

    @Override
    public final void beginListBody()
    {
        pushElement(new StructElement(context, "/LBody", ""));
    }

    @Override
    public final void endListBody()
    {
        stack.pop();
    }

    @Override
    public final void beginListLabel()
    {
        pushElement(new StructElement(context, "/Lbl", ""));
    }

    @Override
    public final void endListLabel()
    {
        stack.pop();
    }

    @Override
    public final void beginListItem()
    {
        pushElement(new StructElement(context, "/LI", ""));
    }

    @Override
    public final void endListItem()
    {
        stack.pop();
    }

    @Override
    public final void endList()
    {
        stack.pop();
    }

    @Override
    public final void endParagraph()
    {
        stack.pop();
    }

    @Override
    public final void endImage()
    {
        stack.pop();
    }

    @Override
    public final void beginDocument()
    {
        pushElement(new StructElement(context, "/Document", ""));
    }

    @Override
    public final void endDocument()
    {
        stack.pop();
    }

    @Override
    public final void endLink()
    {
        stack.pop();
    }

    @Override
    public final void beginTocItem()
    {
        pushElement(new StructElement(context, "/TOCI", ""));
    }

    @Override
    public final void endTocItem()
    {
        stack.pop();
    }

    @Override
    public final void beginToc()
    {
        pushElement(new StructElement(context, "/TOC", ""));
    }

    @Override
    public final void endToc()
    {
        stack.pop();
    }

    @Override
    public final void endFigure()
    {
        stack.pop();
    }

    @Override
    public final void addMarkedContent(MarkedContentNode content)
    {
        ResourceTables resources = this.context.resources;
        int index = content.index;
        // Indexes with no registered MarkedContent are skipped, and nothing is added to the tree.
        MarkedContent marked = (MarkedContent) ((IntObjectMap) resources.markedContents).get(index);
        if (marked == null)
        {
            return;
        }
        // Unlike pushElement, this does not check for an empty stack and expects an open element.
        // The child reference and the structParent back-link both point at that element.
        StructNode parent = stack.peek();
        int mcid = marked.mcid;
        String tag = marked.tag;
        MarkedContentRef ref = new MarkedContentRef(mcid, tag);
        CollectionUtils.add(parent.children, ref);
        marked.structParent = parent;
    }

    /**
     * Despite the name, the element stays open until its end call pops it. After pushing, it takes
     * the next id, records the element's reference under that id and stores IdTable.idFor of it on
     * the element. Example: with count at 3, the element is filed under 3, count becomes 4 and
     * noteId is idFor(3).
     */
    public final void addLeafElement(String s)
    {
        StructElement eel = new StructElement(context, s, "");
        pushElement(eel);
        IdTable table = this.idCounter;
        int id = table.count;
        table.count = id + 1;
        ((IndexedTable) table.entries).put(id, eel.reference());
        eel.noteId = IdTable.idFor(id);
    }

    @Override
    public final void beginAnnot(AnnotNode annot)
    {
        StructElement elem = new StructElement(context, "/Annot", null);
        pushElement(elem);
        linkTarget(elem, annot);
    }

    /**
     * A negative Id means no anchor, and an Id with no entry in the anchors map is ignored too.
     * Otherwise the element gets a DestinationRef child built from the anchor, and the anchor
     * keeps a back-link to the element. A later link to the same anchor replaces that back-link.
     */
    public final void linkTarget(StructElement eel, TextNode linkTarget)
    {
        int anchorId = linkTarget.Id;
        if (anchorId >= 0)
        {
            Anchor anchor = (Anchor) ((IntObjectMap) this.context.resources.anchors).get(anchorId);
            if (anchor != null)
            {
                DestinationRef link = new DestinationRef(anchor.destination, anchor.name);
                CollectionUtils.add(eel.children, link);
                anchor.linkElement = eel;
            }
        }
    }
}
