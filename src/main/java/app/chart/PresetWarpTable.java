/*
 * Builds a lookup from a bundled definitions resource, keyed by the text inside each line's first
 * tag and holding the whole line.
 */
package app.chart;

import app.core.Lazy;
import app.core.ResourceLoader;
import app.core.Stream;
import app.render.StreamReader;
import app.core.Strings;
import app.core.WarpDefinition;
import app.core.WarpDefinitions;
import app.util.Maps;
import java.util.HashMap;

public final class PresetWarpTable implements ResourceTable
{
	public static volatile HashMap<String, String> presetCache;
	public static Object lock = new Object();

	public static HashMap<String, String> loadPresetWarps()
	{
		// Unused; the read only touches WarpDefinitions.
		Lazy<WarpDefinition> definitions = WarpDefinitions.definitions;
		Stream stream = ResourceLoader.open("Aspose.Words.Resources.PresetTextWarpDefinitions.xml", LoadOptions.class);
		StreamReader sr = new StreamReader(stream);
		try
		{
			HashMap<String, String> presetDictionary = new HashMap<>(190);

			// Skip the two header lines.
			sr.readLine();
			sr.readLine();

			String line;
			// Reading ends at end of stream or at the line that opens with the closing root tag.
			while (((line = sr.readLine()) != null) && !Strings.startsWith(line, "</presetTextWarpDefinitions>", 5))
			{
				int firstAnglePos = Strings.indexOf(line, "<", 5);
				int secondAnglePos = Strings.indexOf(line, ">", 5);
				// The key runs from just after the first '<' to the first '>', so a line <foo
				// a="1"> gives the key foo a="1", attributes included.
				Maps.put(presetDictionary, line.substring(firstAnglePos + 1, secondAnglePos), line);
			}

			return presetDictionary;
		}
		finally
		{
			// Closing in finally releases the reader even when reading throws.
			sr.close();
		}
	}
}
