/*
 * Holds two public, mutable ints set by the constructor, with no other behavior.
 */
package app.barcode;

public class Pair {
    public int first;
    public int second;

    public Pair(int paramFirst, int paramSecond) {
        first = paramFirst;
        second = paramSecond;
    }
}
