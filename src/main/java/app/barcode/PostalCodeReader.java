/*
 * Reads a four-state barcode from an image. measure scans a row of run lengths for eight-element
 * windows whose bar and space widths are nearly even, and reports candidate blocks at either end.
 * link takes two TextLine rows and counts dark pixels in the two halves of the band between them
 * to build two profiles. It turns each bar into a value from 0 to 3. buildText packs those values
 * into six-bit symbols, passes them to ReedSolomonDecoder2, then reads a two-digit format code, an
 * eight-digit field, an optional trailer chosen by variant and four check symbols. A successful
 * read is added to the pairs list as a Detection.
 */
package app.barcode;

import barcode.engine.core.Detection;

public class PostalCodeReader extends ScanBase {

   /**
    * buildText's 'C' trailer indexes this table with a 0..63 value built from three bar values;
    * its 64 entries cover every such value.
    */
   private char []alphabet = {
      'A', 'B', 'C', ' ', 'D', 'E', 'F', '#', 'G', 'H', 'I', 'a', 'b', 
      'c', 'd', 'e', 'J', 'K', 'L', 'f', 'M', 'N', 'O', 'g', 'P', 'Q', 
      'R', 'h', 'i', 'j', 'k', 'l', 'S', 'T', 'U', 'm', 'V', 'W', 'X', 
      'n', 'Y', 'Z', '0', 'o', 'p', 'q', 'r', 's', '1', '2', '3', 't', 
      '4', '5', '6', 'u', '7', '8', '9', 'v', 'w', 'x', 'y', 'z'
   };

   private char []digits = {
      '0', '1', '2', ' ', '3', '4', '5', ' ', '6', '7', '8', ' ', '9',   
   };

   private ImageScanner image;
   private char variant;

   /**
    * Sets the inherited threshold field to 16. variant picks how buildText reads the trailer of
    * longer codes: 'N' as digits, 'C' through alphabet, and any other value as raw bar values.
    */
   public PostalCodeReader(ImageScanner image, char variant) {
      this.image = image;
      this.variant = variant;
      threshold = 16;
   }

   /**
    * Maps a count of bars plus the gaps between them to a length class: 73 gives 8, 103 gives 9,
    * 133 gives 10, and any other width gives -1. link passes 2 * bars - 1, so only 37, 52 or 67
    * bars pass.
    */
   @Override
   public int decode(int width) {
      return ((width == 73 || width == 103 || width == 133) ? 8 + ((width - 73) / 30) : -1);
   }

   /**
    * Slides an eight-element window over the run lengths in sample, two elements at a time, so the
    * window keeps the same parity. At each position it tests for a block at the left or right end
    * of a code.
    */
   @Override
   public int measure(int x, int y, int limit, int []sample, int start, int delta) {
      int loopGuard = Rect.loopGuard;
      int []cols = sample;
      int wInit = 3;
      int wMin = 8;
      // A zero first run moves the start from 1 to 3, which keeps the step-by-two loop on odd
      // indices.
      int i = (sample[0] == 0 ? wInit : 1);
      int wUsed = cols[i];
      for (int j = 1; j < wMin; j++) {
         wUsed += cols[(i + j)]; 
         if (loopGuard != 0) break;
      }   
      // Smallest average element width (window sum / 8) among accepted left-edge windows, or 32767
      // if none is found. Example: a window summing to 80 gives 10.
      int bMin = 32767;
      for (; i + wMin <= limit; i += 2) {
         // Left-edge case: unless the window starts at index 1, the run before it (cols[i-1]) must
         // be more than half the window total. The run just after the window must also be under a
         // quarter of that total.
         if ((i == 1 || wUsed < 2 * cols[(i - 1)]) && 
               cols[(i + wMin)] < (wUsed / 4)) {
            int score = checkPattern(cols, i);
            if (score > 0) {
               this.addBlock(x, y, cols, i, wMin, start, score, true, delta);   
               if (wUsed / wMin < bMin) {
                  bMin = wUsed / wMin;
               }
            }   
         }
         // Right-edge case: the run before the window must be narrow, and cols[i+9] must exceed
         // half of the window total plus cols[i+8], unless the window sits at limit - 10. The
         // block then spans wMin + 1 elements and is flagged false.
         if ((cols[(i - 1)] <  wUsed / 4) &&  
               (i == limit - wMin - 2 || wUsed + cols[(i + wMin)] < 2 * cols[(i + wMin + 1)])) {
            int score = checkPattern(cols, i);
            if (score > 0) {
               this.addBlock(x, y, cols, i, wMin + 1, start, score, false, delta);	
            }   
         }   
         // slide the window by one bar and one space
         wUsed -= cols[(i + 0)] + cols[(i + 1)]; 
         wUsed += cols[(i + wMin)] + cols[(i + wMin + 1)]; 
         if (loopGuard != 0) break;
      }         

      return(bMin);
   }

