/*
 * Reads 8-bit gray levels from an AWT image inside an inclusive rectangle and reports any pixel
 * outside it as white (255). The constructors choose between two ways of reading pixels.
 * Byte-backed gray and BGR/ABGR images are read by indexing the raw data array with a precomputed
 * origin, stride and pixel size. Every other image fetches each pixel from the raster and converts
 * it through the color model. getGray takes the rounded mean of red, green and blue, while readRow
 * and readColumn fill whole lines and use a faster loop over the byte array when each pixel is a
 * single byte.
 */
package app.barcode;

public class GrayImage {
    
    private java.awt.image.BufferedImage image;
    /**
     * Non-null only on the direct path; getGray and the line readers test it to choose between
     * direct reads and color-model reads.
     */
    private byte[] bytes;
    /**
     * Public arrays sized to the image height and width, one entry per row and per column.
     */
    public int[] rc;
    public int[] cc;
    /**
     * Scanline stride in array elements, which are bytes on the direct path; 0 when the sample
     * model is none of the three kinds handled below.
     */
    private int stride;
    private int origin;
    private int w;
    private int h;
    /**
     * Inclusive bounds of the readable window in image coordinates; getGray answers 255 outside
     * them.
     */
    private int min_x;
    private int min_y;
    private int max_x;
    private int max_y;
    /**
     * Raster, color model, transfer type and element count for the color-model path; these stay
     * unset on the direct path.
     */
    private java.awt.image.Raster r;
    private java.awt.image.ColorModel cm;
    private int transfer;
    private int num;
    private int pixelSize;
    
    /**
     * Reads the stride from whichever of three sample model kinds the image has, and derives an
     * origin that shifts indexing for a raster whose sample model is translated.
     */
    public GrayImage(java.awt.image.BufferedImage image, int min_x, int max_x, int min_y, int max_y) {
        this.image = image;
        int it = image.getType();
        // Gray bytes and the 3- and 4-byte BGR layouts are read from the byte buffer. Every other
        // image (int-backed, packed bits, a palette) is read through the color model, as below.
        if (it == java.awt.image.BufferedImage.TYPE_3BYTE_BGR || it == java.awt.image.BufferedImage.TYPE_4BYTE_ABGR
                || it == java.awt.image.BufferedImage.TYPE_4BYTE_ABGR_PRE || it == java.awt.image.BufferedImage.TYPE_BYTE_GRAY) {
            java.awt.image.DataBufferByte db = (java.awt.image.DataBufferByte) image.getRaster().getDataBuffer();
            this.bytes = db.getData();
        }
        else {
            this.r = image.getRaster();
            this.cm = image.getColorModel();
            this.transfer = this.r.getTransferType();
            this.num = this.r.getNumDataElements();
        }
        this.w = image.getWidth();
        this.h = image.getHeight();
        java.awt.image.WritableRaster r = image.getRaster();
        java.awt.image.SampleModel sm = image.getSampleModel();
        if (sm instanceof java.awt.image.SinglePixelPackedSampleModel) {
            java.awt.image.SinglePixelPackedSampleModel spsm = (java.awt.image.SinglePixelPackedSampleModel) sm;
            this.stride = spsm.getScanlineStride();
        }
        else if (sm instanceof java.awt.image.ComponentSampleModel) {
            java.awt.image.ComponentSampleModel csm = (java.awt.image.ComponentSampleModel) sm;
            this.stride = csm.getScanlineStride();
        }
        else if (sm instanceof java.awt.image.MultiPixelPackedSampleModel) {
            java.awt.image.MultiPixelPackedSampleModel mppsm = (java.awt.image.MultiPixelPackedSampleModel) sm;
            this.stride = mppsm.getScanlineStride();
        }
        else
            this.stride = 0;
        // Bytes per pixel for the translate offset and the pixel index: 4 for the 4-byte ABGR
        // layouts, 3 for 3-byte BGR, and 1 for all others.
        int pixelSize = 1;
        if (it == java.awt.image.BufferedImage.TYPE_4BYTE_ABGR || it == java.awt.image.BufferedImage.TYPE_4BYTE_ABGR_PRE)
            pixelSize = 4;
        else if (it == java.awt.image.BufferedImage.TYPE_3BYTE_BGR)
            pixelSize = 3;
        this.pixelSize = pixelSize;
        // Offset of pixel (0,0) in the byte array. For example, with translates of -5 in y and -10
        // in x, a stride of 300 and 3-byte pixels, origin is 5*300 + 10*3 = 1530.
        this.origin =
            (- r.getSampleModelTranslateY() * this.stride -
                r.getSampleModelTranslateX() * pixelSize);
        this.rc = new int[image.getHeight()];
        this.cc = new int[image.getWidth()];
        this.min_x = min_x;
        this.max_x = max_x;
        this.min_y = min_y;
        this.max_y = max_y;
    }
    
