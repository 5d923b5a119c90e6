/*
 * Named integer span. Only the name is checked, rejecting null. Start and end are stored as given.
 */
package app.chart;

import java.util.Objects;

public final class NamedRange
{
	public String name;
	public int start;
	public int end;

	public NamedRange(String name, int start, int end)
	{
		Objects.requireNonNull(name, "name");

		this.name = name;
		this.start = start;
		this.end = end;
	}
}
