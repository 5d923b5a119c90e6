/*
 * Memberless interface that types implement purely as a tag.
 */
package app.chart;

public interface Marker {
}
