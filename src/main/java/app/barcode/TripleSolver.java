package app.barcode;

import barcode.engine.core.Detection;

/**
 * Reads the QR Code symbol whose top-left, top-right and bottom-left finder patterns are the three
 * candidates: the version from the finder distance (and the version blocks from version 7), the
 * modules through GridTransform, the format information, the unmasked codewords in placement
 * order, the corrected blocks and the numeric, alphanumeric and byte segments. solve throws when
 * the three are no readable symbol.
 */
public class TripleSolver {
    // Error correction codewords of one block and the number of blocks, for the levels L, M, Q
    // and H and the versions 1 to 40
    private static int[][] blockCodewords = {
        { 7, 10, 15, 20, 26, 18, 20, 24, 30, 18, 20, 24, 26, 30, 22, 24, 28, 30, 28, 28,
          28, 28, 30, 30, 26, 28, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30 },
        { 10, 16, 26, 18, 24, 16, 18, 22, 22, 26, 30, 22, 22, 24, 24, 28, 28, 26, 26, 26,
          26, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28 },
        { 13, 22, 18, 26, 18, 24, 18, 22, 20, 24, 28, 26, 24, 20, 30, 24, 28, 28, 26, 30,
          28, 30, 30, 30, 30, 28, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30 },
        { 17, 28, 22, 16, 22, 28, 26, 26, 24, 28, 24, 28, 22, 24, 24, 30, 28, 28, 26, 28,
          30, 24, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30 } };
    private static int[][] blockCounts = {
        { 1, 1, 1, 1, 1, 2, 2, 2, 2, 4, 4, 4, 4, 4, 6, 6, 6, 6, 7, 8,
          8, 9, 9, 10, 12, 12, 12, 13, 14, 15, 16, 17, 18, 19, 19, 20, 21, 22, 24, 25 },
        { 1, 1, 1, 2, 2, 4, 4, 4, 5, 5, 5, 8, 9, 9, 10, 10, 11, 13, 14, 16,
          17, 17, 18, 20, 21, 23, 25, 26, 28, 29, 31, 33, 35, 37, 38, 40, 43, 45, 47, 49 },
        { 1, 1, 2, 2, 4, 4, 6, 6, 8, 8, 8, 10, 12, 16, 12, 17, 16, 18, 21, 20,
          23, 23, 25, 27, 29, 34, 34, 35, 38, 40, 43, 45, 48, 51, 53, 56, 59, 62, 65, 68 },
        { 1, 1, 2, 4, 4, 4, 5, 6, 8, 8, 11, 11, 16, 16, 18, 16, 19, 21, 25, 25,
          25, 34, 30, 32, 35, 37, 40, 42, 45, 48, 51, 54, 57, 60, 63, 66, 70, 74, 77, 81 } };
    private static String alphanumeric = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";
    // GF(256) over the QR polynomial 285
    private static int[] exp = new int[255];
    private static int[] log = new int[256];

    static {
        for (int e = 0, v = 1; e < 255; e++) {
            exp[e] = v;
            log[v] = e;
            v = (v << 1) ^ ((v >= 128) ? 285 : 0);
        }
    }

    private ImageScanner image;
    private int threshold;
    private Candidate topLeft;
    private Candidate topRight;
    private Candidate bottomLeft;
    private int version;
    private int size;
    // dark modules, [row][column]
    private boolean[][] dark;
    private int bit;

