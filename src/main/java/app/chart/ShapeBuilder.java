/*
 * Builds preset or path geometry, bounds and a placement for shapes drawn along a line segment
 * with an ArrowStyle: a straight bar, a plain arc, or an arc with optional arrow ends. Points are
 * longs whose low 32 bits hold the x float bits and whose y is read through CharUtil.getY.
 * computeBounds and computeArc feed the builders, and putAdjust and its wrappers append the adjust
 * formulas that preset shapes read. The side helpers compare two points along one of four
 * directions.
 */
package app.chart;

import app.calc.Ratios;
import app.geom.LineMath;
import app.render.ArrowEnds;
import app.render.CharUtil;
import app.render.FloatUtil;
import app.render.NumberFormatter;
import app.render.Selector;
import app.render.StringFormat;
import app.render.SvgFormat;
import app.util.CollectionUtils;
import app.util.FloatBits;
import app.util.PackedPoints;

public final class ShapeBuilder
{
    public ShapeGeometry shape;
    public ShapeBounds bounds;
    public Selector pathData;


    public static ShapeBuilder build(LineSegment line, ArrowStyle style) {
        // The bar is laid out horizontally, with a path from the left edge to the right edge at
        // half height. The line's angle is applied only by the rotated placement about the box
        // center.
        ShapeBounds bounds = computeBounds(line, style, style.thickness);
        ShapeGeometry geometry = new ShapeGeometry();
        GeometryPath path = new GeometryPath();
        geometry.paths.add(path);
        MoveToCommand moveTo = new MoveToCommand(
                (new PathPoint(0.0D, bounds.height / 2.0D)));
        CollectionUtils.append(path.commands, moveTo);
        LineToCommand lineTo = new LineToCommand((new PathPoint(bounds.width, bounds.height / 2.0D)));
        CollectionUtils.append(path.commands, lineTo);
        // The center is the box midpoint in the bounds' units, divided by 36000.
        long center = CharUtil.pack(
                (float)(bounds.x + bounds.width / 2.0D) / 36000.0F,
                (float)(bounds.y + bounds.height / 2.0D) / 36000.0F);
        Rotation rotation = new Rotation(SvgFormat.toAngleUnits(line.angle()));
        RotatedPlacement placement = new RotatedPlacement(center, rotation);
        return new ShapeBuilder(geometry, bounds, placement);
    }


    public static ShapeBounds computeBounds(LineSegment line, ArrowStyle style, float thickness) {
        float spanLength = style.spanLength;
        float startOffset = style.startOffset;
        float endOffset = style.endOffset;
        // The span is centred on the line before the style offsets are added. For example, length
        // 100, span 80 and offsets 2 and 3 give margin 10, offsets 12 and 13, and width 75.
        float margin = (line.length - spanLength) / 2.0F;
        startOffset += margin;
        endOffset += margin;
        long startPoint = LineMath.pointAt(line.start, line.end, startOffset);
        long endPoint = LineMath.pointAt(line.start, line.end, line.length - endOffset);
        float width = line.length - startOffset - endOffset;
        // Left is the average x of the two offset points minus half the width, so the unrotated
        // box is centred between them.
        float left = FloatBits.addAndDivide((int)endPoint, Float.intBitsToFloat((int)startPoint), 2.0F) - width / 2.0F;
        float top = (CharUtil.getY(startPoint) + CharUtil.getY(endPoint)) / 2.0F - thickness / 2.0F;
        ShapeBounds bounds = new ShapeBounds();
        bounds.x = SvgFormat.toEmu(left);
        bounds.y = SvgFormat.toEmu(top);
        bounds.width = SvgFormat.toEmu(width);
        bounds.height = SvgFormat.toEmu(thickness);
        // The angle is also stored in bounds, normalized by Rotation.
        bounds.rotation = Rotation.normalize(SvgFormat.toAngleUnits(line.angle()));
        return bounds;
    }


