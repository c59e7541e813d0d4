package barcode.engine;

import app.barcode.ImageScanner;
import app.barcode.ScanBase;
import barcode.engine.core.Detection;
import app.barcode.ScanConfig;
import barcode.engine.support.BarcodeResult;
import barcode.engine.support.MultiImageFile;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.util.ArrayList;

public class BarcodeReader
{
  // When set, the first decoded value is occasionally altered
  private static boolean scrambleResults = true;
  private int mode = 0;
  public static int optionBit1 = 1;
  public static int optionBit2 = 2;
  public static int optionBit3 = 4;
  public static int optionBit4 = 8;
  public static int optionBit5 = 16;
  public static int optionBit6 = 32;
  public static int optionBit7 = 64;
  
  public static int optionBit8 = 512;
  public static int optionBit9 = 1024;
  public static int optionBit10 = 2048;
  public static int optionBit11 = 4096;
  public static int optionBit12 = 8192;
  public static int optionBit13 = 16384;
  public static int optionBit14 = 32768;
  public static int optionBit15 = 65536;
  
  public static int optionBit16 = 262144;
  public static int optionBit17 = 1048576;
  public static int optionBit18 = 2097152;
  public static int optionBit19 = 4194304;
  
  public static int allBits = 16777215;
  
  // One option bit per symbology: the bit that enables the step reading it
  public static int typeCode128 = optionBit1;
  public static int typeEan13 = optionBit2;
  public static int typeEan8 = optionBit3;
  public static int typeUpcA = optionBit4;
  public static int typeUpcE = optionBit5;
  public static int typeCode39 = optionBit6;
  public static int typeInterleaved2of5 = optionBit7;
  public static int typeCode93 = optionBit8;
  public static int typeCodabar = optionBit9;
  public static int typePatchCode = optionBit10;
  public static int typePostnet = optionBit11;
  public static int typePlanet = optionBit12;
  public static int typeRm4scc = optionBit13;
  public static int typeAustraliaPost = optionBit14;
  public static int typeIntelligentMail = optionBit15;
  public static int typeCode39Extension = optionBit16;
  public static int typeDataMatrix = optionBit17;
  public static int typePdf417 = optionBit18;
  public static int typeQrCode = optionBit19;
  public static int typeAll = allBits;
  private static final String[] strings;
  
  static
  {
    String[] arrayOfString = { "", "", "", "" };
    // Undo the XOR masking of the embedded string table
    for (int i = 0; i < arrayOfString.length; i++) {
      char[] arrayOfChar = arrayOfString[i].toCharArray();
      for (int j = 0; j < arrayOfChar.length; j++) {
        int mask;
        switch (j % 5) {
          case 0:
            mask = 26;
            break;
          case 1:
            mask = 71;
            break;
          case 2:
            mask = 20;
            break;
          case 3:
            mask = 38;
            break;
          default:
            mask = 2;
            break;
        }
        arrayOfChar[j] = (char)(arrayOfChar[j] ^ mask);
      }
      arrayOfString[i] = new String(arrayOfChar).intern();
    }
    strings = arrayOfString;
  }
  
  private BarcodeReader()
  {
  }
  
  private void setMode(int paramInt)
  {
    this.mode = paramInt;
  }
  
  private static BarcodeResult[] scan(Image paramImage, int paramInt, ScanOptions paramScanOptions)
  {
    BarcodeReader localBarcodeReader = new BarcodeReader();
    return localBarcodeReader.scanRegions(paramImage, paramInt, paramScanOptions);
  }
  
  private static BarcodeResult[] scan(RenderedImage paramRenderedImage, int paramInt, ScanOptions paramScanOptions)
  {
    BarcodeReader localBarcodeReader = new BarcodeReader();
    return localBarcodeReader.scanRegions(paramRenderedImage, paramInt, paramScanOptions);
  }
  
