/*
 * Turns encoded image bytes into the stream data and attributes that a PDF image object needs. A
 * factory maps export options onto ImageEncoderOptions, and the constructor settles the
 * compression code. writeTo decodes rawData, optionally applies colorSettings and downsampling,
 * and hands the result to writeWithAlpha. Code 6 goes through writeImage or writeFlattened and
 * every other code through writeWithColorModel; each records colorSpace and bitsPerComponent and
 * may set palette, alphaMask and flattened. createFilter reads decoder, colorSpace and
 * bitsPerComponent for predictor filters, so it is meant to run after writeTo.
 */
package app.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.ArrayList;

import app.chart.DownsampleOptions;
import app.util.CollectionUtils;

// Image encoder that converts raw image data into PDF image streams.
// Handles codec selection, color space conversion, alpha/transparency, and resolution adjustment.
public final class ImageEncoder
{
    public byte[] rawData;                        // input image binary data
    public ImageEncoderOptions params;                    // encoding options (codec, quality, etc.)
    /**
     * When non-null and enabled, its apply() result replaces the full-image rectangle that writeTo
     * resizes to, and its presence alone forces a resize.
     */
    public FilterEffect colorSettings;
    /**
     * One transform per placement of the image; adjustForResolution uses the largest mapped width
     * and height across them, and an empty list leaves the size unchanged.
     */
    public ArrayList<Transform> contentFrames = new ArrayList<Transform>();

    public byte[] alphaMask;                       // optional alpha channel data
    public Bounds decoder;                   // size and resolution of the written image
    public ImageColorSpace colorSpace;                        // detected color space
    public int bitsPerComponent;                        // detected component size
    public FlagUtil[] palette;                        // color palette (for indexed images)
    public boolean flattened = false;              // whether alpha was flattened onto background
    public boolean converted;                        // whether the source image is written without resampling
    public double horizontalDpi;                        // calculated horizontal resolution
    public double verticalDpi;                        // calculated vertical resolution


    // Creates encoder from image export parameters.
    public static ImageEncoder fromJpegParams(ImageExportContext p, byte[] data, FilterEffect st)
    {
        // Only quality, warnings and alpha handling are set here; compression and transparency
        // stay as ImageEncoderOptions initialises them, and the constructor chooses the codec from
        // that compression value.
        ImageEncoderOptions prm = new ImageEncoderOptions();

        ImageExportOptions ip = (ImageExportOptions) p.options;

        // Quality must lie in 0..100; only 100 lets canCopyRaw pass the original bytes through.
        if (ip.quality < 0 || ip.quality > 100)
            throw new IllegalArgumentException("value");
        prm.quality = ip.quality;
        prm.warningCallback = ip.getWarningCallback();
        // Warnings from this encoder carry source 9, while fromImageParams uses 5.
        prm.warningSource = 9;
        prm.premultiplyAlpha = false;

        return new ImageEncoder(data, st, prm);
    }

    // Creates encoder from full PDF image parameters.
    // Maps PDF-compatible settings to internal encoding structure.
    public static ImageEncoder fromImageParams(PdfExportContext p, byte[] data, FilterEffect st)
    {
        ImageEncoderOptions prm = new ImageEncoderOptions();

        PdfExportOptions chainParams = p.options;
        prm.compression = chainParams.imageCompression;
        if (chainParams.jpegQuality < 0 || chainParams.jpegQuality > 100)
            throw new IllegalArgumentException("value");
        prm.quality = chainParams.jpegQuality;
        // When the compliance setting forbids transparency, writeWithAlpha and writeWithColorModel
        // make transparent images opaque and emit a warning.
        prm.allowTransparency = chainParams.compliance.allowsTransparency();

        DownsampleOptions de = chainParams.downsampling;
        // Each arm of this switch and of the two below assigns the same field, so every mode
        // yields the same downsample, resolution and threshold values.
        switch (de.mode)
        {
            case 0:
                prm.downsample = de.enabled;
                break;
            default:
                prm.downsample = de.enabled;
                break;
        }

        switch (de.mode)
        {
            case 0:
                prm.resolution = de.resolution;
                break;
            default:
                prm.resolution = de.resolution;
                break;
        }

        // Resolution must be positive because adjustForResolution divides it by the computed DPI
        // to get its scale factors.
        if (prm.resolution <= 0)
            throw new IllegalArgumentException("value");

        switch (de.mode)
        {
            case 0:
                prm.resolutionThreshold = de.threshold;
                break;
            default:
                prm.resolutionThreshold = de.threshold;
                break;
        }

        // Zero is accepted and switches off the DPI threshold test in shouldRecompress.
        if (prm.resolutionThreshold < 0)
            throw new IllegalArgumentException("Specified argument was out of the range of valid values.\r\nParameter name: value");

        prm.warningCallback = chainParams.getWarningCallback();
        prm.warningSource = 5;
        prm.premultiplyAlpha = chainParams.premultiplyAlpha;
        // Colour model 1 requests CMYK output, which makes the constructor force Flate
        // compression.
        prm.convertToCmyk = chainParams.colorModel == 1;
        prm.interpolation = chainParams.interpolation;

        return new ImageEncoder(data, st, prm);
    }

