package OnBarcode.Barcode.BarcodeScanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import uk.org.okapibarcode.backend.HumanReadableLocation;
import uk.org.okapibarcode.backend.Symbol;
import uk.org.okapibarcode.graphics.Color;
import uk.org.okapibarcode.output.Java2DRenderer;

/**
 * Draws test images with the okapibarcode symbol generator, and compares results behind the
 * engine's evaluation behaviour (the first character of a page's first result may be a digit).
 */
final class Symbols {

    private Symbols() {
    }

    /** The symbol with the content, drawn at scale pixels a module, with a quiet zone around it. */
    static BufferedImage draw(Symbol symbol, String content, int scale) {
        return draw(symbol, content, scale, 20);
    }

    /** The same, with a quiet zone of the given number of modules. */
    static BufferedImage draw(Symbol symbol, String content, int scale, int quietModules) {
        symbol.setHumanReadableLocation(HumanReadableLocation.NONE);
        symbol.setContent(content);
        int margin = quietModules * scale;
        BufferedImage image = new BufferedImage(symbol.getWidth() * scale + 2 * margin,
                symbol.getHeight() * scale + 2 * margin, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.translate(margin, margin);
        new Java2DRenderer(g, scale, Color.WHITE, Color.BLACK).render(symbol);
        g.dispose();
        return image;
    }

    /** The image turned clockwise by the given number of quarter turns. */
    static BufferedImage turn(BufferedImage image, int quarters) {
        for (int q = 0; q < quarters; q++) {
            BufferedImage turned = new BufferedImage(image.getHeight(), image.getWidth(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < image.getHeight(); y++)
                for (int x = 0; x < image.getWidth(); x++)
                    turned.setRGB(image.getHeight() - 1 - y, x, image.getRGB(x, y));
            image = turned;
        }
        return image;
    }

    /** The image turned clockwise about its centre by the degrees, onto a white square that holds every turn. */
    static BufferedImage rotate(BufferedImage image, double degrees, Object interpolation) {
        int side = (int) Math.ceil(Math.hypot(image.getWidth(), image.getHeight()));
        BufferedImage turned = new BufferedImage(side, side, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = turned.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, side, side);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
        g.rotate(Math.toRadians(degrees), side / 2.0, side / 2.0);
        g.drawImage(image, (side - image.getWidth()) / 2, (side - image.getHeight()) / 2, null);
        g.dispose();
        return turned;
    }

    /** The images one below the other, left aligned, on white. */
    static BufferedImage stack(BufferedImage... parts) {
        int width = 0, height = 0;
        for (BufferedImage part : parts) {
            width = Math.max(width, part.getWidth());
            height += part.getHeight();
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, width, height);
        int y = 0;
        for (BufferedImage part : parts) {
            g.drawImage(part, 0, y, null);
            y += part.getHeight();
        }
        g.dispose();
        return image;
    }

    /** Writes the images as the pages of one temporary file of the format (png, jpg, tif). */
    static String write(String format, BufferedImage... pages) throws IOException {
        File file = File.createTempFile("symbol", "." + format);
        file.deleteOnExit();
        ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            if (pages.length == 1) {
                writer.write(pages[0]);
            } else {
                writer.prepareWriteSequence(null);
                for (BufferedImage page : pages)
                    writer.writeToSequence(new IIOImage(page, null, null), null);
                writer.endWriteSequence();
            }
        } finally {
            writer.dispose();
        }
        return file.getPath();
    }

    /** Drops the first character, which the evaluation behaviour may have replaced. */
    static String tail(String text) {
        return text.substring(1);
    }

    static List<String> tails(String... texts) {
        List<String> tails = new ArrayList<String>();
        for (String text : texts)
            tails.add(tail(text));
        return tails;
    }

    /** The results are the expected texts, in order, compared from the second character on. */
    static void assertTexts(String[] actual, String... expected) {
        assertNotNull(actual, "no result");
        assertEquals(tails(expected), tails(actual), Arrays.toString(actual));
    }
}
