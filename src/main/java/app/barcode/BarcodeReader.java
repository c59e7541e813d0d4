package app.barcode;

import barcode.engine.core.Detection;

/**
 * Finds eight-run guard patterns in run lengths and reads characters from dark-pixel profiles
 * between two matched corners.
 */
public class BarcodeReader extends ScanBase
{

  private ImageScanner image;

  public BarcodeReader(ImageScanner image)
  {
    this.image = image;
    threshold = 15;
  }

  /**
   * link passes countA * 2 - 1, so only 34, 38 or 42 peaks give a code other than -1 (34 * 2 - 1 =
   * 67).
   */
  @Override
  public int decode(int e)
  {
    if (e == 67) // 'C'
      return 8;

    if (e == 75) // 'K'
      return 9;

    if (e == 83) // 'S'
      return 10;

    return -1;
  }

  @Override
  public boolean isValid()
  {
    return true;
  }

  @Override
  public double primaryScore()
  {
    return 0;
  }

  @Override
  public double secondaryScore()
  {
    return 0;
  }

  @Override
  public int measure(int x,
                     int y,
                     int count,
                     int[] runs,
                     int angle,
                     int threshold)
  {
    int loopGuard = Rect.loopGuard;
    int i, j, k;
    int w = 0;
    int layer;

    // A zero first run moves the start by two, keeping the window on odd indexes.
    if (runs[0] == 0)
      i = 3;
    else
      i = 1;

    // w is the sum of the eight elements starting at i
    for (j = 0, k = i; j < 8; j += 1)
    {
      w += runs[k + j];

      if (loopGuard != 0)
      {
        break;
      }

    }

    int mulFactor;
    int mulFactorDef = 2;
    int granularity = 32767;

    while (i + 8 <= count)
    {
      // Start guard: either this is the first window or the run before it exceeds half the window.
      // The run after it must also be under a quarter of the window.
      mulFactor = ((i == 1) || (w < runs[i - 1] * mulFactorDef)) ? 1 : 0;

      if (mulFactor == 1 && runs[i + 8] < w / 4)
      {
        if ((layer = isGuardPattern(runs, i)) > 0)
        {
          addBlock(x, y, runs, i, 8, angle, layer, true, threshold);

          if (w / 8 < granularity)
            granularity = w / 8;
        }
      }

      // End guard: the run before is under a quarter of the window, and either this is the last
      // window or the run after exceeds half of the window plus its neighbour.
      if (runs[i - 1] < w / 4)
      {
        mulFactor = ((i == count - 10) || (w + runs[i + 8] < runs[i + 9] * mulFactorDef)) ? 1
            : 0;

        if (mulFactor == 1 && (layer = isGuardPattern(runs, i)) > 0)
          addBlock(x, y, runs, i, 9, angle, layer, false, threshold);
      }

      // Slides by two runs, dropping the two that leave and adding the two that enter, so w stays
      // the sum of runs[i..i+7].
      w -= runs[i + 0] + runs[i + 1];
      i += 2;
      w += runs[i + 8 - 2] + runs[i + 8 - 1];

      if (loopGuard != 0)
      {
        break;
      }

    }

    // Stays 32767 when no start guard is found.
    return granularity;
  }

