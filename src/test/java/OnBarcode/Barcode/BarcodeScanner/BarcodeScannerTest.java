/*
 * Exercises BarcodeScanner's public calls over Code 39 drawings. They read from PNG, JPEG and TIFF
 * files and from images in memory, and give rotation and corners in details. They also cover
 * region lists, the single-barcode mode, a missing file, and the engine's entry points through an
 * awt Image and an ImageScanner. Most checks go through the shared Symbols helpers for drawing,
 * stacking, turning and writing images.
 */
package OnBarcode.Barcode.BarcodeScanner;

import static OnBarcode.Barcode.BarcodeScanner.Symbols.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import app.barcode.ImageScanner;
import app.barcode.ScanConfig;
import barcode.engine.ScanOptions;
import barcode.engine.core.Detection;
import uk.org.okapibarcode.backend.Code3Of9;
import uk.org.okapibarcode.backend.Ean;

/** The public calls of BarcodeScanner and the engine, over Code 39 images. */
class BarcodeScannerTest {

    /**
     * Two pixels a module, and shared by several tests, so each test must leave it unchanged.
     */
    private static final BufferedImage HELLO = draw(new Code3Of9(), "HELLO-123", 2);
    /**
     * Two barcodes in one image, used to check that regions and the single-barcode mode pick out
     * only part of what a full scan finds.
     */
    private static final BufferedImage TWO = stack(draw(new Code3Of9(), "TOP-1", 2), draw(new Code3Of9(), "BOTTOM-2", 2));

    @Test
    void readsPngJpegAndImage() throws Exception {
        // Scan given a path string reads the written file, while the last call below passes the
        // BufferedImage itself.
        assertTexts(BarcodeScanner.Scan(write("png", HELLO), BarcodeType.Code39), "HELLO-123");
        // one module a pixel: the JPEG's grays give more passes, which must not read it again, in
        // rows or, turned, in columns
        BufferedImage small = draw(new Code3Of9(), "HELLO-123", 1);
        assertTexts(BarcodeScanner.Scan(write("jpg", small), BarcodeType.Code39), "HELLO-123");
        // After a quarter turn the bars run across the rows, so only column passes can read it,
        // and still only once.
        assertTexts(BarcodeScanner.Scan(write("jpg", turn(small, 1)), BarcodeType.Code39), "HELLO-123");
        assertTexts(BarcodeScanner.Scan(HELLO, BarcodeType.Code39), "HELLO-123");
    }

    @Test
    void readsEveryPageOfATiff() throws Exception {
        // Writing two images to one tif path gives a two-page file.
        String path = write("tif", draw(new Code3Of9(), "PAGE-1", 2), draw(new Code3Of9(), "PAGE-2", 2));
        // Both pages must come back, in page order, from one call on the path.
        assertTexts(BarcodeScanner.Scan(path, BarcodeType.Code39), "PAGE-1", "PAGE-2");
    }