    /**
     * Candidate.orientation accepts a small symbol's finders in more than one order, so the
     * top-left one is taken as the one opposite the longest side, and the other two are ordered
     * so that top-left, top-right, bottom-left turn clockwise in the image.
     */
    public TripleSolver(ImageScanner image, int threshold, Candidate a, Candidate b, Candidate c) {
        this.image = image;
        this.threshold = threshold;
        double ab = a.getCenter().distanceTo(b.getCenter()), bc = b.getCenter().distanceTo(c.getCenter());
        double ca = c.getCenter().distanceTo(a.getCenter());
        Candidate[] order = (bc >= ab && bc >= ca) ? new Candidate[] { a, b, c }
                : (ca >= ab) ? new Candidate[] { b, c, a } : new Candidate[] { c, a, b };
        topLeft = order[0];
        Point o = topLeft.getCenter(), p = order[1].getCenter(), q = order[2].getCenter();
        boolean clockwise = (p.x - o.x) * (q.y - o.y) - (p.y - o.y) * (q.x - o.x) > 0;
        topRight = clockwise ? order[1] : order[2];
        bottomLeft = clockwise ? order[2] : order[1];
    }

    /** Tries the version the finder distance gives, then its neighbours. */
    public Detection solve() {
        // the finder patterns are seven modules wide
        double module = (topLeft.getFirst().getLength() + topLeft.getSecond().getLength() + topRight.getFirst().getLength()
                + topRight.getSecond().getLength() + bottomLeft.getFirst().getLength() + bottomLeft.getSecond().getLength()) / 42.0;
        double distance = (topLeft.getCenter().distanceTo(topRight.getCenter()) + topLeft.getCenter().distanceTo(bottomLeft.getCenter())) / 2;
        int estimate = (int) Math.round((distance / module + 7 - 17) / 4);
        for (int delta : new int[] { 0, -1, 1 }) {
            if (estimate + delta >= 1 && estimate + delta <= 40) {
                try {
                    return read(estimate + delta);
                } catch (RuntimeException e) {
                    // not this version
                }
            }
        }
        throw new IllegalStateException("no readable QR Code symbol");
    }

    private Detection read(int version) {
        this.version = version;
        size = 17 + 4 * version;
        GridTransform grid = new GridTransform(version, image, threshold, topLeft, topRight, bottomLeft);
        dark = new boolean[size][size];
        for (int row = 0; row < size; row++)
            for (int col = 0; col < size; col++) {
                Pair p = grid.mapPoint(new Pair(col, row), null, null);
                dark[row][col] = image.pixelAt(p.first, p.second) < threshold;
            }
        if (version >= 7 && readVersion() != version)
            throw new IllegalStateException("version blocks disagree");
        int format = readFormat();
        int[] codewords = readCodewords(format & 7);
        return new Detection(readSegments(correct(codewords, (format >> 3) ^ 1)), corners(), 3, 21, threshold);
    }

    /** The data and the BCH check bits of a format (5 bits, 10 check bits) or version (6, 12) field. */
    private static int bch(int data, int checkBits, int generator) {
        int rem = data;
        for (int i = 0; i < checkBits; i++)
            rem = (rem << 1) ^ (((rem >> (checkBits - 1)) & 1) * generator);
        return (data << checkBits) | rem;
    }

    /** Of all valid fields, the data of the one nearest (at most 3 bits off) to either reading. */
    private static int nearest(int first, int second, int count, int checkBits, int generator, int mask) {
        int best = -1, bestDistance = 4;
        for (int data = 0; data < count; data++) {
            int code = bch(data, checkBits, generator) ^ mask;
            int distance = Math.min(Integer.bitCount(code ^ first), Integer.bitCount(code ^ second));
            if (distance < bestDistance) {
                best = data;
                bestDistance = distance;
            }
        }
        if (best < 0)
            throw new IllegalStateException("unreadable format or version");
        return best;
    }

    private int module(int col, int row) {
        return dark[row][col] ? 1 : 0;
    }

    /** The version from its two 18-bit blocks beside the top-right and bottom-left finders. */
    private int readVersion() {
        int first = 0, second = 0;
        for (int i = 17; i >= 0; i--) {
            first = (first << 1) | module(size - 11 + i % 3, i / 3);
            second = (second << 1) | module(i / 3, size - 11 + i % 3);
        }
        return nearest(first, second, 41, 12, 0x1F25, 0);
    }

