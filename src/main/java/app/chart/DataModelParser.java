/*
 * Builds a DataModel from a dataModel XML element by walking its children with the
 * DocumentReader's cursor. ptLst yields points, cxnLst yields connections, whole and bg yield
 * effect lists, and extLst yields extensions. readDataModel drives the walk and calls readPoint
 * for every pt element, whether it sits directly in ptLst or inside an AlternateContent Choice or
 * Fallback. readPoint reads the pt attributes, shape properties, text and prSet, using
 * parseScaledValue for scaled measures. All dispatch compares positions in tagNames, and elements
 * that are not handled are passed over with skipElement followed by skipToEnd.
 */
package app.chart;

import java.util.ArrayList;
import app.render.NameIndex;
import app.render.StringUtil;
import app.render.StringFormat;
import app.render.FloatUtil;
import app.util.BitOps;

public final class DataModelParser extends ChartReaderBase {
    public DocumentReader reader;

    /**
     * Each branch in this class compares against a position in this list, for example ptLst is 0,
     * cxnLst 1, cxn 14, pt 15 and prSet 21, so inserting or reordering names sends elements to the
     * wrong branch.
     */
    public static final NameIndex tagNames = new NameIndex("ptLst", "cxnLst", "whole", "bg", "extLst", "noFill", "solidFill", "gradFill", "blipFill", "pattFill", "grpFill", "effectLst", "effectDag", "ln", "cxn", "pt", "AlternateContent", "Choice", "Fallback", "spPr", "t", "prSet", "presAssocID", "presName", "presStyleLbl", "presStyleIdx", "presStyleCnt", "loTypeId", "loCatId", "qsTypeId", "qsCatId", "csTypeId", "csCatId", "coherent3DOff", "phldrT", "phldr", "custAng", "custFlipVert", "custFlipHor", "custSzX", "custSzY", "custScaleX", "custScaleY", "custT", "custLinFactX", "custLinFactY", "custLinFactNeighborX", "custLinFactNeighborY", "custRadScaleRad", "custRadScaleInc", "presLayoutVars", "style");

