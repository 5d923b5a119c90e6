/*
 * Declares string access to a display name, a value and an id.
 */
package app.chart;

public interface NamedSchemaPart
{
	String getDisplayName();
	String getValue();
	String getId();
}
