/*
 * Bitmap helpers for chat images: rounding corners, rotating, scaling, decoding, computing
 * power-of-two shrink sizes, reading dimensions without decoding pixels, and writing JPEG or PNG
 * files. saveImage stores the full image under AppUtil.getImageDir. It can also write a scaled,
 * rounded thumbnail under the thumb subfolder, sizing it from DeviceInfo's screen size.
 */
package net.calrizo.randomchat.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import net.calrizo.randomchat.android.common.DeviceInfo;

public class BitmapUtil {

	public static Bitmap createRoundedBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = 12;

		paint.setAntiAlias(true);
		// Clears to transparent and paints an opaque rounded rectangle with 12 px corners as a
		// mask; SRC_IN then draws the source only where the mask is, leaving the corners
		// transparent, so the mask colour never shows.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	public static Bitmap rotateBitmap(Bitmap source, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		// Produces a new bitmap; angles that are not multiples of 90 enlarge the bounds to fit the
		// rotated image.
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(),
				source.getHeight(), matrix, true);
	}

	/**
	 * Scales the longer side down to desireSize keeping the aspect ratio, and never enlarges:
	 * 2000x1000 with 500 gives ratio 0.25 and 500x250, while 400x300 stays 400x300. A square image
	 * takes the portrait branch.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int desireSize) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int newOneSided = desireSize;
		int newWidth = desireSize;
		int newHeight = desireSize;

		if (width > height) { // landscape
			if (newOneSided < width) {
				float ratio = (float) newOneSided / width;
				newHeight = (int) (height * ratio);
				newWidth = newOneSided;
			} else {
				newHeight = height;
				newWidth = width;
			}
		} else { // portrait
			if (newOneSided < height) {
				float ratio = (float) newOneSided / height;
				newWidth = (int) (width * ratio);
				newHeight = newOneSided;
			} else {
				newHeight = height;
				newWidth = width;
			}
		}

		bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

		return bitmap;
	}

	public static Bitmap decodeBitmap(byte[] b) {
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	public static Pair<Integer, Integer> fitToDefaultSize(
			Pair<Integer, Integer> imageSize) {
		return shrinkToFit(imageSize,
				new Pair<Integer, Integer>(700, 1000));
	}

	/**
	 * Halves both sides together until one more halving would put both under the target, so
	 * results are the original divided by a power of two. For example, 4000x3000 against 700x1000
	 * goes to 2000x1500, then 1000x750, and stops because 500x375 fits both limits; the 1000 width
	 * shows the result can still exceed a target side.
	 */
	public static Pair<Integer, Integer> shrinkToFit(
			Pair<Integer, Integer> imageSize, Pair<Integer, Integer> targetSize) {
		int width = imageSize.first;
		int height = imageSize.second;
		int targetWidth = targetSize.first;
		int targetHeight = targetSize.second;

		int limit = 100; // Caps the number of halving steps
		// Pre-decrement allows at most 99 halvings.
		while (0 != --limit) {
			int halfWidth = width / 2;
			int halfHeight = height / 2;
			if (halfWidth < targetWidth && halfHeight < targetHeight)
				break;
			width = halfWidth;
			height = halfHeight;
		}

		return new Pair<Integer, Integer>(width, height);
	}

	public static Pair<Integer, Integer> getImageSize(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the header is read, so no pixel memory is allocated; on a decode failure the sizes
		// come back as -1.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		return new Pair<Integer, Integer>(options.outWidth, options.outHeight);
	}

	public static File saveImage(Context context, Bitmap b, String fileName,
			boolean circled) {
		String imageDir = AppUtil.getImageDir(context);
		// Text after the last dot; it selects JPEG or PNG in compressToFile, and any other
		// extension makes the save fail.
		String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);

		File saveFile = new File(imageDir + "/" + fileName);

		File dir = new File(imageDir);
		if (!dir.isDirectory()) {
			saveFile.getParentFile().mkdirs();
		}

		boolean success = compressToFile(b, fileExt, saveFile);

		// Save rounded thumbnail image to file
		if (circled && success == true) {
			String thumbDir = imageDir + "/thumb";
			File thumbFile = new File(thumbDir + "/" + fileName);
			thumbFile.getParentFile().mkdirs();
			DeviceInfo deviceInfo = DeviceInfo.getInstance(context);
			Point screenSize = deviceInfo.getScreenSize();
			// The thumbnail side is 35% of the shorter screen side, e.g. 1080x1920 gives 378 px,
			// and only images at least that wide are scaled down.
			int size = screenSize.x < screenSize.y ? screenSize.x : screenSize.y;
			double factor = 0.35;
			size = (int) (size * factor);

			Bitmap thumb = b;

			if (b.getWidth() >= size)
				thumb = scaleBitmap(thumb, size);

			thumb = BitmapUtil.createRoundedBitmap(thumb);
			success = compressToFile(thumb, fileExt, thumbFile);
			// A failed thumbnail returns null even though the full image was already written.
			if (success == false)
				return null;
		} else if (!success) {
			return null;
		}

		return saveFile;
	}

	private static boolean compressToFile(Bitmap bitmap, String fileExt,
			File saveFile) {
		try {
			FileOutputStream out = new FileOutputStream(saveFile);
			if (fileExt.equalsIgnoreCase("jpg")) {
				return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			} else if (fileExt.equalsIgnoreCase("png")) {
				return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			out.close();
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	public static byte[] toJpegBytes(Bitmap b) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

}
