/*
 * Reads a Reference element of an XML signature and decodes its URI. The constructor walks the
 * element's children once, storing the digest value and method and building a Transform for each
 * Transform child, which begin then initialises from the reader. getPath later turns the stored
 * URI into a path by resolving numeric and named character references and cutting off any query.
 */
package app.chart;

import app.render.CharEntityMap;
import app.render.NameTable;
import app.render.NumberParser;
import app.render.StringHelper;
import app.render.XmlReader;
import app.util.CollectionUtils;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Reference element of an XML digital signature.
 */
public final class XmlReference {

    /**
     * Indices 0, 1 and 2 of this table select the cases of the constructor's switch.
     */
    public static final NameTable ALGORITHM_TABLE = new NameTable("DigestValue", "DigestMethod", "Transforms");

    /**
     * URI of the referenced data
     */
    public String uri;

    /**
     * Digest algorithm
     */
    public String digestMethod;
    public boolean enabled;
    /**
     * Transforms applied to the referenced data
     */
    public TypedList transforms = new TypedList(7);

    public String digestValue;

    public XmlReference(XmlReader reader) {
        this.uri = reader.getAttribute("URI", null);
        // Children other than the three named ones are skipped, so unknown elements do not stop
        // parsing.
        while (reader.nextChild("Reference", 0)) {
            switch (ALGORITHM_TABLE.indexOf(reader.getLocalName())) {
                case 0: this.digestValue = reader.readText(); break;
                case 1: this.digestMethod = reader.getAttribute("Algorithm", ""); break;
                case 2:
                    TypedList transformList = this.transforms;
                    Objects.requireNonNull(transformList);
                    while (reader.nextChild("Transforms", 0)) {
                        // Any child of Transforms that is not a Transform aborts the whole read.
                        if (!"Transform".equals(reader.getLocalName())) {
                            throw new IllegalStateException("");
                        }
                        String algorithm = reader.getAttribute("Algorithm", null);
                        Transform transform;
                        // Index 0 of the canonicalize table yields a TextConverter and index 1 an
                        // XmlTransform; any other algorithm throws with its name in the message.
                        switch (Transform.canonicalize.indexOf(algorithm)) {
                            case 0: transform = new TextConverter(); break;
                            case 1: transform = new XmlTransform(); break;
                            default:
                                throw new IllegalStateException(StringHelper.format("Unknown transform algorithm '{0}'", algorithm));
                        }
                        transform.begin(reader);
                        CollectionUtils.add((ArrayList) transformList.items, transform);
                    }
                    break;
                default: reader.skip();
            }
        }
    }

    /**
     * Decodes character entities in the URI and returns the part before '?'.
     */
    public final String getPath() {
        String uri = this.uri;
        if (uri == null) {
            uri = null;
        } else if (uri.length() != 0) {
            StringBuilder sb = new StringBuilder(uri.length());
            StringBuilder entityBuilder = new StringBuilder(10);
            boolean inEntity = false;
            // Two-state scan: outside a reference, characters are copied as they are. After '&',
            // characters collect in entityBuilder until ';'.
            for (int i = 0; i < uri.length(); ++i) {
                char ch = uri.charAt(i);
                if (!inEntity) {
                    if (ch == '&')
                        inEntity = true;
                    else
                        sb.append(uri.charAt(i));
                    continue;
                }
                if (ch != '&') {
                    if (ch != ';') {
                        entityBuilder.append(uri.charAt(i));
                        // The cap bounds the name at 10 characters: '&abcdefghij' reaches the
                        // limit and is written back unchanged, with scanning resumed outside a
                        // reference.
                        if (entityBuilder.length() >= 10) {
                            // too long for an entity: emit it as plain text
                            sb.append('&');
                            sb.append(entityBuilder);
                            entityBuilder.setLength(0);
                            inEntity = false;
                        }
                        continue;
                    }
                    // An empty reference, '&;', is kept as written.
                    if (entityBuilder.length() == 0)
                        sb.append("&;");
                    else {
                        if (entityBuilder.charAt(0) == '#') {
                            try {
                                // '#65' parses 65 and appends 'A'; '#x41' parses hex 41, also 'A'.
                                // A bare '#' fails at charAt(1), and the catch writes '&#;' back.
                                sb.append((char) (entityBuilder.charAt(1) != 'x' && entityBuilder.charAt(1) != 'X' ?
                                        NumberParser.parseInt(entityBuilder.substring(1))
                                        : NumberParser.parseHex(entityBuilder.substring(2))));
                            } catch (Exception e) {
                                sb.append('&');
                                sb.append(entityBuilder);
                                sb.append(';');
                            }
                        } else {
                            // named entity lookup
                            CharEntityMap entities = HtmlEntities.table;
                            String key = entityBuilder.toString();
                            int typeID = -1;
                            // Looks up the name directly in the entity map's arrays: the bucket
                            // picked by hash modulo bucket count starts a chain followed through
                            // next until a negative slot, and a slot matches on both stored hash
                            // and key.
                            if (entities.buckets != null) {
                                int hash = key.hashCode() & 0x7fffffff;
                                int[] buckets = entities.buckets;
                                for (int slot = buckets[hash % buckets.length]; slot >= 0; slot = entities.next[slot]) {
                                    if (entities.hashes[slot] == hash && StringHelper.areEqual(entities.keys.get(slot), key, 5)) {
                                        typeID = slot;
                                        break;
                                    }
                                }
                            }
                            char eval = (typeID >= 0) ?
                                    entities.values[typeID] : '\uffff';
                            if (eval == '\uffff') {
                                sb.append('&');
                                sb.append(entityBuilder);
                                sb.append(';');
                            } else {
                                sb.append(eval);
                            }
                        }
                    }
                    // Each finished reference clears the buffer and returns to copying.
                    entityBuilder.setLength(0);
                    inEntity = false;
                    continue;
                }
                // A second '&' flushes the pending text as literal. Collecting then restarts,
                // because inEntity stays true.
                sb.append('&');
                sb.append(entityBuilder);
                entityBuilder.setLength(0);
            }
            // A reference still open at the end is emitted as text, so 'a&amp' stays 'a&amp'.
            if (inEntity) {
                sb.append('&');
                sb.append(entityBuilder);
            }
            uri = sb.toString();
        }
        // Only the text before the first '?' is returned, so 'doc.xml?x=1' gives 'doc.xml'.
        return StringHelper.split(uri, '?')[0];
    }
}
