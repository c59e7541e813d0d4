/*
 * Pairs a mutable start index and length with the Pdf417Decoder given at construction.
 */
package app.barcode;

public class Span
{

    public int start;
    public int length;
    final Pdf417Decoder owner;


    //constructor
    public Span(Pdf417Decoder d, int s, int l)
    {
        this.owner = d;
        this.start = s;
        this.length = l;
    }
}
