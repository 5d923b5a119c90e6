package app.chart;

import app.render.FileOutput;
import app.render.ImageSink;
import app.render.ImageTypes;
import app.render.PathUtil;
import app.render.StringFormat;
import app.render.SvgFormat;
import app.util.CollectionUtils;
import java.io.OutputStream;

/**
 * Stores image data under a generated name and returns its key.
 */
public final class StreamingDecoder extends ImageSink {
    /**
     * Stores the data either in the pending batch, in the stream supplied by
     * the handler, or in a new output, and returns the key of the image.
     * @param data Image data.
     * @param length Number of bytes to store.
     * @param type Image type code.
     * @param filter Passed to the handler with the request.
     * @return The key of the stored image.
     */
    @Override
    public final String store(byte[] data, int length, int type, boolean filter)
    {
        UniqueNameGenerator names = (UniqueNameGenerator)this.repository;
        ImageContainer source = (ImageContainer)this.container;

        // This name is provisional. A handler may replace it, and the path is then rebuilt from
        // the returned name.
        String imgNameTmp = names.newName(ImageTypes.extensionFor(type));
        String imgName = names.toPath(imgNameTmp);

        ImageHandler handler = names.owner;
        StreamTarget context = null;

        if (handler != null)
        {
            ImageRequest request = new ImageRequest(source,
                                                             filter, imgNameTmp);
            handler.handle(request);

            // request.name is used as returned, so the handler must leave a String there.
            imgNameTmp = (String)request.name;
            imgName = names.toPath(imgNameTmp);

            OutputStream stream = (OutputStream)request.stream;
            if (stream != null)
                context = new StreamTarget(stream, request.options);
        }

        try {
            // A pending batch takes priority: the data is only added to the batch, even when the
            // handler supplied a stream.
            if (names.batch != null) {
                StringFormat.areEqual(
                    PathUtil.normalize(imgNameTmp),
                    imgNameTmp);

                ImageBatch batch = names.batch;

                StoredImage image =
                    new StoredImage(null,
                                                      ImageTypes.contentTypeFor(type),
                                                      imgNameTmp, data,
                                                      0,
                                                      length);
                CollectionUtils.add(batch.items, image);
            }
            else if (context != null)
                context.getWriter().write(data, 0, length);
            else
            {
                // Without a batch or a handler stream, the data goes to a new output at imgName, which
                // is closed even if the write throws.
                names.prepare();

                FileOutput output = SvgFormat.openOutput(imgName);

                try {
                    output.stream.write(data, 0, length);
                }
                finally {
                    output.close();
                }
            }
        }
        finally {
            // A handler's stream target is closed whichever branch stored the data, even if the
            // write throws.
            if (context != null)
                context.close();
        }

        // The key is built from the final path, after any rename by the handler.
        return names.toKey(imgName);
    }

    /**
     * Initializes a new instance of the {@link StreamingDecoder} class.
     * @param header the image container.
     * @param scope the name generator of the image repository.
     */
    public StreamingDecoder(ImageContainer header,
                                              UniqueNameGenerator scope)
    {
        super(header, scope);
    }
}
