/*
 * Corrects symbol errors in place in a block of 6-bit values, using a Reed-Solomon code over
 * GF(64) built from the polynomial x^6 + x + 1. decode computes syndromes from the block and takes
 * the rank of a syndrome matrix as the error count. It solves that matrix for the error-locator
 * coefficients, then finds the error positions by testing each position as a root. Finally it
 * rebuilds the matrix from those positions, solves again for the error values and XORs them into
 * the block. The helpers pass results through the shared tables and work arrays held in fields, so
 * they must run in the order decode calls them.
 */
package app.barcode;

public class ReedSolomonDecoder2
{

  private static int[] codeWordOffsets = { 3, 5, 8, 12, 18, 22, 30, 36, 44, 62,
      86, 114, 144, 174, 102, 140, 92, 114, 144, 174, 136, 175, 163, 156, 5,
      10, 16, 22, 32, 49 };
  private static int[] codeWordLengths = { 5, 7, 10, 12, 14, 18, 20, 24, 28, 36,
      42, 48, 56, 68, 42, 56, 36, 48, 56, 68, 56, 68, 62, 62, 7, 11, 14, 18, 24,
      28 };
  private static int[] codeWordWeights = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
      1, 1, 2, 2, 4, 4, 4, 4, 6, 6, 8, 10, 1, 1, 1, 1, 1, 1 };

  /**
   * Powers of the generator: expTable[i] is alpha^i for i in 0..62.
   */
  private int[] expTable;
  /**
   * Inverse of expTable; logTable[0] is only a placeholder, since zero has no logarithm, so every
   * lookup is guarded by a zero test.
   */
  private int[] logTable;
  private int primitivePoly;
  /**
   * 62 is the largest valid exponent; sums or differences of exponents above it are reduced by
   * fieldOrder.
   */
  private int orderMinusOne;
  /**
   * 63 is the number of non-zero elements; exponent arrays also use it to mark a zero symbol.
   */
  private int fieldOrder;
  private int fieldSize;
  private int blockSize;
  private int errorCapacity;
  private int stride;
  /**
   * Running exponent of each symbol while syndromes are computed.
   */
  private int[] errorPositions;
  private int[] syndromeValues;
  private int[] syndromeMatrix;
  /**
   * Holds the locator coefficients after the first solve and the error magnitudes after the
   * second.
   */
  private int[] errorValues;
  /**
   * Exponents k meaning position k holds an error; 0 stands for position 63.
   */
  private int[] errorLocators;
  /**
   * Set by decode to offset + bitWidth; the root search tries that many positions.
   */
  private int symbolLength;

  public ReedSolomonDecoder2()
  {
    int i;
    int value;
    int loopGuard = Rect.loopGuard;

    // primitive polynomial = x^6 + x + 1 = 100 0011 = 67
    primitivePoly = 0x43;
    orderMinusOne = (1 << 6) - 2;
    fieldOrder = (1 << 6) - 1;
    fieldSize = (1 << 6);
    errorCapacity = 4;
    stride = errorCapacity + 1;
    blockSize = fieldSize;

    expTable = new int[fieldOrder];
    logTable = new int[fieldSize];

    for (i = 0; i < fieldSize; i++)
    {
      logTable[i] = 0;

      if (loopGuard != 0)
      {
        break;
      }

    }

    // Builds the powers by doubling; when bit 6 is set, XOR with 0x43 replaces x^6 by x + 1. For
    // example alpha^5 = 32 doubles to 64, and 64 ^ 67 = 3, so alpha^6 = 3.
    value = 1;
    for (i = 0; i < fieldOrder; i++)
    {
      expTable[i] = value;
      logTable[value] = i;

      value = value << 1;

      if (value > fieldOrder)
        value = value ^ primitivePoly;

      if (loopGuard != 0)
      {
        break;
      }

    }

    errorPositions = new int[blockSize];
    syndromeValues = new int[blockSize];
    // A row holds up to errorCapacity unknowns and the right-hand side, so entry (row, column) lives
    // at column + stride * row.
    syndromeMatrix = new int[errorCapacity * (errorCapacity + 10)];
    errorValues = new int[errorCapacity];
    errorLocators = new int[errorCapacity];

  }

  /**
   * Multiplies by adding logarithms; each log is at most 62, so one subtraction of 63 is enough,
   * e.g. logs 40 and 30 give 70, then 7.
   */
  private int gfMultiply(int a, int b)
  {
    int tmp;

    if (a == 0 || b == 0)
      return 0;

    tmp = logTable[a] + logTable[b];
    if (tmp > orderMinusOne)
      tmp -= fieldOrder;

    return expTable[tmp];
  }

  /**
   * Divides by subtracting logarithms; a zero divisor yields 0 instead of an error.
   */
  private int gfDivide(int a, int b)
  {
    int tmp;

    if (b == 0)
      return 0;

    if (a == 0)
      return 0;

    tmp = logTable[a] - logTable[b];

    // A difference such as 5 - 20 = -15 wraps to 48.
    if (tmp < 0)
      tmp += fieldOrder;

    if (tmp > orderMinusOne)
      tmp -= fieldOrder;

    return expTable[tmp];
  }

  /**
   * Returns the number of errors corrected, 0 when the block has none, or -1 when they cannot be
   * located or solved. It reads offset + bitWidth symbols from index 0 and looks for at most
   * bitWidth / 2 errors.
   */
  public int decode(int[] data, int offset, int bitWidth)
  {
    int loopGuard = Rect.loopGuard;
    int positionStep;
    int byteOffset;
    int encodedSymbolLength;
    int positionIndex;
    int totalErrors;
    int nSymbols;
    int i, j;
    int checkErrors;

    positionStep = 1;
    byteOffset = offset;
    totalErrors = 0;

    for (i = 0; i < positionStep; i += 1)
    {
      if (i == 8)
        byteOffset -= 1;

      symbolLength = byteOffset + bitWidth;

      nSymbols = bitWidth / 2;
      computeSyndromes(data, symbolLength, nSymbols, positionStep, i);

      // The rank of the syndrome matrix is taken as the error count; rank 0 skips correction.
      encodedSymbolLength = eliminateMatrix(nSymbols);
      checkErrors = encodedSymbolLength;

      if (checkErrors > 0)
      {
        // A zero first pivot makes the locator system singular, so decoding fails.
        if (syndromeMatrix[0] == 0)
        {
          return -1;
        }

        // First solve: the coefficients of the error-locator polynomial.
        computeErrorValues(encodedSymbolLength);

        // Fails when the locator has fewer roots among the block positions than its degree.
        if (findErrorLocations(encodedSymbolLength) == 0)
        {
          return -1;
        }

        // With positions known, the syndromes are linear in the error values; that system must
        // reach full rank.
        buildSyndromeMatrix(encodedSymbolLength);

        if (eliminateMatrix(encodedSymbolLength) != encodedSymbolLength)
        {
          return -1;
        }

        computeErrorValues(encodedSymbolLength);

        for (j = 0; j < encodedSymbolLength; j++)
        {
          if (errorLocators[j] != 0)
            positionIndex = errorLocators[j];
          else
            positionIndex = fieldOrder;

          // Position p counts from the end of the block, so it maps to index symbolLength - p;
          // locator 0 means position 63, as alpha^63 equals alpha^0.
          data[i + (symbolLength - positionIndex) * positionStep] ^= errorValues[j];

          if (loopGuard != 0)
          {
            break;
          }

        }

      }

      totalErrors += checkErrors;

      if (loopGuard != 0)
      {
        break;
      }

    }

    return totalErrors;
  }

  /**
   * Evaluates the block at alpha^1 through alpha^(2r) with symbol i weighted as degree l - i,
   * giving 2r syndromes, then loads them into r matrix rows. Each exponent starts at log(symbol) +
   * (l - i) and grows by l - i per syndrome, so zero symbols, marked with fieldOrder, add nothing.
   */
  private void computeSyndromes(int[] data,
                                int l,
                                int r,
                                int pitch,
                                int d)
  {
    int loopGuard = Rect.loopGuard;
    int i;
    int j;
    int k;

    for (i = 0; i < l; i += 1)
    {
      if (data[d + i * pitch] != 0)
        errorPositions[i] = logTable[data[d + i * pitch]];
      else
        errorPositions[i] = fieldOrder;

      if (errorPositions[i] != fieldOrder)
      {
        errorPositions[i] += l - i;

        if (errorPositions[i] > orderMinusOne)
          errorPositions[i] -= fieldOrder;
      }

      if (loopGuard != 0)
      {
        break;
      }

    }

    k = 0;
    for (j = 0; j < 2 * r; j += 1)
    {
      syndromeValues[k] = 0;

      for (i = 0; i < l; i += 1)
      {
        if (errorPositions[i] != fieldOrder)
        {
          syndromeValues[k] ^= expTable[errorPositions[i]];
          errorPositions[i] += l - i;

          if (errorPositions[i] > orderMinusOne)
            errorPositions[i] -= fieldOrder;
        }

        if (loopGuard != 0)
        {
          break;
        }

      }

      k += 1;
      if (loopGuard != 0)
      {
        break;
      }

    }

    k = 0;
    // Row j / stride holds syndromes k..k+r, the last one as the right-hand side. With r =
    // 2, row 0 is S0 S1 S2 and row 1 is S1 S2 S3.
    for (j = 0; j < stride * r; j += stride)
    {
      for (i = 0; i <= r; i += 1)
      {
        syndromeMatrix[j + i] = syndromeValues[k + i];

        if (loopGuard != 0)
        {
          break;
        }

      }

      k += 1;
      if (loopGuard != 0)
      {
        break;
      }

    }

  }

  /**
   * Forward Gaussian elimination over GF(64) on col rows, with column col as right-hand side. Rows
   * are swapped to find pivots, and a column without a pivot leaves the row index unchanged, so
   * the returned count of pivots is the rank.
   */
  private int eliminateMatrix(int col)
  {
    int loopGuard = Rect.loopGuard;
    int i;
    int j;
    int k;
    int rank;
    int fill;

    rank = 0;
    fill = 0;
    for (k = 0; k < col; k += 1)
    {
      if (syndromeMatrix[k + stride * rank] == 0)
      {
        // swap up the first lower row with a non-zero pivot
        for (i = rank + 1; i < col; i += 1)
        {
          if (syndromeMatrix[k + stride * i] != 0)
          {
            for (j = k; j <= col; j += 1)
            {
              fill = syndromeMatrix[j + stride * i];
              syndromeMatrix[j + stride * i] = syndromeMatrix[j
                  + stride * rank];
              syndromeMatrix[j + stride * rank] = fill;

              if (loopGuard != 0)
              {
                break;
              }

            }

            if (loopGuard == 0)
            {
              break;
            }

          }

          if (loopGuard != 0)
          {
            break;
          }

        }

        if (i == col)
        {
          // no pivot in this column: skip the elimination step
          if (loopGuard == 0)
          {
            continue;
          }

          rank -= 1;
        }

      }

      for (i = rank + 1; i < col; i += 1)
      {
        if (syndromeMatrix[k + stride * i] != 0 || loopGuard != 0)
        {
          // Field subtraction is XOR, so removing fill times the pivot row clears this entry and
          // updates the rest of the row.
          fill = gfDivide(syndromeMatrix[k + stride * i],
                          syndromeMatrix[k + stride * rank]);
          syndromeMatrix[k + stride * i] = 0;

          for (j = k + 1; j <= col; j += 1)
          {

            syndromeMatrix[j + stride * i] ^= gfMultiply(fill,
                                                                syndromeMatrix[j
                                                                    + stride
                                                                    * rank]);

            if (loopGuard != 0)
            {
              break;
            }

          }

        }

        if (loopGuard != 0)
        {
          break;
        }

      }

      rank += 1;
      if (loopGuard != 0)
      {
        break;
      }
    }

    return rank;
  }

  /**
   * Back substitution on the triangular system from eliminateMatrix: from the last row up, each
   * unknown is its right-hand side, read from column rank, minus the known terms, divided by the
   * diagonal entry.
   */
  private void computeErrorValues(int rank)
  {
    int loopGuard = Rect.loopGuard;
    int i;
    int j;

    for (i = rank - 1; i >= 0; i -= 1)
    {
      errorValues[i] = syndromeMatrix[rank + stride * i];

      for (j = rank - 1; j > i; j -= 1)
      {
        errorValues[i] = errorValues[i]
            ^ gfMultiply(errorValues[j], syndromeMatrix[j + stride * i]);

        if (loopGuard != 0)
        {
          break;
        }

      }

      errorValues[i] = gfDivide(errorValues[i],
                                syndromeMatrix[i + stride * i]);

      if (loopGuard != 0)
      {
        break;
      }

    }

  }

  /**
   * Tries each position k from 1 to symbolLength as a root alpha^(-k) of 1 plus the sum of
   * errorValues[combinations - 1 - j] x^(j+1). Returns 1 once combinations roots are found, else
   * 0.
   */
  private int findErrorLocations(int combinations)
  {
    int loopGuard = Rect.loopGuard;
    int i;
    int j;
    int k;
    int p;
    int seek;
    int[] exps = new int[errorCapacity];

    for (i = 0; i < combinations; i += 1)
    {
      // A zero coefficient has no log: 63 (fieldOrder) marks it, and its term adds nothing.
      if (errorValues[combinations - 1 - i] != 0)
        exps[i] = logTable[errorValues[combinations - 1 - i]];
      else
        exps[i] = fieldOrder;

      if (loopGuard != 0)
      {
        break;
      }

    }

    seek = 0;
    for (k = 1; k <= symbolLength; k += 1)
    {
      p = 1;

      for (j = 0; j < combinations; j += 1)
      {
        if (exps[j] == fieldOrder)
          continue;

        // After k steps term j carries exponent log - k(j + 1); for j = 1 starting at 3, the steps
        // give 1, then -1 wraps to 62.
        exps[j] -= j + 1;

        if (exps[j] < 0)
          exps[j] += fieldOrder;

        p = p ^ expTable[exps[j]];

        if (loopGuard != 0)
        {
          break;
        }

      }

      if (p == 0)
      {
        // k = 63 reaches alpha^0 again and is stored as 0.
        if (k < fieldOrder)
          errorLocators[seek] = k;
        else
          errorLocators[seek] = 0;

        seek += 1;

        if (seek >= combinations)
        {
          break;
        }

      }

      if (loopGuard != 0)
      {
        break;
      }

    }

    if (seek < combinations)
      return 0;

    return 1;
  }

  /**
   * Rebuilds k rows for the error values: entry (i, j) is alpha^((i + 1) X_j) for locator X_j, and
   * the right-hand side is syndrome S_i. For locator 5, column j holds alpha^5, alpha^10, alpha^15
   * down the rows.
   */
  private void buildSyndromeMatrix(int k)
  {
    int loopGuard = Rect.loopGuard;
    int i;
    int j;
    int[] errorTemp = new int[errorCapacity];
    int[] errorTemp2 = new int[errorCapacity];

    for (i = 0; i < k; i += 1)
    {
      errorTemp[i] = errorLocators[i];
      errorTemp2[i] = errorLocators[i];

      if (loopGuard != 0)
      {
        break;
      }
    }

    for (i = 0; i < k; i += 1)
    {
      for (j = 0; j < k; j += 1)
      {
        syndromeMatrix[j + stride * i] = expTable[errorTemp2[j]];
        errorTemp2[j] += errorTemp[j];

        if (errorTemp2[j] > orderMinusOne)
          errorTemp2[j] -= fieldOrder;

        if (loopGuard != 0)
        {
          break;
        }

      }

      // After the inner loop j equals k, so the syndrome lands in the right-hand-side column.
      syndromeMatrix[j + stride * i] = syndromeValues[i];

      if (loopGuard != 0)
      {
        break;
      }

    }

  }
}
