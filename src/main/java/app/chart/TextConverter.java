/*
 * Converts an XML input stream into re-serialized markup, walking it with XmlReader and writing
 * each node through an SvgElement into an OutputBuffer. createTransform reads the children of the
 * root and hands each one to convertNode, which recurses into element children and passes down the
 * namespace declarations already in scope. The mode field carries the type of the last node
 * written between calls, and it decides whether a newline goes before the next node. Because mode
 * persists on the instance, one converter run is order-dependent across nodes.
 */
package app.chart;

import app.render.DecodeParams;
import app.render.OutputBuffer;
import app.render.SvgElement;
import app.render.StringFormat;
import app.render.StringUtil;
import app.render.WriterSettings;
import app.render.XmlReader;
import java.util.ArrayList;
import java.util.Collections;
import util.CollectionUtils;

public final class TextConverter extends Transform
{
    /**
     * When non-null, an xmlns declaration with this value is added to each top-level element
     * unless the element already carries an equal declaration.
     */
    public String namespace;
    /**
     * Holds the node type of the last node that convertNode reported as written; the start value
     * of 7 means the first case-3 node gets no leading newline.
     */
    public int mode = 7;

    /**
     * Escapes only <, > and &, and leaves quotes as they are, so the result fits text content
     * rather than attribute values. Example: "a<b\r\n" becomes "a&lt;b\n". A null text throws.
     */
    public static String escape(String text)
    {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); ++i)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '\r':
                    // a CR directly followed by LF is dropped
                    if (i + 1 == text.length() || text.charAt(i + 1) != '\n')
                    {
                        builder.append(c);
                    }
                    continue;

                case '<':
                    builder.append("&lt;");
                    continue;
                case '>':
                    builder.append("&gt;");
                    continue;

                case '&':
                    builder.append("&amp;");
                    continue;
            }
            // Characters without a case land here; every case above ends in continue so that it
            // skips this plain append.
            builder.append(c);
        }
        return builder.toString();
    }

    /**
     * Attributes come out in list order, so callers sort the list before passing it in.
     */
    public static void writeAttributes(ArrayList<Attribute> list, SvgElement writer)
    {
        for (int i = 0; i < list.size(); ++i)
        {
            Attribute attr = list.get(i);
            writer.writeAttribute(attr.name, attr.value);
        }
    }

    @Override
    public final OutputBuffer createTransform(DecodeParams input)
    {
        OutputBuffer output = new OutputBuffer(0);
        // Empty input returns an empty buffer without creating a reader or writer.
        if (input.length() == 0L)
        {
            return output;
        }
        SvgElement writer = new SvgElement(output, new WriterSettings(false), false);
        XmlReader reader = new XmlReader(input, false, false);
        String text = reader.getLocalName();
        // Each root child gets a null ancestor list, so each one is handled as a top-level element
        // for namespace purposes.
        while (reader.readChild(text, 31))
        {
            convertNode(reader, writer, null);
        }
        writer.close();
        return output;
    }

    /**
     * No canonicalization is done for this transform.
     */
    @Override
    public final void canonicalize(XmlReader reader)
    {
    }

    // Returns whether the node counts as written; only then it becomes the last node type.
    public final boolean convertNode(XmlReader reader, SvgElement writer, ArrayList<Attribute> list)
    {
        // The switch dispatches on the numeric node type; any type without a case writes nothing
        // but still counts as handled, so it becomes the new mode.
        int nodeType = reader.current.getNodeType();
        boolean handled = true;
        switch (nodeType)
        {
            case 1:
                // A newline separates the element from a preceding case-3 node.
                if (mode == 3)
                {
                    writer.writeRaw("\n", false);
                }
                writer.startElement(reader.getQualifiedName());
                String s = reader.getLocalName();
                ArrayList<Attribute> listRequired = new ArrayList<Attribute>();
                ArrayList<Attribute> listOptional = new ArrayList<Attribute>();
                // Only the last empty-valued declaration is kept, and it is set aside rather than
                // written right away.
                Attribute emptyDeclaration = null;
                while (reader.moveToNextAttribute(false))
                {
                    Attribute attr = new Attribute(reader);
                    if (attr.isNamespace())
                    {
                        if (!StringFormat.isNullOrEmpty(attr.value))
                        {
                            listRequired.add(attr);
                        } else
                        {
                            emptyDeclaration = attr;
                        }
                        continue;
                    } 
                    listOptional.add(attr);
                }

                // The configured namespace is considered only on top-level elements, where no
                // ancestor list exists.
                if (namespace != null && list == null)
                {
                    Attribute ns = new Attribute("xmlns", namespace);
                    boolean found = false;
                    for (Attribute existing : listRequired)
                    {
                        if (ns.compareTo(existing) == 0)
                        {
                            found = true;
                            break;
                        }
                    }
                    if (!found)
                    {
                        listRequired.add(ns);
                    }
                }
                if (list != null)
                {
                    // declarations already made by an ancestor are not repeated
                    for (Attribute attrCompare : list)
                    {
                        for (int i = listRequired.size() - 1; i >= 0; --i)
                        {
                            // Example: the parent declares xmlns:a="u" and the child repeats it,
                            // so the child's copy is removed and the child writes no declaration.
                            if (listRequired.get(i).compareTo(attrCompare) == 0)
                            {
                                listRequired.remove(i);
                            }
                        }
                        // Once no declarations are left, there is nothing to compare against the
                        // remaining ancestors.
                        if (listRequired.size() == 0)
                        {
                            break;
                        }
                    }
                }
                // An empty declaration is written only when the element has no other declarations
                // left to write.
                if (emptyDeclaration != null && listRequired.size() == 0)
                {
                    listRequired.add(emptyDeclaration);
                }
                // Declarations are written before ordinary attributes, and each group is sorted
                // with the same comparator.
                AttributeOrder comparator = new AttributeOrder(0);
                Collections.sort(listRequired, comparator);
                writeAttributes(listRequired, writer);
                Collections.sort(listOptional, comparator);
                writeAttributes(listOptional, writer);
                if (list != null)
                {
                    // The ancestors' declarations are appended so that children compare against
                    // everything in scope; a top-level element passes down only its own
                    // declarations.
                    CollectionUtils.addAll(listRequired, list);
                }
                while (reader.readChild(s, 31))
                {
                    convertNode(reader, writer, listRequired);
                }
                writer.endElement(true);
                break;
            case 12:
                // Text is escaped and written raw; if the escaped text is empty, the node does not
                // count as written and mode keeps its previous value.
                String text = escape(reader.getValue());
                if (text.length() > 0)
                {
                    if (mode == 3)
                    {
                        writer.writeRaw("\n", false);
                    }
                    writer.writeRaw(text, false);
                    break;
                }
                handled = false;
                break;
            case 9:
                String name = reader.getValue();
                // A non-null value is written verbatim; otherwise the node's children are
                // converted in its place, using the same ancestor list.
                if (name != null)
                {
                    writer.writeRaw(name, false);
                    break;
                } 
                name = reader.getLocalName();
                while (reader.readChild(name, 31))
                {
                    if (convertNode(reader, writer, list))
                    {
                        // When a child was written, this node reports itself as not handled, so
                        // mode keeps the child's type rather than being overwritten with 9.
                        handled = false;
                    }
                }
                break;
            case 3:
                // A newline comes first unless the previous mode is 7, which is the value at the
                // start of a run.
                if (mode != 7)
                {
                    writer.writeRaw("\n", false);
                }
                String data = escape(reader.getValue());
                if (StringUtil.isNotEmpty(data))
                {
                    writer.writeProcessingInstruction(reader.getLocalName(), data);
                    break;
                } 
                // With no data, the node is written as a bare <?name?> form through the raw path.
                writer.writeRaw(StringFormat.format("<?{0}?>", reader.getLocalName()), false);
                break;
            case 6:
            case 24:
                // A zero-length value writes nothing and leaves mode unchanged.
                if (reader.current.getValueLength() != 0)
                {
                    if (mode == 3)
                    {
                        writer.writeRaw("\n", false);
                    }
                    handled = writeText(writer, reader.getValue());
                } else
                {
                    handled = false;
                }
                break;
            case 4:
                handled = writeText(writer, reader.getValue());
                break;
        }
        if (handled)
        {
            mode = nodeType;
        }
        return handled;
    }

    /**
     * CRLF pairs become LF before the writer encodes the text; the result is true only when the
     * encoded text is non-empty.
     */
    public static boolean writeText(SvgElement writer, String text)
    {
        text = writer.encodeText(text.replace("\r\n", "\n"));
        writer.writeString(text);
        return text.length() > 0;
    }
}
