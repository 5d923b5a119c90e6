/*
 * Holds up to three MarkerValue slots, keyed by type codes 1, 2 and 3, plus an owner. setMarker
 * fills each slot at most once and throws on a second assignment or an unknown code. Each stored
 * marker is linked back to this set.
 */
package app.chart;

public final class MarkerSet {
    public final void setMarker(final MarkerValue marker, final int type) {
        switch (type) {
        case 1:
            if (masterValue != null)
                throw new IllegalStateException("Master value already initialized.");
            this.masterValue = marker;
            break;
        case 2:
            if (startValue != null)
                throw new IllegalStateException("Start value already initialized.");
            this.startValue = marker;
            break;
        case 3:
            if (endValue != null)
                throw new IllegalStateException("End value already initialized.");
            this.endValue = marker;
            break;
        default:
            throw new IllegalStateException("Unexpected marker type.");
        }

        marker.markerSet = this;
    }

    public MarkerOwner owner;
    public MarkerValue masterValue, startValue, endValue;
}