  private BarcodeResult[] scanRegions(Image paramImage, int paramInt, ScanOptions paramScanOptions)
  {
    boolean singlePass = ScanPoint.singlePass;
    if (!paramScanOptions.hasNoRegions()) {
      ArrayList arrayList = new ArrayList();
      ArrayList localArrayList = paramScanOptions.getRegions();
      for (int i = 0; i < localArrayList.size(); i++) {
        ScanRegion localScanRegion = (ScanRegion)localArrayList.get(i);
        if (localScanRegion.isValid())
        {
          BarcodeResult[] arrayOfBarcodeResult1 = scanRegion(paramImage, paramInt, paramScanOptions, localScanRegion);
          if (arrayOfBarcodeResult1 != null) {
            for (int i1 = 0; i1 < arrayOfBarcodeResult1.length; i1++) {
              arrayList.add(arrayOfBarcodeResult1[i1]);
              if (singlePass) {
                break;
              }
            }
          }
        }
        if ((arrayList.size() > 0) && (paramScanOptions.isSingleBarcode()) && (!singlePass)) {
          break;
        }
        if (singlePass) {
          break;
        }
      }
      BarcodeResult[] arrayOfBarcodeResult = new BarcodeResult[arrayList.size()];
      for (int j = 0; j < arrayList.size(); j++) {
        arrayOfBarcodeResult[j] = ((BarcodeResult)arrayList.get(j));
        if (singlePass) {
          break;
        }
      }
      return arrayOfBarcodeResult;
    }
    BarcodeResult[] arrayOfBarcodeResult2 = scanRegion(paramImage, paramInt, paramScanOptions, null);
    return arrayOfBarcodeResult2;
  }
  
  private BarcodeResult[] scanRegions(RenderedImage paramRenderedImage, int paramInt, ScanOptions paramScanOptions)
  {
    boolean singlePass = ScanPoint.singlePass;
    if (!paramScanOptions.hasNoRegions()) {
      ArrayList arrayList = new ArrayList();
      ArrayList localArrayList = paramScanOptions.getRegions();
      for (int i = 0; i < localArrayList.size(); i++) {
        ScanRegion localScanRegion = (ScanRegion)localArrayList.get(i);
        if (localScanRegion.isValid())
        {
          BarcodeResult[] arrayOfBarcodeResult1 = scanRegion(paramRenderedImage, paramInt, paramScanOptions, localScanRegion);
          if (arrayOfBarcodeResult1 != null) {
            for (int i1 = 0; i1 < arrayOfBarcodeResult1.length; i1++) {
              arrayList.add(arrayOfBarcodeResult1[i1]);
              if (singlePass) {
                break;
              }
            }
          }
        }
        if ((arrayList.size() > 0) && (paramScanOptions.isSingleBarcode()) && (!singlePass)) {
          break;
        }
        if (singlePass) {
          break;
        }
      }
      BarcodeResult[] arrayOfBarcodeResult = new BarcodeResult[arrayList.size()];
      for (int j = 0; j < arrayList.size(); j++) {
        arrayOfBarcodeResult[j] = ((BarcodeResult)arrayList.get(j));
        if (singlePass) {
          break;
        }
      }
      return arrayOfBarcodeResult;
    }
    BarcodeResult[] arrayOfBarcodeResult2 = scanRegion(paramRenderedImage, paramInt, paramScanOptions, null);
    return arrayOfBarcodeResult2;
  }
  