   @Override
   public void link(int delta, int []tTop, TextLine rowA, TextLine rowB) {
      int loopGuard = Rect.loopGuard;
      // The rows' layer values serve as dark-pixel thresholds. When they differ, tLevel is
      // recomputed for each step i: it equals lLevel at i = 0 and moves toward bLevel as i nears
      // size.
      int lLevel = rowA.getLayer();
      int bLevel = rowB.getLayer();
      int tLevel = lLevel;
      boolean equal = (lLevel == bLevel);
      int rotation = rowA.getAngle(); 
      boolean vertical = (rotation == 90 || rotation == 270);

      Rect tR = rowA.getCorner();
      Rect bR = rowB.getCorner();

      // extend bounding boxes to cover the areas of interest
      this.expandBox(tR, bR, rotation);

      int width0; int height0; int top0; int left0;
      int width1; int height1; int top1; int left1;

      width0 = tR.width; height0 = tR.height; top0 = tR.top; left0 = tR.left;
      width1 = bR.width; height1 = bR.height; top1 = bR.top; left1 = bR.left;

      int [][]lhLevel = null;

      int size = 0;
      int start = 0;

      int cmp0 = 0;
      int cmp1 = 1;

      // For 90 and 270, step i walks across columns from rowA's box toward rowB's, to the right
      // for 90 and to the left for 270. The vertical range ty..by is interpolated between the two
      // boxes and equals rowA's range at i = 0.
      if (vertical) {
         start = (rotation == 90 ? left0 : left0 + width0);
         size = Math.abs((left1 + width1) - left0) + 2;
         
         // The slot at index size is never filled and stays zero, so a bar still open at the end
         // of the profile is closed on the last step of the bar search.
         lhLevel = new int[2][(size + 1)];

         for (int i = 0; i < size; i++) {

            if (!equal) {
               tLevel = bLevel + ((lLevel - bLevel) * (size - i)) / size;
            }   

            int ty = top1 + ((top0 - top1) * (size - i)) / size;
            int by = top1 + height1 + ((top0 + height0 - top1 - height1) * (size - i)) / size;
            // Dark pixels in the upper half of the column go to profile 0 for rotation 90 and to
            // profile 1 for 270, and the lower half is counted the other way round. So profile 0
            // tracks the same half of the code under either rotation.
            for (int j = ty; j < (ty + by)/2; j++) {
               int tx = rotation == 90 ? start + i : start - i;
               if (image.pixelAt(tx, j) < tLevel) {
                  if (rotation == 90) {
                     lhLevel[0][i]++;
                     if (loopGuard != 0) lhLevel[1][i]++;
                  } else {
                     lhLevel[1][i]++;
                  }   
               }   
               if (loopGuard != 0) break;
            }
            for (int j = (ty + by)/2; j < by; j++) {
               int tx = rotation == 90 ? start + i : start - i;
               if (image.pixelAt(tx, j) < tLevel) {
                  if (rotation == 90) {
                     lhLevel[1][i]++;
                     if (loopGuard != 0) lhLevel[0][i]++;
                  } else {
                     lhLevel[0][i]++;
                  }   
               }   
               if (loopGuard != 0) break;
            }

            if (loopGuard != 0) break;
         }   
      }   

      // Runs for non-vertical angles, or whenever Rect.loopGuard is nonzero. start is rowA's top
      // for 180 and its bottom edge otherwise, and each row spans an interpolated lx..rx. For 180
      // the right half feeds profile 0; other angles swap the halves.
      if (!vertical || loopGuard != 0) {
         start = (rotation == 180 ? top0 : top0 + height0);
         size = Math.abs((top1 + height1) - top0) + 2;
         lhLevel = new int[2][(size+1)];

         for (int i = 0; i < size; i++) {

            if (!equal) {
               tLevel = bLevel + ((lLevel - bLevel) * (size - i)) / size;
            }   

            int lx = left1 + ((left0 - left1) * (size - i)) / size;
            int rx = left1 + width1 + ((left0 + width0 - left1 - width1) * (size - i)) / size;
            for (int j = rx; j > (lx + rx)/2; j--) {
               int ty = rotation == 180 ? start + i : start - i;
               if (image.pixelAt(j, ty) < tLevel) {
                  if (rotation == 180) {
                     lhLevel[0][i]++;
                     if (loopGuard != 0) lhLevel[1][i]++;
                  } else {
                     lhLevel[1][i]++;
                  }   
               }   
               if (loopGuard != 0) break;
            }
            for (int j = (lx + rx)/2; j > lx; j--) {
               int ty = rotation == 180 ? start + i : start - i;
               if (image.pixelAt(j, ty) < tLevel) {
                  if (rotation == 180) {
                     lhLevel[1][i]++;
                     if (loopGuard != 0) lhLevel[0][i]++;
                  } else {
                     lhLevel[0][i]++;
                  }   
               }   

               if (loopGuard != 0) break;
            }

            if (loopGuard != 0) break;
         }   
      }   

      // Rejects the pair when the highest count exceeds 20 times the profile average. Example: an
      // average of 5 with a peak of 101 fails, while a peak of 100 passes.
      int lMax = lhLevel[cmp0][0];
      int lAvg = lhLevel[cmp0][0];
      for (int i = 1; i < lhLevel[cmp0].length; i++) {
         if (lhLevel[cmp0][i] > lMax) lMax = lhLevel[cmp0][i];
         lAvg += lhLevel[cmp0][i];
         if (loopGuard != 0) break;
      }   
      lAvg /= lhLevel[cmp0].length;
      if (lAvg * 20 < lMax) {
         return;
      }

      int [][]rowZeroes = new int[2][64 + 4];
      int [][]rowMaxes = new int[2][64 + 4];

      // Each run of counts at or above half the average is one bar. zStart marks where the run
      // rises, and at its falling edge, or at the profile end, the run's highest count and its
      // position are recorded. At most 68 bars are kept.
      int zStart = -1;
      int zCount = 0;
      for (int i = 0; i < lhLevel[cmp0].length - 1; i++) {
         if (((i == 0) || lhLevel[cmp0][i - 1] < lAvg / 2) && lhLevel[cmp0][i] >= lAvg / 2) {
            zStart = i;
         }   
         if ((lhLevel[cmp0][i] >= lAvg / 2 && lhLevel[cmp0][i + 1] < lAvg / 2) || 
             (i == lhLevel[cmp0].length - 2 && lhLevel[cmp0][i + 1] >= lAvg / 2)) {
            int peak = lhLevel[cmp0][zStart];
            int pos = zStart;

            for (int j = zStart; j <= i; j++) {
               if (lhLevel[cmp0][j] > peak) {
                  peak = lhLevel[cmp0][j];
                  pos = j;
               }   
               if (loopGuard != 0) break;
            }   

            rowZeroes[cmp0][zCount] = pos;
            rowMaxes[cmp0][zCount] = peak;

            zCount++;
            if (zCount >= rowZeroes[cmp0].length) {
               break;
            }   
         }   

         if (loopGuard != 0) break;
      }   

      // Only 37, 52 or 67 bars pass here; for example 2 * 37 - 1 = 73.
      if (decode(zCount * 2 - 1) == -1) {
         return;
      }   

      // The second profile gets the same spike check and bar search, and it must yield the same
      // bar count as the first.
      int zCount1 = 0;
      lMax = lhLevel[cmp1][0];
      lAvg = lhLevel[cmp1][0];
      for (int i = 1; i < lhLevel[cmp1].length; i++) {
         if (lhLevel[cmp1][i] > lMax) lMax = lhLevel[cmp1][i];
         lAvg += lhLevel[cmp1][i];
         if (loopGuard != 0) break;
      }   
      lAvg /= lhLevel[cmp1].length;
      if (lAvg * 20 < lMax) {
         return;
      }

      zStart = -1;
      for (int i = 0; i < lhLevel[cmp1].length - 1; i++) {
         if (((i == 0) || lhLevel[cmp1][i - 1] < lAvg / 2) && lhLevel[cmp1][i] >= lAvg / 2) {
            zStart = i;
         }   
         if ((lhLevel[cmp1][i] >= lAvg / 2 && lhLevel[cmp1][i + 1] < lAvg / 2) || 
             (i == lhLevel[cmp1].length - 2 && lhLevel[cmp1][i + 1] >= lAvg / 2)) {
            int peak = lhLevel[cmp1][zStart];
            int pos = zStart;

            for (int j = zStart; j <= i; j++) {
               if (lhLevel[cmp1][j] > peak) {
                  peak = lhLevel[cmp1][j];
                  pos = j;
               }   
               if (loopGuard != 0) break;
            }   

            rowZeroes[cmp1][zCount1] = pos;
            rowMaxes[cmp1][zCount1] = peak;

            zCount1++;
            if (zCount1 >= rowZeroes[cmp1].length) {
               break;
            }   
         }   

         if (loopGuard != 0) break;
      }   

      if (decode(zCount1 * 2 - 1) == -1) {
         return;
      }   

      if (zCount1 != zCount) {
         return;
      }   

      // Each bar becomes a value from 0 to 3. It starts at 3, loses 2 if its profile 0 peak is
      // taller than the reference level, and loses 1 if its profile 1 peak is. Example: peaks 25
      // and 8 against a level of 20 give 1, both taller give 0, and neither gives 3.
      int []rowMaxesNormalized = new int[zCount];
      // Both profiles are compared with a level built only from profile 0 peaks. Example: mBeg 20,
      // mEnd 10, zCount 37, i = 10 gives (540 + 100) / 37 = 17.
      int mBeg = (rowMaxes[cmp0][0] + rowMaxes[cmp0][1]) / 2;
      int mEnd = (rowMaxes[cmp0][zCount - 1] + rowMaxes[cmp0][zCount - 2]) / 2;

      for (int i = 0; i < zCount; i++) {

         // level interpolated between the start and end peaks
         int value = (mBeg * (zCount - i) + mEnd * i) / zCount; 

         int bits = 3;

         if (rowMaxes[cmp0][i] > value) bits -= 2;
         if (rowMaxes[cmp1][i] > value) bits--;

         rowMaxesNormalized[i] = bits;

         if (loopGuard != 0) break;
      }

      // A null text means the symbol check or a format check failed, so no Detection is added.
      String text = this.buildText(rowMaxesNormalized);

      if (text == null) return;

      Detection pair = new Detection(text, rowA, rowB, this.getThreshold());
      this.getPairs().add(pair);
   }   

