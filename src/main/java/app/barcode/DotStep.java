package app.barcode;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Codabar reader over run widths. A character is four bars and three spaces, narrow or wide,
 * followed by a narrow gap, so characters sit eight runs apart. The start and stop characters are
 * the letters A to D.
 */
public class DotStep extends ScanBase {

    // Narrow (1) and wide (2) runs of 0-9, - $ : / . + and A-D, in that value order
    private static int[] patterns = {
        1111122, 1111221, 1112112, 2211111, 1121121, 2111121, 1211112, 1211211, 1221111, 2112111,
        1112211, 1122111, 2111212, 2121112, 2121211, 1121212, 1122121, 1212112, 1112122, 1112221 };
    private static String characters = "0123456789-$:/.+ABCD";
    private static final int LETTER_A = 16;

    private Hashtable<Integer, Integer> patternIndex;
    private ArrayList<Integer> values;

    public DotStep() {
        patternIndex = new Hashtable<Integer, Integer>();
        for (int i = 0; i < patterns.length; i++)
            patternIndex.put(patterns[i], i);
        values = new ArrayList<Integer>();
        threshold = 10;
    }

    @Override
    public int decode(int count) {
        // n characters take 8n - 1 runs: a start, one data character and a stop at least
        if (count >= 23 && count % 8 == 7)
            return (count + 1) / 8;
        return -1;
    }

    @Override
    public boolean isValid() {
        return false;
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
        for (int i = (runs[0] == 0) ? 3 : 1; i + 7 < count; i += 2) {
            int v = matchPattern(runs, i);
            if (v < LETTER_A)
                continue;
            int sum = 0;
            for (int j = 0; j < 7; j++)
                sum += runs[i + j];
            // A start letter follows a quiet zone, a stop letter comes before one
            boolean start = runs[i - 1] * 2 > sum;
            boolean stop = runs[i + 7] * 2 > sum;
            if (start != stop) {
                addBlock(x, y, runs, i, 7, angle, v, start, level);
                min = Math.min(min, sum);
            }
        }
        return min;
    }

    @Override
    public void link(int count, int[] runs, TextLine primary, TextLine secondary) {
        int chars = decode(count);
        values.clear();
        for (int i = 0; i < chars; i++) {
            int v = matchPattern(runs, i * 8);
            // letters only at both ends
            if (v < 0 || (v >= LETTER_A) != (i == 0 || i == chars - 1))
                return;
            values.add(v);
        }
        getPair(values, primary, secondary);
    }

    /**
     * Classifies seven runs as narrow or wide against the middle of the narrowest and widest, and
     * gives the character value, or -1.
     */
    private int matchPattern(int[] runs, int index) {
        int min = 32767, max = 0;
        for (int i = 0; i < 7; i++) {
            min = Math.min(min, runs[index + i]);
            max = Math.max(max, runs[index + i]);
        }
        // wide runs are at least one and a half narrow ones
        if (max * 2 < min * 3)
            return -1;
        int key = 0;
        for (int i = 0; i < 7; i++)
            key = key * 10 + ((runs[index + i] * 2 > min + max) ? 2 : 1);
        Integer v = patternIndex.get(key);
        return (v == null) ? -1 : v;
    }

    /** The characters between the start and stop letters. */
    @Override
    public String lookup(String str) {
        String text = "";
        for (int i = 1; i < str.length() - 1; i++)
            text += characters.charAt(str.charAt(i));
        return text;
    }
}
