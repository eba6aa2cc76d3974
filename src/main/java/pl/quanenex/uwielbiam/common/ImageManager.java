/*
 * Loads bitmaps from URLs, files or streams, and caches downloaded images on disk under a name
 * built from the URL's MD5 hash. A single shared instance holds the storage mode. The mode selects
 * either the app cache directory or a folder on external storage. Writing, existence checks and
 * lookups all read the mode, so switching it changes where earlier downloads are looked for. When
 * asked for a small image, decoding reads the image bounds first and subsamples it to the target
 * view's size. The nested task does the loading in the background and reports the bitmap, or a
 * failure, to a LoaderInterface.
 */
package pl.quanenex.uwielbiam.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;

import pl.renvivo_extended_library.list_queue.ListTaskQueue;
import pl.renvivo_extended_library.list_queue.QueueTask;
import pl.quanenex.uwielbiam.view.LoaderInterface;
import pl.quanenex.uwielbiam.view.LoadingImage;

public class ImageManager {
	/**
	 * Created on the first getInstance call and reused after that, so the mode and folder state
	 * are shared by every caller.
	 */
	private static ImageManager instance = null;

	private static final int MAX_CONCURRENT_TASKS_NUMBER = 5;
	private static final int DOWNLOAD_CACHE = 16;
	/**
	 * Storage modes held in image_manager_mode. DOWNLOAD_CACHE, the default, uses the context
	 * cache directory. DOWNLOAD_FOR_SD_CARD uses root_for_sd.
	 */
	private static final int DOWNLOAD_FOR_SD_CARD = 15;
	private static final String DIRECTORY = "/Android/data/pl.quanenex.uwielbiam/img/";
	/**
	 * Size of the read buffer for network and file reads, and of each read chunk.
	 */
	private static final int BYTE_ARRAY_LENGTH = 8192;
	private static final String DEFAULT_TYPE = "jpg";

	public File root_for_sd = new File(Environment.getExternalStorageDirectory() + DIRECTORY);

	/**
	 * Remembers a successful mkdirs so later calls skip the check. If creation fails it stays
	 * false, and the next call tries again.
	 */
	private boolean SD_folder_exists = false;
	private ArrayList<String> imagesToDownload;
	private int image_manager_mode = DOWNLOAD_CACHE;
	private int images_downloaded_count = 0;
	private int active_downloading_tasks = 0;

	/**
	 * Get instance of ImageManager
	 */
	public static ImageManager getInstance() {
		if (instance == null) {
			instance = new ImageManager();
		}
		return instance;
	}

	protected void initialSDFolderIfNeeded() {
		if (!SD_folder_exists) {
			SD_folder_exists = mkDirIfNotExists(root_for_sd);
		}
	}

	/**
	 * root_path is used as a full path here, unlike the Bitmap overload. The extension after the
	 * last dot is passed as type, or null if the name has no dot.
	 */
	public boolean saveFileToPath(String root_path, String image_name, byte[] byte_file) {
		File path_file = new File(root_path);
		mkDirIfNotExists(path_file);
		int type_position = image_name.lastIndexOf(".");
		String file_type = null;
		if (type_position >= 0) {
			file_type = image_name.substring(type_position + 1);
		}
		return insertByteArrayToPath(byte_file, path_file, image_name, file_type);
	}

	public boolean saveFileToPath(String root_path, String image_name, Bitmap bitmap) {
		// Here root_path is taken relative to root_for_sd. An extension of "png" selects PNG
		// compression, and anything else selects JPEG.
		File path_file = new File(root_for_sd.getAbsolutePath() + File.separator + root_path);
		mkDirIfNotExists(path_file);
		int type_position = image_name.lastIndexOf(".");
		String file_type = null;
		if (type_position >= 0) {
			file_type = image_name.substring(type_position + 1);
		}
		return insertBitmapToPath(bitmap, path_file, image_name, file_type);
	}

	protected Bitmap getFromFile(File file, View image, Context context, boolean is_small_image) {
		// A null or missing file gives null. The view's current width and height are used; before
		// layout these are 0, and that falls back to a full-size decode.
		if (file != null && file.exists()) {
			if (is_small_image && image != null) {
				return getSmallerBitmapFromFile(file, context, image.getWidth(), image.getHeight());
			} else {
				return getBitmapFromFile(file);
			}
		}
		return null;
	}

