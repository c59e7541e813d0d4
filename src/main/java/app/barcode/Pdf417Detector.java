/*
 * Finds and reads a stacked barcode in two stages, using pixel values from an ImageScanner where
 * values below a limit count as dark. measure slides an eight-run window along a row's run
 * lengths, passes each window that clears isRowValid to addBlock from ScanBase, and reports the
 * narrowest average run it accepted. link takes two found TextLine markers and grows their corner
 * rectangles with expandBounds. It then splits the dark pixels between the markers into two
 * profiles along a fitted centre line and needs exactly 65 peaks in each. Peaks taller than three
 * quarters of the tallest set bits through codewordTable, decodeCodewords turns the ten bit masks
 * into a digit string, and a result that passes is added to getPairs() as a Detection.
 */
package app.barcode;

import barcode.engine.core.Detection;

public class Pdf417Detector extends ScanBase {
  /**
   * Holds one row per profile peak, indexed by the peak's order in link. Columns 2 and 3 place a
   * peak of the first profile and columns 0 and 1 a peak of the second. In each pair, the even
   * column less 'A' picks one of the ten bit masks and the odd column picks the bit to set in it.
   * The 65 rows match the only peak count that decode accepts.
   */
  private static byte[][] codewordTable =
      { {72, 2, 69, 3},
         {66, 10, 65, 0},
         {74, 12, 67, 8},
         {70, 5, 71, 11},
         {73, 9, 68, 1},
         {65, 1, 70, 12},
         {67, 5, 66, 8},
         {69, 4, 74, 11},
         {71, 3, 73, 10},
         {68, 9, 72, 6},
         {70, 11, 66, 4},
         {73, 5, 67, 12},
         {74, 10, 65, 2},
         {72, 1, 71, 7},
         {68, 6, 69, 9},
         {65, 3, 73, 6},
         {71, 4, 67, 7},
         {66, 1, 74, 9},
         {72, 10, 70, 2},
         {69, 0, 68, 8},
         {71, 2, 65, 4},
         {73, 11, 66, 0},
         {74, 8, 68, 12},
         {67, 6, 72, 7},
         {70, 1, 69, 10},
         {66, 12, 71, 9},
         {72, 3, 73, 0},
         {70, 8, 74, 7},
         {69, 6, 67, 10},
         {68, 4, 65, 5},
         {73, 4, 70, 7},
         {72, 11, 66, 9},
         {71, 0, 74, 6},
         {65, 6, 69, 8},
         {67, 1, 68, 2},
         {70, 9, 73, 12},
         {69, 11, 71, 1},
         {74, 5, 72, 4},
         {68, 3, 66, 2},
         {65, 7, 67, 0},
         {66, 3, 69, 1},
         {71, 10, 68, 5},
         {73, 7, 74, 4},
         {67, 11, 70, 6},
         {65, 8, 72, 12},
         {69, 2, 73, 1},
         {70, 10, 68, 0},
         {74, 3, 65, 9},
         {71, 5, 67, 4},
         {72, 8, 66, 7},
         {70, 0, 69, 5},
         {67, 3, 65, 10},
         {71, 12, 74, 2},
         {68, 11, 66, 6},
         {73, 8, 72, 9},
         {70, 4, 65, 11},
         {66, 5, 67, 2},
         {74, 1, 69, 12},
         {73, 3, 71, 6},
         {72, 0, 68, 7},
         {69, 7, 72, 5},
         {65, 12, 66, 11},
         {67, 9, 74, 0},
         {71, 8, 70, 3},
         {68, 10, 73, 2}
      };

   /**
    * Supplies pixel values to link and line traces to expandBounds; the constructor sets it once.
    */
   private ImageScanner image;

   public Pdf417Detector(ImageScanner port) {
      image = port;
      // Sets the threshold field inherited from ScanBase, which is separate from the threshold
      // parameter that measure receives.
      threshold = 17;
   }

   @Override
   public int decode(int count) {
      return count != 129 ? -1 : 32;
   }

   @Override
   public boolean isValid() {
      return true;
   }

   @Override
   public double primaryScore() {
      return 0.0;
   }

   @Override
   public double secondaryScore() {
      return 0.0;
   }