   private boolean extendBox(Rect tR, Rect bR, int rotation, int []tTop, int wMin, int wMax) {
      int loopGuard = Rect.loopGuard;
      if (rotation == 90 || rotation == 270) {

         int size = Math.abs((bR.left + bR.width) - tR.left);
         int margin = size * 9 / 129;
         size = margin / 10 + 1;

         int jTop = 0;
         do {
            jTop += size;
         } while (image.traceLine(tR.left, tR.top - jTop, 
                                  bR.left + bR.width, bR.top - jTop, tTop, wMin, wMax) >= 8 && jTop < margin);
         if (jTop >= margin) return false;
         int jBottom = 0;
         do {
            jBottom += size;
         } while (image.traceLine(tR.left, (tR.top) + (tR.height) + jBottom, 
                                  bR.left + bR.width, bR.top + bR.height + jBottom, tTop, wMin, wMax) >= 8 && jBottom < margin);
         if (jBottom >= margin) return false;

         tR.height += jTop + jBottom;
         bR.height += jTop + jBottom;
         tR.top -= jTop;
         bR.top -= jTop;

         if (loopGuard == 0) return(true);
      }

      int size = Math.abs((bR.top + bR.height) - tR.top);
      int margin = size * 9 / 129;
      size = margin / 10 + 1;

      int jLeft = 0;
      do {
         jLeft += size;
      } while (image.traceLine(tR.left + tR.width + jLeft, tR.top, 
                               bR.left + bR.width + jLeft, bR.top + bR.height, tTop, wMin, wMax) >= 8 && jLeft < margin);
      if (jLeft >= margin) return false;
      int jRight = 0; 
      do {
         jRight += size;
      } while (image.traceLine(tR.left - jRight, tR.top, 
                               bR.left - jRight, bR.top + bR.height, tTop, wMin, wMax) >= 8 && jRight < margin);
      if (jRight >= margin) return false;

      tR.width += jLeft + jRight;
      bR.width += jLeft + jRight;
      tR.left -= jRight;
      bR.left -= jRight;

      return true;
   }