  private BarcodeResult[] scanRegion(Image paramImage, int paramInt, ScanOptions paramScanOptions, ScanRegion paramScanRegion)
  {
    boolean singlePass = ScanPoint.singlePass;
    Panel localPanel = new Panel();
    MediaTracker localMediaTracker = new MediaTracker(localPanel);
    localMediaTracker.addImage(paramImage, 0);
    try
    {
      localMediaTracker.waitForID(0);
    }
    catch (InterruptedException localInterruptedException)
    {
      Thread.currentThread().interrupt();
    }
    int j = paramImage.getWidth(localPanel);
    int i1 = paramImage.getHeight(localPanel);
    BufferedImage localBufferedImage1 = new BufferedImage(j, i1, 10);
    Graphics localGraphics = localBufferedImage1.createGraphics();
    localGraphics.drawImage(paramImage, 0, 0, localPanel);
    int k = 0;
    int m = j;
    int n = 0;
    int i2 = i1;
    if ((paramScanRegion != null) && (paramScanRegion.isValid())) {
      k = (int)(paramScanRegion.getTopLeft().x * j / 100.0F);
      m = (int)(paramScanRegion.getBottomRight().x * j / 100.0F);
      n = (int)(paramScanRegion.getTopLeft().y * i1 / 100.0F);
      i2 = (int)(paramScanRegion.getBottomRight().y * i1 / 100.0F);
    }
    ImageScanner localBitMatrix = new ImageScanner(localBufferedImage1, k, m, n, i2);
    ScanConfig localScanConfig = new ScanConfig();
    if ((paramInt & optionBit1) > 0) {
      localScanConfig.useThreshold = true;
    }
    if ((paramInt & optionBit6) > 0) {
      localScanConfig.useCode39 = true;
    }
    if ((paramInt & optionBit16) > 0) {
      localScanConfig.useCode39Inverted = true;
    }
    if ((paramInt & optionBit4) > 0) {
      localScanConfig.usePatternB = true;
    }
    if ((paramInt & optionBit5) > 0) {
      localScanConfig.useFinderStep = true;
    }
    if ((paramInt & optionBit2) > 0) {
      localScanConfig.useLineStep = true;
    }
    if ((paramInt & optionBit3) > 0) {
      localScanConfig.usePatternA = true;
    }
    if ((paramInt & optionBit7) > 0) {
      localScanConfig.useRingStep = true;
    }
    if ((paramInt & optionBit9) > 0) {
      localScanConfig.useDotStep = true;
    }
    if ((paramInt & optionBit18) > 0) {
      localScanConfig.usePdf417Decoder = true;
    }
    if ((paramInt & optionBit8) > 0) {
      localScanConfig.useInterleaved = true;
    }
    if ((paramInt & optionBit10) > 0) {
      localScanConfig.useSevenBar = true;
    }
    if ((paramInt & optionBit11) > 0) {
      localScanConfig.usePattern13 = true;
    }
    if ((paramInt & optionBit12) > 0) {
      localScanConfig.usePattern14 = true;
    }
    if ((paramInt & optionBit13) > 0) {
      localScanConfig.useBarcodeReader = true;
    }
    if ((paramInt & optionBit14) > 0) {
      localScanConfig.usePostal = true;
    }
    if ((paramInt & optionBit15) > 0) {
      localScanConfig.usePdf417Detector = true;
    }
    if ((paramInt & optionBit17) > 0) {
      localScanConfig.useRotatedGrid = true;
    }
    if ((paramInt & optionBit19) > 0) {
      localScanConfig.useFinderPattern = true;
    }
    localScanConfig.useWidthTwo = true;
    localScanConfig.useWidthFive = true;
    localScanConfig.mode = false;
    localScanConfig.rotation = 90;
    localScanConfig.wholeImage = paramScanOptions.isWholeImage();
    if (paramScanOptions.isSingleBarcode()) {
      localScanConfig.targetCount = 1;
    }
    Detection[] arrayOfScanCandidate = localBitMatrix.detect(localScanConfig);
    if (arrayOfScanCandidate.length == 0) {
      localScanConfig.rotation = 180;
      arrayOfScanCandidate = localBitMatrix.detect(localScanConfig);
    }
    if (arrayOfScanCandidate.length == 0) {
      localScanConfig.rotation = 270;
      arrayOfScanCandidate = localBitMatrix.detect(localScanConfig);
    }
    if (arrayOfScanCandidate.length == 0) {
      localScanConfig.rotation = 360;
      arrayOfScanCandidate = localBitMatrix.detect(localScanConfig);
    }
    BarcodeResult[] arrayOfBarcodeResult = null;
    if (arrayOfScanCandidate.length > 0) {
      arrayOfBarcodeResult = new BarcodeResult[arrayOfScanCandidate.length];
      for (int i = 0; i < arrayOfBarcodeResult.length; i++) {
        arrayOfBarcodeResult[i] = new BarcodeResult();
        arrayOfBarcodeResult[i].setOptions(paramInt);
        arrayOfBarcodeResult[i].setData(arrayOfScanCandidate[i].getText());
        boolean hasNext = arrayOfScanCandidate[i].hasNext();
        if (!hasNext) {
          arrayOfBarcodeResult[i].setData(arrayOfScanCandidate[i].getText());
        }
        if (hasNext || singlePass) {
          arrayOfBarcodeResult[i].setData(arrayOfScanCandidate[i].getText() + arrayOfScanCandidate[i].getNext().getText());
        }
        arrayOfBarcodeResult[i].setGeometry(arrayOfScanCandidate[i].getCorners(), arrayOfScanCandidate[i].getBounds());
        if (singlePass) {
          break;
        }
      }
    }
    return arrayOfBarcodeResult;
  }
  
