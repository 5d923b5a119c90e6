/*
 * Frame base built from the given type, a zero value and a null third argument.
 */
package app.chart;

public final class Frame extends FrameBase {

    public Frame(int type) {
        super(type, 0, null);
    }
}