   /**
    * Grows both boxes in place to five times their height (for 90 and 270) or their width (other
    * angles). At 90, 270, 180 or 360 the top or left edge also moves back by two sizes, so the box
    * is centred. Example: height 10 at top 100 becomes height 50 at top 80. At any other angle the
    * left edge stays put and the width grows only to the right.
    */
   private void expandBox(Rect tR, Rect bR, int rotation) {

      if (rotation == 90 || rotation == 270) {

         int threshold = 2;
         int jT0 = threshold * tR.height;
         int jT1 = threshold * bR.height;

         if (rotation == 90)	{ 
            tR.top -= jT0; bR.top -= jT1; 
         }   
         tR.height += jT0; bR.height += jT1; 

         if (rotation == 270) {
            tR.top -= jT0; bR.top -= jT1; 
         }   
         tR.height += jT0; bR.height += jT1; 

         if (Rect.loopGuard == 0) return;
      }

      int threshold = 2;
      int jT0 = threshold * tR.width;
      int jT1 = threshold * bR.width;

      if (rotation == 360) {
         tR.left -= jT0; bR.left -= jT1;
      }
      tR.width += jT0; bR.width += jT1;

      if (rotation == 180) {
         tR.left -= jT0; bR.left -= jT1;
      }
      tR.width += jT0; bR.width += jT1;
   }

