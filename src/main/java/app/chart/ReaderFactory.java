/*
 * Builds a data reader for one of several input formats. The constructor maps the format kind to a
 * base size: 4 for kind 1, 0 for kind 2 and 30 for any other kind. create returns a text reader
 * for kind 0 and a binary reader for kind 1. Any other kind falls back to a choice driven by size.
 */
package app.chart;

import app.render.StreamSource;

public final class ReaderFactory extends BaseReader<TextReader>
{
	public final int kind;

	public ReaderFactory(int kind)
	{
		super((kind == 1) ? 4 : ((kind == 2) ? 0 : 30));
		this.kind = kind;
	}

	@Override
	public DataReader create(StreamSource input)
	{
		switch (kind)
        {
			case 0:
				return new TextReader(input);

			case 1:
				return new BinaryReader(input);

			default:
				{
					PlcfReader reader = null;
					// On this path, size 0 yields null and size 4 yields a PLCF reader over the
					// raw input data. Any other size throws.
					switch (size)
					{
                        case 0:
                            reader = null;
							break;

                        case 4:
                            reader = new PlcfReader(input.getData());
							break;

                        default:
                            throw new IllegalStateException("You need to override this method to read PLCF data.");
					}
					return reader;
				}
		}
	}
}
