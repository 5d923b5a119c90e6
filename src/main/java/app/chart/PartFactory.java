/*
 * Declares creation of a part and of an object from a marker.
 */
package app.chart;

public interface PartFactory
{
	Part createPart(PartMarker mark);
	Object createObject(PartMarker mark);
}
