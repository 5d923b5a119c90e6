/*
 * Turns chart markup, read through one shared XmlCursor, into chart model objects. Each static
 * reader starts on an element, walks its attributes or children, and fills or returns one model
 * object. Child names are looked up in ELEMENT_NAMES and dispatched by switch. Names with no case
 * go to ChartReaderBase.skipElement and have their subtree skipped, so parsing carries on past
 * unknown markup. Readers nest by calling each other on the same doc.cursor; for example
 * readPlotArea hands label options to readSeriesElement and label entries to readAxis, which call
 * the shape, text, layout and title readers. Label settings end up in ChartOptions tables under
 * small integer keys, and readPlotArea finishes with a pass that trims or resets each label's
 * options.
 */
package app.chart;

import app.render.DoubleParser;
import app.render.ElementNames;
import app.render.ExtensionList;
import app.render.StringFormat;
import app.render.StringUtil;
import app.util.CollectionUtil;

public final class ChartReader extends ChartReaderBase
{
    /**
     * Every switch in this class uses positions in this list as its case labels: bodyPr is 0,
     * extLst is 14, spPr is 18 and showVal is 116. Inserting or removing a name shifts every later
     * position and silently breaks those labels, so new names belong at the end. A name that
     * matches no case label falls to the default branch of each switch.
     */
    public static final ElementNames ELEMENT_NAMES = new ElementNames(
    "bodyPr", "lstStyle", "p", "blipFill", "gradFill", "grpFill", "noFill", "pattFill", "solidFill", "ln",
    "effectLst", "effectDag", "scene3d", "sp3d", "extLst", "custGeom", "xfrm", "prstGeom", "spPr", "pos",
    "align", "overlay", "layout", "legendEntry", "legendPos", "txPr", "delete", "idx", "pivotFmt", "dLbl",
    "marker", "depthPercent", "hPercent", "perspective", "rAngAx", "rotX", "rotY", "chartObject", "data",
    "formatting", "selection", "userInterface", "fmtId", "name", "downBars", "gapWidth", "upBars", "secondPiePt",
    "bandFmt", "showHorzBorder", "showKeys", "showOutline", "showVertBorder", "thickness", "pictureOptions", "tx", "formatCode",
    "sourceLinked", "logBase", "max", "min", "orientation", "majorUnit", "minorUnit", "builtInUnit", "custUnit",
    "dispUnitsLbl", "unitsLabel", "manualLayout", "h", "w", "x", "y", "hMode", "wMode", "xMode", "yMode", "layoutTarget",
    "rich", "v", "strRef", "txData", "f", "datalabelsRange", "uniqueId", "nf", "strCache", "dlblRangeCache", "numCache",
    "multiLvlStrCache", "lvl", "multiLvlStrRef", "strDim", "numDim", "numRef", "ptCount", "pt", "bubble3D", "explosion",
    "invertIfNegative", "applyToEnd", "applyToFront", "applyToSides", "pictureFormat", "pictureStackUnit", "size",
    "symbol", "dLblPos", "numFmt", "separator", "showBubbleSize", "showCatName", "showLeaderLines", "showLegendKey", "showPercent",
    "showSerName", "showVal", "leaderLines", "visibility", "dataLabel", "dataLabelHidden", "showDataLabelsRange", "xForSave",
    "errBarType", "errDir", "errValType", "minus", "plus", "noEndCap", "val", "strLit", "numLit", "backward", "dispEq",
    "dispRSqr", "forward", "intercept", "order", "period", "trendlineLbl", "trendlineType", "minColor", "midColor",
    "maxColor", "parentLabelLayout", "regionLabelLayout", "aggregation", "binning", "statistics", "subtotals", "geography",
    "connectorLines", "meanLine", "meanMarker", "nonoutliers", "outliers", "intervalClosed", "underflow", "overflow", "binSize",
    "binCount"
    );

    /** Reads an attribute value that is either "auto" or a number. */
    public static void readAutoOrValue(XmlReader reader, AxisFlags flags) {
        // The value is compared as written, so only the exact lowercase "auto" counts as
        // automatic; "Auto" is handed to DoubleParser instead.
        String s = reader.getValue();
        if ("auto".equals(s)) {
            // Clearing hasValue together with setting auto means a value parsed earlier into the
            // same flags does not survive an "auto" read.
            flags.auto = true;
            flags.hasValue = false;
        } else {
            // For example "2.5" becomes setValue(2.5), while "auto" never reaches the parser.
            flags.setValue(DoubleParser.parse(s));
        }
    }

    /**
     * Reads a marker's children into the series property table: key 0 holds the symbol, 1 the
     * size, 2 the shape properties and 3 the extension list. A repeated child overwrites the
     * earlier entry under the same key.
     */
    public static void readMarker(DocumentReader doc, SeriesWriter series) {
        XmlCursor cursor = doc.cursor;
        while (cursor.nextChild("marker", 0)) {
            switch (ELEMENT_NAMES.indexOf(cursor.getLocalName())) {
            case 14: // extLst
                series.properties.put(3, ExtensionReader.readDiagrams(doc));
                break;
            case 18: // spPr
                ShapeProps props = new ShapeProps();
                readShapeProperties(doc, props);
                series.properties.put(2, props);
                break;
            case 105: // size
                // A size element without a val attribute stores 7.
                series.properties.put(1, cursor.getIntAttribute("val", 7));
                break;
            case 106: // symbol
                // The symbol name is mapped through MARKER_SYMBOL, with 0 as the fallback when the
                // attribute is missing or the name is not in the table.
                series.properties.put(0, Parsers.MARKER_SYMBOL.lookup(cursor.getAttribute("val", "none"), 0));
                break;
            default:
                // Unknown element - skip.
                ChartReaderBase.skipElement(cursor);
                cursor.skipSubtree();
            }
        }
    }

