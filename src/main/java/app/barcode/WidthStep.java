package app.barcode;

import barcode.engine.core.Detection;

/** Not written yet: finds no add-on. */
public class WidthStep {

    public WidthStep(int digits) {
    }

    public void apply(Detection candidate, ImageScanner image, int[] buffer) {
    }
}
