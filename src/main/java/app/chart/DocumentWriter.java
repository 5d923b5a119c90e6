/*
 * Bundles several separate jobs behind three untyped fields whose meaning is fixed by the
 * constructor used. The jobs are merging four embedded font slots, buffering output toward a
 * stream, writing ODF column styles, rendering drawing shapes to cached images, and laying text
 * lines out around floating items. Each method casts target, store and flag to what its job
 * expects, so it works only on an instance built for that job. Column output needs
 * readColumnSettings before writeColumns, and font merging needs the mode 9 constructor before
 * loadFontSlots. For layout, findBreakPoint drives layoutLine line by line, collectCandidates
 * narrows horizontal bands through clipGaps, and the overlap collectors gather nodes that
 * releaseItems later invalidates.
 */
package app.chart;

import app.render.*;
import app.util.CollectionUtils;
import app.util.SizeUtil;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public final class DocumentWriter
{
	/**
	 * Primary object of the role chosen by the constructor: a four-slot font array, an ODF writer,
	 * a layout container, a name generator, a given or in-memory stream, or a layout result that
	 * layoutLine creates on first use. Methods cast it without checks, so a method called on an
	 * instance built for another role fails at the cast or with a null dereference.
	 */
	public Object target;
	/**
	 * Secondary object of the same role: the two-row font slot grid, the destination output
	 * stream, the list of collected layout nodes, the render cache keyed by property string, the
	 * column settings rebuilt by readColumnSettings, or the LineBreaker that layoutLine creates on
	 * first use.
	 */
	public Object store;
	/**
	 * Role-dependent switch: it marks fonts as already loaded, keeps streams open in flushOutput,
	 * disables the source-name shortcut in renderShape, selects the LineBreaker path in layoutLine
	 * and forces isCompact. writeColumns raises it while writing, and findBreakPoint overwrites it
	 * for text-frame and table-row lines.
	 */
	public boolean flag;

	/**
	 * Only mode 9 allocates anything: four empty font results in target and a two-by-four slot
	 * grid in store, read through getSlot with row 1 holding raw bytes and row 0 encoded bytes.
	 * Any other mode leaves all fields null and false, which is the starting state layoutLine
	 * fills on first use.
	 */
	public DocumentWriter(int mode)
	{
		if (mode != 9)
		{
			return;
		}
		target = new SourceCanvas[4];
		store = new FontSlot[2][];
		for (int i = 0; i < 2; i++)
		{
			((FontSlot[][]) store)[i] = new FontSlot[4];
		}
	}

	/**
	 * The stream becomes the destination that flushOutput copies into. Target stays null until
	 * getOutputStream creates the buffer, and a true z keeps the destination open after flushing.
	 */
	public DocumentWriter(OutputStream outputStream, boolean z)
	{
		this.store = outputStream;
		this.flag = z;
	}

	public DocumentWriter(AttachmentTable attachments)
	{
		this.target = Size2D.EMPTY;
		this.store = attachments;
	}

	/**
	 * Layout-container role: the empty list collects the nodes found by collectOverlaps, and the
	 * container's node type decides through isSheet whether page or cell behaviour applies.
	 */
	public DocumentWriter(ContainerNode shapeContainer)
	{
		this.store = new ArrayList<>();
		this.target = shapeContainer;
	}

	/**
	 * ODF column role; store is only filled once readColumnSettings runs, so the column writers
	 * must be called after it.
	 */
	public DocumentWriter(OdfWriter odfWriter)
	{
		this.target = odfWriter;
	}

	/**
	 * Render role: the map caches rendered results under the property string built in renderShape,
	 * and the generator is handed to every image writer. A true z blocks returning a shape's
	 * external source name in place of its image data.
	 */
	public DocumentWriter(UniqueNameGenerator uniqueNameGenerator, boolean z)
	{
		this.store = new HashMap<>();
		this.target = uniqueNameGenerator;
		this.flag = z;
	}

	/**
	 * A true z stops flushOutput from closing this stream.
	 */
	public DocumentWriter(DecodeParams stream, boolean z)
	{
		this.target = stream;
		this.flag = z;
	}

	public DocumentWriter(boolean inTable, SortedList sortedList, ItemArray itemArray)
	{
		this.flag = inTable;
		this.store = sortedList;
		this.target = itemArray;
	}

	public DocumentWriter(byte[] bytes, Size2D size, boolean z)
	{
		this.store = bytes;
		this.target = size;
		this.flag = z;
	}

	/**
	 * Moves a floating item into the layout tree. The receiving container is the flow when the
	 * item has no anchor, the anchor itself when it shares the flow's parent, and otherwise the
	 * flow's parent taken as a page. An item whose owner has no CellNode ancestor of kind 16 is
	 * only registered as floating there. Otherwise the cell is appended to the flow, the item's
	 * block format is applied to the receiver, and the block is appended to the receiver.
	 */
	private static void relocateSubtree(FlowNode flow, FloatingItem item)
	{
		LayoutNode anchor = item.anchorNode;
		ContainerNode parent;
		if (anchor != null)
		{
			if ((anchor.getParent() != flow.getParent() ? 1 : 0) == 0)
			{
				parent = item.anchorNode;
			}
			else
			{
				parent = (PageNode) flow.getParent();
			}
		}
		else
		{
			parent = flow;
		}
		item.getWrapMode();
		CellNode cell = (CellNode) item.owner.getAncestor(16);
		if (cell == null)
		{
			parent.addFloating(item);
			return;
		}
		flow.append(cell);
		BlockNode block = item.getBlock();
		parent.applyFormat(block.format);
		parent.append(block);
	}

	/**
	 * True only for a node of type 32, handled as a line, that is either continued or sits in a
	 * linked flow of type 2 whose linked source has more than one part and whose format node has
	 * type id 21858. In that second case the flow's blocks are walked from the first child. Any
	 * non-placeholder, or a placeholder anchored in mode 2 with a negative offset, makes the
	 * result false. Reaching the last child or leaving the flow makes it true, and the last child
	 * itself is never tested.
	 */
	public static boolean isTrailingLink(LayoutNode node)
	{
		int nodeType = node.getNodeType();
		boolean trailing = false;
		if (nodeType != 32)
		{
			return false;
		}
		LineNode line = (LineNode) node;
		if (line.isContinued())
		{
			return true;
		}
		if (line.getParent().getNodeType() == 2)
		{
			FlowNode flow = (FlowNode) line.getParent();
			if ((((LinkedContent) ((FlowFormat) flow.format).source).parts.length == 1 ? 1 : 0) == 0 && flow.isLinked()
					&& line.getFormatNode(true, true).getTypeId() == 21858)
			{
				line.ensureLayout();
				BlockNode block = (BlockNode) flow.firstChild;
				int blocked;
				while (true)
				{
					if (block != (BlockNode) flow.lastChild)
					{
						if (!LayoutUtil.isPlaceholder(block))
						{
							blocked = 1;
							break;
						}
						AnchorInfo anchor = block.getRange().anchor;
						if ((anchor.mode == 2 && anchor.offset < 0 ? 1 : 0) != 0)
						{
							blocked = 1;
							break;
						}
						// Steps past the whole range of the current block rather than to its next
						// sibling; a null next node, or one outside this flow, ends the walk as if
						// the last child had been reached.
						block = (BlockNode) block.getRange().end.nextNode();
						if (block != null && block.getParent() == flow)
						{
							continue;
						}
					}
					blocked = 0;
					break;
				}
				if (blocked == 0)
				{
					trailing = true;
				}
				return trailing;
			}
		}
		return trailing;
	}

	/**
	 * A null array or any failure while reading yields null, so loadFontSlots treats a damaged
	 * slot the same as an empty one.
	 */
	public static SourceCanvas decodeFont(byte[] data)
	{
		if (data == null)
		{
			return null;
		}
		try
		{
			return new FontReader().read(new ByteArraySource(data), null);
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	/**
	 * Narrows the free horizontal bands in colBounds in place against each gap region and returns
	 * the possibly lowered bottom limit. A gap counts for a band only when it starts less than
	 * bottomLimit below top and overlaps the band horizontally. A gap starting more than
	 * maxShapeHeight below top cuts nothing and only pulls bottomLimit up to its distance. A
	 * nearer gap splits the band, and each side is kept only if it is wider than minWidth.
	 */
	public static int clipGaps(ArrayList colBounds, int top, int bottomLimit, Region[] gaps, int minWidth, int maxShapeHeight)
	{
		for (Region gap : gaps)
		{
			for (int lineIdx = 0; lineIdx < colBounds.size(); lineIdx++)
			{
				Interval band = (Interval) colBounds.get(lineIdx);
				int distance = gap.origin.y - top;
				if (distance < bottomLimit && (gap.getRight() > band.start && band.end > gap.origin.x ? 1 : 0) != 0)
				{
					// Example: with top 100, a gap at y 400 and maxShapeHeight 200 gives a
					// distance of 300, so the bands stay whole and bottomLimit drops to 300 if it
					// was larger.
					if (distance > maxShapeHeight)
					{
						if (distance < bottomLimit)
						{
							bottomLimit = distance;
						}
					}
					else
					{
						int overlapLeft = gap.origin.x;
						int overlapRight = gap.getRight();
						Interval current = (Interval) colBounds.get(lineIdx);
						int bandEnd = current.end;
						int shift;
						if (bandEnd > overlapLeft)
						{
							int bandStart = current.start;
							if (overlapRight > bandStart)
							{
								Interval bandR = Interval.EMPTY;
								Interval bandL;
								// Example: a band 0..100, a gap 40..60 and minWidth 10 keep 0..40
								// and 60..100. A gap 5..60 leaves only 60..100, because a 5-wide
								// left piece is not wider than 10.
								if (overlapLeft - bandStart > minWidth)
								{
									bandL = new Interval(bandStart, overlapLeft);
								}
								else
								{
									bandL = bandR;
								}
								if (bandEnd - overlapRight > minWidth)
								{
									bandR = new Interval(overlapRight, bandEnd);
								}
								if (bandL.isEmpty() && bandR.isEmpty())
								{
									// Removing the band and shifting by -1 makes the loop's
									// increment land on the band that moved into this index.
									colBounds.remove(lineIdx);
									shift = -1;
								}
								else if (!bandL.isEmpty() && !bandR.isEmpty())
								{
									colBounds.set(lineIdx, bandL);
									// Shifting by +1 skips the right piece just inserted, so the
									// loop continues with the band that followed the split one.
									colBounds.add(lineIdx + 1, bandR);
									shift = 1;
								}
								else
								{
									if (bandL.isEmpty())
									{
										bandL = bandR;
									}
									colBounds.set(lineIdx, bandL);
									shift = 0;
								}
							}
							else
							{
								shift = 0;
							}
						}
						else
						{
							shift = 0;
						}
						lineIdx += shift;
					}
				}
			}
		}
		return bottomLimit;
	}

	/**
	 * Renders a shape into memory with save options derived from the export options, then hands
	 * the bytes to the image writer and returns the string it produces. A non-positive scale
	 * raises IllegalArgumentException before anything is rendered. The memory stream is closed in
	 * the finally block even when rendering or writing throws.
	 */
	public static String encodeImage(ShapeRenderer renderer, int format, boolean original, ExportOptions options, ImageWriter writer)
	{
		Objects.requireNonNull(options, "options");
		ImageSaveOptions saveOptions = new ImageSaveOptions(ImageFormats.toSaveFormat(format));
		// Format 5 is the only one flagged as JPEG and the only one given an explicit quality
		// below.
		saveOptions.isJpeg = format == 5;
		saveOptions.setResolution(options.resolution);
		float scale = options.scale;
		if (scale <= 0.0F)
		{
			throw new IllegalArgumentException("Specified argument was out of the range of valid values.\r\nParameter name: value");
		}
		saveOptions.scale = scale;
		saveOptions.smoothing = options.smoothing;
		saveOptions.border.width = 0;
		if (format == 5)
		{
			// Small images keep full JPEG quality
			int quality;
			// The width is read from the low 32 bits of the packed size as float bits, and the
			// height through SizeUtil. A 300 by 200 shape has a smaller side of 200, below 256, so
			// it gets quality 100; a 1000 by 400 shape gets 85.
			if (Math.min(Float.intBitsToFloat((int) ((Size2D) renderer.size).packed()), SizeUtil.heightOf(((Size2D) renderer.size).packed())) < 256.0F)
			{
				quality = 100;
			}
			else
			{
				quality = 85;
			}
			if (quality < 0 || quality > 100)
			{
				throw new IllegalArgumentException("value");
			}
			saveOptions.quality = quality;
		}
		MemoryStream ms2 = new MemoryStream(0);
		try
		{
			renderer.render(ms2, saveOptions);
			ms2.length();
			// The length is passed with the buffer, so the writer is told how many of its bytes
			// the renderer wrote.
			return writer.write(ms2.buffer(), (int) ms2.length(), ImageFormats.toImageType(saveOptions.format), original);
		}
		finally
		{
			ms2.close();
		}
	}

	/**
	 * Produces the output for one shape and returns null when its drawn width or height is zero.
	 * Results are cached in store under a key built from the shape's appearance properties and
	 * scaled size, except for shapes that require rendering. Shapes of types 75, -2 and 201 may be
	 * linked by source name or written from their own bytes. Every other shape, and any such image
	 * whose properties, format or bounds call for it, is rendered again through encodeImage.
	 */
	public LayoutResult renderShape(Shape shape, ExportOptions layoutEngine)
	{
		Shape source = shape;
		ImageWriter renderer = createRenderer(shape, layoutEngine.compact);
		// A shape that needs a copy is rendered from a copy whose effects are disabled, and each
		// attachment entry of the copy's image data is refreshed.
		if (ShapeInspector.needsCopy(shape))
		{
			source = (Shape) shape.copy(false);
			source.getEffects().setEnabled(false);
			if (source.getImageData() != null)
			{
				AttachmentTable entries = source.getImageData().getEntries();
				int index = -1;
				while (true)
				{
					int hasNext;
					// Walks the attachment keys by index. The index advances only while it is
					// below the key count minus one, so a table with no keys ends the loop at
					// once.
					if (index >= entries.source.getKeys().count - 1)
					{
						hasNext = 0;
					}
					else
					{
						index++;
						hasNext = 1;
					}
					if (hasNext == 0)
					{
						break;
					}
					EffectEntry entry;
					try
					{
						entry = entries.get((Integer) ((ArrayList) entries.source.getKeys().items()).get(index));
					}
					catch (Exception ex)
					{
						// A failed lookup is rethrown unchecked, which aborts the render.
						throw new RuntimeException(ex);
					}
					entry.refresh();
				}
			}
		}
		ShapeRenderer dummy = new ShapeRenderer(source);
		GroupNode group = (GroupNode) dummy.group;
		Size2D size2d = (Size2D) dummy.size;
		if (!FloatUtil.isZero(size2d.width) && !FloatUtil.isZero(size2d.height))
		{
			String hash;
			CachedImage entry;
			if (!source.requiresRendering())
			{
				// Cache key built from the properties that affect rendering and the scaled size
				double zoom = layoutEngine.scale;
				StringBuilder hashBuilder = new StringBuilder();
				PropertyBag attrs = source.properties;
				for (int i = 0; i < attrs.getCount(); i++)
				{
					int id = attrs.keyAt(i);
					if (!isIgnoredTag(id))
					{
						Object obj = attrs.valueAt(i);
						// Effect entries with ids 4106 to 4109 add a braced group of their fields
						// only while active. The six boolean ids add just their number when true,
						// and id 4096 is added only when non-zero. Id 4102 contributes its value's
						// hash code, and any other id adds id=value, or id= alone for a null
						// value. Each part ends with a space.
						if (id != 4106 && id != 4107 && id != 4108 && id != 4109)
						{
							if (id != 508 && id != 443 && id != 441 && id != 442 && id != 317 && id != 318)
							{
								if (id == 4096)
								{
									int intValue = (Integer) obj;
									if (intValue == 0)
									{
										continue;
									}
									hashBuilder.append(id);
									hashBuilder.append('=');
									hashBuilder.append(intValue);
								}
								else
								{
									if (id == 4102)
									{
										obj = obj.hashCode();
									}
									hashBuilder.append(id);
									hashBuilder.append('=');
									if (obj != null)
									{
										hashBuilder.append(obj);
									}
								}
							}
							else
							{
								if (!(Boolean) obj)
								{
									continue;
								}
								hashBuilder.append(id);
							}
							hashBuilder.append(' ');
						}
						else
						{
							EffectEntry effect = (EffectEntry) obj;
							if (effect.isActive())
							{
								hashBuilder.append(id);
								hashBuilder.append("={");
								Integer color = effect.getColor();
								if (color != null)
								{
									hashBuilder.append(color);
								}
								hashBuilder.append(effect.kind);
								PatternInfo pattern = effect.getPattern();
								if (pattern != null)
								{
									hashBuilder.append(pattern);
								}
								hashBuilder.append(effect.level);
								hashBuilder.append(effect.getSize());
								hashBuilder.append(effect.getOffset());
								String primaryText = effect.primaryText;
								if (primaryText != null)
								{
									hashBuilder.append(primaryText);
								}
								String secondaryText = effect.secondaryText;
								if (secondaryText != null)
								{
									hashBuilder.append(secondaryText);
								}
								String extraText = effect.extraText;
								if (extraText != null)
								{
									hashBuilder.append(extraText);
								}
								hashBuilder.append("} ");
							}
						}
					}
				}
				// Appending the size scaled by the export scale keeps one shape at different zooms
				// in separate cache entries; a 100 by 50 shape at scale 2 ends its key with W and
				// H values for 200 and 100.
				hash = hashBuilder.append("W=").append(SvgFormat.formatNumber(size2d.width * zoom)).append(" H=").append(SvgFormat.formatNumber(size2d.height * zoom))
						.toString();
				entry = (CachedImage) CharUtil.lookup((HashMap) this.store, hash);
			}
			else
			{
				hash = null;
				entry = null;
			}
			if (entry != null)
			{
				// A cache hit reuses the stored data and format but reports the size and group of
				// the current render.
				return new LayoutResult(entry.data, entry.format, size2d, group);
			}
			// Shapes of type 75, -2 or 201 with no raster data but a supported source name are
			// returned as that name, with a format derived from it, unless the flag is set or the
			// shape needs rendering. This result is not cached.
			if ((source.getShapeType() != 75 && source.getShapeType() != -2 && source.getShapeType() != 201 ? 0 : 1) != 0 && !flag && !source.requiresRendering()
					&& !ByteUtil.hasData(source.getImageData().getRasterData()) && StringUtil.hasText(source.getImageData().getSourceName()) && FileNames.isSupportedName(source.getImageData().getSourceName()))
			{
				int moniker = ShapeUtil.formatFromName(source.getImageData().getSourceName());
				return new LayoutResult(source.getImageData().getSourceName(), moniker, size2d, group);
			}
			// forceToImage starts from requiresRendering and is raised by any non-ignored property
			// that changes appearance. Those are ids 256 to 258, an active effect, a true boolean
			// id, a non-zero 4096, or any id outside the listed exceptions such as 4102 and 4104.
			boolean forceToImage = source.requiresRendering();
			PropertyBag attrs = source.properties;
			int i = 0;
			int found;
			// Properties that alter the appearance force the shape to be rendered
			while (true)
			{
				if (i >= attrs.getCount())
				{
					found = 0;
					break;
				}
				int id = attrs.keyAt(i);
				if (!isIgnoredTag(id))
				{
					Object obj = attrs.valueAt(i);
					if (id == 257 || id == 258 || id == 256 || id == 257 || (id != 4106 && id != 4107 && id != 4108
							&& id != 4109
							? id != 508 && id != 443 && id != 441 && id != 442 && id != 317 && id != 318
							? id == 4096 ? ((Integer) obj).intValue() != 0
							: (id != 4155 && id != 4102 && id != 4104 && id != 260 && id != 261 && id != 446
							&& id != 447 && id != 1988 && id != 1989 && id != 4122 && id != 1984 && id != 1985 ? 1 : 0)
							!= 0 : ((Boolean) obj).booleanValue() : ((EffectEntry) obj).isActive()))
					{
						found = 1;
						break;
					}
				}
				i++;
			}
			if (found != 0)
			{
				forceToImage = true;
			}
			int format;
			boolean isSheet;
			byte[] imageBytes;
			// Shapes of other types are always rendered. Their format comes from the single child
			// picture's image when there is exactly one such child, and is 6 otherwise.
			if (source.getShapeType() != 75 && source.getShapeType() != -2 && source.getShapeType() != 201)
			{
				forceToImage = true;
				ChildCollection children = new ChildCollection<>(source, 18, true);
				Shape child;
				if (children.getCount() == 1 && (child = (Shape) children.get(0)).isPicture() && child.getImageData() != null)
				{
					format = child.getImageData().info.getFormat();
				}
				else
				{
					format = 6;
				}
				isSheet = true;
				imageBytes = null;
			}
			else
			{
				// For the three types, the bytes are chosen in order: the shape's own raster data,
				// then data converted from its source name, then a default image when conversion
				// yields nothing, which also clears isSheet. A shape with neither raster data nor
				// a source name is rendered.
				if (ByteUtil.hasData(source.getImageData().getRasterData()))
				{
					format = ShapeUtil.detectFormat(source.getImageData().getRasterData());
					imageBytes = null;
					isSheet = true;
				}
				else if (StringUtil.hasText(source.getImageData().getSourceName()))
				{
					imageBytes = source.getImageData().getConvertedData();
					if (ByteUtil.hasData(imageBytes))
					{
						format = ShapeUtil.detectFormat(imageBytes);
						isSheet = true;
					}
					else
					{
						imageBytes = ShapeUtil.defaultImage();
						format = ShapeUtil.detectFormat(imageBytes);
						isSheet = false;
					}
				}
				else
				{
					forceToImage = true;
					format = 6;
					imageBytes = null;
					isSheet = true;
				}
				// An image still eligible to be written as it is gets rendered instead when its
				// format needs conversion. With verifyBounds set, it is also rendered when its
				// pixel count differs from the drawing size converted at the export scale and
				// resolution.
				if (!forceToImage)
				{
					if (ShapeUtil.needsConversion(format))
					{
						forceToImage = true;
						format = 6;
					}
					else if (layoutEngine.verifyBounds)
					{
						// Render when the image bounds do not match the drawing size
						ImageBounds vmlBounds = ShapeUtil.readBounds(imageBytes != null ? imageBytes : source.getImageData().getRasterData(), format);
						long packedSize = ((Size2D) dummy.size).packed();
						float scale = layoutEngine.scale;
						double resolution = layoutEngine.resolution;
						long drawingPixels = SvgFormat.scaledPixelCount(packedSize, scale, resolution, resolution);
						if ((vmlBounds.pixelCount() == drawingPixels ? 1 : 0) == 0)
						{
							forceToImage = true;
						}
					}
				}
				if (!forceToImage && imageBytes == null)
				{
					source.getImageData().getRasterData();
				}
			}
			int pngFormat;
			int supported;
			// Formats 2, 3, 5, 6 and 7 are accepted; any other format is replaced by the default
			// image. pngFormat defaults to 6 and is the format used when bytes are rendered.
			if (format != 2 && format != 3 && format != 5)
			{
				pngFormat = 6;
				if (format != 6 && format != 7)
				{
					supported = 0;
				}
				else
				{
					supported = 1;
				}
			}
			else
			{
				pngFormat = 6;
				supported = 1;
			}
			if (supported == 0)
			{
				imageBytes = ShapeUtil.defaultImage();
				format = ShapeUtil.detectFormat(imageBytes);
				isSheet = false;
			}
			CachedImage result;
			if (!forceToImage)
			{
				if (imageBytes == null && source.getImageData() != null)
				{
					imageBytes = source.getImageData().getRasterData();
				}
				String html = renderer.write(imageBytes, imageBytes.length, format, isSheet);
				result = new CachedImage(html, format);
			}
			else
			{
				Shape rendered;
				if (imageBytes != null)
				{
					// Substituted bytes are installed as property 4102 on a copy, and a new
					// renderer is built from that copy so the render uses them.
					rendered = (Shape) source.copy(false);
					rendered.properties.set(4102, imageBytes);
					dummy = new ShapeRenderer(rendered);
				}
				else
				{
					rendered = source;
				}
				if (ShapeUtil.needsConversion(format))
				{
					format = 6;
				}
				// A format 5 image whose image data carries attribute 263 keeps pngFormat at 6 and
				// reports a warning through the document's callback if one is set. In every other
				// case the bytes are rendered in their own format.
				if (format == 5 && (rendered.getImageData() != null && (rendered.getImageData().attributes.get(263) != null ? 1 : 0) != 0 ? 1 : 0) != 0)
				{
					WarningCallback w = source.getDocument().warningCallback;
					if (w != null)
					{
						ErrorLog.report(65536, 8,
								"JPEG images with transparent areas are not supported. The image is converted to PNG.",
								w);
					}
				}
				else
				{
					pngFormat = format;
				}
				String html = encodeImage(dummy, pngFormat, isSheet, layoutEngine, renderer);
				result = new CachedImage(html, pngFormat);
			}
			// Only results built with a cache key are stored, so shapes that require rendering are
			// produced again on every call.
			if (hash != null)
			{
				((HashMap) this.store).put(hash, result);
			}
			return new LayoutResult(result.data, result.format, size2d, group);
		}
		return null;
	}

	/**
	 * Dispatches by shape type: type -1 is rendered as a group through renderPlain, and any other
	 * type through renderShape. A ShapeSizeException from either becomes a warning, when the
	 * document has a callback, and a null result.
	 */
	public LayoutResult render(Drawable drawable, ExportOptions layoutEngine)
	{
		try
		{
			if (drawable.getShapeType() == -1)
			{
				return renderPlain((GroupShape) drawable, layoutEngine);
			}
			return renderShape((Shape) drawable, layoutEngine);
		}
		catch (ShapeSizeException ex)
		{
			WarningCallback w = drawable.getDocument().warningCallback;
			if (w != null)
			{
				ErrorLog.report(1, 8, "Shape has invalid size or other parameters and cannot be rendered.", w);
			}
			return null;
		}
	}

	/**
	 * Page containers (isSheet) shift the rectangle by the container's packed offset, the low 32
	 * bits to the left and the high 32 bits to the top. An offset packing x 10 and y 20 moves a
	 * rectangle at 5,5 to 15,25. Other containers return pos unchanged.
	 */
	public Rect3 offsetBounds(ContainerNode container, Rect3 pos)
	{
		if (!isSheet())
		{
			return pos;
		}
		long offset = container.getOffset();
		return new Rect3(pos.left + (int) offset, pos.top + (int) (offset >> 32), pos.width, pos.height);
	}

	/**
	 * Writes one style:column element whose relative width adds half of the previous column's gap
	 * and half of this column's own gap to its width. The first column gets no left half and the
	 * last no right half. Example: gaps 200 then 100 and a middle width of 1000 give left 100,
	 * right 50 and a rel-width of 1150*.
	 */
	public void writeColumn(ColumnInfo column, int index)
	{
		int left;
		if (index > 0)
		{
			left = ((ColumnSettings) store).columns.get(index - 1).gap / 2;
		}
		else
		{
			left = 0;
		}
		int right;
		if (index < ((ColumnSettings) store).columns.size() - 1)
		{
			right = column.gap / 2;
		}
		else
		{
			right = 0;
		}
		XmlWriter w = ((OdfWriter) target).xml;
		if (w.writeElement("style:column", "style:rel-width", StringFormat.format("{0}*", column.width + left + right), "fo:start-indent", columnWidthString(left),
				"fo:end-indent", columnWidthString(right)))
		{
			w.endElement(false);
		}
	}

	/**
	 * Merges the font at baseSlot with every font in mergeSlots that has the same family name and
	 * style. The single merged font is written into this instance's target, not into table, at the
	 * base slot and each matching slot. Nothing happens when the base slot is empty or no slot
	 * matches. The merged font keeps every table of the first font except glyf, loca and head, and
	 * its glyphs are filled from the non-empty outlines of all fonts in the group.
	 */
	public void mergeFonts(SourceCanvas[] table, int baseSlot, int... mergeSlots)
	{
		ArrayList groupIds = new ArrayList<>();
		groupIds.add(Integer.valueOf(baseSlot));
		for (int slot : mergeSlots)
		{
			SourceCanvas fb = table[baseSlot];
			SourceCanvas df = table[slot];
			if (fb != null && df != null && StringUtil.sameText(fb.familyName, df.familyName) && fb.style == df.style)
			{
				groupIds.add(Integer.valueOf(slot));
			}
		}
		if (groupIds.size() <= 1)
		{
			return;
		}
		ArrayList dataList = new ArrayList<>();
		for (Integer id : (ArrayList<Integer>) groupIds)
		{
			dataList.add(table[id.intValue()]);
		}
		SourceCanvas merged;
		try
		{
			if (dataList.size() == 0)
			{
				merged = null;
			}
			else if (dataList.size() == 1)
			{
				merged = (SourceCanvas) dataList.get(0);
			}
			else
			{
				FontBuilder mf = new FontBuilder();
				DecodeParams firstStream = ((SourceCanvas) dataList.get(0)).source.open();
				int numGlyphs;
				HeadTable head;
				try
				{
					PdfContentWriter reader = new PdfContentWriter(firstStream, 1);
					reader.validate();
					mf.version = ((FontHeader) reader.source).version;
					reader.selectTable("maxp");
					TableReader maxpReader = (TableReader) reader.target;
					// Only the glyph count from the maxp table is used. For version 65536 the
					// thirteen remaining fields are read and discarded, and any version other than
					// 20480 or 65536 aborts the merge with an exception that is rethrown
					// unchecked.
					int version = maxpReader.readInt();
					short glyphCount = maxpReader.readShort();
					if (version != 20480)
					{
						if (version != 65536)
						{
							throw new UnsupportedOperationException("Unsupported maximum profile version.");
						}
						maxpReader.readShort();
						maxpReader.readShort();
						maxpReader.readShort();
						maxpReader.readShort();
						maxpReader.readShort();
						maxpReader.readShort();
						maxpReader.readShort();
						maxpReader.readShort();
						maxpReader.readShort();
						maxpReader.readShort();
						maxpReader.readShort();
						maxpReader.readShort();
						maxpReader.readShort();
					}
					// The mask reads the count as unsigned, so a stored short of -1 yields 65535
					// glyphs. The count comes from the first font only, so glyph indexes beyond it
					// in other fonts are dropped.
					numGlyphs = 0xffff & glyphCount;
					reader.selectTable("head");
					head = HeadTable.read((TableReader) reader.target);
					for (ByteChecksum e : (ArrayList<ByteChecksum>) ((TableDirectory) reader.resources).entries())
					{
						if (!"glyf".equals(e.name) && !"loca".equals(e.name) && !"head".equals(e.name))
						{
							String tableName = e.name;
							byte[] buffer = reader.readTable(tableName);
							mf.tables.add(tableName, buffer);
						}
					}
				}
				finally
				{
					if (firstStream != null)
					{
						firstStream.close();
					}
				}
				GlyphTable gids = new GlyphTable<>(numGlyphs);
				for (SourceCanvas font : (ArrayList<SourceCanvas>) dataList)
				{
					DecodeParams s = font.source.open();
					try
					{
						PdfContentWriter srcReader = new PdfContentWriter(s, 1);
						srcReader.validate();
						GlyphData charStrings = FontReader.readGlyphs(srcReader);
						for (int j = 0; j < charStrings.count(); j++)
						{
							if (charStrings.lengthAt(j) > 0)
							{
								gids.put(j, charStrings.bytesAt(j), false);
							}
						}
					}
					finally
					{
						if (s != null)
						{
							s.close();
						}
					}
				}
				GlyphWriter collector = new GlyphWriter(4);
				// Every index below the count gets an entry, an empty array for glyphs no font
				// supplied, so glyph ids keep their positions in the rebuilt tables.
				for (int j = 0; j < numGlyphs; j++)
				{
					if (!gids.contains(j))
					{
						collector.add(new byte[0]);
					}
					else
					{
						collector.add((byte[]) gids.get(j));
					}
				}
				collector.finish();
				((LocaIndex) collector.index).build();
				collector.flush();
				// The head table is set to match the loca index built above: 1 when that index
				// chose long offsets, 0 otherwise. The merged bytes are then parsed back into a
				// font.
				head.indexToLocFormat = (short) (((LocaIndex) collector.index).isLong ? 1 : 0);
				byte[] headBytes = head.toBytes();
				mf.tables.add("head", headBytes);
				byte[] glyf = ((MemoryStream) collector.glyphStream).toArray();
				mf.tables.add("glyf", glyf);
				byte[] loca = ((MemoryStream) collector.locaStream).toArray();
				mf.tables.add("loca", loca);
				collector.close();
				FontReader fd = new FontReader();
				byte[] mergedBuffer = mf.toBytes();
				merged = fd.read(new ByteArraySource(mergedBuffer), null);
			}
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
		((SourceCanvas[]) target)[baseSlot] = merged;
		for (Integer id : (ArrayList<Integer>) groupIds)
		{
			((SourceCanvas[]) target)[id.intValue()] = merged;
		}
	}

	/**
	 * Collects into store each top-level, valid, non-trailing child of root whose bounds hit the
	 * exclusion area clipped to root's frame, which is given a near-unbounded height. Returns true
	 * when a node overlaps before end is passed. When end is reached with no overlap yet, overlap
	 * becomes -1. Later hits are still collected but do not count, and the result is then true
	 * only if end's bottom lies below the exclusion area's top.
	 */
	public boolean collectOverlaps(ContainerNode root, Region exclusionArea, LayoutNode end)
	{
		Rect3 newBounds = offsetBounds(root, new Rect3(root.getFrameLeft(), root.getFrameTop(), root.getFrameWidth(), 1073741823));
		Region[] clipPaths = Registry.intersect(exclusionArea, new Region(newBounds));
		LayoutNode node = root.firstChild;
		int overlap = 0;
		for (; node != null; node = node.nextNode())
		{
			if (LayoutUtil.depthOf(node) == 0 && node.isValid() && !isTrailingLink(node))
			{
				Rect3 bounds = computeBounds(node, root);
				if (clipPaths != null)
				{
					for (Region clipPath : clipPaths)
					{
						if (clipPath.intersects(bounds))
						{
							CollectionUtils.addIfAbsent((ArrayList) store, node);
							if (overlap >= 0)
							{
								overlap = 1;
							}
							break;
						}
					}
				}
				if (node == end && overlap <= 0)
				{
					overlap = -1;
				}
			}
		}
		return (overlap < 0 && computeBounds(end, root).getBottom() > exclusionArea.origin.y ? 1 : overlap) > 0;
	}

	/**
	 * On a page, visits the page's flows in order up to and including the flow that contains end,
	 * or all flows when end is null. It collects from those that are visible, have a set position
	 * and intersect the exclusion area, and combines the results with OR. Any other container is
	 * collected from directly.
	 */
	public boolean collectAll(Region exclusionArea, LayoutNode end)
	{
		boolean collected;
		if (isSheet())
		{
			ContainerNode frame = (PageNode) (ContainerNode) this.target;
			FlowNode endChild = (FlowNode) (end != null ? end.getAncestor(2) : null);
			FlowNode child = (FlowNode) frame.firstChild;
			collected = false;
			while (child != null)
			{
				if (!child.isHidden() && (child.left != Integer.MIN_VALUE && child.top != Integer.MIN_VALUE ? 1 : 0) != 0
						&& exclusionArea.intersects(new Rect3(child.getOffset(), child.getSize())))
				{
					collected |= collectOverlaps(child, exclusionArea, end);
				}
				if (child == endChild)
				{
					child = null;
					continue;
				}
				child = (FlowNode) child.nextNode();
			}
		}
		else
		{
			collected = collectOverlaps((ContainerNode) this.target, exclusionArea, end);
		}
		return collected;
	}

	/**
	 * Loads the four slots once, until clearFonts resets the flag, then marks every loaded font as
	 * embedded. Slot 0 is merged with matching slots 1 to 3, slot 1 with 3, and slot 2 with 3; a
	 * later slot is filled only when an earlier merge has not already put a font there. Example:
	 * if slots 0 and 2 share family and style, both hold the merged font after the first merge, so
	 * the slot 2 step is skipped.
	 */
	public void loadFontSlots()
	{
		if (flag)
		{
			return;
		}
		flag = true;
		SourceCanvas[] loaded = new SourceCanvas[4];
		loaded[0] = decodeFont(readFontBytes(0));
		loaded[1] = decodeFont(readFontBytes(1));
		loaded[2] = decodeFont(readFontBytes(2));
		loaded[3] = decodeFont(readFontBytes(3));
		SourceCanvas[] fonts = (SourceCanvas[]) this.target;
		if (loaded[0] != null)
		{
			fonts[0] = loaded[0];
			mergeFonts(loaded, 0, 1, 2, 3);
		}
		if (fonts[1] == null && loaded[1] != null)
		{
			fonts[1] = loaded[1];
			mergeFonts(loaded, 1, 3);
		}
		if (fonts[2] == null && loaded[2] != null)
		{
			fonts[2] = loaded[2];
			mergeFonts(loaded, 2, 3);
		}
		if (fonts[3] == null && loaded[3] != null)
		{
			fonts[3] = loaded[3];
		}
		for (SourceCanvas item : fonts)
		{
			if (item != null)
			{
				item.embedded = true;
			}
		}
	}

	/**
	 * Invalidates collected nodes as the inner comment describes and returns how many it
	 * invalidated; store is left empty, so each collection pass starts fresh.
	 */
	public int releaseItems(FlowNode flow0)
	{
		int released = 0;
		for (int j = 0; j < ((ArrayList) store).size(); j++)
		{
			LayoutNode node = (LayoutNode) ((ArrayList) store).get(j);
			int hit;
			if (flow0 != null)
			{
				FlowNode p = (FlowNode) node.getAncestor(2);
				// node is kept only if flow0 comes after node's own flow; node's own flow is never
				// compared. With a null flow0 every collected node is invalidated. The collection
				// is emptied either way.
				while (p != null)
				{
					p = (FlowNode) p.nextNode();
					if (p == flow0)
					{
						break;
					}
				}
				if (p == flow0)
				{
					hit = 1;
				}
				else
				{
					hit = 0;
				}
			}
			else
			{
				hit = 0;
			}
			if (hit == 0)
			{
				node.invalidate(3);
				released++;
			}
		}
		((ArrayList) store).clear();
		return released;
	}

	/**
	 * Returns the raw bytes from row 1 of the slot grid when present, otherwise row 0's bytes
	 * decoded by the default font codec. An empty slot or a decoding failure gives null. The
	 * argument is the slot index, not the field of the same name.
	 */
	public byte[] readFontBytes(int flag)
	{
		FontSlot slot = getSlot(1, flag);
		if (slot != null)
		{
			byte[] bs = slot.data;
			if (bs != null)
			{
				return bs;
			}
		}
		FontSlot fallback = getSlot(0, flag);
		byte[] bytes = null;
		if (fallback != null)
		{
			byte[] encoded = fallback.data;
			if (encoded != null)
			{
				try
				{
					bytes = FontCodec.DEFAULT.decode(encoded);
				}
				catch (Exception e)
				{
					// An undecodable slot is treated as empty
				}
			}
		}
		return bytes;
	}

	/**
	 * Lays out a line and returns the last line of its chain, or null when the line could not be
	 * placed; a frozen line is returned untouched. With the flag set, a LineBreaker created on
	 * first use in store moves the line down past floating items. Otherwise a plain LayoutResult
	 * created on first use in target lays it out. If the bottom or the last inline item changed,
	 * the node after the chain is invalidated so it is laid out again.
	 */
	public LineNode layoutLine(LineNode line)
	{
		if (line.frozen)
		{
			return line;
		}
		// An unplaced line records MIN_VALUE, which no placed bottom equals, so a first layout
		// counts as a change.
		int oldBottom = line.top != Integer.MIN_VALUE && line.pitch != Integer.MIN_VALUE ? line.getBottom() : Integer.MIN_VALUE;
		InlineNode oldLast = (InlineNode) line.getChainEnd().lastChild;
		boolean useBreaker = this.flag;
		int changed = 1;
		if (useBreaker)
		{
			if ((LineBreaker) this.store == null)
			{
				this.store = new LineBreaker(2);
			}
			LineBreaker breaker = (LineBreaker) this.store;
			breaker.line = line;
			// The frame is the parent cell's bounds for lines in a cell, and the ancestor page's
			// bounds otherwise.
			breaker.frameBounds = line.isInCell() ? ((CellNode) ((LineNode) breaker.line).getParent()).getBounds(false) : ((PageNode) ((LineNode) breaker.line).getAncestor(1)).getBounds(false);
			LineNode current = (LineNode) breaker.line;
			current.forced = false;
			current.shifted = false;
			((LayoutResult) breaker.layouter).layout(current, Integer.MIN_VALUE);
			if (((LineNode) breaker.line).isPlaced())
			{
				LineNode placed = (LineNode) breaker.line;
				placed.breakPosition = placed.top;
				if (!isTrailingLink(line))
				{
					// Lines in a cell use a zero offset; other lines use their parent's packed
					// offset, the same form offsetBounds applies.
					long offset = ((LineNode) breaker.line).isInCell() ? 0L : ((LineNode) breaker.line).getParent().getOffset();
					Rect3 column = breaker.getColumnBounds(offset);
					if (column.width > 0)
					{
						LineNode first = (LineNode) breaker.line;
						int position = first.top;
						// A non-positive pitch is treated as 1, so the grid arithmetic below never
						// divides by zero. Single-step lines probe one unit at a time; other lines
						// probe a whole pitch.
						int step = first.pitch;
						if (step <= 0)
						{
							step = 1;
						}
						boolean singleStep = line.isSingleStep();
						int span;
						if (singleStep)
						{
							span = 1;
						}
						else
						{
							span = step;
						}
						// The first probe decides whether the column has room at all; when it does
						// not, the line keeps the position the plain layout gave it.
						CandidateSet candidates = breaker.collect(position, span, span - 1, offset, column);
						if (LineBreaker.hasRoom(candidates, column.width))
						{
							int noIntervals = candidates.intervals.size() == 0 ? 1 : 0;
							boolean aligned = breaker.isAligned((LineNode) breaker.line, offset, column);
							if (aligned)
							{
								position = candidates.top;
							}
							int retried = 0;
							// Each outer pass tries one vertical position. The inner loop grows
							// the probed height to what fit asks for, until the line fits or the
							// probed band is used up.
							do
							{
								int height = span;
								int fitted = 0;
								int done = 0;
								CandidateSet next;
								do
								{
									next = breaker.collect(position, height, fitted, offset, column);
									if (aligned && next.isFull())
									{
										position = next.top;
									}
									else
									{
										boolean roomy = LineBreaker.hasRoom(next, column.width)
												&& (next.intervals.size() > 1 || next.blocked || ((LineNode) breaker.line).getOptions().isCompact());
										// roomy holds when there is room and the band is split
										// into several intervals, is blocked, or the line's
										// options are compact.
										int needed = breaker.fit(next, (LineNode) breaker.line, roomy);
										if (needed > height && !singleStep)
										{
											height = needed;
											done = 0;
										}
										else
										{
											// The line is placed at position plus needed when
											// needed is non-negative and within the probed bottom;
											// a single-step line is placed whenever needed is
											// non-negative.
											if (needed >= 0 && (needed <= next.bottom || singleStep))
											{
												done = 1;
											}
											else
											{
												done = 0;
											}
											if (done != 0)
											{
												breaker.place((LineNode) breaker.line, position + needed);
											}
											else
											{
												((LineNode) breaker.line).setOffset(0);
												// Compact lines record the break position only on
												// the first failure; other lines record it whenever
												// the probe found any interval.
												if (((((LineNode) breaker.line).getOptions().isCompact() ? retried == 0 : next.intervals.size() > 0) ? 1 : 0) != 0)
												{
													((LineNode) breaker.line).breakPosition = position;
													retried = 1;
												}
											}
										}
										// A failed attempt clears the overflow mark on every line
										// of the chain before the next probe.
										if (done == 0)
										{
											LineNode part = (LineNode) breaker.line;
											LineNode chainEnd = part.getChainEnd();
											for (; part != chainEnd; part = (LineNode) part.nextSibling)
											{
												part.setOverflow(false);
											}
											chainEnd.setOverflow(false);
										}
										fitted = next.bottom;
									}
								} while (fitted < height && done == 0);
								if (done != 0)
								{
									break;
								}
								LineNode shifted = (LineNode) breaker.line;
								shifted.shifted = true;
								// When the probe has more than one interval and is not open, the
								// position advances to the next grid step; otherwise it jumps
								// straight to the probe's top.
								int open = !next.blocked && shifted.getOptions().isCompact() ? 1 : 0;
								if ((next.intervals.size() > 1 && open == 0 ? 0 : 1) != 0)
								{
									position = next.top;
								}
								else
								{
									// Advance to the next grid step below the obstacle
									int distance = next.top - position;
									// Example: position 100, probe top 250 and step 40 give a
									// distance of 150, which is 3 whole steps with remainder 30,
									// rounded up to 4, so the new position is 260.
									int steps = distance / step;
									if ((distance % step == 0 ? 1 : 0) == 0)
									{
										steps++;
									}
									position = steps * step + position;
								}
							} while (position < 1073741823);
							// Positions at or beyond 1073741823 end the search and mark the line
							// as overflowing.
							if (position >= 1073741823)
							{
								((LineNode) breaker.line).setOverflow(true);
							}
							// A single-step, non-compact line with format type 21858 whose first
							// probe found no intervals gets its pitch set to 1.
							if (singleStep && noIntervals != 0 && !line.getOptions().isCompact() && line.getFormatNode(true, true).getTypeId() == 21858)
							{
								line.pitch = 1;
							}
						}
					}
				}
			}
		}
		else
		{
			if ((LayoutResult) target == null)
			{
				target = new LayoutResult(0, null);
			}
			((LayoutResult) target).layout(line, Integer.MIN_VALUE);
		}
		if (!line.isPlaced())
		{
			return null;
		}
		LineNode last = line.getChainEnd();
		if ((line.getBottom() == oldBottom && oldLast == (InlineNode) last.lastChild ? 0 : changed) != 0)
		{
			LayoutNode following = ((BlockContainer) last.getParent()).nodeAfter(last);
			if (following != null && following.isValid())
			{
				following.invalidate(3);
			}
		}
		return last;
	}

	/**
	 * Rebuilds the column settings in store from a section's properties and returns them; the
	 * column writers read this object afterwards. propertyCount counts each non-null property that
	 * is stored or reported as unsupported, plus the default gap when none was given, plus the
	 * balance setting. Example: a column count and a separator give 2, plus 1 for the default gap
	 * and 1 for balance, making 4.
	 */
	public ColumnSettings readColumnSettings(SectionProperties propertySet)
	{
		((ColumnSettings) (this.store = new ColumnSettings())).evenlySpaced = false;
		for (int i = 0; i < propertySet.getCount(); i++)
		{
			int propId = propertySet.keyAt(i);
			Object propValue = propertySet.valueAt(i);
			if (propValue != null)
			{
				ColumnSettings el = (ColumnSettings) this.store;
				el.propertyCount++;
				switch (propId)
				{
					// These ids are only reported through the ODF writer as unsupported in a
					// section, and they are still counted; 2250 is reported with the other pair of
					// flags.
					case 2020:
					case 2070:
					case 2080:
					case 2090:
					case 2100:
					case 2170:
					case 2190:
					case 2220:
					case 2230:
					case 2312:
					case 2340:
					case 2410:
					case 2420:
					case 2430:
					case 2600:
					case 2610:
					case 2620:
					case 2630:
						((OdfWriter) target).reportUnsupported(propId, "section", true, false);
						break;
					case 2060:
						el.separator = (Boolean) propValue;
						break;
					case 2250:
						((OdfWriter) target).reportUnsupported(propId, "section", false, true);
						break;
					case 2350:
						el.columnCount = (Integer) propValue;
						break;
					case 2360:
						el.evenlySpaced = (Boolean) propValue;
						break;
					case 2370:
						// The gap is stored as the length string the writer formats, and
						// writeColumns emits it unchanged as fo:column-gap.
						el.gap = ((OdfWriter) target).toLength((Integer) propValue);
						break;
					case 2380:
						el.columns = (ColumnList) propValue;
						break;
					case 10010:
						el.layout = (ColumnLayout) propValue;
						break;
					default:
						el.propertyCount--;
						break;
				}
			}
		}
		// A section without its own gap gets the default for id 2370, so writeColumns always has a
		// gap string to write.
		if (((ColumnSettings) this.store).gap == null)
		{
			((ColumnSettings) this.store).gap = ((OdfWriter) target).toLength((Integer) PropertyDefaults.get(2370));
			((ColumnSettings) this.store).propertyCount++;
		}
		((ColumnSettings) this.store).balanceText = ((OdfWriter) target).context.document.settings.compatibility.isEnabled() ? "true" : "false";
		((ColumnSettings) this.store).propertyCount++;
		return (ColumnSettings) this.store;
	}

	/**
	 * Returns the line to break at together with a code. The code is 0 for a normal stop, 3 when
	 * the first line laid out cannot be split and nosplit is false, and 5 when a line cannot be
	 * split otherwise. For code 5 the returned line is first restored to its parent.
	 */
	public BreakResult findBreakPoint(LineNode line, int limitY, boolean nosplit)
	{
		if (line != null)
		{
			line.isPlaced();
		}
		LayoutOwner rowDesc = line.getOwner();
		// Sets the flag, and with it layoutLine's LineBreaker path, from the owner. Text frames
		// enable it for lines in a kind 16 parent or at depth 0, and table rows only for lines in
		// a kind 16 parent. Other owners leave the flag as it was.
		boolean isTextFrame = rowDesc instanceof TextFrame;
		int curCol = 0;
		boolean compact;
		if (isTextFrame)
		{
			if (line.getParent().getNodeType() != 16)
			{
				LayoutOwner rd = line.getOwner();
				if (!(rd instanceof TextFrame))
				{
					line.getOwner();
				}
				if ((LayoutUtil.depthOf(line) > 0 ? 1 : 0) != 0)
				{
					compact = false;
				}
				else
				{
					compact = true;
				}
			}
			else
			{
				compact = true;
			}
			flag = compact;
		}
		else
		{
			LayoutOwner rd = line.getOwner();
			if (rd instanceof TableRowOwner)
			{
				if (line.getParent().getNodeType() != 16)
				{
					compact = false;
				}
				else
				{
					compact = true;
				}
				flag = compact;
			}
		}
		// For cell lines with a set line height, the page's pitch caps where lines may start. Once
		// a line starts below it, sheetHeight becomes -1, and later lines with a line height are
		// stacked under the previous one and marked as overflowing instead of being laid out.
		int sheetHeight = Integer.MAX_VALUE;
		if (line.lineHeight != Integer.MIN_VALUE && line.isInCell())
		{
			ContainerNode container = line.getPage();
			if (container != null)
			{
				int pitch = container.pitch;
				if (pitch > 0)
				{
					sheetHeight = pitch;
				}
			}
		}
		LineNode placed = null;
		LineNode testLine = line;
		LineNode firstLine = null;
		int splitCycle1 = 0;
		// After the first line whose bottom passes limitY, at most two more lines are laid out. The
		// loop also stops at a line ending in a terminal item.
		while (true)
		{
			if (testLine != null && splitCycle1 <= 2)
			{
				testLine.attach(line.getParent());
				if (sheetHeight <= 0 && testLine.lineHeight != Integer.MIN_VALUE)
				{
					testLine.top = placed.getBottom();
					testLine.setOverflow(true);
					placed = testLine;
				}
				else
				{
					placed = layoutLine(testLine);
					if (placed.top > sheetHeight)
					{
						sheetHeight = -1;
					}
				}
				boolean cannotSplit;
				// Lines with a break rule are checked from testLine through the lines just placed;
				// the first one whose policy refuses a break stops the check.
				if (testLine.getStyle().breakRule != null)
				{
					cannotSplit = false;
					for (LineNode probe = testLine; probe != (LineNode) placed.nextSibling; probe = (LineNode) probe.nextSibling)
					{
						BreakContext context = BreakContext.of((BlockContainer) probe.getParent());
						cannotSplit = !probe.format.breakPolicy.canBreak(context, probe);
						if (cannotSplit)
						{
							testLine.getParent();
							break;
						}
					}
				}
				else
				{
					cannotSplit = false;
				}
				if (cannotSplit)
				{
					LineNode continuation;
					// A non-compact line with a non-blank continuation in the same parent is
					// replaced by that continuation. Otherwise the first unsplittable line either
					// has its floats suppressed (code 3) or, with nosplit, is returned as it is
					// with code 5. A later unsplittable line becomes the returned line.
					if (!line.getOptions().isCompact() && (continuation = ((LineFormat) line.format).continuation).getParent() == line.getParent() && !continuation.isBlank())
					{
						line = continuation;
					}
					else if (firstLine == null)
					{
						if (!nosplit)
						{
							// Suppress the floating items anchored in the lines that were laid out
							InlineNode stop = (InlineNode) ((InlineNode) placed.lastChild).nextSibling;
							LayoutNode na = line.firstChild;
							while (true)
							{
								InlineNode item = (InlineNode) na;
								if (item == stop)
								{
									break;
								}
								if (item.getTypeId() == 25604)
								{
									FloatingItem floatingItem = FloatingItem.fromNode(item);
									if (floatingItem != null && floatingItem.isActive())
									{
										if (!floatingItem.isPlaced())
										{
											floatingItem.place();
										}
										floatingItem.suppressed = true;
									}
								}
								na = item.nextSibling;
							}
							curCol = 3;
							break;
						}
					}
					else
					{
						line = testLine;
					}
					curCol = 5;
					break;
				}
				// firstLine ends up as the chain end of the line that first crosses limitY, or of the
				// last line laid out if none does. A normal exit returns it with code 0.
				if (splitCycle1 <= 0)
				{
					firstLine = placed;
				}
				if (splitCycle1 > 0 || placed.top + placed.lineHeight > limitY)
				{
					splitCycle1++;
				}
				if (!NodeKinds.isTerminal(placed.getLastItem().getTypeId()))
				{
					testLine = (LineNode) placed.nextSibling;
					continue;
				}
			}
			line = firstLine;
			break;
		}
		if (curCol == 5)
		{
			line.restoreTo(line.getParent());
		}
		return new BreakResult(line, curCol);
	}

	/**
	 * Returns a band across the container's full frame width that covers the node's vertical
	 * extent, moved by offsetBounds. Lines start at their content top, shapes with leading start
	 * that leading above their y, and other nodes start at their y; the height grows by the same
	 * amount. Example: a shape at y 500 with leading 40 and height 100 gives top 460 and height
	 * 140.
	 */
	public Rect3 computeBounds(LayoutNode u, ContainerNode container)
	{
		int nodeType = u.getNodeType();
		int top;
		if (nodeType != 8)
		{
			if (nodeType == 32)
			{
				top = LayoutUtil.contentTop((LineNode) u);
			}
			else
			{
				top = u.getY();
			}
		}
		else
		{
			ShapeNode sh = (ShapeNode) u;
			if (sh.hasLeading())
			{
				top = u.getY() - ((LineSpacing) ((ShapeFormat) sh.format).spacing).getLeading();
			}
			else
			{
				top = u.getY();
			}
		}
		int delta = u.getY() - top;
		return offsetBounds(container, new Rect3(container.getFrameLeft(), container.getFrameTop() + top, container.getFrameWidth(), u.getHeight() + delta));
	}

	/**
	 * Returns false for a cell or for a page without floating items; only non-inline, unsuppressed
	 * items are considered. Non-fixed items whose owner's flow follows their anchor among its
	 * siblings are moved into flow, unanchored and repositioned, and a repositioning that reports
	 * true makes the result true. Items owned by another page mark their anchor line pending.
	 * Afterwards the last such item is moved into flow and the first one's source is passed to
	 * applyChange, which also makes the result true.
	 */
	public boolean splitRuns(BlockContainer paragraph)
	{
		if (paragraph.getNodeType() == 16)
		{
			return false;
		}
		FlowNode flow = (FlowNode) paragraph;
		PageNode editView = flow.getPage();
		if (editView.getFloatingItems(false) == null)
		{
			return false;
		}
		FloatingItem firstSplit = null;
		FloatingItem splitRef = null;
		int empty = 0;
		for (FloatingItem ss : editView.getFloatingItems(true))
		{
			if (!ss.isInline() && !ss.suppressed)
			{
				if ((editView != ss.owner.getPage() ? 1 : 0) != 0)
				{
					if (firstSplit == null)
					{
						firstSplit = ss;
					}
					Object source = ss.source;
					if (source instanceof InlineAnchor)
					{
						((LineNode) ((InlineAnchor) source).getParent()).pending = true;
					}
					splitRef = ss;
					continue;
				}
				int inFlow;
				found:
				{
					missing:
					{
						// The owner's flow must be found among the siblings after the anchor. An
						// anchor that is the flow itself, or one with no such following sibling,
						// leaves the item where it is.
						if (!ss.isFixed() && ss.anchorNode != null)
						{
							FlowNode owner = (FlowNode) ss.owner.getAncestor(2);
							LayoutNode anchor = ss.anchorNode;
							if (owner != null)
							{
								do
								{
									if (anchor == null)
									{
										break missing;
									}
									anchor = (FlowNode) anchor.nextSibling;
								} while (anchor != owner);
								inFlow = 1;
								break found;
							}
						}
					}
					inFlow = 0;
				}
				if (inFlow != 0)
				{
					relocateSubtree(flow, ss);
					ss.anchorNode = null;
					if (ss.reposition())
					{
						empty = 1;
					}
				}
			}
		}
		int ok;
		if (firstSplit != null)
		{
			ok = 1;
		}
		else
		{
			ok = 0;
		}
		if (ok != 0)
		{
			relocateSubtree(flow, splitRef);
			applyChange(firstSplit.source);
		}
		return ok != 0 || empty != 0;
	}

	/**
	 * When a destination stream exists, a new in-memory buffer replaces target and is returned for
	 * writing, to be copied out later by flushOutput. Without one, the stream given at
	 * construction is returned.
	 */
	public DecodeParams getOutputStream()
	{
		if ((OutputStream) store != null)
		{
			target = new MemoryStream(0);
		}
		return (DecodeParams) target;
	}

	public FloatingList getSpatialIndex()
	{
		if (isSheet())
		{
			return ((PageNode) (ContainerNode) target).getFloatingItems(true);
		}
		return ((CellNode) (ContainerNode) target).getFloatingItems();
	}

	/**
	 * Writes the style:columns element from the settings that readColumnSettings stored, so it
	 * must run after it. The overall gap is written only when there are no explicit columns or
	 * they are evenly spaced. The separator element and one child per explicit column follow, and
	 * the flag is raised only while this method writes.
	 */
	public void writeColumns()
	{
		this.flag = true;
		XmlWriter xml = ((OdfWriter) target).xml;
		ColumnList list = ((ColumnSettings) store).columns;
		xml.startElement("style:columns");
		xml.writeAttribute("fo:column-count", Integer.toString(((ColumnSettings) store).columnCount));
		if (list == null || list.size() == 0 || ((ColumnSettings) store).evenlySpaced)
		{
			xml.writeAttribute("fo:column-gap", ((ColumnSettings) store).gap);
		}
		if (((ColumnSettings) store).separator)
		{
			ElementWriter.write(xml, "style:column-sep", null, false);
		}
		if (list != null)
		{
			for (int j = 0; j < ((ColumnSettings) store).columns.size(); j++)
			{
				writeColumn(((ColumnSettings) store).columns.get(j), j);
			}
		}
		xml.endElement(false);
		this.flag = false;
	}

	/**
	 * When removing entries through source from the spatial index reports a change, every
	 * collected node is invalidated and the collection is cleared.
	 */
	public void applyChange(Object source)
	{
		if (getSpatialIndex().removeThrough(source, this, true))
		{
			releaseItems(null);
		}
	}

	/**
	 * True only for a cell container of kind 16 whose cell format is auto-fit.
	 */
	public boolean isLayoutSpecial()
	{
		return ((ContainerNode) target).getNodeType() == 16 && ((CellFormat) ((CellNode) (ContainerNode) target).format).isAutoFit();
	}

	/**
	 * Computes the free horizontal bands for a line box given by bounds, starting from one band
	 * across its full width. Each floating item from findFirstCandidate onward is skipped if it is
	 * suppressed, unplaced, starts below getMaxRow or misses that first band. Otherwise its wrap
	 * region is clipped by one of two probe regions, and top-and-bottom wrapping uses the second
	 * one. Items with a clipped gap lower heightLimit, cut the bands through clipGaps with the
	 * item's spacing as minimum width, and are counted; any top-and-bottom item sets rightBlocked.
	 */
	public CandidateSet collectCandidates(Rect3 bounds, int effectiveLeftNoSplit, int effectiveRightNoSplit, int rightNoSplitLimit, int rightAndSplitLimit, int maxShapeHeight)
	{
		ArrayList<Interval> columns = new ArrayList<>();
		Interval r = new Interval(bounds.left, bounds.getRight());
		columns.add(r);
		int bottomLimit = bounds.height;
		int dropRight = bounds.left;
		int width = bounds.width;
		Region collideNoSplit = new Region(dropRight, effectiveLeftNoSplit, width, effectiveRightNoSplit);
		Region collideOnRightSplit = new Region(dropRight, rightNoSplitLimit, width, rightAndSplitLimit);
		int index = findFirstCandidate();
		int heightLimit = 1073741823;
		boolean rightBlocked = false;
		int candidateCount = 0;
		for (; index < getSpatialIndex().getCount(); index++)
		{
			FloatingItem item = getSpatialIndex().get(index);
			item.isActive();
			boolean itemSuppressed = item.suppressed;
			int anyGaps = 1;
			Rect3 bounds1;
			int canClip;
			if (!itemSuppressed && item.isPlaced() && (bounds1 = item.getBounds()).top <= getMaxRow() && bounds1.getRight() >= r.start && r.end > bounds1.left)
			{
				canClip = 1;
			}
			else
			{
				canClip = 0;
			}
			if (canClip != 0)
			{
				Region edge = item.getWrapRegion(bounds.left, bounds.width);
				Region[] clipGaps = Registry.intersect(edge, item.wrap.isTopBottom() ? collideOnRightSplit : collideNoSplit);
				if (clipGaps == null || clipGaps.length <= 0)
				{
					anyGaps = 0;
				}
				if (anyGaps != 0)
				{
					int gapBottom;
					// For a bounded top-and-bottom region the limit is the largest gap bottom;
					// otherwise it is the whole wrap region's bottom.
					if (item.wrap.isTopBottom() && !edge.unbounded)
					{
						gapBottom = 0;
						for (Region gap : clipGaps)
						{
							if (gapBottom < gap.getBottom())
							{
								gapBottom = gap.getBottom();
							}
						}
					}
					else
					{
						gapBottom = edge.getBottom();
					}
					heightLimit = Math.min(heightLimit, gapBottom);
					bottomLimit = clipGaps(columns, bounds.top, bottomLimit, clipGaps, item.getSpacing(), maxShapeHeight);
					rightBlocked |= item.wrap.isTopBottom();
					candidateCount++;
				}
			}
		}
		return new CandidateSet(columns, bounds.top, bottomLimit, heightLimit, rightBlocked, candidateCount);
	}

	/**
	 * Group shapes are encoded as format 6 with the original flag set, with no cache lookup and no
	 * source-name shortcut.
	 */
	public LayoutResult renderPlain(GroupShape ds, ExportOptions layoutEngine)
	{
		ImageWriter renderer = createRenderer(ds, layoutEngine.compact);
		ShapeRenderer dummy = new ShapeRenderer(ds);
		String imageHtml = encodeImage(dummy, 6, true, layoutEngine, renderer);
		return new LayoutResult(imageHtml, 6, (Size2D) dummy.size, (GroupNode) dummy.group);
	}

	/**
	 * Property ids excluded both from the cache key and from the forced-render scan in
	 * renderShape.
	 */
	public static boolean isIgnoredTag(int inlineCharProperty)
	{
		return inlineCharProperty >= 64 && inlineCharProperty <= 127 || inlineCharProperty == 128 || inlineCharProperty == 267
				|| inlineCharProperty == 319 || inlineCharProperty == 509 || inlineCharProperty == 827 || inlineCharProperty == 828
				|| inlineCharProperty == 829 || inlineCharProperty == 830 || inlineCharProperty == 772
				|| inlineCharProperty >= 896 && inlineCharProperty <= 914 || inlineCharProperty >= 919 && inlineCharProperty <= 922
				|| inlineCharProperty >= 937 && inlineCharProperty <= 945 || inlineCharProperty >= 949 && inlineCharProperty <= 959
				|| inlineCharProperty == 4157 || inlineCharProperty == 897 || inlineCharProperty == 4097 || inlineCharProperty == 4098
				|| inlineCharProperty == 4099 || inlineCharProperty == 4103 || inlineCharProperty == 4112 || inlineCharProperty == 4113
				|| inlineCharProperty == 4114 || inlineCharProperty == 4115 || inlineCharProperty == 4116 || inlineCharProperty == 4117
				|| inlineCharProperty == 4118 || inlineCharProperty == 4119 || inlineCharProperty == 4120 || inlineCharProperty == 4124
				|| inlineCharProperty == 4129 || inlineCharProperty == 4130 || inlineCharProperty == 4131 || inlineCharProperty == 4132
				|| inlineCharProperty == 4154 || inlineCharProperty == 4155
				|| inlineCharProperty >= 4140 && inlineCharProperty <= 4146;
	}

	/**
	 * Collects the nodes overlapping the item's region, grown by 10 converted units on each side
	 * when space is true; with a null end, every flow of a page is scanned.
	 */
	public void applyPadding(FloatingItem ss, boolean space)
	{
		Region region = ss.getRegion();
		if (space)
		{
			int fixedLeftSpace = SvgFormat.toUnits(10);
			region = region.inflate(fixedLeftSpace, fixedLeftSpace, fixedLeftSpace, fixedLeftSpace);
		}
		if (!space)
		{
			ss.getRegion();
		}
		if (!isSheet())
		{
			ss.getWrapMode();
		}
		collectAll(region, null);
	}

	/**
	 * Empties all four font slots and clears the flag, so loadFontSlots will load again.
	 */
	public void clearFonts()
	{
		int i = 0;
		flag = false;
		for (; i < 4; i++)
		{
			((SourceCanvas[]) target)[i] = null;
		}
	}

	/**
	 * Zero yields null, so no indent length is produced for the outer edge of a first or last
	 * column.
	 */
	public String columnWidthString(int left)
	{
		if (left != 0)
		{
			return ((OdfWriter) target).toLength(left);
		}
		return null;
	}

	/**
	 * On pages only wrap mode 3 counts, and then only in compact mode or when the item allows
	 * overlap; in cells only wrap mode 4 counts.
	 */
	public boolean isFloatingCandidate(FloatingItem ss)
	{
		if (isSheet())
		{
			return ss.getWrapMode() == 3 && (isCompact() || ss.allowsOverlap());
		}
		return ss.getWrapMode() == 4;
	}

	/**
	 * Both writers receive the name generator held in target; only the class chosen depends on the
	 * compact switch.
	 */
	public ImageWriter createRenderer(Drawable drawableDrawable, boolean isMcAvailable)
	{
		if (isMcAvailable)
		{
			return new CompactImageWriter(drawableDrawable, (UniqueNameGenerator) target);
		}
		return new StandardImageWriter(drawableDrawable, (UniqueNameGenerator) target);
	}

	/**
	 * Row 1 holds raw font bytes and row 0 encoded bytes, as readFontBytes reads them. It needs
	 * the mode 9 grid, and indexes outside two rows and four slots throw.
	 */
	public FontSlot getSlot(int z, int i)
	{
		return ((FontSlot[][]) store)[z][i];
	}

	/**
	 * With a destination stream, rewinds the buffer to the start, copies it out, then closes the
	 * destination unless the flag is set. Without one, it closes the stream held in target unless
	 * the flag is set. Any failure is rethrown unchecked through sneakyThrow.
	 */
	public void flushOutput()
	{
		try
		{
			if ((OutputStream) store != null)
			{
				Object buffer = this.target;
				if ((DecodeParams) buffer != null)
				{
					((DecodeParams) buffer).seek(0L);
					SvgFormat.copy((DecodeParams) this.target, (OutputStream) store);
				}
				if (!flag)
				{
					((OutputStream) store).close();
					return;
				}
			}
			else if (!flag)
			{
				((DecodeParams) this.target).close();
			}
		}
		catch (Throwable thrown)
		{
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Pages report their maximum row. Other containers return 1073741823, the same open-ended
	 * value used for heights and positions elsewhere here, so no item is excluded by row.
	 */
	public int getMaxRow()
	{
		if (isSheet())
		{
			return ((PageNode) (ContainerNode) target).getMaxRow(false);
		}
		return 1073741823;
	}

	public boolean isSheet()
	{
		return ((ContainerNode) target).getNodeType() == 1;
	}

	public int getCollectedCount()
	{
		return ((ArrayList) store).size();
	}

	/**
	 * Compact layouts consider every floating item from index 0. Otherwise the scan starts at the
	 * first item isFloatingCandidate accepts, and returns the count when there is none, so the
	 * caller's loop does nothing. Items after that index are considered whether or not they pass
	 * the test.
	 */
	public int findFirstCandidate()
	{
		boolean compact = isCompact();
		int j = 0;
		if (compact)
		{
			return 0;
		}
		for (; j < getSpatialIndex().getCount(); j++)
		{
			if (isFloatingCandidate(getSpatialIndex().get(j)))
			{
				return j;
			}
		}
		return getSpatialIndex().getCount();
	}

	/**
	 * True when the flag is set or the container's own options are compact.
	 */
	public boolean isCompact()
	{
		return flag || ((ContainerNode) target).getOptions().isCompact();
	}

	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The declared RuntimeException is never returned; it lets callers write throw
		// sneakyThrow(...) so the compiler treats that path as ending.
		throw (T) thrown;
	}
}