    @Test
    void givesRotationAndCorners() {
        // For 0 to 3 quarter turns the rotation must be 0, 90, 180 and 270, never a negative angle
        // or 360.
        for (int quarter = 0; quarter < 4; quarter++) {
            BufferedImage image = turn(HELLO, quarter);
            BarcodeDetail[] details = BarcodeScanner.ScanInDetails(image, BarcodeType.Code39);
            assertEquals(1, details.length);
            // tail trims the text the same way for every turn, so the read text must not change
            // with the turn.
            assertEquals("ELLO-123", tail(details[0].getData()));
            assertEquals(90 * quarter, details[0].getRotation());
            assertCornersAround(image, details[0]);
        }
        // An all-black image holds no barcode, and ScanInDetails then gives null rather than an
        // empty array, unlike Scan on a missing file.
        assertNull(BarcodeScanner.ScanInDetails(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), BarcodeType.Code39));
    }

    /** Every corner lies on the box of the dark pixels, give or take two modules. */
    static void assertCornersAround(BufferedImage image, BarcodeDetail detail) {
        // The box starts inverted (left at the width, right at 0), so the first dark pixel sets
        // all four sides.
        int left = image.getWidth(), top = image.getHeight(), right = 0, bottom = 0;
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                if ((image.getRGB(x, y) & 0xff) < 128) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
        float[] xs = { detail.getX1(), detail.getX2(), detail.getX3(), detail.getX4() };
        float[] ys = { detail.getY1(), detail.getY2(), detail.getY3(), detail.getY4() };
        for (int i = 0; i < 4; i++) {
            String corner = "corner " + (i + 1) + " (" + xs[i] + "," + ys[i] + ")";
            // The corner must lie inside the dark box grown by 5 pixels on each side, which at two
            // pixels a module is a little over two modules.
            assertTrue(xs[i] > left - 5 && xs[i] < right + 5 && ys[i] > top - 5 && ys[i] < bottom + 5, corner);
            // It must also be within 5 pixels of a vertical side and of a horizontal side, so each
            // corner sits near a corner of the box and not in the middle of an edge.
            assertTrue(Math.min(Math.abs(xs[i] - left), Math.abs(xs[i] - right)) < 5
                    && Math.min(Math.abs(ys[i] - top), Math.abs(ys[i] - bottom)) < 5, corner);
        }
    }

    @Test
    void readsOnlyTheRegionsAsked() throws Exception {
        String path = write("png", TWO);
        // A region over the top part, expected to hold only TOP-1.
        ArrayList<SRegion> top = new ArrayList<SRegion>(Arrays.asList(new SRegion(0, 0, 100, 50)));
        // The same region list must give the same answer for an image and for its file.
        assertTexts(BarcodeScanner.ScanRegions(TWO, BarcodeType.Code39, top), "TOP-1");
        assertTexts(BarcodeScanner.ScanRegions(path, BarcodeType.Code39, top), "TOP-1");
        ArrayList<SRegion> invalidThenBottom = new ArrayList<SRegion>(Arrays.asList(new SRegion(60, 0, 40, 100), new SRegion(0, 50, 100, 100)));
        // The first region gives nothing and the second gives BOTTOM-2, so a region that reads
        // nothing must not stop the rest.
        assertTexts(BarcodeScanner.ScanRegions(TWO, BarcodeType.Code39, invalidThenBottom), "BOTTOM-2");
        assertTexts(BarcodeScanner.ScanRegions(path, BarcodeType.Code39, invalidThenBottom), "BOTTOM-2");
        // A null list scans the whole image and finds both barcodes.
        assertEquals(2, BarcodeScanner.ScanRegions(TWO, BarcodeType.Code39, null).length);
        assertEquals(2, BarcodeScanner.ScanRegions(path, BarcodeType.Code39, null).length);
        // Details with a region give one entry, as the text scan does.
        assertEquals(1, BarcodeScanner.ScanRegionsInDetails(path, BarcodeType.Code39, top).length);
    }

    @Test
    void singleBarcodeModeReturnsOne() throws Exception {
        String path = write("png", TWO);
        ArrayList<SRegion> both = new ArrayList<SRegion>(Arrays.asList(new SRegion(0, 0, 100, 50), new SRegion(0, 50, 100, 100)));
        // With two barcodes in the image, and below with a region around each, single mode still
        // returns exactly one result for every call form.
        assertEquals(1, BarcodeScanner.ScanSingleBarcode(path, BarcodeType.Code39).length);
        assertEquals(1, BarcodeScanner.ScanSingleBarcode(TWO, BarcodeType.Code39).length);
        assertEquals(1, BarcodeScanner.ScanSingleBarcodeRegions(path, BarcodeType.Code39, both).length);
        assertEquals(1, BarcodeScanner.ScanSingleBarcodeRegions(TWO, BarcodeType.Code39, both).length);
        assertEquals(1, BarcodeScanner.ScanSingleBarcodeInDetails(TWO, BarcodeType.Code39).length);
        assertEquals(1, BarcodeScanner.ScanSingleBarcodeRegionsInDetails(path, BarcodeType.Code39, both).length);
    }

    @Test
    void missingFileGivesNoResultAndAMessage() {
        // System.out is swapped for a buffer to catch the message, and put back in finally so that
        // later tests print normally even if the assertion fails.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            // A missing file gives an empty array, not null and not an exception.
            assertEquals(0, BarcodeScanner.Scan("/no/such/file.png", BarcodeType.Code39).length);
        } finally {
            System.setOut(out);
        }
        // The message printed must name the path that failed.
        assertTrue(printed.toString().contains("/no/such/file.png"), printed.toString());
    }

    @Test
    void readsAnAwtImage() throws Exception {
        // Toolkit.getImage gives an Image that loads from the PNG path lazily, so the engine gets
        // a plain awt Image rather than a BufferedImage.
        Image image = Toolkit.getDefaultToolkit().getImage(write("png", HELLO));
        assertTexts(barcode.engine.BarcodeReader.readImageStrings(image, barcode.engine.BarcodeReader.typeCode39, new ScanOptions()), "HELLO-123");
    }

    @Test
    void readsABufferedImageOfEveryPixelLayout() {
        // the scanner that the engine builds over an awt Image, here over bytes of blue, green and
        // red, and over ints; blue bars are dark in the mean of the three colours only
        for (int type : new int[] { BufferedImage.TYPE_3BYTE_BGR, BufferedImage.TYPE_INT_RGB }) {
            // The copy paints each dark pixel of HELLO pure blue and the rest white.
            BufferedImage image = new BufferedImage(HELLO.getWidth(), HELLO.getHeight(), type);
            for (int y = 0; y < image.getHeight(); y++)
                for (int x = 0; x < image.getWidth(); x++)
                    image.setRGB(x, y, (HELLO.getRGB(x, y) & 0xff) < 128 ? 0x0000ff : 0xffffff);
            ScanConfig config = new ScanConfig();
            config.useCode39 = true;
            // ScanConfig enables Code 39 alone, and the scanner covers the whole image.
            Detection[] found = new ImageScanner(image, 0, image.getWidth(), 0, image.getHeight()).detect(config);
            assertEquals(1, found.length, "type " + type);
            assertEquals("HELLO-123", found[0].getText());
        }
    }

    @Test
    void allReadsEverySymbolInTheImage() {
        // EAN-8 is drawn from seven digits; the expected 12345670 adds the check digit 0, since
        // 1×3+2+3×3+4+5×3+6+7×3=60.
        BufferedImage image = stack(HELLO, draw(new Ean(Ean.Mode.EAN8), "1234567", 2));
        String[] texts = BarcodeScanner.Scan(image, BarcodeType.All);
        assertNotNull(texts);
        // Both sides go through tails, and containsAll allows extra results from All.
        assertTrue(tails(texts).containsAll(tails("HELLO-123", "12345670")), Arrays.toString(texts));
    }
}
