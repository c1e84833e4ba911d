/*
 * Checkbox preference that connects or disconnects Google Fit syncing. Turning it on while the
 * profile has Fit off and mClient is null opens GoogleFitActivity. Turning it off while Fit is on
 * asks for confirmation and, if confirmed, deletes on a background thread each diary entry whose
 * guid starts with "fit:", showing a progress dialog until done. In every case the new state is
 * written to the base preference and the UserProfile, and its modification time is recorded.
 */
package mobi.melvivex.calorix.ui.preferences;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Toast;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.DiaryEntry;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.activity.account.GoogleFitActivity;

import needle.Needle;

import needle.UiRelatedTask;

import com.google.android.gms.common.api.GoogleApiClient;

import app.db.exercise.LogStore;

public class GoogleFitPreference extends CheckBoxPreference {

	public static final String TAG = "GoogleFitPreference";

	private static final int REQUEST_OAUTH = 1;

	private static final String DATE_FORMAT = "yyyy.MM.dd HH:mm:ss";

	private static final String AUTH_PENDING = "auth_state_pending";
	private boolean authInProgress = false;
	private GoogleApiClient mClient = null;
	Context context;

	public GoogleFitPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;

	}

	@Override
	protected boolean persistBoolean(boolean value) {
		UserProfile userProfile = UserProfile.getInstance();

		// Only a real change acts: checking an already enabled box or unchecking a disabled one
		// skips straight to saving.
		if (value && !userProfile.isUseGoogleFit()) {
			if(mClient == null) {
				Intent intent_header = new Intent(context, GoogleFitActivity.class);
				Bundle bundle_header = new Bundle();

				intent_header.putExtras(bundle_header);
				context.startActivity(intent_header);
			}
		} else if (!value && userProfile.isUseGoogleFit()) {
			new AlertDialog.Builder(context)
					.setTitle(context.getResources().getString(R.string.google_fit_disconnect_alert_title))
					.setMessage(context.getResources().getString(R.string.google_fit_disconnect_alert))
					.setPositiveButton(context.getResources().getString(R.string.btn_delete),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {

									// Touching outside does not close it, but back does; it is
									// dismissed in thenDoUiRelatedWork on the UI thread whatever
									// doWork returns.
									final ProgressDialog mDialog = ProgressDialog.show(context, "", context
											.getResources().getString(R.string.google_fit_deleteion_precessing), true, false);
									mDialog.setCancelable(true);

									Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {

										protected Integer doWork() {
											try {
												LogStore logStore = CalorixApplication.getInstance().getLogStore();

												long startDate = logStore.getLogStartDate();
												long tempStartDate = startDate;
												// One week in milliseconds is 7 × 24 × 3600000 =
												// 604800000, so if the log starts at time S the
												// first window runs from S to S + 604800000.
												long tempEndDate = tempStartDate + 7 * 24L * 3600000L;

												// remove the synced entries week by week up to now
												while (tempStartDate < System.currentTimeMillis()) {
													Collection<DiaryEntry> list = logStore.getLogsByGuidPrefix(tempStartDate, tempEndDate,
															"fit:");

													Iterator<DiaryEntry> li = list.iterator();
													DiaryEntry entry;
													while (li.hasNext()) {
														entry = li.next();

														logStore.removeLog(entry);

													}

													// The next window begins where this one ended, so
													// the loop walks week by week and stops once a
													// window start reaches the current time.
													tempStartDate = tempEndDate;
													tempEndDate += 7 * 24L * 3600000L;

												}
											} catch (Exception e) {

												Log.e(TAG, "Couldnt delete Google Fit data", e);

												final String error = e.getMessage();
												// A Toast needs the main thread.
												Needle.onMainThread().execute(new Runnable() {
													public void run() {
														Toast.makeText(
																GoogleFitPreference.this.context,
																GoogleFitPreference.this.context.getResources().getString(
																		R.string.blog_message_edit_saving_error)
																		+ " "
																		+ error, Toast.LENGTH_SHORT).show();
													}
												});

												// -1 marks failure and 0 success;
												// thenDoUiRelatedWork does not read it and only
												// closes the progress dialog.
												return -1;
											}

											return 0;
										}

										protected void thenDoUiRelatedWork(Integer result) {

											mDialog.dismiss();

										}

									});
								}
							}).setNegativeButton(context.getResources().getString(android.R.string.no), new
							DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).show();
		}
		// The dialog is shown asynchronously, so these lines run immediately; the flag is saved
		// and the key timestamp updated whichever button is pressed later.
		super.persistBoolean(value);
		userProfile.setUseGoogleFit(value);
		userProfile.setKeyModified("p_user_google_fit_key", System.currentTimeMillis());
		return true;
	}


	@Override
	protected void onAttachedToActivity() {
	super.onAttachedToActivity();
	
	}
	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		
	}
}
