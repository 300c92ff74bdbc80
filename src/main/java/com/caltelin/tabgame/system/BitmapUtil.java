package com.caltelin.tabgame.system;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.ExifInterface;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;

import com.caltelin.tabgame.R;

import java.io.File;

public class BitmapUtil {
	
	private static final String LOG_TAG = BitmapUtil.class.getName();
	
	/**
	 * Decode a image file (not rotated) and sample it down by a power of two based on the given bounds.
	 *
	 * @param path      the absolute path to the image file (usually captured by camera)
	 * @param reqWidth  the desired max width
	 * @param reqHeight the desired max height
	 * @param context   the context to access drawable resources
	 * @return the new bitmap drawable
	 */
	public static BitmapDrawable decodeSampledBitmapDrawableFromFile(String path, int reqWidth, int reqHeight, Context context) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the image size into options and allocates no pixels;
			// calculateInSampleSize needs outWidth and outHeight.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			// This must be reset, or the second decode would again return only bounds and no
			// bitmap.
			options.inJustDecodeBounds = false;
			BitmapDrawable d = new BitmapDrawable(context.getResources(), BitmapFactory.decodeFile(path, options));
			return d;
		} catch (OutOfMemoryError e) {
			Log.e(LOG_TAG, "", e);
		}
		return null;
	}
	
	/**
	 * Checks the EXIF rotation information, convert it to degree
	 *
	 * @param imageFile the image file
	 * @return the degree number (0 = 0 --- normal, 90 = 90 degree clockwise)
	 */
	public static int getRotation(File imageFile) {
		int rotation = 0;
		if (imageFile != null) {
			try {
				ExifInterface exif = new ExifInterface(imageFile.getPath());
				// A missing orientation tag defaults to normal, and mirrored or unknown
				// orientations fall to the default case. Both give 0.
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				
				switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotation = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotation = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotation = 270;
						break;
					default:
						break;
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "", e);
			}
		}
		return rotation;
	}
	
	/**
	 * Rotate a bitmap
	 *
	 * @param source        the bitmap to rotate
	 * @param angleInDegree the angle to rotate
	 * @return the rotated bitmap
	 */
	public static Bitmap rotateBitmap(Bitmap source, int angleInDegree) {
		Matrix matrix = new Matrix();
		matrix.setRotate(angleInDegree);
		
		Bitmap bitmap = null;
		
		try {
			bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
			// createBitmap may return the source itself when nothing changes, for example at 0
			// degrees. Recycling it then would invalidate the returned bitmap.
			if (source != bitmap) {
				source.recycle();
			}
			
		} catch (OutOfMemoryError e) {
			Log.e(LOG_TAG, "", e);
		}
		return bitmap;
	}
	
	/**
	 * Rotate a bitmap and scale it to the given size
	 *
	 * @param source        the bitmap to rotate
	 * @param factorX       the target width
	 * @param factorY       the target height
	 * @param angleInDegree the angle to rotate
	 * @return the rotated bitmap
	 */
	public static Bitmap scaleAndRotateBitmap(Bitmap source, float factorX, float factorY, int angleInDegree) {
		Matrix matrix = new Matrix();
		matrix.setRotate(angleInDegree);
		// preScale applies the scale before the rotation, so factorX and factorY are the target
		// size in the source's unrotated orientation. Example: 4000x3000 to 2000x1500 at 90
		// degrees gives a 1500x2000 bitmap.
		matrix.preScale(factorX / source.getWidth(), factorY / source.getHeight());
		
		Bitmap bitmap = null;
		
		try {
			bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
			if (source != bitmap) {
				source.recycle();
			}
		} catch (OutOfMemoryError e) {
			Log.e(LOG_TAG, "", e);
		}
		return bitmap;
	}
	
	/**
	 * The bounds come from the current activity's screen, not from the passed context.
	 */
	public static Bitmap decodeSampledBitmapFromFileToScreenDimension(String path, Context context) {
		Point dimension = Util.getScreenDimension(ActivityUtil.getCurrentActivity());
		return decodeSampledBitmapFromFile(path, dimension.x, dimension.y, context);
	}
	
	/**
	 * Decode a image file (not rotated) and sample it down by a power of two based on the given bounds.
	 *
	 * @param path      the absolute path to the image file (usually captured by camera)
	 * @param reqWidth  the desired max width
	 * @param reqHeight the desired max height
	 * @param context   the context to access drawable resources
	 * @return the new bitmap
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, float reqWidth, float reqHeight, Context context) {
		Bitmap image = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// This decode only fills in the bounds and returns null; the bitmap is assigned by the
			// second decode below.
			image = BitmapFactory.decodeFile(path, options);
			options.inSampleSize = calculateInSampleSize(options, (int) reqWidth, (int) reqHeight);
			options.inJustDecodeBounds = false;
			image = BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			Log.e(LOG_TAG, "", e);
		}
		return image;
	}
	
	/**
	 * Scale a drawable
	 *
	 * @param drawable the drawable
	 * @param width    the width in pixel
	 * @param height   the height in pixel
	 * @param context  the context to access drawable resources
	 * @return the scaled bitmap drawable
	 */
	public static Drawable resizeDrawable(Drawable drawable, int width, int height, Context context) {
		if (drawable == null || context == null) {
			return null;
		}
		BitmapDrawable d = null;
		try {
			// The drawable must be a BitmapDrawable. Other types throw ClassCastException, which
			// is not caught here.
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			d = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(bitmap, width, height, true));
		} catch (OutOfMemoryError e) {
			Log.e(LOG_TAG, "", e);
		}
		return d;
	}
	
	/**
	 * Scale a bitmap
	 *
	 * @param bitmap           the bitmap
	 * @param context          the context to access drawable resources
	 * @param keepOriginRatio  to keep the origin aspect ratio, will do a propotional scale based on the width and height of screen
	 * @return the scaled bitmap drawable
	 */
	public static Drawable resizeBitmapToScreenDimension(Bitmap bitmap, Context context, boolean keepOriginRatio) {
		if (bitmap == null || context == null) {
			return null;
		}
		
		BitmapDrawable d = null;
		
		// obtain display size
		Point dimension = Util.getScreenDimension(ActivityUtil.getCurrentActivity());
		
		float width = dimension.x;
		float height = dimension.y;
		if (keepOriginRatio) {
			float originWidth = bitmap.getWidth();
			float originHeight = bitmap.getHeight();
			// The longer side of the bitmap takes the full screen size on its own axis. Example:
			// screen 1080x1920 and bitmap 800x600 give 1080x810.
			if (originWidth > originHeight) {
				height = originHeight / originWidth * width;
			} else {
				width = originWidth / originHeight * height;
			}
		}
		
		try {
			d = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true));
		} catch (OutOfMemoryError e) {
			Log.e(LOG_TAG, "", e);
		}
		return d;
	}
	
	/**
	 * Scale a bitmap
	 *
	 * @param bitmap   the bitmap
	 * @param width    the width in pixel
	 * @param height   the height in pixel
	 * @param context  the context to access drawable resources
	 * @return the scaled bitmap drawable
	 */
	public static Drawable resizeBitmap(Bitmap bitmap, int width, int height, Context context) {
		if (bitmap == null || context == null) {
			return null;
		}
		
		BitmapDrawable d = null;
		try {
			d = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(bitmap, width, height, true));
		} catch (OutOfMemoryError e) {
			Log.e(LOG_TAG, "", e);
		}
		return d;
	}	
	
	/**
	 * Scale the drawable to refer to the view immediately within bounds.
	 *
	 * @param drawable the drawable to be resized
	 * @param view     the target view
	 * @param context  the context to access drawable resources
	 * @return the scaled image
	 */
	public static Drawable resizeToViewBounds(Drawable drawable, View view, Context context) {
		if (drawable != null && view != null) {
			float oldWidth = drawable.getIntrinsicWidth();
			float oldHeight = drawable.getIntrinsicHeight();
			final float newWidth;
			final float newHeight;
			// The aspect ratio is kept by fitting the drawable's longer side to the matching view
			// side. Example: 400x200 in a 300-wide view gives 300x150.
			if (oldWidth > oldHeight) {
				newWidth = view.getWidth();
				newHeight = (float) (oldHeight / oldWidth * newWidth);
			} else {
				newHeight = view.getHeight();
				newWidth = (float) (oldWidth / oldHeight * newHeight);
			}
			drawable = resizeDrawable(drawable, (int) newWidth, (int) newHeight, context);
		}
		return drawable;
	}
	
	/**
	 * Scale the drawable to the boundaries given.
	 *
	 * @param drawable    the drawable to be resized
	 * @param boundWidth  the target width
	 * @param boundHeight the target height
	 * @param context     the context to access drawable resources
	 * @return the scaled image
	 */
	public static Drawable resizeDrawableProportional(Drawable drawable, float boundWidth, float boundHeight, Context context) {
		if (drawable != null) {
			final float newWidth;
			final float newHeight;
			// This reduces to the bounds themselves, so 300x200 gives 300x200. The drawable's own
			// aspect ratio does not enter.
			if (boundWidth > boundHeight) {
				newWidth = boundWidth;
				newHeight = (float) (boundHeight / boundWidth * newWidth);
			} else {
				newHeight = boundHeight;
				newWidth = (float) (boundWidth / boundHeight * newHeight);
			}
			
			drawable = resizeDrawable(drawable, (int) newWidth, (int) newHeight, context);
		}
		return drawable;
	}
	
	/**
	 * Insert a water mark into the bottom-left corner of the given drawable
	 *
	 * @param drawable the drawable without water mark
	 * @param context  the context to access drawable resources
	 * @return the layer drawable
	 */
	public static Drawable insertWaterMark(Drawable drawable, Context context) {
		if (context == null || drawable == null) {
			return drawable;
		}
		
		Drawable watermark = ContextCompat.getDrawable(context, R.drawable.icon_fullscreen);
		if (watermark == null) {
			return drawable;
		}
		
		// determine size of watermark
		float watermarkWidth;
		float watermarkHeight;
		if (drawable.getIntrinsicWidth() > drawable.getIntrinsicHeight()) { // landscape
			// The watermark is a quarter of the image's longer side and keeps its own ratio.
			// Example: an 800x600 image and a 64x32 mark give a 200x100 mark.
			watermarkWidth = drawable.getIntrinsicWidth() / 4;
			watermarkHeight = watermarkWidth * watermark.getIntrinsicHeight() / watermark.getIntrinsicWidth();
			
		} else { // portrait
			watermarkHeight = drawable.getIntrinsicHeight() / 4;
			watermarkWidth = watermarkHeight * watermark.getIntrinsicWidth() / watermark.getIntrinsicHeight();
		}
		watermark = resizeDrawable(watermark, (int) watermarkWidth, (int) watermarkHeight, context);
		if (watermark == null) {
			return drawable;
		}
		
		// set watermark to bottom-left corner of the picture
		final Drawable[] layers = new Drawable[2];
		layers[0] = drawable;
		layers[1] = watermark;
		LayerDrawable layerDrawable = new LayerDrawable(layers);
		// The insets are left 0, top = image height - mark height, right = image width - mark
		// width, and bottom 0. This pins layer 1 to the bottom-left corner. Example: 800x600 with
		// 200x100 gives top 500 and right 600.
		layerDrawable.setLayerInset(1, 0, layers[0].getIntrinsicHeight() - layers[1].getIntrinsicHeight(), layers[0].getIntrinsicWidth()
		        - layers[1].getIntrinsicWidth(), 0);
		return layerDrawable;
	}
	
	/**
	 * Calculates the appropriate smallest sample size for an image that is rendered as bitmap
	 *
	 * @param options   the BitmapFactory.Options object that describes all options for rendering the bitmap
	 * @param reqWidth  the desired max width
	 * @param reqHeight the desired max height
	 * @return the appropriate sample size
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		
		// An image that already fits both bounds keeps a sample size of 1.
		if (height > reqHeight || width > reqWidth) {
			
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			
			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) >= reqHeight
			        && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
			
		}
		
		Log.d(LOG_TAG, "new calculated sample size: " + inSampleSize);
		return inSampleSize;
	}
	
	public static void scaleImage(ImageView view, int boundBoxInDp) {
		// Get the ImageView and its bitmap
		Drawable drawing = view.getDrawable();
		Bitmap bitmap = ((BitmapDrawable) drawing).getBitmap();
		
		// Get current dimensions
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		// Determine how much to scale: the dimension requiring less scaling is
		// closer to the its side. This way the image always stays inside your
		// bounding box AND either x/y axis touches it.
		float boundBoxInPx = dpToPx(boundBoxInDp, view.getContext());
		float xScale = boundBoxInPx / width;
		float yScale = boundBoxInPx / height;
		float scale = (xScale <= yScale) ? xScale : yScale;
		
		// Create a matrix for the scaling and add the scaling data
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		
		// Create a new bitmap and convert it to a format understood by the ImageView 
		Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		width = scaledBitmap.getWidth(); // re-use
		height = scaledBitmap.getHeight(); // re-use
		BitmapDrawable result = new BitmapDrawable(scaledBitmap);
		
		// Apply the scaled bitmap
		view.setImageDrawable(result);
		
		// Now change ImageView's dimensions to match the scaled image
		Gallery.LayoutParams params = (Gallery.LayoutParams) view.getLayoutParams();
		params.width = width;
		params.height = height;
		view.setLayoutParams(params);
	}
	
	public static Bitmap scaleImageFromResource(Resources res, int resourceId, int reqSize) {
		Bitmap image = null;
		
		final BitmapFactory.Options options = new BitmapFactory.Options();
		
		try {
			// calculate inSampleSize
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(res, resourceId, options);
			
			int originalImageSize;
			if (options.outHeight > options.outWidth) {
				originalImageSize = options.outHeight;
			} else {
				originalImageSize = options.outWidth;
			}
			// Integer division happens before rounding, so the result is floored: 1000 / 300 gives
			// 3. reqSize must not be 0. The decoder rounds the sample size down to a power of two.
			int scale = Math.round(originalImageSize / reqSize);
			
			
			// do decode with specified size
			BitmapFactory.Options options2 = new BitmapFactory.Options();
			options2.inSampleSize = scale;
			image = BitmapFactory.decodeResource(res, resourceId, options2);
			
		} catch (OutOfMemoryError e) {
			Log.e(LOG_TAG, "", e);
			return null;
		}
		
		return image;
	}
	
	/**
	 * Transforms dps to pixels relative to the current screen density
	 *
	 * @param screenResult the value in dp
	 * @param context      the context to access the display metrics
	 * @return the value in pixels
	 */
	public static int dpToPx(int screenResult, Context context) {
		Resources r = context.getResources();
		// Example: 48 dp gives 96 px at density 2.0 and 72 px at density 1.5.
		return Math.round(screenResult * r.getDisplayMetrics().density);
	}
	
	/**
	 * Load a image file, check its size and rotation info from EXIF.
	 * The image will be rotated according to the EXIF info and scaled if too small or oversize.<br></br>
	 * Note: Image file will be overwritten with the fixed picture.
	 *
	 * @param context          the context
	 * @param imageFile        the image file
	 * @param displayWidth     max width on device display
	 * @param displayHeight    max height on device display
	 * @param maxCMSizeWidth   max image width in pixels
	 * @param maxCMSizeHeight  max image height in pixels
	 * @param quality          the quality used to save the image
	 * @return the new rotated image file
	 */
	public static File postProcessing(Context context, File imageFile, float displayWidth, float displayHeight, float maxCMSizeWidth, float maxCMSizeHeight, int quality) {
		try {
			if (imageFile == null) {
				Log.e(LOG_TAG, "Path is null. Can not load and postprocess picture.");
				return null;
			}
			
			// get the angle to rotate
			int rotation = BitmapUtil.getRotation(imageFile);
			Log.i(LOG_TAG, "Image is rotated: " + rotation);
			
			// calculate scaled picture based on the specified display width and height
			Bitmap bitmap = BitmapUtil.decodeSampledBitmapFromFile(imageFile.getPath(), displayWidth, displayHeight, context);
			
			if (bitmap == null) {
				Log.e(LOG_TAG, "Bitmap is null. Can not load and postprocess picture.");
				// If the file cannot be decoded, it is returned unchanged.
				return imageFile;
			} else {
				Bitmap shrinkedBitmap = null;
				
				// check if width or height are smaller than the display bounds
				if (bitmap.getHeight() < displayHeight || bitmap.getWidth() < displayWidth) {
					// scale to the display bounds keeping the ratio; the adjusted bounds are also used by the fallback below
					if (bitmap.getHeight() > bitmap.getWidth()) {
						// Example: a 600x800 bitmap and a 1080x1920 display give a 1440x1920
						// target.
						displayWidth = displayHeight / bitmap.getHeight() * bitmap.getWidth();
					} else {
						displayHeight = displayWidth / bitmap.getWidth() * bitmap.getHeight();
					}
					
					shrinkedBitmap = scaleAndRotateBitmap(bitmap, displayWidth, displayHeight, rotation);
				} else {
					// check if we need to shrink down to the max size
					if (bitmap.getHeight() > maxCMSizeHeight || bitmap.getWidth() > maxCMSizeWidth) {
						// shrink down to the max size keeping the ratio
						final float newWidth;
						final float newHeight;
						if (bitmap.getHeight() > bitmap.getWidth()) {
							// Example: 3000x4000 with a 1600x1600 maximum gives 1200x1600.
							newWidth = maxCMSizeHeight / bitmap.getHeight() * bitmap.getWidth();
							newHeight = maxCMSizeHeight;
						} else {
							newHeight = maxCMSizeWidth / bitmap.getWidth() * bitmap.getHeight();
							newWidth = maxCMSizeWidth;
						}
						
						shrinkedBitmap = scaleAndRotateBitmap(bitmap, newWidth, newHeight, rotation);
						
					} else {
						// keep actual size
						shrinkedBitmap = rotateBitmap(bitmap, rotation);
					}
				}
				
				// If above failed we load again in SampleSize mode and make sure we get an appropriate picture
				if (shrinkedBitmap == null) {
					shrinkedBitmap = BitmapUtil.decodeSampledBitmapFromFile(imageFile.getPath(), displayWidth, displayHeight, context);
				}
				
				// save it back to the image file
				if (shrinkedBitmap != null) {
					// This overwrites the input file, and the recycled bitmap must not be used
					// afterwards.
					StorageUtil.saveImageFile(imageFile, shrinkedBitmap, quality);
					shrinkedBitmap.recycle();
				} else {
					Log.e(LOG_TAG, "Bitmap is null. Can not load and postprocess picture.");
				}
			}
			
		} catch (Exception e) {
			Log.e(LOG_TAG, "", e);
		} catch (Error e) {
			Log.e(LOG_TAG, "", e);
		}
		
		return imageFile;
	}
	
	public static Bitmap decodeAndScaleBase64(Context context, String thumbnailInBase64, float scaleFactor) {
		// Flag 0 is Base64.DEFAULT.
		byte[] imageAsBytes = Base64.decode(thumbnailInBase64, 0);
		Bitmap image = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
		
		float densityForThumbnail = context.getResources().getDisplayMetrics().density;
		try {
			// The target size is original × screen density × scaleFactor. Example: 50x40 at
			// density 2 and factor 1.5 gives 150x120.
			image = scaleAndRotateBitmap(image, (int) (image.getWidth() * densityForThumbnail * scaleFactor), (int) (image.getHeight()
			        * densityForThumbnail * scaleFactor), 0);
		} catch (Exception e) {
			Log.e(LOG_TAG, "", e);
		}
		return image;
	}
	
}
