/*
 * Compresses bytes with LZW into a BitWriter, starting with 9-bit codes after a clear code of 256
 * and growing to 12 bits before the dictionary is reset. prefixCode holds the code of the current
 * matched string and persists across encode calls, so data can be fed in pieces.
 */
package app.render;

public final class LzwEncoder {
    public BitWriter bitWriter;
    public LzwDictionary dictionary;
    public int clearCode;
    public int endCode;
    public int maxCode;
    public int codeSize;
    public short prefixCode;

    public final void encode(byte[] buffer, int pos, int len) {
        for (int length = len + pos; pos < length; pos++) {
            byte current = buffer[pos];
            LzwDictionary table = dictionary;
            short prefix = prefixCode;
            short code;
            if (prefix != -1) {
                // open-addressing lookup of the (prefix, current) pair
                int slot = (((short) (current << 8) ^ prefix) & 0xffff) % 9973;
                while (true) {
                    short entry = table.hashTable[slot];
                    if (entry == -1) {
                        code = -1;
                        break;
                    }
                    if (table.prefixes[entry] == prefix && table.suffixes[entry] == current) {
                        code = entry;
                        break;
                    }
                    slot += 2039;
                    slot %= 9973;
                }
            } else {
                code = (short) (current & 0xFF);
            }
            if (code != -1) {
                prefixCode = code;
            } else {
                bitWriter.write(prefixCode, codeSize);
                int nextCode = dictionary.add(prefixCode, current);
                // Widths switch one code early: at 9 bits maxCode is 510, so an add returning 511
                // moves to 10 bits with maxCode 1022; at 12 bits a clear code is sent instead and
                // codes restart at 9 bits.
                if (nextCode > maxCode) {
                    if (codeSize == 12) {
                        bitWriter.write(clearCode, codeSize);
                        dictionary.reset(8);
                        codeSize = 9;
                    } else {
                        codeSize++;
                    }
                    maxCode = (1 << codeSize) - 1;
                    maxCode = maxCode - 1;
                }
                prefixCode = (short) (current & 0xFF);
            }
        }
    }

    public LzwEncoder(DecodeParams parms) {
        bitWriter = new BitWriter(parms);
        clearCode = 0x100;
        endCode = clearCode + 1;
        codeSize = 9;
        maxCode = (1 << codeSize) - 1;
        maxCode = maxCode - 1;
        prefixCode = -1;
        dictionary = new LzwDictionary();
        dictionary.reset(8);
        bitWriter.write(clearCode, codeSize);
    }
}
