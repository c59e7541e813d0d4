package app.barcode;

import java.util.ArrayList;

/**
 * EAN-13 reader. The bars are laid out as in UPC-A, so PatternReaderB finds the start and end
 * blocks; the five left digits after the first may also be G digits, and their parity pattern
 * gives the leading thirteenth digit.
 */
public class LineStep extends PatternReaderB {
    // G digits: the widths of the L digits reversed
    protected static long[] patternsG = { 1123L, 1222L, 2212L, 1141L, 2311L, 1321L, 4111L, 2131L, 3121L, 2113L };
    protected static final int G_OFFSET = 40;
    // G digits (bit set) among the second to sixth digits, MSB first, for each leading digit
    private static int[] parities = { 0, 11, 13, 14, 19, 25, 28, 21, 22, 26 };
    protected ArrayList<Integer> values;

    public LineStep() {
        for (int i = 0; i < 10; i++)
            cache.put(patternsG[i], G_OFFSET + i);
        values = new ArrayList<Integer>();
        threshold = 3;
    }

    @Override
    public void link(int count, int[] runs, TextLine primary, TextLine secondary) {
        // The call after the traced lines brings no runs
        if (runs == null)
            return;
        int first = lookupValue(runs, 0, 7, 10, 10, 19);
        if (first < 0)
            return;
        values.clear();
        values.add(first - 10);
        int pos = 7;
        for (int i = 1; i < 11; i++) {
            if (i == 6) {
                // middle separator
                if (lookupValue(runs, pos, 5, 5, 30, 30) != 30)
                    return;
                pos += 5;
            }
            // L or G on the left, R (the widths of L) on the right
            int v = lookupValue(runs, pos, 4, 7, 0, (i < 6) ? G_OFFSET + 9 : 9);
            if (v < 0)
                return;
            values.add(v);
            pos += 4;
        }
        int last = lookupValue(runs, pos, 7, 10, 20, 29);
        if (last >= 20) {
            values.add(last - 20);
            getPair(values, primary, secondary);
        }
    }

    /** The thirteen digits, the first one given by the parity pattern, or null on a bad check digit. */
    @Override
    public String lookup(String str) {
        int parity = 0;
        String digits = "";
        for (int i = 0; i < str.length(); i++) {
            int v = str.charAt(i);
            if (i >= 1 && i <= 5)
                parity = parity * 2 + ((v >= G_OFFSET) ? 1 : 0);
            digits += (char) ('0' + v % G_OFFSET);
        }
        for (int first = 0; first < 10; first++)
            if (parities[first] == parity)
                return check(first + digits);
        return null;
    }

    /** The digits if their last one is their check digit, else null. */
    protected String check(String digits) {
        String raw = "";
        for (int i = 0; i < digits.length(); i++)
            raw += (char) (digits.charAt(i) - '0');
        return luhnCheck(raw) ? digits : null;
    }
}