  @Override
  public void link(int j,
                   int[] k,
                   TextLine lineA,
                   TextLine lineB)
  {
    int i;
    int[] v1, v2;
    int loopGuard = Rect.loopGuard;

    int layer1 = lineA.getLayer();
    int layer2 = lineB.getLayer();
    boolean same_layer = layer1 == layer2;
    int layer = layer1;

    int a = lineA.getAngle();
    boolean up_down = a == 90 || a == 270;
    Rect cornerA = lineA.getCorner();
    Rect cornerB = lineB.getCorner();

    // Both corner boxes are enlarged in place before they bound the scan.
    expandRegion(cornerA, cornerB, a);

    if (up_down)
    {
      int n = 0;
      int m, K, R, S, u;

      if (a == 90)
        n = cornerA.left;
      else
        n = cornerA.left + cornerA.width;

      // One scan line per step, plus two. The spare last entry of v1 and v2 stays 0 but still
      // counts in the averages.
      m = Math.abs(cornerB.left + cornerB.width - cornerA.left) + 2;
      v1 = new int[m + 1];
      v2 = new int[m + 1];

      for (K = 0; K < m; K++)
      {

        // count the pixels darker than the interpolated layer value
        // on each half of the scan line

        if (same_layer)
          layer = layer1;
        else
          layer = layer2 + (((layer1 - layer2) * (m - K)) / m);

        // Bounds and layer move linearly from cornerA's values at K = 0 toward cornerB's. With m =
        // 10 and K = 5, R lies halfway between the two y values.
        R = cornerB.top + (((cornerA.top - cornerB.top) * (m - K)) / m);
        S = cornerB.top + cornerB.height
            + (((cornerA.top + cornerA.height - cornerB.top - cornerB.height) * (m - K)) / m);

        // Each half of the line is counted separately, and which half feeds v1 flips with the
        // angle.
        for (u = R; u < (R + S) / 2; u += 1)
        {
          i = (a == 90) ? n + K : n - K;

          if (image.pixelAt(i, u) < layer)
          {
            if (a == 90)
            {
              v1[K]++;

              if (loopGuard != 0)
                v2[K]++;
            }
            else
              v2[K]++;
          }

          if (loopGuard != 0)
          {
            break;
          }

        }

        for (u = (R + S) / 2; u < S; u += 1)
        {
          i = (a == 90) ? n + K : n - K;

          if (image.pixelAt(i, u) < layer)
          {
            if (a == 90)
            {
              v2[K]++;

              if (loopGuard != 0)
                v1[K]++;
            }
            else
              v1[K]++;
          }

          if (loopGuard != 0)
          {
            break;
          }

        }

        if (loopGuard != 0)
        {
          break;
        }

      }

    }
    else
    {
      int n = 0;
      int m, K, R, S, u;

      if (a == 180)
        n = cornerA.top;
      else
        n = cornerA.top + cornerA.height;

      m = Math.abs(cornerB.top + cornerB.height - cornerA.top) + 2;
      v1 = new int[m + 1];
      v2 = new int[m + 1];

      for (K = 0; K < m; K++)
      {
        // count the pixels darker than the interpolated layer value
        // on each half of the scan line

        if (same_layer)
          layer = layer1;
        else
          layer = layer2 + (((layer1 - layer2) * (m - K)) / m);

        R = cornerB.left + (((cornerA.left - cornerB.left) * (m - K)) / m);
        S = cornerB.left + cornerB.width
            + (((cornerA.left + cornerA.width - cornerB.left - cornerB.width) * (m - K)) / m);

        for (u = S; u > (R + S) / 2; u -= 1)
        {
          i = (a == 180) ? n + K : n - K;

          if (image.pixelAt(u, i) < layer)
          {
            if (a == 180)
            {
              v1[K]++;

              if (loopGuard != 0)
                v2[K]++;

            }
            else
              v2[K]++;
          }

          if (loopGuard != 0)
          {
            break;
          }

        }

        for (u = (R + S) / 2; u > R; u -= 1)
        {
          i = (a == 180) ? n + K : n - K;

          if (image.pixelAt(u, i) < layer)
          {
            if (a == 180)
            {
              v2[K]++;

              if (loopGuard != 0)
                v1[K]++;
            }
            else
              v1[K]++;
          }

          if (loopGuard != 0)
          {
            break;
          }

        }

        if (loopGuard != 0)
        {
          break;
        }

      }

    }

    // check that the peaks are sufficiently frequent
    int maxPeak = v1[0];
    int totalPeak = v1[0];

    for (int point = 1; point < v1.length; point += 1)
    {
      if (v1[point] > maxPeak)
        maxPeak = v1[point];

      totalPeak += v1[point];

      if (loopGuard != 0)
      {
        break;
      }

    }

    totalPeak /= v1.length;
    int countA = 0;
    int countB = 0;
    int maxval = 0;
    int maxindex = 0;
    int start = -1;
    int threshold = totalPeak;

    // an average below 1/20 of the maximal peak means
    // bad quality (blur or noise).
    if (threshold * 20 < maxPeak)
    {
      return;
    }

    int[] indexA = new int[43];
    int[] valueA = new int[43];
    int[] indexB = new int[43];
    int[] valueB = new int[43];

    // find all peaks that are adequately frequent
    for (i = 0; i < v1.length - 1; i += 1)
    {
      if ((i != 0) && (v1[i - 1] >= threshold / 2) || (v1[i] < threshold / 2))
      {
        // not the first element of a region above half the average
      }
      else
      {
        start = i;
      }

      if (v1[i] < threshold / 2 || v1[i + 1] >= threshold / 2)
      {
        // go on only where a region above half the average ends
        if (!(i != v1.length - 2 || v1[i + 1] < threshold / 2))
        {
          // last pair and still above half the average
        }
        else
        {
          continue;
        }
      }

      // so, from here we have a region above threshold
      // find maximal index and remember.
      maxval = v1[start];
      maxindex = start;

      for (j = start; j <= i; j += 1)
      {
        if (v1[j] > maxval)
        {
          maxval = v1[j];
          maxindex = j;
        }

        if (loopGuard != 0)
        {
          break;
        }
      }

      // Only each region's peak height feeds decoding, and at most 43 regions are kept.
      indexA[countA] = maxindex;
      valueA[countA] = maxval;
      countA += 1;

      if (countA >= indexA.length)
      {
        break;
      }

      if (loopGuard != 0)
      {
        break;
      }

    }

    if (decode(countA * 2 - 1) == -1)
    {
      return;
    }

    maxPeak = v2[0];
    totalPeak = v2[0];

    for (int point = 1; point < v1.length; point += 1)
    {
      if (v2[point] > maxPeak)
        maxPeak = v2[point];

      totalPeak += v2[point];

      if (loopGuard != 0)
      {
        break;
      }

    }

    totalPeak /= v1.length;
    threshold = totalPeak;

    // an average below 1/20 of the maximal peak means
    // bad quality (blur or noise).
    if (threshold * 20 < maxPeak)
    {
      return;
    }

    start = -1;
    for (i = 0; i < v1.length - 1; i += 1)
    {
      if ((i != 0) && (v2[i - 1] >= threshold / 2) || (v2[i] < threshold / 2))
      {
        // not the first element of a region above half the average
      }
      else
      {
        start = i;
      }

      if (v2[i] < threshold / 2 || v2[i + 1] >= threshold / 2)
      {
        // go on only where a region above half the average ends
        if (!(i != v1.length - 2 || v2[i + 1] < threshold / 2))
        {
          // last pair and still above half the average
        }
        else
        {
          continue;
        }
      }

      // so, from here we have a region above threshold
      // find maximal index and remember.
      maxval = v2[start];
      maxindex = start;

      for (j = start; j <= i; j += 1)
      {
        if (v2[j] > maxval)
        {
          maxval = v2[j];
          maxindex = j;
        }

        if (loopGuard != 0)
        {
          break;
        }
      }

      indexB[countB] = maxindex;
      valueB[countB] = maxval;
      countB += 1;

      if (countB >= indexB.length)
      {
        break;
      }

      if (loopGuard != 0)
      {
        break;
      }

    }

    // valueB is read at the same group indexes as valueA, so both profiles must hold as many peaks.
    if (countB != countA || decode(countB * 2 - 1) == -1)
    {
      return;
    }

    String r = decodeDigits(valueA, valueB, countA);

    if (r == null)
    {
      return;
    }

    getPairs().add(new Detection(r, lineA, lineB, getThreshold()));
  }

