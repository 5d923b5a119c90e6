/*
 * Writes SVG markup for render nodes through the inherited writer, with one callback per node
 * kind. startGroup opens a <g> inside a layer, and endGroup closes both in reverse order. In the
 * default text mode, consecutive text nodes share one <text> element tracked by textOpen. For that
 * reason the image, path and group methods first call closeTextElement, and finishNode closes the
 * element before finishing the writer. When options.textMode is 2, text becomes <use> references
 * to per-code-point glyph ids inside a <g>. Image, font, paint and clip ids come from the document
 * objects.
 */
package app.render;

import app.util.BitOps;
import app.util.CollectionUtils;

public final class SvgRenderer extends AbstractRenderer {

	public SvgRenderer(SvgDocument doc) {
		super(doc);
		// The same document goes to the base class, while context keeps it typed as SvgDocument
		// for the options, clip and paint lookups below.
		context = doc;
	}

	@Override
	public final void drawBookmark(BookmarkNode pNode) {
		// Bookmarks produce no markup; only a warning with code 0 and the document source is
		// reported.
		SvgDocument2 doc = (SvgDocument2) this.document;
		doc.warnings.report(0, doc.source, "Bookmarks are not supported by SVG renderer yet.");
	}

	@Override
	public final void drawImage(ImageNode pNode) {
		// Any open <text> element is closed first so the <use> is not written inside it.
		closeTextElement();

		Transform transform;

		// Prepare to draw a raw image
		transform = new Transform();

		Bounds bounds = ShapeUtil.measure(pNode.image);
		// The destination box starts as the image's measured size and is narrowed by the crop when
		// one is set, so the scale maps the cropped area onto the node size.
		Rect3 destRect = new Rect3(0, 0, bounds.width, bounds.height);
		if (pNode.crop != null) {
			destRect = pNode.crop.apply(destRect);
		}
		float destWidth = destRect.width;
		float destHeight = destRect.height;

		// Each scale factor is target size over destination size. For example, a 100 wide box
		// drawn at width 200 gives an x ratio of 2 before normalize. The target width is the low
		// 32 bits of size reinterpreted as float bits.
		transform.scale((float) SvgFormat.normalize(Float.intBitsToFloat((int)pNode.size) / destWidth), (float)SvgFormat.normalize(BitOps.unpackHigh(pNode.size) / destHeight), 1);
		// The x position is likewise the low 32 bits of position read as a float; the translate is
		// added after the scale.
		transform.translate(Float.intBitsToFloat((int)pNode.position), CharUtil.unpackY(pNode.position), 1);

		writer.startElement("use");
		// The href points to the image id the document gives this image and crop pair.
		writer.attribute("xlink:href", StringFormat.format("#{0}", ((SvgDocument2) document).imageId(pNode.image, pNode.crop)));

		writer.attribute("width", SvgFormat.formatNumber(Float.intBitsToFloat((int)pNode.size), true));
		writer.attribute("height", SvgFormat.formatNumber(BitOps.unpackHigh(pNode.size), true));

		// An identity transform writes no transform attribute at all.
		if (!transform.isIdentity()) {
			writer.attribute("transform", SvgFormat.formatTransform(transform));
		}

		writer.endElement(false);
	}

	@Override
	public final void drawPage(PageNode pNode) {
		pageOffset = pNode.offset;

		String backgroundFill = "#ffffff";
		String backgroundStroke = "#000000";
		float backgroundStrokeWidth = 1;

		// The page offset is only stored; the border rect, with a white fill and a black stroke of
		// width 1, is written only when the document settings ask for it.
		if (((SvgDocument2)document).settings.drawPageBorder) {
			writer.startElement("rect");
			writer.attribute("x", "0");
			writer.attribute("y", "0");
			writer.attribute("width", SvgFormat.formatNumber(pNode.getWidth(), true));
			writer.attribute("height", SvgFormat.formatNumber(pNode.getHeight(), true));
			writer.attribute("style", "fill: " + backgroundFill + "; stroke: " + backgroundStroke + "; stroke-width: " + SvgFormat.formatNumber(backgroundStrokeWidth, true));
			writer.endElement(false);
		}
	}

