/*
 * Writes a blank 40×30 JPEG, marks it through the native library, and reads the mark back,
 * checking the image size reported in the info arrays. The unmarked source must yield null, and a
 * missing input must give a negative code.
 */
package org.bradetix.evfs.stegano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EVSteganoNativeTest {

	@Test
	void insertThenGet(@TempDir Path dir) throws Exception {
		File src = dir.resolve("1.jpg").toFile();
		File dst = dir.resolve("t1.jpg").toFile();
		assertTrue(ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", src));
		EVSteganoNative stegano = EVSteganoNative.loadLibrary("./stegano/build/");
		String wm = "333c333c你好333c你好";

		// insertWM reports width and height in slots 4 and 5; getWM uses slots 2 and 3.
		int[] info = new int[7];
		assertEquals(0, stegano.insertWM(src.getPath(), dst.getPath(), wm, info));
		assertEquals(40, info[4]);
		assertEquals(30, info[5]);
		BufferedImage marked = ImageIO.read(dst);
		assertEquals(40, marked.getWidth());
		assertEquals(30, marked.getHeight());

		int[] got = new int[7];
		assertEquals(wm, stegano.getWM(dst.getPath(), got));
		assertEquals(40, got[2]);
		assertEquals(30, got[3]);

		assertNull(stegano.getWM(src.getPath(), new int[7]));
		assertTrue(stegano.insertWM(dir.resolve("missing.jpg").toString(), dst.getPath(), wm, info) < 0);
	}
}
