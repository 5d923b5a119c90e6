/*
 * Keeps an ordered list of PointEntry values and gives it value semantics. Equality compares
 * points pairwise within FloatUtil's tolerance, and hashing mixes their raw coordinates.
 * copyPoints produces a copy with its own list of copied entries.
 */
package app.chart;

import app.render.FloatUtil;
import common.CollectionUtils;
import java.util.ArrayList;
import java.util.Iterator;

public class PointList implements CopyableValue, Cloneable
{
    public ArrayList<PointEntry> points;

    public final PointEntry get(int index)
    {
        return (PointEntry)points.get(index);
    }

    public final int size()
    {
        return points.size();
    }

    public PointList()
    {
        points = new ArrayList();
    }

    @Override
    public boolean equals(Object obj) {
        if (CollectionUtils.referenceEquals(null, obj)) {
            return false;
        }
        if (CollectionUtils.referenceEquals(this, obj)) {
            return true;
        }
        // Exact class match, so a subclass instance never equals a PointList.
        if (obj.getClass() != PointList.class) {
            return false;
        }
        final PointList other = (PointList) obj;
        if (points.size() != other.points.size()) {
            return false;
        }
        for (int i = 0; i < points.size(); i++) {
            // x is compared as returned by getX and y after dividing both sides by 20, each
            // through approximatelyEqual.
            if (!FloatUtil.approximatelyEqual(get(i).getX(), other.get(i).getX()) ||
                    !FloatUtil.approximatelyEqual(get(i).y / 20.0, other.get(i).y / 20.0)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (int i = 0; i < points.size(); i++) {
            // Each step multiplies x by 397, adds the running hash, then XORs y; for points
            // (1,2),(3,4) this gives 397^2 = 399, then (1191+399)^4 = 1586.
            int mixed = get(i).x * 397 + hash;
            hash = get(i).y ^ mixed;
        }
        return hash;
    }

    @Override
    @Deprecated
    public boolean isLegacy()
    {
        return false;
    }

    @Override
    public CopyableValue copyPoints()
    {
        PointList o = null;
        try
        {
            o = (PointList) clone();
        }
        catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
        // clone() shares the points list with the original, so a fresh list replaces it before the
        // copied entries are added.
        o.points = new ArrayList();

        for (Iterator iterator = points.iterator(); iterator.hasNext(); )
        {
            PointEntry item = (PointEntry)iterator.next();
            PointEntry copy = item.copy();
            CollectionUtils.addTo(o.points, copy);
        }
        return o;
    }
}
