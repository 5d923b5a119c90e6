/*
 * Reads a run of ext children under the current element into an ordered dictionary keyed by each
 * child's uri attribute. Each child is captured whole as outer XML. A new XmlCursor over that text
 * is pushed onto the document reader's stack, so the handler for that uri reads the copy. The
 * uri's index in the shared name table chooses which typed property of the ExtensionData is
 * filled; unknown uris keep the raw XML and collect embedded part data. Once the handler finishes,
 * the cursor is popped, restoring the outer reader for the next child.
 */
package app.chart;

import app.base.BitOps;
import app.util.AttributeList;
import app.util.NameTable;
import app.render.OrderedDictionary;
import app.render.StringFormat;
import app.render.StringUtil;
import app.util.TextValue;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public final class ExtensionReader extends ChartReaderBase
{
    /**
     * Index 0 is the ext element name and indices 1 to 11 are the uri values that select a
     * handler. Higher indices are the child element and attribute names that the handlers compare
     * against.
     */
    public static final NameTable namespaces;
    /**
     * Shared with the caller; its current cursor and reader stack are swapped while each ext child
     * is read.
     */
    public DocumentReader document;
    /**
     * Starts as the document's current cursor, points at the pushed copy while a handler runs, and
     * is reset from popReader afterwards.
     */
    public XmlReader reader;
    
    /**
     * Captures the document's current cursor at construction, so the reader must already sit on
     * the container element.
     */
    public ExtensionReader(final DocumentReader document) {
        this.document = document;
        this.reader = this.document.current;
    }
    
    /**
     * If readStartElement returns false, the loop is skipped and an empty dictionary is returned.
     */
    public static OrderedDictionary<ExtensionData> readDiagrams(final DocumentReader documentReader) {
        final ExtensionReader extensionReader = new ExtensionReader(documentReader);
        final OrderedDictionary<ExtensionData> orderedDictionary = new OrderedDictionary<>(0);
        // The container's name is read before advancing and serves as the end marker for the loop
        // below.
        final String elementName = extensionReader.reader.getLocalName();
        if (extensionReader.reader.readStartElement(elementName)) {
            while (!extensionReader.reader.isEndElement(elementName)) {
                // Only children named ext, at index 0, are processed; any other child is reported
                // and skipped so the loop keeps advancing.
                if (ExtensionReader.namespaces.indexOf(extensionReader.reader.getLocalName()) != 0) {
                    ChartReaderBase.reportUnexpected(extensionReader.reader);
                    extensionReader.reader.skip();
                }
                else {
                    // The uri both selects the handler below and becomes the dictionary key.
                    final String uri = extensionReader.reader.getAttribute("uri", "");
                    // Each handler sets at most one of these and copies it into the extension, so
                    // an absent child leaves that property empty, null or false.
                    String relId = "";
                    BlipProps blip = null;
                    LineProps line = null;
                    WebVideoProps webVideo = null;
                    StringData strData = null;
                    FillProps fill = null;
                    NonVisualProps nonVisual = null;
                    // The extension starts with only its uri; each case fills just the properties
                    // it handles.
                    final ExtensionData extension = new ExtensionData(uri, null);
                    final AttributeList attributeList = new AttributeList(null);
                    // Captures the whole ext element as a string, which the default handler and
                    // some typed ones keep as rawXml. It also fills attributeList with name/value
                    // pairs, which are copied into hashMap for the new cursor.
                    final String outerXml = extensionReader.reader.readOuterXml(null, attributeList);
                    final DocumentReader document = extensionReader.document;
                    final HashMap hashMap = new HashMap();
                    final Iterator<Map.Entry<String, String>> iterator = attributeList.entries.iterator();
                    while (iterator.hasNext()) {
                        final Map.Entry<String, String> entry = iterator.next();
                        BitOps.put(hashMap, entry.getKey(), entry.getValue());
                    }
                    Objects.requireNonNull(document);
                    // Builds a cursor over the captured XML with the current settings, the
                    // document's features and the collected attributes.
                    final XmlCursor cursor = new XmlCursor(document.current.settings, document.features, outerXml, hashMap);
                    // The outer cursor is pushed before the swap so popReader can restore it. Both
                    // document.current and this.reader are set to the copy because the handlers
                    // read through either one.
                    document.readerStack.push(document.current);
                    document.current = cursor;
                    extensionReader.reader = cursor;
                    // Dispatches on the uri's table index: 1 to 11 read one typed property, and
                    // anything else keeps the raw XML.
                    switch (ExtensionReader.namespaces.indexOf(uri)) {
                        case 1: {
                            // Like most handlers, this loop reports and skips non-matching
                            // children but breaks after the first matching child, so later
                            // siblings are not read.
                            while (extensionReader.reader.nextChild("ext", 0)) {
                                if (ExtensionReader.namespaces.indexOf(extensionReader.reader.getLocalName()) != 20) {
                                    ChartReaderBase.reportUnexpected(extensionReader.reader);
                                    extensionReader.reader.skip();
                                    continue;
                                }
                                // Only a dgm14 prefix marks the features as used; the element
                                // itself is read whatever its prefix.
                                if ("dgm14".equals(extensionReader.reader.getPrefix())) {
                                    extensionReader.document.features.markUsed();
                                }
                                // id defaults to 0 and name to null when the attributes are
                                // absent.
                                nonVisual = new NonVisualProps(extensionReader.reader.getIntAttribute("id", 0), extensionReader.reader.getAttribute("name", null));
                                // Reads hlinkClick and hlinkHover children through
                                // HyperlinkReader, and a repeated one overwrites the earlier
                                // result; anything else is reported and skipped.
                                while (extensionReader.reader.nextChild("cNvPr", 0)) {
                                    switch (ExtensionReader.namespaces.indexOf(extensionReader.reader.getLocalName())) {
                                        default: {
                                            ChartReaderBase.reportUnexpected(extensionReader.reader);
                                            extensionReader.reader.skip();
                                            break;
                                        }
                                        case 28: {
                                            nonVisual.hlinkClick = HyperlinkReader.read(extensionReader.document);
                                            break;
                                        }
                                        case 29: {
                                            nonVisual.hlinkHover = HyperlinkReader.read(extensionReader.document);
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                            extension.nonVisualProps = nonVisual;
                            break;
                        }
                        case 2: {
                            while (extensionReader.reader.nextChild("ext", 0)) {
                                if (ExtensionReader.namespaces.indexOf(extensionReader.reader.getLocalName()) != 21) {
                                    ChartReaderBase.reportUnexpected(extensionReader.reader);
                                    extensionReader.reader.skip();
                                    continue;
                                }
                                // Unlike case 1, a matching hiddenFill child marks the features
                                // used without any prefix check.
                                extensionReader.document.features.markUsed();
                                // The label lets a fill child leave both the switch and the loop
                                // at once.
                                fillLoop:
                                while (extensionReader.reader.nextChild("hiddenFill", 0)) {
                                    switch (ExtensionReader.namespaces.indexOf(extensionReader.reader.getLocalName())) {
                                        case 22:
                                        case 23:
                                        case 24:
                                        case 25:
                                        case 26:
                                        case 27: {
                                            if (extension.hiddenFill != null) {
                                                break;
                                            }
                                            // The first child of the six fill kinds, indices 22 to
                                            // 27, is read and ends the loop.
                                            fill = DefaultConverter.readFill(extensionReader.document);
                                            break fillLoop;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                    // Reached by every child that did not break out of the loop,
                                    // because the default case only leaves the switch.
                                    ChartReaderBase.reportUnexpected(extensionReader.reader);
                                    extensionReader.reader.skip();
                                }
                                break;
                            }
                            extension.hiddenFill = fill;
                            break;
                        }
                        case 3: {
                            // Stays false when no useLocalDpi child exists or its val attribute is
                            // absent.
                            boolean useLocalDpi = false;
                            while (extensionReader.reader.nextChild("ext", 0)) {
                                if (ExtensionReader.namespaces.indexOf(extensionReader.reader.getLocalName()) == 18) {
                                    useLocalDpi = extensionReader.reader.getBoolAttribute("val", false);
                                    break;
                                }
                                ChartReaderBase.reportUnexpected(extensionReader.reader);
                                extensionReader.reader.skip();
                            }
                            extension.useLocalDpi = useLocalDpi;
                            break;
                        }
                        case 4: {
                            // Every child is passed to ChartReader.readSeriesElement with a fresh
                            // ChartOptions tied to the document, rather than stopping at the first
                            // match.
                            final DocumentReader doc = extensionReader.document;
                            final ChartOptions seriesOptions = new ChartOptions(null, doc.getDocument());
                            while (doc.current.nextChild("ext", 0)) {
                                ChartReader.readSeriesElement(doc, seriesOptions);
                            }
                            extension.chartOptions = seriesOptions;
                            break;
                        }
                        case 5: {
                            final DocumentReader doc = extensionReader.document;
                            final XmlCursor current = doc.current;
                            // Child names here are looked up in ChartReader's element table, not
                            // this class's. The last strData child wins, and other children are
                            // reported and skipped.
                            while (current.nextChild("ext", 0)) {
                                switch (ChartReader.ELEMENT_NAMES.indexOf(current.getLocalName())) {
                                    default: {
                                        ChartReaderBase.reportUnexpected(current);
                                        current.skip();
                                        continue;
                                    }
                                    case 83: {
                                        strData = ChartReader.readStrData(doc);
                                        continue;
                                    }
                                }
                            }
                            // When string data was found it is stored through the extension's
                            // string reference and the raw XML is not stored; otherwise the raw
                            // XML is kept.
                            if (strData != null) {
                                extension.getStringRef().data = strData;
                                break;
                            }
                            extension.rawXml = outerXml;
                            break;
                        }
                        case 6: {
                            final DocumentReader doc = extensionReader.document;
                            final XmlCursor current = doc.current;
                            // An empty or missing val leaves the previous value in place, and a
                            // later non-empty val replaces an earlier one.
                            TextValue textValue = TextValue.EMPTY;
                            while (current.nextChild("ext", 0)) {
                                switch (ChartReader.ELEMENT_NAMES.indexOf(current.getLocalName())) {
                                    default: {
                                        ChartReaderBase.reportUnexpected(current);
                                        current.skip();
                                        continue;
                                    }
                                    case 84: {
                                        final String val = current.getAttribute("val", "");
                                        if ("".equals(val)) {
                                            continue;
                                        }
                                        textValue = new TextValue(val);
                                        continue;
                                    }
                                }
                            }
                            extension.textValue = textValue;
                            // In this case the raw XML is kept alongside the parsed value.
                            extension.rawXml = outerXml;
                            break;
                        }
                        case 7: {
                            while (extensionReader.reader.nextChild("ext", 0)) {
                                if (ExtensionReader.namespaces.indexOf(extensionReader.reader.getLocalName()) != 13) {
                                    ChartReaderBase.reportUnexpected(extensionReader.reader);
                                    extensionReader.reader.skip();
                                    continue;
                                }
                                // As in case 1, only the wp15 prefix marks the features as used.
                                if ("wp15".equals(extensionReader.reader.getPrefix())) {
                                    extensionReader.document.features.markUsed();
                                }
                                webVideo = new WebVideoProps();
                                // Attributes are read by name: embeddedHtml as a string and w and
                                // h as integers. Unknown attributes produce a warning and are
                                // otherwise ignored.
                                while (extensionReader.reader.nextAttribute()) {
                                    switch (ExtensionReader.namespaces.indexOf(extensionReader.reader.getLocalName())) {
                                        default: {
                                            extensionReader.reader.warn(16777216, 14, StringFormat.format("Unexpected attribute '{0}' is occurred while reading document, ignored.", extensionReader.reader.getLocalName()));
                                            continue;
                                        }
                                        case 14: {
                                            webVideo.embeddedHtml = extensionReader.reader.getValue();
                                            continue;
                                        }
                                        case 15: {
                                            webVideo.width = extensionReader.reader.getIntValue();
                                            continue;
                                        }
                                        case 16: {
                                            webVideo.height = extensionReader.reader.getIntValue();
                                            continue;
                                        }
                                    }
                                }
                                break;
                            }
                            extension.webVideo = webVideo;
                            break;
                        }
                        case 8: {
                            while (extensionReader.reader.nextChild("ext", 0)) {
                                if (ExtensionReader.namespaces.indexOf(extensionReader.reader.getLocalName()) == 12) {
                                    // A missing relId attribute becomes the empty string, the same
                                    // value left when no dataModelExt child exists.
                                    relId = extensionReader.reader.getAttribute("relId", "");
                                    break;
                                }
                                ChartReaderBase.reportUnexpected(extensionReader.reader);
                                extensionReader.reader.skip();
                            }
                            extension.dataModelRelId = relId;
                            break;
                        }
                        case 9: {
                            while (extensionReader.reader.nextChild("ext", 0)) {
                                if (ExtensionReader.namespaces.indexOf(extensionReader.reader.getLocalName()) == 17) {
                                    // LineReader reads through the document, whose current cursor
                                    // is still the copy; if no hiddenLine child exists, hiddenLine
                                    // stays null.
                                    line = LineReader.read(extensionReader.document);
                                    break;
                                }
                                ChartReaderBase.reportUnexpected(extensionReader.reader);
                                extensionReader.reader.skip();
                            }
                            extension.hiddenLine = line;
                            break;
                        }
                        case 10: {
                            while (extensionReader.reader.nextChild("ext", 0)) {
                                if (ExtensionReader.namespaces.indexOf(extensionReader.reader.getLocalName()) == 30) {
                                    // If no svgBlip child exists, svgBlip stays null.
                                    blip = DefaultConverter.readBlip(extensionReader.document);
                                    break;
                                }
                                ChartReaderBase.reportUnexpected(extensionReader.reader);
                                extensionReader.reader.skip();
                            }
                            extension.svgBlip = blip;
                            break;
                        }
                        case 11: {
                            // Stays false when no decorative child exists or its val attribute is
                            // absent.
                            boolean decorative = false;
                            while (extensionReader.reader.nextChild("ext", 0)) {
                                if (ExtensionReader.namespaces.indexOf(extensionReader.reader.getLocalName()) == 19) {
                                    decorative = extensionReader.reader.getBoolAttribute("val", false);
                                    break;
                                }
                                ChartReaderBase.reportUnexpected(extensionReader.reader);
                                extensionReader.reader.skip();
                            }
                            extension.decorative = decorative;
                            break;
                        }
                        default: {
                            // Unknown uris keep the captured XML and collect embedded part data
                            // from the whole subtree of the copy.
                            extension.rawXml = outerXml;
                            extensionReader.readEmbeddedParts("ext", extension);
                            break;
                        }
                    }
                    // Stored under its uri, in the order the elements appear.
                    orderedDictionary.add(extension.uri, extension, false);
                    // Restores the outer cursor so the next loop test reads the original stream.
                    // This runs after every case, so each push above is matched by one pop.
                    extensionReader.reader = extensionReader.document.popReader();
                }
            }
        }
        return orderedDictionary;
    }
    
    /**
     * Walks the children of the element named s depth-first and records each non-empty embed
     * attribute as a key in embeddedParts. The part bytes are read only when the part type is
     * supported; otherwise the key maps to null. A non-empty child recurses with its own name as
     * the end marker, and endElement closes each child before the next is read.
     */
    public final void readEmbeddedParts(final String s, final ExtensionData extension) {
        while (this.reader.nextChild(s, 0)) {
            final String relId = this.reader.getAttribute("embed", "");
            if (StringUtil.isNotEmpty(relId)) {
                final byte[] data = DocumentReader.isSupportedPart(this.document.getPartType(relId)) ? this.document.readPart(relId) : null;
                extension.embeddedParts.put(relId, data);
            }
            if (!this.reader.isEmptyElement()) {
                this.readEmbeddedParts(this.reader.getLocalName(), extension);
            }
            this.reader.endElement();
        }
    }
    
    static {
        // Handlers compare against fixed indices, so inserting or reordering names here shifts the
        // meaning of every case label above.
        namespaces = new NameTable("ext", "{E40237B7-FDA0-4F09-8148-C483321AD2D9}", "{909E8E84-426E-40DD-AFC4-6F175D3DCCD1}", "{28A0092B-C50C-407E-A947-70E740481C1C}", "{CE6537A1-D6FC-4f65-9D91-7224C49458BB}", "{02D57815-91ED-43cb-92C2-25804820EDAC}", "{C3380CC4-5D6E-409C-BE32-E72D297353CC}", "{C809E66F-F1BF-436E-b5F7-EEA9579F0CBA}", "http://schemas.microsoft.com/office/drawing/2008/diagram", "{91240B29-F687-4F45-9708-019B960494DF}", "{96DAC541-7B7A-43D3-8B79-37D633B846F1}", "{C183D7F6-B498-43B3-948B-1728B52AA6E4}", "dataModelExt", "webVideoPr", "embeddedHtml", "w", "h", "hiddenLine", "useLocalDpi", "decorative", "cNvPr", "hiddenFill", "noFill", "grpFill", "pattFill", "blipFill", "gradFill", "solidFill", "hlinkClick", "hlinkHover", "svgBlip");
    }
}
