package app.barcode;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Code 128 reader over run widths. Every character is three bars and three spaces eleven modules
 * wide, so characters sit six runs apart; the stop pattern has a seventh run. A read holds the
 * start character, the data characters and the check character as values 0 to 105.
 */
public class ThresholdStep extends ValueSolver {

    // Bar and space widths in modules of the values 0 to 105; 103 to 105 are the starts A, B, C
    private static long[] patterns = {
        212222, 222122, 222221, 121223, 121322, 131222, 122213, 122312, 132212, 221213,
        221312, 231212, 112232, 122132, 122231, 113222, 123122, 123221, 223211, 221132,
        221231, 213212, 223112, 312131, 311222, 321122, 321221, 312212, 322112, 322211,
        212123, 212321, 232121, 111323, 131123, 131321, 112313, 132113, 132311, 211313,
        231113, 231311, 112133, 112331, 132131, 113123, 113321, 133121, 313121, 211331,
        231131, 213113, 213311, 213131, 311123, 311321, 331121, 312113, 312311, 332111,
        314111, 221411, 431111, 111224, 111422, 121124, 121421, 141122, 141221, 112214,
        112412, 122114, 122411, 142112, 142211, 241211, 221114, 413111, 241112, 134111,
        111242, 121142, 121241, 114212, 124112, 124211, 411212, 421112, 421211, 212141,
        214121, 412121, 111143, 111341, 131141, 114113, 114311, 411113, 411311, 113141,
        114131, 311141, 411131, 211412, 211214, 211232 };
    private static long stopPattern = 2331112L;
    private static final int START_A = 103;
    private static final int STOP = 106;

    private ArrayList<Integer> values;

    public ThresholdStep() {
        cache = new Hashtable<Long, Integer>();
        for (int i = 0; i < patterns.length; i++)
            cache.put(patterns[i], i);
        cache.put(stopPattern, STOP);
        values = new ArrayList<Integer>();
        threshold = 6;
    }

    @Override
    public int decode(int count) {
        // Start, at least one data character and the check character take six runs each, and
        // the stop seven: 25 runs or more. Gives the number of characters before the stop.
        if (count >= 25 && count % 6 == 1)
            return (count - 7) / 6;
        return -1;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public double primaryScore() {
        return 0;
    }

    @Override
    public double secondaryScore() {
        return 0;
    }

    @Override
    public int measure(int x, int y, int count, int[] runs, int angle, int level) {
        int min = 32767;
        // Dark runs sit at odd indexes; a leading zero means the line starts on a bar, skipped
        for (int i = (runs[0] == 0) ? 3 : 1; i + 7 < count; i += 2) {
            int sum = 0;
            for (int j = 0; j < 6; j++)
                sum += runs[i + j];
            // A start follows a quiet zone at least half its width
            if (runs[i - 1] * 2 > sum) {
                int v = lookupValue(runs, i, 6, 11, START_A, START_A + 2);
                if (v >= 0) {
                    addBlock(x, y, runs, i, 6, angle, v, true, level);
                    min = Math.min(min, sum);
                }
            }
            // The stop is followed by one
            sum += runs[i + 6];
            if (runs[i + 7] * 2 > sum && lookupValue(runs, i, 7, 13, STOP, STOP) == STOP) {
                addBlock(x, y, runs, i, 7, angle, STOP, false, level);
                min = Math.min(min, sum);
            }
        }
        return min;
    }

    @Override
    public void link(int count, int[] runs, TextLine primary, TextLine secondary) {
        // The call after the traced lines brings no runs
        if (runs == null)
            return;
        int chars = decode(count);
        values.clear();
        for (int i = 0; i < chars; i++) {
            int v = lookupValue(runs, i * 6, 6, 11, (i == 0) ? START_A : 0, (i == 0) ? START_A + 2 : 102);
            if (v < 0)
                return;
            values.add(v);
        }
        if (lookupValue(runs, chars * 6, 7, 13, STOP, STOP) == STOP)
            getPair(values, primary, secondary);
    }

    /**
     * Verifies the check character (start value plus each data value times its position, modulo
     * 103) and decodes the data in code sets A, B and C with their shift and code switches.
     * FNC1 to FNC3 add nothing; FNC4 adds 128 to the next character.
     */
    @Override
    public String lookup(String str) {
        int sum = str.charAt(0);
        for (int i = 1; i < str.length() - 1; i++)
            sum += i * str.charAt(i);
        if (sum % 103 != str.charAt(str.length() - 1))
            return null;
        // 0 is set A, 1 set B, 2 set C
        int set = str.charAt(0) - START_A;
        boolean shift = false;
        int high = 0;
        String text = "";
        for (int i = 1; i < str.length() - 1; i++) {
            int v = str.charAt(i);
            int current = shift ? 1 - set : set;
            shift = false;
            if (current == 2 && v < 100) {
                text += (char) ('0' + v / 10);
                text += (char) ('0' + v % 10);
            } else if (current != 2 && v < 96) {
                // set A puts the control characters after the upper case ones
                int c = (current == 0 && v >= 64) ? v - 64 : v + 32;
                text += (char) (c + high);
                high = 0;
            } else if (v == 98 && current != 2) {
                shift = true;
            } else if (v == 99) {
                set = 2;
            } else if (v == 100 && current != 1) {
                set = 1;
            } else if (v == 101 && current != 0) {
                set = 0;
            } else if (v == 100 || v == 101) {
                // FNC4
                high = 128;
            }
            // FNC1 (102), FNC2 (97) and FNC3 (96) carry no text
        }
        return text;
    }
}
