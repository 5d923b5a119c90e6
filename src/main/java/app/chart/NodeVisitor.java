package app.chart;

public abstract class NodeVisitor
{
	/**
	 * Visits the specified node.
	 */
	public abstract void visit(FieldResult node);
}
