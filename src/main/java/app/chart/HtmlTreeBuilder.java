/*
 * Acts as a DocumentVisitor whose three Object fields take different roles depending on the
 * constructor. For HTML, registerTagHandlers fills second with a tag-name map of handlers, first
 * with a default handler and hashes with an SVG handler. parseElement then routes each element to
 * one of them to fill a property list. The reader constructor instead reads a salt, a 16-byte
 * block, an iteration count and a hash from a binary stream. The host constructor keeps a
 * TreeBuilderHost in first and an EntryCollection in second, which createState, createTreeNode,
 * start and reset cast back; the visit and enter/leave callbacks do nothing.
 */
package app.chart;

import app.render.BinaryReader;
import app.render.CharUtil;
import app.render.EntryCollection;
import app.render.EntryTreeNode;
import app.render.HyperlinkShape;
import app.render.KeyedMap;
import app.render.StringKeyMap;
import app.render.TreeNode;
import java.util.HashMap;

public final class HtmlTreeBuilder implements DocumentVisitor
{
    public int iterationCount;
    public int saltLength;
    public Object first;
    public Object hashes;
    public Object second;

    public HtmlTreeBuilder(int variant) {
        // Any variant other than 3 zeroes both counts and puts an empty HashMap in hashes; variant
        // 3 leaves every field at its Java default. Either way second stays null, so the first
        // parseElement call registers handlers and replaces hashes.
        if (variant != 3) {
            saltLength = 0;
            hashes = new HashMap<String, TagHandler>();
            iterationCount = 0;
            return;
        }
    }

    public HtmlTreeBuilder(int iterationCount, int saltLength) {
        this.iterationCount = iterationCount;
        this.saltLength = saltLength;
    }

    public HtmlTreeBuilder(BinaryReader reader, boolean isLongHash) {
        saltLength = reader.readInt();
        // Only a 16-byte salt is accepted; any other length throws before the rest of the stream
        // is consumed.
        if (saltLength != 16)
            throw new IllegalStateException("Unexpected salt size.");

        // Reads follow stream order: salt, a fixed 16-byte block, the iteration count, then a hash
        // of 32 bytes when isLongHash is set and 20 bytes otherwise.
        first = reader.readBytes(saltLength);
        second = reader.readBytes(16);
        iterationCount = reader.readInt();
        int hashLength = isLongHash ? 32 : 20;
        hashes = reader.readBytes(hashLength);
    }

    public HtmlTreeBuilder(TreeBuilderHost handler, int saltLength, int iterationCount, EntryCollection hashes) {
        // Here first holds the host and second the entry collection, the types that createState
        // and createTreeNode cast them back to.
        this.first = handler;
        this.saltLength = saltLength;
        this.iterationCount = iterationCount;
        this.second = hashes;
    }

    @Override
    public void visitNode(DocumentNode ref) {

    }

    @Override
    public void enterSection(SectionNode type) {

    }

    public TagHandler findElementHandler(HtmlElement present) {
        // Assumes registerTagHandlers has run, so second is the tag map and first the default
        // handler, which takes any tag without an entry, such as 'span'.
        final TagHandler handler = (TagHandler) CharUtil.lookup((StringKeyMap)second, present.getTagName());
        return handler != null ? handler : (DefaultTagHandler)first;
    }

    public PropertySet parseElement(HtmlElement element)
    {
        // Registration returns at once when second is already set, so calling it on every parse
        // costs nothing after the first time.
        this.registerTagHandlers();
        final PropertyList results = new PropertyList();

        // Elements in the SVG namespace go to the handler kept in hashes whatever their tag; all
        // others use the tag lookup, so a 'div' gets BlockTagHandler(7).
        final TagHandler handler = "http://www.w3.org/2000/svg".equals(element.getNamespaceUri()) ?
                (SvgTagHandler)hashes : this.findElementHandler(element);

        // saltLength is handed to every handler as its third argument; the handler fills results,
        // and build() turns them into the returned set.
        handler.handle(element, results, saltLength);

        return results.build();
    }

    @Override
    public void visitHyperlink(HyperlinkShape hp) {

    }

    @Override
    public void leaveSection(SectionNode type) {

    }

    @Override
    public BuilderState createState(ListNode node)
    {
        // Entries are the node's own entries collected against the host; the resulting ListState
        // also carries saltLength and iterationCount.
        TreeBuilderHost host = (TreeBuilderHost) this.first;
        EntryCollection entries = EntryHelper.collect(node.getEntries(), host);
        return new ListState((TreeBuilderHost) this.first, saltLength, entries, iterationCount);
    }

    @Override
    public void visitRun(RunNode md) {

    }

    @Override
    public void enterRow(RowNode td) {

    }

    @Override
    public void leaveRow(RowNode td) {

    }

    @Override
    public void enterCell(CellNode td) {

    }

    @Override
    public void enterDocument() {

    }

    @Override
    public void leaveCell(CellNode td) {

    }

    @Override
    public void leaveDocument() {

    }

    @Override
    public BuilderState createSaltState()
    {
        return new SimpleState(5);
    }