    // Decodes the source, resamples it if needed and writes the image data to the given stream.
    public void writeTo(DecodeParams chain)
    {
        RasterImage img = null;
        RasterImage resized = null;
        try
        {
            img = new RasterImage(rawData);

            boolean isApplyColorTransform = colorSettings != null && colorSettings.isEnabled();
            // This local shadows the decoder field; the field is set only later, from the image
            // that is actually written after any resize.
            Bounds decoder = ShapeUtil.readImageInfo(rawData);
            // Sizes are packed longs with the width in the low 32 bits and the height in the high
            // 32 bits, as adjustForResolution unpacks them.
            Rect3 rt = isApplyColorTransform ? colorSettings.apply(new Rect3(0, decoder.getSize())) : new Rect3(0, decoder.getSize());

            // adjustForResolution must run before shouldRecompress, because it fills horizontalDpi
            // and verticalDpi, which the threshold test reads.
            long size = adjustForResolution(rt.getSize());
            boolean scale = shouldRecompress(rt.getSize(), size, img);
            // Without downsampling the target keeps the rectangle's own size, so an enabled colour
            // transform still resizes to that rectangle.
            long newSize = scale ? size : rt.getSize();

            if (isApplyColorTransform || scale)
            {
                resized = img.resize(rt, newSize, img.getHorizontalResolution(), img.getVerticalResolution());
                converted = false;
            }
            else
                converted = true;
        }
        catch (Throwable e)
        {
            // On failure the decoded image is released before the exception is rethrown.
            if (img != null && !converted) img.dispose();
            throw e;
        }

        // Once a resized copy exists, the original decode is released, so only one image is held
        // while writing.
        if (resized != null)
        {
            img.dispose();
            img = resized;
        }

        try
        {
            // Records the written image's size and resolution; createFilter reads them for
            // predictor columns and the CCITT filter.
            decoder = Bounds.of(img.getWidth(), img.getHeight(), img.getHorizontalResolution(), img.getVerticalResolution());

            writeWithAlpha(img, chain);
        }
        finally
        {
            img.dispose();
        }
    }

    // Creates the stream filter for the configured compression.
    public StreamFilter createFilter()
    {
        StreamFilter filter;

        // Codes 1 to 8 map to filters and any other value throws; the constructor always replaces
        // 0 with 3 or 6, so a fresh encoder never reaches the default arm for 0.
        switch (params.compression)
        {
            case 1:
                filter = new AsciiHexFilter();
                break;
            case 2:
                filter = new Ascii85Filter();
                break;
            case 3:
                filter = new FlateFilter();
                break;
            case 4:
            case 5:
            {
                PredictorFilter ff = new PredictorFilter();

                // Each predictor parameter is set only when it differs from the PDF default (8
                // bits, 1 column, 1 colour), so default values are left out.
                if (bitsPerComponent != 8)
                {
                    ff.bitsPerComponent = bitsPerComponent;
                    ff.hasBitsPerComponent = true;
                }

                if (decoder.width != 1)
                {
                    ff.columns = decoder.width;
                    ff.hasColumns = true;
                }

                if (colorSpace.getComponentCount() != 1)
                {
                    ff.colors = colorSpace.getComponentCount();
                    ff.hasColors = true;
                }

                // Code 4 sets the LZW flag and code 5 leaves it false; both turn the predictor on.
                ff.lzw = (params.compression == 4);
                ff.usePredictor = true;

                filter = ff;
                break;
            }
            case 6:
                filter = new DctFilter();
                break;
            case 7:
            case 8:
                filter = new CcittFilter(params.compression, decoder);
                break;
            default:
                throw new IllegalStateException("Unknown image compression filter type.");
        }

        return filter;
    }

