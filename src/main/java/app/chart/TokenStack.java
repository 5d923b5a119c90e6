/*
 * Tracks element nodes on a stack while tokens arrive. A token that arrives with an empty stack is
 * kept as a root node. Otherwise the top anchor is popped and inspected: a pairable kind 22 anchor
 * that was the only entry on the stack is matched with the token in pendingPairs. In the other
 * cases the stack is adjusted and the token is not recorded.
 */
package app.chart;

import java.util.ArrayList;
import app.render.NodeStack;
import app.util.CollectionUtils;

public final class TokenStack
{
	public NodeStack<ElementNode> nodes;
	public ArrayList<LayoutNode> rootNodes;

	public TokenStack()
	{
		nodes = new NodeStack<ElementNode>();
		rootNodes = new ArrayList<LayoutNode>();
		pendingPairs = new ArrayList<StackPair>();
	}

	public boolean hasNodes()
	{
		return nodes.size() > 0;
	}

	public void addNode(Token node)
	{
		if (hasNodes())
		{
			// The anchor is removed first, and each branch below decides whether it goes back on
			// the stack.
			ElementNode anchor = nodes.pop();
			if (anchor.getKind() == 22)
			{
				if (hasNodes())
					nodes.push(node);
				else if (!NodeUtil.isPairable((InlineNode)anchor, node))
				{
					nodes.push(anchor);
				}
				else
				{
					// A successful pair leaves the anchor off the stack, so the next token sees
					// the entries below it or becomes a root.
					CollectionUtils.add(pendingPairs, new StackPair(anchor, node));
				}
			}
			else
			{
				// A non-22 anchor is restored, and the token is not stored anywhere.
				nodes.push(anchor);
			}
		}
		else
		{
			CollectionUtils.add(rootNodes, node);
		}
	}

	public ArrayList<StackPair> pendingPairs;

	public static final class StackPair
	{
		public LayoutNode first;
		public LayoutNode second;

		public StackPair(LayoutNode start, LayoutNode end)
		{
			first = start;
			second = end;
		}
	}
}
