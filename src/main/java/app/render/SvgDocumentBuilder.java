/*
 * Builds SVG text by getting a writer from a source canvas and wrapping it in a formatter;
 * getResult reads the text from the writer's buffer.
 */
package app.render;

public final class SvgDocumentBuilder {

	public Formatter formatter;

	public final String getResult() {
		return writer.buffer.text;
	}

	public Canvas2 writer;
	public StringBuilder output;

	public SvgDocumentBuilder(SourceCanvas source) {
		output = new StringBuilder();

		Canvas2 target = source.createWriter(false, true, false);

		writer = target;
		formatter = new Formatter(target);
		target.append(32);
	}
}