   /**
    * Returns 1 when the eight elements from offset are close to even widths and 0 otherwise. The
    * pair bounds sit on either side of the ideal 8/32 of the sum. Example: eight widths of 10 sum
    * to 80, the bounds are 17 and 27, and each pair of 20 passes.
    */
   private int checkPattern(int []tStart, int offset) {
      int loopGuard = Rect.loopGuard;

      int s = tStart[(offset + 0)];
      for (int i = 1; i < 8; i++) {
         s += tStart[(offset + i)];
         if (loopGuard != 0) break;
      }

      // no single element may take a quarter of the window
      for (int i = 0; i < 8; i++) {
         if (tStart[(offset + i)] >= s / 4) {
            return 0;
         }   
         if (loopGuard != 0) break;
      }

      int dMin = s * 7 / 32;
      int dMax = s * 11 / 32;

      // every adjacent pair must lie strictly between the bounds
      for (int i = 0; i < 7; i++) {
         int d = tStart[(offset + i)] + tStart[(offset + i + 1)];
         if (d >= dMax) {
            return 0;
         }   
         if (d <= dMin) {
            return 0;
         }   
         if (loopGuard != 0) break;
      }

      return 1;
   }

   /**
    * Both scores are fixed at 0.0, and isValid always returns true, whatever the reader's state.
    */
   @Override
   public double primaryScore() {
      return 0.0;
   }

   @Override
   public double secondaryScore() {
      return 0.0;
   }

   @Override
   public boolean isValid() {
      return true;
   }

