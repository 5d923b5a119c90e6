/*
 * Reads XML elements while checking that each prefix is bound to the URI a fixed prefix table
 * gives it. Element ids come from ElementIds.ELEMENTS by local name.
 */
package app.chart;

import app.render.CharUtil;
import app.render.DecodeParams;
import app.render.StringFormat;
import java.util.HashMap;
import util.BitOps;

public final class WordNamespaces extends XmlReader
{
	// Prefixes of the WordprocessingML 2003 format and their namespace URIs.
	public static HashMap<String, String> namespaceUris;
	static
	{
		namespaceUris = new HashMap<String, String>();
		BitOps.put(namespaceUris, "aml", "http://schemas.microsoft.com/aml/2001/core");
		BitOps.put(namespaceUris, "wx", "http://schemas.microsoft.com/office/word/2003/auxHint");
		BitOps.put(namespaceUris, "dt", "uuid:C2F41010-65B3-11d1-A29F-00AA00C14882");
		BitOps.put(namespaceUris, "sl", "http://schemas.microsoft.com/schemaLibrary/2003/core");
		BitOps.put(namespaceUris, "w", "http://schemas.microsoft.com/office/word/2003/wordml");
		BitOps.put(namespaceUris, "wsp", "http://schemas.microsoft.com/office/word/2003/wordml/sp2");
		BitOps.put(namespaceUris, "o", "urn:schemas-microsoft-com:office:office");
		BitOps.put(namespaceUris, "v", "urn:schemas-microsoft-com:vml");
		BitOps.put(namespaceUris, "w10", "urn:schemas-microsoft-com:office:word");
	}

	@Override
	public final int getElementId()
	{
		String name = getLocalName();
		// The lookup uses only the local name, so the prefix does not affect the id.
		return ElementIds.ELEMENTS.lookup(name, 0);
	}

	public WordNamespaces(DecodeParams params, WarningSink sink)
	{
		super(params, sink, 13);
	}

	@Override
	public final boolean isKnownNamespace()
	{
		String value = CharUtil.getOrNull(namespaceUris, getPrefix());
		// An unknown prefix gives null and fails; a known prefix passes only with its own URI, so
		// w bound to any other URI fails.
		return value != null && StringFormat.areEqual(value, getNamespaceUri());
	}
}