    // Writes image after selecting codec and writing data stream.
    public void writeImage(RasterImage img, DecodeParams filteredDataWriter)
    {
        // The original bytes are written verbatim when they qualify; otherwise the image is
        // re-encoded at params.quality.
        if (canCopyRaw(img))
        {
            // Store raw data without conversion
            filteredDataWriter.write(rawData, 0, rawData.length);
        }
        else
        {
            // Encode with chosen codec
            img.save(filteredDataWriter, params.quality);
        }

        img.ensureLoaded();

        // The colour space is recorded as DeviceRGB at 8 bits, whichever branch ran.
        colorSpace = ImageColorSpace.DEVICE_RGB;
        bitsPerComponent = 8;
    }

    // Check if the raw data can be copied directly without re-encoding.
    public boolean canCopyRaw(RasterImage img)
    {
        // Format 5 is the type code for which the constructor picks compression 6. A raw copy also
        // needs an unmodified image and quality 100, so any lower quality forces re-encoding.
        if (img.sourceFormat == 5)
        {
            img.ensureLoaded();
            if (!img.modified && params.quality == 100)
                return true;
        }

        return false;
    }

    // Adjusts image resolution based on content frames and param DPI.
    public long adjustForResolution(long size)
    {
        // The width is in the low 32 bits of size and the height in the high 32 bits.
        int width = (int) size;
        int height = (int) (size >>> 32);

        // With no placements, or with downsampling off, the size is returned unchanged and
        // horizontalDpi and verticalDpi keep their earlier values (0 on a fresh encoder). A
        // non-zero threshold then blocks resampling in shouldRecompress.
        if (contentFrames.size() == 0 || !params.downsample)
            return size;

        double maxWidth = 0;
        double maxHeight = 0;
        for (Transform m : contentFrames)
        {
            // The unit square's corners are mapped; the edge from corner 0 to 1 gives the placed
            // width and the edge from 0 to 3 the placed height, in page units.
            long[] points = new long[4];
            points[0] = CharUtil.packPoint(0.0F, 0.0F);
            points[1] = CharUtil.packPoint(1.0F, 0.0F);
            points[2] = CharUtil.packPoint(1.0F, 1.0F);
            points[3] = CharUtil.packPoint(0.0F, 1.0F);

            m.transformPoints(points, 4);

            double d1 = PointUtil.INSTANCE.distance(points[0], points[1]);
            double d2 = PointUtil.INSTANCE.distance(points[0], points[3]);

            if (d1 > maxWidth) maxWidth = d1;

            if (d2 > maxHeight) maxHeight = d2;
        }

        // Page units are divided by 72 to get inches. Example: 600×300 pixels placed at 144×72
        // units is 2×1 inches, so both DPI values are 300.
        horizontalDpi = width / (maxWidth / 72);
        verticalDpi = height / (maxHeight / 72);

        int targetWidth = width;
        int targetHeight = height;

        // Only factors below 1 change the size, so the image is never enlarged; at resolution 150
        // the 600×300 example becomes 300×150.
        double scaleX = params.resolution / horizontalDpi;
        double scaleY = params.resolution / verticalDpi;
        if (scaleX < 1)
            targetWidth = (int) (width * scaleX);

        if (scaleY < 1)
            targetHeight = (int) (height * scaleY);

        size = CollectionUtils.packSize(targetWidth, targetHeight);
        return size;
    }

