package app.render;

/**
 * A text element that stores its string and a width measured once at construction; getWidth
 * returns that cached value.
 */
final public class TextRun extends TextElement
{
	public String text;
	public double width;

	public TextRun(RenderContext context, TextStyle style, String text, int position)
	{
		super(context, style, position);

		this.text = text;

		// The scale is read only here, so a later change to the view's scale does not update
		// width.
		Scale scale = context.getView().scale;

		// measured text width, multiplied by the context's scale factor
		width = RenderSettings.getInstance().textMeasurer.measureWidth(text) * scale.factor;
	}

	@Override
	public double getWidth()
	{
		return width;
	}

	@Override
	public String getText()
	{
		return text;
	}
}
