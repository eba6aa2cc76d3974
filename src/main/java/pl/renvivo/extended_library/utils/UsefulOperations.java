package pl.renvivo.extended_library.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Class of useful operations as:
 * 1. Model to String changing 
 * 2. Change arrays 
 */
public class UsefulOperations {

	/**
	 * Convert ArrayList to string for make SQL query
	 * 
	 * @param list
	 * @return
	 */
	public static String changeArrayListToBDString(ArrayList<? extends Object> list) {

		// Example: [a, b] prints as "[a, b]" and becomes ('a','b'), while an empty list gives
		// (''). A comma inside an element also becomes a separator.
		return list.toString().replace("[", "('").replace("]", "')").replace(",", "','").replace("' ", "'");
	}

	/**
	 * Change array to String for using in SQL
	 * 
	 * @param array
	 * @return
	 */
	public static String changeArrayToBDString(String[] array) {
		String result = "(";
		for (int i = 0; i < array.length; i++)
			result += "'" + array[i] + "',";

		// Drops the trailing comma, so {"a","b"} gives ('a','b'). An empty array gives ().
		result = (array.length > 0 ? result.substring(0, result.length() - 1) : result) + ")";

		return result;
	}

	/**
	 * Change Model object to readbale result
	 * 
	 * @param object
	 * @return
	 */
	public static String changeObjectToString(HashMap<?, ?> object) {

		// HashMap order is unspecified, so line order can change between calls. A null value
		// throws.
		Set<?> keys = object.keySet();

		Iterator<?> it = keys.iterator();
		String result = "";

		while (it.hasNext()) {
			Object value = it.next();
			result += value + ": " + object.get(value).toString() + "\n";
		}
		if (result.length() > 0)
			result = result.substring(0, result.length() - 1);

		return result;
	}

	/**
	 * Change table string to table
	 * 
	 * @param table_string
	 * @return
	 */
	public static String[] changeTableStringToTable(String table_string) {

		if (table_string == null)
			return null;

		// split drops trailing empty entries: "a,b," gives two elements, while "a,,b" keeps the
		// empty middle one.
		return table_string.split(",");
	}

	/**
	 * Change table to string
	 * 
	 * @param table
	 * @return
	 */
	public static String changeTableToTableString(String[] table) {
		String returned = "";

		for (int i = 0; i < table.length; i++)
			returned += table[i] + ",";

		// Reverse of changeTableStringToTable; an empty array gives "".
		if (returned.length() >= 1)
			returned = returned.substring(0, returned.length() - 1);

		return returned;
	}

	/**
	 * Generate MD5 coded String from String input
	 * 
	 * @param input
	 * @return
	 */
	public static String generateMD5(String input) {

		String hashText = null;

		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.reset();
			m.update(input.getBytes());
			byte[] digest = m.digest();
			// Signum 1 keeps the number positive. Leading zeros are kept, so the hash is always
			// 32 characters. getBytes uses the platform default charset.
			BigInteger bigInt = new BigInteger(1, digest);
			hashText = String.format("%032x", bigInt);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return hashText;
	}

	/**
	 * Getting Type face from assets dir
	 * 
	 * @param ctx
	 * @param font_file_name
	 * @return
	 */
	public static Typeface getFont(Context ctx, String font_file_name) {

		return Typeface.createFromAsset(ctx.getAssets(), font_file_name);
	}

	/**
	 * Copies your database from your local assets-folder to the just created empty
	 * database in the system folder, from where it can be accessed and handled. 
	 */
	public static void copyDataBaseIfNotExistsFromAssets(Context ctx, String file_path_in_assets) throws IOException {
		copyDataBaseIfNotExistsFromAssets(ctx, file_path_in_assets, false);
	}

	/**
	 * Copies your database from your local assets-folder to the just created empty
	 * database in the system folder, from where it can be accessed and handled.
	 * 
	 */
	public static void copyDataBaseIfNotExistsFromAssets(Context ctx, String file_path_in_assets, boolean delete_old_one)
			throws IOException {

		// Open your local db as the input stream
		InputStream myInput = null;
		OutputStream fileOutput = null;
		// The target is always named data_base, whatever the asset is called.
		String DB_PATH = "/data/data/" + ctx.getApplicationContext().getPackageName() + "/databases/";
		String DB_NAME = "data_base";
		int BUFFER_MAX = 2048;

		File out_base = new File(DB_PATH + DB_NAME);

		// An existing database is kept unless delete_old_one is true.
		if (out_base.exists()) {
			if (!delete_old_one)
				return; // To avoid overwriting data base if it already exists
			else
				out_base.delete();
		}

		File folder = new File(DB_PATH);

		if (!folder.exists())
			folder.mkdir();

		try {
			myInput = ctx.getAssets().open(file_path_in_assets);
			fileOutput = new FileOutputStream(out_base);

			// transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[BUFFER_MAX];
			int length;
			length = myInput.read(buffer);
			while (length > 0) {
				fileOutput.write(buffer, 0, length);
				length = myInput.read(buffer);
			}

		} catch (IOException e) {
			// The partial file is removed so the next call copies again, instead of returning
			// early because a file exists.
			out_base.delete();
			throw e;
		} finally {

			if (fileOutput != null) {
				fileOutput.flush();
				fileOutput.close();
			}

			if (myInput != null) {
				myInput.close();
			}
		}
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static void setBackground(View view, Drawable drawable) {
		// View.setBackground exists only from API 16.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}
	
	@SuppressWarnings("deprecation")
	public static float dpiToPixels(Context ctx, int dp) {
		// Example: 10 dp at density 2.0 gives 20 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp,
				ctx.getResources().getDisplayMetrics());
	}	
}