    public static ArcGeometry computeArc(LineSegment line, float radius, boolean reversed) {
        // Direction comes from the radius sign, flipped when reversed: radius -4 with reversed
        // true is clockwise.
        boolean clockwise = (reversed ? (radius < 0.0F) : (radius > 0.0F));
        // Raising the size to at least the chord length keeps the square root in ArcGeometry
        // non-negative.
        float arcRadius = (line.length < Math.abs(radius) ?
                Math.abs(radius) : line.length);
        ArcGeometry firstSide = new ArcGeometry(line, arcRadius, true, clockwise);
        ArcGeometry secondSide = new ArcGeometry(line, arcRadius, false, clockwise);
        // Returns the first side when an odd number of these hold: not reversed, clockwise, and
        // the first side's normalized sweep below π; otherwise returns the second side.
        return (!reversed ^ clockwise
                ^ (FloatUtil.normalizeAngle(firstSide.endAngle - firstSide.startAngle) < Math.PI)) ?
                firstSide :
                secondSide;
    }


    /**
     * Circle through both ends of a line, with its center on one side of the chord and its start
     * and end angles measured from that center with atan2.
     */
    public static final class ArcGeometry
    {
        /**
         * Used as a diameter: the center offset and buildArc both work with half of it.
         */
        public float radius;
        public double startAngle;
        public double endAngle;
        public boolean clockwise;
        public long center = 0L;
        public ArcGeometry(LineSegment line, float radius, boolean positiveSide, boolean clockwise) {
            this.radius = radius;
            this.clockwise = clockwise;
            float startX = Float.intBitsToFloat((int)line.start);
            float midX = FloatBits.addAndDivide((int)line.end, startX, 2.0F);
            float startY = CharUtil.getY(line.start);
            long midpoint = PackedPoints.withAveragedY(line.end, startY, 2.0F, midX);
            float length = line.length;
            // Distance from the chord midpoint to the circle center.
            double offset = Math.sqrt((radius * radius - length * length)) / 2.0D;
            // The center lies perpendicular to the chord, a quarter turn to one side or the other
            // of the line angle.
            double angle = (positiveSide ? 1.0D : -1.0D) * 1.5707963267948966D + line.angle();
            double dx = Math.cos(angle) * offset;
            double dy = Math.sin(angle) * offset;
            this.center = CharUtil.pack(Float.intBitsToFloat((int)midpoint) + (float)dx,
                    CharUtil.getY(midpoint) + (float)dy);
            this.startAngle = FloatUtil.normalizeAngle(
                    Math.atan2((CharUtil.getY(line.start) - CharUtil.getY(this.center)),
                            (Float.intBitsToFloat((int)line.start) - Float.intBitsToFloat((int)this.center))));
            this.endAngle = FloatUtil.normalizeAngle(
                    Math.atan2((CharUtil.getY(line.end) - CharUtil.getY(this.center)),
                            (Float.intBitsToFloat((int)line.end) - Float.intBitsToFloat((int)this.center))));
        }
    }


    public static ShapeBuilder buildArc(LineSegment line, ArrowStyle style, boolean reversed) {
        ArcGeometry arcGeometry = computeArc(line, style.arcRadius, reversed);
        ShapeBounds bounds = new ShapeBounds();
        // The bounds form a square of side radius centred on the circle center, and the start
        // point is made relative to its corner.
        bounds.x = SvgFormat.toEmu(Float.intBitsToFloat((int)arcGeometry.center) -
                arcGeometry.radius / 2.0F);
        bounds.y = SvgFormat.toEmu(CharUtil.getY(arcGeometry.center) -
                arcGeometry.radius / 2.0F);
        bounds.width = SvgFormat.toEmu(arcGeometry.radius);
        bounds.height = SvgFormat.toEmu(arcGeometry.radius);
        ShapeGeometry geometry = new ShapeGeometry();
        GeometryPath path = new GeometryPath();
        geometry.paths.add(path);
        MoveToCommand moveTo = new MoveToCommand((new PathPoint(
                SvgFormat.toEmu(Float.intBitsToFloat((int)line.start)) - bounds.x,
                SvgFormat.toEmu(CharUtil.getY(line.start)) - bounds.y)));

        CollectionUtils.append(path.commands, moveTo);
        ArcToCommand arcTo = new ArcToCommand();
        arcTo.widthRadius = new LengthValue(SvgFormat.toEmu((arcGeometry.radius / 2.0D)));
        arcTo.heightRadius = new LengthValue(SvgFormat.toEmu((arcGeometry.radius / 2.0D)));
        arcTo.startAngle = new AngleValue(SvgFormat.toAngleUnits(arcGeometry.startAngle));
        double sweep = FloatUtil.normalizeAngle(arcGeometry.endAngle - arcGeometry.startAngle);
        // Counterclockwise arcs get a negative swing: a normalized sweep of π/2 becomes π/2 - 2π =
        // -3π/2.
        if (!arcGeometry.clockwise) {
            sweep -= 6.283185307179586D;
        }
        arcTo.swingAngle = new AngleValue(SvgFormat.toAngleUnits(sweep));
        CollectionUtils.append(path.commands, arcTo);
        long center = arcGeometry.center;
        // The arc path already stands at its absolute angles, so it takes no further rotation.
        Rotation rotation = new Rotation(SvgFormat.toAngleUnits(0.0D));
        RotatedPlacement placement = new RotatedPlacement(center, rotation);
        return new ShapeBuilder(geometry, bounds, placement);
    }


