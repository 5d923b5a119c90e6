/*
 * Holds chart data-label options in an integer-keyed property map. The map's owner points at a
 * shared base instance, and an optional parent map is taken from a per-series options list.
 * createDefaults seeds keys 1 to 20. The static block derives an alternate base with keys 7 to 12
 * set true, and the constructor picks between the two bases from the document settings.
 * shouldRebuild decides whether the local settings diverge from what the base would produce. That
 * includes checking a custom label formula against the label sequence the enabled fields would
 * generate.
 */
package app.chart;

import java.util.ArrayList;
import app.render.Comparer;
import app.render.DictionaryUtil;
import app.render.FloatUtil;
import app.render.IntList;
import app.render.OrderedDictionary;
import app.render.ReferenceUtil;
import app.render.StringUtil;

public final class ChartOptions implements Cloneable
{
	/**
	 * The keys compared between the parent map and the base's parent in shouldRebuild.
	 */
	public static int[] dataLabelIds = {20};
	/**
	 * Built before the static block runs, so the block can create a second defaults instance and
	 * modify it without touching this one.
	 */
	public static ChartOptions defaultOptions = createDefaults();
	public static ChartOptions alternateOptions;
	public PropertyBag properties;

	static
	{
		ChartOptions options = createDefaults();
		options.setProperty(7, true);
		options.setProperty(8, true);
		options.setProperty(9, true);
		options.setProperty(10, true);
		options.setProperty(11, true);
		options.setProperty(12, true);
		alternateOptions = options;
	}

	/**
	 * Appends one label to the container. Every label after the first is preceded by a separator
	 * carrying the given text. The label's index is derived from the item count after it has been
	 * added.
	 */
	public static void appendLabelNode(ContainerNode container, String key, String type, String text)
	{
		if (container.items.size() > 0)
		{
			SeparatorNode oseparator = new SeparatorNode();
			oseparator.setParent(container);
			container.items.add(oseparator);
			oseparator.separator = text;
		}

		LabelNode olabel = new LabelNode();
		olabel.setParent(container);
		container.items.add(olabel);
		olabel.key = key;
		olabel.type = type;
		olabel.index = ReferenceUtil.fromCount(container.items.size());
	}

	/**
	 * Checks the shape appendLabelNode produces. At index 0 a label is expected directly. At a
	 * later index there must first be a separator with no content and the given text, followed by
	 * the label at the next position. The key argument is compared with the label's type, the type
	 * argument with its text, and the label itself must have no content.
	 */
	public static boolean matchesLabelNodes(ArrayList<Node> nodes, int index, String key, String type, String text)
	{
		if (nodes.size() <= index)
			return false;

		if (index > 0)
		{
			Node node = nodes.get(index);
			SeparatorNode separator = (node instanceof SeparatorNode) ? (SeparatorNode)node : null;
			if (!(separator != null && !ChartOptions.hasContent(separator) && Comparer.equals(separator.getText(), text)))
				return false;

			index += 1;
			if (nodes.size() <= index)
				return false;
		}

		Node node2 = nodes.get(index);
		LabelNode label = (node2 instanceof LabelNode) ? (LabelNode)node2 : null;
		return label != null && Comparer.equals(label.getType(), key) && Comparer.equals(label.getText(), type) && !ChartOptions.hasContent(label);
	}

	public static boolean hasContent(Node node)
	{
		SeriesInfo entry = node.getInfo();
		// A node counts as having content if any of these holds: a non-empty cache, a non-empty
		// value list, a properties match on keys 2 and 10, or a value not nearly zero.
		return (entry.cache != null && entry.cache.getCount() > 0) || (entry.getValues() != null && entry.getValues().size() > 0) || ((PropertyMap)entry.properties).matches(new int[] {2, 10}, null) || !FloatUtil.nearlyEquals(entry.getValue(), 0.0);
	}

