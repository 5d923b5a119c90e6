/*
 * Bundles several unrelated jobs behind one class: each constructor stores a kind code and fills
 * the untyped target, source and resources fields, and each method casts those fields to the types
 * it expects, so a method works only on an instance built by the matching constructor. The PDF
 * methods find or create named paint and image resources in the document catalog and write
 * content-stream operators through a graphics context, while beginGroup and restoreGroup keep a
 * stack of saved clip and paint state. The font methods need readTableDirectory or validate to run
 * before selectTable or readTable, because the directory map those two search is built there. The
 * image methods unpack palette-indexed, 16-bit or planar pixel data into a bitmap and return its
 * encoded bytes, and the rest read through whichever byte-order reader is set or write
 * little-endian values through a scratch buffer.
 */
package app.render;

import app.util.CollectionUtils;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Multi-role helper whose behaviour depends on {@code kind}: PDF content and paint output,
 * sfnt table reading, bitmap conversion and big/little-endian stream access.
 */
public class PdfWriter implements ContentSink {
  /**
   * Set by every constructor; only writeTo and getFontSource branch on it, while the other methods
   * depend on what the three Object fields hold.
   */
  public int kind;
  /**
   * The meaning of this field and the two below depends on the constructor used; every method
   * casts them without a type check, so the wrong kind of instance fails with a
   * ClassCastException.
   */
  public Object target;
  public Object source;
  public Object resources;

  public void checkLineStyle(StrokeStyle pen, int endKind) {
    // Both the start cap and the end cap must have the endKind bit set. For a dashed pen, endKind
    // 0 accepts only dashCap 0 and endKind 1 accepts only dashCap 2; any other endKind always
    // counts as unsupported. For example, endKind 1 with dashStyle 3 and dashCap 0 sets
    // capUnsupported.
    boolean styleUnsupported = !BitUtil.isSet(pen.startCap, endKind)
        || !BitUtil.isSet(pen.endCap, endKind);
    // dash caps only matter for dashed lines; each end kind accepts a single cap value
    boolean capUnsupported = pen.dashStyle != 0
        && !(endKind != 0 ? endKind == 1 && pen.dashCap == 2 : pen.dashCap == 0);
    // One warning covers both kinds of mismatch; this method only logs and leaves pen as it was
    // passed.
    if (styleUnsupported || capUnsupported) {
      ((PdfDocument) target).diagnostics.logger().log(2, 5,
          "Styles of line start, end or dash caps are unsupported and have been changed.");
    }
  }

  /**
   * Searches the table map that readTableDirectory stored in resources and moves the font reader's
   * stream to that table's start, so the next read begins inside the table.
   */
  public void selectTable(final String tableTag) {
        ByteChecksum entry = (ByteChecksum) CharUtil.lookup((TableMap) resources, tableTag);
        if (entry == null)
        {
            // A tag missing from the directory is fatal; the message names the tag that was asked
            // for.
            throw new IllegalStateException(StringFormat.format("Cannot find table '{0}' in the font file.", tableTag));
        }
        ((BinaryReader) target).source.stream.seek(entry.offset & 0xffffffffL);
    }

  /**
   * Kind 3 hands the whole job to the outline item held in source. Every other kind writes each
   * element of the target list in order, passing source as the shared resource map.
   */
  public void writeTo(final ContentSink writer) {
        switch (kind) {
            case 3:
                ((OutlineItem) source).writeTo(writer);
                return;
            default:
                for (int i = 0; i < ((ArrayList) target).size(); i++) {
                    ((WritableObject) ((ArrayList) target).get(i)).write(writer, (ResourceMap) source);
                }
                return;
        }
    }

  /**
   * Picks a replacement colour: black, unless the paint is a shading (kind 4) with at least one
   * stop, in which case the first stop's colour is used. For example, stops [red, blue] give a
   * solid red. A warning is logged, then setSolidBrush applies the colour.
   */
  public void fallbackBrush(final Paint source, final boolean stroke) {
        FlagUtil color = FlagUtil.BLACK;
        if (source.kind == 4) {
            ShadingStop[] stops = ((ShadingPaint)source).stops;
            color = ((stops != null) && (stops.length > 0)) ? stops[0].color : color;
        }
        final SolidPaint brush = new SolidPaint(color);
        ((PdfDocument) target).diagnostics.logger().log(2, 5, "Can't use specified brush. Using solid brush instead.");
        (this).setSolidBrush(brush, stroke);
    }

  /**
   * An empty array returns early, so neither the encoder nor the stream is touched. Otherwise the
   * encoder held in resources turns all the chars into bytes, which go to the target stream.
   */
  public void writeChars(final char[] chars) {
        if (chars.length == 0) {
            return;
        }
        final byte[] buffer = ((TextEncoder) resources).encode(chars, 0, chars.length);
        writeBytes(buffer);
    }

