/*
 * Builds per-character images of text with an outline, blur or inverted-alpha blur effect, and
 * caches each stage. renderEffect sets the shared fields invertColors and cacheSize from the text
 * node, then calls getImageBytes for each code point, so getImageBytes sees the values from the
 * latest renderEffect call, or 26 and false before any. getImageBytes renders a glyph once per
 * family, code point, darkness and size, applies the effect once per varKey, and colors it once
 * per color value, keeping every stage in nested maps.
 */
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
	/**
	 * True when the text color is dark; it decides which TextNode flag argument gets the contrast
	 * flag in raw renders and sets bit 21 of the glyph key.
	 */
	public boolean invertColors;
	/**
	 * Set to 26 or 70 by each renderEffect call; with the effect type it picks which of the six
	 * effect maps and two raw maps getImageBytes uses.
	 */
	public int cacheSize = 26;

	public final GroupNode renderEffect(TextNode textNode, FlagUtil color, float heightScale, int effectType)
	{
		if (effectType != 5 && effectType != 6 && effectType != 1)
			throw new IllegalArgumentException("Unexpected effect type");

		invertColors = textNode.color.isDark();
		// A 26-point font renders glyphs at 26; every other size renders at 70 and is scaled into
		// its box.
		cacheSize = chooseResolution(textNode.font.size);

		// Type 1 renders at double size, so the scale halves: a 12-point font with type 1 gives 12
		// / 140 ≈ 0.086.
		int resolution = effectType == 1 ? 2 * cacheSize : cacheSize;

		FontInfo font = textNode.font;
		float pixelScale = font.size / resolution;
		float lineHeight = font.getLineHeight();

		GroupNode group = new GroupNode();

		// heightScale in whole pixels, used as a cache key and passed to the outline or blur step.
		int varKey = FloatUtil.round(SvgFormat.toPixels(heightScale));

		// The padding is heightScale shrunk by the same scale, rounded to whole pixels and turned
		// back into points, so each image extends that far on every side.
		float heightPx = SvgFormat.toPixels(heightScale * pixelScale);
		int heightValue = FloatUtil.round(heightPx);
		float padding = (float) SvgFormat.toPoints(heightValue);

		// The first image starts one padding up and left of the text position.
		long offset = CharUtil.packOffset(textNode.getX() - padding, textNode.getY() - padding);

		String text = textNode.text;
		// Null text yields an empty group.
		if (text == null)
			text = "";

		// Walks the text by code point, joining surrogate pairs.
		int index = 0;
		int codePoint = 0;
		while (true)
		{
			boolean hasNext;
			if (index >= text.length())
			{
				hasNext = false;
			}
			else
			{
				codePoint = text.charAt(index);
				index++;
				// A high surrogate not followed by a low one is passed on as its own code point.
				if (CharUtil.isHighSurrogate((char) codePoint) && index < text.length() && CharUtil.isLowSurrogate(text.charAt(index)))
				{
					codePoint = CharUtil.toCodePoint((char) codePoint, text.charAt(index));
					index++;
				}
				hasNext = true;
			}
			if (!hasNext)
				break;
			if (index == 0)
				throw new IllegalStateException("Enumerator has not been started.");

			float charWidth = textNode.font.getCharWidth(codePoint);
			// Characters of zero or negative width get no image, yet the offset still moves by
			// their width.
			if (charWidth > 0)
			{
				byte[] imageBytes = getImageBytes(textNode.font, codePoint, varKey, color, effectType);

				// The box is the character cell grown by the padding on every side, e.g. width 6
				// with padding 1 gives 8.
				float scaledWidth = charWidth + padding * 2;
				float scaledHeight = lineHeight + padding * 2;
				long scaledSize = BitOps.packFloats(scaledWidth, scaledHeight);

				ImageNode imageNode = new ImageNode(offset, scaledSize, imageBytes);
				group.add(imageNode);
			}

			// The pen moves by the character width only, so neighbouring images overlap by twice
			// the padding.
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
	public final byte[] getImageBytes(FontInfo font, int codePoint, int varKey, FlagUtil color, int effectType)
	{
		// For cacheSize 26, types 1, 5 and 6 use shadowLineCache, plainLineCache and
		// shadowGlyphCache; otherwise shadowFontCache, shadowHighlightCache and
		// plainHighlightCache, so each type and size has its own map.
		OrderedDictionary familyCache;

		if (effectType == 1)
		{
			if (cacheSize == 26)
				familyCache = shadowLineCache;
			else
				familyCache = shadowFontCache;
		}
		else if (effectType == 5)
		{
			if (cacheSize == 26)
				familyCache = plainLineCache;
			else
				familyCache = shadowHighlightCache;
		}
		else if (effectType == 6)
		{
			if (cacheSize == 26)
				familyCache = shadowGlyphCache;
			else
				familyCache = plainHighlightCache;
		}
		else
			throw new IllegalArgumentException("Unexpected effect type");

		IntMap<IntMap<IntMap<byte[]>>> varKeyCache = (IntMap<IntMap<IntMap<byte[]>>>) familyCache.get(font.family.getId());
		if (varKeyCache == null)
		{
			varKeyCache = new IntMap<IntMap<IntMap<byte[]>>>(0);
			familyCache.put(font.family.getId(), varKeyCache, false);
		}

		IntMap<IntMap<byte[]>> glyphCache = varKeyCache.get(varKey);
		if (glyphCache == null)
		{
			glyphCache = new IntMap<IntMap<byte[]>>(0);
			varKeyCache.put(varKey, glyphCache, false);
		}

		// Code points stay below 2^21, so bit 21 keys dark text apart and bit 22 the doubled size
		// of type 1.
		int glyphKey = invertColors ? codePoint | 1 << 21 : codePoint;
		IntMap<byte[]> colorCache = glyphCache.get(glyphKey);
		if (colorCache == null)
		{
			colorCache = new IntMap<byte[]>(0);
			glyphCache.put(glyphKey, colorCache, false);
		}

		int colorValue = color.value;
		// Only a missing color triggers work; a repeat call with the same color returns the stored
		// bytes.
		if (colorCache.get(colorValue) == null)
		{
			// The key -16777216 holds the effect image before it is colored.
			byte[] value = colorCache.get(-16777216);
			if (value == null)
			{
				OrderedDictionary<IntMap<byte[]>> rawCache = null;

				// Raw glyph renders are keyed by family id and code point with invertColors and
				// the doubled size of type 1, within each cacheSize.
				int rawKey = effectType == 1 ? glyphKey | 1 << 22 : glyphKey;
				if (cacheSize == 26)
					rawCache = plainGlyphCache;
				else
					rawCache = plainFontCache;

				IntMap<byte[]> rawGlyphs = rawCache.get(font.family.getId());
				if (rawGlyphs == null)
				{
					rawGlyphs = new IntMap<byte[]>(0);
					if (cacheSize == 26)
						rawCache = plainGlyphCache;
					else
						rawCache = plainFontCache;

					rawCache.put(font.family.getId(), rawGlyphs, false);
				}

				byte[] imageBytes = rawGlyphs.get(rawKey);
				if (imageBytes == null)
				{
					// The raw glyph is drawn at cacheSize points, or twice that for type 1, e.g.
					// 140 for a 12-point font.
					int fontSize = cacheSize;
					if (effectType == 1)
						fontSize = 2 * fontSize;

					FontInfo fontInfo = new FontInfo(fontSize, font.family.style, font.family);

					String charText = CharUtil.fromCodePoint(codePoint);
					GroupNode group = new GroupNode();

					FlagUtil textFlags = FlagUtil.DEFAULT;
					FlagUtil outlineFlags = FlagUtil.DEFAULT;
					if (invertColors)
						textFlags = FlagUtil.CONTRAST;
					else
						outlineFlags = FlagUtil.CONTRAST;

					// The glyph sits on its baseline at the font ascent, and the render box is its
					// measured width by the line height, rendered at 96 dpi.
					TextNode textNode = new TextNode(fontInfo, textFlags, outlineFlags, CharUtil.packOffset(0, fontInfo.getAscent()), charText, 0);
					group.add(textNode);
					long textSize = BitOps.packFloats(fontInfo.measureWidth(charText), fontInfo.getLineHeight());
					Bounds rect = new Bounds(CharUtil.packOffset(0, 0), textSize);

					final float targetDpi = 96;

					GroupNode node = (GroupNode) group.copy();

					imageBytes = SvgFormat.renderToImage(node, rect, targetDpi, null, new RasterCanvas(null));
					rawGlyphs.put(rawKey, imageBytes, false);
				}

				value = rawGlyphs.get(rawKey);

				switch (effectType)
				{
					case 5:
						// For types 5 and 6 a varKey of 0 keeps the raw render as the effect
						// image; type 1 always blurs.
						if (varKey != 0)
							value = ImageEffects.applyOutline(value, varKey, true);
						break;
					case 6:
						if (varKey != 0)
							value = ImageEffects.applyBlur(value, varKey, true);
						break;
					case 1:
						value = ImageEffects.applyBlur(value, varKey, true);
						Bitmap bitmap = new Bitmap(value);
						try
						{
							PixelData pixels = bitmap.lockPixels();
							int i = 0;
							while (true)
							{
								int last = pixels.data.length;
								if (i >= last)
									break;

								int alpha = pixels.getAlpha(i);
								alpha = alpha & 0xFF;

								// Each alpha is inverted, so 255 becomes 0 and 200 becomes 55,
								// while the color channels stay as they are.
								byte invertedAlpha = (byte)(255 - alpha);
								pixels.setPixel(i, invertedAlpha, pixels.getRed(i), pixels.getGreen(i), pixels.getBlue(i));

								i++;
							}
							pixels.unlock();
							ByteStream stream = new ByteStream(0);
							try
							{
								bitmap.save(stream, 6);
								value = StreamUtil.toByteArray(stream);
							}
							finally
							{
								stream.close();
							}
						}
						finally
						{
							bitmap.dispose();
						}
						break;
					default:
						throw new IllegalArgumentException("Unexpected effect type");
				}
				// Stored before coloring so that later colors reuse the effect image.
				colorCache.put(-16777216, value, false);
			}

			byte[] data = ImageEffects.applyColor(value, color);
			colorCache.put(colorValue, data, false);
		}

		return colorCache.get(colorValue);
	}

	public static int chooseResolution(float val)
	{
		if (FloatUtil.nearlyEqual(val, 26))
			return 26;
		else
			return 70;
	}
}