    // Writes the image, handling its transparency as the options require.
    public void writeWithAlpha(RasterImage img, DecodeParams filteredDataWriter)
    {
        img.ensureLoaded();

        // Code 6 encodes through the bitmap codec, so transparency is handled by flattening or by
        // a separate alpha mask; every other code goes through raw pixel data.
        if (params.compression == 6)
        {
            if (img.bitmap.hasAlpha())
            {
                // When transparency is not allowed, the image is drawn on white and written opaque
                // after a warning.
                if (!params.allowTransparency)
                {
                    params.warningCallback.warn(2,
                            params.warningSource,
                            "Transparency does not conform to PDF/A standard. Transparent image has been made opaque.");

                    writeFlattened(img, filteredDataWriter, FlagUtil.WHITE);
                    return;
                }

                img.ensureLoaded();

                if (img.bitmap.hasAlpha())
                {
                    RasterImage.checkConfig(img.bitmap.getConfig());

                    if (img.bitmap.hasAlpha())
                    {
                        // The alpha channel is kept in alphaMask, apart from the colour data that
                        // writeImage encodes.
                        SvgElement argb32bppData = PixelReader.read(img.bitmap, true);
                        alphaMask = argb32bppData.hasAlpha ? (byte[]) argb32bppData.alpha : null;
                    }
                    else
                    {
                        alphaMask = null;
                    }
                }
                else
                {
                    alphaMask = null;
                }

                // With premultiplication the image is drawn on black, which scales each channel by
                // its alpha, while alphaMask stays set.
                if (alphaMask != null && params.premultiplyAlpha)
                {
                    writeFlattened(img, filteredDataWriter, FlagUtil.BLACK);
                    return;
                }
            }

            writeImage(img, filteredDataWriter);
        }
        else
        {
            // Codes 7 and 8 make writeWithColorModel compute alpha; all other codes pass false.
            if (params.compression == 7 || params.compression == 8)
            {
                writeWithColorModel(img, true, filteredDataWriter);
            }
            else
            {
                writeWithColorModel(img, false, filteredDataWriter);
            }
        }
    }

    // Draws the image over a solid background color and encodes the result without transparency.
    public void writeFlattened(RasterImage img, DecodeParams filteredDataWriter, FlagUtil transparencyColor)
    {
        // A new image with the same size and resolution is filled with transparencyColor, and the
        // source is then drawn over it.
        RasterImage nt = new RasterImage(img.getWidth(), img.getHeight(), img.getHorizontalResolution(), img.getVerticalResolution(), 0x26200A);

        try
        {
            ImageGraphics flags = new ImageGraphics(nt);

            try
            {
                flags.fill(transparencyColor, img.getWidth(), img.getHeight());
            }
            finally
            {
                flags.dispose();
            }

            int width = img.getWidth();
            int height = img.getHeight();

            Bitmap graphics = img.bitmap;
            Bitmap cs = nt.bitmap;

            Bitmap src = graphics;
            Bitmap dst = cs;

            Rect srcRect = new Rect(0, 0, width, height);
            Rect destRect = new Rect(0, 0, width, height);
            dst = dst == null ? Bitmap.createBitmap(width, height, src.getConfig()) : dst;
            Canvas canvas = new Canvas(dst);
            // The source and destination rectangles are identical, so the source is drawn at its
            // own size without scaling.
            canvas.drawBitmap(src, destRect, srcRect, Paints.BITMAP_PAINT);

            // The flattened copy is encoded instead of the source, and it is disposed afterwards
            // even if saving fails.
            nt.save(filteredDataWriter, params.quality);
        }
        finally
        {
            nt.dispose();
        }

        colorSpace = ImageColorSpace.DEVICE_RGB;
        bitsPerComponent = 8;
        flattened = true;
    }