    /**
     * Fills the caller's TextProperties from the children of a txPr element. Paragraphs are
     * appended in document order.
     */
    public static void readTextProperties(DocumentReader doc, TextProperties props) {
        XmlCursor cursor = doc.cursor;
        while (cursor.nextChild("txPr", 0)) {
            switch (ELEMENT_NAMES.indexOf(cursor.getLocalName())) {
            case 0: // bodyPr
                // A fresh BodyProperties replaces any earlier one, so a second bodyPr does not
                // merge into the first.
                props.bodyProperties = new BodyProperties();
                BodyProperties result = props.getBodyProperties();
                TextReaders.readBodyProperties(doc, result, doc.context);
                break;
            case 1: // lstStyle
                // Unlike bodyPr, an existing list style is kept and read into again, so repeated
                // lstStyle elements accumulate into one object.
                if (props.listStyle == null) {
                    props.listStyle = new ListStyle();
                }
                TextReaders.readListStyle(doc, props.listStyle);
                break;
            case 2: // p
                Paragraph paragraph = new Paragraph();
                // Defaults are copied in before the paragraph is read, so anything the markup sets
                // overrides them and anything it omits keeps the default.
                paragraph.getProperties().copyFrom(TextProperties.DEFAULT_PARAGRAPH_PROPERTIES);
                CollectionUtil.add(props.paragraphs, paragraph);
                TextReaders.readParagraph(paragraph, doc);
                break;
            default:
                // Unknown element - skip.
                ChartReaderBase.skipElement(cursor);
                cursor.skipSubtree();
            }
        }
    }

    /**
     * Reads the children of an spPr element into the caller's ShapeProps. Each field is replaced
     * by the last matching child, so two fills leave only the second.
     */
    public static void readShapeProperties(DocumentReader doc, ShapeProps props) {
        ReaderContext ctx = doc.context;
        XmlCursor cursor = doc.cursor;
        while (cursor.nextChild("spPr", 0)) {
            switch (ELEMENT_NAMES.indexOf(cursor.getLocalName())) {
            // All six fill kinds share one field and one reader; DefaultConverter.readFill
            // receives the document and reads the current fill element from the cursor.
            case 3: case 4: case 5: case 6: case 7: case 8: // blipFill, gradFill, grpFill, noFill, pattFill, solidFill
                props.fill = DefaultConverter.readFill(doc);
                break;
            case 9: // ln
                props.line = LineReader.readLine(doc);
                break;
            case 10: // effectLst
                // effectLst and effectDag both go into props.effects, differing only in the third
                // argument to readEffects.
                props.effects = FillReader.readEffects(doc, false, false);
                break;
            case 11: // effectDag
                props.effects = FillReader.readEffects(doc, false, true);
                break;
            case 12: // scene3d
                props.scene = EffectReader.readScene(doc, false, ctx);
                break;
            case 13: // sp3d
                props.shape3d = EffectReader.readShape3d(doc, false, ctx);
                break;
            case 14: // extLst
                props.extensions = ExtensionReader.readDiagrams(doc);
                break;
            default:
                // Unknown element - skip.
                ChartReaderBase.skipElement(cursor);
                cursor.skipSubtree();
            }
        }
    }

    /**
     * Reads the children of whatever element the cursor is on, using its local name as the end
     * marker for nextInside. A reference and a literal are stored in separate fields, so both can
     * be present.
     */
    public static void readDataPoints(DocumentReader doc, DataPoints dataPoints) {
        XmlCursor cursor = doc.cursor;
        String elementName = cursor.getLocalName();
        while (cursor.nextInside(elementName)) {
            switch (ELEMENT_NAMES.indexOf(cursor.getLocalName())) {
            case 80: // strRef
            case 83: // datalabelsRange
            case 91: // multiLvlStrRef
            case 94: // numRef
                // All four reference kinds share readLabelLayout, which derives the layout target
                // from the element name still under the cursor.
                dataPoints.reference = readLabelLayout(doc);
                break;
            case 130: { // strLit
                // The constructor argument gives the point type: 1 here for string literals and 2
                // below for numeric ones. These are the values that readNumPoint and the format
                // pass at the end of readNumCacheOptions test.
                PointOption point = new PointOption(1);
                dataPoints.setLiteral(point);
                // The literal is read back through getLiteral rather than through the local
                // variable, so the points land in whatever object the setter stored.
                readNumCacheOptions(doc, dataPoints.getLiteral());
                break;
            }
            case 131: { // numLit
                PointOption point = new PointOption(2);
                dataPoints.setLiteral(point);
                readNumCacheOptions(doc, dataPoints.getLiteral());
                break;
            }
            default:
                // Unknown element - skip.
                ChartReaderBase.skipElement(cursor);
                cursor.skipSubtree();
            }
        }
    }