    /**
     * Returns null, without reading anything, when the cursor is not on a dataModel element.
     * Children are handled in document order, so a list element that appears twice replaces the
     * array or effect list built from the first one.
     */
    public static DataModel readDataModel(DocumentReader reader) {
        XmlCursor cursor = reader.cursor;
        if (!"dataModel".equals(cursor.getLocalName())) {
            return null;
        }
        // The parser instance only carries the reader for the readPoint calls; its reader field is
        // the same object as the argument.
        DataModelParser converter = new DataModelParser(reader);
        DataModel dataModel = new DataModel();
        while (cursor.nextChild("dataModel", 0)) {
            int localName = tagNames.indexOf(cursor.getLocalName());
            // Position 0 is ptLst, which the final else branch handles; every other position is
            // tested here.
            if (localName != 0) {
                if (localName == 1) {
                    // Each cxn becomes one Connection. Absent attributes fall back to defaults:
                    // type to parOf parsed with fallback 0, srcOrd and destOrd to 0, parTransId
                    // and sibTransId to the string 0, and modelId, srcId and destId to an empty
                    // string.
                    ArrayList<Connection> connections = new ArrayList<Connection>();
                    while (converter.reader.cursor.nextChild("cxnLst", 0)) {
                        // localName is reused for the child, because the outer dispatch value is
                        // not needed once this branch is chosen.
                        localName = tagNames.indexOf(converter.reader.cursor.getLocalName());
                        if (localName == 14) {
                            Connection connection = new Connection();
                            connection.modelId = ModelIds.read(converter.reader.cursor.getAttribute("modelId", ""));
                            String typeString = converter.reader.cursor.getAttribute("type", "parOf");
                            connection.type = ModelIds.connectionTypes.parse(typeString, 0);
                            connection.srcId = ModelIds.read(converter.reader.cursor.getAttribute("srcId", ""));
                            connection.destId = ModelIds.read(converter.reader.cursor.getAttribute("destId", ""));
                            connection.srcOrd = converter.reader.cursor.getIntAttribute("srcOrd", 0);
                            connection.destOrd = converter.reader.cursor.getIntAttribute("destOrd", 0);
                            connection.parTransId = ModelIds.read(converter.reader.cursor.getAttribute("parTransId", "0"));
                            connection.sibTransId = ModelIds.read(converter.reader.cursor.getAttribute("sibTransId", "0"));
                            connection.presId = converter.reader.cursor.getAttribute("presId", "");
                            connections.add(connection);
                        } else {
                            XmlReader reader1 = converter.reader.cursor;
                            ChartReaderBase.skipElement(reader1);
                            reader1.skipToEnd();
                        }
                    }
                    // An empty cxnLst still produces an empty array rather than leaving
                    // connections unset.
                    dataModel.connections = connections.toArray(new Connection[0]);
                } else if (localName == 2) {
                    EffectList effectList = new EffectList(10);
                    while (converter.reader.cursor.nextChild("whole", 0)) {
                        localName = tagNames.indexOf(converter.reader.cursor.getLocalName());
                        Effect effect;
                        // effectLst and effectDag are both read by Effects.readEffect, differing
                        // only in the last flag, and are added in order. An ln element goes to the
                        // list's fill instead, so only the last ln is kept.
                        if (localName == 11) {
                            effect = Effects.readEffect(converter.reader, false, false);
                        } else if (localName == 12) {
                            effect = Effects.readEffect(converter.reader, false, true);
                        } else if (localName == 13) {
                            effectList.fill = LineReader.readLine(converter.reader);
                            continue;
                        } else {
                            XmlReader reader1 = converter.reader.cursor;
                            ChartReaderBase.skipElement(reader1);
                            reader1.skipToEnd();
                            continue;
                        }
                        effectList.add(effect);
                    }
                    dataModel.wholeShape = effectList;
                } else if (localName == 3) {
                    EffectList effectList = new EffectList(14);
                    while (converter.reader.cursor.nextChild("bg", 0)) {
                        localName = tagNames.indexOf(converter.reader.cursor.getLocalName());
                        Effect effect;
                        if (localName == 11) {
                            effect = Effects.readEffect(converter.reader, false, false);
                        } else if (localName == 12) {
                            effect = Effects.readEffect(converter.reader, false, true);
                        } else if (localName >= 5 && localName <= 10) {
                            effectList.fill = DefaultConverter.readFill(converter.reader);
                            continue;
                        } else {
                            XmlReader reader1 = converter.reader.cursor;
                            ChartReaderBase.skipElement(reader1);
                            reader1.skipToEnd();
                            continue;
                        }
                        effectList.add(effect);
                    }
                    dataModel.background = effectList;
                } else if (localName == 4) {
                    // Extensions are read through the same reader the parser holds.
                    dataModel.extensions = ExtensionReader.readEmbeds(reader);
                } else {
                    XmlReader reader1 = converter.reader.cursor;
                    ChartReaderBase.skipElement(reader1);
                    reader1.skipToEnd();
                }
            } else {
                // A pt child is read straight into a new Point. An AlternateContent child also
                // becomes one Point: its own attributes go to the point's attributes, Choice
                // attributes go to its choice attributes, every pt inside Choice is read into that
                // same point, and a pt inside Fallback fills point.fallback.
                ArrayList<Point> points = new ArrayList<Point>();
                while (converter.reader.cursor.nextChild("ptLst", 0)) {
                    localName = tagNames.indexOf(converter.reader.cursor.getLocalName());
                    Point point;
                    if (localName == 15) {
                        point = new Point();
                        converter.readPoint(point);
                    } else if (localName == 16) {
                        point = new Point();
                        while (converter.reader.cursor.moveToNextAttribute(false)) {
                            // Prefixed attribute names are stored qualified, so prefix x and local
                            // name y give the key x:y; unprefixed names stay bare.
                            String name2 = StringUtil.isNotEmpty(converter.reader.cursor.getPrefix()) ? StringFormat.format("{0}:{1}", converter.reader.cursor.getPrefix(),
                                    converter.reader.cursor.getLocalName()) : converter.reader.cursor.getLocalName();
                            BitOps.put(point.getAttributes(), name2, converter.reader.cursor.getValue());
                        }
                        // Moves the cursor from the last attribute back to the AlternateContent
                        // element so that its children can be walked.
                        converter.reader.cursor.moveToElement();
                        while (converter.reader.cursor.nextChild("AlternateContent", 0)) {
                            localName = tagNames.indexOf(converter.reader.cursor.getLocalName());
                            if (localName == 17) {
                                while (converter.reader.cursor.moveToNextAttribute(false)) {
                                    String name2 = StringUtil.isNotEmpty(converter.reader.cursor.getPrefix()) ? StringFormat.format("{0}:{1}", converter.reader.cursor.getPrefix(),
                                            converter.reader.cursor.getLocalName()) : converter.reader.cursor.getLocalName();
                                    BitOps.put(point.getChoiceAttributes(), name2, converter.reader.cursor.getValue());
                                }
                                converter.reader.cursor.moveToElement();
                                while (converter.reader.cursor.nextChild("Choice", 0)) {
                                    localName = tagNames.indexOf(converter.reader.cursor.getLocalName());
                                    if (localName == 15) {
                                        // Several pt elements in one Choice all write into the
                                        // same Point, so later attribute and child values replace
                                        // earlier ones.
                                        converter.readPoint(point);
                                    } else {
                                        XmlReader reader1 = converter.reader.cursor;
                                        ChartReaderBase.skipElement(reader1);
                                        reader1.skipToEnd();
                                    }
                                }
                            } else if (localName == 18) {
                                // The fallback Point is created as soon as Fallback is seen, even
                                // if no pt follows inside it.
                                point.fallback = new Point();
                                while (converter.reader.cursor.nextChild("Fallback", 0)) {
                                    localName = tagNames.indexOf(converter.reader.cursor.getLocalName());
                                    if (localName == 15) {
                                        converter.readPoint(point.fallback);
                                    } else {
                                        XmlReader reader1 = converter.reader.cursor;
                                        ChartReaderBase.skipElement(reader1);
                                        reader1.skipToEnd();
                                    }
                                }
                            } else {
                                XmlReader reader1 = converter.reader.cursor;
                                ChartReaderBase.skipElement(reader1);
                                reader1.skipToEnd();
                            }
                        }
                    } else {
                        XmlReader reader1 = converter.reader.cursor;
                        ChartReaderBase.skipElement(reader1);
                        reader1.skipToEnd();
                        // continue leaves the skipped element out of the points list; every other
                        // path adds exactly one Point.
                        continue;
                    }
                    points.add(point);
                }
                dataModel.points = points.toArray(new Point[0]);
            }
        }
        return dataModel;
    }