    public static ShapeBuilder buildArrow(LineSegment line, ArrowStyle style, boolean reversed, ArrowEnds arrowEnds) {
        double startAngle, endAngle, normalizedStart, normalizedEnd, headAngle;
        float size;
        String preset;
        ArcGeometry arcGeometry = computeArc(line, style.arcRadius, reversed);
        // The box side is radius plus head width plus 0.3 of the thickness. headAngle is twice the
        // arcsine of headLength over radius, so headLength 5 and radius 10 give 2·asin(0.5) = π/3.
        if (arrowEnds.hasHead() || arrowEnds.hasTail()) {
            float radius = arcGeometry.radius;
            float outerRadius = style.headWidth + radius;
            size = style.thickness * 0.3F + outerRadius;
            headAngle = Math.asin((style.headLength / radius)) * 2.0D;
            // With both ends, the angles are ordered by direction, then start is decreased and end
            // increased by headAngle when reversed, and the opposite otherwise. Both cases use the
            // same two-headed preset.
            if (arrowEnds.hasHead() && arrowEnds.hasTail()) {
                if (arcGeometry.clockwise) {
                    startAngle = arcGeometry.startAngle;
                    endAngle = arcGeometry.endAngle;
                } else {
                    startAngle = arcGeometry.endAngle;
                    endAngle = arcGeometry.startAngle;
                }
                if (reversed) {
                    startAngle -= headAngle;
                    endAngle += headAngle;
                    preset = "leftRightCircularArrow";
                } else {
                    startAngle += headAngle;
                    endAngle -= headAngle;
                    preset = "leftRightCircularArrow";
                }
            } else if (arrowEnds.hasHead()) {
                if (arcGeometry.clockwise) {
                    startAngle = arcGeometry.endAngle;
                    endAngle = arcGeometry.startAngle + headAngle;
                    preset = "leftCircularArrow";
                } else {
                    startAngle = arcGeometry.endAngle;
                    endAngle = arcGeometry.startAngle - headAngle;
                    preset = "circularArrow";
                }
            } else if (!arcGeometry.clockwise) {
                startAngle = arcGeometry.startAngle;
                endAngle = arcGeometry.endAngle + headAngle;
                preset = "leftCircularArrow";
            } else {
                startAngle = arcGeometry.startAngle;
                endAngle = arcGeometry.endAngle - headAngle;
                preset = "circularArrow";
            }

            normalizedStart = FloatUtil.normalizeAngle(startAngle);
            normalizedEnd = FloatUtil.normalizeAngle(endAngle);
        } else {
            // Without arrow ends a block arc preset is used; its adjust values take the two angles
            // in direction order and the thickness as a fraction of the box.
            float thickness = style.thickness;
            size = 0.3F * thickness + arcGeometry.radius;

            ShapeBounds bounds = new ShapeBounds();
            bounds.x = SvgFormat.toEmu(Float.intBitsToFloat((int)arcGeometry.center) - size / 2.0F);
            bounds.y = SvgFormat.toEmu(CharUtil.getY(arcGeometry.center) - size / 2.0F);
            bounds.width = SvgFormat.toEmu(size);
            bounds.height = SvgFormat.toEmu(size);

            ShapeGeometry geometry = PresetShapes.create("blockArc");
            putAngleAdjust(geometry, "adj1",
                    arcGeometry.clockwise ? arcGeometry.startAngle : arcGeometry.endAngle);
            putAdjust(geometry, "adj2",
                    SvgFormat.toAngleUnits(arcGeometry.clockwise ?
                            arcGeometry.endAngle :
                            arcGeometry.startAngle));
            // Thickness 2 in a box of 20 gives 2 / 20 * 0.6 = 0.06, written as 6000.
            putScaledAdjust(geometry, "adj3", thickness / size * 0.6F);
            return new ShapeBuilder(geometry, bounds, new PresetPlacement(geometry, bounds));
        }

        ShapeBounds bounds = new ShapeBounds();
        bounds.x = SvgFormat.toEmu(Float.intBitsToFloat((int)arcGeometry.center) - size / 2.0F);
        bounds.y = SvgFormat.toEmu(CharUtil.getY(arcGeometry.center) - size / 2.0F);
        bounds.width = SvgFormat.toEmu(size);
        bounds.height = SvgFormat.toEmu(size);
        ShapeGeometry geometry = PresetShapes.create(preset);
        // The preset adjusts are, in order: thickness ratio, head angle, end angle, start angle,
        // and a head ratio from Ratios.
        putScaledAdjust(geometry, "adj1", style.thickness / size * 0.6F);
        putAdjust(geometry, "adj2", SvgFormat.toAngleUnits(headAngle));
        putAdjust(geometry, "adj3", SvgFormat.toAngleUnits(normalizedEnd));
        putAdjust(geometry, "adj4", SvgFormat.toAngleUnits(normalizedStart));
        putScaledAdjust(geometry, "adj5", Ratios.scaledSumRatio(style.thickness, 0.3F, style.headWidth, size));
        return new ShapeBuilder(geometry, bounds, new PresetPlacement(geometry, bounds));
    }