    /** Reads one child element of the current element into the option table. */
    public static void readSeriesElement(DocumentReader doc, ChartOptions options) {
        // Handles just the single element under the cursor and does not loop; callers such as
        // readAxis and readPlotArea drive the iteration. Option keys used: 1 delete, 2 label
        // position, 3 idx, 4 layout, 5 number format, 6 separator, 7 to 14 the show flags, 15
        // spPr, 16 tx, 17 txPr, 18 leader lines, 19 extLst, 20 xForSave.
        XmlCursor cursor = doc.cursor;
        switch (ELEMENT_NAMES.indexOf(cursor.getLocalName())) {
        case 14: // extLst
            options.set(19, ExtensionReader.readDiagrams(doc));
            break;
        case 18: { // spPr
            ShapeProps props = new ShapeProps();
            readShapeProperties(doc, props);
            options.set(15, props);
            break;
        }
        case 22: // layout
            // readManualLayout returns null when the layout holds no manualLayout child, so key 4
            // can be set to null.
            options.set(4, readManualLayout(doc));
            break;
        case 25: { // txPr
            TextProperties props = new TextProperties();
            readTextProperties(doc, props);
            options.set(17, props);
            break;
        }
        case 26: // delete
            // In this and the other boolean flags, an element present without a val attribute
            // counts as true.
            options.set(1, cursor.getBooleanAttribute("val", true));
            break;
        case 27: // idx
            options.set(3, cursor.getIntAttribute("val", 0));
            break;
        case 55: // tx
            options.set(16, readTitle(doc));
            break;
        case 107: // dLblPos
            options.set(2, Parsers.parseLabelPosition(cursor.getAttribute("val", "center")));
            break;
        case 108: // numFmt
            // The numFmt element's formatCode and sourceLinked attributes are stored under key 5
            // as a SeriesColors object.
            options.set(5, readSeriesColors(cursor));
            break;
        case 109: // separator
            options.set(6, cursor.readText());
            break;
        case 110: // showBubbleSize
            options.set(7, cursor.getBooleanAttribute("val", true));
            break;
        case 111: // showCatName
            options.set(8, cursor.getBooleanAttribute("val", true));
            break;
        case 112: // showLeaderLines
            options.set(13, cursor.getBooleanAttribute("val", true));
            break;
        case 113: // showLegendKey
            options.set(9, cursor.getBooleanAttribute("val", true));
            break;
        case 114: // showPercent
            options.set(10, cursor.getBooleanAttribute("val", true));
            break;
        case 115: // showSerName
            options.set(11, cursor.getBooleanAttribute("val", true));
            break;
        case 116: // showVal
            options.set(12, cursor.getBooleanAttribute("val", true));
            break;
        case 117: { // leaderLines
            ShapeProps props = new ShapeProps();
            readSpPrList(doc, props);
            options.set(18, props);
            break;
        }
        case 118: // visibility
            // visibility writes the same keys as showSerName (11), showCatName (8) and showVal
            // (12), so whichever element comes later wins. Its defaults differ: only value
            // defaults to true.
            options.set(11, cursor.getBooleanAttribute("seriesName", false));
            options.set(8, cursor.getBooleanAttribute("categoryName", false));
            options.set(12, cursor.getBooleanAttribute("value", true));
            break;
        case 122: // xForSave
            options.set(20, cursor.getBooleanAttribute("val", true));
            break;
        case 121: // showDataLabelsRange
            options.set(14, cursor.getBooleanAttribute("val", true));
            break;
        default:
            // Unknown element - skip.
            ChartReaderBase.skipElement(cursor);
            cursor.skipSubtree();
        }
    }

    /**
     * Stores the parsed type attribute under the caller-chosen key type, then any extension list
     * under key extension. Both go into the series' OptionTable, so the caller decides which slots
     * they fill.
     */
    public static void readIndexedValues(DocumentReader doc, NumericSeries series, int type, int extension) {
        XmlCursor cursor = doc.cursor;
        Integer index;
        {
            String name = cursor.getLocalName();
            // A missing type attribute is passed to parseType as an empty string rather than null.
            String typeAttr = cursor.getAttribute("type", "");
            index = Parsers.parseType(typeAttr);
            ((OptionTable) series.table).put(type, index);
            while (cursor.nextInside(name)) {
                switch (ELEMENT_NAMES.indexOf(cursor.getLocalName())) {
                case 14: // extLst
                    ExtensionList<Extension> ext = ExtensionReader.readDiagrams(doc);
                    ((OptionTable) series.table).put(extension, ext);
                    break;
                default:
                    // Unknown element - skip.
                    ChartReaderBase.skipElement(cursor);
                    cursor.skipSubtree();
                }
            }
        }
    }