  /**
   * Chooses a decoder by the bits value: 5 selects the 16-bit 5-5-5 decoder, 8 the planar channel
   * decoder, and 1, 2 or 4 the palette-index decoder. Any other value returns the empty byte array
   * from ShapeUtil.
   */
  public byte[] encodeImage(final ImageInfo info) {
    ImageParams params = (ImageParams) source;
    if (params.bits == 5) {
      return toRgbBytes();
    }
    if (params.bits == 8) {
      return toRgbaBytes();
    }
    if (params.bits == 1 || params.bits == 2 || params.bits == 4) {
      return toArgbBytes();
    }
    return ShapeUtil.emptyBytes();
  }

  /**
   * Builds the outline depth first. Each child subtree is built fully, then appended to this
   * item's doubly linked child list, and the list's first, last and parent pointers are set. For
   * example, children A, B, C give first = A, last = C, A.next = B, B.prev = A, B.next = C and
   * C.prev = B. Only the root call passes top as given; every nested call passes false.
   */
  public OutlineItem buildOutlineTree(final OutlineNode section, final boolean top) {
    OutlineItem dest = new OutlineItem((PdfDocument) target, (OutlineTarget) section.target, section.title, top);

    for (OutlineNode child : section.children) {
      OutlineItem last = buildOutlineTree(child, false);
      if (dest.first == null) {
        dest.first = last;
      } else {
        // Appends after the current last child, so the outline keeps the order of
        // section.children.
        OutlineItem prev = dest.last;
        prev.next = last;
        last.prev = prev;
      }

      // Updated on every pass, including the first, so a single child ends up as both first and
      // last.
      dest.last = last;
      last.parent = dest;
    }

    return dest;
  }

  /**
   * Starts a clip group. The current clipStart and clipEnd are saved, the previous clipEnd and the
   * new clip are added to the clip, clipEnd is reset, and the clip is applied only when the new
   * clip is non-empty. The paint-side clip stack and paint path are saved as well, and the stack
   * is folded into combinedClip before being reset. restoreGroup pops the entry pushed here and
   * puts both sides back.
   */
  public void beginGroup(int kind, Transform clip) {
    GraphicsState grState = (GraphicsState) source;
    Pair clipSpan = new Pair(grState.clipStart, grState.clipEnd);
    grState.clip = grState.clip.copy();
    grState.clip.add(grState.clipEnd);
    grState.clip.add(clip);
    grState.clipEnd = new Transform();
    if (!clip.isEmpty()){
      grState.applyClip();
    }

    PaintState paintState = (PaintState) target;
    ClipState clipState = paintState.clipStack;
    PaintPath pathSpan = paintState.paintPath;
    Pair paintScope = new Pair(clipState, pathSpan);
    // Folds the clip stack into the combined clip before the reset on the next line, so the
    // clipping in force is kept while the group starts with an empty stack.
    paintState.combinedClip = paintState.combinedClip.intersect(clipState);
    paintState.clipStack = Clips.NONE;
    // Level 1 is the only level that currentClip and currentPath take into account, and every
    // entry pushed here has it.
    GroupEntry group = new GroupEntry(kind, 1, clipSpan, paintScope);
    ((Registry) resources).push(group);
  }

  /**
   * When the document's colour space is not RGB and the colour is not fully opaque, each channel
   * is interpolated between white and the colour by alpha/255, and alpha becomes 255. For example,
   * alpha 128 gives a factor of about 0.502. The resulting colour, opaque or not, is drawn by the
   * renderer.
   */
  public void setSolidBrush(final SolidPaint source, final boolean stroke) {
    FlagUtil color = source.color;
    if (!((PdfDocument) target).diagnostics.colorSpace.isRgb() && source.color.alpha() < 255) {
      FlagUtil white = FlagUtil.WHITE;
      float factor = (float)color.alpha() / 255.0F;
      int r = Helper.interpolate(white.red(), color.red(), factor);
      int g = Helper.interpolate(white.green(), color.green(), factor);
      int b = Helper.interpolate(white.blue(), color.blue(), factor);
      color = new FlagUtil(255, r, g, b);
      ((PdfDocument) target).diagnostics.logger().log(2, 5,
          "Transparency does not conforms with PDF/A standard. Transparent brush has been made opaque.");
    }
    ((PdfDocument) target).renderer.drawSolid(color, stroke, (GraphicsContext) this.source, (PageContext) resources);
  }

