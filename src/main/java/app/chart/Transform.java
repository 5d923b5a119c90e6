/*
 * Abstract base: subclasses build a TransformResult from decode parameters and canonicalize a data
 * stream.
 */
package app.chart;

import app.render.DataStream;
import app.render.DecodeParams;
import app.render.TransformResult;
import app.render.UriSet;

abstract public class Transform
{
    /**
     * Shared set holding two transform identifiers, canonical XML and the relationship transform.
     */
    static public final UriSet C14N_TRANSFORM =
            new UriSet("http://www.w3.org/TR/2001/REC-xml-c14n-20010315",
                    "http://schemas.openxmlformats.org/package/2006/RelationshipTransform");

    abstract public TransformResult   createTransform(DecodeParams element);
    abstract public void     canonicalize(DataStream stream);
}
