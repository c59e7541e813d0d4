package barcode.engine.support;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * The pages of an image file, read through ImageIO (TIFF pages included). The file is opened on
 * the first getPageCount or getPage call, so a missing or unreadable file fails there.
 */
public class MultiImageFile {

	private String path;
	private ImageInputStream input;
	private ImageReader reader;

	public MultiImageFile(String path) {
		this.path = path;
	}

	private ImageReader open() throws IOException {
		if (reader == null) {
			File file = new File(path);
			if (!file.isFile())
				throw new IOException("File not found: " + path);
			input = ImageIO.createImageInputStream(file);
			Iterator<ImageReader> readers = (input == null) ? null : ImageIO.getImageReaders(input);
			if (readers == null || !readers.hasNext())
				throw new IOException("Unsupported image format: " + path);
			reader = readers.next();
			reader.setInput(input);
		}
		return reader;
	}

	public int getPageCount() throws IOException {
		return open().getNumImages(true);
	}

	public RenderedImage getPage(int index) throws IOException {
		return open().read(index);
	}

	public void close() {
		try {
			if (reader != null)
				reader.dispose();
			if (input != null)
				input.close();
		} catch (IOException e) {
			// nothing left to release
		}
		reader = null;
		input = null;
	}

	public static RenderedImage loadImage(String path) {
		try {
			return ImageIO.read(new File(path));
		} catch (IOException e) {
			return null;
		}
	}
}