  /**
   * Solid paints go straight to setSolidBrush. Other paints reuse the first catalog resource that
   * matches the brush, or create one when worldSize is non-empty. The resource is then added to
   * the page, the fill or stroke colour space is switched to Pattern, and the pattern is selected.
   * Paints that end with no resource fall back to a solid brush.
   */
  public void setPaint(final Paint brush, final boolean stroke, final Bounds worldSize, final Bounds localSize) {
        switch (brush.kind) {
            case 0:
                setSolidBrush((SolidPaint)brush, stroke);
                return;
        }

        // The local resources below is the catalog's page resources; it hides the field of the
        // same name for the rest of this method.
        PageContext page = (PageContext) this.resources;
        PageResources resources = ((PdfDocument) page.document).catalog.resources;
        PaintResource resource = null;

        for (PaintResource res : resources.paints.values()) {
            if (res.matches(brush)) {
                resource = res;
                break;
            }
        }

        // An empty worldSize never creates a resource, so a brush with no existing match is drawn
        // through fallbackBrush.
        if (resource == null && !worldSize.isEmpty()) {
          // Names are numbered from the current table size; for example, two stored paints make
          // the next name from "/P" and 3.
          String name = PageResources.name("/P", resources.paints.count + 1);
          switch (brush.kind) {
            case 1:
              resource = new GradientResource(resources.document, name, (GradientPaint)brush);
              break;
            case 2:
              ImagePaint pattern = (ImagePaint)brush;
              resource = new ImageResource(resources.document, name, resources.images.register(pattern), worldSize);
              break;
            case 3:
              FormPaint form = (FormPaint)brush;
              resource = new FormResource(resources.document, name, form, worldSize);
              break;
            case 4:
              ImagePaint image = BrushConverter.renderVisual((ShadingPaint)brush, localSize);
              resource = new ImageResource(resources.document, name, resources.images.register(image), worldSize);
              break;
          }

          // only newly created paint resources are added to the shared table
          if (resource != null) {
              resources.paints.put(resource.name, resource);
          }
        }

        // Matched and newly created resources alike are recorded in the page's colour table, so
        // the page's resource dictionary lists every pattern it uses.
        if (resource != null) {
            ((TableMap) page.colors).put(resource.name, resource);
        }

        if (resource != null) {
            Pair renderer = ((PdfDocument) target).renderer;
            GraphicsContext context = (GraphicsContext) source;
            // Pending graphics state is written first, so that it appears before the colour
            // operators below.
            if (renderer.hasPendingState()) {
                renderer.applyPendingState(1.0F, 1.0F, context, page);
            }
            ColorState colors = (ColorState) renderer.first;
            ColorSpaceKind current = stroke ? colors.strokeSpace : colors.fillSpace;
            ColorSpaceKind pattern = ColorSpaceKind.PATTERN;
            // The colour space is tracked per fill or stroke in ColorState, so "/Pattern cs" or
            // "/Pattern CS" is written only when that side is not already in Pattern space.
            if (current != pattern) {
                if (stroke) {
                    colors.strokeSpace = pattern;
                } else {
                    colors.fillSpace = pattern;
                }
                context.writer.format("{0} {1}", "/Pattern", stroke ? "CS" : "cs");
                context.writer.write(" ");
            }
            context.writer.format("{0} {1}", resource.name, stroke ? "SCN" : "scn");
            context.writer.write(" ");
            // Each call with transparency parameters creates and applies a new named graphics
            // state, numbered from the size of the extGStates collection plus one, and registers
            // it in the page's table.
            if (resource.transparency() != null) {
                GraphicsStateParams params = resource.transparency();
                String stateName = PageResources.name("/GS", resources.extGStates.size() + 1);
                GraphicsStateResource state = new ExtGraphicsState(resources.document, stateName, params);
                CollectionUtils.add(resources.extGStates, state);
                ((TableMap) page.extGStates).put(state.name, state);
                renderer.applyGraphicsState(state, context);
            }
        } else {
            fallbackBrush(brush, stroke);
        }

  }

  /**
   * Writes an image as an XObject call framed by beginImage and endImage. The filter transform and
   * any pending state are applied first, the image is looked up in or added to the catalog, it is
   * listed on the page, and a "Do" operator is written.
   */
  public void drawImage(final byte[] data, final Transform filter, final FilterEffect source, final Transform target) {
    Transform t = target.copy();
    t.setRange(filter, 0);
    ((PdfDocument) this.target).renderer.beginImage((GraphicsContext) this.source);
    ((PdfDocument) this.target).renderer.transform(filter, (GraphicsContext) this.source);
    Pair renderer = ((PdfDocument) this.target).renderer;
    if (renderer.hasPendingState()) {
      renderer.applyPendingState(1.0F, 1.0F, (GraphicsContext) this.source, (PageContext) resources);
    }
    PageContext page = (PageContext) this.resources;
    PageResources pageResources = ((PdfDocument) page.document).catalog.resources;
    Pair cache = pageResources.imageCache;
    // identical image data is shared as a single XObject
    ImageObject obj = (ImageObject) ((Cache) cache.second).get(cache.imageKey(data, source));
    // On a cache miss the new object is named from the XObject count plus one, stored in the cache
    // under the same key, and added to the catalog's XObject table.
    if (obj == null) {
      String name = PageResources.name("/X", pageResources.xobjects.count + 1);
      obj = new ImageObject(pageResources.document, name, data, source);
      Pair imageCache = pageResources.imageCache;
      ((Cache) imageCache.second).put(imageCache.imageKey(data, source), obj);
      pageResources.xobjects.put(obj.name, obj);
    }
    ((TableMap) page.xobjects).put(obj.name, obj);
    // The transform prepared at the start is appended to the object's filter list on every draw,
    // whether the object is new or came from the cache.
    CollectionUtils.add(obj.info.filters, t);
    ((GraphicsContext) this.source).writer.formatLine("{0} Do", obj.name);
    ((GraphicsContext) this.source).writer.write(" ");
    ((PdfDocument) this.target).renderer.endImage((GraphicsContext) this.source);
   }