	public Bitmap getFromInputStream(InputStream in, View image, Context context, boolean is_small_image) {
		// No target size when is_small_image is false or the view is null, so the stream is
		// decoded at full size.
		if (in == null) {
			return null;
		} else {
			if (is_small_image && image != null) {
				return getSmallerBitmapFromInputStream(in, context, image.getWidth(), image.getHeight());
			} else {

				return BitmapFactory.decodeStream(in);
			}
		}
	}

	public Bitmap downloadByteImageAndSave(String source_url, View image, Context context, boolean is_small_image) {
		if (source_url == "" || source_url == null) {
			return null;
		}
		Log.i("downloadByteImageAndSave", "source: " + source_url);
		// The cache name is the MD5 of the whole URL plus the text after its last dot, e.g.
		// ".../a.png" gives "<hex>.png". With no dot after the last slash the extension is jpg.
		String image_type = getFileType(source_url);
		String image_name_md5 = getMD5ImageName(source_url, image_type);

		// A cache hit skips the network. The lookup and the later write both use the directory
		// chosen by the current mode, so they stay consistent.
		if (imageExists(context, image_name_md5)) {
			if (is_small_image && image != null) {
				return getSmallerBitmapFromPath(image_name_md5, context, image.getWidth(), image.getHeight());
			} else {
				return getBitmapFromPath(image_name_md5, context);
			}
		} else {
			// A null or empty download skips the write and returns null.
			byte[] byte_array = downloadByteArray(source_url);
			Log.d("downloadByteImageAndSave", "data byte[]: " + (byte_array == null ? 0 : byte_array.length));
			if (byte_array != null && byte_array.length > 0) {
				if (image_manager_mode == DOWNLOAD_FOR_SD_CARD) {
					// Only the external folder may need creating first; the cache directory is
					// taken from the context.
					initialSDFolderIfNeeded();
					insertByteArrayToPath(byte_array, root_for_sd, image_name_md5, image_type);
				} else {
					insertByteArrayToPath(byte_array, context.getCacheDir(), image_name_md5, image_type);
				}
				// Existence is checked again instead of trusting the write's return value. If the
				// write failed, no file exists, and the method falls through to null.
				if (imageExists(context, image_name_md5)) {
					if (is_small_image && image != null) {
						return getSmallerBitmapFromPath(image_name_md5, context, image.getWidth(), image.getHeight());
					} else {
						return getBitmapFromPath(image_name_md5, context);
					}
				}
			}
		}
		return null;
	}