	public static ChartOptions createDefaults()
	{
		ChartOptions defaults = new ChartOptions();
		defaults.setProperty(1, false);
		defaults.setProperty(2, 0);
		defaults.setProperty(3, 0);
		defaults.setProperty(4, null);
		defaults.setProperty(5, null);
		defaults.setProperty(6, ",");
		defaults.setProperty(7, false);
		defaults.setProperty(8, false);
		defaults.setProperty(9, false);
		defaults.setProperty(10, false);
		defaults.setProperty(11, false);
		defaults.setProperty(12, false);
		defaults.setProperty(13, false);
		defaults.setProperty(14, false);
		defaults.setProperty(15, null);
		defaults.setProperty(16, null);
		defaults.setProperty(17, null);
		defaults.setProperty(18, null);
		defaults.setProperty(20, false);
		defaults.setProperty(19, null);
		return defaults;
	}

	/**
	 * Returns true as soon as any check finds local settings that differ from the base. It returns
	 * false only when every check passes.
	 */
	public boolean shouldRebuild()
	{
		IntList props = new IntList();
		props.add(3);
		props.add(16);
		props.add(19);

		// Keys 18, 15 and 17 only join the comparison when their local values carry something, so
		// empty local objects do not count as differences.
		ShapeProps lineProps = (ShapeProps)getProperty(18);
		if (lineProps != null && !lineProps.isEmpty())
			props.add(18);

		ShapeProps shapeProps = (ShapeProps)getProperty(15);
		if (shapeProps != null && !shapeProps.isEmpty())
			props.add(15);

		FlagValue flagValue = (FlagValue)getProperty(17);
		if (flagValue != null && flagValue.isSet())
			props.add(17);

		if (((PropertyMap)properties).matches(props.toArray(), null))
			return true;

		FormulaField f = (FormulaField)getProperty(16);
		if (f != null)
		{
			// From this point on, key 14 reads true, so the cell-range label below is always
			// expected first.
			if (!(Boolean)getDefault(14))
				return true;

			// Reads the base owner's own formula for key 16. A differing object there means a
			// rebuild.
			Object original = ((PropertyMap)((PropertyMap)properties).owner.getProperties()).getOwn(16);
			if (original != null && !f.equals(original))
				return true;

			// The custom label text is compatible only if it equals the default label built from the enabled fields.
			boolean compatible = false;

			// Only a formula of type 1 with no text, no extra data, no values and only empty table
			// cells can be compatible.
			if (f.type == 1 && f.text == null && f.extra == null && f.formula.getValues().isEmpty())
			{
				compatible = true;

				FormulaCell[] cells = f.formula.getTable().cells;
				for (int i = 0; i < cells.length; i++)
				{
					FormulaCell cell = cells[i];
					if (cell != null && !cell.isEmpty())
					{
						compatible = false;
						break;
					}
				}

				if (compatible && f.formula.getArgs().size() == 1)
				{
					// The separator text comes from key 6. In the defaults that is a comma.
					String separator = androidx.camera.camera2.internal.a.a(new StringBuilder(), (String)getDefault(6), "");
					// The first label occupies one slot, and each later one takes two: a separator
					// plus a label. For example, with fields 14 and 12 enabled, the cell range
					// sits at 0 and the value label at 2, so exactly 3 items are required.
					int index = 0;
					compatible = false;

					ContainerNode args = (ContainerNode)f.formula.getArgs().get(0);
					if ((Boolean)getDefault(14))
					{
						if (!matchesLabelNodes(args.items, index, "CELLRANGE", "[CELLRANGE]", separator))
							return true;

						index += 1;
					}

					if ((Boolean)getDefault(11))
					{
						if (!matchesLabelNodes(args.items, index, "SERIESNAME", "[SERIES NAME]", separator))
							return true;

						index += (index == 0) ? 1 : 2;
					}

					if ((Boolean)getDefault(8))
					{
						// The x-value position accepts either an x-value label or a category-name
						// label.
						if (!matchesLabelNodes(args.items, index, "XVALUE", "[X VALUE]", separator) && !matchesLabelNodes(args.items, index, "CATEGORYNAME", "[CATEGORY NAME]", separator))
							return true;

						index += (index == 0) ? 1 : 2;
					}

					if ((Boolean)getDefault(12))
					{
						if (!matchesLabelNodes(args.items, index, "VALUE", "[VALUE]", separator))
							return true;

						index += (index == 0) ? 1 : 2;
					}

					if ((Boolean)getDefault(7))
					{
						if (!matchesLabelNodes(args.items, index, "BUBBLESIZE", "[BUBBLESIZE]", separator))
							return true;

						index += (index == 0) ? 1 : 2;
					}

					if ((Boolean)getDefault(10))
					{
						if (!matchesLabelNodes(args.items, index, "PERCENTAGE", "[PERCENTAGE]", separator))
							return true;

						index += (index == 0) ? 1 : 2;
					}

					// Extra trailing items make the formula incompatible, because the count must
					// match exactly.
					if (args.items.size() == index)
						compatible = true;
				}
			}

			if (!compatible)
				return true;
		}

		PropertyBag local = ((PropertyMap)properties).parent;
		PropertyBag inherited = ((PropertyMap)((PropertyMap)properties).owner.getProperties()).parent;

		// A difference between the local parent map and the base's parent on the data-label keys
		// also forces a rebuild.
		if (local != null && ((PropertyMap)local).matches(dataLabelIds, inherited))
			return true;

		OrderedDictionary<OptionsEntry> seriesMap = (OrderedDictionary<OptionsEntry>)getProperty(19);
		if (seriesMap != null)
		{
			for (String key : (Iterable<String>)(Iterable)seriesMap.keys())
			{
				if (!StringUtil.matches(key, "") && !StringUtil.matches(key, ""))
				{
					return true;
				}
			}
		}

		return false;
	}

