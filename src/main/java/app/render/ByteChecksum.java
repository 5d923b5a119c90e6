package app.render;

public final class ByteChecksum {

	// Sums the data as big-endian 32-bit words; a trailing partial word is zero-padded
	public static int checksum(byte[] data, int length) {
		// The sum wraps on int overflow.
		int sum = 0;
		final int LIMIT = length / 4;
		char a, b, c, d;
		int idx = 0;
		for (int i = 0; i < LIMIT; ++i)
		{
			a = (char)(data[idx++] & 0xFF);
			b = (char)(data[idx++] & 0xFF);
			c = (char)(data[idx++] & 0xFF);
			d = (char)(data[idx++] & 0xFF);
			sum += (a << 24) | (b << 16) | (c << 8) | d;
		}
		// Zero-filling for each empty elements
		if (idx < length)
			a = (char)(data[idx++] & 0xFF);
		else
			a = 0;
		if (idx < length)
			b = (char)(data[idx++] & 0xFF);
		else
			b = 0;
		if (idx < length)
			c = (char)(data[idx++] & 0xFF);
		else
			c = 0;
		// A partial word has at most three bytes, so its low byte is zero. For example, length 5
		// adds the fifth byte shifted left by 24.
		return sum + ((a << 24) | (b << 16) | (c << 8));
	}

	public String name;
	public int width;
	public int height;
	public int depth;
}
