package app.barcode;

import java.util.Hashtable;

/**
 * Base class for finding sequences of values that match up to a given
 * total.
 * 
 */
abstract public class ValueSolver extends ScanBase {

    protected Hashtable<Long, Integer> cache;

    /**
     * The quantities in the array are scaled by the multiplier and divided
     * by their sum to get one digit value per quantity. The remainder of
     * each division is carried over to the next element. Four attempts are
     * made: a forward scan, a forward scan in which the element with the
     * greatest remainder is rounded the other way, a reverse scan, and a
     * reverse scan in which the element with the greatest remainder is
     * rounded the other way. After each attempt the digit values are
     * joined into a key that is looked up in the cache.
     * 
     * @param quantities
     *            - array of quantities
     * @param startOffset
     *            - where to start looking in the quantity array
     * @param numQuantities
     *            - number of elements to look at in the quantity array
     * @param multiplier
     *            - number of times to expand the quantity values before
     *            dividing them by the total for individual values.
     * @param minValue
     *            - the smallest accepted cached value
     * @param maxValue
     *            - the largest accepted cached value
     * @return - the cached value of the first key found within
     *         minValue and maxValue, or -1 if none is found.
     */
    protected int lookupValue(int[] quantities, int startOffset, int numQuantities,
            int multiplier, int minValue, int maxValue) {

        // Scratch arrays hold ten slots, so numQuantities above ten throws
        // ArrayIndexOutOfBoundsException. A zero quantity total makes the divisions below throw
        // ArithmeticException.
        int qt = 0;
        int[] expanded = new int[10];
        for (int i = 0; i < numQuantities; i++) {
            expanded[i] = quantities[startOffset + i] * multiplier;
            qt += quantities[startOffset + i];
        }

        int[] values = new int[10];
        int[] remainders = new int[10];

        // look for errors from the beginning of the parameter set
        System.arraycopy(expanded, 0, values, 0, numQuantities);

        for (int i = 0; i < numQuantities; i++) {

            remainders[i] = values[i] % qt;
            values[i] = values[i] / qt;
            // A zero digit is always raised to one. Remainders above half the total round up, and
            // the carry turns negative.
            if ((values[i] == 0) || (remainders[i] > (qt / 2))) {
                values[i]++;
                remainders[i] -= qt;
            }
            if (i < numQuantities - 1) values[i + 1] += remainders[i];

        }

        // build the lookup key from the digit values
        long key = values[0];
        // Each digit takes one decimal place, so a digit of ten or more spills into its neighbour:
        // {1,12} gives 22, the same key as {2,2}.
        for (int i = 1; i < numQuantities; i++) {
            key = key * 10 + values[i];
        }

        int res = -1;
        // The key must stay a long so it autoboxes to Long. An int key would box to Integer and
        // never match the cache.
        if (cache.containsKey(key)) {
            res = cache.get(key).intValue();
            // An out-of-range hit does not end the search; the next attempt runs.
            if ((res < minValue) || (res > maxValue)) res = -1;
            else return res;
        }

        // redo the forward scan, rounding the element with the greatest
        // remainder the other way
        int maxIdx = 0;
        // Candidates run from the first element up to the one before the last. On ties the
        // earliest index is kept.
        int maxRem = Math.abs(remainders[0]);
        for (int i = 1; i < numQuantities - 1; i++)
            if (Math.abs(remainders[i]) > maxRem) {
                maxRem = Math.abs(remainders[i]);
                maxIdx = i;
            }

        // Restart from the unrounded values, since the previous pass changed them in place.
        System.arraycopy(expanded, 0, values, 0, numQuantities);

        for (int i = 0; i < numQuantities; i++) {

            remainders[i] = values[i] % qt;
            values[i] = values[i] / qt;
            if ((values[i] == 0)) {
                values[i]++;
                remainders[i] -= qt;
            }
            else if (i == maxIdx) {
                // The chosen element rounds up when the remainder is at most half the total, and
                // otherwise rounds down.
                if (remainders[i] <= (qt / 2)) {
                    values[i]++;
                    remainders[i] -= qt;
                }
            }
            else if (remainders[i] > (qt / 2)) {
                values[i]++;
                remainders[i] -= qt;
            }

            if (i < numQuantities - 1) values[i + 1] += remainders[i];

        }

        // build the lookup key from the digit values
        key = values[0];
        for (int i = 1; i < numQuantities; i++) {
            key = key * 10 + values[i];
        }

        res = -1;
        if (cache.containsKey(key)) {
            res = cache.get(key).intValue();
            if ((res < minValue) || (res > maxValue)) res = -1;
            else return res;
        }

        // try error distributions from the end of the parameter set
        System.arraycopy(expanded, 0, values, 0, numQuantities);
        // Carries now flow toward lower indices.
        for (int i = numQuantities - 1; i >= 0; i--) {

            remainders[i] = values[i] % qt;
            values[i] = values[i] / qt;
            if ((values[i] == 0) || (remainders[i] > (qt / 2))) {
                values[i]++;
                remainders[i] -= qt;
            }
            if (i > 0) values[i - 1] += remainders[i];

        }

        // build the lookup key from the digit values
        key = values[0];
        for (int i = 1; i < numQuantities; i++) {
            key = key * 10 + values[i];
        }

        res = -1;
        if (cache.containsKey(key)) {
            res = cache.get(key).intValue();
            if ((res < minValue) || (res > maxValue)) res = -1;
            else return res;
        }

        // redo the reverse scan, rounding the element with the greatest
        // remainder the other way
        maxIdx = numQuantities - 1;
        // The choice uses remainders from the reverse scan. Element 0 is never picked, and on ties
        // the highest index is kept.
        maxRem = Math.abs(remainders[numQuantities - 1]);
        for (int i = numQuantities - 1; i > 0; i--) {
            if (Math.abs(remainders[i]) > maxRem) {
                maxRem = Math.abs(remainders[i]);
                maxIdx = i;
            }
        }

        System.arraycopy(expanded, 0, values, 0, numQuantities);
        for (int i = numQuantities - 1; i >= 0; i--) {

            remainders[i] = values[i] % qt;
            values[i] = values[i] / qt;

            if ((values[i] == 0)) {
                values[i]++;
                remainders[i] -= qt;
            }
            else if (i == maxIdx) {
                if (remainders[i] <= (qt / 2)) {
                    values[i]++;
                    remainders[i] -= qt;
                }
            }
            else if (remainders[i] > (qt / 2)) {
                values[i]++;
                remainders[i] -= qt;
            }

            if (i > 0) values[i - 1] += remainders[i];

        }

        // build the lookup key from the digit values
        key = values[0];
        for (int i = 1; i < numQuantities; i++) {
            key = key * 10 + values[i];
        }

        res = -1;
        if (cache.containsKey(key)) {
            res = cache.get(key).intValue();
            if ((res < minValue) || (res > maxValue)) res = -1;
            else return res;
        }

        return -1;
    }

}
