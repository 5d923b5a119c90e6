/*
 * Loads a document by reading a whole stream into text, parsing its top-level content type and
 * handing a tree of content parts to a DocumentReader. Mode 0 always fails with a LoadException,
 * and any other mode runs the read. The task reports itself as unsupported and returns no stream.
 */
package app.chart;

import app.core.ImportContext;
import app.core.Stream;
import app.core.Strings;
import app.core.Text;

public final class DocumentLoadTask implements LoadTask
{
	public final int mode;
	public Stream stream;
	public LoadOptions options;
	public DocumentBase document;

	public DocumentLoadTask(Stream stream, DocumentBase document, LoadOptions options, int mode)
	{
		this.mode = mode;
		// Both branches assign the same three fields, so mode only changes behaviour in load.
		switch (mode)
		{
			case 1:
				this.document = document;
				this.stream = stream;
				this.options = options;
				break;
			default:
				this.stream = stream;
				this.options = options;
				this.document = document;
				break;
		}
	}

	@Override
	public void load() throws LoadException
	{
		switch (this.mode)
		{
			case 0:
				throw new LoadException(
					"Pdf format is not supported on this platform. Use .NET Standard or .NET 4.6.1 version of Aspose.Words for loading Pdf documents.", 1);

			default:
				// A document that is not already a DocumentModel is wrapped in a new one.
				DocumentModel doc = (this.document instanceof DocumentModel) ? (DocumentModel)this.document : new DocumentModel(this.document);
				DocumentReader reader = new DocumentReader(doc);
				Stream input = this.stream;
				LoadOptions opts = this.options;

				{
					StringBuilder inputBuf = new StringBuilder();
					{
						byte[] buffer = new byte[4096];
						// Reading stops on the first call that returns zero or a negative count.
						for (int n = 0; (n = input.read(buffer, 0, buffer.length)) > 0; )
						{
							for (int i = 0; i < n; i++)
								inputBuf.append((char)(buffer[i] & 0xff));
						}
					}

					String text = inputBuf.toString();
					reader.state = new ImportContext(((DocumentModel)reader.document).formatting, opts.settings);
					((ImportContext)reader.state).theme = ((DocumentModel)reader.document).theme;
					NodeCache cache = ((DocumentModel)reader.document).getCache();
					reader.builder = new NodeBuilder(cache, 51, (ImportContext)reader.state);

					ContentType contentType = ContentTypeParser.parse(text, 0, text.length(), true);
					// A blank media type passes, while a non-blank one outside the supported set
					// aborts before anything is read.
					if (Text.hasText(contentType.mediaType) && !ContentParts.supportedTypes.contains(contentType.mediaType))
						throw new UnsupportedOperationException(
							Strings.format("Specified content type is not supported: {0}.", contentType.mediaType));

					ContentType rootType = new ContentType(0);
					rootType.kind = 3;
					ContentPart next = new ContentPart(text, null, rootType, 0, text.length());
					// The top part spans the whole text and is both linked to and listed under the
					// kind-3 root part.
					ContentPart top = new ContentPart(text, next, contentType, 0, text.length());
					next.children.add(top);
					top.parameters = contentType.parameters;
					if (top.contentType.kind != 0)
						ContentParts.splitParts(text, top);
					reader.options = new OptionsAdapter(opts);
					reader.read(top);
					reader.finish(top);
					return;
				}
		}
	}

	@Override
	public boolean isSupported()
	{
		return false;
	}

	@Override
	public Stream getStream()
	{
		return null;
	}
}