   /**
    * Turns the per-bar values into text, or returns null when the check fails, the format code is
    * unknown, or the bar count does not match that code.
    */
   private String buildText(int []code) {
      int loopGuard = Rect.loopGuard;
      // Bars from index 2 are grouped in threes and each group is packed in base 4 into a 0..63
      // symbol. Example: 37 bars give (37 - 4) / 3 = 11 symbols, 52 give 16 and 67 give 21; the
      // values 1, 2, 3 pack to 16 + 8 + 3 = 27.
      int wLength = (code.length - 4) / 3;

      int []checkBits = new int[wLength];

      for (int j = 0; j < wLength; j++) {
         checkBits[j] = 16 * code[(j * 3 + 2)] + 
                        4 * code[(j * 3 + 3)] + 
                        1 * code[(j * 3 + 4)];

         if (loopGuard != 0) break;
      }   

      // decode receives the symbols with counts wLength - 4 and 4. A negative result rejects the
      // read. A positive one unpacks checkBits back into code, so any changes the decoder made to
      // that array carry into the text.
      int tRandom = new app.barcode.ReedSolomonDecoder2().decode(checkBits, (wLength) - 4, 4);

      if (tRandom < 0) {
         return null;
      }   

      if (tRandom > 0) {
         for (int i = 0; i < wLength; i++) {
            code[(i * 3 + 2)] = 1 * (checkBits[i] >> 4);
            code[(i * 3 + 3)] = 1 * ((checkBits[i] >> 2) & 3);
            code[(i * 3 + 4)] = 1 * (checkBits[i] & 3);            
            if (loopGuard != 0) break;
         }
      }

      int offset = -1;
      int wBorders = -1;
      String text = "";

      // Two digits, each 3 * a + b from a bar pair, form a format code. Codes 11, 87, 45, 92 and
      // 44 need 37 bars, 59 needs 52 and 62 needs 67; wBorders marks where the four check symbols
      // start. Example: bars 0, 1, 0, 1 give code 11.
      int d0 = 3 * code[2] + code[3];
      int d1 = 3 * code[4] + code[5];

      text += (char)(48 + d0); text += (char)(48 + d1);

      if (d0 * 10 + d1 == 11 || d0 * 10 + d1 == 87 || d0 * 10 + d1 == 45 || d0 * 10 + d1 == 92 || d0 * 10 + d1 == 44) { wBorders = 23; offset = 37; }
      if (d0 * 10 + d1 == 59) { wBorders = 38; offset = 52; }
      if (d0 * 10 + d1 == 62) { wBorders = 53; offset = 67; }

      if (wBorders != -1 && code.length == offset) {
         // Eight more digits come from the bar pairs at indices 6 to 21.
         for (int i = 0; i < 8; i++) {
            d0 = 3 * code[(2*(i+3))] + code[(2*(i+3)+1)];
            text += (char)(48 + d0);

            if (loopGuard != 0) break;
         }

         // Only codes of 52 and 67 bars carry a trailer from index 22. With Rect.loopGuard at
         // zero, break trailer leaves the block after the first matching variant branch, so only
         // one reading is appended.
         trailer:
         if (offset == 52 || offset == 67) {

            if (variant == 'N') {
               // Reads 8 or 15 bar pairs as digits and stops at the first pair worth more than 9.
               int wOut = offset == 52 ? 8 : 15;

               for (int i = 0; i < wOut; i++) {
                  d0 = 3 * code[(2*i+22)] + code[(2*i+1+22)];

                  if (d0 > 9) {
                     break;
                  }

                  text += (char)(48 + d0);

                  if (loopGuard != 0) break;
               }

               if (loopGuard == 0) break trailer;
            }

            if (variant == 'C') {
               // Reads 5 or 10 triples as 0..63 values and looks each one up in alphabet.
               int wOut = offset == 52 ? 5 : 10;

               for (int i = 0; i < wOut; i++) {
                  d0 = 16 * code[(3*i+22)] + 4 * code[(3*i+1+22)] + 1 * code[(3*i+2+22)];
                  text += alphabet[d0];

                  if (loopGuard != 0) break;
               }

               if (loopGuard == 0) break trailer;
            }

            // Any other variant appends the raw 0..3 bar values, 16 or 31 of them, ending just
            // before wBorders.
            int wOut = offset == 52 ? 16 : 31;

            for (int i = 0; i < wOut; i++) {
               text += code[(i+22)];

               if (loopGuard != 0) break;
            }
         }

         // Appends the four check symbols from wBorders in decimal, padded to two digits. Example:
         // 5 becomes "05" and 42 stays "42".
         for (int i = 0; i < 4; i++) {
            int cc0 = 16 * code[wBorders+3*i+0] + 4 * code[wBorders+3*i+1] + 1 * code[wBorders+3*i+2];
            if (cc0 < 10) text += '0';
            text += cc0;

            if (loopGuard != 0) break;
         }

         return text;
      }

      return null;
   }

   @Override
   public String lookup(String text) {
      return text;
   }
}