    /**
     * Builds a LabelLayout for a reference or dimension element. The layout target comes from the
     * element's own name: strRef and datalabelsRange give 1, numRef 2, multiLvlStrRef and strDim
     * 3, numDim 4, and anything else 0.
     */
    public static LabelLayout readLabelLayout(DocumentReader doc) {
        XmlCursor cursor = doc.cursor;
        String elementName = cursor.getLocalName();
        int layoutTarget;
        switch(ELEMENT_NAMES.indexOf(elementName)) {
        case 80: // strRef
        case 83: // datalabelsRange
            layoutTarget = 1;
            break;
        case 91: case 92: // multiLvlStrRef, strDim
            layoutTarget = 3;
            break;
        case 94: // numRef
            layoutTarget = 2;
            break;
        case 93: // numDim
            layoutTarget = 4;
            break;
        default:
            layoutTarget = 0;
        }

        LabelLayout layout = new LabelLayout(layoutTarget);
        String pos = cursor.getAttribute("type", "");
        // A missing or unknown type attribute maps to reference type 0.
        layout.type = Parsers.REFERENCE_TYPE.lookup(pos, 0);

        // The starting element name is kept in elementName because nested reads move the cursor
        // and change getLocalName.
        while (cursor.nextInside(elementName)) {
            switch (ELEMENT_NAMES.indexOf(cursor.getLocalName())) {
            case 14: // extLst
                layout.extensions = ExtensionReader.readDiagrams(doc);
                break;
            case 82: // f
                // The formula object comes from getFormula, while nf below is created here only
                // when absent, so a second nf rewrites the same object.
                readDirectionalText(cursor, layout.getFormula());
                break;
            case 85: // nf
                if (layout.numberFormat == null) {
                    layout.numberFormat = new FontSize();
                }
                readDirectionalText(cursor, layout.numberFormat);
                break;
            case 86: case 87: case 88: // strCache, dlblRangeCache, numCache
                // All three cache kinds read into the same layout.values, so a second cache adds
                // its points to the first.
                readNumCacheOptions(doc, layout.values);
                break;
            case 89: // multiLvlStrCache
                PointOption numCacheOptions = layout.values;
                XmlCursor cacheCursor = doc.cursor;
                // This nested loop reads multiLvlStrCache inline instead of calling
                // readNumCacheOptions. It keeps only the extension list, point count and levels,
                // and all of its levels are read as string levels.
                while (cacheCursor.nextChild("multiLvlStrCache", 0)) {
                    switch (ELEMENT_NAMES.indexOf(cacheCursor.getLocalName())) {
                    case 14: // extLst
                        numCacheOptions.extensions = ExtensionReader.readDiagrams(doc);
                        break;
                    case 90: // lvl
                        readLevels(cacheCursor, numCacheOptions, false);
                        break;
                    case 95: // ptCount
                        numCacheOptions.pointCount = cacheCursor.getIntAttribute("val", 0);
                        break;
                    default:
                        // Unknown element - skip.
                        ChartReaderBase.skipElement(cacheCursor);
                        cacheCursor.skipSubtree();
                    }
                }
                break;
            case 90: // lvl
                // Levels directly under the element are read as numeric only when that element is
                // numDim; for strDim or multiLvlStrRef they are read as strings.
                readLevels(cursor, layout.values, "numDim".equals(elementName));
                break;
            default:
                // Unknown element - skip.
                ChartReaderBase.skipElement(cursor);
                cursor.skipSubtree();
            }
        }
        return layout;
    }

    /**
     * Reads a tx element into a new ContainerNode that may hold rich text, a plain value, a
     * reference and a formula at once. sourceType records the last of rich (1) or txData formula
     * (0) that was read.
     */
    public static ContainerNode readTitle(DocumentReader doc) {
        XmlCursor cursor = doc.cursor;
        ContainerNode title = new ContainerNode();
        while (cursor.nextChild("tx", 0)) {
            switch (ELEMENT_NAMES.indexOf(cursor.getLocalName())) {
            case 14: // extLst
                title.extensions = ExtensionReader.readDiagrams(doc);
                break;
            case 78: { // rich
                RichText rich = new RichText();
                title.sourceType = 1;
                title.richText = rich;
                TextReaders.readTextBody(doc, rich, "rich");
                break;
            }
            case 79: // v
                // A plain v child and a v inside txData both go through setValue, so the later one
                // wins.
                title.setValue(cursor.readText());
                break;
            case 80: // strRef
                title.reference = readLabelLayout(doc);
                break;
            case 81: // txData
                XmlCursor cacheCursor = doc.cursor;
                while (cacheCursor.nextChild("txData", 0)) {
                    switch (ELEMENT_NAMES.indexOf(cacheCursor.getLocalName())) {
                    case 79: // v
                        title.setValue(cacheCursor.readText());
                        break;
                    case 82: // f
                        title.sourceType = 0;
                        // Each f inside txData replaces the formula with a fresh FontSize before
                        // filling in its direction and text.
                        FontSize props = title.formula = new FontSize();
                        readDirectionalText(cacheCursor, props);
                        break;
                    default:
                        // Unknown element - skip.
                        ChartReaderBase.skipElement(cacheCursor);
                        cacheCursor.skipSubtree();
                    }
                }
                break;
            default:
                // Unknown element - skip.
                ChartReaderBase.skipElement(cursor);
                cursor.skipSubtree();
            }
        }
        return title;
    }

