/**
 * Decodes an uncompressed Windows BMP into opaque RGB pixels, for phones that cannot decode it
 * themselves.
 */
public final class RawImage {

    /**
     * Stays as it was until a decode succeeds, because pixels, width and height are only assigned
     * at the very end; a decode that throws leaves the previous image's fields in place.
     */
    public int[] pixels;
    public int width;
    public int height;

    /**
     * Accepts a BITMAPINFOHEADER (or a later, longer header) with 8-bit palette, 24-bit or 32-bit
     * pixels, stored bottom-up or top-down. Pixels are 0xFFRRGGBB, top row first. Anything else
     * throws IllegalArgumentException.
     */
    public final void decode(byte[] data, int offset, int length) {
        // The 54-byte minimum covers the 14-byte file header plus a 40-byte info header. Testing
        // offset > data.length - length, rather than adding offset and length, keeps the sum from
        // overflowing.
        if (data == null || offset < 0 || length < 54 || offset > data.length - length) {
            throw new IllegalArgumentException();
        }
        if (data[offset] != 'B' || data[offset + 1] != 'M') {
            throw new IllegalArgumentException();
        }
        // All fields are little-endian at fixed places from the file start: the pixel data offset
        // at 10, the header size at 14, then width, height, planes, bit count and compression.
        int pixelStart = readInt(data, offset + 10);
        int headerSize = readInt(data, offset + 14);
        int w = readInt(data, offset + 18);
        int h = readInt(data, offset + 22);
        int planes = readShort(data, offset + 26);
        int bits = readShort(data, offset + 28);
        int compression = readInt(data, offset + 30);
        if (headerSize < 40 || headerSize > length - 14 || planes != 1) {
            throw new IllegalArgumentException();
        }
        // A negative height marks top-down row order. Integer.MIN_VALUE stays negative after
        // negation and is rejected by the check below.
        boolean topDown = h < 0;
        if (topDown) {
            h = -h;
        }
        if (w <= 0 || h <= 0 || w > 0xFFFF || h > 0xFFFF) {
            throw new IllegalArgumentException();
        }
        // 32-bit images often use BI_BITFIELDS; the channel masks follow the 40-byte header.
        int redMask = 0xFF0000;
        int greenMask = 0xFF00;
        int blueMask = 0xFF;
        // Compression 3 is BI_BITFIELDS, and 66 is 54 plus three 4-byte masks. With compression 0,
        // BI_RGB, the default masks are used.
        if (compression == 3 && bits == 32) {
            if (length < 66) {
                throw new IllegalArgumentException();
            }
            redMask = readInt(data, offset + 54);
            greenMask = readInt(data, offset + 58);
            blueMask = readInt(data, offset + 62);
        } else if (compression != 0 || (bits != 8 && bits != 24 && bits != 32)) {
            throw new IllegalArgumentException();
        }

        int[] palette = null;
        if (bits == 8) {
            // Offset 46 holds the number of palette colors. Zero or more than 256 means the full
            // 256.
            int colors = readInt(data, offset + 46);
            if (colors <= 0 || colors > 256) {
                colors = 256;
            }
            int paletteStart = 14 + headerSize;
            // The palette is cut to the entries that fit. For example, with a 40-byte header it
            // starts at 54, so a length of 600 leaves (600 - 54) / 4 = 136 colors.
            if (paletteStart + colors * 4 > length) {
                colors = (length - paletteStart) / 4;
            }
            palette = new int[256];
            for (int i = 0; i < colors; i++) {
                int p = offset + paletteStart + i * 4;
                // Entries are stored as blue, green, red and a spare byte; the spare byte is
                // ignored and the color is made opaque.
                palette[i] = 0xFF000000 | (data[p + 2] & 0xFF) << 16
                        | (data[p + 1] & 0xFF) << 8 | data[p] & 0xFF;
            }
            // Indices past the stored palette stay black.
            for (int i = colors; i < 256; i++) {
                palette[i] = 0xFF000000;
            }
        }

        // Rows are padded to whole 4-byte words. For example, a width of 10 at 24 bits is 240
        // bits; (240 + 31) >> 5 gives 8 words, so each row is 32 bytes.
        int stride = ((w * bits + 31) >> 5) << 2;
        // Dividing by stride instead of multiplying stride by h checks, without overflow, that h
        // whole rows fit after pixelStart.
        if (pixelStart < 14 + headerSize || pixelStart > length
                || (length - pixelStart) / stride < h) {
            throw new IllegalArgumentException();
        }

        int redShift = shift(redMask);
        int greenShift = shift(greenMask);
        int blueShift = shift(blueMask);
        // With the default masks the shifts are 16, 8 and 0 and each max is 255.
        int redMax = redMask >>> redShift;
        int greenMax = greenMask >>> greenShift;
        int blueMax = blueMask >>> blueShift;

        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Bottom-up files store the bottom screen row first, so output row y comes from stored
            // row h - 1 - y.
            int row = offset + pixelStart + (topDown ? y : h - 1 - y) * stride;
            int o = y * w;
            if (bits == 8) {
                for (int x = 0; x < w; x++) {
                    out[o + x] = palette[data[row + x] & 0xFF];
                }
            } else if (bits == 24) {
                for (int x = 0, p = row; x < w; x++, p += 3) {
                    out[o + x] = 0xFF000000 | (data[p + 2] & 0xFF) << 16
                            | (data[p + 1] & 0xFF) << 8 | data[p] & 0xFF;
                }
            } else {
                for (int x = 0, p = row; x < w; x++, p += 4) {
                    // Each pixel is read as a little-endian int, so the stored bytes B, G, R, X
                    // match the default masks directly.
                    int v = readInt(data, p);
                    out[o + x] = 0xFF000000
                            | channel(v, redMask, redShift, redMax) << 16
                            | channel(v, greenMask, greenShift, greenMax) << 8
                            | channel(v, blueMask, blueShift, blueMax);
                }
            }
        }
        pixels = out;
        width = w;
        height = h;
    }

    private static int readInt(byte[] b, int p) {
        return b[p] & 0xFF | (b[p + 1] & 0xFF) << 8 | (b[p + 2] & 0xFF) << 16
                | (b[p + 3] & 0xFF) << 24;
    }

    private static int readShort(byte[] b, int p) {
        return b[p] & 0xFF | (b[p + 1] & 0xFF) << 8;
    }

    private static int shift(int mask) {
        // A zero mask gives a shift of 0 and a max of 0, and channel then returns 0.
        if (mask == 0) {
            return 0;
        }
        int s = 0;
        while ((mask & 1) == 0) {
            mask >>>= 1;
            s++;
        }
        return s;
    }

    /** The masked value scaled to 0..255. */
    private static int channel(int v, int mask, int shift, int max) {
        if (max == 0) {
            return 0;
        }
        int c = (v & mask) >>> shift;
        // Masks wider than 8 bits keep their top 8 bits.
        while ((max & ~0xFF) != 0) {
            c >>>= 1;
            max >>>= 1;
        }
        // Narrower fields are stretched to 0..255. For example, a 5-bit field of 31 with max 31
        // gives 31 * 255 / 31 = 255.
        return max == 0xFF ? c : c * 255 / max;
    }
}