   @Override
   public int measure(int left, int top, int count, int[] counts, int angle, int threshold) {
      int loopGuard = Rect.loopGuard;
      int barWidth = 32767;
      int i = counts[0] == 0 ? 3 : 1;
      int sum = counts[i];
      for (int j = 1; j < 8; j++) {
         sum += counts[i + j];
         if (loopGuard != 0x0) break;
      }
      for (int k = 2; i + 8 <= count; k = 2) {
         // Eight-run candidate: the run before the window is wider than half the window (not
         // required at i == 1), and the run after it is narrower than a quarter. Example: eight
         // runs of 4 sum to 32, so counts[i-1] must exceed 16 and counts[i+8] must be under 8.
         if ((i == 1 || sum < counts[i - 1] * k) && (counts[i + 8] < sum / 4)) {
            int nullPoint = isRowValid(counts, i);
            if (nullPoint > 0) {
               // Length 8 with a true flag marks an eight-run block; the nine-run call below
               // passes 9 and false.
               addBlock(left, top, counts, i, 8, angle, nullPoint, true, threshold);
               // Only eight-run blocks update barWidth; nine-run blocks never change the returned
               // width.
               if (sum / 8 < barWidth) {
                  barWidth = sum / 8;
               }
            }
         }
         // Nine-run candidate: the run before it is under a quarter of the window, and the window
         // plus its ninth run is narrower than twice the run after it, or it ends at count - 10.
         if (counts[i - 1] < sum / 4 && (i == count - 10 || sum + counts[i + 8] < counts[i + 9] * k)) {
            int nullPoint = isRowValid(counts, i);
            if (nullPoint > 0) {
               addBlock(left, top, counts, i, 9, angle, nullPoint, false, threshold);
            }
         }
         // Slides the window by two runs: it drops counts[i] and counts[i+1], then adds the two
         // runs that now close it, so sum stays equal to counts[i..i+7] without re-adding all
         // eight.
         sum -= counts[i] + counts[i + 1];
         i += 2;
         sum += counts[i + 8 - 2] + counts[i + 8 - 1];
         if (loopGuard != 0x0) return barWidth;
      }
      return barWidth;
   }