	public ChartOptions()
	{
		this(null, null);
	}

	public ChartOptions(ChartOptions baseOptions, Document document)
	{
		properties = new PropertyMap();

		if (baseOptions == null)
		{
			RootDocument odoc = (RootDocument)document;
			// The base is chosen from the document: no document, or settings flags whose upper
			// bits are at most 12, use the plain defaults. Anything else uses the alternate set.
			if (odoc == null || (odoc.settings.getFlags() >> 16) <= 12)
				baseOptions = defaultOptions;
			else
				baseOptions = alternateOptions;
		}

		((PropertyMap)properties).owner = new OptionsWrapper(baseOptions);
	}

	/**
	 * Clones the object, gives the copy its own property map, then replaces each mutable property
	 * value with a copy. This way edits to the copy's text, shape, formula, flag or series-list
	 * values do not reach the original.
	 */
	public ChartOptions deepCopy()
	{
		Object clone;
		try
		{
			clone = clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}

		ChartOptions copy = (ChartOptions)clone;
		copy.properties = ((PropertyMap)properties).copy();

		TextProps tProps = (TextProps)getProperty(4);
		if (tProps != null)
			copy.setProperty(4, tProps.copy());

		ShapeStyle tStyle = (ShapeStyle)getProperty(5);
		if (tStyle != null)
			copy.setProperty(5, tStyle.copy());

		ShapeProps sProps = (ShapeProps)getProperty(15);
		if (sProps != null)
			copy.setProperty(15, sProps.copy());

		FormulaField formula = (FormulaField)getProperty(16);
		if (formula != null)
			copy.setProperty(16, formula.copy());

		FlagValue flags = (FlagValue)getProperty(17);
		if (flags != null)
			copy.setProperty(17, flags.copy());

		ShapeProps shapes = (ShapeProps)getProperty(18);
		if (shapes != null)
			copy.setProperty(18, shapes.copy());

		OrderedDictionary<OptionsEntry> seriesMap = (OrderedDictionary<OptionsEntry>)getProperty(19);
		// Going through setProperty for key 19 also re-links the copy's parent to the options of
		// the copied default series entry.
		if (seriesMap != null)
			copy.setProperty(19, DictionaryUtil.copy(seriesMap));

		return copy;
	}

