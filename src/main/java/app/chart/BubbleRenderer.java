/*
 * Draws a bubble chart. After the base series pass, each point with x, y and size values becomes a
 * circular path node inside drawing group 15 and is registered as a hit region. Diameters are
 * scaled from the chart's maximum value and the canvas size. renderBubblePoint builds the circle.
 * For 3D-styled points with a texture fill, it swaps in a tinted bitmap, which is decoded once per
 * texture id and then reused from the render context's binary cache.
 */
package app.chart;

import app.render.ArcModifier;
import app.render.ArcRange;
import app.render.BinaryCache;
import app.render.Bounds;
import app.render.ColorMatrix;
import app.render.DecodeParams;
import app.render.Drawing;
import app.render.FillStyle;
import app.render.FlagUtil;
import app.render.FloatMatrix;
import app.render.FloatUtil;
import app.render.GroupNode;
import app.render.ImageFilter;
import app.render.ImageStream;
import app.render.MemoryStream;
import app.render.PathNode;
import app.render.PointUtil;
import app.render.Rect;
import app.render.ResourceLoader;
import app.render.ShapeUtil;
import app.render.StreamUtil;
import app.render.TextureFill;
import app.render.Transform;
import app.util.CollectionUtils;

public final class BubbleRenderer extends SeriesRenderer
{
	/**
	 * The same plot object handed to the superclass, seen as bubble data. The constructor's cast
	 * throws ClassCastException for any other plot type.
	 */
	public BubbleData data;
	/**
	 * Recomputed at the start of every render as one eighth of the smaller canvas side. For
	 * example, an 800 by 400 canvas gives 50.
	 */
	public float bubbleScale;

	public BubbleRenderer(PlotContext plot)
	{
		super(plot);
		data = (BubbleData)plot;
	}

	@Override
	public void render(RenderCanvas canvas, RenderContext context)
	{
		bubbleScale = Math.min(canvas.getWidth(), canvas.getHeight()) / 8.0f;
		base().render(canvas, context);
		// The group is pushed onto the context stack before any bubble is added, so every node
		// added in the loop lands in it until the flush below.
		GroupNode bubblesGroup = context.getGroup(15);
		context.stack.push(bubblesGroup);

		for (BubbleSeries series : data.getSeries())
		{
			for (int i = 0; i < series.size(); i++)
			{
				DataPoint px = series.getXValues().get(i);
				DataPoint py = series.getYValues().get(i);
				DataPoint pz = series.getSizeValues().get(i);
				float size = 0.0f;
				// The size stays 0 when the size value is missing or the chart's maximum is
				// invalid. This also keeps the division below away from an invalid maximum.
				if (!DataPoint.isMissing(pz) && !FloatUtil.isInvalid(data.getMaxValue()))
				{
					// When option 21 is 0, the radius grows with the square root of the value, so
					// the area follows the value. With scale 50, value 25 and maximum 100, that
					// gives sqrt(25*2500/100) = 25. Otherwise it is linear: 25*50/100 = 12.5.
					double value = (((Integer)data.getOptions().get(21)).intValue() == 0) ? Math.sqrt(pz.getValue() * (bubbleScale * bubbleScale) / data.getMaxValue()) : pz.getValue() * bubbleScale / data.getMaxValue();
					// Turns the radius into a diameter and applies option 19 as a percentage. With
					// option 19 at 100, radius 25 becomes size 50.
					size = (float)(2.0 * value * ((Integer)data.getOptions().get(19)).intValue() / 100.0);
				}

				if (!DataPoint.isMissing(px) && !DataPoint.isMissing(py) && !FloatUtil.isInvalid(size))
				{
					// The returned long carries x as float bits in its low 32 bits, and
					// PointUtil.getY extracts y. The rectangle is centred on that position.
					long point = canvas.toPosition(px.getValue(), py.getValue());
					Rect bounds = new Rect(Float.intBitsToFloat((int)point) - size / 2.0f, PointUtil.getY(point) - size / 2.0f, size, size);
					PathNode rnode = renderBubblePoint(series.index, (Boolean)data.getOptions().get(18), series.getPointContext(i), bounds, context);
					context.getSink().add(rnode);
					// The hit region gets its own rectangle with the same geometry as the drawn
					// bubble, so later changes to one do not touch the other.
					addHitRegion(HitTest.create(owner, series, i, new Rect(Float.intBitsToFloat((int)point) - size / 2.0f, PointUtil.getY(point) - size / 2.0f, size, size), point, point, point));
				}
			}
		}

		// The flush ends the group work before the data table is laid out on the same canvas.
		context.flush();
		TableState.layout(data, canvas, context);
	}