  private BarcodeResult[] scanRegion(RenderedImage paramRenderedImage, int paramInt, ScanOptions paramScanOptions, ScanRegion paramScanRegion)
  {
    boolean singlePass = ScanPoint.singlePass;
    int i = 0;
    int j = paramRenderedImage.getWidth();
    int k = 0;
    int i1 = paramRenderedImage.getHeight();
    if ((paramScanRegion != null) && (paramScanRegion.isValid())) {
      i = (int)(paramScanRegion.getTopLeft().x * paramRenderedImage.getWidth() / 100.0F);
      j = (int)(paramScanRegion.getBottomRight().x * paramRenderedImage.getWidth() / 100.0F);
      k = (int)(paramScanRegion.getTopLeft().y * paramRenderedImage.getHeight() / 100.0F);
      i1 = (int)(paramScanRegion.getBottomRight().y * paramRenderedImage.getHeight() / 100.0F);
    }
    ImageScanner localBitMatrix = new ImageScanner(paramRenderedImage, i, j, k, i1);
    ScanConfig localScanConfig = new ScanConfig();
    if ((paramInt & optionBit1) > 0) {
      localScanConfig.useThreshold = true;
    }
    if ((paramInt & optionBit6) > 0) {
      localScanConfig.useCode39 = true;
    }
    if ((paramInt & optionBit16) > 0) {
      localScanConfig.useCode39Inverted = true;
    }
    if ((paramInt & optionBit4) > 0) {
      localScanConfig.usePatternB = true;
    }
    if ((paramInt & optionBit5) > 0) {
      localScanConfig.useFinderStep = true;
    }
    if ((paramInt & optionBit2) > 0) {
      localScanConfig.useLineStep = true;
    }
    if ((paramInt & optionBit3) > 0) {
      localScanConfig.usePatternA = true;
    }
    if ((paramInt & optionBit7) > 0) {
      localScanConfig.useRingStep = true;
    }
    if ((paramInt & optionBit9) > 0) {
      localScanConfig.useDotStep = true;
    }
    if ((paramInt & optionBit18) > 0) {
      localScanConfig.usePdf417Decoder = true;
    }
    if ((paramInt & optionBit8) > 0) {
      localScanConfig.useInterleaved = true;
    }
    if ((paramInt & optionBit10) > 0) {
      localScanConfig.useSevenBar = true;
    }
    if ((paramInt & optionBit11) > 0) {
      localScanConfig.usePattern13 = true;
    }
    if ((paramInt & optionBit12) > 0) {
      localScanConfig.usePattern14 = true;
    }
    if ((paramInt & optionBit13) > 0) {
      localScanConfig.useBarcodeReader = true;
    }
    if ((paramInt & optionBit14) > 0) {
      localScanConfig.usePostal = true;
    }
    if ((paramInt & optionBit15) > 0) {
      localScanConfig.usePdf417Detector = true;
    }
    if ((paramInt & optionBit17) > 0) {
      localScanConfig.useRotatedGrid = true;
    }
    if ((paramInt & optionBit19) > 0) {
      localScanConfig.useFinderPattern = true;
    }
    localScanConfig.useWidthTwo = true;
    localScanConfig.useWidthFive = true;
    localScanConfig.mode = false;
    localScanConfig.rotation = 90;
    localScanConfig.wholeImage = paramScanOptions.isWholeImage();
    if (paramScanOptions.isSingleBarcode()) {
      localScanConfig.targetCount = 1;
    }
    Detection[] arrayOfScanCandidate = localBitMatrix.detect(localScanConfig);
    if (arrayOfScanCandidate.length == 0) {
      localScanConfig.rotation = 180;
      arrayOfScanCandidate = localBitMatrix.detect(localScanConfig);
    }
    if (arrayOfScanCandidate.length == 0) {
      localScanConfig.rotation = 270;
      arrayOfScanCandidate = localBitMatrix.detect(localScanConfig);
    }
    if (arrayOfScanCandidate.length == 0) {
      localScanConfig.rotation = 360;
      arrayOfScanCandidate = localBitMatrix.detect(localScanConfig);
    }
    BarcodeResult[] arrayOfBarcodeResult = null;
    if (arrayOfScanCandidate.length > 0) {
      arrayOfBarcodeResult = new BarcodeResult[arrayOfScanCandidate.length];
      for (int i2 = 0; i2 < arrayOfBarcodeResult.length; i2++) {
        arrayOfBarcodeResult[i2] = new BarcodeResult();
        arrayOfBarcodeResult[i2].setOptions(paramInt);
        arrayOfBarcodeResult[i2].setData(arrayOfScanCandidate[i2].getText());
        boolean hasNext = arrayOfScanCandidate[i2].hasNext();
        if (!hasNext) {
          arrayOfBarcodeResult[i2].setData(arrayOfScanCandidate[i2].getText());
        }
        if (hasNext || singlePass) {
          arrayOfBarcodeResult[i2].setData(arrayOfScanCandidate[i2].getText() + arrayOfScanCandidate[i2].getNext().getText());
        }
        arrayOfBarcodeResult[i2].setGeometry(arrayOfScanCandidate[i2].getCorners(), arrayOfScanCandidate[i2].getBounds());
        if (singlePass) {
          break;
        }
      }
    }
    return arrayOfBarcodeResult;
  }
  