  /**
   * Finds the innermost entry with both the given kind and level. If one is found, it pops that
   * entry and every entry above it. For example, on the stack [A(k1), B(k2), C(k1)], asking for k2
   * pops C and then B and returns B. With no match the stack is left untouched and null is
   * returned.
   */
  public GroupEntry popMatchingGroup(int kind, int level) {
    GroupEntry result = null;
    Registry stack = (Registry) resources;
    int size = stack.size();

    // scans from the top down, so the innermost matching entry wins
    while (size > 0) {
      size--;
      GroupEntry entry = (GroupEntry) stack.elementAt(size);
      if (entry.kind == kind && entry.level == level) {
        result = entry;
        break;
      }
    }

    if (result == null) {
      return null;
    } else {
      // Entries above the match are popped and dropped, so groups nested inside the one being
      // closed are closed too.
      while (((Registry) resources).size() > 0) {
        GroupEntry entry = (GroupEntry) ((Registry) resources).pop();
        if (entry == result) {
          return entry;
        }
      }

      return null;
    }
  }

  /**
   * Undoes beginGroup for the matched entry. The saved clipStart and clipEnd come back from
   * entry.before, and the clip is rebuilt from the level-1 entries still on the stack. The clip
   * stack and paint path come back from entry.after, and the combined clip is recomputed the same
   * way. The pop must happen first, so that currentPath and currentClip see only the groups that
   * remain open.
   */
  public void restoreGroup(int kind, int level) {
    GroupEntry entry = this.popMatchingGroup(kind, level);
    if (entry != null) {
      GraphicsState grState = (GraphicsState) source;
      Pair lastClip = entry.before;
      Transform clip = currentPath();
      grState.clipStart = (Transform) lastClip.first;
      grState.clipEnd = (Transform) lastClip.second;
      grState.clip = clip;
      grState.applyClip();
      PaintState paintState = (PaintState) target;
      Pair scope = entry.after;
      ClipState clipState = currentClip();
      paintState.clipStack = (ClipState) scope.first;
      paintState.combinedClip = clipState;
      paintState.paintPath = (PaintPath) scope.second;
      paintState.update();
    }
  }

  /**
   * For kind 1, target is a BinaryReader and its underlying stream is returned; every other kind
   * treats target as the stream itself.
   */
  public DataStream getFontSource() {
    return (kind != 1) ? ((DataStream)target) : (((BinaryReader)target).source.stream);
  }

  /**
   * Reads the sfnt header as the version, the table count and three skipped ushort fields
   * (searchRange, entrySelector and rangeShift in the sfnt layout). It then reads one 16-byte
   * record per table: the tag, the checksum, the offset and a length stored in depth. Records go
   * into a map keyed by tag. For example, a count of 3 reads 48 bytes of records. The header
   * replaces source even when false is returned.
   */
  public boolean readTableDirectory() {
    BinaryReader reader = (BinaryReader) target;
    FontHeader header = new FontHeader();
    header.version = reader.readInt();
    header.numTables = reader.readUnsignedShort();
    // the remaining header fields are skipped
    reader.readUnsignedShort();
    reader.readUnsignedShort();
    reader.readUnsignedShort();
    source = header;
    // 0x00010000 or "OTTO"
    if ((header.version != 65536 && header.version != 1330926671) || (header.numTables & '\uffff') <= 0) {
      return false;
    } else {
      resources = new TableMap<>(true);

      // The count is masked to 0..65535, so a count read as a negative short still loops the
      // intended number of times.
      for(int i = 0; i < (((FontHeader)source).numTables & '\uffff'); ++i) {
        BinaryReader entryReader = (BinaryReader) target;
        ByteChecksum entry = new ByteChecksum();
        // The 4 tag bytes are decoded with the platform default charset.
        entry.name = new String(entryReader.readBytes(4));
        entry.checksum = entryReader.readInt();
        entry.offset = entryReader.readUInt32();
        entry.depth = entryReader.readUInt32();
        ((TableMap)resources).add(entry.name, entry);
      }

      return true;
    }
  }