    /**
     * Returns null when the layout element has no manualLayout child, which callers store as-is.
     * When there are several manualLayout children, only the last survives.
     */
    public static ManualLayout readManualLayout(DocumentReader doc) {
        XmlCursor cursor = doc.cursor;
        ManualLayout layout = null;
        while (cursor.nextChild("layout", 0)) {
            switch (ELEMENT_NAMES.indexOf(cursor.getLocalName())) {
            case 14: // extLst
                // An extLst directly under layout is skipped without being stored, while one
                // inside manualLayout is kept in layout.extensions.
                skipChildren(cursor);
                break;
            case 68: { // manualLayout
                layout = new ManualLayout();
                XmlCursor manualCursor = doc.cursor;
                while (manualCursor.nextChild("manualLayout", 0)) {
                    String val;
                    switch (ELEMENT_NAMES.indexOf(manualCursor.getLocalName())) {
                    case 14: // extLst
                        layout.extensions = ExtensionReader.readDiagrams(doc);
                        break;
                    case 69: // h
                        // Missing h, w, x or y attributes read as 0.0.
                        layout.height = manualCursor.getDoubleAttribute("val", 0.0);
                        break;
                    case 70: // w
                        layout.width = manualCursor.getDoubleAttribute("val", 0.0);
                        break;
                    case 71: // x
                        layout.x = manualCursor.getDoubleAttribute("val", 0.0);
                        break;
                    case 72: // y
                        layout.y = manualCursor.getDoubleAttribute("val", 0.0);
                        break;
                    case 73: // hMode
                        // Each mode defaults to "factor" when val is missing, and parseLayoutMode
                        // turns the name into the stored mode.
                        val = manualCursor.getAttribute("val", "factor");
                        layout.heightMode = Parsers.parseLayoutMode(val);
                        break;
                    case 74: // wMode
                        val = manualCursor.getAttribute("val", "factor");
                        layout.widthMode = Parsers.parseLayoutMode(val);
                        break;
                    case 75: // xMode
                        val = manualCursor.getAttribute("val", "factor");
                        layout.xMode = Parsers.parseLayoutMode(val);
                        break;
                    case 76: // yMode
                        val = manualCursor.getAttribute("val", "factor");
                        layout.yMode = Parsers.parseLayoutMode(val);
                        break;
                    case 77: // layoutTarget
                        val = manualCursor.getAttribute("val", "outer");
                        // A missing val reads as "outer"; a name not found in LAYOUT_TARGET falls
                        // back to 1.
                        layout.layoutTarget = Parsers.LAYOUT_TARGET.lookup(val, 1);
                        break;
                    default:
                        // Unknown element - skip.
                        ChartReaderBase.skipElement(manualCursor);
                        manualCursor.skipSubtree();
                    }
                }
                break;
            }
            default:
                // Unknown element - skip.
                ChartReaderBase.skipElement(cursor);
                cursor.skipSubtree();
            }
        }
        return layout;
    }

    /**
     * Reads the children of the element under the cursor into a new DataLabels. Shape properties
     * are read into the object returned by getShapeProperties, not into a freshly made one.
     */
    public static DataLabels readDataLabels(DocumentReader doc) {
        XmlCursor cursor = doc.cursor;
        String elementName = cursor.getLocalName();
        DataLabels labels = new DataLabels();
        while (cursor.nextInside(elementName)) {
            switch (ELEMENT_NAMES.indexOf(cursor.getLocalName())) {
            case 14: // extLst
                labels.extensions = ExtensionReader.readDiagrams(doc);
                break;
            case 18: // spPr
                readShapeProperties(doc, labels.getShapeProperties());
                break;
            case 53: { // thickness
                // Thickness keeps a missing val as 0.
                labels.thickness = cursor.getIntAttribute("val", 0);
                break;
            }
            case 54: // pictureOptions
                labels.pictureOptions = readPictureOptions(cursor);
                break;
            default:
                // Unknown element - skip.
                ChartReaderBase.skipElement(cursor);
                cursor.skipSubtree();
            }
        }
        return labels;
    }

    /**
     * Reads pictureOptions children into a new PictureOptions; each apply flag counts as true when
     * val is missing.
     */
    public static PictureOptions readPictureOptions(XmlReader reader) {
        PictureOptions opts = new PictureOptions();
        while (reader.nextChild("pictureOptions", 0)) {
            switch (ELEMENT_NAMES.indexOf(reader.getLocalName())) {
            case 100: // applyToEnd
                opts.applyToEnd = reader.getBooleanAttribute("val", true);
                break;
            case 101: // applyToFront
                opts.applyToFront = reader.getBooleanAttribute("val", true);
                break;
            case 102: // applyToSides
                opts.applyToSides = reader.getBooleanAttribute("val", true);
                break;
            case 103: { // pictureFormat
                String val = reader.getAttribute("val", "stack");
                // A missing format reads as "stack", and names not found in PICTURE_FORMAT map to
                // 0.
                opts.format = Parsers.PICTURE_FORMAT.lookup(val, 0);
                break;
            }
            case 104: { // pictureStackUnit
                double val = reader.getDoubleAttribute("val", 0.0);
                // Only a positive unit is stored. A missing attribute reads as 0.0, so it and any
                // negative value leave stackUnit at whatever PictureOptions starts with.
                if (val > 0) {
                    opts.stackUnit = val;
                }
                break;
            }
            default:
                // Unknown element - skip.
                ChartReaderBase.skipElement(reader);
                reader.skipSubtree();
            }
        }
        return opts;
    }

    /**
     * Walks the attributes, not the children, of the element under the cursor: formatCode becomes
     * the format code and sourceLinked the flag. Other attributes go to skipElement, and
     * endAttributes is left to the caller.
     */
    public static SeriesColors readSeriesColors(XmlReader reader) {
        SeriesColors colors = new SeriesColors();
        while (reader.nextAttribute()) {
            switch (ELEMENT_NAMES.indexOf(reader.getLocalName())) {
            case 56: // formatCode
                colors.setFormatCode(reader.getValue());
                break;
            case 57: // sourceLinked
                colors.sourceLinked = reader.getBooleanValue();
                break;
            default:
                // Unknown attribute - skip.
                ChartReaderBase.skipElement(reader);
            }
        }
        return colors;
    }

