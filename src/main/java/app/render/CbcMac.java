/*
 * Computes a CBC-MAC by passing input one block at a time through a CBC-chained wrapper around the
 * given block cipher, keeping only the latest output block in mac. The update methods fill buffer
 * and encrypt it once it is full. doFinal zero-pads the tail, encrypts it, copies the first
 * macSize bytes out and resets. init resets and initializes the chained cipher, so it must run
 * before any update.
 */
package app.render;

public final class CbcMac implements Mac {

    @Override
    public final int doFinal(byte[] out, int outOff) {
        int blockSize = cipher.getBlockSize();
        // Zero-pads a partial tail. A full buffer held back by update is encrypted as it is.
        while (bufferPos < blockSize) {
            buffer[bufferPos++] = 0;
        }
        cipher.processBlock(buffer, 0, mac, 0);
        System.arraycopy(mac, 0, out, outOff, macSize);
        reset();
        return macSize;
    }

    public CbcMac(BlockCipher blockCipher, int macSizeBits) {
        if ((macSizeBits % 8) != 0) {
            throw new IllegalArgumentException("MAC size must be multiple of 8");
        }
        cipher = new CbcBlockCipher(blockCipher);
        // For example, 64 bits gives an 8-byte tag, taken from the front of the last output block.
        macSize = macSizeBits / 8;
        mac = new byte[blockCipher.getBlockSize()];
        buffer = new byte[blockCipher.getBlockSize()];
        bufferPos = 0;
    }

    @Override
    public final void init(CipherParameters params) {
        reset();
        cipher.init(true, params);
    }

    @Override
    public final void update(byte in) {
        // A full buffer is encrypted only when another byte arrives, so the last block is always
        // encrypted by doFinal.
        if (bufferPos == buffer.length) {
            cipher.processBlock(buffer, 0, mac, 0);
            bufferPos = 0;
        }
        buffer[bufferPos++] = in;
    }

    @Override
    public final String getAlgorithmName() {
        return cipher.getAlgorithmName();
    }

    @Override
    public final int getMacSize() {
        return macSize;
    }

    public final void reset() {
        for (int i = 0; i < buffer.length; i++)
            buffer[i] = 0;
        bufferPos = 0;
        cipher.reset();
    }

    @Override
    public final void update(byte[] input, int inOff, int len) {
        if (len < 0) {
            throw new IllegalArgumentException("Can't have a negative input length!");
        }
        int blockSize = cipher.getBlockSize();
        int remaining = blockSize - bufferPos;
        if (len > remaining) {
            System.arraycopy(input, inOff, buffer, bufferPos, remaining);
            cipher.processBlock(buffer, 0, mac, 0);
            bufferPos = 0;
            len -= remaining;
            inOff += remaining;
            // The strict > keeps an exactly block-sized tail in buffer. For example, with block
            // 16, bufferPos 10 and len 40, 6 bytes fill the buffer, two 16-byte blocks go straight
            // to the cipher, and 2 bytes stay buffered.
            while (len > blockSize) {
                cipher.processBlock(input, inOff, mac, 0);
                len -= blockSize;
                inOff += blockSize;
            }
        }
        System.arraycopy(input, inOff, buffer, bufferPos, len);
        bufferPos += len;
    }

    public byte[] mac;
    public byte[] buffer;
    public int bufferPos;
    public BlockCipher cipher;
    public int macSize;
}