  /**
   * Decodes palette-indexed pixels of 1, 2 or 4 bits. Each index is looked up in the palette, and
   * indices with no colour become transparent. The bitmap is encoded into a buffer that is closed
   * in a finally block, and the bitmap itself is closed in the outer finally, even when encoding
   * throws.
   */
  public byte[] toArgbBytes() {
    int width = (int)((ImageParams) source).info.width;
    int height = (int)((ImageParams) source).info.height;
    Bitmap bitmap = new Bitmap(width, height, 96.0F, 96.0F);

    try {
      PixelAccess data = bitmap.lock();
      int stride = 0;

      for(int y = 0; y < bitmap.getHeight(); ++y) {
        for(int x = 0; x < bitmap.getWidth(); ++x) {
          // stride counts components, not bytes; readComponent turns it into a byte and a bit
          // shift. For example, with width 3 the stride after row 0 is 3, padded to 4, so row 1
          // starts at component 4.
          int pos = readComponent(stride);
          Palette palette = (Palette) resources;
          FlagUtil color = ((ColorMap) palette.colors).get(pos) == null ? FlagUtil.TRANSPARENT : (FlagUtil) ((ColorMap) palette.colors).get(pos);
          byte b = (byte)color.blue();
          byte g = (byte)color.green();
          byte r = (byte)color.red();
          byte a = (byte)color.alpha();
          data.setPixel(y * bitmap.getWidth() + x, a, r, g, b);
          ++stride;
        }

        // rows are padded to an even number of entries
        if (stride % 2 > 0) {
          ++stride;
        }
      }

      data.unlock();
      ByteBuffer output = new ByteBuffer(0);

      byte[] bytes;
      try {
        bitmap.write((output), 6);
        bytes = output.toArray();
      } finally {
        output.close();
      }

      return bytes;
    } finally {
      bitmap.close();
    }
  }

  /**
   * Each pixel is two bytes: red in bits 0-4, green in bits 5-9 and blue in bits 10-14, with bit
   * 15 ignored and alpha fixed at 0xFF. For example, 0x7C00 gives red 0, green 0 and blue 255. The
   * offset runs on across rows with no padding.
   */
  public byte[] toRgbBytes() {
    int width = (int)((ImageParams) source).info.width;
    int height = (int)((ImageParams) source).info.height;
    Bitmap bitmap = new Bitmap(width, height, 96.0F, 96.0F);

    try {
      PixelAccess data = bitmap.lock();
      int stride = 0;

      for(int y = 0; y < bitmap.getHeight(); ++y) {
        for(int x = 0; x < bitmap.getWidth(); ++x) {
          int pixel = CharUtil.readUInt16(((byte[])target), stride) & '\uffff';
          byte r = scaleComponent(pixel & 31);
          byte g = scaleComponent(pixel >> 5 & 31);
          byte b = scaleComponent(pixel >> 10 & 31);
          byte a = -1;
          data.setPixel(y * bitmap.getWidth() + x, a, r, g, b);
          stride += 2;
        }
      }

      data.unlock();
      ByteBuffer output = new ByteBuffer(0);

      byte[] bytes;
      try {
        bitmap.write((output), 6);
        bytes = output.toArray();
      } finally {
        output.close();
      }

      return bytes;
    } finally {
      bitmap.close();
    }
  }

  /**
   * Rows are planar: each row takes width * components bytes. With 4 components the layout is an
   * alpha plane followed by the red, green and blue planes; with 3 there is no alpha plane. For
   * example, width 2 with 4 components puts row 1, pixel 0 at alpha 8, red 10, green 12 and blue
   * 14.
   */
  public byte[] toRgbaBytes() {
    ImageParams params = (ImageParams) source;
    int width = (int)params.info.width;
    int height = (int)params.info.height;
    Bitmap bitmap = new Bitmap(width, height, 96.0F, 96.0F);

    try {
      PixelAccess data = bitmap.lock();
      // Starts at -1, which is 0xFF and fully opaque. With 3 components it never changes; with 4
      // components every pixel overwrites it.
      byte alpha = -1;

      for(int y = 0; y < bitmap.getHeight(); ++y) {
        // Reset for each row, because the row base offset is computed separately from y.
        int stride = 0;

        // each row stores its channels as consecutive planes of one row width each
        for(int x = 0; x < bitmap.getWidth(); ++x) {
          int redPos = y * bitmap.getWidth() * ((ImageParams) source).components + stride;
          int greenPos = y * bitmap.getWidth() * ((ImageParams) source).components + stride + bitmap.getWidth();
          int bluePos = y * bitmap.getWidth() * ((ImageParams) source).components + stride + bitmap.getWidth() * 2;
          if (((ImageParams) source).components == 4) {
            int alphaPos = y * bitmap.getWidth() * ((ImageParams) source).components + stride;
            alpha = ((byte[])target)[alphaPos];
            redPos += bitmap.getWidth();
            greenPos += bitmap.getWidth();
            bluePos += bitmap.getWidth();
          }

          byte b = ((byte[])target)[bluePos];
          byte g = ((byte[])target)[greenPos];
          byte r = ((byte[])target)[redPos];
          data.setPixel(y * bitmap.getWidth() + x, alpha, r, g, b);
          ++stride;
        }
      }

      data.unlock();
      ByteBuffer output = new ByteBuffer(0);

      byte[] bytes;
      try {
        bitmap.write((output), 6);
        bytes = output.toArray();
      } finally {
        output.close();
      }

      return bytes;
    } finally {
      bitmap.close();
    }
  }