	public boolean hasProperty(int key)
	{
		return ((PropertyMap)properties).isDefined(key);
	}

	/**
	 * Reads through PropertyMap.get, unlike getProperty, which only looks in the local values map.
	 */
	public Object getDefault(int key)
	{
		return ((PropertyMap)properties).get(key);
	}

	/**
	 * Uses isDefined, whereas fillDefaults tests the stored value for null.
	 */
	public void setIfAbsent(int key, Object value)
	{
		if (!((PropertyMap)properties).isDefined(key))
			setProperty(key, value);
	}

	/**
	 * Copies the getDefault result into each listed key whose local value is null.
	 */
	public void fillDefaults(int[] keys)
	{
		for (int key : keys)
		{
			if (getProperty(key) == null)
				setProperty(key, getDefault(key));
		}
	}

	public Object getProperty(int key)
	{
		return ((PropertyMap)properties).values.get(key);
	}

	public void setProperty(int key, Object value)
	{
		((PropertyMap)properties).set(key, value);
		// Storing a series list re-points the parent map at the default entry's options, found
		// under the same key setChildProperty inserts with. Child reads and writes then go to that
		// entry. If no such entry with options exists, the parent is left unchanged.
		if (key == 19)
		{
			@SuppressWarnings("unchecked")
			OrderedDictionary<OptionsEntry> map = (OrderedDictionary<OptionsEntry>)value;
			OptionsEntry odefault = (map == null) ? null : map.get("");
			if (odefault != null && odefault.options != null)
				((PropertyMap)properties).parent = odefault.options.properties;
		}
	}

	public OrderedDictionary<OptionsEntry> getOrCreateSeriesList()
	{
		OrderedDictionary<OptionsEntry> olist = (OrderedDictionary<OptionsEntry>)getProperty(19);
		if (olist == null)
		{
			olist = new OrderedDictionary<OptionsEntry>(0);
			((PropertyMap)properties).set(19, olist);
		}

		return olist;
	}

	/**
	 * Returns null when no parent map is linked.
	 */
	public Object getChildProperty(int key)
	{
		PropertyBag local = properties;
		return (((PropertyMap)properties).parent != null) ? ((PropertyMap)((PropertyMap)local).parent).values.get(key) : null;
	}

	/**
	 * On the first call without a parent, this creates the series list if needed, inserts a
	 * default entry holding fresh options, and links its map as the parent. Every later call
	 * writes into that map.
	 */
	public void setChildProperty(int key, Object value)
	{
		if (((PropertyMap)properties).parent == null)
		{
			OrderedDictionary<OptionsEntry> olist = getOrCreateSeriesList();

			OptionsEntry seriesEntry = new OptionsEntry("", null);
			olist.insert("", seriesEntry, false);

			ChartOptions owrapped = new ChartOptions();
			seriesEntry.options = owrapped;
			((PropertyMap)properties).parent = owrapped.properties;
		}

		((PropertyMap)((PropertyMap)properties).parent).set(key, value);
	}

	/**
	 * Exposes an options instance as a property holder. Copying it deep-copies the wrapped
	 * options, so a copied holder never shares option values with the original.
	 */
	public static final class OptionsWrapper implements PropertyHolder, Cloneable
	{
		public ChartOptions owner;

		public OptionsWrapper(ChartOptions options)
		{
			owner = options;
		}

		@Override
		public PropertyBag getProperties()
		{
			ChartOptions ownerOptions = owner;
			return (ownerOptions != null) ? ownerOptions.properties : null;
		}

		@Override
		public PropertyHolder copy()
		{
			Object clone;
			try
			{
				clone = clone();
			}
			catch (CloneNotSupportedException e)
			{
				throw new IllegalStateException(e);
			}

			OptionsWrapper copy = (OptionsWrapper)clone;
			if (owner != null)
				copy.owner = owner.deepCopy();

			return copy;
		}
	}
}