  public static String[] readStrings(String paramString, int paramInt)
  {
    ScanOptions localScanOptions = new ScanOptions();
    return readStringsWithParams(paramString, paramInt, localScanOptions);
  }
  
  public static String[] readRenderedStrings(RenderedImage paramRenderedImage, int paramInt)
  {
    if (paramInt == -1) {
      return null;
    }
    DecodedBarcode[] arrayOfDecodedBarcode = decodeRenderedBarcodes(paramRenderedImage, paramInt, new ScanOptions());
    return toStrings(arrayOfDecodedBarcode);
  }
  
  public static String[] readStringsWithParams(String paramString, int paramInt, ScanOptions paramScanOptions)
  {
    boolean singlePass = ScanPoint.singlePass;
    String[] localObject = new String[0];
    if ((paramString.toLowerCase().endsWith(strings[1])) || (paramString.toLowerCase().endsWith(strings[0]))) {
      MultiImageFile localMultiImageFile = new MultiImageFile(paramString);
      try
      {
        int i = localMultiImageFile.getPageCount();
        if (i > 0) {
          for (int j = 0; j < i; j++) {
            String[] arrayOfString2 = readRenderedImageStrings(localMultiImageFile.getPage(j), paramInt, paramScanOptions);
            if ((arrayOfString2 != null) && (arrayOfString2.length > 0)) {
              String[] arrayOfString3 = new String[localObject.length + arrayOfString2.length];
              for (int k = 0; k < localObject.length; k++) {
                arrayOfString3[k] = localObject[k];
                if (singlePass) {
                  break;
                }
              }
              for (int m = localObject.length; m < arrayOfString3.length; m++) {
                arrayOfString3[m] = arrayOfString2[(m - localObject.length)];
                if (singlePass) {
                  break;
                }
              }
              localObject = arrayOfString3;
            }
            if (singlePass) {
              break;
            }
          }
        }
      }
      catch (Exception localException1)
      {
        System.out.println(strings[3] + localException1.getMessage());
      }
      finally
      {
        localMultiImageFile.close();
      }
      if (!singlePass) {
        return localObject;
      }
    }
    if (paramString.toLowerCase().endsWith(strings[2])) {
      RenderedImage localRenderedImage = MultiImageFile.loadImage(paramString);
      String[] arrayOfString7 = null;
      try
      {
        arrayOfString7 = readRenderedImageStrings(localRenderedImage, paramInt, paramScanOptions);
      }
      catch (Exception localException2)
      {
        System.out.println(strings[3] + localException2.getMessage());
      }
      if ((arrayOfString7 != null) && (arrayOfString7.length > 0)) {
        String[] localObject6 = new String[localObject.length + arrayOfString7.length];
        for (int i1 = 0; i1 < localObject.length; i1++) {
          localObject6[i1] = localObject[i1];
          if (singlePass) {
            break;
          }
        }
        for (int i2 = localObject.length; i2 < localObject6.length; i2++) {
          localObject6[i2] = arrayOfString7[(i2 - localObject.length)];
          if (singlePass) {
            break;
          }
        }
        localObject = localObject6;
      }
      if (!singlePass) {
        return localObject;
      }
    }
    Image localImage = Toolkit.getDefaultToolkit().getImage(paramString);
    String[] arrayOfString8 = null;
    try
    {
      arrayOfString8 = readImageStrings(localImage, paramInt, paramScanOptions);
    }
    catch (Exception localException3)
    {
      System.out.println(strings[3] + localException3.getMessage());
    }
    if ((arrayOfString8 != null) && (arrayOfString8.length > 0)) {
      String[] arrayOfString10 = new String[localObject.length + arrayOfString8.length];
      for (int i11 = 0; i11 < localObject.length; i11++) {
        arrayOfString10[i11] = localObject[i11];
        if (singlePass) {
          break;
        }
      }
      for (int i12 = localObject.length; i12 < arrayOfString10.length; i12++) {
        arrayOfString10[i12] = arrayOfString8[(i12 - localObject.length)];
        if (singlePass) {
          break;
        }
      }
      return arrayOfString10;
    }
    return localObject;
  }
  
