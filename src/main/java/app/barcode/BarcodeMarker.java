/*
 * Declares an empty interface that gives implementing types no methods or constants.
 */
package app.barcode;

public interface BarcodeMarker
{
}
