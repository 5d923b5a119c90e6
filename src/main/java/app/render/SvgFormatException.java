/*
 * SvgException subtype that only passes its message string to the parent constructor.
 */
package app.render;

public final class SvgFormatException extends SvgException {

	public SvgFormatException(String pStr) {
		super(pStr);
	}
}
