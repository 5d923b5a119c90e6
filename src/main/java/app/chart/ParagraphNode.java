/*
 * Represents a text node of kind 0 or a node of another kind; the kind decides significance,
 * visibility and which visitor method runs.
 */
package app.chart;

public final class ParagraphNode extends DocumentNode
{
	public final int kind;

	public ParagraphNode(ChunkInfo chunkInfo, int kind)
	{
		super(chunkInfo, null);
		this.kind = kind;
	}

	public ParagraphNode(ChunkInfo chunkInfo, String text)
	{
		super(chunkInfo, text);
		this.kind = 0;
	}

	@Override
	public boolean isSignificant()
	{
		switch (kind)
		{
			case 1:
				return getFormat().getCount() > 0;
			default:
				return true;
		}
	}

	@Override
	public final boolean hasVisibleContent()
	{
		switch (kind)
		{
			case 0:
				// Text is visible unless suppressed, when it is non-empty with a first character
				// other than NUL, or when the format count is non-zero.
				return !getFormat().isSuppressed() &&
						((getFormat().getText().length() != 0 && getFormat().getText().charAt(0) != 0) ||
								getFormat().getCount() != 0);
			default: {
				// Other kinds stay visible unless the symbol code is 9754 and the count is not
				// positive.
				return getFormat().getSymbolCode() != 9754 || getFormat().getCount() > 0;
			}
		}
	}

	@Override
	public final void accept(NodeVisitor visitor)
	{
		switch (kind)
		{
			case 0:
				visitor.visitTextNode(this);
				break;
			default:
				visitor.visitMarkerNode(this);
				break;
		}
	}

	@Override
	public boolean isMultiCharacter()
	{
		switch (kind)
		{
			case 0:
				return text.length() > 1 && getFormat().isEnabled();
			default:
				return false;
		}
	}
}
