/*
 * Reads a field run's switches once, in the constructor, into public fields: the first argument
 * both as content and as text, the \b and \i flags as booleans, and the \f, \r, \t and \y strings,
 * with the \f string also parsed into a style code.
 */
package app.chart;

/**
 * Switch values read from the arguments of a {@link FieldRun}.
 */
public final class FontSpec
{
    public RunContent fontFace;

    public String fontName;

    /**
     * Set when the {@code \b} switch is present.
     */
    public boolean bold;

    /**
     * Set when the {@code \i} switch is present.
     */
    public boolean italic;

    public int fontStyleCode;

    public String fontWeightName;

    public String sizeSpec;

    public RunContent textColor;

    public String linkTarget;

    public String yValue;

    public final boolean hasLink()
    {
        return linkTarget != null;
    }

    public FontSpec(FieldRun run)
    {
        SwitchSet props = run.getSwitches();

        fontFace =
            props.toContent(
                props.getArgumentNode(0));

        fontName = run.getSwitches().getArgument(0);

        bold = run.getSwitches().find("\\b") != null;

        italic = run.getSwitches().find("\\i") != null;

        fontWeightName = run.getSwitches().getString("\\f", false);

        fontStyleCode = FontStyles.parse(fontWeightName);

        sizeSpec = run.getSwitches().getString("\\r", false);

        SwitchSet props2 = run.getSwitches();

        // When \t is absent, null is passed to toContent for the colour.
        Switch color = props2.find("\\t");

        textColor =
            props2.toContent(
                color != null ? color.argument: null);

        // The same \t switch also gives the link target, so hasLink is true whenever that switch
        // yields a string.
        linkTarget = run.getSwitches().getString("\\t", false);

        yValue = run.getSwitches().getString("\\y", false);
    }
}
