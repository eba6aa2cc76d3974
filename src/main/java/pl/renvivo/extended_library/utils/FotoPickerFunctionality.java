/*
 * Helpers that let an activity take a photo with the camera or pick one from the gallery, and then
 * turn the result into a file and a bitmap. A caller builds a timestamped file uri in the public
 * Pictures directory and starts the camera or a gallery chooser with the request codes defined
 * here. In onActivityResult it uses checkIfResultForClass and checkActivityResult to get the file.
 * getScalledBitmapFromFile decodes that file downsampled and turned upright from its EXIF
 * orientation, and getSquareBitmapFromFile crops the centre square from the result.
 */
package pl.renvivo.extended_library.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FotoPickerFunctionality {

	/**
	 * Request codes passed to startActivityForResult and tested by checkActivityResult and
	 * checkIfResultForClass.
	 */
	public static final int PICK_FROM_CAMERA = 1001;
	public static final int PICK_FROM_RESOURCE = 1002;

	public static Uri getUriFormFile(File file) {
		return (file == null ? null : Uri.fromFile(file));
	}

	/**
	 * Creating file place to save photo
	 * 
	 * @param ctx
	 * @return
	 */
	public static File cretateFileForFoto(Context ctx) {

		// The File is only a path; nothing is created on disk here.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				createFotoName());
	}

	/**
	 * Creating Uri for taking photo
	 * 
	 * @param ctx
	 * @return
	 */
	public static Uri createUriForFile(Context ctx) {
		return getUriFormFile(cretateFileForFoto(ctx));
	}

	protected static String createFotoName() {

		// The pattern has one-second resolution, so two photos named within the same second get
		// the same file name.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String formattedDate = format.format(new Date());

		return formattedDate + ".jpg";
	}

	/**
	 * The camera puts a small bitmap in the data extra when no EXTRA_OUTPUT is given; otherwise
	 * this returns null.
	 */
	public static Bitmap getBitmapthumbnail(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null && extras.containsKey("data")) {
			return (Bitmap) extras.get("data");
		} else
			return null;
	}

	public static void getPhotoFromCamera(Uri file_uri, Activity activity) {

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		if (file_uri != null)
			intent.putExtra(MediaStore.EXTRA_OUTPUT, file_uri);

		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

		activity.startActivityForResult(intent, PICK_FROM_CAMERA);
	}

	public static void getPhotoFromGallery(Activity activity) {
		Intent gintent;
		gintent = new Intent();
		try {

			gintent.setType("image/*");
			gintent.setAction(Intent.ACTION_GET_CONTENT);

			// The result arrives in the activity's onActivityResult with PICK_FROM_RESOURCE.
			activity.startActivityForResult(Intent.createChooser(gintent, "Select Picture"), PICK_FROM_RESOURCE);

		} catch (Exception e) {
			// If the chooser cannot start, the exception message is shown as a toast.
			Toast.makeText(activity.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();

		}
	}

	/**
	 * Returns null for any other request code, and whenever resolving the path throws.
	 */
	public static File checkActivityResult(Uri camera_file_uri, int requestCode, Intent data, Activity activity) {

		File photo_file = null;

		if (requestCode == PICK_FROM_CAMERA) {
			try {
				// Without a result intent, or without a uri in it, the photo is at camera_file_uri.
				if (data != null && data.getData() != null) {
					// If getPathFromUri returns null, new File throws NullPointerException, which
					// the catch turns into a null result.
					photo_file = new File(getPathFromUri(data.getData(), activity));
				} else {
					if (camera_file_uri != null)
						photo_file = new File(camera_file_uri.getPath());
				}

			} catch (Exception e) {

				e.printStackTrace();
			}

		} else if (requestCode == PICK_FROM_RESOURCE) {

			try {

				// A null data intent, or a null path, also ends in the catch with a null result.
				photo_file = new File(getPathFromUri(data.getData(), activity));

			} catch (Exception e) {

				e.printStackTrace();
			}
		}

		return photo_file;
	}

	/**
	 * Reads the MediaStore DATA column of the first row. Returns null when the query yields no
	 * cursor or no row.
	 */
	public static String getPathFromUri(Uri contentUri, Activity activity) {
		String res = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = activity.getContentResolver().query(contentUri, proj, null, null, null);
		if (cursor != null) {
			// getColumnIndexOrThrow throws IllegalArgumentException when the provider has no DATA
			// column; checkActivityResult catches it.
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst())
				res = cursor.getString(column_index);
			cursor.close();
		}
		return res;
	}

	@SuppressLint("NewApi")
	public static Bitmap rotateBitmapIfNeeded(Bitmap photo, String image_path) {
		try {
			// An unreadable file gives an IOException, and the bitmap is then returned unchanged.
			ExifInterface exif = new ExifInterface(image_path);
			String tag_orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

			if (tag_orientation != null && !tag_orientation.equals("")) {
				// EXIF orientation 8 gets a 270 degree turn, 6 or 7 get 90 degrees and 3 gets 180.
				// Any other value below 6 leaves the bitmap as decoded.
				if (Integer.parseInt(tag_orientation) >= ExifInterface.ORIENTATION_ROTATE_90 || Integer.parseInt(tag_orientation) == ExifInterface.ORIENTATION_ROTATE_180) {
					Matrix matrix = new Matrix();
					if (Integer.parseInt(tag_orientation) == ExifInterface.ORIENTATION_ROTATE_270)
						matrix.postRotate(270);
					else if (Integer.parseInt(tag_orientation) == ExifInterface.ORIENTATION_ROTATE_180)
						matrix.postRotate(180);
					else
						matrix.postRotate(90);

					// With filter set to true, createBitmap returns a smoothed rotated copy; for a
					// 90 or 270 degree turn, width and height swap.
					photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true); // rotating
																													// bitmap
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return photo;
	}

	/**
	 * Getting scalled Bitmap from File
	 * 
	 * @param image_file
	 * @param REQUIRED_SIZE
	 * @return
	 */
	public static Bitmap getScalledBitmapFromFile(File image_file, final int REQUIRED_SIZE) {

		BitmapFactory.Options optionsBounds = new BitmapFactory.Options();
		optionsBounds.inJustDecodeBounds = true;
		// A bounds-only decode allocates no pixels and fills in only outWidth and outHeight.
		BitmapFactory.decodeFile(image_file.getAbsolutePath(), optionsBounds);

		int width_tmp = optionsBounds.outWidth;
		int height_tmp = optionsBounds.outHeight;
		int scale = 1;

		// Example: a 3000x2000 image with REQUIRED_SIZE 500 gives scale 3000/500 = 6, which
		// BitmapFactory rounds down to the power of two 4, decoding at 750x500. An image smaller
		// than REQUIRED_SIZE in both dimensions keeps scale 1. REQUIRED_SIZE must be positive, or
		// the division throws.
		if (width_tmp >= REQUIRED_SIZE || height_tmp >= REQUIRED_SIZE) {

			if (width_tmp > height_tmp)
				scale = width_tmp / REQUIRED_SIZE;
			else
				scale = height_tmp / REQUIRED_SIZE;
		}

		BitmapFactory.Options optionsDecodeBitmap = new BitmapFactory.Options();
		optionsDecodeBitmap.inSampleSize = scale;
		Bitmap bitmap = BitmapFactory.decodeFile(image_file.getAbsolutePath(), optionsDecodeBitmap);

		// Rotation runs after downsampling, so it works on the smaller bitmap.
		bitmap = rotateBitmapIfNeeded(bitmap, image_file.getAbsolutePath());

		return bitmap;
	}

	/**
	 * Getting square Bitmap cropped from the center of the photo scaled to
	 * REQUIRED_SIZE
	 * 
	 * @param image_file
	 * @param REQUIRED_SIZE
	 * @return
	 */
	public static Bitmap getSquareBitmapFromFile(File image_file, final int REQUIRED_SIZE) {
		Bitmap _bitmap = getScalledBitmapFromFile(image_file, REQUIRED_SIZE);

		Bitmap cropedBitmap;
		// Example: a 750x500 bitmap gives x = 375 - 250 = 125, which yields the centred 500x500
		// square.
		if (_bitmap.getWidth() >= _bitmap.getHeight()) {

			cropedBitmap = Bitmap.createBitmap(_bitmap, _bitmap.getWidth() / 2 - _bitmap.getHeight() / 2, 0,
					_bitmap.getHeight(), _bitmap.getHeight());

		} else {

			// Example: a 500x750 bitmap gives y = 375 - 250 = 125 and a 500x500 square.
			cropedBitmap = Bitmap.createBitmap(_bitmap, 0, _bitmap.getHeight() / 2 - _bitmap.getWidth() / 2,
					_bitmap.getWidth(), _bitmap.getWidth());
		}

		return cropedBitmap;
	}

	/**
	 * Checking if result from foto or gallery was on this activity
	 * 
	 * @param requestCode
	 * @return
	 */
	public static boolean checkIfResultForClass(int requestCode) {
		// Returns true only for the two codes here, so an activity can route any other result to
		// its own handling.
		if (requestCode == PICK_FROM_CAMERA || requestCode == PICK_FROM_RESOURCE)
			return true;
		else
			return false;
	}
}