	@Override
	public final void drawText(TextNode textNode) {
		Transform oldTransform;
		String clipPath;
		float fontSize;
		float currentX;

		// The layer opened here is closed by endLayer at the end of the method in both text modes.
		beginLayer(textNode.layer, true);

		// An empty clip reference means no clip-path attribute is written in either mode.
		clipPath = context.clipPathReference(textNode.clip);

		if (context.options.textMode == 2) {
			// Process text with glyphs paths

			fontSize = textNode.font.size / 20480.0F;

			((SvgDocument2) document).registerText(textNode.text, textNode.font.face, textNode.standalone);

			// One <g> carries the fill, clip, transform and optional fake-bold stroke for all
			// glyphs of the node; each glyph only gets its own x offset.
			writer.startElement("g");

			writer.attribute("fill", CollectionUtils.colorToString(textNode.color));
			if (StringUtil.isNotEmpty(clipPath)) {
				writer.attribute("clip-path", StringFormat.format("url(#{0})", clipPath));
			}

			oldTransform = textNode.transform;
			// Scale and translate change a copy, so the node's own transform stays as it was.
			Transform transform = oldTransform != null ? oldTransform.copy() : new Transform();
			// The steps run in this order: the fontSize scale, then the translate to the node
			// position, then the oblique transform for fake italic.
			transform.scale(fontSize, fontSize, 1);
			transform.translate(Float.intBitsToFloat((int)textNode.position), CharUtil.unpackY(textNode.position), 1);
			if (textNode.font.isFakeItalic()) {
				transform.multiply(textNode.getObliqueTransform());
			}

			if (!transform.isIdentity()) {
				writer.attribute("transform", SvgFormat.formatTransform(transform));
			}

			// Fake bold strokes the glyph outlines in the fill color with a fixed width of
			// 819.19995, which the group's fontSize scale also shrinks.
			if (textNode.font.isFakeBold()) {
				writer.attribute("stroke", CollectionUtils.colorToString(textNode.color));
				writer.attribute("stroke-width", SvgFormat.formatNumber(819.19995F, true));
			}

			String fontUID = ((SvgDocument2) document).fontId(textNode.font.face);
			int codePoint;
			currentX = 0.0F;

			// A null text becomes an empty string, so no <use> is written but an empty <g> is
			// still emitted.
			String value = textNode.text == null ? "" : textNode.text;
			int ptr = 0;
			int ch = 0;
			boolean hasNext;
			if (ptr >= value.length()) {
				hasNext = false;
			} else {
				ch = value.charAt(ptr++);
				// A high surrogate followed by a low surrogate is merged into one code point; a
				// lone surrogate is kept as its char value.
				if (CharUtil.isHighSurrogate((char) ch) && ptr < value.length() && CharUtil.isLowSurrogate(value.charAt(ptr))) {
					ch = CharUtil.toCodePoint((char) ch, value.charAt(ptr++));
				}
				hasNext = true;
			}

			while (hasNext) {
				if (ptr == 0) {
					throw new IllegalStateException("Enumerator has not been started.");
				}
				int ch2 = ch;
				codePoint = Integer.valueOf(ch2);

				writer.startElement("use");
				writer.attribute("x", SvgFormat.formatNumber(currentX, true));
				// The href joins the font id, a 'c' and the code point, e.g. font id f1 and 'A'
				// (65) give #f1c65.
				writer.attribute("xlink:href", StringFormat.format("#{0}c{1}", fontUID, codePoint));
				writer.endElement(false);

				// currentX sums the glyph advances, so each glyph starts where the previous one's
				// advance ends, in units the group's fontSize scale then shrinks.
				currentX += (float) GlyphMetrics.getAdvance(textNode.font.face.glyphs.lookup(codePoint).index, textNode.font.face);

				hasNext = false;
				// The next code point is read the same way as the first; at the end of the string
				// hasNext stays false and the loop ends.
				if (ptr < value.length()) {
					ch = value.charAt(ptr++);
					if (CharUtil.isHighSurrogate((char) ch) && ptr < value.length() && CharUtil.isLowSurrogate(value.charAt(ptr))) {
						ch = CharUtil.toCodePoint((char) ch, value.charAt(ptr++));
					}
					hasNext = true;
				}
			}

			writer.endElement(false);
		} else {
			// Process text with <text> element
			((SvgDocument2) this.document).registerText(textNode.text, textNode.font.face, textNode.standalone);

			boolean hasTransform = textNode.transform != null;
			boolean hasClipPath = StringUtil.isNotEmpty(clipPath);

			// A standalone, transformed or clipped node needs its own <text>, because transform
			// and clip-path go on that element. Any open one is closed first, and the new one is
			// closed again after the tspan.
			if (textNode.standalone || hasTransform || hasClipPath) {
				closeTextElement();
			}

			// Otherwise the tspan joins the <text> left open by a previous node, which the next
			// image, path or group call or finishNode closes.
			if (!textOpen) {
				writer.startElement("text");
				textOpen = true;
			}

			if (hasTransform && !textNode.transform.isIdentity()) {
				writer.attribute("transform", SvgFormat.formatTransform(textNode.transform));
			}
			if (hasClipPath) {
				writer.attribute("clip-path", StringFormat.format("url(#{0})", clipPath));
			}

			// Each node becomes one tspan with absolute x and y, so nodes sharing one <text>
			// element keep their own positions.
			writer.startElement("tspan");
			writer.attribute("x", SvgFormat.formatNumber(Float.intBitsToFloat((int)textNode.position), true));
			writer.attribute("y", SvgFormat.formatNumber(CharUtil.unpackY(textNode.position), true));
			writer.attribute("font-family", textNode.font.face.familyName);
			writer.attribute("font-weight", CollectionUtils.fontWeight(textNode.font.style));
			writer.attribute("font-style", CollectionUtils.fontStyle(textNode.font.style));
			writer.attribute("font-size", SvgFormat.formatNumber(textNode.font.size, true));

			if (!FloatUtil.isZero(textNode.letterSpacing)) {
				writer.attribute("letter-spacing", SvgFormat.formatNumber(textNode.letterSpacing, true));
			}

			writer.attribute("fill", CollectionUtils.colorToString(textNode.color));
			// The value of f() is divided by 255, and fill-opacity is only considered below 1,
			// e.g. 128 gives about 0.502.
			float alpha = textNode.color.f() / 255.0F;
			if (alpha < 1.0F) {
				writer.optionalAttribute("fill-opacity", SvgFormat.formatNumber(alpha, false), "1");
			}

			// stroke is written only when strokeColor differs from FlagUtil.EMPTY.
			if (!FlagUtil.equal(textNode.strokeColor, FlagUtil.EMPTY)) {
				writer.attribute("stroke", CollectionUtils.colorToString(textNode.strokeColor));
			}

			writer.text(textNode.getContent());

			writer.endElement(false);

			if (textNode.standalone || hasTransform || hasClipPath) {
				closeTextElement();
			}
		}

		endLayer(textNode.layer);
	}

