/*
 * Builds an SVG document whose drawing calls register fonts, paints, images and clip paths in id
 * tables and get back ids or url() references; writeDefs later emits each registered item inside
 * one defs element. Because writeDefs iterates the tables as they stand, registration through
 * getPaintValue, getImageId, getFontId and getClipPathId has to happen before it runs. The defs
 * writer is created lazily by whichever of getPaintValue or writeDefs runs first, and both use the
 * same instance. A delegate, when present, takes over text handling and id generation.
 */
package app.render;

import java.util.Map;

import style.PaintUtil;

public final class SvgDocument extends SvgDocument2
{
    /**
     * Writes paint definitions (gradients, patterns and images) into defs.
     */
    public ColorUtil2 defsWriter;
    /**
     * Cache of images referenced by the document.
     */
    public TextWriter imageCache = new TextWriter(15);
    /**
     * Serialization options for the document.
     */
    public SvgOptions options;
    /**
     * Handles text and id generation instead of the document when set;
     * null for default behavior.
     */
    public SvgDelegate delegate;
    /**
     * Stores serialized fonts.
     */
    public IdTable<Font> fontIds;
    /**
     * Stores serialized clip paths.
     */
    public IdTable<ClipPath> clipPaths;

    public SvgDocument(SvgElement writer, SvgOptions options, SvgDelegate delegate) {
        super(writer, options, 7);
        this.options = options;
        this.delegate = delegate;
        this.fontIds = new IdTable<Font>(this, 1);
        this.clipPaths = new IdTable<ClipPath>(this, 4);
    }

    /**
     * The delegate takes precedence. Without one, text reaches the base class only in font
     * embedding modes 0 and 2, and any other mode records nothing here.
     */
    @Override
    public final void registerText(String text, Font font, boolean flag) {
        if (this.delegate != null) {
            this.delegate.handleText(text, font, flag);
        }
        else if (this.options.fontEmbeddingMode == 0 ||
                this.options.fontEmbeddingMode == 2) {
            super.registerText(text, font, flag);
        }
    }

    /**
     * getImageId passes the image cache size, so ids follow insertion order unless a delegate
     * supplies its own.
     */
    @Override
    public final String createId(int index) {
        if (this.delegate != null) {
            return this.delegate.makeId(index);
        }
        return IdFormat.fromIndex(index);
    }

    @Override
    public final RenderContext createRenderContext() {
        return new SvgRenderContext(this.baseOptions.renderSettings, this.warningCallback);
    }