    /**
     * Must be called with the cursor on a pt element, because the attributes are read from the
     * current element. A missing type defaults to node parsed with fallback 2, and a missing cxnId
     * to the string 0. The children extLst, spPr, t and prSet fill their fields, and a repeated
     * child replaces the earlier value.
     */
    public final void readPoint(Point point) {
        point.modelId = ModelIds.read(this.reader.cursor.getAttribute("modelId", ""));
        String typeString = this.reader.cursor.getAttribute("type", "node");
        point.type = ModelIds.types.parse(typeString, 2);
        point.cxnId = ModelIds.read(this.reader.cursor.getAttribute("cxnId", "0"));
        while (this.reader.cursor.nextChild("pt", 0)) {
            int localName = tagNames.indexOf(this.reader.cursor.getLocalName());
            if (localName == 4) {
                point.extensions = ExtensionReader.readEmbeds(this.reader);
            } else if (localName == 19) {
                // shapeProperties is bound to the reader's document before WordHelper fills it.
                point.shapeProperties = new DocumentContext(this.reader.getDocument());
                WordHelper.readShapeProperties(this.reader, point.shapeProperties);
            } else if (localName == 20) {
                point.text = new TextBody();
                XmlHelper.readTextBody(this.reader, point.text, "t");
            } else if (localName == 21) {
                TableState tableState = new TableState(6);
                // prSet attributes: each one is stored under its own slot index
                while (this.reader.cursor.nextAttribute()) {
                    // The slot number is always the tag position minus 22, so presAssocID at 22
                    // goes to slot 0 and custRadScaleInc at 49 goes to slot 27. presAssocID is
                    // read as a model id; style index and count, custAng, custSzX and custSzY as
                    // ints; coherent3DOff, phldr, the two flips and custT as booleans; the scale,
                    // linear factor and radial scale attributes through parseScaledValue; the rest
                    // as raw strings.
                    localName = tagNames.indexOf(this.reader.cursor.getLocalName());
                    if (localName == 22) {
                        ((ResolverHolder) tableState.values).put(0, ModelIds.read(this.reader.cursor.getValue()));
                    } else if (localName == 23) {
                        ((ResolverHolder) tableState.values).put(1, this.reader.cursor.getValue());
                    } else if (localName == 24) {
                        ((ResolverHolder) tableState.values).put(2, this.reader.cursor.getValue());
                    } else if (localName == 25) {
                        ((ResolverHolder) tableState.values).put(3, this.reader.cursor.getIntValue());
                    } else if (localName == 26) {
                        ((ResolverHolder) tableState.values).put(4, this.reader.cursor.getIntValue());
                    } else if (localName == 27) {
                        ((ResolverHolder) tableState.values).put(5, this.reader.cursor.getValue());
                    } else if (localName == 28) {
                        ((ResolverHolder) tableState.values).put(6, this.reader.cursor.getValue());
                    } else if (localName == 29) {
                        ((ResolverHolder) tableState.values).put(7, this.reader.cursor.getValue());
                    } else if (localName == 30) {
                        ((ResolverHolder) tableState.values).put(8, this.reader.cursor.getValue());
                    } else if (localName == 31) {
                        ((ResolverHolder) tableState.values).put(9, this.reader.cursor.getValue());
                    } else if (localName == 32) {
                        ((ResolverHolder) tableState.values).put(10, this.reader.cursor.getValue());
                    } else if (localName == 33) {
                        ((ResolverHolder) tableState.values).put(11, this.reader.cursor.getBooleanValue());
                    } else if (localName == 34) {
                        ((ResolverHolder) tableState.values).put(12, this.reader.cursor.getValue());
                    } else if (localName == 35) {
                        ((ResolverHolder) tableState.values).put(13, this.reader.cursor.getBooleanValue());
                    } else if (localName == 36) {
                        ((ResolverHolder) tableState.values).put(14, this.reader.cursor.getIntValue());
                    } else if (localName == 37) {
                        ((ResolverHolder) tableState.values).put(15, this.reader.cursor.getBooleanValue());
                    } else if (localName == 38) {
                        ((ResolverHolder) tableState.values).put(16, this.reader.cursor.getBooleanValue());
                    } else if (localName == 39) {
                        ((ResolverHolder) tableState.values).put(17, this.reader.cursor.getIntValue());
                    } else if (localName == 40) {
                        ((ResolverHolder) tableState.values).put(18, this.reader.cursor.getIntValue());
                    } else if (localName == 41) {
                        ((ResolverHolder) tableState.values).put(19, parseScaledValue(this.reader.cursor.getValue()));
                    } else if (localName == 42) {
                        ((ResolverHolder) tableState.values).put(20, parseScaledValue(this.reader.cursor.getValue()));
                    } else if (localName == 43) {
                        ((ResolverHolder) tableState.values).put(21, this.reader.cursor.getBooleanValue());
                    } else if (localName == 44) {
                        ((ResolverHolder) tableState.values).put(22, parseScaledValue(this.reader.cursor.getValue()));
                    } else if (localName == 45) {
                        ((ResolverHolder) tableState.values).put(23, parseScaledValue(this.reader.cursor.getValue()));
                    } else if (localName == 46) {
                        ((ResolverHolder) tableState.values).put(24, parseScaledValue(this.reader.cursor.getValue()));
                    } else if (localName == 47) {
                        ((ResolverHolder) tableState.values).put(25, parseScaledValue(this.reader.cursor.getValue()));
                    } else if (localName == 48) {
                        ((ResolverHolder) tableState.values).put(26, parseScaledValue(this.reader.cursor.getValue()));
                    } else if (localName == 49) {
                        ((ResolverHolder) tableState.values).put(27, parseScaledValue(this.reader.cursor.getValue()));
                    } else {
                        ChartReaderBase.skipElement(this.reader.cursor);
                    }
                }
                // Child elements are walked only after all prSet attributes: presLayoutVars is
                // kept as text, and style is read with the reader's units.
                while (this.reader.cursor.nextChild("prSet", 0)) {
                    localName = tagNames.indexOf(this.reader.cursor.getLocalName());
                    if (localName == 50) {
                        tableState.layoutVars = FileReader.readText(this.reader.cursor);
                    } else if (localName == 51) {
                        tableState.style = StyleReader.readStyle(this.reader.cursor, this.reader.units);
                    } else {
                        XmlReader reader1 = this.reader.cursor;
                        ChartReaderBase.skipElement(reader1);
                        reader1.skipToEnd();
                    }
                }
                // The property set is attached once its attributes and children are in, and a
                // second prSet replaces the first.
                point.propertySet = tableState;
            } else {
                XmlReader reader1 = this.reader.cursor;
                ChartReaderBase.skipElement(reader1);
                reader1.skipToEnd();
            }
        }
    }

    /**
     * Keeps the reader whose cursor and units every read method uses.
     */
    public DataModelParser(DocumentReader reader) {
        this.reader = reader;
    }

    // Measure scaled by 100000 and rounded to an int
    public final int parseScaledValue(String value) {
        // Measure.parse reads the value in the reader's units; if it yields 0.5, scaling gives
        // 50000.0 and the rounded result is 50000.
        double num = Measure.parse(value, reader.units);
        num *= 100000;
        return FloatUtil.roundToInt(num);
    }
}