  /**
   * Ends the current content line with CR LF.
   */
  @Override
  public void flush() {
    ((ContentStream) resources).writer.write("\r\n");
  }

  /**
   * Content is split into batches: once the current stream holds 500 or more items it is flushed
   * to the sink held in source and replaced. The item that triggered the flush goes into the new
   * stream.
   */
  @Override
  public void add(ContentItem item) {
        ContentStream stream = (ContentStream) resources;
        // full streams are handed to the sink and replaced by a fresh one
        if (stream.size >= 500) {
            stream.flushTo((ContentSink) source);
            resources = null;
            resources = new ContentStream((PdfDocument) target);
        }

        ((ContentStream) resources).add(item);
    }

  /**
   * Returns the writer of the current stream, which add replaces after each flush, so a reference
   * kept from an earlier call may point to a stream already handed off.
   */
  @Override
  public Pair getContent() {
    return ((ContentStream) resources).writer;
  }

  /**
   * Reports whether the queue built by the kind 3 constructor has no entries.
   */
  public boolean isEmpty() {
    return ((StreamQueue) resources).entries.list.size() == 0;
  }

  /**
   * Whichever reader the byte-order constructor set decides the path: a non-null source means the
   * big-endian reader, otherwise the little-endian reader in target. The readInt, readShort and
   * unsigned variants below choose the same way.
   */
  public int readBytes(byte[] data, int offset, int length) {
    return source != null ? ((BinaryReader) source).source.stream.read(data, offset, length) : ((BinaryReaderLE) target).stream.read(data, offset, length);
  }

  /**
   * Loads the entries lazily; once resources is set, later calls do nothing. A pending build held
   * in source is waited on, and any failure is rethrown wrapped in a RuntimeException. Otherwise a
   * build runs at once from the iterable held in target.
   */
  public void loadTables() {
    if (resources == null) {
      if (source != null) {
        PendingBuild pending = (PendingBuild) source;
        try {
          pending.future.get();
        } catch (Exception e) {
          throw new RuntimeException(e);
        }

        resources = ((PendingBuild) source).result;
        // Clearing source after taking the result means the future is never waited on a second
        // time.
        source = null;
      } else {
        PendingBuild builder = new PendingBuild((Iterable) target);
        resources = builder.build();
      }

    }
  }

  /**
   * Intersects the clip stacks saved by every level-1 entry still on the stack; with no such entry
   * the result stays Clips.NONE.
   */
  public ClipState currentClip() {
    ClipState result = Clips.NONE;
    Registry stack = (Registry) resources;
    int size = stack.size();

    while (size > 0) {
      size--;
      GroupEntry entry = (GroupEntry) stack.elementAt(size);
      if (entry.level == 1) {
        result = result.intersect((ClipState) entry.after.first);
      }
    }

    return result;
  }

  /**
   * Collects the clipEnd transforms saved by level-1 entries, from the top of the stack down; an
   * empty stack gives a fresh empty transform.
   */
  public Transform currentPath() {
    Transform result = new Transform();
    Registry stack = (Registry) resources;
    int size = stack.size();

    while (size > 0) {
      size--;
      GroupEntry entry = (GroupEntry) stack.elementAt(size);
      if (entry.level == 1) {
        result.add((Transform) entry.before.second);
      }
    }

    return result;
  }

  /**
   * Extracts the component at index position from the packed bytes in target, with the first
   * component in each byte in the highest bits. For example, with bits 2 and position 5: start =
   * 10/8 = 1, offset = 8 - (2 + 10 % 8) = 4, the mask is 0x30, and the result is (byte1 & 0x30) >>
   * 4. Widths other than 1, 2, 4 and 8 throw.
   */
  public int readComponent(int position) {
    ImageParams params = (ImageParams) source;
    int start = params.bits * position / 8;
    int offset = 8 - (params.bits + position * params.bits % 8);
    int bits = 0;
    switch (params.bits) {
      case 1:
        bits = 1;
        break;
      case 2:
        bits = 3;
        break;
      case 4:
        bits = 15;
        break;
      case 8:
        bits = 255;
        break;
      default:
        throw new IllegalArgumentException("Unexpected component size. Size must be 1, 2, 4 or 8.");
    }

    int mask = (bits & 255) << offset;
    int value = (((byte[])target)[start] & 255) & mask;
    return value >> offset;
  }