    // Writes image data using the requested color model (CMYK, Indexed, etc.).
    public void writeWithColorModel(RasterImage img, boolean calculateAlpha, DecodeParams filteredDataWriter)
    {
        // Opaque pixel data is requested directly when alpha is neither computed nor allowed.
        // Otherwise the data may carry one alpha byte per pixel beside 3-byte RGB pixels.
        SvgElement data = (img.bitmap.hasAlpha() && !calculateAlpha && !params.allowTransparency) ? img.getOpaquePixelData() : img.getPixelData(calculateAlpha);

        // If image has alpha but config forces opaque, convert to opaque manually
        if (!params.allowTransparency && data.hasAlpha)
        {
            // Only RGB pixels are blended onto white before the alpha is dropped; other colour
            // models simply lose their alpha.
            if (data.colorModel == 0 /* rgb */)
            {
                for (int i = 0; i < ((byte[]) data.alpha).length; ++i)
                {
                    if ((((byte[]) data.alpha)[i] & 0xFF) != 0xFF)
                    {
                        // Example: a channel of 0 with alpha 128 has opacity of about 0.502 and
                        // becomes about 127 after applyCmykAlpha.
                        double opacity = (((byte[]) data.alpha)[i] & 0xFF) / 255.0;

                        ((byte[]) data.pixels)[3 * i] = applyCmykAlpha(((byte[]) data.pixels)[3 * i], opacity);
                        ((byte[]) data.pixels)[3 * i + 1] = applyCmykAlpha(((byte[]) data.pixels)[3 * i + 1], opacity);
                        ((byte[]) data.pixels)[3 * i + 2] = applyCmykAlpha(((byte[]) data.pixels)[3 * i + 2], opacity);
                    }
                }
            }

            data.alpha = EmptyArrays.BYTES;
            data.hasAlpha = false;

            params.warningCallback.warn(2,
                    params.warningSource,
                    "Transparency does not conform to PDF/A standard. Transparent image has been made opaque.");
        }

        if (data.hasAlpha)
        {
            switch (data.colorModel)
            {
                case 0:
                {
                    // Premultiplying scales each channel by its opacity, so 200 at alpha 128
                    // becomes about 100, and the image is marked as flattened.
                    if (params.premultiplyAlpha)
                    {
                        for (int i = 0; i < ((byte[]) data.alpha).length; ++i)
                        {
                            if ((((byte[]) data.alpha)[i] & 0xFF) != 0xFF)
                            {
                                double opacity = (((byte[]) data.alpha)[i] & 0xFF) / 255.0;

                                ((byte[]) data.pixels)[i * 3] = applyAlpha(((byte[]) data.pixels)[i * 3], opacity);
                                ((byte[]) data.pixels)[i * 3 + 1] = applyAlpha(((byte[]) data.pixels)[i * 3 + 1], opacity);
                                ((byte[]) data.pixels)[i * 3 + 2] = applyAlpha(((byte[]) data.pixels)[i * 3 + 2], opacity);
                            }
                        }

                        flattened = true;
                    }
                    else
                    {
                        // Without premultiplication only fully transparent pixels change, to
                        // white, so the colour hidden under them is fixed.
                        for (int i = 0; i < ((byte[]) data.alpha).length; ++i)
                        {
                            if (((byte[]) data.alpha)[i] == 0)
                            {
                                ((byte[]) data.pixels)[i * 3] = (byte)0xFF;
                                ((byte[]) data.pixels)[i * 3 + 1] = (byte)0xFF;
                                ((byte[]) data.pixels)[i * 3 + 2] = (byte)0xFF;
                            }
                        }
                    }
                    break;
                }
                case 1:
                {
                    // Indexed images carry alpha in the palette; fully transparent entries become
                    // opaque white.
                    for (int i = 0; i < ((FlagUtil[]) data.palette).length; ++i)
                    {
                        if (((FlagUtil[]) data.palette)[i].getAlpha() == 0)
                        {
                            ((FlagUtil[]) data.palette)[i] = FlagUtil.OPAQUE_WHITE;
                        }
                    }
                    break;
                }
                case 2:
                {
                    break;
                }
                default:
                    throw new IllegalStateException("Unexpected color model.");
            }
        }

        // Convert to CMYK if required
        if (params.convertToCmyk)
        {
            // Grey (3) counts as supported but is not converted, so it stays DeviceGray; colour
            // models other than 0, 1 and 3 only raise a warning.
            boolean convertSupport = data.colorModel == 0 || data.colorModel == 1 || data.colorModel == 3;

            if (convertSupport)
            {
                if (data.colorModel == 0) /* rgb */
                {
                    data = data.rgbToCmyk();
                }
                else if (data.colorModel == 1) /* indexed */
                {
                    data = data.indexedToCmyk();
                }
            }
            else
            {
                params.warningCallback.warn(2,
                        params.warningSource,
                        "Unsupported color mode of source image for Cmyk conversion.");
            }
        }

        switch (data.colorModel)
        {
            case 0: /* rgb */
                colorSpace = ImageColorSpace.DEVICE_RGB;
                break;
            case 2: /* cmyk */
                colorSpace = ImageColorSpace.DEVICE_CMYK;
                break;
            case 1: /* indexed */
                colorSpace = ImageColorSpace.INDEXED;
                break;
            case 3: /* gray */
                colorSpace = ImageColorSpace.DEVICE_GRAY;
                break;
            default:
                throw new IllegalStateException("Unknown bitmap color space.");
        }

        // bitsPerComponent and colorSpace set here feed the predictor parameters in createFilter.
        bitsPerComponent = data.bitsPerComponent;

        if (data.colorModel == 1 /* indexed */)
            palette = (FlagUtil[]) data.palette;

        // alphaMask is replaced only when alpha survived; otherwise it keeps whatever value it
        // held before.
        if (data.hasAlpha)
        {
            alphaMask = (byte[]) data.alpha;
        }

        filteredDataWriter.write((byte[]) data.pixels, 0, ((byte[]) data.pixels).length);
    }

