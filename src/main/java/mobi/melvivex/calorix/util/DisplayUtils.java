/*
 * Turns app data into display strings and bitmaps for the UI: calorie, gram, height, weight and
 * quantity labels, relative dates, HTML links, plus scaled image loading and body metrics. Every
 * member is a static helper, and label text comes from the string resources of the Context passed
 * in. The only shared state is the one decimalFormat instance that most formatters use. The food
 * helpers caloriesForPortion, convertToGrams and describeMeasure use one rule to choose a weight
 * measure: a negative index picks the second measure when there are several, and the first
 * otherwise.
 */
package mobi.melvivex.calorix.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.db.exercise.FoodInfo;
import app.db.exercise.WeightMeasure;
import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.DiaryEntry;

public class DisplayUtils {
	/**
	 * Pattern "#.#" prints at most one decimal and drops a trailing zero, so 12.34 becomes "12.3"
	 * and 5.0 becomes "5".
	 */
	public static DecimalFormat decimalFormat =new DecimalFormat("#.#");

    /**
     * Storage Permissions
     */
    private static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static boolean isSupportedDevice() {

        // Returns true with no check of the device.
        return true;
    }

	/**
	 * Calories rounded to one decimal, then a space and the KCal string, e.g. 152.46 gives "152.5"
	 * and the label.
	 */
	public static String formatKcal(Context context, float calories) {
		Resources res = context.getResources();
		return decimalFormat.format(calories) + " " + res.getString(R.string.KCal);
	}

	/**
	 * Format calorie content for given food and measure.
	 * @param context
	 * @param food
	 * @param measureId
	 * @return formatted string
	 */
	public static String caloriesForPortion(Context context, FoodInfo food, int measureId) {
		Resources res = context.getResources();
		List<WeightMeasure> wmList = food.getWeightMeasures();
		float calories = food.getCalories();
		// Base calories are per 100 g and are scaled by the chosen measure's gram weight: 250 kcal
		// with a 40 g measure gives 250 * 40 / 100 = 100. An empty or null list, an index at or
		// past the list size, or a non-positive weight leave the per-100 g value.
		if (wmList!=null && wmList.size()>0 && measureId<wmList.size()) {
			// A negative index selects the default measure: index 1 when there are two or more
			// measures, otherwise index 0.
			if (measureId<0) {
				if (wmList.size()>1) measureId = 1;
				else measureId = 0;
			}
			WeightMeasure wm = wmList.get(measureId);
			if (wm.getGrWeight()>0)
				calories = calories * wm.getGrWeight() / 100f;
		}
		return decimalFormat.format(calories) + " " + res.getString(R.string.KCal);
	}

	public static String formatDateShort(Date date, Context context) {
		Resources res = context.getResources();
		if (date==null) return res.getString(R.string.date_unknown);
		SimpleDateFormat formatter =
			new SimpleDateFormat();
		formatter.setTimeZone(TimeZone.getDefault());
		formatter.applyPattern(res.getString(R.string.date_pattern));
		java.util.Calendar calNow = java.util.Calendar.getInstance(TimeZone.getDefault());
		// Adds the zone and DST offsets to the UTC millis and divides by 86,400,000 ms per day,
		// giving a local calendar day number, so two times on the same local date give the same
		// number whatever their hour.
		int now = (int) ((calNow.getTimeInMillis() + calNow.get(java.util.Calendar.ZONE_OFFSET) + calNow.get(java.util.Calendar.DST_OFFSET)) / 86400000L);
		calNow.setTime(date);
		int day = (int) ((calNow.getTimeInMillis() + calNow.get(java.util.Calendar.ZONE_OFFSET) + calNow.get(java.util.Calendar.DST_OFFSET)) / 86400000L); 
		// Positive means the date is in the past: 1 gives yesterday, 0 today, -1 tomorrow, and any
		// other gap falls through to date_pattern.
		int difference = now - day; 
		if (difference==1) {
			return res.getString(R.string.date_yesterday);
		} else if (difference==0) {
			return res.getString(R.string.date_today);
		} else if (difference==-1) {
			return res.getString(R.string.date_tomorrow);
		}
		return formatter.format(date);
	}

