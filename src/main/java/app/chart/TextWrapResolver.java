/*
 * Classifies how a layout group wraps text by scanning its children, and holds the context,
 * resolver and shape data used during wrapping. classifyWrap returns 0 as soon as a visible
 * non-wrapped shape or a floating run blocks wrapping. Otherwise it returns 1 when some wrapped
 * shape has a visible fill, and 2 when none has. Fields are skipped by jumping ahead to their
 * target or token nodes, so their inner children are not inspected one by one.
 */
package app.chart;

public final class TextWrapResolver
{
	public static int[] emptyIds;
	public static int[] emptyIdList;
	public WrapContext context;
	public LayoutResolver resolver;
	public ShapeData shape;
	public FrameData frame;
	public StyleData style;
	public boolean hasWrapFlag;
	public int wrapCount;
	public int wrapIndex;

	static
	{
		emptyIds = new int[] {};
		emptyIdList = new int[] {};
	}

	public TextWrapResolver(WrapContext context, LayoutResolver resolver)
	{
		this.context = context;
		this.resolver = resolver;
	}

	public static int classifyWrap(LayoutNode node)
	{
		// Only kind 8 nodes are examined. Every other kind gets 0.
		if (node.getKind() != 8)
			return 0;

		boolean restricted = node.getDocument().settings.layout.isWrapRestricted();
		boolean hasFill = false;

		ShapeContainer container = (GroupShape)node;
		for (LayoutNode current = container.getFirstChild(); current != null; current = current.getNext())
		{
			if (current.getKind() == 18)
			{
				Shape shape = (ShapeNode)current;
				boolean visible = !shape.getFill().isNone();
				// Shapes with a non-zero wrap type never stop the scan. They only record whether
				// any of them is visibly filled.
				if (shape.getWrapType() != 0)
				{
					hasFill |= visible;
					continue;
				}

				if (visible)
					return 0;
			}
			else
			{
				boolean tokenized = current.getKind() == 22 || current.getKind() == 23 || current.getKind() == 24;
				if (tokenized)
				{
					FieldResult field = FieldResult.parse((ElementNode)current);
					// For a text-box field, the scan jumps to the field's target when that target
					// is a direct child of this group. Otherwise it jumps to the group's last
					// child.
					if (NodeUtil.isTextBox(field.getCode()))
					{
						if (((FieldTarget)field.target).getParent() == container)
						{
							current = (FieldTarget)field.target;
							continue;
						}

						current = container.getLastChild();
						continue;
					}
					else if (restricted)
					{
						if (isFloatingShape(current))
							return 0;
					}
					else if (current.getKind() != 24 && (current.getKind() != 22 || isFloatingShape(current)))
					{
						LayoutNode token = (Token)field.token;
						if (token != null)
						{
							if (token.getParent() != container)
								break;

							current = (Token)field.token;
						}
					}
				}
				else if (current instanceof TextRun && isFloatingShape(current))
				{
					return 0;
				}
			}
		}

		if (hasFill)
			return 1;

		return 2;
	}

	public static boolean isFloatingShape(LayoutNode node)
	{
		if (!(node instanceof TextRun))
			return false;

		// A run counts as floating unless StyleUtil.hasFlag reports the combined mask 130 for it.
		// Non-run nodes are never floating.
		return !StyleUtil.hasFlag((TextRun)node, 2 | 128);
	}

	/**
	 * Stops at the first key with a non-null value. An empty key array returns false.
	 */
	public static boolean hasAnyProperty(PropertyLookup properties, int[] keys)
	{
		for (int key : keys)
		{
			if (properties.get(key) != null)
				return true;
		}

		return false;
	}
}