   @Override
   public void link(int count, int[] runs, TextLine prev, TextLine last) {
      int loopGuard = Rect.loopGuard;
      int[] varProfile2;
      int[] varProfile1;
      int i_dist;
      boolean i_horz;
      boolean sameLayer;
      // Both markers' layers act as dark limits. When they differ, limit at step i is interpolated
      // from threshold at i = 0 toward threshold2. Example: threshold 100, threshold2 60 and
      // i_dist 10 give 100 at i = 0 and 80 at i = 5. The method returns with nothing recorded at
      // the first check that fails: bounds that cannot grow, a spiky profile, a peak count other
      // than 65, unequal peak counts, or an undecodable bit set.
      int threshold = prev.getLayer();
      int threshold2 = last.getLayer();
      int limit = threshold;
      if (limit == threshold2) {
         sameLayer = true;
      } else {
         sameLayer = false;
      }
      int i_position = prev.getAngle();
      // Angles 90 and 270 scan column by column across a horizontal span; any other angle scans
      // row by row.
      if (i_position == 90 || i_position == 270) {
         i_horz = true;
      } else {
         i_horz = false;
      }
      Rect corner1 = prev.getCorner();
      Rect corner2 = last.getCorner();
      // expandBounds grows corner1 and corner2 in place, so all sampling below uses the enlarged
      // rectangles.
      if (!expandBounds(corner1, corner2, i_position, runs, threshold, threshold2)) {
         return;
      }
      if (i_horz) {
         int x;
         // At 90 the scan starts at corner1's left edge and moves right; at 270 it starts at
         // corner1's right edge and moves left.
         if (i_position == 90) {
            x = corner1.left;
         } else {
            x = corner1.left + corner1.width;
         }
         // The span reaches from corner1's left edge to corner2's right edge, plus 2 columns; each
         // profile gets one spare slot beyond that.
         i_dist = Math.abs(corner2.left + corner2.width - corner1.left) + 2;
         varProfile1 = new int[i_dist + 1];
         varProfile2 = new int[i_dist + 1];
         LinearRegression linearRegression = new LinearRegression();
         // First pass: every dark pixel adds (step, y) to the regression, whose line then gives
         // the centre of the dark band at each step.
         for (int i = 0; i < i_dist; i++) {
            if (!sameLayer) {
               limit = threshold2 + (threshold - threshold2) * (i_dist - i) / i_dist;
            }
            // The y range at step i is interpolated from corner1's vertical extent at i = 0 toward
            // corner2's as i nears i_dist, so the band follows markers that sit at different
            // heights.
            int pixelLineY1 = corner2.top + (corner1.top - corner2.top) * (i_dist - i) / i_dist;
            int pixelLineY2 = corner2.top + corner2.height + (corner1.top + corner1.height - corner2.top - corner2.height) * (i_dist - i) / i_dist;
            for (int y = pixelLineY1; y < pixelLineY2; y++) {
               int pixelX;
               if (i_position == 90) {
                  pixelX = x + i;
               } else {
                  pixelX = x - i;
               }
               int pixelL = image.pixelAt(pixelX, y);
               if (pixelL < limit) {
                  linearRegression.addSample(i, y);
               }
               if (loopGuard != 0x0) break;
            }
            if (loopGuard != 0x0) break;
         }
         double slope = linearRegression.slope();
         double intercept = linearRegression.intercept();
         for (int i = 0; i < i_dist; i++) {
            if (!sameLayer) {
               limit = threshold2 + (threshold - threshold2) * (i_dist - i) / i_dist;
            }
            int pixelLineY1 = corner2.top + (corner1.top - corner2.top) * (i_dist - i) / i_dist;
            int pixelLineY2 = corner2.top + corner2.height + (corner1.top + corner1.height - corner2.top - corner2.height) * (i_dist - i) / i_dist;
            // Second pass: the fitted line splits each column, and dark pixels above and below it
            // feed different profiles. Which side feeds which profile swaps between 90 and 270.
            int pos_line = (int) (slope * i + intercept);
            for (int y = pixelLineY1; y < pos_line; y++) {
               int varIdx;
               int pixelX;
               if (i_position == 90) {
                  pixelX = x + i;
               } else {
                  pixelX = x - i;
               }
               if (image.pixelAt(pixelX, y) < limit) {
                  // The bin index is shifted by the pixel's distance from the line times the
                  // slope, which slants the bins along the fitted tilt. Indices that fall outside
                  // the profile are dropped.
                  varIdx = i + (int) ((y - pos_line) * slope);
                  if (i_position != 90) {
                     if (varIdx >= 0 && varIdx <= varProfile2.length - 1) {
                        varProfile2[varIdx]++;
                     }
                  } else {
                     if (varIdx >= 0 && varIdx <= varProfile1.length - 1) {
                        varProfile1[varIdx]++;
                        if (loopGuard != 0x0) {
                           if (varIdx >= 0 && varIdx <= varProfile2.length - 1) {
                              varProfile2[varIdx]++;
                           }
                        }
                     }
                  }
               }
               if (loopGuard != 0x0) break;
            }
            for (int y = pos_line; y < pixelLineY2; y++) {
               int pixelX;
               if (i_position == 90) {
                  pixelX = x + i;
               } else {
                  pixelX = x - i;
               }
               if (image.pixelAt(pixelX, y) < limit) {
                  int varIdx = i + (int) ((y - pos_line) * slope);
                  if (i_position != 90) {
                     if (varIdx >= 0 && varIdx <= varProfile1.length - 1) {
                        varProfile1[varIdx]++;
                     }
                  } else {
                     if (varIdx >= 0 && varIdx <= varProfile2.length - 1) {
                        varProfile2[varIdx]++;
                        if (loopGuard != 0x0) {
                           if (varIdx >= 0 && varIdx <= varProfile1.length - 1) {
                              varProfile1[varIdx]++;
                           }
                        }
                     }
                  }
               }
               if (loopGuard != 0x0) break;
            }
            if (loopGuard != 0x0) break;
         }
      } else {
         int y;
         // Row-wise variant: at 180 the scan starts at corner1's top edge and y grows with i; at
         // other angles it starts at corner1's bottom edge and y shrinks. The x ranges are
         // interpolated the same way as the y ranges above.
         if (i_position == 180) {
            y = corner1.top;
         } else {
            y = corner1.top + corner1.height;
         }
         i_dist = Math.abs(corner2.top + corner2.height - corner1.top) + 2;
         varProfile1 = new int[i_dist + 1];
         varProfile2 = new int[i_dist + 1];
         LinearRegression linearRegression = new LinearRegression();
         for (int i = 0; i < i_dist; i++) {
            if (!sameLayer) {
               limit = threshold2 + (threshold - threshold2) * (i_dist - i) / i_dist;
            }
            int pixelRowX1 = corner2.left + (corner1.left - corner2.left) * (i_dist - i) / i_dist;
            int pixelRowX2 = corner2.left + corner2.width + (corner1.left + corner1.width - corner2.left - corner2.width) * (i_dist - i) / i_dist;
            for (int x = pixelRowX1; x < pixelRowX2; x++) {
               int pixelY;
               if (i_position == 180) {
                  pixelY = y + i;
               } else {
                  pixelY = y - i;
               }
               int pixelL = image.pixelAt(x, pixelY);
               if (pixelL < limit) {
                  linearRegression.addSample(i, x);
               }
               if (loopGuard != 0x0) break;
            }
            if (loopGuard != 0x0) break;
         }
         double slope = linearRegression.slope();
         double intercept = linearRegression.intercept();
         for (int i = 0; i < i_dist; i++) {
            if (!sameLayer) {
               limit = threshold2 + (threshold - threshold2) * (i_dist - i) / i_dist;
            }
            int pixelRowX1 = corner2.left + (corner1.left - corner2.left) * (i_dist - i) / i_dist;
            int pixelRowX2 = corner2.left + corner2.width + (corner1.left + corner1.width - corner2.left - corner2.width) * (i_dist - i) / i_dist;
            int pos_line = (int) (slope * i + intercept);
            // Here the bin is the step i itself, with no slope correction. At 180, dark pixels
            // with x above pos_line go to varProfile1 and the rest to varProfile2; other angles
            // swap them. The first loop stops before pos_line, and the second includes pos_line
            // but stops before pixelRowX1.
            for (int x = pixelRowX2; x > pos_line; x--) {
               int pixelY;
               if (i_position == 180) {
                  pixelY = y + i;
               } else {
                  pixelY = y - i;
               }
               if (image.pixelAt(x, pixelY) < limit) {
                  if (i_position == 180) {
                     varProfile1[i]++;
                     if (loopGuard != 0x0) {
                        varProfile2[i]++;
                     }
                  } else {
                     varProfile2[i]++;
                  }
               }
               if (loopGuard != 0x0) break;
            }
            for (int x = pos_line; x > pixelRowX1; x--) {
               int pixelY;
               if (i_position == 180) {
                  pixelY = y + i;
               } else {
                  pixelY = y - i;
               }
               if (image.pixelAt(x, pixelY) < limit) {
                  if (i_position == 180) {
                     varProfile2[i]++;
                     if (loopGuard != 0x0) {
                        varProfile1[i]++;
                     }
                  } else {
                     varProfile1[i]++;
                  }
               }
               if (loopGuard != 0x0) break;
            }
            if (loopGuard != 0x0) break;
         }
      }
      // Computes the integer mean and maximum of the profile; a maximum above 20 times the mean
      // marks a spiky profile and ends the search. Example: 100 slots averaging 10 are rejected if
      // any slot exceeds 200.
      int varMax = varProfile1[0];
      int varAvg = varProfile1[0];
      for (int i = 1; i < varProfile1.length; i++) {
         if (varProfile1[i] > varMax) {
            varMax = varProfile1[i];
         }
         varAvg += varProfile1[i];
         if (loopGuard != 0x0) break;
      }
      varAvg /= varProfile1.length;
      if (varAvg * 20 < varMax) {
         return;
      }
      int[] varIdx = new int[66];
      int[] varPeak = new int[66];
      int varPeaksNbr = 0;
      int varPeakCenter = -1;
      // A peak is a run of slots at or above half the mean. It opens where the value first reaches
      // avg / 2 and closes before the next value drops below it, or at the second-to-last slot.
      // Example: with a half-mean of 5, slots 0, 6, 9, 7, 2 give one peak at slot 2 with height 9.
      for (int i = 0; i < varProfile1.length - 1; i++) {
         if ((i == 0 || varProfile1[i - 1] < varAvg / 2) && varProfile1[i] >= varAvg / 2) {
            varPeakCenter = i;
         }
         if ((varProfile1[i] >= varAvg / 2 && varProfile1[i + 1] < varAvg / 2) || i == varProfile1.length - 2 && varProfile1[i + 1] >= varAvg / 2) {
            int varPeakHeight = varProfile1[varPeakCenter];
            int varPeakPosition = varPeakCenter;
            for (int j = varPeakCenter; j <= i; j++) {
               if (varProfile1[j] > varPeakHeight) {
                  varPeakHeight = varProfile1[j];
                  varPeakPosition = j;
               }
               if (loopGuard != 0x0) break;
            }
            varIdx[varPeaksNbr] = varPeakPosition;
            varPeak[varPeaksNbr] = varPeakHeight;
            varPeaksNbr++;
            // At most 66 peaks are kept, one more than the 65 accepted, so too many peaks still
            // fail the decode check below.
            if (varPeaksNbr >= varIdx.length) {
               break;
            }
         }
         if (loopGuard != 0x0) break;
      }
      if (decode(varPeaksNbr * 2 - 1) == -1) {
         return;
      }
      // The second profile goes through the same spike test and peak search. Its peak count must
      // also pass decode and must equal the first profile's.
      int varPeaksNbr2 = 0;
      varMax = varProfile2[0];
      varAvg = varProfile2[0];
      for (int i = 1; i < varProfile1.length; i++) {
         if (varProfile2[i] > varMax) {
            varMax = varProfile2[i];
         }
         varAvg += varProfile2[i];
         if (loopGuard != 0x0) break;
      }
      varAvg /= varProfile1.length;
      if (varAvg * 20 < varMax) {
         return;
      }
      int[] varIdx2 = new int[66];
      int[] varPeak2 = new int[66];
      varPeakCenter = -1;
      for (int i = 0; i < varProfile1.length - 1; i++) {
         if ((i == 0 || varProfile2[i - 1] < varAvg / 2) && varProfile2[i] >= varAvg / 2) {
            varPeakCenter = i;
         }
         if ((varProfile2[i] >= varAvg / 2 && varProfile2[i + 1] < varAvg / 2) || i == varProfile1.length - 2 && varProfile2[i + 1] >= varAvg / 2) {
            int varPeakHeight = varProfile2[varPeakCenter];
            int varPeakPosition = varPeakCenter;
            for (int j = varPeakCenter; j <= i; j++) {
               if (varProfile2[j] > varPeakHeight) {
                  varPeakHeight = varProfile2[j];
                  varPeakPosition = j;
               }
               if (loopGuard != 0x0) break;
            }
            varIdx2[varPeaksNbr2] = varPeakPosition;
            varPeak2[varPeaksNbr2] = varPeakHeight;
            varPeaksNbr2++;
            if (varPeaksNbr2 >= varIdx2.length) {
               break;
            }
         }
         if (loopGuard != 0x0) break;
      }
      if (decode(varPeaksNbr2 * 2 - 1) == -1) {
         return;
      }
      if (varPeaksNbr2 != varPeaksNbr) {
         return;
      }
      int maxValue = 0;
      for (int i = 0; i < varPeaksNbr; i++) {
         if (varPeak[i] > maxValue) {
            maxValue = varPeak[i];
         }
         if (loopGuard != 0x0) break;
      }
      // A peak counts as a set bit only when it is taller than three quarters of the tallest peak
      // in its own profile. Example: a tallest peak of 40 gives a cut of 30, so a peak of exactly
      // 30 stays unset.
      int threshold3 = maxValue * 3 / 4;
      int[] bits = new int[10];
      for (int i = 0; i < varPeaksNbr; i++) {
         if (varPeak[i] > threshold3) {
            // Peak i of the first profile sets bit codewordTable[i][3] in mask codewordTable[i][2]
            // - 'A'. The second profile uses columns 1 and 0 of the same row, so both profiles
            // fill one shared bits array.
            int charIndex = codewordTable[i][2] - 'A';
            int bitIndex = codewordTable[i][3];
            bits[charIndex] = bits[charIndex] | 1 << bitIndex;
         }
         if (loopGuard != 0x0) break;
      }
      maxValue = 0;
      for (int i = 0; i < varPeaksNbr2; i++) {
         if (varPeak2[i] > maxValue) {
            maxValue = varPeak2[i];
         }
         if (loopGuard != 0x0) break;
      }
      threshold3 = maxValue * 3 / 4;
      for (int i = 0; i < varPeaksNbr2; i++) {
         if (varPeak2[i] > threshold3) {
            int charIndex = codewordTable[i][0] - 'A';
            int bitIndex = codewordTable[i][1];
            bits[charIndex] = bits[charIndex] | 1 << bitIndex;
         }
         if (loopGuard != 0x0) break;
      }
      // A null result means a mask had a bad bit count or the check in decodeCodewords failed, and
      // nothing is recorded.
      String varResult = decodeCodewords(bits);
      if (varResult == null) {
         return;
      }
      getPairs().add(new Detection(varResult, prev, last, getThreshold()));
   }

