/*
 * Encodes a block of row data under one of four CCITT compression settings and passes the packed
 * bytes to the inner stream. Each decode call builds a fresh CcittState, copies the scheme and
 * column count into it, and sizes a row from the column count. It then walks the input a row at a
 * time, running 2D coding for scheme 4 and 1D coding for the others. Trailing codes and padding
 * depend on the scheme. Anything left in the 8192-byte output buffer is forwarded at the end.
 */
package app.render;

import java.util.Arrays;

/**
 * Applies a CCITT compression scheme to image rows and forwards the result.
 */
public final class CcittDecoder extends ForwardingStream {

  public int compression;
  public float scale;
  public int columns;

  public CcittDecoder(
      DecodeParams params,
      int compression,
      float scale,
      int columns) {
    super(params);
    this.compression = compression;
    this.scale = scale;
    this.columns = columns;
  }

  @Override
  public final void decode(byte[] input, int off, int len) {
    CcittState state = new CcittState();
    state.encoding = 1;
    state.noEndOfBlock = false;
    state.byteAligned = false;
    // Each accepted scheme starts from init() and then changes only the fields where it differs;
    // any other value is rejected before any output is written.
    int k = compression;
    int columns = this.columns;
    state.sink = inner;
    state.columns = columns;
    state.compression = k;
    if (k == 2) {
      state.init();
      state.encoding = 1;
      state.byteAligned = true;
      state.noEndOfBlock = true;
    } else if (k == 3) {
      state.init();
    } else if (k == 4) {
      state.init();
      state.group4 = true;
    } else if (k == 32771) {
      state.init();
      state.encoding = 2;
      state.byteAligned = true;
      state.noEndOfBlock = true;
    } else {
      throw new IllegalStateException("Unexpected CCITT compression scheme.");
    }
    int columns2 = state.columns;
    int i = columns2 * 1;
    // The row size is the column count divided by 8, rounded up: 1728 columns gives 216 bytes, and
    // 10 columns gives 1, then 2.
    int columnBytes = (i / 1 != columns2 ? 0 : i) >> 3;
    if ((i & 7) != 0) {
      columnBytes++;
    }
    state.rowBytes = columnBytes;
    state.width = columns2;
    int k2 = state.compression;
    boolean isG4 = k2 == 4;
    // The width is rounded up to a multiple of 32 and doubled for scheme 4: 1728 columns gives
    // 1728, or 3456 for scheme 4.
    long alignedBits = ((long) columns2 + 31) / 32;
    int alignedWidth = (alignedBits > Integer.MAX_VALUE ? 0 : (int) alignedBits) * 32;
    if (isG4) {
      long value = alignedWidth * 2L;
      alignedWidth = value > Integer.MAX_VALUE ? 0 : (int) value;
    }
    if (alignedWidth != 0 && alignedWidth * 2L <= Integer.MAX_VALUE) {
      // Only scheme 4 gets a reference row buffer, with one spare byte; the other schemes leave it
      // null.
      state.rowBuffer = isG4
          ? new byte[state.rowBytes + 1]
          : null;
    }
    // A bit position of 8 marks the current output byte as empty, which the trailing flush checks
    // rely on.
    state.bitPosition = 8;
    state.currentByte = 0;
    byte[] rowBuffer = state.rowBuffer;
    if (rowBuffer != null) {
      Arrays.fill(rowBuffer, 0, 0 + rowBuffer.length, (byte) 0);
    }
    state.outBuffer = new byte[8192];
    state.outBufferSize = 8192;
    state.outCount = 0;
    state.outBitCount = 0;
    int remaining;
    if (state.group4) {
      int length = len;
      state.input = input;
      state.inputPos = off;
      remaining = length;
      // Each pass codes one row against the previous one and then copies that row into rowBuffer
      // as the next reference. The loop stops once rowBytes has been taken from the input for
      // every row.
      while (remaining > 0) {
        state.decode2D();
        ByteArrays.copy(state.input, state.inputPos, state.rowBuffer, 0, state.rowBytes);
        state.inputPos += state.rowBytes;
        remaining -= state.rowBytes;
      }
    } else {
      int length = len;
      state.input = input;
      state.inputPos = off;
      remaining = length;
      while (remaining > 0) {
        // In schemes that are not byte aligned, each row is preceded by a 12-bit code with the
        // value 1.
        if (!state.byteAligned) {
          state.expectBits(1, 12);
        }
        state.decode1D();
        state.inputPos += state.rowBytes;
        remaining -= state.rowBytes;
      }
    }
    if (state.group4) {
      // Scheme 4 ends with two 12-bit codes, and a partly filled byte is then padded out.
      state.expectBits(1, 12);
      state.expectBits(1, 12);
      if (state.bitPosition != 8) {
        state.flushBits();
      }
    } else if (state.bitPosition != 8) {
      state.flushBits();
    }
    // Schemes that keep the end-of-block marker append six more 12-bit codes and flush.
    if (!state.noEndOfBlock) {
      for (int i2 = 0; i2 < 6; i2++) {
        state.expectBits(1, 12);
      }
      state.flushBits();
    }
    int n = state.outCount;
    // Bytes still buffered are sent to the sink in one call, and the counters are reset so the
    // state holds no pending output.
    if (n >= 0 && n > 0) {
      state.sink.decode(state.outBuffer, 0, n);
      state.outCount = 0;
      state.outBitCount = 0;
    }
  }
}
