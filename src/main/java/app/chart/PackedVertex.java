/*
 * Pairs a long holding packed point coordinates with a vertex type, 0 simple and 1 intersection,
 * and builds equality, hashing and text from both. Equality needs the exact class, equal types and
 * coordinates that CharUtil.samePoint accepts.
 */
package app.chart;

import app.render.CharUtil;
import app.util.CollectionUtils;

public class PackedVertex
{
    public PackedVertex(long packedItem)
    {
        this.packedCoords = packedItem;
        this.vertexType = 0;
    }

    public PackedVertex(long packedItem,
                         int type)
    {
        this.packedCoords = packedItem;
        this.vertexType = type;
    }

    public long packedCoords = 0;
    public int vertexType;

    @Override
    public boolean equals(Object obj)
    {
        PackedVertex o;

        if (CollectionUtils.same(null, obj))
            return false;

        if (CollectionUtils.same(this, obj))
            return true;

        // Compares exact classes, so a subclass instance never equals a PackedVertex.
        if (obj.getClass() != PackedVertex.class)
            return false;

        o = (PackedVertex)obj;

        if (CollectionUtils.same(null, o))
            return false;

        if (CollectionUtils.same(this, o))
            return true;

        if (!(CollectionUtils.equal(o.vertexType, this.vertexType) &&
                CharUtil.samePoint(o.packedCoords, this.packedCoords)))
            return false;

        return true;
    }

    @Override
    public String toString()
    {
        // X is read from the low 32 bits as float bits; any type other than 0 or 1 prints a fixed
        // label.
        return (vertexType == 0 ? "Simple" :
            (vertexType == 1 ? "Intersection" :
                "Unknown VertexType value.")) +
                   ":{X=" +
                   Float.intBitsToFloat((int)(packedCoords)) +
                   ", Y=" +
                   CharUtil.yOf(packedCoords) +
                   "}";
    }

    @Override
    public int hashCode()
    {
        // Mixes the type times 397 with the fold of the long's high and low halves. For example,
        // type 1 with coordinates 0 gives 397.
        return vertexType * 0x18D ^ (int)(this.packedCoords ^
                                              (this.packedCoords >>> 0x20));
    }
}