    /**
     * Always takes the color-model path, since bytes stays null; origin, stride, pixelSize, rc and
     * cc are left unset.
     */
    public GrayImage(java.awt.image.RenderedImage image, int min_x, int max_x, int min_y, int max_y) {
        this.bytes = null;
        this.w = image.getWidth();
        this.h = image.getHeight();
        this.r = image.getData();
        this.cm = image.getColorModel();
        this.transfer = r.getTransferType();
        this.num = r.getNumDataElements();
        this.min_x = min_x;
        this.max_x = max_x;
        this.min_y = min_y;
        this.max_y = max_y;
    }
    
    public int getGray(int x, int y) {
        // The window test comes first, so both paths return 255 for points outside it without
        // touching the image.
        if (! (x >= min_x && x <= max_x && y >= min_y && y <= max_y))
            return 255;
        if (this.bytes != null) {
            // Index of the pixel's first byte: origin, plus y scanlines of stride, plus x pixels.
            // Adding 0.5 before truncating rounds the mean, so bytes 10, 20 and 31 give 61/3 =
            // 20.33 and then 20, while 10, 20 and 32 give 21.
            int i = this.origin + y * this.stride + x * this.pixelSize;
            // A 3- or 4-byte pixel ends in blue, green and red: their rounded mean, as below.
            if (this.pixelSize > 1)
                return (int) (((bytes[i + pixelSize - 3] & 255) + (bytes[i + pixelSize - 2] & 255) + (bytes[i + pixelSize - 1] & 255)) / 3.0 + 0.5);
            // Java bytes are signed, so stored values -128..-1 map back to 128..255.
            byte p = bytes[i];
            return p >= 0 ? p : 256 + p;
        }
        else if (this.transfer == java.awt.image.DataBuffer.TYPE_BYTE) {
            byte data[] = new byte[this.num];
            r.getDataElements(x, y, data);
            return (int) ((cm.getRed(data) + cm.getGreen(data) + cm.getBlue(data))/3.0 + 0.5);
        }
        else if (this.transfer == java.awt.image.DataBuffer.TYPE_SHORT) {
            short data[] = new short[this.num];
            r.getDataElements(x, y, data);
            return (int) ((cm.getRed(data) + cm.getGreen(data) + cm.getBlue(data))/3.0 + 0.5);
        }
        else if (this.transfer == java.awt.image.DataBuffer.TYPE_USHORT) {
            short data[] = new short[this.num];
            r.getDataElements(x, y, data);
            return (int) ((cm.getRed(data) + cm.getGreen(data) + cm.getBlue(data))/3.0 + 0.5);
        }
        else if (this.transfer == java.awt.image.DataBuffer.TYPE_INT) {
            int data[] = new int[this.num];
            r.getDataElements(x, y, data);
            return (int) ((cm.getRed(data) + cm.getGreen(data) + cm.getBlue(data))/3.0 + 0.5);
        }
        else if (this.transfer == java.awt.image.DataBuffer.TYPE_FLOAT) {
            float data[] = new float[this.num];
            r.getDataElements(x, y, data);
            return (int) ((cm.getRed(data) + cm.getGreen(data) + cm.getBlue(data))/3.0 + 0.5);
        }
        else if (this.transfer == java.awt.image.DataBuffer.TYPE_DOUBLE) {
            double data[] = new double[this.num];
            r.getDataElements(x, y, data);
            return (int) ((cm.getRed(data) + cm.getGreen(data) + cm.getBlue(data))/3.0 + 0.5);
        }
        // Reached only for a transfer type that none of the branches handles.
        return 0;
    }
    
    /**
     * On the byte path of one byte a pixel the min/max window is not applied, while the fallback
     * through getGray applies it. row must hold at least w entries.
     */
    public void readRow(int y, int[] row) {
        if (this.bytes != null && this.pixelSize == 1) {
            // Offset of the row's first pixel; each following pixel is the next byte.
            int p = this.origin + y * this.stride;
            for (int col = 0; col < this.w; col++,p++) {
                int pixel = bytes[p];
                if (pixel < 0)
                    pixel += 256;
                row[col] = pixel;
            }
            return;
        }
        for (int x = 0; x < this.w; x++)
            row[x] = this.getGray(x, y);
    }
    
    /**
     * Works like readRow but down column x: column needs at least h entries, and the byte path
     * here also skips the min/max window.
     */
    public void readColumn(int x, int[] column) {
        if (this.bytes != null && this.pixelSize == 1) {
            int p = this.origin + x;
            // Adding stride moves one scanline down in the same column.
            for (int row = 0; row < this.h; row++,p+=this.stride) {
                int pixel = bytes[p];
                if (pixel < 0)
                    pixel += 256;
                column[row] = pixel;
            }
            return;
        }
        for (int y = 0; y < this.h; y++)
            column[y] = this.getGray(x, y);
    }
}
