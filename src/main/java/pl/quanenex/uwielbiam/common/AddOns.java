/*
 * Static helpers with no shared state: they load asset fonts, resolve a folder on external
 * storage, pick Polish plural forms, format minutes, seconds, dates and Roman numerals, set up a
 * WebView with a matching CSS block, and check bundled image assets by file name.
 */
package pl.quanenex.uwielbiam.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.util.MonthDisplayHelper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import pl.quanenex.uwielbiam.R;

public class AddOns {
	
	public static final int SINGULAR = 0;
	public static final int PLURAL_GENITIVE = 2;
	public static final int PLURAL_NOMINATIVE = 1;
	public static final int NORMAL = 0;
	public static final int BOLD = 1;

	/**
	 * BOLD gets one asset font; NORMAL and any other value get the regular one. A new Typeface is
	 * created from the asset on every call.
	 */
	public static Typeface getTypeFace(Context c, int type){
		if(type == AddOns.BOLD){
			return Typeface.createFromAsset(c.getAssets(), "font/PTS75F.ttf");
		} else {
			return Typeface.createFromAsset(c.getAssets(), "font/PTS55F.ttf");
		}
	}
	
	public static File getRoot(Context c){
		// The sd_path resource is appended to the storage path with no separator added, so it must
		// begin with one.
		return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + c.getString(R.string.sd_path));
	}
	
	/**
	 * Return declension form of Polish words for the count "n":
	 * SINGULAR, PLURAL_NOMINATIVE or PLURAL_GENITIVE
	 *
	 * @param n
	 */
	public static int getPluralDeclention(int n){
	    // Worked cases: 1 gives SINGULAR. 12 and 112 fall in the 10 to 19 band of n % 100 and give
	    // PLURAL_GENITIVE. 22 and 104 end in 2 to 4 and give PLURAL_NOMINATIVE. 0, 5 and 21 give
	    // PLURAL_GENITIVE.
	    if(n == 1){
	    	return SINGULAR; //one day
	    } else if((n % 100) >= 10 && (n % 100) < 20 ) {
	    	return PLURAL_GENITIVE;
	    } else {
	    	if( (n%10) >= 2 && (n%10) < 5 ){
	    		return PLURAL_NOMINATIVE;
	    	} else {
	    		return PLURAL_GENITIVE;
	    	}
	    }
	}
	
	/**
	 * Set string time label
	 * 
	 * @param time
	 */
	public static void setTimeLabel(Context c, TextView tv, int time){
		// time counts minutes. Below 360 it is shown as is. Up to 2879 it is shown as whole hours,
		// so 500 gives 8. From 2880 it is shown as whole days, so 3000 / 24 / 60 gives 2.
		if(time < 360){
			tv.setText(time + c.getString(R.string.minutes_abbr));
			return;
		}
		if(time < 2880){
			tv.setText((time / 60) + c.getString(R.string.hour_abbr));
		} else {
			tv.setText((time / 24 / 60) + c.getString(R.string.days));
		}
	}
	
	public static String getDurationString(int seconds) {
		// Example: 3725 gives "01:02:05". Hours are not wrapped, so 100 hours print as "100".
		int hours = seconds / 3600;
		int minutes = (seconds % 3600) / 60;
		seconds = seconds % 60;

		return twoDigitString(hours) + ":" + twoDigitString(minutes) + ":" + twoDigitString(seconds);
	}

	public static String twoDigitString(int number) {

		if (number == 0) {
			return "00";
		} else if (number / 10 == 0) {
			return "0" + number;
		} else {
			return String.valueOf(number);
		}
	}
	
	public static String IntegerToRomanNumeral(int input) {
	    // Values outside 1 to 3999 come back as decimal text. Otherwise the loops subtract from
	    // the largest value down, with the subtractive pairs between them, so 1994 yields
	    // "MCMXCIV".
	    if (input < 1 || input > 3999) 
	        return String.valueOf(input);
	    String s = "";
	    while (input >= 1000) {
	        s += "M";
	        input -= 1000;
	    }
	    while (input >= 900) {
	        s += "CM";
	        input -= 900;
	    }
	    while (input >= 500) {
	        s += "D";
	        input -= 500;
	    }
	    while (input >= 400) {
	        s += "CD";
	        input -= 400;
	    }
	    while (input >= 100) {
	        s += "C";
	        input -= 100;
	    }       
	    while (input >= 90) {
	        s += "XC";
	        input -= 90;
	    }
	    while (input >= 50) {
	        s += "L";
	        input -= 50;
	    }       
	    while (input >= 40) {
	        s += "XL";
	        input -= 40;
	    }
	    while (input >= 10) {
	        s += "X";
	        input -= 10;
	    }       
	    while (input >= 9) {
	        s += "IX";
	        input -= 9;
	    }
	    while (input >= 5) {
	        s += "V";
	        input -= 5;
	    }       
	    while (input >= 4) {
	        s += "IV";
	        input -= 4;
	    }
	    while (input >= 1) {
	        s += "I";
	        input--;
	    }
	    return s;
	}

	public static String makeDateString(MonthDisplayHelper mHelper, int day) {
		// MonthDisplayHelper months start at 0, so index 0 becomes "01".
		return mHelper.getYear() + "-" + twoDigitString(mHelper.getMonth()+1) + "-" + twoDigitString(day);
	}

	@SuppressLint("NewApi")
	public static void setWebView(WebView browser){
		browser.getSettings().setJavaScriptEnabled(true);
		browser.getSettings().setGeolocationEnabled(true);
		browser.getSettings().setBuiltInZoomControls(false);
		browser.setBackgroundColor(Color.TRANSPARENT);
		// setLayerType is only available from API 11
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			browser.setLayerType(View.LAYER_TYPE_SOFTWARE , null);
		} 
	}
	/**
	 * Set default html style tag
	 */
	public static String setCssStyleString() {

		// The style block names the regular asset font myface and applies it to the body in white.
		return "<style type=\"text/css\">" + "@font-face {font-family: 'myface';" + "src: url('file:///android_asset/font/PTS55F.ttf'); }"
				+ "body {" + "font-family: myface; font-size: medium; line-height:20px; color: white; padding: 0;margin: 0.5em 0;}" +
						"p{margin: 0;}"
				+ "</style>";
	}
	
	public static boolean isFileInAssets(Context context, File f){
		// Only the bare file name is matched, exactly and case-sensitively, against the listing of
		// the img asset folder. A listing failure returns false.
		String f_name = f.getName();
		boolean value = false;
		try {
					List<String> assets = Arrays.asList(context.getResources().getAssets().list("img"));
					value =  assets.contains(f_name);
					
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return value;
			
	}
	
}
