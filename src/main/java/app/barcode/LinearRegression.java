/*
 * Keeps running sums of integer point pairs and computes the least-squares slope and intercept
 * from them.
 */
package app.barcode;

public class LinearRegression { 

   private int n = 0; 

   private double x = 0.0;
   private double y = 0.0;

   private double xy = 0.0;
   private double x2 = 0.0;
   private double y2 = 0.0;


   public void addSample(int xCurrent, int yCurrent) {
      x += xCurrent;
      y += yCurrent;
      xy += (xCurrent * yCurrent);
      x2 += (xCurrent * xCurrent);
      y2 += (yCurrent * yCurrent);
      n++;
   }   

   /**
    * Fewer than two distinct x values make the denominator zero, so the result is NaN or infinity.
    */
   public double slope() {
      return ((n * xy - x * y) / (n * x2 - x * x));
   }   

   public double intercept() {
      return ((x2 * y - xy * x) / (n * x2 - x * x));
   }   

}
