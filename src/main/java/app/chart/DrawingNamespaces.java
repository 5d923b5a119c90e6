/*
 * Maps DrawingML part types to namespace URIs in two tables filled once at class load, and builds
 * prefixed names. getNamespaceUri checks the type against the nine keys both tables hold, then
 * reads one table chosen by the conformance flag. qualifyName adds a prefix only for w14.
 */
package app.chart;

import app.render.IntMap;
import app.render.StringFormat;

public final class DrawingNamespaces
{
	/**
	 * Holds the schemas.openxmlformats.org URIs plus the URIs both tables share; getNamespaceUri
	 * reads it when conformance is false.
	 */
	public static IntMap<String> strictUris;
	public static IntMap<String> transitionalUris;
	static
	{
		strictUris = new IntMap<String>(0);
		strictUris.put(6, "http://schemas.openxmlformats.org/drawingml/2006/chart", false);
		strictUris.put(13, "http://schemas.microsoft.com/office/drawing/2014/chartex", false);
		strictUris.put(7, "http://schemas.openxmlformats.org/drawingml/2006/diagram", false);
		strictUris.put(5, "http://schemas.openxmlformats.org/drawingml/2006/lockedCanvas", false);
		strictUris.put(2, "http://schemas.openxmlformats.org/drawingml/2006/picture", false);
		strictUris.put(10, "http://schemas.microsoft.com/office/word/2010/wordprocessingCanvas", false);
		strictUris.put(9, "http://schemas.microsoft.com/office/word/2010/wordprocessingGroup", false);
		strictUris.put(8, "http://schemas.microsoft.com/office/word/2010/wordprocessingShape", false);
		strictUris.put(11, "http://schemas.microsoft.com/office/word/2010/wordprocessingInk", false);

		// Holds the purl.oclc.org URIs for types 2, 5, 6 and 7; types 8 to 11 and 13 map to the
		// same URIs as in the other table.
		transitionalUris = new IntMap<String>(0);
		transitionalUris.put(6, "http://purl.oclc.org/ooxml/drawingml/chart", false);
		transitionalUris.put(13, "http://schemas.microsoft.com/office/drawing/2014/chartex", false);
		transitionalUris.put(7, "http://purl.oclc.org/ooxml/drawingml/diagram", false);
		transitionalUris.put(5, "http://purl.oclc.org/ooxml/drawingml/lockedCanvas", false);
		transitionalUris.put(2, "http://purl.oclc.org/ooxml/drawingml/picture", false);
		transitionalUris.put(10, "http://schemas.microsoft.com/office/word/2010/wordprocessingCanvas", false);
		transitionalUris.put(9, "http://schemas.microsoft.com/office/word/2010/wordprocessingGroup", false);
		transitionalUris.put(8, "http://schemas.microsoft.com/office/word/2010/wordprocessingShape", false);
		transitionalUris.put(11, "http://schemas.microsoft.com/office/word/2010/wordprocessingInk", false);
	}

	public static String qualifyName(String ns, String localName)
	{
		// Only the prefix w14 is kept: ("w14", "x") gives "w14:x", while any other prefix, null
		// included, gives just "x".
		if (!"w14".equals(ns))
			return localName;
		else
			return StringFormat.format("{0}:{1}", ns, localName);
	}

	public static String getNamespaceUri(int type, boolean conformance)
	{
		switch (type)
		{
			case 2:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 13:
				break;
			default:
				throw new IllegalArgumentException("Unexpected DrawingML type.");
		}
		// Reached only for the nine listed types, which both tables contain, so the lookup finds a
		// URI; conformance true selects transitionalUris.
		return conformance ? transitionalUris.get(type) : strictUris.get(type);
	}
}