	@Override
	public ChartShape createShape(int index, PointContext context, ShapeRule rule, RenderContext settings)
	{
		// Passes the same option 18 flag as render, so shapes created here match the drawn
		// bubbles.
		return ShapeFactory.create(index, (Boolean)data.getOptions().get(18), context, rule.style, rule.getLayout(), settings);
	}

	public static PathNode renderBubblePoint(int seriesIndex, boolean is3D, PointContext context, Rect bounds, RenderContext render)
	{
		PathNode node = new PathNode();
		// A full 0 to 360 degree arc over the bounds yields the ellipse inscribed in that
		// rectangle. Square bounds give a circle.
		ArcRange arc = new ArcRange(bounds, 0.0, 360.0);
		ArcModifier modifier = new ArcModifier();
		modifier.setRange(arc);
		CollectionUtils.add(node.geometry.modifiers, modifier);
		// Point styles are applied first, so the fill examined below is the one chosen by the
		// point style.
		PointStyles.apply(node, context, render.data.getOptions(), seriesIndex);
		if (is3D || (Boolean)context.properties.get(3))
		{
			FillStyle pfill = node.fill;
			BinaryCache bitmapCache = render.cache;
			// Only a fill of kind 0 is treated as a texture. Any other fill, or no fill, is put
			// back on the node unchanged.
			if (pfill != null && pfill.kind == 0)
			{
				TextureFill ofill = (TextureFill)pfill;

				FlagUtil textureFlags = ofill.flags;
				int bufferID = textureFlags.id;

				// The cache is keyed by the texture flags' id. The resource is decoded, tinted and
				// re-encoded only on the first miss, and later bubbles with the same id reuse the
				// stored bytes.
				if (bitmapCache.get(bufferID) == null)
				{
					DecodeParams istream = ResourceLoader.load("Aspose.Words.Resources.3dBubble.jpg", RootDocument.class);

					byte[] idata;
					try { idata = StreamUtil.readAll(istream); }
					finally { istream.close(); }

					ImageStream image = new ImageStream(idata);
					try
					{
						// Each colour component becomes a scale factor: components are divided by
						// 127 and alpha by 255. A component of 127 leaves its channel unchanged,
						// and 254 doubles it.
						float rsize = textureFlags.getRed() / 127.0f;
						float gsize = textureFlags.getGreen() / 127.0f;
						float bsize = textureFlags.getBlue() / 127.0f;
						float misc = textureFlags.getAlpha() / 255.0f;

						// A diagonal colour matrix with no offset row entries, so each channel is
						// only scaled, never shifted.
						float[][] matrixdata = new float[][]
						{
							new float[] {bsize, 0, 0, 0, 0},
							new float[] {0, gsize, 0, 0, 0},
							new float[] {0, 0, rsize, 0, 0},
							new float[] {0, 0, 0, misc, 0},
							new float[] {0, 0, 0, 0, 1}
						};

						ColorMatrix matrix = new ColorMatrix();
						matrix.set(new FloatMatrix(matrixdata));
						image.image = ImageFilter.apply(image.image, matrix);

						MemoryStream standardBitmap = new MemoryStream(0);
						byte[] adoptedBuffer;
						try
						{
							// The filtered image is re-encoded with format code 6 into a memory
							// stream, and the resulting bytes are what the cache stores.
							image.write(standardBitmap, 6);
							adoptedBuffer = StreamUtil.readAll(standardBitmap);
						}
						finally { standardBitmap.close(); }

						bitmapCache.put(bufferID, adoptedBuffer, false);
					}
					finally { image.close(); }
				}

				byte[] imageData = (byte[])bitmapCache.get(bufferID);
				// The image size is read back from the cached bytes, so cached and freshly decoded
				// entries are handled the same way.
				Bounds imageBounds = ShapeUtil.readBounds(imageData);
				Drawing drawing = new Drawing(imageData, 4);
				Transform transform = new Transform();
				float offsetX = 0.0f;
				float offsetY = 0.0f;
				// The bubble's width and height are each divided by 12700 to get the target
				// texture size.
				float textureWidth = (float)(bounds.width / 12700.0);
				float textureHeight = (float)(bounds.height / 12700.0);
				// The transforms run in order: centre the image on the origin, scale it to the
				// texture size, move it to the texture centre, then shift it to the bubble's
				// top-left corner.
				transform.translate(-(offsetX + imageBounds.width / 2.0f), -(offsetY + imageBounds.height / 2.0f));
				transform.scale(textureWidth / imageBounds.width, textureHeight / imageBounds.height, 1);

				transform.translateTo(offsetX + textureWidth / 2.0f, offsetY + textureHeight / 2.0f, 1);
				drawing.transform = transform;
				drawing.getTransform().translateTo(bounds.x, bounds.y, 1);
				// The drawing replaces the texture fill, so the node is painted with the
				// transformed bitmap.
				pfill = drawing;
			}
			node.fill = pfill;
		}

		return node;
	}
}