    /** Reads a point cache or literal: format code, point count and points. */
    public static void readNumCacheOptions(DocumentReader doc, PointOption options) {
        XmlCursor cursor = doc.cursor;
        String elName = cursor.getLocalName();
        // Points are added in document order, whatever their idx; ptCount is stored but not used
        // here to size or check the list.
        while (cursor.nextInside(elName)) {
            switch (ELEMENT_NAMES.indexOf(cursor.getLocalName())) {
            case 14: // extLst
                options.extensions = ExtensionReader.readDiagrams(doc);
                break;
            case 56: // formatCode
                options.formatCode = cursor.readText();
                break;
            case 95: // ptCount
                options.pointCount = cursor.getIntAttribute("val", 0);
                break;
            case 96: { // pt
                // options.type decides the point kind: 1 gives StringPoint and any other value
                // gives NumPoint.
                Point point = readNumPoint(cursor, options.type);
                options.add(point);
                break;
            }
            default:
                ChartReaderBase.skipElement(cursor);
                cursor.skipSubtree();
            }
        }

        if (options.type == 2) { // numeric points without their own format code take the shared one
            // This pass runs after every child has been read, so a formatCode child that follows
            // the pt elements still reaches them. Example: with a shared "0.00", a point with no
            // formatCode attribute gets Formats.fromCode("0.00") and formatId -1, while a point
            // that carries its own formatCode keeps it.
            for (Point practicallyAPoint : options) {
                NumPoint point = (NumPoint) practicallyAPoint;
                if (!StringUtil.hasText(point.formatCode)) {
                    point.formatCode = Formats.fromCode(options.formatCode);
                    point.formatId = -1;
                }
            }
        }
    }

    /**
     * Reads every spPr child of the current element into the same ShapeProps, so a later spPr
     * overwrites fields set by an earlier one.
     */
    public static void readSpPrList(DocumentReader doc, ShapeProps props) {
        XmlCursor cursor = doc.cursor;
        String elementName = cursor.getLocalName();
        while (cursor.nextInside(elementName)) {
            switch (ELEMENT_NAMES.indexOf(cursor.getLocalName())) {
            case 18: // spPr
                readShapeProperties(doc, props);
                break;
            default:
                // Unknown element - skip.
                ChartReaderBase.skipElement(cursor);
                cursor.skipSubtree();
            }
        }
    }

    /**
     * Reads one label entry into a Numbers object tied to the owner options and host. Attributes
     * are read only when the element's namespace equals EncodedStrings.get(28, false); elements in
     * any other namespace keep the default position and index.
     */
    public static Numbers readAxis(DocumentReader doc, ChartOptions owner, ChartHost host) {
        XmlCursor cursor = doc.cursor;
        Numbers axis = new Numbers(owner, host);
        String elementName = cursor.getLocalName();
        if (StringFormat.areEqual(cursor.getNamespace(), EncodedStrings.get(28, false))) {
            while (cursor.nextAttribute()) {
                switch (ELEMENT_NAMES.indexOf(cursor.getLocalName())) {
                case 19: // pos
                    // The pos attribute is stored under key 2, the same key that dLblPos uses in
                    // readSeriesElement, so a dLblPos child read afterwards overrides it.
                    axis.options.set(2, Parsers.parseLabelPosition(cursor.getValue()));
                    break;
                case 27: // idx
                    axis.setIndex(cursor.getIntValue());
                    break;
                default:
                    // Unknown attribute - skip.
                    ChartReaderBase.skipElement(cursor);
                }
            }
            // endAttributes runs only inside this branch; elements in other namespaces go straight
            // to their children.
            cursor.endAttributes();
        }
        while (cursor.nextInside(elementName)) {
            // Every child, known or not, goes through readSeriesElement, which handles the single
            // child and skips unknown ones.
            readSeriesElement(doc, axis.options);
        }
        return axis;
    }

