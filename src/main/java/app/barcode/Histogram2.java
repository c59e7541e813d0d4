/*
 * Counts occurrences per integer key in a hash table and reports the key with the highest count.
 */
package app.barcode;

import java.util.Hashtable;

public class Histogram2 {

    private Hashtable<Integer, Integer> h = new Hashtable<Integer, Integer>();
    
    public boolean isEmpty() {
        return this.h == null || this.h.size() == 0;
    }
    
    public void increment(int x) {
        if (!this.h.containsKey(x))
            this.h.put(x, 1);
        else
            this.h.put(x, this.h.get(x) + 1);
    }
    
    /**
     * Adds weight y to the count for x; a key seen for the first time starts at y.
     */
    public void add(int x, int y) {
        if (!this.h.containsKey(x))
            this.h.put(x, y);
        else
            this.h.put(x, this.h.get(x) + y);
    }
    
    public int mostFrequent() {
        int mx = -1;
        int res = 0;
        if (this.h.size() == 0)
            return -1;
        // With tied counts, the strict > keeps whichever key the iteration reaches first, and
        // Hashtable does not define that order.
        for (java.util.Iterator<Integer> i = this.h.keySet().iterator(); i.hasNext();) {
            int key = i.next();
            int val = this.h.get(key);
            if (val > mx) {
                mx = val;
                res = key;
            }
        }
        return res;
    }
}