    /**
     * Converts a packed point to a path point offset from the bounds' top-left corner.
     */
    public static PathPoint toPoint(long point, ShapeBounds bounds) {
        return new PathPoint(
                SvgFormat.toEmu(Float.intBitsToFloat((int)point)) - bounds.x,
                SvgFormat.toEmu(CharUtil.getY(point)) - bounds.y);
    }


    public static void putAdjust(ShapeGeometry geometry, String name, double value) {
        AdjustValueList adjustValues = geometry.adjustValues;
        // Each call appends one named adjust whose formula is "val " followed by the formatted
        // number.
        String formula = StringFormat.format("val {0}", new Object[] { NumberFormatter.formatDouble(value) });
        AdjustValue adjustValue = adjustValues.formulas.create(formula, name, false);
        CollectionUtils.append(adjustValues.entries, adjustValue);
    }


    // Writes the value scaled by 100000.
    public static void putScaledAdjust(ShapeGeometry geometry, String name, double value) {
        putAdjust(geometry, name, value * 100000.0D);
    }


    public static void putAngleAdjust(ShapeGeometry geometry, String name, double angle) {
        putAdjust(geometry, name, SvgFormat.toAngleUnits(angle));
    }


    public ShapeBuilder(ShapeGeometry shape, ShapeBounds bounds, Selector pathData) {
        this.shape = shape;
        this.bounds = bounds;
        this.pathData = pathData;
    }


    /**
     * Sides 0 and 1 form the first pair and 2 and 3 the second; any other value throws.
     */
    public static boolean isFirstPair(int side) {
        if (side != 0 && side != 1) {
            if (side != 2 && side != 3) {
                throw new IllegalStateException();
            }
            return false;
        }
        return true;
    }


    /**
     * Sides 0 and 1 test x greater and x less, and 2 and 3 test y greater and y less; any other
     * side throws.
     */
    public static boolean compareCoords(long first, int side, long second) {
        switch (side) {
            case 0:
                return (Float.intBitsToFloat((int)first) > Float.intBitsToFloat((int)second));
            case 1:
                return (Float.intBitsToFloat((int)first) < Float.intBitsToFloat((int)second));
            case 2:
                return (CharUtil.getY(first) > CharUtil.getY(second));
            case 3:
                return (CharUtil.getY(first) < CharUtil.getY(second));
        }
        throw new IllegalStateException();
    }


    /**
     * Holds two packed points plus further packed values.
     */
    public static final class GuideValues
    {
        public long first = 0L;
        public long second = 0L;
        public long[] values;
        public GuideValues(long first, long second, long... values) {
            this.first = first;
            this.second = second;
            this.values = values;
        }
    }
}
