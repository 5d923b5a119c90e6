package app.chart;

import app.render.Bitmap;
import app.render.Bounds;
import app.render.ByteStream;
import app.render.CharUtil;
import app.render.FlagUtil;
import app.render.FloatUtil;
import app.render.FontInfo;
import app.render.GroupNode;
import app.render.ImageNode;
import app.render.IntMap;
import app.render.OrderedDictionary;
import app.render.PixelData;
import app.render.RasterCanvas;
import app.render.StreamUtil;
import app.render.SvgFormat;
import app.render.TextNode;
import app.render.Transform;
import util.BitOps;

/**
 * Caches images of single glyphs drawn with a text effect. Each uncolored base image is rendered
 * once, and colored copies are derived from it per color.
 */
public final class EffectImageCache
{
	public OrderedDictionary<IntMap<byte[]>> plainGlyphCache = new OrderedDictionary<IntMap<byte[]>>(0);
	public OrderedDictionary<IntMap<IntMap<IntMap<byte[]>>>> shadowGlyphCache = new OrderedDictionary<IntMap<IntMap<IntMap<byte[]>>>>(0);
	public OrderedDictionary<IntMap<IntMap<IntMap<byte[]>>>> plainLineCache = new OrderedDictionary<IntMap<IntMap<IntMap<byte[]>>>>(0);
	public OrderedDictionary<IntMap<IntMap<IntMap<byte[]>>>> shadowLineCache = new OrderedDictionary<IntMap<IntMap<IntMap<byte[]>>>>(0);
	public OrderedDictionary<IntMap<byte[]>> plainFontCache = new OrderedDictionary<IntMap<byte[]>>(0);
	public OrderedDictionary<IntMap<IntMap<IntMap<byte[]>>>> plainHighlightCache = new OrderedDictionary<IntMap<IntMap<IntMap<byte[]>>>>(0);
	public OrderedDictionary<IntMap<IntMap<IntMap<byte[]>>>> shadowHighlightCache = new OrderedDictionary<IntMap<IntMap<IntMap<byte[]>>>>(0);
	public OrderedDictionary<IntMap<IntMap<IntMap<byte[]>>>> shadowFontCache = new OrderedDictionary<IntMap<IntMap<IntMap<byte[]>>>>(0);
	public boolean invertColors;
	/**
	 * Both the render size and the selector between the two sets of maps. renderEffect assigns
	 * only 26 or 70.
	 */
	public int cacheSize = 26;

	/**
	 * Accepts effect types 1, 5 and 6 only. Sets invertColors and cacheSize, which getImageBytes
	 * reads, so they must be set before any image is fetched.
	 */
	public final GroupNode renderEffect(TextNode textNode, FlagUtil color, float heightScale, int effectType)
	{
		if (effectType != 5 && effectType != 6 && effectType != 1)
			throw new IllegalArgumentException("Unexpected effect type");

		invertColors = textNode.color.isDark();
		cacheSize = chooseResolution(textNode.font.size);

		// Type 1 renders at double size, for example 52 or 140.
		int resolution = effectType == 1 ? 2 * cacheSize : cacheSize;

		FontInfo font = textNode.font;
		// The ratio of the real font size to the render size. For example, size 13 with resolution
		// 70 gives about 0.186.
		float pixelScale = font.size / resolution;
		float lineHeight = font.getLineHeight();

		GroupNode group = new GroupNode();

		// Passed as the cache's varKey, so an effect extent that rounds to the same whole value
		// reuses one image.
		int colorValue = FloatUtil.round(SvgFormat.toPixels(heightScale));

		// The effect extent is scaled to the real font size, rounded, and converted back to points
		// to give the padding.
		float heightPx = SvgFormat.toPixels(heightScale * pixelScale);
		int heightValue = FloatUtil.round(heightPx);
		float padding = (float) SvgFormat.toPoints(heightValue);

		// The origin shifts up and left by the padding so the enlarged image stays centered on the
		// glyph.
		long offset = CharUtil.packOffset(textNode.getX() - padding, textNode.getY() - padding);

		String text = textNode.text;
		if (text == null)
			text = "";

		// Walks the text by code point, joining surrogate pairs.
		int index = 0;
		int char_codepoint = 0;
		while (true)
		{
			boolean hasNext;
			if (index >= text.length())
			{
				hasNext = false;
			}
			else
			{
				// A lone surrogate with no partner is used as its own code point.
				char_codepoint = text.charAt(index);
				index++;
				if (CharUtil.isHighSurrogate((char) char_codepoint) && index < text.length() && CharUtil.isLowSurrogate(text.charAt(index)))
				{
					char_codepoint = CharUtil.toCodePoint((char) char_codepoint, text.charAt(index));
					index++;
				}
				hasNext = true;
			}
			if (!hasNext)
				break;
			if (index == 0)
				throw new IllegalStateException("Enumerator has not been started.");

			float charWidth = textNode.font.getCharWidth(char_codepoint);
			// Characters with zero or negative width get no image but still advance the pen.
			if (charWidth > 0)
			{
				byte[] image_bytes = getImageBytes(textNode.font, char_codepoint, colorValue, color, effectType);

				// Each image grows by the padding on every side.
				float scaledWidth = charWidth + padding * 2;
				float scaledHeight = lineHeight + padding * 2;
				long scaledSize = BitOps.packFloats(scaledWidth, scaledHeight);

				ImageNode image_node = new ImageNode(offset, scaledSize, image_bytes);
				group.add(image_node);
			}

			// The pen moves only horizontally, by the unpadded width.
			long charSize = BitOps.packFloats(charWidth, 0);
			offset = CharUtil.addOffsets(offset, charSize);
		}

		group.transform = new Transform();

		return group;
	}