    public void registerTagHandlers() {
        // Any non-null second skips registration, including an EntryCollection from the
        // four-argument constructor, so that builder keeps its host in first.
        if ((StringKeyMap) second != null) return;

        // Handlers keyed by tag name
        final KeyedMap map = new StringKeyMap<>(false);

        // Handlers that take iterationCount (form, img, input, object, table, td, th) capture its
        // current value; changing iterationCount later does not reach them.
        map.put("a", new AnchorTagHandler());
        map.put("abbr", new AbbrTagHandler());
        map.put("address", new BlockTagHandler(9));
        map.put("article", new SectionTagHandler(7));
        map.put("aside", new HeadingTagHandler(5));
        map.put("applet", new EmbedTagHandler());
        map.put("b", new TextTagHandler(8));
        map.put("big", new PhraseTagHandler(7));
        map.put("bdo", new InlineTagHandler(9));
        map.put("blockquote", new BlockquoteTagHandler());
        map.put("body", new ContainerTagHandler(7));
        map.put("br", new LineBreakTagHandler());
        map.put("caption", new CaptionTagHandler());
        map.put("center", new BlockTagHandler(8));
        map.put("cite", new SectionTagHandler(6));
        map.put("code", new HeadingTagHandler(4));
        map.put("col", new TextTagHandler(7));
        map.put("colgroup", new InlineTagHandler(8));
        map.put("del", new InlineTagHandler(7));
        map.put("dfn", new PhraseTagHandler(6));
        map.put("dir", new ContainerTagHandler(6));
        map.put("div", new BlockTagHandler(7));
        map.put("dd", new TextTagHandler(6));
        map.put("dl", new SectionTagHandler(5));
        map.put("dt", new HeadingTagHandler(3));
        map.put("em", new TextTagHandler(5));
        map.put("embed", new EmbedTagHandler());
        map.put("figcaption", new PhraseTagHandler(5));
        map.put("figure", new FigureTagHandler());
        map.put("font", new ContainerTagHandler(5));
        map.put("footer", new BlockTagHandler(6));
        map.put("form", new FormTagHandler(iterationCount));
        map.put("h1", new HeadingTagHandler(2));
        map.put("h2", new TextTagHandler(4));
        map.put("h3", new InlineTagHandler(6));
        map.put("h4", new PhraseTagHandler(4));
        map.put("h5", new ContainerTagHandler(4));
        map.put("h6", new BlockTagHandler(5));
        map.put("header", new SectionTagHandler(4));
        map.put("hgroup", new HeadingTagHandler(1));
        map.put("hr", new HorizontalRuleTagHandler());
        map.put("html", new TextTagHandler(3));
        map.put("i", new InlineTagHandler(5));
        map.put("iframe", new IframeTagHandler());
        map.put("img", new ImageTagHandler(iterationCount));
        map.put("input", new InputTagHandler(iterationCount));
        map.put("ins", new ContainerTagHandler(3));
        map.put("kbd", new BlockTagHandler(4));
        map.put("legend", new SectionTagHandler(3));
        map.put("li", new ListItemTagHandler());
        map.put("listing", new ListingTagHandler());
        map.put("mark", new HeadingTagHandler(0));
        map.put("marquee", new TextTagHandler(2));
        map.put("menu", new InlineTagHandler(4));
        map.put("nav", new PhraseTagHandler(3));
        map.put("object", new ImageTagHandler(iterationCount));
        map.put("ol", new OrderedListTagHandler());
        map.put("p", new BlockTagHandler(3));
        map.put("plaintext", new PlainTextTagHandler());
        map.put("pre", new SectionTagHandler(2));
        map.put("s", new InlineTagHandler(3));
        map.put("samp", new PhraseTagHandler(2));
        map.put("section", new ContainerTagHandler(2));
        map.put("select", new BlockTagHandler(2));
        map.put("small", new SectionTagHandler(1));
        map.put("strike", new TextTagHandler(1));
        map.put("strong", new InlineTagHandler(2));
        map.put("sub", new PhraseTagHandler(1));
        map.put("summary", new ContainerTagHandler(1));
        map.put("sup", new BlockTagHandler(1));
        map.put("table", new TableTagHandler(iterationCount));
        map.put("tbody", new TableSectionTagHandler());
        map.put("td", new TableCellTagHandler(iterationCount));
        map.put("textarea", new TextTagHandler(0));
        map.put("tfoot", new TableSectionTagHandler());
        map.put("th", new TableCellTagHandler(iterationCount));
        map.put("thead", new TableSectionTagHandler());
        map.put("tr", new SectionTagHandler(0));
        map.put("tt", new InlineTagHandler(1));
        map.put("u", new PhraseTagHandler(0));
        map.put("ul", new UnorderedListTagHandler());
        map.put("var", new ContainerTagHandler(0));
        map.put("video", new BlockTagHandler(0));
        map.put("xmp", new InlineTagHandler(0));

        // These three assignments replace whatever first and hashes held, for example the empty
        // HashMap left by the single-int constructor.
        second = map;
        first = new DefaultTagHandler();
        hashes = new SvgTagHandler();
    }

    public TreeNode createTreeNode()
    {
        // Requires second to hold an EntryCollection, as the four-argument constructor sets it; a
        // tag map there would fail the cast.
        return new EntryTreeNode(saltLength, (EntryCollection) second, iterationCount);
    }

    /**
     * Undoes start by popping the host's top node and clearing hashes, so each reset must follow a
     * start on the same host's stack.
     */
    @Override
    public void reset() {
        ((TreeBuilderHost) first).nodeStack.pop();
        hashes = null;
    }

    @Override
    public void start() {
        // Keeps the new node in hashes and pushes it on the host's nodeStack; reset reverses both
        // steps.
        final TreeNode node = (TreeNode) (hashes = createTreeNode());
        ((TreeBuilderHost)first).nodeStack.push((TreeNode) node);
    }
}
