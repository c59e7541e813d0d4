package app.barcode;

import barcode.engine.core.Detection;

/**
 * Reads the 2- or 5-digit EAN/UPC add-on beside an EAN/UPC candidate: a gap of some modules past
 * the candidate's end, the guard (bar, space, double bar), then L or G digits separated by a
 * space and a bar. The parity pattern of the digits must match their value, and the add-on is
 * hung on the candidate with setNext.
 */
public class WidthStep {
    // G digits (bit set), MSB first, of the 5-digit add-on for each check value
    private static int[] fiveDigitParities = { 24, 20, 18, 17, 12, 6, 3, 10, 9, 5 };

    private int digits;
    // its cache holds the L digits as 0 to 9 and the G digits as 40 to 49
    private LineStep digitTable;

    public WidthStep(int digits) {
        this.digits = digits;
        digitTable = new LineStep();
    }

    /** Traces lines onward from points along the candidate's end edge until one reads. */
    public void apply(Detection candidate, ImageScanner image, int[] buffer) {
        Point s0 = candidate.getStartEdge().getStart(), s1 = candidate.getStartEdge().getEnd();
        Point e0 = candidate.getEndEdge().getStart(), e1 = candidate.getEndEdge().getEnd();
        double dx = (e0.x + e1.x - s0.x - s1.x) / 2, dy = (e0.y + e1.y - s0.y - s1.y) / 2;
        double width = Math.sqrt(dx * dx + dy * dy);
        if (width < 1)
            return;
        int layer = candidate.getEndEdge().getLayer();
        for (int k = 1; k < 10; k++) {
            // from just past the end edge to beyond where a 5-digit add-on of a UPC-E ends
            double x = e0.x + (e1.x - e0.x) * k / 10 + dx * 2 / width, y = e0.y + (e1.y - e0.y) * k / 10 + dy * 2 / width;
            int count = image.traceLine((int) x, (int) y, (int) (x + dx * 1.3), (int) (y + dy * 1.3), buffer, layer, layer);
            String text = read(buffer, count);
            if (text != null) {
                Detection addOn = new Detection(text, candidate.getEndEdge(), candidate.getEndEdge(), 0);
                addOn.setText(text);
                candidate.setNext(addOn);
                return;
            }
        }
    }

    /**
     * The add-on's digits from the runs of a trace that starts in the gap (runs[0] dark, possibly
     * empty, runs[1] the gap), or null.
     */
    private String read(int[] runs, int count) {
        int end = 5 + digits * 6 - 2;
        if (count <= end)
            return null;
        // the guard is four modules: 1, 1, 2
        double module = (runs[2] + runs[3] + runs[4]) / 4.0;
        if (Math.abs(runs[2] - module) > module / 2 || Math.abs(runs[3] - module) > module / 2
                || Math.abs(runs[4] - 2 * module) > module / 2)
            return null;
        // a gap of 5 to 15 modules before it, a quiet zone after it
        if (runs[1] < module * 5 || runs[1] > module * 15 || runs[end] < module * 3)
            return null;
        String text = "";
        int parity = 0, sum = 0;
        for (int j = 0; j < digits; j++) {
            int pos = 5 + j * 6;
            int v = digitTable.lookupValue(runs, pos, 4, 7, 0, LineStep.G_OFFSET + 9);
            if (v < 0)
                return null;
            // the separator between digits is a narrow space and a narrow bar
            if (j < digits - 1 && (runs[pos + 4] > module * 1.5 || runs[pos + 5] > module * 1.5))
                return null;
            parity = parity * 2 + ((v >= LineStep.G_OFFSET) ? 1 : 0);
            v %= LineStep.G_OFFSET;
            sum += v * ((j % 2 == 0) ? 3 : 9);
            text += (char) ('0' + v);
        }
        if (digits == 2)
            return (Integer.parseInt(text) % 4 == parity) ? text : null;
        return (fiveDigitParities[sum % 10] == parity) ? text : null;
    }
}