    /**
     * Writes, in order: embedded fonts (modes 0 and 2 only), gradients, patterns, paint images,
     * cached image elements and clip paths, all inside one defs element.
     */
    @Override
    public final void writeDefs() {
        writer.startElement("defs");
        if (this.options.fontEmbeddingMode == 0 ||
                this.options.fontEmbeddingMode == 2) {
            final GlyphMetrics glyphs = new GlyphMetrics(this);
            for (final Canvas2 usage : this.getFontUsages()) {
                // Mode 0 writes a full font element with font-face metrics followed by its glyphs.
                // Mode 2 writes only the glyphs, passing true instead of false.
                if (this.options.fontEmbeddingMode == 0) {
                    final Font font = usage.font;
                    // The id comes from the same fontIds table that getFontId uses, so text that
                    // refers to the font resolves to this element.
                    final String fontId = ((SvgDocument2) glyphs.document).getFontId(font);
                    glyphs.writer.startElement("font");
                    glyphs.writer.addAttribute("id", fontId);
                    glyphs.writer.addAttribute("horiz-adv-x", Integer.toString(GlyphMetrics.toFontUnits(font.advanceWidth, font)));
                    glyphs.writer.startElement("font-face");
                    glyphs.writer.addAttribute("font-family", font.familyName);
                    glyphs.writer.addAttribute("font-weight", PaintUtil.formatFontWeight(font.style));
                    glyphs.writer.addAttribute("font-style", PaintUtil.formatFontStyle(font.style));
                    // This scale is hard-coded, while the other metrics are converted through
                    // GlyphMetrics.toFontUnits.
                    glyphs.writer.addAttribute("units-per-em", "20480");
                    glyphs.writer.addAttribute("cap-height", Integer.toString(GlyphMetrics.toFontUnits(font.capHeight, font)));
                    // x-height is written as the sum of ascent and descent.
                    glyphs.writer.addAttribute("x-height", Integer.toString(GlyphMetrics.toFontUnits(font.extents.ascent + font.extents.descent, font)));
                    glyphs.writer.addAttribute("ascent", Integer.toString(GlyphMetrics.toFontUnits(font.extents.ascent, font)));
                    glyphs.writer.addAttribute("descent", Integer.toString(GlyphMetrics.toFontUnits(font.extents.descent, font)));
                    glyphs.writer.startElement("font-face-src");
                    glyphs.writer.startElement("font-face-name");
                    glyphs.writer.addAttribute("name", font.faceName);
                    // These three closes end font-face-name, font-face-src and font-face. Glyphs
                    // then go inside the still-open font element, which is closed after them.
                    glyphs.writer.endElement(false);
                    glyphs.writer.endElement(false);
                    glyphs.writer.endElement(false);
                    glyphs.writeGlyphs(usage, false);
                    glyphs.writer.endElement(false);
                }
                else if (this.options.fontEmbeddingMode == 2) {
                    glyphs.writeGlyphs(usage, true);
                }
            }
        }

        // Initialize paint writer upon first access
        // (when the first paint is written to document).
        if (this.defsWriter == null) {
            // Created here when no paint was requested while drawing, so the loops below find
            // empty tables.
            this.defsWriter = new ColorUtil2(this, this.writer);
        }

        // Write gradients, patterns and images.
        final ColorUtil2 defs = this.defsWriter;
        // Each gradient runs horizontally across its bounds at a constant y: bounds at x=10, y=5
        // give x1=10 and y1=y2=5, with x2 from bounds.getRight().
        for (Map.Entry<String, Paint> entry : defs.gradients) {
            final String key = entry.getKey();
            final LinearGradient gradient = (LinearGradient) entry.getValue();
            defs.writer.startElement("linearGradient");
            defs.writer.addAttribute("id", key);
            defs.writer.addAttribute("gradientUnits", "userSpaceOnUse");
            defs.writer.addAttribute("spreadMethod", "repeat");
            defs.writer.addAttribute("x1", SvgFormat.formatNumber(gradient.bounds.x, true));
            defs.writer.addAttribute("y1", SvgFormat.formatNumber(gradient.bounds.y, true));
            defs.writer.addAttribute("x2", SvgFormat.formatNumber(gradient.bounds.getRight(), true));
            defs.writer.addAttribute("y2", SvgFormat.formatNumber(gradient.bounds.y, true));
            if (gradient.getTransform() != null && !gradient.getTransform().isIdentity()) {
                defs.writer.addAttribute("gradientTransform", SvgFormat.formatTransform(gradient.getTransform()));
            }
            final GradientStop[] stops = gradient.stops;
            // Without an explicit stop list, the start and end colors become two stops at offsets
            // 0 and 1.
            if (stops == null) {
                defs.writeStop(gradient.startColor, 0.0F);
                defs.writeStop(gradient.endColor, 1.0F);
            }
            else {
                for (GradientStop stop : stops) {
                    defs.writeStop(stop.color, stop.offset);
                }
            }
            defs.writer.endElement(false);
        }
        for (Map.Entry<String, Paint> entry : defs.patterns) {
            final Paint value = entry.getValue();
            final String key = entry.getKey();
            // A pattern is first rendered to image bytes and written with a null format under its
            // table key.
            defs.writeImage(PatternRenderer.render((PatternFill) value), null, key);
        }
        for (Map.Entry<String, Paint> entry : defs.images) {
            final Paint value = entry.getValue();
            final String key = entry.getKey();
            final ImageFill imageFill;
            // Type 4 paints are converted to an ImageFill, which matches getPaintValue placing
            // types 2 and 4 in the images table.
            if (value.type == 4) {
                imageFill = PaintConverter.toImageFill((TextureFill) value);
            }
            else {
                imageFill = (ImageFill) value;
            }
            byte[] bytes;
            // If encoding throws, an empty image is written under the same key with a warning, so
            // url() references made earlier still find a definition.
            try {
                final ImageStream stream = new ImageStream(imageFill);
                try {
                    bytes = ((SvgDocument2) defs.document).getImageEncoder().encode(stream);
                }
                finally {
                    // The stream is disposed whether encoding succeeds or throws.
                    stream.dispose();
                }
            }
            catch (Exception e) {
                bytes = ImageUtil.emptyImage();
                final SvgDocument2 document = (SvgDocument2) defs.document;
                document.warningCallback.warn(2, document.documentName, "Image can not be processed. Possibly unsupported image format.");
            }
            defs.writeImage(bytes, imageFill.getImage().getFormat(), key);
        }

        if (this.imageCache.size() > 0) {
            for (int i = 0; i < this.imageCache.size(); ++i) {
                final ImageEntry imageEntry = (ImageEntry)this.imageCache.get(i);
                String href = null;
                // When images are not embedded, the data is saved as a resource named from the
                // entry id and the format's extension, and the returned value becomes the href.
                // Otherwise the bytes are inlined as a base64 data URI with the format's MIME
                // type.
                if (!((SvgDocument2) imageEntry.document).baseOptions.embedImages) {
                    href = ((SvgDocument2) imageEntry.document).saveResource(
                            StringFormat.format(
                                    "{0}.{1}", imageEntry.id, ImageFormats.extensionOf(imageEntry.format)),
                            imageEntry.data, false);
                }
                else {
                    final String xmlMimeType = ImageFormats.mimeTypeOf(imageEntry.format);
                    final String toBase64String = Base64Codec.encode(imageEntry.data);
                    final String pattern = "data:{0};base64,{1}";
                    href = StringFormat.format(pattern, xmlMimeType, toBase64String);
                }
                imageEntry.getWriter().startElement("image");
                imageEntry.getWriter().addAttribute("id", imageEntry.id);
                imageEntry.getWriter().addAttribute("xlink:href", href);
                imageEntry.getWriter().addAttribute("width", Integer.toString(imageEntry.size.width));
                imageEntry.getWriter().addAttribute("height", Integer.toString(imageEntry.size.height));
                imageEntry.getWriter().endElement(false);
            }
        }
        // Each clip path becomes a clipPath holding one path with the even-odd rule, and a single
        // ByteStore converts every path to path data.
        if (this.clipPaths.entries.count > 0) {
            final ByteStore byteStore = new ByteStore((byte) 0);
            for (Map.Entry<String, ClipPath> entry : this.clipPaths) {
                final String id = entry.getKey();
                final ClipPath clipPath = entry.getValue();
                this.writer.startElement("clipPath");
                this.writer.addAttribute("id", id);
                this.writer.startElement("path");
                this.writer.addAttribute("d", byteStore.toPathData(clipPath));
                this.writer.addAttribute("clip-rule", "evenodd");
                this.writer.endElement(false);
                this.writer.endElement(false);
            }
        }

        // Close defs.
        writer.endElement(false);
    }