  /**
   * Reads peaks in groups of four from index 1. Each group yields one character from both
   * profiles, and the last group is a checksum. With c = 34 the groups start at 1, 5, ..., 29,
   * giving seven characters plus the check.
   */
  private String decodeDigits(int[] a,
                              int[] b,
                              int c)
  {
    int loopGuard = Rect.loopGuard;
    int k, m, i, j, m1, m2, n1, n2, size1, size2, n, t;
    String code = "";

    size1 = 0;
    size2 = 0;

    for (k = 1; k < c - 4; k += 4)
    {

      t = 0;
      j = 0;

      for (i = 0; i < 4; i += 1)
      {
        if (a[k + i] > t)
        {
          t = a[k + i];
          j = i;
        }

        if (loopGuard != 0)
        {
          break;
        }
      }

      t = 0;
      m = 0;

      for (i = 0; i < 4; i += 1)
      {
        if (i != j && a[k + i] > t)
        {
          t = a[k + i];
          m = i;
        }

        if (loopGuard != 0)
        {
          break;
        }
      }

      for (i = 0; i < 4; i += 1)
      {
        if (!(i != j && i != m && a[k + m] < a[k + i] * 3 / 2))
        {
          // All other peaks must be at most 2/3rd
          // of the second highest peak
        }
        else
        {
          return null;
        }

        if (loopGuard != 0)
        {
          break;
        }
      }

      // j, m have the indexes of the two highest a peaks
      m1 = 3 - j;
      m2 = 3 - m;

      // an index of 0 stands for a width of four
      if (m1 == 3)
        m1 = 4;

      if (m2 == 3)
        m2 = 4;

      // Two distinct widths from 4, 2, 1 and 0 are summed, so n1 ranges over 1..6.
      n1 = m1 + m2;
      size1 += n1;

      t = 0;
      j = 0;
      for (i = 0; i < 4; i += 1)
      {
        if (b[k + i] > t)
        {
          t = b[k + i];
          j = i;
        }

        if (loopGuard != 0)
        {
          break;
        }

      }

      t = 0;
      m = 0;
      for (i = 0; i < 4; i += 1)
      {
        if (i != j && b[k + i] > t)
        {
          t = b[k + i];
          m = i;
        }

        if (loopGuard != 0)
        {
          break;
        }

      }

      for (i = 0; i < 4; i += 1)
      {
        if (!(i != j && i != m && b[k + m] < b[k + i] * 3 / 2))
        {
          // All other peaks must be at most 2/3rd
          // of the second highest peak
        }
        else
        {
          return null;
        }

        if (loopGuard != 0)
        {
          break;
        }
      }

      // j, m have the indexes of the two highest b peaks
      m1 = 3 - j;
      m2 = 3 - m;

      // an index of 0 stands for a width of four
      if (m1 == 3)
        m1 = 4;

      if (m2 == 3)
        m2 = 4;

      n2 = m1 + m2;
      size2 += n2;

      // n covers 0..35 and is read as '0'-'9', then 'A'-'Z'. n1 = 3 and n2 = 1 give n = 12, which
      // is 'C'.
      n = (n1 - 1) * 6 + (n2 - 1);

      if (n < 10)
        m = n + 48;
      else
        m = n + 65 - 10;

      if (k < c - 5)
      {
        code += String.valueOf((char) m);
      }
      else
      {
        // the last group is a checksum over the preceding ones
        m1 = size1 - n1;
        m2 = size2 - n2;
        // Takes the earlier widths' sum mod 6, with 6 in place of 0. A sum of 14 requires a check
        // width of 2.
        size1 = m1 % 6;

        if (size1 == 0)
          size1 = 6;

        size2 = m2 % 6;

        if (size2 == 0)
          size2 = 6;

        if (size1 != n1 || size2 != n2)
        {
          return null;
        }
      }

      if (loopGuard != 0)
      {
        break;
      }
    }

    return code;
  }

