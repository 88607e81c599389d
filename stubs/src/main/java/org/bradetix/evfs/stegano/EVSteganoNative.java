package org.bradetix.evfs.stegano;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

/**
 * Stands in for the missing native watermark library (loaded from ./stegano/build/), doing the work in Java.
 * The watermark is kept as UTF-8 text in a JPEG COM segment (0xFFFE) placed right after SOI; the image data is
 * left untouched. The comment starts with {@link #PREFIX} to tell it apart from other COM segments.
 */
@Slf4j
public class EVSteganoNative {
	static final byte[] PREFIX = "EVWM:".getBytes(StandardCharsets.US_ASCII);

	public static EVSteganoNative loadLibrary(String dir) {
		return new EVSteganoNative();
	}

	/** Returns 0, -1 src missing, -2 src not a JPEG, -3 I/O error. */
	public int insertWM(String src, String dst, String watermark, int[] info) {
		File in = new File(src);
		if (!in.isFile()) {
			return -1;
		}
		try {
			byte[] data = Files.readAllBytes(in.toPath());
			BufferedImage img = isJpeg(data) ? ImageIO.read(new ByteArrayInputStream(data)) : null;
			if (img == null) {
				return -2;
			}
			byte[] text = watermark.getBytes(StandardCharsets.UTF_8);
			int segLen = 2 + PREFIX.length + text.length;
			byte[] out = new byte[data.length + 2 + segLen];
			out[0] = (byte) 0xFF;
			out[1] = (byte) 0xD8;
			out[2] = (byte) 0xFF;
			out[3] = (byte) 0xFE;
			out[4] = (byte) (segLen >> 8);
			out[5] = (byte) segLen;
			System.arraycopy(PREFIX, 0, out, 6, PREFIX.length);
			System.arraycopy(text, 0, out, 6 + PREFIX.length, text.length);
			System.arraycopy(data, 2, out, 4 + segLen, data.length - 2);
			Files.write(new File(dst).toPath(), out);
			fillInfo(info, img);
			info[4] = img.getWidth();
			info[5] = img.getHeight();
			return 0;
		} catch (IOException e) {
			log.warn("insertWM {} -> {} failed", src, dst, e);
			return -3;
		}
	}

	/** Returns the watermark, or null when the file carries none (or cannot be read). */
	public String getWM(String file, int[] info) {
		File in = new File(file);
		if (!in.isFile()) {
			return null;
		}
		try {
			byte[] data = Files.readAllBytes(in.toPath());
			if (!isJpeg(data) || data.length < 6 + PREFIX.length) {
				return null;
			}
			// the watermark's comment segment is the one insertWM puts right after SOI
			int end = 4 + (((data[4] & 0xFF) << 8) | (data[5] & 0xFF));
			if ((data[2] & 0xFF) == 0xFF && (data[3] & 0xFF) == 0xFE && end <= data.length
					&& Arrays.equals(data, 6, 6 + PREFIX.length, PREFIX, 0, PREFIX.length)) {
				fillInfo(info, ImageIO.read(new ByteArrayInputStream(data)));
				return new String(data, 6 + PREFIX.length, end - 6 - PREFIX.length, StandardCharsets.UTF_8);
			}
			return null;
		} catch (IOException e) {
			log.warn("getWM {} failed", file, e);
			return null;
		}
	}

	private static boolean isJpeg(byte[] data) {
		return data.length > 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8;
	}

	private static void fillInfo(int[] info, BufferedImage img) {
		info[0] = 0;
		info[1] = 0;
		info[2] = img.getWidth();
		info[3] = img.getHeight();
	}
}
