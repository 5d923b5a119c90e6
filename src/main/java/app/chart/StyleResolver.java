/*
 * Declares access to a style context and current style, and style resolution.
 */
package app.chart;

public interface StyleResolver
{
	StyleContext getContext();
	Style getStyle();
	Style resolveStyle(Style style);
}