	public static Bitmap toBitmap(Drawable drawable) {
	    // A BitmapDrawable's own bitmap is returned as is, so later changes to the result also
	    // show in the drawable.
	    if (drawable instanceof BitmapDrawable) {
	        return ((BitmapDrawable)drawable).getBitmap();
	    }

	    // Any other drawable is drawn once into a new ARGB_8888 bitmap sized to its intrinsic
	    // width and height.
	    Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap); 
	    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	    drawable.draw(canvas);
	    return bitmap;
	}

	/**
	 * Resolves an image to a bitmap no wider than maxwidth: content URIs are decoded through the
	 * content resolver, other URLs go through CachedQuery, and if neither yields a bitmap the
	 * image is fetched over the network.
	 */
	@SuppressWarnings("deprecation")
	public static Bitmap loadScaledBitmap(String url, int maxwidth, Context _context) {
		Bitmap mBitmap = null;
		CachedQuery cq = new CachedQuery(_context);
		// try to open local file first
		if (url.startsWith("content://")) {
			try {
				BitmapFactory.Options bo = new BitmapFactory.Options();
			    // RGB_565 uses 2 bytes per pixel instead of 4, halving memory for images that need
			    // no alpha.
			    bo.inPreferredConfig = Bitmap.Config.RGB_565;
			    InputStream is = _context.getContentResolver().openInputStream(Uri.parse(url));
			    try {
			        mBitmap = BitmapFactory.decodeStream(is, null, bo);
			    } finally {
			        if (is != null) is.close();
			    }
			} catch (Exception e) {
				// A failure leaves mBitmap null, so the network fetch below runs with the content
				// URL.
				Log.e("URLImageParser", "Couldn't get image", e);
			}
		} else {
			// try to load cached bitmap
			try {
				// The matched prefix is 20 characters long, so substring(20) keeps only the path
				// and appends it to the service base URL.
				if (url.startsWith("https://food.example"))
					url = ServiceLocator.getServiceUrl() + url.substring(20);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mBitmap = cq.getCachedImage(url, maxwidth);
		}
		if (mBitmap==null) {
			// nothing loaded yet: fetch the image
			Bitmap fetched = null;
			try {
				AjaxCallback<Bitmap> cb = new AjaxCallback<Bitmap>();
	        	cb.url(url).type(Bitmap.class);
	        	cq.sync(cb);
	        	// The result is read right after sync returns, so the request has completed within
	        	// this call.
	        	fetched = cb.getResult();
	        	// if failed to get bitmap，or sizing failed, don't display anything
				if (fetched != null && fetched.getWidth()>maxwidth) {
					// Downscales keeping the aspect ratio: width 1200 with maxwidth 600 gives
					// scale 0.5 and a 600 by half-height bitmap. The unscaled bitmap is then
					// recycled to free its pixels at once.
					float scale = ((float)maxwidth) / fetched.getWidth();
	            	mBitmap = Bitmap.createScaledBitmap(fetched, 
	            		(int)(fetched.getWidth()*scale), (int)(fetched.getHeight()*scale), false);
	            	fetched.recycle();
				} else {
					mBitmap = fetched;
				}
			} catch (OutOfMemoryError e) {
				// On OutOfMemoryError the unscaled fetched bitmap, or null, is returned and the
				// BitmapAjaxCallback cache is cleared. Any error from clearing is ignored.
				mBitmap = fetched;
				// try to clear cache
				try {
					BitmapAjaxCallback.clearCache();
				} catch (Throwable e2) {
				}
			}
		} else {
			// A bitmap from the content resolver or the cache is scaled by the same rule, and its
			// source is recycled once the copy exists.
			if (mBitmap.getWidth()>maxwidth) {
				float scale = ((float)maxwidth) / mBitmap.getWidth();
            	int width = (int)(mBitmap.getWidth()*scale);
				int height = (int)(mBitmap.getHeight()*scale);
				Bitmap scaled = Bitmap.createScaledBitmap(mBitmap, width, height, false);
				// recycle
				mBitmap.recycle();
				mBitmap = scaled;
			}
		}
		return mBitmap;
	}

	public static String getPathFromUri(Intent data, Context context) {

		// Looks up the intent's data URI in the MediaStore DATA column; returns null when no row
		// matches or the column is absent.
		Uri selectedImage = data.getData();
		String[] filePathColumn = { MediaStore.Images.Media.DATA };

		Cursor cursor = context.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		String filePath = null;
		try {
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				if (columnIndex >= 0) filePath = cursor.getString(columnIndex);
			}
		} finally {
			cursor.close();
		}

        return filePath;
	}
	/**
	 * Decode one bitmap from content uri.
	 * @param context - context
	 * @param uri - image uri
	 * @param targetSize - preferred size of the longer side
	 * @return decoded bitmap
	 */
	public static Bitmap decodeSampledBitmap(Context context, Uri uri,
            float targetSize) throws FileNotFoundException, IOException, SecurityException {          
          // The first stream is used only to read dimensions: with inJustDecodeBounds no pixels
          // are returned, but outWidth and outHeight are filled.
          InputStream in = context.getContentResolver().openInputStream(uri);
        	// Decode image size
        	BitmapFactory.Options o = new BitmapFactory.Options();
		    o.inJustDecodeBounds = true;
		    o.inDither=true;
		    o.inPreferredConfig=Bitmap.Config.ARGB_8888;
		    BitmapFactory.decodeStream(in,null,o);
		    in.close();

		    int outHeight = o.outHeight;
          int outWidth = o.outWidth;
		    
          // Dimensions of -1 mean the stream could not be decoded as an image, so the method
          // returns null.
          if (outHeight == -1 || outWidth == -1) return null;

          // decode dimensions we are interested in
          float numerator = (float) (outHeight > outWidth ? outHeight : outWidth);
          float denominator = targetSize;
          
          double sampleSize = 1f;
          // Ratio of the longer side to targetSize, e.g. 4000x3000 with target 1000 gives 4.0.
          // Images already within the target keep 1.
          if (numerator > denominator) sampleSize = (numerator / denominator);
          
          BitmapFactory.Options options = new BitmapFactory.Options();
          // Rounded down to a power of two: 4000x3000 at target 1000 decodes at 1000x750. Target
          // 1500 gives ratio 2.67 and sample 2, so the result is 2000x1500, larger than the
          // target.
          options.inSampleSize = largestPowerOfTwo(sampleSize);
          options.inDither=true;
		    options.inPreferredConfig=Bitmap.Config.ARGB_8888;
          
          // A second stream is opened because the bounds pass consumed and closed the first.
          InputStream in2 = context.getContentResolver().openInputStream(uri);
          
        	Bitmap bitmap = BitmapFactory.decodeStream(in2, null, options);
        	in2.close();
      	return bitmap;
      }
	/**
	 * Return the largest power-of-two not greater than the parameter, at least 1.
	 * @param n - reference
	 * @return largest power of two
	 */
	private static int largestPowerOfTwo(double n) {
		// Math.floor, then highestOneBit keeps the top set bit: 6.9 gives 6, then 4. Values below
		// 1 floor to 0, which maps to 1.
		int f = Integer.highestOneBit((int) Math.floor(n));
		return (f==0) ? 1 : f;
	}
	
	public static String formatTimeAgo(Date date, Context context) {
		Resources res = context.getResources();
		// A null date or the epoch-zero time counts as no date and gives an empty string.
		if (date==null || date.getTime()==0) return "";
		long offset = System.currentTimeMillis() - date.getTime();
		offset = offset / 1000; // seconds ago
		// Under one hour the result is whole minutes, rounded down, e.g. 150 s gives 2 with the
		// plural minute label. A future date gives a negative offset, lands here too and shows as
		// one minute.
		if (offset < 3600) { // seconds in a hour
			if (offset<60)offset = 60; // prevent 0 minutes ago message
			return (offset / 60) + " " +
				((offset/60)==1?res.getString(R.string.date_before_minute):res.getString(R.string.date_before_minutes))
				+ " " + res.getString(R.string.date_before_ago);
		} else if (offset<(3600*24)) {
			return (offset / 3600) + " " + 
				((offset/3600)==1?res.getString(R.string.date_before_hour):res.getString(R.string.date_before_hours))
				+ " " + res.getString(R.string.date_before_ago);
		}
		Calendar calNow = Calendar.getInstance();
		int yearCurrent = calNow.get(Calendar.YEAR);
		calNow.setTime(date);
		int yearPast = calNow.get(Calendar.YEAR);
		int resourceId = R.string.date_before_date_format;
		// Older than a day, an absolute date is shown, using the full format only when its year
		// differs from the current year.
		if (yearCurrent!=yearPast) resourceId = R.string.date_before_date_full_format;
		SimpleDateFormat formatter =
			new SimpleDateFormat(res.getString(resourceId));
		return formatter.format(date);
	}

	public static String formatGrams(Context context, float grams) {
		Resources res = context.getResources();
		return decimalFormat.format(grams) + " " + res.getString(R.string.g);
	}

	public static String formatPortionWeight(Context context, float qty, FoodInfo food, int measureIdx) {
		Resources res = context.getResources();
		// Grams come from convertToGrams, so its measure choice and scaling apply here too.
		float grams = convertToGrams(context, qty, food, measureIdx);
		return decimalFormat.format(grams) + " " + res.getString(R.string.g);
	}

	public static String formatHeight(float height, boolean useImperial, Context context) {
		Resources res = context.getResources();
		if (useImperial) {
			// Height is in centimeters, at 30.48 cm per foot and 2.54 cm per inch. 180 cm gives 5
			// ft with 27.6 cm left, which rounds to 11 in. The feet part is left out below one
			// foot.
			int foots = (int)(height / 30.48f);
			float inches = height - (float)foots * 30.48f;
			int in = Math.round(inches / 2.54f);

			return (foots>0?(foots+" "+res.getText(R.string.ft)+" "):"") + in + " " + res.getText(R.string.in);
		}

		return decimalFormat.format(height) + " " + res.getText(R.string.cm);
	}

	public static String formatWeight(float weight, boolean useImperial, Context context) {
		Resources res = context.getResources();
		if (useImperial) {
			// Weight is in kilograms, at 2.2046225 lbs per kg, so 70 kg shows as 154.3 lbs.
			float pounds = weight * 2.2046225f;

			return decimalFormat.format(pounds) + " " + res.getString(R.string.lbs);
		}

		// Metric weights under 1 kg switch to grams, so 0.25 becomes 250 with the g label. 1 kg
		// and above stay in kg.
		return decimalFormat.format(weight>=1f?weight:weight*1000f) + " " + (weight>=1f?(res.getString(R.string.kg)):(res.getString(R.string.g)));
	}
	/**
	 * Format quantity for diary entry. Supports weight measures.
	 * @param entry - diary entry
	 * @param context - context
	 * @param displayGrams - show weight in grams
	 * @return formatted
	 */
	public static String formatEntryQuantity(DiaryEntry entry, Context context, boolean displayGrams) {
		// An entry with no named weight measure is labeled only by its measure code.
		if (entry.getWeightMeasure()==null) {
			Resources res = context.getResources();
			// measure codes: 0 grams, 1 milliliters, 2 pieces, 5 minutes, otherwise servings
			switch(entry.getMeasure()) {
				case 0:{
					return decimalFormat.format(entry.getQty()) + " " + res.getString(R.string.measure_g);
				}
				case 1:{
					return decimalFormat.format(entry.getQty()) + " " + res.getString(R.string.measure_ml);
				}
				case 2:{
					return decimalFormat.format(entry.getQty()) + " " + res.getString(R.string.measure_pcs);
				}
				case 5:{
					return decimalFormat.format(entry.getQty()) + " " + res.getString(R.string.measure_minute);
				}
				default:{
					return decimalFormat.format(entry.getQty()) + " " + res.getString(R.string.measure_srvng);
				}
			}
		}
		// When the quantity equals the measure's gram weight, only that number is shown, with the
		// gram label only if displayGrams is set.
		if (entry.getQty()==entry.getWeightMeasureGramms()) {
			return decimalFormat.format(entry.getWeightMeasureGramms()) +
					(displayGrams?(" " + context.getResources().getString(R.string.g)):"");
		}
		// Otherwise the result is the quantity and the measure text, plus the measure's grams in
		// parentheses when they are positive and displayGrams is set.
		return (decimalFormat.format(entry.getQty())+" "+
				entry.getWeightMeasure()
				+ (((entry.getWeightMeasureGramms()>0) && displayGrams)?(" ("+ decimalFormat.format(entry.getWeightMeasureGramms()) +
						context.getResources().getString(R.string.g)+")"):""));
		
	}
	/**
	 * Get string representation of portion measure for the food
	 * @param f - food entry
	 * @param context
	 * @param measureIdx
	 * @return description of default measure
	 */
	public static String describeMeasureShort(FoodInfo f, Context context, int measureIdx) {
		// Same text as describeMeasure with includeGrams fixed to true.
		return describeMeasure(f, context, measureIdx, true);
	}
	/**
	 * Get string representation of portion measure for the food
	 * @param f - food entry
	 * @param context
	 * @param measureIdx
	 * @param includeGrams - include weight of measure unit
	 * @return description of default measure
	 */
	public static String describeMeasure(FoodInfo f, Context context, int measureIdx, boolean includeGrams) {
		List<WeightMeasure> measures = f.getWeightMeasures();

		// With no weight measures, a fixed per-unit label is picked by measure code and measureIdx
		// is not used.
		if (measures==null || measures.size()==0) {
			Resources res = context.getResources();
			// measure codes: 0 grams, 1 milliliters, 2 pieces, 5 minutes, otherwise servings
			switch(f.getMeasure()) {
				case 0:{
					return res.getString(R.string.measure_100g);
				}
				case 1:{
					return res.getString(R.string.measure_100ml);
				}
				case 2:{
					return res.getString(R.string.measure_1pcs);
				}
				case 5:{
					return res.getString(R.string.measure_minute);
				}
				default:{
					return res.getString(R.string.measure_1srvng);
				}
			}
		}

		// A non-negative index is used as is and is not range-checked here, so it must be below
		// the list size.
		if (measureIdx<0) {
			if (measures.size()>1) measureIdx = 1;
			else measureIdx = 0;
		}
		WeightMeasure wm = measures.get(measureIdx);
		// A measure of exactly 100 g shows only its description, without the weight.
		if (wm.getGrWeight()==100) return wm.getDescription();
		return wm.getDescription() + (((wm.getGrWeight()>0) && includeGrams)?(" (" + decimalFormat.format(wm.getGrWeight()) +
				context.getResources().getString(R.string.g)+")"):"");
	}

	/**
	 * Translates all found links in the text into HTML links.
	 * @param eT - input string
	 * @return output string with <a href=''>HREF</a> tags
	 */
	public static String linkify(String eT) {
		String result = eT;
		if (eT!=null && eT.length()>0) {
			StringBuffer sb = new StringBuffer(eT.length());
			// Matches a scheme (http, https, ftp, telnet, file) followed by slashes or
			// backslashes, or a www prefix, then a run of URL-like characters.
			Pattern p = Pattern.compile("((((https?|ftp|telnet|file):((//)|(\\\\))+)|(www.))+[\\w\\d:#@%/;$()~_?\\+-=\\\\.&]*)");
			Matcher m = p.matcher(eT);
			while (m.find()) {
				String href = m.group(0);
				String link = href;
				// check if link is inside word
				int idx = m.end();
				// A match not followed by whitespace or the end of the text is skipped. Its text
				// is copied unchanged by the next appendReplacement or by appendTail.
				if ((idx<eT.length()) && !Character.isWhitespace(eT.charAt(idx))){
					continue;
				}
				if (link.substring(0,4).equalsIgnoreCase("http")
						|| link.substring(0,3).equalsIgnoreCase("ftp")
						|| link.substring(0,4).equalsIgnoreCase("teln")
						|| link.substring(0,4).equalsIgnoreCase("file")) {
					
				} else {
					link = "https://" + link;
				}
				// quoteReplacement keeps any $ or backslash in the link literal; appendReplacement
				// would otherwise treat them as group references.
				m.appendReplacement(sb, Matcher.quoteReplacement("<a href='" + link + "'>" + link + "</a>"));
			}
			m.appendTail(sb);
			result = sb.toString();
		}
		return result;
	}


	public static String formatTime(Date date, Context context) {
		Resources res = context.getResources();
		// A null date gives an empty string. Otherwise the time is formatted in the default zone
		// with the time_pattern resource.
		if (date==null) return "";
		SimpleDateFormat formatter =
			new SimpleDateFormat();
		formatter.setTimeZone(TimeZone.getDefault());
		formatter.applyPattern(res.getString(R.string.time_pattern));
		return formatter.format(date);
	}

	public static float convertToGrams(Context context, float qty, FoodInfo food, int measureIdx) {
		List<WeightMeasure> measures = food.getWeightMeasures();
		// Returns qty * weight / 100 when a measure applies, e.g. qty 150 with a 40 g measure
		// gives 60. With no list, an out-of-range index or a non-positive weight, qty is returned
		// unchanged.
		if (measures!=null && measures.size()>0 && measureIdx<measures.size()) {
			if (measureIdx<0) {
				if (measures.size()>1) measureIdx = 1;
				else measureIdx = 0;
			}
			WeightMeasure wm = measures.get(measureIdx);
			if (wm.getGrWeight()>0) return qty * wm.getGrWeight() / 100f;
		}
		return qty;
	}

    /**
     * Checks if the app has permission to write to device storage
     *
     * If the app does not has permission then the user will be prompted to grant permissions
     *
     * @param activity
     */
    public static void requestStoragePermission(Activity activity) {
        // Check if we have write permission
        int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Only the write permission is checked, but both are requested with request code 1. The
        // user's answer reaches the activity's onRequestPermissionsResult.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    storagePermissions,
                    1
            );
        }
    }

	public static float calculateBmi(float weightin, float heightin) {
		// Weight divided by height squared, in whatever units the caller passes. For example, 70
		// and 1.75 give about 22.86.
		return weightin / (heightin * heightin);
	}

	public static float calculateBmr(boolean male, float weight, float height, float age, float activity) {
		if(!male) {
			// The activity factor is applied before rounding to a whole number. Male example:
			// weight 80, height 180, age 30 gives 1858, and with activity 1.2 that is 2229.6,
			// which rounds to 2230.
			return Math.round(((655 + (9.6f * weight)) + (1.8f * height - (4.7f * age))) * activity);
		} else {
			return Math.round((66 + (13.7f * weight) + (5 * height) - (6.8f * age)) * activity);
		}
	}

    /**
     * Returns true with no condition.
     */
    public static boolean isAllowed() {

        return true;
    }

    /**
     * Returns true with no condition.
     */
    public static boolean isEnabled() {
        return true;
    }
}
