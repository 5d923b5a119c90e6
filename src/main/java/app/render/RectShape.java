/*
 * Axis-aligned rectangle geometry that can be turned into a transformed path, shifted, or handed
 * to a collector as a RectGeometry.
 */
package app.render;

import l.CollectionUtils;

public final class RectShape extends GeometryShape {
    public FloatRect bounds;

    @Override
    public final GeometryShape createPath(Matrix2D ctm) {
        GraphicsPath p = new GraphicsPath();
        CollectionUtils.addAll(p.points, RectUtils.toPoints(bounds));
        p.transform(ctm);
        return new PathShape(p);
    }

    @Override
    public final GeometryShape translate(float dx, float dy) {
        return new RectShape(new FloatRect(bounds.x + dx, bounds.y + dy, bounds.width, bounds.height));
    }

    /**
     * The target must be a GeometryVisitor.Collector; any other type makes this cast throw
     * ClassCastException.
     */
    @Override
    public final void applyTo(GeometryTarget target) {
        ((GeometryVisitor.Collector) target).geometry = new RectGeometry(bounds);
    }

    public RectShape(FloatRect rect) {
        bounds = rect;
    }
}
