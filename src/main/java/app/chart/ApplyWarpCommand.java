/*
 * Replaces a named shape with the converted form of a source node, then records undo entries in
 * the source and target histories. A blank name or null node makes execute return without doing
 * anything.
 */
package app.chart;

import app.core.Text;

public final class ApplyWarpCommand extends Command
{
	public String shapeName;
	public SourceNode sourceNode;

	public ApplyWarpCommand(EditorContext ctx, String shapeName, SourceNode sourceNode)
	{
		super(ctx);

		this.shapeName = shapeName;
		this.sourceNode = sourceNode;
	}

	@Override
	public void execute()
	{
		if (!Text.hasText(this.shapeName) || this.sourceNode == null)
			return;

		ShapeHandle shape = ShapeLookup.find((EditorContext)context, this.shapeName);
		if (shape != null)
			shape.delete();

		DrawingNode dstNode = this.sourceNode.convert();

		if (dstNode == null)
		{
			// No converted node: build a placeholder instead.
			String fallbackNs = this.sourceNode.getDocument().getNamespace();
			new PlaceholderBuilder((EditorContext)context, fallbackNs, false).build();
		}
		else
		{
			((EditorContext)context).setMode(1);
			((EditorContext)context).setModified(true);
			DrawingImporter.importNode(dstNode, ((EditorContext)context).getTarget(), new ImportHandler(dstNode, true), null, 7);
		}

		// Both history entries are recorded on either branch, including when a placeholder was
		// built.
		RemoveShapeCommand removeCommand = new RemoveShapeCommand(owner(), this.shapeName, 0);
		((EditorContext)context).getSource().getHistory().record(removeCommand, ((EditorContext)context).getSource(), true);

		AddShapeCommand addCommand = new AddShapeCommand(owner(), this.shapeName);
		((EditorContext)context).getTarget().getHistory().record(addCommand, ((EditorContext)context).getTarget(), false);
	}
}