	public Bitmap downloadBitmapFromSourceURL(String source_url) {
		try {
			// Any exception, from a bad URL to a network error or a decode failure, is printed and
			// gives null.
			InputStream in = new java.net.URL(source_url).openStream();
			Bitmap mIcon11 = BitmapFactory.decodeStream(in);
			in.close();
			return mIcon11;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static byte[] downloadByteArray(String source_url) {
		byte[] data = null;
		BufferedInputStream in = null;

		try {
			in = new BufferedInputStream(new URL(source_url).openStream(), BYTE_ARRAY_LENGTH);
			data = downloadByteArrayByInputStream(in);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
		}
		return data;
	}

	public static byte[] getByteArrayFromFile(File file) {
		byte[] data = null;
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			data = downloadByteArrayByInputStream(in);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
		}
		return data;
	}

	/**
	 * Reads until read returns -1, so an empty stream gives a zero-length array and an IOException
	 * gives null. The method also closes the stream it is given, so callers must not reuse it
	 * afterwards.
	 */
	public static byte[] downloadByteArrayByInputStream(InputStream in) {
		byte[] data = null;
		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();

		int bytesRead = 0;

		try {
			byte[] byteArray = new byte[BYTE_ARRAY_LENGTH];
			dataStream.flush();
			while (bytesRead >= 0) {
				bytesRead = in.read(byteArray);
				if (bytesRead > 0) {
					dataStream.write(byteArray, 0, bytesRead);
				}
			}
			data = dataStream.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
				if (dataStream != null)
					dataStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	public static Bitmap downloadBitmapByByteArray(String source_url) {
		byte[] data = downloadByteArray(source_url);

		if (data == null) {
			return null;
		} else {
			BitmapFactory.Options o = new BitmapFactory.Options();
			// Returns null when the bytes cannot be decoded as an image.
			return BitmapFactory.decodeByteArray(data, 0, data.length, o);
		}
	}

	public static int calculateInSampleSize(int realWidth, int realHeight, int reqWidth, int reqHeight) {
		// Raw height and width of image
		Log.i("image", "width:" + reqWidth + ", height:" + reqHeight);
		Log.i("image real", "width:" + realWidth + ", height:" + realHeight);
		int inSampleSize = 1;

		// A zero requested size, as from a view not yet laid out, means no subsampling.
		if (reqHeight == 0 || reqWidth == 0) {
			return inSampleSize;
		}
		// Subsampling happens only when both real dimensions exceed the request. The smaller
		// truncated ratio is taken so neither side drops below the request. Example: 1000x3000 for
		// 300x300 gives width ratio 3 and height ratio 10, so 3.
		if (realHeight > reqHeight && realWidth > reqWidth) {
			int heightRatio = (int) ((float) realHeight / (float) reqHeight);
			int widthRatio = (int) ((float) realWidth / (float) reqWidth);

			inSampleSize = heightRatio > widthRatio ? widthRatio : heightRatio;
		}

		return inSampleSize;
	}

	public void loadImageFromUrl(Context c, String url, LoaderInterface listener, boolean is_small,
			LoadingImage image) {
		// Starts the task directly, while the queue variant below hands it to a ListTaskQueue at
		// the given position.
		new DownloadImageTaskAndSaveIfNeed(c, url, listener, is_small, image).execute();
	}

	public void loadImageFromFile(Context c, File file, LoaderInterface listener, boolean is_small, LoadingImage image) {
		new DownloadImageTaskAndSaveIfNeed(c, file, listener, is_small, image).execute();
	}

	public void loadImageFromUrlWithQueue(Context c, String url, LoaderInterface listener, boolean is_small,
			LoadingImage image, int queue_position, ListTaskQueue queue) {
		new DownloadImageTaskAndSaveIfNeed(c, url, listener, is_small, image).executeForQueue(queue, queue_position,
				new Void[] {});
	}

	public void setImageMenagerToDownloadFromSDCard() {
		// No method here switches back, and the instance is shared, so the mode stays in effect
		// for every later call.
		image_manager_mode = DOWNLOAD_FOR_SD_CARD;
	}

	/**
	 * image_path is a bare file name, resolved under the folder for the current mode.
	 */
	protected File getFileFromPath(String image_path, Context context) {
		File file_dir;
		if (image_manager_mode == DOWNLOAD_FOR_SD_CARD) {
			initialSDFolderIfNeeded();
			file_dir = root_for_sd;
		} else {
			file_dir = context.getCacheDir();
		}
		return new File(file_dir, image_path);
	}

	public Bitmap getSmallerBitmapFromPath(String image_path, Context context, int dest_width, int dest_height) {
		Bitmap bitmap;
		File image_file = getFileFromPath(image_path, context);
		boolean exists = image_file.exists();
		boolean read = image_file.canRead();
		Log.i("file exists", "file exists: " + exists + " can read: " + read);
		// The existence and readability values above are only logged. A missing file makes
		// decodeFile return null. A non-positive size gives a full-size decode.
		if (dest_width > 0 && dest_height > 0) {
			int optional_scale = getScaleForSmallImage(image_file, dest_width, dest_height);
			bitmap = BitmapFactory.decodeFile(image_file.toString(), getSmallBitmapOptions(optional_scale));
			Log.d("getSmallerBitmap", String.format("file: %s is null: " + (bitmap == null), image_file.toString()));
		} else {
			bitmap = getBitmapFromPath(image_path, context);
		}
		return bitmap;
	}

	protected Bitmap getSmallerBitmapFromFile(File file, Context context, int dest_width, int dest_height) {
		Bitmap bitmap;
		if (dest_width > 0 && dest_height > 0) {
			int optional_scale = getScaleForSmallImage(file, dest_width, dest_height);
			Log.i("image scale", ":" + optional_scale);
			bitmap = BitmapFactory.decodeFile(file.toString(), getSmallBitmapOptions(optional_scale));
		} else {
			bitmap = getBitmapFromFile(file);
		}
		return bitmap;
	}

	protected Bitmap getSmallerBitmapFromInputStream(InputStream in, Context context, int dest_width, int dest_height) {
		Bitmap bitmap;
		if (dest_width > 0 && dest_height > 0) {
			// Buffered, so the stream can go back to its start after the bounds are read.
			in = new BufferedInputStream(in);
			int optional_scale = getScaleForSmallImage(in, dest_width, dest_height);
			Log.i("image scale", ":" + optional_scale);
			bitmap = BitmapFactory.decodeStream(in, null, getSmallBitmapOptions(optional_scale));
		} else {
			bitmap = BitmapFactory.decodeStream(in);
		}
		return bitmap;
	}

	public Bitmap getBitmapFromPath(String image_path, Context context) {
		File image_file = getFileFromPath(image_path, context);
		return getBitmapFromFile(image_file);
	}

	protected Bitmap getBitmapFromFile(File file) {
		return BitmapFactory.decodeFile(file.toString());
	}

	private int getScaleForSmallImage(File f, int req_width, int req_height) {

		BitmapFactory.Options bitmap_options = new BitmapFactory.Options();

		// With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and returns no
		// pixels. That gives the real size cheaply before the real decode.
		bitmap_options.inJustDecodeBounds = true;

		// if image size > dest image size calculate scale for this image
		BitmapFactory.decodeFile(f.toString(), bitmap_options);
		return calculateInSampleSize(bitmap_options.outWidth, bitmap_options.outHeight, req_width, req_height);
	}

	/**
	 * The stream must support mark and reset; the BufferedInputStream wrapper provides that. If
	 * reset throws, the error is only printed, and the second decode starts from wherever the
	 * stream stands.
	 */
	private int getScaleForSmallImage(InputStream in, int req_width, int req_height) {

		BitmapFactory.Options bitmap_options = new BitmapFactory.Options();

		bitmap_options.inJustDecodeBounds = true;

		// if image size > dest image size calculate scale for this image
		in.mark(Integer.MAX_VALUE);
		BitmapFactory.decodeStream(in, null, bitmap_options);
		try {
			in.reset();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return calculateInSampleSize(bitmap_options.outWidth, bitmap_options.outHeight, req_width, req_height);
	}

	private String getMD5ImageName(String image_url, String type) {
		return generateMD5(image_url) + "." + type;
	}

	/**
	 * "a.png" gives "png". No dot after the last slash, or a trailing dot, gives "jpg".
	 */
	public static String getFileType(String source_url) {
		String file_type;
		int type_position = source_url.lastIndexOf(".");
		// A dot before the last slash, as in "host.com/img", belongs to the host or a folder, not
		// the file. Such a URL therefore gets the default extension. Any query text after the
		// extension is kept, so "a.png?x=1" gives "png?x=1".
		if (type_position < 0 || type_position < source_url.lastIndexOf("/")) {
			file_type = DEFAULT_TYPE;
		} else {
			file_type = source_url.substring(type_position + 1);
			if (file_type.length() <= 0) {
				file_type = DEFAULT_TYPE;
			}
		}
		return file_type;
	}

	private BitmapFactory.Options getSmallBitmapOptions(int optional_scale) {
		BitmapFactory.Options optional_options = new BitmapFactory.Options();
		optional_options.inSampleSize = optional_scale;
		return optional_options;
	}

	private String generateMD5(String s) {
		String hashedString = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.reset();
			digest.update(s.getBytes());
			// The BigInteger hex form drops leading zeros, so a name can be shorter than 32
			// characters. If hashing throws, null is returned, and getMD5ImageName then builds the
			// name "null." plus the type.
			hashedString = new BigInteger(1, digest.digest()).toString(16);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hashedString;
	}

	public void deleteAllImages() {
		// Only direct entries of the external folder are removed; the cache directory is
		// untouched. listFiles gives null when the folder does not exist.
		File[] files = root_for_sd.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			f.delete();
		}
	}
	
	public boolean imageExists(Context c, String image_name) {
		boolean file_exists = false;
		// A null or empty name gives false without any disk access. The folder follows the current
		// mode, the same one getFileFromPath uses.
		if (image_name != null && image_name.length() > 0) {
			File image_file;
			if (image_manager_mode == DOWNLOAD_FOR_SD_CARD) {
				image_file = new File(root_for_sd.getPath() + "/" + image_name);
			} else {
				image_file = new File(c.getCacheDir() + "/" + image_name);
			}

			file_exists = (image_file.exists() ? true : false);
		}

		return file_exists;
	}

	protected Bitmap.CompressFormat chooseCompressFormatForImage(String file_type) {
		if (file_type == null) {
			return Bitmap.CompressFormat.JPEG;
		} else if (file_type.equals("png")) {
			return Bitmap.CompressFormat.PNG;
		} else {
			return Bitmap.CompressFormat.JPEG;
		}
	}

	/**
	 * Returns true only after the stream was flushed and closed without error. The second close in
	 * finally only runs cleanup after a failure.
	 */
	public boolean insertBitmapToPath(Bitmap bitmap, File path, String file_name, String type) {
		boolean result = false;
		File file = new File(path, file_name);
		OutputStream fOut = null;
		try {
			fOut = new FileOutputStream(file);
			bitmap.compress(chooseCompressFormatForImage(type), 90, fOut);
			fOut.flush();
			fOut.close();
			result = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fOut != null)
					fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * A null array raises NullPointerException inside the try. The general catch turns that into a
	 * false result.
	 */
	public boolean insertByteArrayToPath(byte[] bytes, File path, String file_name, String type) {

		boolean result = false;
		File file = new File(path, file_name);
		OutputStream fOut = null;
		try {
			fOut = new FileOutputStream(file);

			fOut.write(bytes, 0, bytes.length);
			fOut.flush();
			fOut.close();

			result = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fOut != null)
					fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	public boolean mkDirIfNotExists(File file) {
		boolean existOrCreated = true;
		// An existing path counts as success, even if it is a plain file. A failed mkdirs, or any
		// exception, gives false.
		if (!file.exists()) {
			try {
				existOrCreated = file.mkdirs();
			} catch (Exception e) {
				existOrCreated = false;
			}
		}
		return existOrCreated;
	}

	protected boolean checkIfValidUrl(String url) {
		// Checks only that the string is non-empty; null input throws.
		return (url.length() > 0) ? true : false;
	}

	/**
	 * Carries either a URL or a file. The file constructor leaves source_url null, so listener
	 * callbacks for file loads receive a null URL.
	 */
	public class DownloadImageTaskAndSaveIfNeed extends QueueTask<Void, Void, Bitmap> {

		LoaderInterface listener = null;

		String source_url;
		File file = null;
		Context context;
		View image;
		boolean is_small_image = false;

		DownloadImageTaskAndSaveIfNeed(Context context, File file, LoaderInterface listener, boolean is_small,
				View image) {
			this.listener = listener;
			this.file = file;
			this.context = context;
			this.image = image;
			this.is_small_image = is_small;
		}

		DownloadImageTaskAndSaveIfNeed(Context context, String url, LoaderInterface listener, boolean is_small,
				View image) {
			this.listener = listener;
			source_url = url;
			Log.i("downloadImageTask", url);
			this.context = context;
			this.image = image;
			this.is_small_image = is_small;
		}

		@Override
		protected Bitmap doInBackground(Void... arg0) {
			// A set file selects the local path; otherwise the URL is downloaded and cached
			// through the shared manager's current mode.
			return file == null ? downloadByteImageAndSave(source_url, image, context,
					is_small_image) : getFromFile(file, image, context, is_small_image);

		}

		private Bitmap downloadImageFromUrlNoSave() {
			Log.d("ImageManager", "doInBackground");
			return downloadBitmapFromSourceURL(source_url);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A null bitmap from any step reports failure; without a listener the result is
			// dropped.
			if (listener != null) {
				if (result != null) {
					listener.onLoadImageEnd(source_url, result);
				} else {
					listener.onLoadImageFailed(source_url);
				}
			}
			super.onPostExecute(result);
		}
	}

}