  /**
   * Grows both boxes to five times their size along one axis. For 90 and 270, height 10 becomes 50
   * and y moves back by 20. Along x, only 360 and 180 also shift x.
   */
  private void expandRegion(Rect cornerA,
                            Rect cornerB,
                            int a)
  {
    if ((a == 90) || (a == 270))
    {
      // expand the region along the y axis
      int an = 2 * cornerA.height;
      int bn = 2 * cornerB.height;
      if (a == 90)
      {
        cornerA.top -= an;
        cornerB.top -= bn;
      }

      cornerA.height += an;
      cornerB.height += bn;

      if (a == 270)
      {
        cornerA.top -= an;
        cornerB.top -= bn;
      }

      cornerA.height += an;
      cornerB.height += bn;

      // With loopGuard zero, only the y axis is expanded.
      if (Rect.loopGuard == 0)
      {
        return;
      }

    }

    // expand the region along the x axis
    int cn = 2 * cornerA.width;
    int dn = 2 * cornerB.width;
    if (a == 360)
    {
      cornerA.left -= cn;
      cornerB.left -= dn;
    }

    cornerA.width += cn;
    cornerB.width += dn;

    if (a == 180)
    {
      cornerA.left -= cn;
      cornerB.left -= dn;
    }

    cornerA.width += cn;
    cornerB.width += dn;
  }

  /**
   * Returns 1 when the eight runs from j match, else 0. With a total of 64, each run must be under
   * 16 and each neighbouring pair must be 15..21.
   */
  private int isGuardPattern(int[] k,
                             int j)
  {
    int loopGuard = Rect.loopGuard;
    int i, n;
    int p = 0;
    int q = 1;
    int s = 0;

    for (i = 0; i < 8; i += 1)
    {
      s += k[j + i];

      if (loopGuard != 0)
      {
        break;
      }
    }

    for (i = 0; i < 8; i += 1)
    {
      if (k[j + i] < s / 4)
      {
        // every element must be below a quarter of the total
      }
      else
      {
        return 0;
      }

      if (loopGuard != 0)
      {
        break;
      }
    }

    p = 7 * s / 32;
    q = 11 * s / 32;

    // each pair of neighbours must lie strictly between
    // 7/32 and 11/32 of the total
    for (i = 0; i < 7; i += 1)
    {
      n = k[j + i] + k[j + i + 1];

      if (n < q)
      {
        // below the upper limit
      }
      else
      {
        return 0;
      }

      if (n <= p)
      {
        return 0;
      }

      if (loopGuard != 0)
      {
        break;
      }
    }

    return 1;
  }

  /**
   * Returns the text unchanged.
   */
  @Override
  public String lookup(String c)
  {
    return c;
  }
}