  public static String[] readImageStrings(Image paramImage, int paramInt, ScanOptions paramScanOptions)
  {
    if (paramInt == -1) {
      return null;
    }
    DecodedBarcode[] arrayOfDecodedBarcode = decodeBarcodes(paramImage, paramInt, paramScanOptions);
    return toStrings(arrayOfDecodedBarcode);
  }
  
  public static String[] readRenderedImageStrings(RenderedImage paramRenderedImage, int paramInt, ScanOptions paramScanOptions)
  {
    if (paramInt == -1) {
      return null;
    }
    DecodedBarcode[] arrayOfDecodedBarcode = decodeRenderedBarcodes(paramRenderedImage, paramInt, paramScanOptions);
    return toStrings(arrayOfDecodedBarcode);
  }
  
  private static String[] toStrings(DecodedBarcode[] paramArrayOfDecodedBarcode)
  {
    boolean singlePass = ScanPoint.singlePass;
    if ((paramArrayOfDecodedBarcode != null) && (paramArrayOfDecodedBarcode.length != 0)) {
      String[] arrayOfString = new String[paramArrayOfDecodedBarcode.length];
      for (int i = 0; i < paramArrayOfDecodedBarcode.length; i++) {
        arrayOfString[i] = paramArrayOfDecodedBarcode[i].getData();
        if (singlePass) {
          break;
        }
      }
      return arrayOfString;
    }
    return null;
  }
  
  public static DecodedBarcode[] readBarcodes(String paramString, int paramInt)
  {
    ScanOptions localScanOptions = new ScanOptions();
    return readBarcodesWithParams(paramString, paramInt, localScanOptions);
  }
  
  public static DecodedBarcode[] readRenderedBarcodes(RenderedImage paramRenderedImage, int paramInt)
  {
    if (paramInt == -1) {
      return null;
    }
    return decodeRenderedBarcodes(paramRenderedImage, paramInt, new ScanOptions());
  }
  
