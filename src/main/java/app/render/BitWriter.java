/*
 * Packs single bits into bytes and hands each finished byte to a PdfContentWriter built over the
 * given chain. writeBits and writeByteBits split values into bits for writeBit, which fills
 * currentByte at the position from currentMask() and writes it out after eight bits. flushPartial
 * emits an incomplete trailing byte, and dispose closes the output.
 */
package app.render;

import app.util.BitOps;

public final class BitWriter extends BitWriterBase implements Disposable
{
    public PdfContentWriter output;

    public BitWriter(DecodeParams filteredChain, boolean writer)
    {
        super(writer);

        output = new PdfContentWriter(filteredChain, 17);
    }

    public void writeByteBits(byte value, int numberOfBitsFromRight)
    {
        if (numberOfBitsFromRight == 0) return;

        if (numberOfBitsFromRight < 0 || numberOfBitsFromRight > 8)
            throw new IllegalArgumentException("Specified argument was out of the range of valid values.\r\nParameter name: numberOfBitsFromRight");

        // Sends the lowest numberOfBitsFromRight bits of value, highest first: for 0b101 and 3
        // bits the mask runs 4, 2, 1 and writes 1, 0, 1.
        int mask = 1 << (numberOfBitsFromRight - 1);
        for (int i = 0; i < numberOfBitsFromRight; i++)
        {
            boolean b = (value & 0xFF & mask) != 0;
            writeBit(b);

            mask = mask >> 1;
        }
    }

    /**
     * Writes the pending byte as it stands when at least one bit is buffered; bitCount is not
     * reset here.
     */
    public void flushPartial()
    {
        if (bitCount <= 0) return;

        output.writeByte(currentByte);
        output.endWrite();
    }

    @Override
    public void dispose()
    {
        output.close();
    }

    public void writeBit(boolean bit)
    {
        currentByte = (byte)BitOps.setBit(currentByte & 0xFF, currentMask() & 0xFF, bit);
        bitCount++;

        // Only a full byte is written, and the counters reset so the next bit starts a new byte.
        if (bitCount < 8) return;

        output.writeByte(currentByte);
        output.endWrite();

        currentByte = 0;
        bitCount = 0;
    }

    public void writeBits(int value, int numberOfBitsFromRight)
    {
        if (numberOfBitsFromRight == 0) return;

        if (numberOfBitsFromRight < 0 || numberOfBitsFromRight > 31)
            throw new IllegalArgumentException("Specified argument was out of the range of valid values.\r\nParameter name: numberOfBitsFromRight");

        byte[] bytes = CharUtil.getBytes(value);

        // byteCount indexes the highest byte touched: for 12 bits it is 1, so bytes[1] supplies
        // its low 4 bits and then bytes[0] all 8; for 8 bits only bytes[0] is written.
        int byteCount = (numberOfBitsFromRight - 1) / 8;
        int i = byteCount - 1;

        writeByteBits(bytes[byteCount], numberOfBitsFromRight - byteCount * 8);

        while (i >= 0)
        {
            writeByteBits(bytes[i], 8);
            i--;
        }
    }
}