    /** The level (2 bits) and mask (3 bits) from the two copies of the format information. */
    private int readFormat() {
        int first = 0, second = 0;
        for (int i = 14; i >= 0; i--) {
            if (i < 6)
                first = (first << 1) | module(8, i);
            else if (i < 8)
                first = (first << 1) | module(8, i + 1);
            else if (i == 8)
                first = (first << 1) | module(7, 8);
            else
                first = (first << 1) | module(14 - i, 8);
            second = (second << 1) | ((i < 8) ? module(size - 1 - i, 8) : module(8, size - 15 + i));
        }
        return nearest(first, second, 32, 10, 0x537, 0x5412);
    }

    /** Finder patterns with their separators and the format areas, timing, alignment and version blocks. */
    private boolean isFunction(int col, int row) {
        if ((col < 9 || col >= size - 8) && row < 9 || col < 9 && row >= size - 8 || col == 6 || row == 6)
            return true;
        if (version >= 7 && (col >= size - 11 && col < size - 8 && row < 6 || row >= size - 11 && row < size - 8 && col < 6))
            return true;
        int[] positions = Geometry.alignmentPositions(version);
        for (int i = 0; i < positions.length; i++)
            for (int j = 0; j < positions.length; j++) {
                boolean finder = (i == 0 || j == 0) && (i == 0 || i == positions.length - 1) && (j == 0 || j == positions.length - 1);
                if (!finder && Math.abs(col - positions[i]) <= 2 && Math.abs(row - positions[j]) <= 2)
                    return true;
            }
        return false;
    }

    private static boolean masked(int mask, int x, int y) {
        switch (mask) {
        case 0: return (x + y) % 2 == 0;
        case 1: return y % 2 == 0;
        case 2: return x % 3 == 0;
        case 3: return (x + y) % 3 == 0;
        case 4: return (x / 3 + y / 2) % 2 == 0;
        case 5: return x * y % 2 + x * y % 3 == 0;
        case 6: return (x * y % 2 + x * y % 3) % 2 == 0;
        default: return ((x + y) % 2 + x * y % 3) % 2 == 0;
        }
    }

    /** The unmasked codewords, read two columns at a time from the right, up and down in turn. */
    private int[] readCodewords(int mask) {
        int[] codewords = new int[rawModules() / 8];
        int index = 0;
        for (int right = size - 1; right >= 1; right -= 2) {
            // the vertical timing pattern is skipped as a whole column
            if (right == 6)
                right = 5;
            boolean upward = ((right + 1) & 2) == 0;
            for (int vert = 0; vert < size; vert++)
                for (int j = 0; j < 2; j++) {
                    int x = right - j, y = upward ? size - 1 - vert : vert;
                    if (!isFunction(x, y) && index < codewords.length * 8) {
                        int b = module(x, y) ^ (masked(mask, x, y) ? 1 : 0);
                        codewords[index / 8] |= b << (7 - index % 8);
                        index++;
                    }
                }
        }
        return codewords;
    }

    /** Modules left for data and error correction codewords. */
    private int rawModules() {
        int modules = (16 * version + 128) * version + 64;
        if (version >= 2) {
            int align = version / 7 + 2;
            modules -= (25 * align - 10) * align - 55;
            if (version >= 7)
                modules -= 36;
        }
        return modules;
    }

