package app.barcode;

/**
 * UPC-E reader. The start block is the guard and the first digit, the end block the last digit
 * and the six-run end guard; the six digits are L or G, and their parity pattern gives the number
 * system (0 or 1) and the check digit, which is verified on the digits expanded to UPC-A.
 */
public class FinderStep extends LineStep {
    private static final int START_G = 50;
    private static final int END_L = 60;
    private static final int END_G = 70;
    // G digits (bit set), MSB first, for each check digit in number system 0; system 1 is the inverse
    private static int[] parities = { 56, 52, 50, 49, 44, 38, 35, 42, 41, 37 };

    public FinderStep() {
        // PatternReaderB holds the guard followed by an L digit as 10 to 19
        for (int i = 0; i < 10; i++) {
            cache.put(1110000L + patternsG[i], START_G + i);
            cache.put(patternsA[i] * 1000000L + 111111L, END_L + i);
            cache.put(patternsG[i] * 1000000L + 111111L, END_G + i);
        }
        threshold = 4;
    }

    @Override
    public int decode(int count) {
        // guard, six digits and the end guard
        return (count == 33) ? 6 : -1;
    }

    // The symbol is 51 modules wide: 5.1 start blocks of ten modules, 3.9 end blocks of thirteen
    @Override
    public double primaryScore() {
        return 5.1;
    }

    @Override
    public double secondaryScore() {
        return 3.9;
    }

    @Override
    public int measure(int x, int y, int count, int[] runs, int angle, int level) {
        int min = 32767;
        for (int i = (runs[0] == 0) ? 3 : 1; i + 10 < count; i += 2) {
            int start = 0;
            for (int j = 0; j < 7; j++)
                start += runs[i + j];
            // the guard and first digit (ten modules) after a quiet zone
            if (runs[i - 1] * 10 > start * 7 && lookupValue(runs, i, 7, 10, 10, START_G + 9) >= 0) {
                addBlock(x, y, runs, i, 7, angle, 0, true, level);
                min = Math.min(min, start);
            }
            // the last digit and end guard (thirteen modules) start on a space, before a quiet zone
            int end = 0;
            for (int j = 1; j < 11; j++)
                end += runs[i + j];
            if (runs[i + 11] * 2 > end && lookupValue(runs, i + 1, 10, 13, END_L, END_G + 9) >= 0) {
                addBlock(x, y, runs, i + 1, 10, angle, 1, false, level);
                min = Math.min(min, end);
            }
        }
        return min;
    }

    @Override
    public void link(int count, int[] runs, TextLine primary, TextLine secondary) {
        // As a LineStep it also gets the call after the traced lines, which brings no runs
        if (runs == null)
            return;
        int first = lookupValue(runs, 0, 7, 10, 10, START_G + 9);
        if (first < 0)
            return;
        values.clear();
        // L digits as 0 to 9, G digits as 40 to 49
        values.add(first < START_G ? first - 10 : first - START_G + G_OFFSET);
        for (int i = 1; i < 5; i++) {
            int v = lookupValue(runs, 3 + i * 4, 4, 7, 0, G_OFFSET + 9);
            if (v < 0)
                return;
            values.add(v);
        }
        int last = lookupValue(runs, 23, 10, 13, END_L, END_G + 9);
        if (last < 0)
            return;
        values.add(last < END_G ? last - END_L : last - END_G + G_OFFSET);
        getPair(values, primary, secondary);
    }

    /** The number system, the six digits and the check digit, or null when they don't agree. */
    @Override
    public String lookup(String str) {
        int parity = 0;
        String x = "";
        for (int i = 0; i < str.length(); i++) {
            int v = str.charAt(i);
            parity = parity * 2 + ((v >= G_OFFSET) ? 1 : 0);
            x += (char) ('0' + v % G_OFFSET);
        }
        for (int system = 0; system < 2; system++)
            for (int digit = 0; digit < 10; digit++)
                if ((system == 0 ? parities[digit] : 63 - parities[digit]) == parity
                        && check(system + expand(x) + digit) != null)
                    return system + x + digit;
        return null;
    }

    /** The ten digits of UPC-A between the number system and the check digit. */
    private static String expand(String x) {
        char last = x.charAt(5);
        if (last <= '2')
            return x.substring(0, 2) + last + "0000" + x.substring(2, 5);
        if (last == '3')
            return x.substring(0, 3) + "00000" + x.substring(3, 5);
        if (last == '4')
            return x.substring(0, 4) + "00000" + x.charAt(4);
        return x.substring(0, 5) + "0000" + last;
    }
}