	/**
	 * Only rgbColor values 1, 5 and 6 are accepted. Each one, together with cacheSize, selects its
	 * own map, keyed by family id, then varKey, code point (with invertColors) and color value.
	 */
	public final byte[] getImageBytes(FontInfo parentX, int codePoint, int varKey, FlagUtil parentY, int rgbColor)
	{
		OrderedDictionary n_map;

		if (rgbColor == 1)
		{
			if (cacheSize == 26)
				n_map = shadowLineCache;
			else
				n_map = shadowFontCache;
		}
		else if (rgbColor == 5)
		{
			if (cacheSize == 26)
				n_map = plainLineCache;
			else
				n_map = shadowHighlightCache;
		}
		else if (rgbColor == 6)
		{
			if (cacheSize == 26)
				n_map = shadowGlyphCache;
			else
				n_map = plainHighlightCache;
		}
		else
			throw new IllegalArgumentException("Unexpected effect type");

		IntMap<IntMap<IntMap<byte[]>>> cache4_x = (IntMap<IntMap<IntMap<byte[]>>>) n_map.get(parentX.family.getId());
		if (cache4_x == null)
		{
			cache4_x = new IntMap<IntMap<IntMap<byte[]>>>(0);
			n_map.put(parentX.family.getId(), cache4_x, false);
		}

		IntMap<IntMap<byte[]>> x3_cache = cache4_x.get(varKey);
		if (x3_cache == null)
		{
			x3_cache = new IntMap<IntMap<byte[]>>(0);
			cache4_x.put(varKey, x3_cache, false);
		}

		// Code points stay below 2^21, so bit 21 keys dark text apart and bit 22 the doubled size
		// of type 1.
		int glyphKey = invertColors ? codePoint | 1 << 21 : codePoint;
		IntMap<byte[]> y_cache = x3_cache.get(glyphKey);
		if (y_cache == null)
		{
			y_cache = new IntMap<byte[]>(0);
			x3_cache.put(glyphKey, y_cache, false);
		}

		int color_value = parentY.value;
		// Work happens only on the first request for a given color. Later calls return the stored
		// bytes.
		if (y_cache.get(color_value) == null)
		{
			// The key -16777216 holds the effect image before it is colored.
			byte[] value = y_cache.get(-16777216);
			if (value == null)
			{
				OrderedDictionary<IntMap<byte[]>> cache_set = null;

				// Raw glyph renders are keyed by family id and code point with invertColors and
				// the doubled size of type 1, within each cacheSize.
				int rawKey = rgbColor == 1 ? glyphKey | 1 << 22 : glyphKey;
				if (cacheSize == 26)
					cache_set = plainGlyphCache;
				else
					cache_set = plainFontCache;

				IntMap<byte[]> cache_byte_array = cache_set.get(parentX.family.getId());
				if (cache_byte_array == null)
				{
					cache_byte_array = new IntMap<byte[]>(0);
					if (cacheSize == 26)
						cache_set = plainGlyphCache;
					else
						cache_set = plainFontCache;

					cache_set.put(parentX.family.getId(), cache_byte_array, false);
				}

				byte[] image_bytes = cache_byte_array.get(rawKey);
				if (image_bytes == null)
				{
					int font_size = cacheSize;
					if (rgbColor == 1)
						font_size = 2 * font_size;

					FontInfo font_info = new FontInfo(font_size, parentX.family.style, parentX.family);

					String char_text = CharUtil.fromCodePoint(codePoint);
					GroupNode group = new GroupNode();

					FlagUtil text_flags = FlagUtil.DEFAULT;
					FlagUtil outline_flags = FlagUtil.DEFAULT;
					// Exactly one of fill and outline uses the contrast flag, chosen by whether
					// the text color is dark.
					if (invertColors)
						text_flags = FlagUtil.CONTRAST;
					else
						outline_flags = FlagUtil.CONTRAST;

					// The baseline is placed at the ascent so the glyph's top sits at y 0 inside
					// the measured bounds.
					TextNode text_node = new TextNode(font_info, text_flags, outline_flags, CharUtil.packOffset(0, font_info.getAscent()), char_text, 0);
					group.add(text_node);
					long text_size = BitOps.packFloats(font_info.measureWidth(char_text), font_info.getLineHeight());
					Bounds rect = new Bounds(CharUtil.packOffset(0, 0), text_size);

					final float target_dpi = 96;

					GroupNode node = (GroupNode) group.copy();

					image_bytes = SvgFormat.renderToImage(node, rect, target_dpi, null, new RasterCanvas(null));
					cache_byte_array.put(rawKey, image_bytes, false);
				}

				value = cache_byte_array.get(rawKey);

				switch (rgbColor)
				{
					case 5:
						// For types 5 and 6, a varKey of 0 keeps the raw glyph unchanged. Type 1
						// always blurs.
						if (varKey != 0)
							value = ImageEffects.applyOutline(value, varKey, true);
						break;
					case 6:
						if (varKey != 0)
							value = ImageEffects.applyBlur(value, varKey, true);
						break;
					case 1:
						value = ImageEffects.applyBlur(value, varKey, true);
						Bitmap pg = new Bitmap(value);
						try
						{
							PixelData should_be_rgb = pg.lockPixels();
							int i = 0;
							while (true)
							{
								int last = should_be_rgb.data.length;
								if (i >= last)
									break;

								int alpha_value = should_be_rgb.getAlpha(i);
								alpha_value = alpha_value & 0xFF;

								// Alpha is inverted with RGB kept, so opaque turns transparent.
								// For example, 200 becomes 55. Masking with 0xFF keeps the value
								// within 0..255.
								byte inv_color = (byte)(255 - alpha_value);
								should_be_rgb.setPixel(i, inv_color, should_be_rgb.getRed(i), should_be_rgb.getGreen(i), should_be_rgb.getBlue(i));

								i++;
							}
							should_be_rgb.unlock();
							ByteStream ms_v = new ByteStream(0);
							try
							{
								pg.save(ms_v, 6);
								value = StreamUtil.toByteArray(ms_v);
							}
							finally
							{
								ms_v.close();
							}
						}
						finally
						{
							// The bitmap is disposed even if saving throws, and the stream is
							// closed likewise.
							pg.dispose();
						}
						break;
					default:
						throw new IllegalArgumentException("Unexpected effect type");
				}
				// Storing the base under -16777216 lets other colors reuse it without rendering
				// again.
				y_cache.put(-16777216, value, false);
			}

			byte[] data = ImageEffects.applyColor(value, parentY);
			y_cache.put(color_value, data, false);
		}

		return y_cache.get(color_value);
	}

	public static int chooseResolution(float val)
	{
		// Only sizes nearly equal to 26 use 26. Every other size, for example 12, uses 70.
		if (FloatUtil.nearlyEqual(val, 26))
			return 26;
		else
			return 70;
	}
}