   /**
    * Pushes the two rectangles outward on both sides, across the scan direction, until a traced
    * line between them returns under 8. Each side steps by limit / 10 + 1 and must succeed below
    * limit, which is 9/129 of the span. Example: a span of 258 gives limit 18 and step 2, so an
    * edge must be found at 2, 4, ..., 16, and reaching 18 fails. Spans under 29 give a limit of 0
    * or 1 and always fail. The rectangles change only when both sides succeed.
    */
   private boolean expandBounds(Rect corner1, Rect corner2, int angle, int[] varProfile, int threshold1, int threshold2) {
      int loopGuard = Rect.loopGuard;
      if (angle == 90 || angle == 270) {
         int limit = Math.abs(corner2.left + corner2.width - corner1.left) * 9 / 129;
         int increment = limit / 10 + 1;
         int extension1 = 0;
         do {
            extension1 += increment;
            if (image.traceLine(corner1.left, corner1.top - extension1, corner2.left + corner2.width, corner2.top - extension1, varProfile, threshold1, threshold2) < 8) {
               break;
            }
         } while (extension1 < limit);
         if (extension1 >= limit) {
            return false;
         }
         int extension2 = 0;
         do {
            extension2 += increment;
            if (image.traceLine(corner1.left, corner1.top + corner1.height + extension2, corner2.left + corner2.width, corner2.top + corner2.height + extension2, varProfile, threshold1, threshold2) < 8) {
               break;
            }
         } while (extension2 < limit);
         if (extension2 >= limit) {
            return false;
         }
         // The band grows by both extensions and both tops shift by the first one, so the two
         // rectangles stay aligned with each other.
         corner1.height += extension1 + extension2;
         corner2.height += extension1 + extension2;
         corner1.top -= extension1;
         corner2.top -= extension1;
         if (loopGuard == 0x0) {
            return true;
         }
      }
      int limit = Math.abs(corner2.top + corner2.height - corner1.top) * 9 / 129;
      int increment = limit / 10 + 1;
      int extension1 = 0;
      do {
         extension1 += increment;
         if (image.traceLine(corner1.left + corner1.width + extension1, corner1.top, corner2.left + corner2.width + extension1, corner2.top + corner2.height, varProfile, threshold1, threshold2) < 8) {
            break;
         }
      } while (extension1 < limit);
      if (extension1 >= limit) {
         return false;
      }
      int extension2 = 0;
      do {
         extension2 += increment;
         if (image.traceLine(corner1.left - extension2, corner1.top, corner2.left - extension2, corner2.top + corner2.height, varProfile, threshold1, threshold2) < 8) {
            break;
         }
      } while (extension2 < limit);
      if (extension2 >= limit) {
         return false;
      }
      corner1.width += extension1 + extension2;
      corner2.width += extension1 + extension2;
      corner1.left -= extension2;
      corner2.left -= extension2;
      return true;
   }

