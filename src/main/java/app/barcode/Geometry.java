package app.barcode;

/**
 * Module positions of a QR Code symbol of a given version, for GridTransform's grid: one cell per
 * alignment pattern row and column, the three finder cells holding the finder centres.
 */
public class Geometry {

    /** Cells of the grid along each side: 2 below version 7, else the alignment positions. */
    public static int dimension(int version) {
        return (version < 7) ? 2 : alignmentPositions(version).length;
    }

    /**
     * The module at a grid cell: the finder centre (module 3 or size - 4) in the three finder
     * cells, elsewhere the alignment pattern centre.
     */
    public static Pair modulePosition(int version, int col, int row) {
        int last = dimension(version) - 1;
        int size = 17 + 4 * version;
        if ((col == 0 || row == 0) && (col == 0 || col == last) && (row == 0 || row == last))
            return new Pair((col == 0) ? 3 : size - 4, (row == 0) ? 3 : size - 4);
        int[] positions = alignmentPositions(version);
        return new Pair(positions[col], positions[row]);
    }

    /**
     * The rows (and columns) of the alignment pattern centres: 6, then evenly spaced at an even
     * step up to size - 7 (26 for version 32); none in version 1.
     */
    public static int[] alignmentPositions(int version) {
        if (version == 1)
            return new int[0];
        int count = version / 7 + 2;
        int size = 17 + 4 * version;
        int step = (version == 32) ? 26 : (size - 13 + 2 * (count - 1) - 1) / (2 * (count - 1)) * 2;
        int[] positions = new int[count];
        positions[0] = 6;
        for (int i = count - 1; i > 0; i--)
            positions[i] = size - 7 - (count - 1 - i) * step;
        return positions;
    }
}
