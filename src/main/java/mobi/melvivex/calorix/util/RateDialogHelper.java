/*
 * Counts app launches in the app's preferences file. Once there have been at least three launches
 * and three days have passed since the first, it shows a dialog asking the user to rate the app.
 * The Rate and No buttons set the ratedontshowagain flag through the same editor the counter used,
 * which ends all later counting and dialogs. Later only dismisses, so the dialog comes back on the
 * next launch that meets both thresholds.
 */
package mobi.melvivex.calorix.util;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import mobi.melvivex.calorix.R;

/**
 * Helper class for rate app dialog. 
 */
public class RateDialogHelper {
	public static void showRateDialogIfNeeded(final Context context) {
		SharedPreferences prefs = context.getSharedPreferences("mobi.melvivex.calorix_preferences", Context.MODE_PRIVATE);		
		// Once the flag is set, the method returns before changing any counter.
		if (prefs.getBoolean("ratedontshowagain", false)) {
			return;
		}
		SharedPreferences.Editor prefsEditor = prefs.edit();
		
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		prefsEditor.putLong("launch_count", launch_count);
		
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0L);  
		// The first launch time is stored only while the saved value is still 0.
		if (date_firstLaunch==0L) {  
		    date_firstLaunch = System.currentTimeMillis();  
		    prefsEditor.putLong("date_firstlaunch", date_firstLaunch);  
		}
		if (launch_count >= 3) {  
		    // Three days is 259,200,000 ms, which fits in an int. After both thresholds are met,
		    // every later call shows the dialog again, because the count keeps growing.
		    if (System.currentTimeMillis() >= date_firstLaunch +   
		            (3 * 24 * 60 * 60 * 1000)) {
		    	showRateDialog(context, prefsEditor);
		    }  
		}
		// show() does not wait for a button press, so the counters are saved before the user
		// answers. Any choice made later is committed separately by the button handlers.
		prefsEditor.commit();
	}
	/**
	 * Show rate app dialog.
	 * @param context - context
	 * @param prefsEditor - prefs editor
	 */
	public static void showRateDialog(final Context context, final SharedPreferences.Editor prefsEditor) {
		final Dialog dialog = new Dialog(context);
		dialog.setTitle(context.getResources().getString(R.string.rate_title));

		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);

		TextView tv = new TextView(context);
		tv.setText(context.getResources().getString(R.string.rate_msg));
		// setWidth takes pixels, so the message width does not scale with screen density.
		tv.setWidth(240);
		tv.setPadding(4, 0, 4, 10);
		ll.addView(tv);

		Button b1 = new Button(context);
		b1.setText(context.getResources().getString(R.string.rate_btn_rate));
		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Opens this package's store page. If no app handles market links, the
					// exception is swallowed and the flag is still saved.
					context
							.startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse("market://details?id=mobi.melvivex.calorix")));
				} catch (ActivityNotFoundException e) {
					// No app can open the market link; still save the choice below.
				}
				// With a null editor the buttons only dismiss and no choice is stored.
				if (prefsEditor != null) {
					prefsEditor.putBoolean("ratedontshowagain", true);
					prefsEditor.commit();
				}
				dialog.dismiss();
			}
		});
		ll.addView(b1);

		Button b2 = new Button(context);
		b2.setText(context.getResources().getString(R.string.rate_btn_later));
		b2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		ll.addView(b2);

		Button b3 = new Button(context);
		b3.setText(context.getResources().getString(R.string.rate_btn_no));
		b3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (prefsEditor != null) {
					prefsEditor.putBoolean("ratedontshowagain", true);
					prefsEditor.commit();
				}
				dialog.dismiss();
			}
		});
		ll.addView(b3);

		dialog.setContentView(ll);
		dialog.show();
	}

}
