/*
 * Single-method test deciding whether a ContentItem is accepted.
 */
package app.chart;

public interface ElementFilter {
    boolean accepts(ContentItem item);
}
