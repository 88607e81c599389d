/*
 * Runs the native steganography library on a sample image: it inserts a watermark string into
 * 1.jpg to produce t1.jpg, prints the return code and the image data the call wrote into
 * imageinfo, then reads the watermark back from t1.jpg.
 */
package org.bradetix.evfs.stegano;

import java.math.BigInteger;

import org.spongycastle.util.encoders.Base64;

public class TestStegano {

	public static void main(String[] args) {
		try {
			EVSteganoNative steganoNative = EVSteganoNative.loadLibrary("./stegano/build/");

			String watermark = "333c333c333c333c你好333c333c333c333c你好";
			int[] imageinfo = new int[7];
			for (int i = 0; i < imageinfo.length; i++) {
				imageinfo[i] = 0;
			}
			int wmret = steganoNative.insertWM("1.jpg", "t1.jpg", watermark, imageinfo);
			
			// Base64 of slots 4 and 5 in hex joined by a comma; widths 640 and 480 give the text
			// "280,1e0" before encoding.
			String imgInfo= Base64.toBase64String((BigInteger.valueOf(imageinfo[4]).toString(16)
					+","+ BigInteger.valueOf(imageinfo[5]).toString(16)).getBytes());
			
			
			System.out.println("insert ret=" + wmret+",info="+imgInfo);

			System.out.println("imageinfo.x=" + imageinfo[0] + ",y=" + imageinfo[1] + ",w=" + imageinfo[2] + ",h="
					+ imageinfo[3]+",imw="+imageinfo[4]+",imgh="+imageinfo[5]);
			// Clears only the first four slots before reading, so the stored size in slots 4 and 5
			// is passed to getWM.
			for (int i = 0; i < 4; i++) {
				imageinfo[i] = 0;
			}
			String result = steganoNative.getWM("t1.jpg", imageinfo);
			System.out.println("result.wm=" + result);
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

}