    /**
     * Images are cached by bytes plus format. The first request converts the data and takes the
     * next index as its id, so the third distinct image gets index 2, and repeats return the
     * stored id without converting again.
     */
    @Override
    public final String getImageId(byte[] bytes, FilterEffect format) {
        ImageEntry imageEntry = (ImageEntry) ((ObjectMap) this.imageCache.map).get(this.imageCache.createKey(bytes, format));
        if (imageEntry == null) {
            final byte[] data = this.getImageEncoder().convert(bytes, format);
            imageEntry = new ImageEntry(this.createId(this.imageCache.size()), data, this);
            ((ObjectMap) this.imageCache.map).put(this.imageCache.createKey(bytes, format), imageEntry);
        }
        return imageEntry.id;
    }

    /**
     * Gets the SVG paint value: a color, a url() reference to a definition
     * in the defs section of the document, or "none".
     */
    public final String getPaintValue(Paint paint) {
        // Initialize paint writer upon first access
        // (when the first paint is written to document).
        if (this.defsWriter == null) {
            this.defsWriter = new ColorUtil2(this, this.writer);
        }

        final ColorUtil2 defs = this.defsWriter;
        // Null paint yields "none". Solid colors are written inline, while other known types are
        // registered in a table and returned as url(#id); unknown types also yield "none".
        if (paint == null) {
            return "none";
        }
        final IdTable<Paint> table;
        switch (paint.type) {
            case 0:
                return PaintUtil.formatColor(((SolidFill) paint).color);
            case 1:
                table = defs.patterns;
                break;
            case 2:
                table = defs.images;
                break;
            case 3:
                table = defs.gradients;
                break;
            case 4:
                table = defs.images;
                break;
            default:
                return "none";
        }
        // getId registers the paint if needed, so writeDefs emits a definition under the same id.
        return StringFormat.format("url(#{0})", table.getId(paint));
    }

    @Override
    public final String getFontId(Font font) {
        return this.fontIds.getId(font);
    }

    /**
     * Returns null when SvgFormat reports no clipping is needed, so callers can leave out the clip
     * reference. Otherwise the path is registered for writeDefs.
     */
    public final String getClipPathId(ClipPath path) {
        if (!SvgFormat.isClipRequired(path)) {
            return null;
        }
        return this.clipPaths.getId(path);
    }
}
