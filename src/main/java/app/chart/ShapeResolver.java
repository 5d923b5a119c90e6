/*
 * Resolves style inheritance by following each style's base id through the RenderContext. The base
 * is resolved first, cloned with cloneShape, and the clone is merged into the derived style. The
 * Visited set records finished styles so each one is merged once. The static factories map gives
 * the default shape factories for type 3 styles whose base id is 12287, where the chain ends.
 */
package app.chart;

import app.render.Visited;

public final class ShapeResolver {
    public RenderContext context;
    public Visited<Style> visited = new Visited<Style>();

    public static ShapeFactoryMap factories;
    static {
        factories = new ShapeFactoryMap();
        factories.put(3060, 0);
        factories.put(3110, new ShapeFactory());
        factories.put(3130, new ShapeFactory());
        factories.put(3120, new ShapeFactory());
        factories.put(3140, new ShapeFactory());
        factories.put(3200, new ShapeFactory());
        factories.put(3210, new ShapeFactory());
        factories.put(3150, new ShapeFactory());
        factories.put(3160, new ShapeFactory());
    }

    /**
     * Copies a style into a fresh instance of the same type. For type 3, the static defaults and
     * then the model's own factories are copied into a new map, so the clone shares neither map
     * object.
     */
    public static Style cloneShape(Style model) {
        Style entityStyle = Style.createOfType(model.type);
        entityStyle.textStyle = model.cloneTextStyle(0);
        entityStyle.fillStyle = model.cloneFillStyle(0);
        if (model.type == 3) {
            ExtendedStyle styleModel = (ExtendedStyle) model;
            ExtendedStyle styleEntity = (ExtendedStyle) entityStyle;
            ShapeFactoryMap factories2 = new ShapeFactoryMap();
            ShapeResolver.factories.copyTo(factories2, null);
            styleModel.getShapeFactories().copyTo(factories2, null);
            styleEntity.shapeFactories = factories2;
            styleEntity.overrides = styleModel.copyOverrides();
        }
        return entityStyle;
    }

    // Resolves the base style first, then merges a copy of it into this style
    public final void resolveShape(Style style) {
        Style styleModel;

        if (visited.entries.containsKey(style)) {
            return;
        }

        int id = style.getBaseId();
        // A style that names itself as its base is left as it is and is not marked visited.
        if (id == style.styleId) {
            return;
        }

        if (id == 12287) {
            if (style.type == 3) {
                ExtendedStyle resolved = (ExtendedStyle) style;
                // Style 11 with no factories of its own is the one type 3 case that does not
                // receive the defaults.
                if (resolved.styleId != 11 || resolved.shapeFactories.getCount() != 0) {
                    resolved.shapeFactories.merge(factories, -1);
                }
            }
        } else {
            styleModel = context.getStyle(id, 12287);
            // The base is resolved before cloning so that the copy already carries everything it
            // inherits.
            if (!visited.entries.containsKey(styleModel)) resolveShape(styleModel);
            Style styleEntity = cloneShape(styleModel);

            ResolverHolderUtil.transfer(styleEntity.fillStyle, style.fillStyle);

            style.textStyle.merge(styleEntity.textStyle, 50);
            style.fillStyle.merge(styleEntity.fillStyle, 1000);

            if (style.type == 3) {
                ExtendedStyle styleModel2 = (ExtendedStyle) style;
                ExtendedStyle styleEntity2 = (ExtendedStyle) styleEntity;
                styleModel2.shapeFactories.merge(styleEntity2.shapeFactories, -1);
                styleModel2.overrides.merge(styleEntity2.overrides, -1);
            }
        }
        // The style is marked only after its merges, so a later call returns at the first check.
        visited.add(style);
    }

    public ShapeResolver(RenderContext context) {
        this.context = context;
    }
}