   /**
    * Each of the ten masks must hold 2 or 5 set bits in its low 13. A mask with 8 is inverted to 5
    * and flagged in xor bit i; any other count returns null. findCodewordIndex then maps weight-5
    * patterns to 0–1286 and weight-2 patterns to 1287–1364.
    */
   private String decodeCodewords(int[] bits) {
      int loopGuard = Rect.loopGuard;
      int[] codewords = new int[10];
      int xor = 0;
      int xorMask = 1;
      for (int i = 0; i < 10; i++) {
         int mask = 1;
         int count = 0;
         for (int j = 0; j < 13; j++) {
            if ((bits[i] & mask) != 0) {
               count++;
            }
            mask = mask << 1;
            if (loopGuard != 0x0) break;
         }
         if (count == 8) {
            bits[i] ^= 8191;
            xor |= xorMask;
            count = 5;
            if (loopGuard != 0x0) {
               xorMask = xorMask << 1;
               codewords[i] = findCodewordIndex(bits[i], count);
               if (loopGuard != 0x0) break;
               continue;
            }
         }
         if (count != 5 && count != 2) {
            return null;
         }
         xorMask = xorMask << 1;
         codewords[i] = findCodewordIndex(bits[i], count);
         if (loopGuard != 0x0) break;
      }
      // A first codeword of 659 or more is reduced by 659 and flagged in xor bit 10, next to the
      // inversion flags in bits 0–9.
      if (codewords[0] >= 659) {
         codewords[0] -= 659;
         xor |= 1024;
      }
      // The last codeword is halved, dropping its low bit. The ten values are then folded: start
      // from codeword 0, multiply by 1365 and add each of codewords 1 to 8, then multiply by 636
      // and add codeword 9. matchesCrc must accept the folded value against the xor flags.
      codewords[9] /= 2;
      BitPoly sum = new BitPoly(codewords[0]);
      BitPoly base_34 = new BitPoly(1365);
      for (int i = 1; i < 9; i++) {
         sum = sum.multiply(base_34).addShifted(new BitPoly(codewords[i]), 0);
         if (loopGuard != 0x0) break;
      }
      sum = sum.multiply(new BitPoly(636)).addShifted(new BitPoly(codewords[9]), 0);
      if (!sum.matchesCrc(xor)) {
         return null;
      }
      char[] varResult = new char[20];
      for (int i = 0; i < 20; i++) {
         varResult[i] = '0';
         if (loopGuard != 0x0) break;
      }
      // Digits are filled from the right. Eighteen divisions by 10 fill indexes 19 down to 2, one
      // division by 5 gives index 1 (0–4), and one division by 10 gives index 0. In each call,
      // element 0 feeds the next division and element 1 gives the digit. What remains afterwards
      // becomes headValue.
      BitPoly[] xs = new BitPoly[]{sum};
      for (int i = 0; i < 18; i++) {
         xs = xs[0].divide(10);
         varResult[19 - i] = (char) ('0' + xs[1].readLowNibble());
         if (loopGuard != 0x0) break;
      }
      xs = xs[0].divide(5);
      varResult[1] = (char) ('0' + xs[1].readLowNibble());
      xs = xs[0].divide(10);
      varResult[0] = (char) ('0' + xs[1].readLowNibble());
      long headValue = xs[0].toLong(40);
      int headLength;
      // remove the range offset of the trailing number and note its digit count
      routing: {
         if (headValue >= 1000100001L) {
            headValue -= 1000100001L;
            headLength = 11;
            if (loopGuard == 0x0) {
               break routing;
            }
         }
         if (headValue >= 100001L) {
            headValue -= 100001L;
            headLength = 9;
            if (loopGuard == 0x0) {
               break routing;
            }
         }
         if (headValue >= 1L) {
            headValue -= 1L;
            headLength = 5;
            if (loopGuard != 0x0) {
               headValue = 0L;
               headLength = 0;
            }
         } else {
            headValue = 0L;
            headLength = 0;
         }
      }
      // The output is the 20 digits followed by headLength digits of headValue, right-aligned and
      // zero-padded. Example: headValue 100050 passes the 100001 test, leaves 49 with a length of
      // 9, and appends 000000049. A headValue of 0 appends nothing.
      char[] trimmed = new char[varResult.length + headLength];
      for (int i = 0; i < trimmed.length; i++) {
         trimmed[i] = '0';
         if (loopGuard != 0x0) break;
      }
      System.arraycopy(varResult, 0, trimmed, 0, varResult.length);
      String head = "" + headValue;
      if (headLength > 0) {
         for (int i = 0; i < head.length(); i++) {
            trimmed[trimmed.length - 1 - i] = head.charAt(head.length() - 1 - i);
            if (loopGuard != 0x0) break;
         }
      }
      String result = "";
      for (int i = 0; i < trimmed.length; i++) {
         result += trimmed[i];
         if (loopGuard != 0x0) break;
      }
      return result;
   }