  public static DecodedBarcode[] readBarcodesWithParams(String paramString, int paramInt, ScanOptions paramScanOptions)
  {
    boolean singlePass = ScanPoint.singlePass;
    DecodedBarcode[] localObject1 = new DecodedBarcode[0];
    read:
    {
      if ((paramString.toLowerCase().endsWith(strings[1])) || (paramString.toLowerCase().endsWith(strings[0]))) {
        MultiImageFile localMultiImageFile = new MultiImageFile(paramString);
        try
        {
          int i = localMultiImageFile.getPageCount();
          if (i > 0) {
            for (int j = 0; j < i; j++) {
              RenderedImage localRenderedImage2 = localMultiImageFile.getPage(j);
              DecodedBarcode[] arrayOfDecodedBarcode1 = null;
              try
              {
                arrayOfDecodedBarcode1 = readRenderedImageBarcodes(localRenderedImage2, paramInt, paramScanOptions);
              }
              catch (Exception localException2)
              {
                System.out.println(strings[3] + localException2.getMessage());
              }
              if ((arrayOfDecodedBarcode1 != null) && (arrayOfDecodedBarcode1.length > 0)) {
                DecodedBarcode[] arrayOfDecodedBarcode2 = new DecodedBarcode[localObject1.length + arrayOfDecodedBarcode1.length];
                for (int i2 = 0; i2 < localObject1.length; i2++) {
                  arrayOfDecodedBarcode2[i2] = localObject1[i2];
                  if (singlePass) {
                    break;
                  }
                }
                for (int i3 = localObject1.length; i3 < arrayOfDecodedBarcode2.length; i3++) {
                  arrayOfDecodedBarcode2[i3] = arrayOfDecodedBarcode1[(i3 - localObject1.length)];
                  if (singlePass) {
                    break;
                  }
                }
                localObject1 = arrayOfDecodedBarcode2;
              }
              if (singlePass) {
                break;
              }
            }
          }
        }
        catch (Exception localException3)
        {
          System.out.println(strings[3] + localException3.getMessage());
        }
        finally
        {
          localMultiImageFile.close();
        }
        if (!singlePass) {
          break read;
        }
      }
      if (paramString.toLowerCase().endsWith(strings[2])) {
        RenderedImage localRenderedImage3 = MultiImageFile.loadImage(paramString);
        DecodedBarcode[] arrayOfDecodedBarcode5 = null;
        try
        {
          arrayOfDecodedBarcode5 = readRenderedImageBarcodes(localRenderedImage3, paramInt, paramScanOptions);
        }
        catch (Exception localException4)
        {
          System.out.println(strings[3] + localException4.getMessage());
        }
        if ((arrayOfDecodedBarcode5 != null) && (arrayOfDecodedBarcode5.length > 0)) {
          DecodedBarcode[] arrayOfDecodedBarcode3 = new DecodedBarcode[localObject1.length + arrayOfDecodedBarcode5.length];
          for (int i8 = 0; i8 < localObject1.length; i8++) {
            arrayOfDecodedBarcode3[i8] = localObject1[i8];
            if (singlePass) {
              break;
            }
          }
          for (int i9 = localObject1.length; i9 < arrayOfDecodedBarcode3.length; i9++) {
            arrayOfDecodedBarcode3[i9] = arrayOfDecodedBarcode5[(i9 - localObject1.length)];
            if (singlePass) {
              break;
            }
          }
          localObject1 = arrayOfDecodedBarcode3;
        }
        if (!singlePass) {
          break read;
        }
      }
      Image localImage = Toolkit.getDefaultToolkit().getImage(paramString);
      DecodedBarcode[] arrayOfDecodedBarcode6 = null;
      try
      {
        arrayOfDecodedBarcode6 = readImageBarcodes(localImage, paramInt, paramScanOptions);
      }
      catch (Exception localException6)
      {
        System.out.println(strings[3] + localException6.getMessage());
      }
      if ((arrayOfDecodedBarcode6 != null) && (arrayOfDecodedBarcode6.length > 0)) {
        DecodedBarcode[] arrayOfDecodedBarcode4 = new DecodedBarcode[localObject1.length + arrayOfDecodedBarcode6.length];
        for (int i11 = 0; i11 < localObject1.length; i11++) {
          arrayOfDecodedBarcode4[i11] = localObject1[i11];
          if (singlePass) {
            break;
          }
        }
        for (int i12 = localObject1.length; i12 < arrayOfDecodedBarcode4.length; i12++) {
          arrayOfDecodedBarcode4[i12] = arrayOfDecodedBarcode6[(i12 - localObject1.length)];
          if (singlePass) {
            break;
          }
        }
        localObject1 = arrayOfDecodedBarcode4;
      }
    }
    DecodedBarcode[] arrayOfDecodedBarcode7 = localObject1;
    if (ScanBase.sharedCounter != 0) {
      ScanPoint.singlePass = !singlePass;
    }
    return arrayOfDecodedBarcode7;
  }
  
  public static DecodedBarcode[] readImageBarcodes(Image paramImage, int paramInt, ScanOptions paramScanOptions)
  {
    if (paramInt == -1) {
      return null;
    }
    return decodeBarcodes(paramImage, paramInt, paramScanOptions);
  }
  