    // Decides whether the image should be resampled to the target size.
    public boolean shouldRecompress(long sourceDimension, long scaleResult, RasterImage src)
    {
        // With a non-zero threshold, an image whose DPI from adjustForResolution is at or below it
        // on either axis is never resampled.
        if (params.resolutionThreshold != 0 && (horizontalDpi <= params.resolutionThreshold || verticalDpi <= params.resolutionThreshold))
            return false;

        src.ensureLoaded();

        // Resampling goes ahead only if the target, at 3 bytes per pixel, is smaller by more than
        // 320×240 = 76800 bytes. Example: 1000×1000 to 500×500 gives 750000 + 76800 < 3000000,
        // which passes.
        if ((int)scaleResult * (int)(scaleResult >>> 32) * 3 + 320 * 240 < (int) sourceDimension * (int) (sourceDimension >>> 32) * 3)
        {
            // For a DCT source that could be copied raw, a trial resize is encoded, and the
            // original is kept if the trial is larger than rawData.
            if (params.compression == 6 && canCopyRaw(src))
            {
                RasterImage sf = src.resize(new Rect3(0, sourceDimension), scaleResult, src.getHorizontalResolution(), src.getVerticalResolution());

                try
                {
                    MemoryOutputStream sm = new MemoryOutputStream(0);

                    try
                    {
                        sf.save(sm, params.quality);

                        if (sm.getLength() > rawData.length)
                            return false;
                    }
                    finally
                    {
                        sm.close();
                    }
                }
                finally
                {
                    sf.dispose();
                }
            }

            return true;
        }

        return false;
    }

    // Creates instance and selects the compression when none is set or CMYK output is requested
    public ImageEncoder(byte[] data, FilterEffect st, ImageEncoderOptions param)
    {
        rawData = data;
        colorSettings = st;
        params = param;

        // CMYK output always uses Flate (3), and any other codec set explicitly is replaced with a
        // warning. params is the caller's object, so the caller sees these assignments.
        if (params.convertToCmyk)
        {
            if (params.compression != 0 && params.compression != 3)
            {
                params.warningCallback.warn(2,
                        params.warningSource,
                        "Unsupported codec for Cmyk color space is set. Using Flate instead.");
            }

            params.compression = 3;
            return;
        }

        // A non-zero compression chosen by the caller is kept; 0 means the codec is detected from
        // the data.
        if (param.compression != 0)
            return;

        // Data of type 5 gets compression 6 (DctFilter) and anything else gets Flate.
        int imageType = ShapeUtil.detectImageType(data);
        if (imageType == 5)
            params.compression = 6;
        else
            params.compression = 3;
    }

    // Blends a color component with the given opacity onto white
    public static byte applyCmykAlpha(byte color, double opacity)
    {
        // Example: colour 0 at opacity 0.5 gives 0.5 × (0 − 255) + 255 = 127.5, rounded by
        // MathUtil.round; opacity 0 always yields 255.
        return (byte)MathUtil.round(opacity * ((color & 0xFF) - 255) + 255.0);
    }

    // Multiplies a color component by the given opacity
    public static byte applyAlpha(byte color, double opacity)
    {
        // Example: 200 at opacity 0.5 gives 100; opacity 0 yields 0.
        return (byte)MathUtil.round(opacity * (color & 0xFF));
    }
}
