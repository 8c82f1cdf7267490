package com.dornetor.theatre3.graphics.scene;

import com.dornetor.theatre3.graphics.PixelBuffer;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;

/**
 * Pixel buffer holding the RGB pixels of an image,
 * so the pixels can be used for texturing.
 */
public class ImageRenderTarget extends PixelBuffer {
	/**
	 * Creates the buffer from a java.awt.Image -object.
	 */
	public ImageRenderTarget(Image texture, int mipMap) {
		super(texture.getWidth(null), texture.getHeight(null), mipMap);

		// util's for reading java image
		BufferedImage bufferedImage = new BufferedImage(texture.getWidth(null), texture.getHeight(null), BufferedImage.TYPE_INT_RGB);
		Raster raster = bufferedImage.getRaster();
		Graphics2D graphics = bufferedImage.createGraphics();

		graphics.drawImage(texture, 0, 0, null);
		graphics.dispose();

		// read image to intarray as rgb
		int[] pixelch  = new int[width * height * 3];
		raster.getPixels(0, 0, width, height, pixelch);

		for (int y = 0; y < height; ++y) {
			for (int x = 0; x < width; ++x) {
				pixels[y * width + x] = pixelch[(y * width + x) * 3 + 2] // b
										+ (pixelch[(y * width + x) * 3 + 1] << 8) // g
										+ (pixelch[(y * width + x) * 3 + 0] << 16); // r
			}
		}
	}
	
	/**
	 * Checks whether both width and height are powers of two.
	 */
	public boolean isPowerOfTwoSize() {
		boolean foundWidth = false;
		boolean foundHeight = false;

		for (int i = 0; i < 20; ++i) {
			if (width == Math.pow(2, i)) {
				foundWidth = true;
			}
			if (height == Math.pow(2, i)) {
				foundHeight = true;
			}
		}

		if (foundWidth && foundHeight) {
			return true;
		}

		return false;
	}
}