    /**
     * Splits the interleaved codewords into their blocks, corrects each, and gives the data
     * codewords in order. ReedSolomonDecoder's syndromes take the roots alpha^1 to alpha^2t, QR's
     * generator has alpha^0 to alpha^(2t-1): codeword i of n, scaled by alpha^-(n-1-i), moves each
     * root up by one, and the corrected codewords are scaled back.
     */
    private int[] correct(int[] codewords, int level) {
        int count = blockCounts[level][version - 1];
        int ec = blockCodewords[level][version - 1];
        int shortLength = codewords.length / count;
        int shortBlocks = count - codewords.length % count;
        int[][] blocks = new int[count][];
        int dataLength = 0;
        for (int b = 0; b < count; b++) {
            blocks[b] = new int[shortLength + ((b < shortBlocks) ? 0 : 1)];
            dataLength += blocks[b].length - ec;
        }
        int k = 0;
        for (int i = 0; i <= shortLength - ec; i++)
            for (int b = 0; b < count; b++)
                if (i < blocks[b].length - ec)
                    blocks[b][i] = codewords[k++];
        for (int i = 0; i < ec; i++)
            for (int b = 0; b < count; b++)
                blocks[b][blocks[b].length - ec + i] = codewords[k++];
        int[] data = new int[dataLength];
        ReedSolomonDecoder decoder = new ReedSolomonDecoder(false);
        k = 0;
        for (int[] block : blocks) {
            int n = block.length;
            for (int i = 0; i < n; i++)
                block[i] = scale(block[i], 255 - (n - 1 - i) % 255);
            if (decoder.decodeBlockAt(block, n - ec, ec) < 0)
                throw new IllegalStateException("uncorrectable block");
            for (int i = 0; i < n - ec; i++)
                data[k++] = scale(block[i], n - 1 - i);
        }
        return data;
    }

    /** value times alpha^power */
    private static int scale(int value, int power) {
        return (value == 0) ? 0 : exp[(log[value] + power) % 255];
    }

    private int bits(int[] data, int count) {
        int value = 0;
        for (int i = 0; i < count; i++, bit++) {
            if (bit >= data.length * 8)
                throw new IllegalStateException("data ends within a segment");
            value = (value << 1) | ((data[bit / 8] >> (7 - bit % 8)) & 1);
        }
        return value;
    }

    /** The text of the numeric, alphanumeric and byte segments, up to the terminator. */
    private String readSegments(int[] data) {
        StringBuilder text = new StringBuilder();
        // the character count fields grow from versions 10 and 27
        int range = (version < 10) ? 0 : (version < 27) ? 1 : 2;
        bit = 0;
        while (data.length * 8 - bit >= 4) {
            int mode = bits(data, 4);
            if (mode == 0)
                break;
            if (mode == 1) {
                // three digits in 10 bits, the last two in 7 or one in 4
                for (int count = bits(data, 10 + 2 * range); count > 0; count -= 3) {
                    int length = Math.min(count, 3);
                    text.append(String.format("%0" + length + "d", bits(data, length * 3 + 1)));
                }
            } else if (mode == 2) {
                for (int count = bits(data, 9 + 2 * range); count > 0; count -= 2) {
                    if (count >= 2) {
                        int pair = bits(data, 11);
                        text.append(alphanumeric.charAt(pair / 45)).append(alphanumeric.charAt(pair % 45));
                    } else {
                        text.append(alphanumeric.charAt(bits(data, 6)));
                    }
                }
            } else if (mode == 4) {
                for (int count = bits(data, (range == 0) ? 8 : 16); count > 0; count--)
                    text.append((char) bits(data, 8));
            } else {
                throw new IllegalStateException("unsupported mode " + mode);
            }
        }
        return text.toString();
    }

    /** The outer corners of the symbol, clockwise from its top-left, from the finder centres. */
    private RegionChecker corners() {
        Point o = topLeft.getCenter(), r = topRight.getCenter(), d = bottomLeft.getCenter();
        int[] xs = new int[4], ys = new int[4];
        double[][] at = { { -0.5, -0.5 }, { size - 0.5, -0.5 }, { size - 0.5, size - 0.5 }, { -0.5, size - 0.5 } };
        for (int i = 0; i < 4; i++) {
            double u = (at[i][0] - 3) / (size - 7), v = (at[i][1] - 3) / (size - 7);
            xs[i] = (int) Math.round(o.x + u * (r.x - o.x) + v * (d.x - o.x));
            ys[i] = (int) Math.round(o.y + u * (r.y - o.y) + v * (d.y - o.y));
        }
        return new RegionChecker(xs, ys, 4);
    }
}
