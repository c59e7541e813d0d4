package app.barcode;

/** Not written yet. */
public class Geometry {

    public static int dimension(int version) {
        return 2;
    }

    public static Pair modulePosition(int version, int col, int row) {
        return new Pair(col, row);
    }

    public static int[] alignmentPositions(int version) {
        return new int[0];
    }
}
