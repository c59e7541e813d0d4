package app.barcode;

import java.util.ArrayList;

/**
 * Interleaved 2 of 5 reader over run widths. The start is four narrow runs and the stop a wide
 * bar, a narrow space and a narrow bar; between them each pair of digits takes ten runs, the
 * first digit in the five bars and the second in the five spaces, two of each five wide.
 */
public class RingStep extends ScanBase {

    // Narrow (1) and wide (2) runs of the digits 0 to 9
    private static int[] patterns = { 11221, 21112, 12112, 22111, 11212, 21211, 12211, 11122, 21121, 12121 };

    private boolean checksum;
    private ArrayList<Integer> digits;

    public RingStep(boolean checksum) {
        this.checksum = checksum;
        digits = new ArrayList<Integer>();
        threshold = 7;
    }

    @Override
    public int decode(int count) {
        // start, stop and at least one pair: gives the number of pairs
        if (count >= 17 && count % 10 == 7)
            return (count - 7) / 10;
        return -1;
    }

    @Override
    public boolean isValid() {
        return checksum;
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
        for (int i = (runs[0] == 0) ? 3 : 1; i + 3 < count; i += 2) {
            int narrow = Math.min(Math.min(runs[i], runs[i + 1]), Math.min(runs[i + 2], runs[i + 3]));
            int wide = Math.max(Math.max(runs[i], runs[i + 1]), Math.max(runs[i + 2], runs[i + 3]));
            int start = runs[i] + runs[i + 1] + runs[i + 2] + runs[i + 3];
            // four narrow runs after a quiet zone, handed on with the pair after them: a block as
            // long as a character, as the other steps hand on, so that its lines join and overlap
            if (wide * 2 < narrow * 3 && runs[i - 1] * 2 > start * 3 && i + 14 <= count
                    && matchDigit(runs, i + 4) >= 0 && matchDigit(runs, i + 5) >= 0) {
                addBlock(x, y, runs, i, 14, angle, 0, true, level);
                min = Math.min(min, start);
            }
            // a bar at least one and a half times the two narrow runs after it, then a quiet zone;
            // handed on with the pair before it
            int stop = runs[i] + runs[i + 1] + runs[i + 2];
            wide = Math.max(runs[i + 1], runs[i + 2]);
            if (runs[i] * 2 > wide * 3 && wide * 2 < Math.min(runs[i + 1], runs[i + 2]) * 3
                    && runs[i + 3] * 2 > stop * 3 && i > 10
                    && matchDigit(runs, i - 10) >= 0 && matchDigit(runs, i - 9) >= 0) {
                addBlock(x, y, runs, i - 10, 13, angle, 1, false, level);
                min = Math.min(min, stop);
            }
        }
        return min;
    }

    @Override
    public void link(int count, int[] runs, TextLine primary, TextLine secondary) {
        int pairs = decode(count);
        digits.clear();
        for (int p = 0; p < pairs; p++) {
            int first = matchDigit(runs, 4 + p * 10);
            int second = matchDigit(runs, 5 + p * 10);
            if (first < 0 || second < 0)
                return;
            digits.add(first);
            digits.add(second);
        }
        getPair(digits, primary, secondary);
    }

    /**
     * The digit of the five bars (or spaces) from runs[at], every other run, whose two widest are
     * wide, or -1 when those are not clearly wider.
     */
    private int matchDigit(int[] runs, int at) {
        int[] widths = new int[5];
        for (int j = 0; j < 5; j++)
            widths[j] = runs[at + j * 2];
        int first = 0, second = -1;
        for (int j = 1; j < 5; j++)
            if (widths[j] > widths[first])
                first = j;
        for (int j = 0; j < 5; j++)
            if (j != first && (second < 0 || widths[j] > widths[second]))
                second = j;
        int key = 0, narrow = 0;
        for (int j = 0; j < 5; j++) {
            boolean wide = (j == first || j == second);
            if (!wide)
                narrow = Math.max(narrow, widths[j]);
            key = key * 10 + (wide ? 2 : 1);
        }
        if (widths[second] * 2 < narrow * 3)
            return -1;
        for (int d = 0; d < 10; d++)
            if (patterns[d] == key)
                return d;
        return -1;
    }

    /**
     * The digits. When checksum is set, the last digit must make the weighted sum (3 and 1
     * alternating from the right of the others) a multiple of ten.
     */
    @Override
    public String lookup(String str) {
        int sum = 0;
        String text = "";
        for (int i = 0; i < str.length(); i++) {
            int weight = ((str.length() - 1 - i) % 2 == 1) ? 3 : 1;
            sum += weight * str.charAt(i);
            text += (char) ('0' + str.charAt(i));
        }
        if (checksum && sum % 10 != 0)
            return null;
        return text;
    }
}