  /** Scales a 5-bit colour component to the 0..255 range. */
  public static byte scaleComponent(int value5Bit) {
    // Rounds up, so 0 gives 0, 1 gives 9 (8.2 rounded up), 16 gives 132 and 31 gives 255; the cast
    // stores 255 as the byte -1.
    double factor = Math.ceil(value5Bit / 31.0 * 255.0);
    return (byte)((int)factor);
  }

  /**
   * selectTable positions the stream and throws for an unknown tag. The same entry is then looked
   * up again, and its length, masked to unsigned and cast to int, sets how many bytes are read.
   */
  public byte[] readTable(String tag) {
    (this).selectTable(tag);
    ByteChecksum entry = (ByteChecksum) CharUtil.lookup((TableMap) resources, tag);
    return ((BinaryReader) target).readRange((int)(entry.depth & 0xffffffffL));
  }

  /**
   * Each element of the resources list accepts the visitor in list order.
   */
  public void visitAll(Visitor visitor) {
    for (Visitable item : (ArrayList<Visitable>) resources) {
      item.accept(visitor);
    }
  }

  /**
   * Always strokes and passes an empty local size, which only matters for shading paints, since
   * those are rendered at localSize.
   */
  public void setPaintDefault(Paint brush, Bounds worldSize) {
    setPaint(brush, true, worldSize, Bounds.EMPTY);
  }

  /**
   * Masks the signed int into 0..4294967295; for example, -1 becomes 4294967295.
   */
  public long readUnsignedInt() {
    int value = source != null ? ((BinaryReader) source).readInt() : ((BinaryReaderLE)target).readInt();
    return value & 4294967295L;
  }

  /**
   * Little-endian, through the scratch buffer in source; for example, 0x01020304 is written as 04
   * 03 02 01.
   */
  public void writeInt(int value) {
    byte[] buffer = (byte[]) source;
    buffer[0] = (byte)value;
    buffer[1] = (byte)(value >>> 8);
    buffer[2] = (byte)(value >>> 16);
    buffer[3] = (byte)(value >>> 24);
    ((DataStream)target).write(buffer, 0, 4);
  }

  @Override
  public void visit(Pair txt) {
  }

  public void close() {
    ((DataStream)target).close();
  }

  public void endWrite() {
    ((DataStream)target).endWrite();
  }

  public void write(byte[] data) {
    write(data, 0, data.length);
  }

  /**
   * Despite its name, this fills data by reading through readBytes until length bytes have arrived
   * or a read returns 0 or less, which stops early and leaves the rest unfilled. The check offset
   * + length < 0 catches int overflow, for example offset 10 with length Integer.MAX_VALUE.
   */
  public void write(byte[] data, int offset, int length) {
    if (offset < 0 || length < 0 || offset + length > data.length || offset + length < 0) {
      throw new IndexOutOfBoundsException("off < 0 || len < 0 || off + len > b.length!");
    }

    for(int n = 0; length > 0; length -= n) {
      n = readBytes(data, offset, length);
      if (n <= 0) {
        break;
      }

      offset += n;
    }

  }

  public int readInt() {
    return source != null ? ((BinaryReader) source).readInt() : ((BinaryReaderLE)target).readInt();
  }

  public short readShort() {
    return source != null ? ((BinaryReader) source).readShort() : ((BinaryReaderLE)target).readShort();
  }

  /**
   * Masking widens the signed short without sign extension; for example, -1 becomes 65535.
   */
  public int readUnsignedShort() {
    int data = source != null ? ((BinaryReader) source).readShort() : ((BinaryReaderLE)target).readShort();
    return data & '\uffff';
  }

  /**
   * Moves the raw stream kept in resources by the byte-order constructor to the absolute position
   * given.
   */
  public void writeLong(long value) {
    ((DataStream) resources).seek(value);
  }

  /**
   * Reuses the first byte of the scratch buffer, so this shares that buffer with writeInt and
   * writeShortLE.
   */
  public void writeByte(byte value) {
    ((byte[]) source)[0] = value;
    ((DataStream)target).write((byte[])source, 0, 1);
  }

  public void writeBytes(byte[] value) {
    ((DataStream)target).write(value, 0, value.length);
  }

  /**
   * Triggers the lazy load first, so the first call may block on a pending build.
   */
  public Collection<BuiltEntry> getEntries() {
    this.loadTables();
    return (Collection)resources;
  }

  /**
   * Low byte first; for example, 0x1234 is written as 34 12.
   */
  public void writeShortLE(short value) {
    byte[] buffer = (byte[]) source;
    buffer[0] = (byte)value;
    buffer[1] = (byte)(value >>> 8);
    ((DataStream)target).write(buffer, 0, 2);
  }

  /**
   * On success the header is in source and the table map is in resources, ready for selectTable
   * and readTable.
   */
  public void validate() {
    if (!(this).readTableDirectory()) {
      throw new IllegalStateException("The sfnt file is not valid.");
    }
  }

