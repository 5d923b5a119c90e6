/*
 * Holds a container's table properties, run properties and item list, and makes deep copies of it.
 * Items join through addItem, which points each item back at its container first. The property
 * getters create empty properties on first use, so they never return null.
 */
package app.chart;

import java.util.ArrayList;
import util.ListUtil;

public final class ContainerNode implements Cloneable
{
	public ChildCollection children;
	public TableProperties tableProperties;
	public RunProperties runProperties;

	public ArrayList<ContainerItem> items = new ArrayList<ContainerItem>();

	public final ContainerNode copy()
	{
		ContainerNode copy = null;
		try
		{
			copy = (ContainerNode)clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}

		// Object.clone copies fields by reference, so each owned part is replaced by its own copy;
		// children is left shared with the original.
		if (tableProperties != null)
			copy.tableProperties = tableProperties.copy();
		if (runProperties != null)
			copy.runProperties = runProperties.copy();
		if (items != null)
		{
			copy.items = new ArrayList<ContainerItem>(items.size());
			for (ContainerItem item : items)
			{
				ContainerItem itemCopy = item.copy();
				copy.addItem(itemCopy);
			}
		}

		return copy;
	}

	public ContainerNode()
	{
	}

	public ContainerNode(RunProperties runProperties)
	{
		tableProperties = null;
		this.runProperties = runProperties;
	}

	public final void addItem(ContainerItem item)
	{
		item.setContainer(this);
		ListUtil.add(items, item);
	}

	public final RunProperties getRunProperties()
	{
		if (runProperties == null)
			runProperties = new RunProperties();

		return runProperties;
	}

	public final TableProperties getTableProperties()
	{
		if (tableProperties == null)
			tableProperties = new TableProperties();

		return tableProperties;
	}
}