    /**
     * Reads the plot-area label block. Its shared options go to area.options, and each dLbl or
     * dataLabel child becomes a Numbers entry in area.axes keyed by its index. Version defaults
     * are then applied, followed by a pass that resets hidden labels and trims each label's
     * options.
     */
    public static PlotArea readPlotArea(DocumentReader doc, ChartHost host, ChartOptionsFactory factory) {
        XmlCursor cursor = doc.cursor;
        PlotArea area = new PlotArea(host, factory);
        if (factory != null) {
            // The factory is marked attached as soon as the area is built, before any child has
            // been read.
            factory.attached = true;
        }
        ChartOptions options = area.options;
        String elementName = cursor.getLocalName();
        if (StringFormat.areEqual(cursor.getNamespace(), EncodedStrings.get(28, false))) {
            String pos = cursor.getAttribute("pos", "");
            // An empty or missing pos leaves key 2 unset, so later inheritance is not given an
            // empty position.
            if (StringUtil.hasText(pos)) {
                options.set(2, Parsers.parseLabelPosition(pos));
            }
        }
        while (cursor.nextInside(elementName)) {
            switch (ELEMENT_NAMES.indexOf(cursor.getLocalName())) {
            case 14: // extLst
            case 18: // spPr
            case 25: // txPr
            case 26: // delete
            case 107: // dLblPos
            case 108: // numFmt
            case 109: // separator
            case 110: // showBubbleSize
            case 111: // showCatName
            case 112: // showLeaderLines
            case 113: // showLegendKey
            case 114: // showPercent
            case 115: // showSerName
            case 116: // showVal
            case 117: // leaderLines
            case 118: // visibility
                readSeriesElement(doc, options);
                break;
            case 29: { // dLbl
                Numbers axis = readAxis(doc, options, host);
                // Each label is stored under the index its idx attribute set; readAxis must run
                // first because the index is known only after its attributes are read.
                area.axes.put(axis.getIndex(), axis);
                break;
            }
            case 119: { // dataLabel
                Numbers axis = readAxis(doc, options, host);
                area.axes.put(axis.getIndex(), axis);
                break;
            }
            case 120: { // dataLabelHidden
                // A dataLabelHidden without idx reads as -1 and is ignored. Otherwise key 1, the
                // delete flag, is set to true on the entry returned by getAxis for that index.
                int index = cursor.getIntAttribute("idx", -1);
                if (index >= 0) {
                    final ChartOptions opt = area.getAxis(index).options;
                    opt.set(1, Boolean.TRUE);
                }
                break;
            }
            default:
                // Unknown element - skip.
                ChartReaderBase.skipElement(cursor);
                cursor.skipSubtree();
            }
        }
        if (area.host != null && area.host.getOwner() != null) {
            ChartSpace space = (ChartSpace) area.host.getOwner();
            // The major version sits in the upper 16 bits. For example, 0x000E0000 shifts to 14,
            // which is above 12, so the defaults apply; 0x000C0000 gives 12, so they do not.
            if (space.info.getVersion() >> 16 > 12) { // compares the major version
                // The six defaults are the show flags for legend key (9), value (12), category
                // name (8), series name (11), percent (10) and bubble size (7). They are set
                // before the loop below compares label values with inherited ones.
                area.options.setDefault(9, Boolean.TRUE);
                area.options.setDefault(12, Boolean.TRUE);
                area.options.setDefault(8, Boolean.TRUE);
                area.options.setDefault(11, Boolean.TRUE);
                area.options.setDefault(10, Boolean.TRUE);
                area.options.setDefault(7, Boolean.TRUE);
            }
        }

        for (Numbers axis : area.axes.values()) {
            // Key 20 is the xForSave flag from readSeriesElement, read through getEffective, so a
            // value that is not set on the label itself can also mark it.
            Object hidden = axis.options.getEffective(20);
            if (Boolean.TRUE.equals(hidden)) {
                // Drop all own options and the parent link, keeping only the index.
                int axisId = axis.getIndex();
                final ChartOptions opt = axis.options;
                ((OptionTable) opt.table).values.clear();
                ((OptionTable) opt.table).parent = null;
                axis.setIndex(axisId);
                continue;
            }

            // A label without its own number format, under an area that has one, gets a new
            // source-linked SeriesColors, but only when the label has its own shape properties
            // (15) or text properties (17).
            if (axis.options.get(5) == null && area.options.get(5) != null) {
                if (axis.options.get(15) != null || axis.options.get(17) != null) {
                    SeriesColors val = new SeriesColors();
                    val.sourceLinked = true;
                    axis.options.set(5, val);
                }
            }

            // The trimming below runs only for enabled labels, and only when the area's default
            // visibility is on or the label itself is visible.
            if (axis.isEnabled() && (area.isDefaultVisible() || axis.isVisible())) {
                final ChartOptions opt = axis.options;

                // Remove own values that equal the inherited ones.
                for (int option : PlotArea.INHERITED_KEYS) {
                    Object val = opt.get(option);
                    if (val != null) {
                        Object pval = ((OptionTable) ((OptionTable) opt.table).inherited.get()).get(option);
                        // The comparison uses equals, so an own Boolean.TRUE matching an inherited
                        // Boolean.TRUE is removed, while an inherited null keeps the own value.
                        if (pval != null && pval.equals(val)) {
                            ((OptionTable) opt.table).values.remove(option);
                        }
                    }
                }

                // When the label's visibility matches the area default, key 14, the
                // showDataLabelsRange flag, is removed from the parent table; a null parent is
                // skipped.
                if (axis.isVisible() == area.isDefaultVisible()) {
                    Registry parent = ((OptionTable) opt.table).parent;
                    if (parent != null) {
                        ((OptionTable) parent).values.remove(14);
                    }
                }
            }
        }
        return area;
    }

    /**
     * Reads a legend: first the pos, align and overlay attributes, then the children in a loop
     * that runs until nextChild("title", 0) reports no more.
     */
    public static LegendReader readLegend(ChartSpaceContext ctx, DocumentReader doc) {
        XmlCursor cursor = doc.cursor;
        LegendReader legend = new LegendReader(ctx);

        while (cursor.nextAttribute()) {
            switch (ELEMENT_NAMES.indexOf(cursor.getLocalName())) {
            case 19: { // pos
                String val = cursor.getValue();
                // Unknown or missing position and alignment names both fall back to 1.
                legend.position = Parsers.POSITION.lookup(val, 1);
                break;
            }
            case 20: { // align
                String val = cursor.getValue();
                legend.alignment = Parsers.ALIGNMENT.lookup(val, 1);
                break;
            }
            case 21: // overlay
                // The overlay attribute and an overlay child write the same field, so the child,
                // being read later, wins; a child without val counts as true.
                legend.overlay = cursor.getBooleanValue();
                break;
            default:
                // Unknown attribute - skip.
                ChartReaderBase.skipElement(cursor);
            }
        }
        cursor.endAttributes();

        while (cursor.nextChild("title", 0)) {
            switch (ELEMENT_NAMES.indexOf(cursor.getLocalName())) {
            case 14: // extLst
                legend.extensions = ExtensionReader.readDiagrams(doc);
                break;
            case 18: // spPr
                // A new ShapeProps is installed first, and readShapeProperties then fills the
                // object returned by getShapeProperties.
                legend.shapeProperties = new ShapeProps();
                readShapeProperties(doc, legend.getShapeProperties());
                break;
            case 21: // overlay
                legend.overlay = cursor.getBooleanAttribute("val", true);
                break;
            case 22: // layout
                legend.layout = readManualLayout(doc);
                break;
            case 25: // txPr
                readTextProperties(doc, legend.getTextProperties());
                break;
            case 55: // tx
                legend.text = readTitle(doc);
                break;
            default:
                // Unknown element - skip.
                ChartReaderBase.skipElement(cursor);
                cursor.skipSubtree();
            }
        }
        return legend;
    }