   /**
    * Numbers the 13-bit patterns of the given weight by walking values upward and pairing each
    * with its 13-bit mirror, found by reversing 16 bits and shifting right by 3. Only the lower
    * pattern of each pair is handled: it takes varIdx and its mirror takes varIdx + 1.
    * Mirror-symmetric patterns are numbered down from varDelta1. Adding varDelta2 places weight 5
    * in 0–1286 and weight 2 in 1287–1364. If nothing matches, the result is -1.
    */
   private int findCodewordIndex(int codeword, int weight) {
      int loopGuard = Rect.loopGuard;
      int varDelta1 = 77;
      int varDelta2 = 1287;
      if (weight == 5) {
         varDelta1 = 1286;
         varDelta2 = 0;
      }
      int varIdx = 0;
      for (int value = 0; value < 8192; value++) {
         int bitCount = 0;
         for (int j = 0; j < 13; j++) {
            if ((value & 1 << j) != 0) {
               bitCount++;
            }
            if (loopGuard != 0x0) break;
         }
         if (bitCount == weight) {
            int reversedValue = 0;
            int tmp = value;
            for (int i = 0; i < 16; i++) {
               reversedValue = reversedValue << 1 | tmp & 1;
               tmp = tmp >> 1;
               if (loopGuard != 0x0) break;
            }
            int revBitShifted = reversedValue >> 3;
            // Example for weight 2: value 3 is the first such pattern and its mirror is 6144, so 3
            // returns 1287 and 6144 returns 1288. The symmetric value 160 (bits 5 and 7) is the
            // first palindrome reached and returns 77 + 1287 = 1364.
            if (revBitShifted >= value) {
               // palindromic patterns are counted from the top of the table
               if (value == revBitShifted) {
                  if (value == codeword) {
                     return varDelta1 + varDelta2;
                  }
                  varDelta1--;
               }
               if (value != revBitShifted || loopGuard != 0x0) {
                  if (value == codeword) {
                     return varIdx + varDelta2;
                  }
                  varIdx++;
                  if (revBitShifted == codeword) {
                     return varIdx + varDelta2;
                  }
                  varIdx++;
               }
               if (loopGuard != 0x0) break;
            }
         }
         if (loopGuard != 0x0) break;
      }
      return -1;
   }

   /**
    * averageColor holds the total of the eight runs starting at point, not an average. The window
    * passes (returns 1) when every run is under a quarter of that total and every adjacent pair
    * lies strictly between 7/32 and 11/32 of it; otherwise it returns 0. Example: a total of 64
    * needs runs under 16 and pair sums from 15 to 21, so eight runs of 8 pass.
    */
   private int isRowValid(int[] row, int point) {
      int loopGuard = Rect.loopGuard;
      int averageColor = row[point];
      for (int i = 1; i < 8; i++) {
         averageColor += row[point + i];
         if (loopGuard != 0x0) break;
      }
      for (int i = 0; i < 8; i++) {
         if (row[point + i] >= averageColor / 4) {
            return 0;
         }
         if (loopGuard != 0x0) break;
      }
      int min = averageColor * 7 / 32;
      int max = averageColor * 11 / 32;
      for (int i = 0; i < 7; i++) {
         int averageElementWidth = row[point + i] + row[point + i + 1];
         if (averageElementWidth >= max) {
            return 0;
         }
         if (averageElementWidth <= min) {
            return 0;
         }
         if (loopGuard != 0x0) break;
      }
      return 1;
   }

   @Override
   public String lookup(String varResult) {
      return varResult;
   }
}
