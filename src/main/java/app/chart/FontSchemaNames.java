/*
 * Holds a fixed table of nineteen font attribute names, from defaultFonts and font through the usb
 * and csb values.
 */
package app.chart;

import app.render.NameTable;

public final class FontSchemaNames
{
	public static final NameTable FONT_ATTRIBUTE_NAMES = new NameTable
	(
			"defaultFonts", "font", "ascii", "fareast", "h-ansi", "cs", "altName",
			"panose-1", "charset", "family", "notTrueType", "pitch", "sig", "usb-0", "usb-1",
			"usb-2", "usb-3", "csb-0", "csb-1"
	);
}