    /**
     * Reads one pt element as a string or numeric point. idx defaults to 0 and the point's own
     * formatCode attribute is kept for numeric points. The local elementName holds the namespace,
     * which decides where the value text is found.
     */
    public static Point readNumPoint(XmlReader reader, int format) {
        String elementName = reader.getNamespace();
        boolean f = StringFormat.areEqual(elementName, EncodedStrings.get(28, false));
        String value = null;
        String valueFormat = null;
        int index = 0;
        while (reader.nextAttribute()) {
            switch (ELEMENT_NAMES.indexOf(reader.getLocalName())) {
            case 27: // idx
                index = reader.getIntValue();
                break;
            case 56: // formatCode
                valueFormat = reader.getValue();
                break;
            default:
                // Unknown attribute - skip.
                ChartReaderBase.skipElement(reader);
            }
        }
        reader.endAttributes();

        // In the namespace given by EncodedStrings.get(28, false) the value is the element's own
        // text; otherwise it comes from a v child, and the last v wins.
        if (f) {
            value = reader.readText();
        } else {
            while (reader.nextChild("pt", 0)) {
                switch (ELEMENT_NAMES.indexOf(reader.getLocalName())) {
                case 79: // v
                    value = reader.readText();
                    break;
                default:
                    // Unknown element - skip.
                    ChartReaderBase.skipElement(reader);
                    reader.skipSubtree();
                }
            }
        }

        // Format 1 keeps the raw text; every other format parses it through DoubleParser.
        if (format == 1) {
            return new StringPoint(index, value);
        }

        // When no v child exists, value is still null at this point and is passed to the parser
        // as-is.
        double numValue = DoubleParser.parse(value);
        return new NumPoint(index, numValue, valueFormat);
    }

    /**
     * Reads one lvl element and spreads its points across Level objects keyed by point index,
     * recording each value under this level's position. Example: two lvl elements, each holding pt
     * idx 0, create one level at index 0 on the first pass and add the second value to it on the
     * next.
     */
    public static void readLevels(XmlReader reader, PointOption options, boolean readFormatCode) {
        int levelIndex = -1;
        // Only elements in this namespace record a LevelFormat; otherwise levelIndex stays -1 and
        // values are stored under -1.
        if (StringFormat.areEqual(reader.getNamespace(), EncodedStrings.get(28, false))) {
            LevelFormat format = new LevelFormat();
            while (reader.nextAttribute()) {
                switch (ELEMENT_NAMES.indexOf(reader.getLocalName())) {
                case 43: // name
                    format.name = reader.getValue();
                    break;
                case 56: // formatCode
                    format.formatCode = reader.getValue();
                    break;
                case 95: // ptCount
                    format.pointCount = reader.getIntValue();
                    break;
                default:
                    // Unknown attribute - skip.
                    ChartReaderBase.skipElement(reader);
                }
            }
            CollectionUtil.add(options.getLevelFormats(), format);
            // The new format's position in the list becomes the slot under which this level's
            // values are stored.
            levelIndex = options.getLevelFormats().size() - 1;
        }
        // endAttributes runs in both branches, so the children loop starts from the same place
        // whatever the namespace.
        reader.endAttributes();

        while (reader.nextChild("lvl", 0)) {
            if (ELEMENT_NAMES.indexOf(reader.getLocalName()) != 96) { // pt
                // Unknown element - skip.
                ChartReaderBase.skipElement(reader);
                reader.skipSubtree();
                continue;
            }

            // readFormatCode picks the point kind, numeric (2) or string (1), and also whether a
            // NumLevel or a StrLevel is created below.
            Point point = readNumPoint(reader, readFormatCode ? 2 : 1);
            // find looks up an existing level by the point's index, so points from later lvl
            // elements join the level created by the first.
            final Level selectLevel = (Level) options.find(point.index);
            if (readFormatCode) {
                if (selectLevel == null) {
                    // A new NumLevel receives the shared format list, so it can reach the formats
                    // recorded by this and later lvl elements.
                    NumLevel level = new NumLevel(point.index, options.getLevelFormats());
                    options.add(level);
                    level.setValue(point.getNumber(), levelIndex);
                } else {
                    selectLevel.setValue(point.getNumber(), levelIndex);
                }
            } else {
                if (selectLevel == null) {
                    StrLevel level = new StrLevel(point.index);
                    options.add(level);
                    level.setValue(point.getText(), levelIndex);
                } else {
                    selectLevel.setValue(point.getText(), levelIndex);
                }
            }
        }
    }

    /**
     * The dir attribute is read before the text because readText moves the reader past the
     * element; a missing or unknown direction maps to 0.
     */
    public static void readDirectionalText(XmlReader reader, FontSize props) {
        String s = reader.getAttribute("dir", "");
        props.direction = Parsers.DIRECTION.lookup(s, 0);
        props.text = reader.readText();
    }

    /**
     * Unlike readAutoOrValue, this returns the shared AxisValue.AUTO instance for "auto" and a new
     * AxisValue for any other text; the comparison is case-sensitive.
     */
    public static AxisValue readSizeOrAuto(XmlReader reader) {
        String s = reader.getValue();
        if ("auto".equals(s)) {
            return AxisValue.AUTO;
        }
        return new AxisValue(DoubleParser.parse(s));
    }
}
