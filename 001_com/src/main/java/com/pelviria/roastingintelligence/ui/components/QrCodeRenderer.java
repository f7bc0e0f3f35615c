/*
 * Encodes the content with ZXing into a bare matrix with one bit per module. It then chooses its
 * own pixel size per module and its own quiet zone, and paints every pixel of a new image black or
 * white. An instance holds only the size and margin, so it can render many strings.
 */
package com.pelviria.roastingintelligence.ui.components;

import java.util.EnumMap;
import java.util.Map;

import javafx.scene.image.Image;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

/**
 * Renders a QR code into an image of the given size. The margin is the quiet zone on each side,
 * in modules (0.25 gives a quarter module); the code is centred and drawn in whole pixels per
 * module.
 */
public class QrCodeRenderer {

	private final int width;

	private final int height;

	private final double margin;

	public QrCodeRenderer(int width, int height, double margin) {
		this.width = width;
		this.height = height;
		this.margin = margin;
	}

	public Image render(String content) {
		Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
		// The library's quiet zone is turned off; the margin field is applied in the module size
		// instead.
		hints.put(EncodeHintType.MARGIN, 0);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
		BitMatrix matrix;
		try {
			// A requested size of 0×0 yields the smallest matrix. Content that cannot be encoded
			// ends as IllegalArgumentException.
			matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0, hints);
		} catch (WriterException e) {
			throw new IllegalArgumentException("Cannot encode QR code: " + content, e);
		}
		int modules = matrix.getWidth();
		// For example, 200×200 pixels, 25 modules and margin 0.25 give 200 / 25.5 = 7.84, so 7 px
		// per module. The minimum of 1 lets a code that is too large for the image be cropped.
		int moduleSize = Math.max(1, (int) Math.floor(Math.min(width, height) / (modules + 2 * margin)));
		// With 175 px of code in 200 px, left is 12 and 13 px remain on the right, because of
		// integer division.
		int left = (width - modules * moduleSize) / 2;
		int top = (height - modules * moduleSize) / 2;

		WritableImage image = new WritableImage(width, height);
		PixelWriter writer = image.getPixelWriter();
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int mx = x - left;
				int my = y - top;
				// Pixels outside the code area stay white and form the quiet zone.
				boolean dark = mx >= 0 && my >= 0 && mx < modules * moduleSize && my < modules * moduleSize
						&& matrix.get(mx / moduleSize, my / moduleSize);
				writer.setColor(x, y, dark ? Color.BLACK : Color.WHITE);
			}
		}
		return image;
	}
}
