package app.barcode;

import barcode.engine.core.Detection;

/** Not written yet: reads no symbol. */
public class TripleSolver {

    public TripleSolver(ImageScanner image, int threshold, Candidate topLeft, Candidate topRight, Candidate bottomLeft) {
    }

    public Detection solve() {
        throw new IllegalStateException("no symbol");
    }
}
