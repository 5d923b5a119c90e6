/*
 * Picks the output node for a document node: the override node when set, otherwise one shading
 * node for type code 5121 or one field node for the rest, each created on first need and then
 * reused.
 */
package app.chart;

import app.render.FieldNode;
import app.render.OverrideNode;
import app.render.ShadingNode;
import app.render.SourceNode;
import app.render.TreeNode;

public final class ValueResolver extends ResolverBase
{
	public ShadingNode shadingRun;
	public FieldNode fieldRun;

	@Override
	public final TreeNode resolve(DocumentNode hd)
	{
		OverrideNode existing = overrideNode;
		if (existing != null)
		{
			return existing;
		}
		boolean matchesTypeCode = hd.getFormat().getTypeCode() == 5121;
		if (matchesTypeCode)
		{
			if (shadingRun == null)
			{
				shadingRun = new ShadingNode();
				TreeNode root = rootNode;
				shadingRun.parent = root;
				// Inserted at the front of the root's children rather than appended, with its
				// parent set by hand.
				root.children.add(0, shadingRun);
			}
			return shadingRun;
		}
		if (fieldRun == null)
		{
			fieldRun = new FieldNode(1);
			rootNode.append(fieldRun);
		}
		return fieldRun;
	}

	@Override
	public final TreeNode resolveDefault()
	{
		if (fieldRun == null)
		{
			fieldRun = new FieldNode(1);
			rootNode.append(fieldRun);
		}
		return fieldRun;
	}

	public ValueResolver(ResolverContext parent, SourceNode node)
	{
		super(parent, node);
	}

	@Override
	public final boolean needsOwnNode(DocumentNode hd)
	{
		// resolve may create nodes, so this check can add the shading or field node to the tree.
		return isStandalone(hd) || resolve(hd) != resolve(defaultNode);
	}
}