  /**
   * The low word is written before the high word, and each word little-endian, so the whole long
   * comes out little-endian; for example, 0x0000000100000002 becomes 02 00 00 00 01 00 00 00.
   */
  public void writeIntPair(long value) {
    this.writeInt((int)value);
    this.writeInt((int)(value >>> 32L));
  }

  public void writeRaw(byte[] data, int offset, int length) {
    ((DataStream)target).write(data, offset, length);
  }

  /**
   * Kind 7 gets three lists, 11 a target list only, 14 nothing and 15 a Storage in resources. Any
   * other kind gets a target list and two resource maps, which is the layout the default branch of
   * writeTo uses.
   */
  public PdfWriter(int kind) {
    this.kind = kind;
    switch (kind) {
      case 7:
        target = new ArrayList<>();
        source = new ArrayList<>();
        resources = new ArrayList<>();
        break;
      case 11:
        target = new ArrayList<>();
        break;
      case 14:
        break;
      case 15:
        resources = new Storage(4);
        break;
      default:
        target = new ArrayList<>();
        source = new ResourceMap<>(false);
        resources = new ResourceMap<>(false);
        break;
    }
  }

  /**
   * The three inputs go to target, source and resources in that order, as BinaryReader for kind 13
   * and ByteArrayReader otherwise.
   */
  public PdfWriter(ByteBuffer input1, ByteBuffer input2, ByteBuffer input3, int right) {
    kind = right;
    if (right == 13) {
      target = new BinaryReader(input1, 0);
      source = new BinaryReader(input2, 0);
      resources = new BinaryReader(input3, 0);
    } else {
      target = new ByteArrayReader(input1, 0);
      source = new ByteArrayReader(input2, 0);
      resources = new ByteArrayReader(input3, 0);
    }

  }

  /**
   * Kind 17 is the writer form: the raw stream goes in target, a default encoder in resources, and
   * a 16-byte scratch buffer in source for the little-endian writes. Every other kind wraps the
   * stream in a BinaryReader for the font and table methods.
   */
  public PdfWriter(DataStream input, final int kind) {
    this.kind = kind;
    if (kind != 17) {
      target = new BinaryReader(input, 0);
    } else {
      resources = TextEncoder.create();
      target = input;
      source = new byte[16];
    }

  }

  /**
   * Runs the kind 17 set-up, then swaps the default encoder for the one given.
   */
  public PdfWriter(DataStream left, TextEncoder right) {
    this(left, 17);
    resources = right;
  }

  /**
   * Kind 16 sets exactly one reader: big-endian in source, or little-endian in target for any
   * other order. This is the reader the read methods choose between. The raw stream stays in
   * resources for writeLong.
   */
  public PdfWriter(ByteOrder left, DataStream right) {
    kind = 16;
    resources = right;
    if (left == ByteOrder.BIG_ENDIAN) {
      source = new BinaryReader(right, 1);
    } else {
      target = new BinaryReaderLE(right);
    }

  }

  /**
   * Kind 8 flattens the scene into one entry per glyph, paired with its layer's style, in scene
   * order.
   */
  public PdfWriter(Iterable scene) {
    kind = 8;
    ArrayList list = new ArrayList<>();

    for (SceneOp layer : (Iterable<SceneOp>) (Iterable) (SceneList) scene) {
      for (Glyph brush : layer.glyphs()) {
        list.add(new Entry(brush, layer.style()));
      }
    }

    target = list;
  }

  /**
   * Kind 2 is for image conversion: the image parameters go in source and the palette used by
   * toArgbBytes goes in resources.
   */
  public PdfWriter(ImageParams target, Palette source) {
    kind = 2;
    this.source = target;
    resources = source;
  }

  /**
   * Kind 9 starts with an empty group stack that beginGroup, restoreGroup, currentClip and
   * currentPath share.
   */
  public PdfWriter(PaintState target, GraphicsState source) {
    kind = 9;
    resources = new Registry<>();
    this.target = target;
    this.source = source;
  }

  public PdfWriter(ClipState target, ClipState source, PaintPath resources) {
    kind = 10;
    this.target = target;
    this.source = source;
    this.resources = resources;
  }

  /**
   * Kind 5 is what the paint and image methods expect: the document in target, the page in
   * resources and the graphics context in source.
   */
  public PdfWriter(PdfDocument target, PageContext page, GraphicsContext context) {
    kind = 5;
    this.target = target;
    this.resources = page;
    this.source = context;
  }

  /**
   * Kind 3 keeps a queue over the document's diagnostics queue for isEmpty.
   */
  public PdfWriter(PdfDocument target) {
    kind = 3;
    this.target = target;
    resources = new StreamQueue(target.diagnostics.queue);
  }

  /**
   * Kind 4 batches content: the sink in source receives each full stream from add, and resources
   * holds the stream currently being filled.
   */
  public PdfWriter(PdfDocument target, ContentSink source) {
    kind = 4;
    this.target = target;
    this.source = source;
    resources = new ContentStream(target);
  }
}