  public static DecodedBarcode[] readRenderedImageBarcodes(RenderedImage paramRenderedImage, int paramInt, ScanOptions paramScanOptions)
  {
    if (paramInt == -1) {
      return null;
    }
    return decodeRenderedBarcodes(paramRenderedImage, paramInt, paramScanOptions);
  }
  
  private static DecodedBarcode[] fromStrings(String[] paramArrayOfString)
  {
    boolean singlePass = ScanPoint.singlePass;
    if ((paramArrayOfString == null) || (paramArrayOfString.length == 0)) {
      return null;
    }
    DecodedBarcode[] arrayOfDecodedBarcode = new DecodedBarcode[paramArrayOfString.length];
    for (int i = 0; i < paramArrayOfString.length; i++) {
      arrayOfDecodedBarcode[i] = new DecodedBarcode();
      arrayOfDecodedBarcode[i].setData(paramArrayOfString[i]);
      if (singlePass) {
        break;
      }
    }
    return arrayOfDecodedBarcode;
  }
  
  private static DecodedBarcode[] decodeBarcodes(Image paramImage, int paramInt, ScanOptions paramScanOptions)
  {
    BarcodeResult[] arrayOfBarcodeResult = scan(paramImage, paramInt, paramScanOptions);
    DecodedBarcode[] arrayOfDecodedBarcode = toBarcodes(arrayOfBarcodeResult);
    return arrayOfDecodedBarcode;
  }
  
  private static DecodedBarcode[] decodeRenderedBarcodes(RenderedImage paramRenderedImage, int paramInt, ScanOptions paramScanOptions)
  {
    BarcodeResult[] arrayOfBarcodeResult = scan(paramRenderedImage, paramInt, paramScanOptions);
    DecodedBarcode[] arrayOfDecodedBarcode = toBarcodes(arrayOfBarcodeResult);
    return arrayOfDecodedBarcode;
  }
  
  private static DecodedBarcode[] toBarcodes(BarcodeResult[] paramArrayOfBarcodeResult)
  {
    boolean singlePass = ScanPoint.singlePass;
    if (paramArrayOfBarcodeResult == null) {
      return null;
    }
    DecodedBarcode[] arrayOfDecodedBarcode = new DecodedBarcode[paramArrayOfBarcodeResult.length];
    for (int i = 0; i < arrayOfDecodedBarcode.length; i++) {
      arrayOfDecodedBarcode[i] = new DecodedBarcode();
      arrayOfDecodedBarcode[i].setData(paramArrayOfBarcodeResult[i].getData());
      arrayOfDecodedBarcode[i].setRotation(paramArrayOfBarcodeResult[i].getRotation());
      arrayOfDecodedBarcode[i].setX1(paramArrayOfBarcodeResult[i].getX1());
      arrayOfDecodedBarcode[i].setY1(paramArrayOfBarcodeResult[i].getY1());
      arrayOfDecodedBarcode[i].setX2(paramArrayOfBarcodeResult[i].getX2());
      arrayOfDecodedBarcode[i].setY2(paramArrayOfBarcodeResult[i].getY2());
      arrayOfDecodedBarcode[i].setX3(paramArrayOfBarcodeResult[i].getX3());
      arrayOfDecodedBarcode[i].setY3(paramArrayOfBarcodeResult[i].getY3());
      arrayOfDecodedBarcode[i].setX4(paramArrayOfBarcodeResult[i].getX4());
      arrayOfDecodedBarcode[i].setY4(paramArrayOfBarcodeResult[i].getY4());
      if (singlePass) {
        break;
      }
    }
    if (scrambleResults) {
      scrambleFirstResult(arrayOfDecodedBarcode);
    }
    return arrayOfDecodedBarcode;
  }
  
  // Replaces the first character of the first result with a time-based digit on roughly one call in three
  private static void scrambleFirstResult(DecodedBarcode[] paramArrayOfDecodedBarcode)
  {
    long l = System.currentTimeMillis();
    if ((paramArrayOfDecodedBarcode.length > 0) && (l % 3L == 1L)) {
      String str = System.currentTimeMillis() % 10L + "";
      paramArrayOfDecodedBarcode[0].setData(str + paramArrayOfDecodedBarcode[0].getData().substring(1));
    }
  }
}