	/**
	 * True while a <text> element opened by drawText in the default mode is still open; only
	 * closeTextElement resets it.
	 */
	public boolean textOpen = false;

	@Override
	public final void endGroup(GroupNode node) {
		// Text opened inside the group must close before the group's end tag; then the layer from
		// startGroup ends, mirroring its opening order.
		closeTextElement();

		writer.endElement(false);
		endLayer(node.layer);
	}

	@Override
	public final void startGroup(GroupNode node) {
		closeTextElement();

		// beginLayer comes before the <g> so endGroup can close them in reverse order.
		beginLayer(node.layer, true);

		writer.startElement("g");

		Transform transform = node.transform;
		if (transform != null && !transform.isIdentity()) {
			writer.attribute("transform", SvgFormat.formatTransform(node.transform));
		}

		String clipPathRef = context.clipPathReference(node.clip);
		if (StringUtil.isNotEmpty(clipPathRef)) {
			writer.attribute("clip-path", StringFormat.format("url(#{0})", clipPathRef));
		}
	}

	@Override
	public final void drawPath(PathNode pathNode) {
		// Closing text first keeps the path from being written inside a <text> element.
		closeTextElement();

		String fillAttr = context.paintReference(pathNode.fill);
		StrokeStyle strokeStyle = pathNode.stroke;
		// Without a stroke style the stroke paint is "none"; it is written only when the style has
		// a brush.
		String strokeAttr = strokeStyle != null ? context.paintReference(strokeStyle.brush) : "none";

		writer.startElement("path");

		// Output path data
		writer.attribute("d", pathBuffer.formatPath(pathNode.path));

		// Output transform
		if (pathNode.transform != null && !pathNode.transform.isIdentity()) {
			writer.attribute("transform", SvgFormat.formatTransform(pathNode.transform));
		}

		String clipPathRef = context.clipPathReference(pathNode.clip);
		if (StringUtil.isNotEmpty(clipPathRef)) {
			writer.attribute("clip-path", StringFormat.format("url(#{0})", clipPathRef));
		}

		// Output custom stroke style
		if (pathNode.stroke != null) {
			// Changes go to the result of copy() rather than to pathNode.stroke.
			StrokeStyle adjusted = pathNode.stroke.copy();

			float[] dashes = adjusted.dashes;
			// For these two cap pairs, each even-index entry shrinks by 1 and each odd-index entry
			// grows by 1 before width scaling, e.g. [3, 2] becomes [2, 3]. The clone keeps the
			// edits off the array read from adjusted.
			if (dashes != null && ((adjusted.lineCap == 2 && adjusted.dashCap == 2) || (adjusted.dashCap == 0 && adjusted.lineCap == 1))) {
				float[] newDashes = dashes.clone();
				for (int i = 0; i < newDashes.length; ++i) {
					if (FloatUtil.isOdd(i)) {
						newDashes[i] = newDashes[i] + 1;
					} else {
						newDashes[i] = newDashes[i] - 1;
					}
				}
				dashes = newDashes;
			}

			// Compress duplicated dash pairs
			if (dashes != null && dashes.length > 1 && !FloatUtil.isOdd(dashes.length)) {
				// An even-length pattern whose second half repeats the first is halved, which SVG
				// renders the same way: [4, 2, 4, 2] becomes [4, 2], while [4, 2, 1, 2] stays.
				int half = dashes.length / 2;
				float[] newDashes = new float[half];
				boolean matching = true;
				for (int i = 0; i < half; ++i) {
					if (dashes[i] != dashes[i + half]) {
						matching = false;
						break;
					}
					newDashes[i] = dashes[i];
				}
				if (matching) {
					dashes = newDashes;
				}
			}

			adjusted.setDashes(dashes);

			// Output stroke properties
			if (!FloatUtil.isZero(pathNode.stroke.width)) {
				// The zero check reads the node's own width, but the value written is the copy's
				// width.
				writer.attribute("stroke-width", SvgFormat.formatNumber(adjusted.width, true));
			}

			// lineCap 1 and 17 map to square, 2 and 18 to round, and any other value to butt.
			String strokeCap = "butt";
			if (adjusted.lineCap == 1) {
				strokeCap = "square";
			} else if (adjusted.lineCap == 2) {
				strokeCap = "round";
			} else if (adjusted.lineCap == 17) {
				strokeCap = "square";
			} else if (adjusted.lineCap == 18) {
				strokeCap = "round";
			}
			// The third arguments here (butt, miter, 4, 1) are SVG's initial values for these
			// properties.
			writer.optionalAttribute("stroke-linecap", strokeCap, "butt");

			String strokeLineJoin = "miter";
			if (adjusted.lineJoin == 1) {
				strokeLineJoin = "bevel";
			} else if (adjusted.lineJoin == 2) {
				strokeLineJoin = "round";
			}
			writer.optionalAttribute  ("stroke-linejoin", strokeLineJoin, "miter");

			writer.optionalAttribute  ("stroke-miterlimit", SvgFormat.formatNumber(adjusted.miterLimit, true), "4");

			// stroke and stroke-opacity need a brush; a style without one emits only width, cap,
			// join, miter and dash attributes.
			if (adjusted.brush != null) {
				writer.attribute("stroke", strokeAttr);

				float strokeOpacity = ColorUtil2.getOpacity(adjusted.brush);
				writer.optionalAttribute("stroke-opacity", SvgFormat.formatNumber(strokeOpacity, false), "1");
			}

			// Dashes are written only for a nonzero dashStyle with a non-empty pattern. The offset
			// and each entry are multiplied by the line width, e.g. [2, 3] at width 1.5 gives 3
			// and 4.5.
			if (adjusted.dashStyle != 0) {
				float[] patternArr = adjusted.dashes;
				if (patternArr != null && patternArr.length > 0) {
					writer.attribute("stroke-dashoffset", SvgFormat.formatNumber(adjusted.dashOffset * adjusted.width, true));

					float[] offsetArr = adjusted.dashes;
					float lineWidth = adjusted.width;

					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < offsetArr.length; ++i) {
						sb.append(SvgFormat.formatNumber(offsetArr[i] * lineWidth, true));
						if (i < offsetArr.length - 1) {
							sb.append(" ");
						}
					}
					writer.attribute("stroke-dasharray", sb.toString());
				}
			}
		}

		// Fill and its opacity are written for every path, stroked or not.
		writer.attribute("fill", fillAttr);
		float fillOpacity = ColorUtil2.getOpacity(pathNode.fill);
		writer.optionalAttribute("fill-opacity", SvgFormat.formatNumber(fillOpacity, false), "1");

		// Output fill rule
		String fillRule = pathNode.path.fillMode == 0 ? "evenodd" : "nonzero";
		writer.attribute("fill-rule", fillRule);

		writer.endElement(false);
	}

	@Override
	public final void finishNode() {
		closeTextElement();
		// Any open <text> is closed before the writer is finished.
		writer.finish();
	}
	public long pageOffset = 0L;
	/**
	 * Reused by drawPath to format each node's path data.
	 */
	public ByteStore pathBuffer = new ByteStore((byte) 0);
	public SvgDocument context;
	/**
	 * This only acts in the default text mode; in mode 2 it leaves the writer untouched.
	 */
	public final void closeTextElement() {
		if (textOpen && !(context.options.textMode == 2)) {
			writer.endElement(false);
			textOpen = false;
		}
	}
}
