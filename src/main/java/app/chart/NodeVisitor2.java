package app.chart;

public abstract class NodeVisitor2
{
	/// <summary>
	/// Visits the specified node.
	/// </summary>
	public abstract void visit(FieldResult node);
}
