/*
 * Checks in the background whether a Google Fit client with the activity and body write scopes can
 * connect, and stores the outcome as the profile's Google Fit setting. It has no layout of its own
 * and closes itself once the check is done.
 */
package mobi.melvivex.calorix.ui.activity.account;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.concurrent.TimeUnit;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.UserProfile;

import needle.Needle;
import needle.UiRelatedTask;

/**
 * Connects Google Fit with the scopes the sync's import needs. When the connection succeeds the
 * import is switched on; otherwise the user is told and it is switched off.
 */
public class GoogleFitActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final GoogleApiClient client = new GoogleApiClient.Builder(this)
				.addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
				.addScope(new Scope("https://www.googleapis.com/auth/fitness.body.write")).build();
		Needle.onBackgroundThread().execute(new UiRelatedTask<Boolean>() {
			@Override
			protected Boolean doWork() {
				// blockingConnect must run off the main thread. It waits at most 90 seconds, and a
				// failed or timed-out attempt leaves isConnected false.
				client.blockingConnect(90, TimeUnit.SECONDS);
				boolean connected = client.isConnected();
				// The connection is only a test, so it is closed before the result is returned.
				client.disconnect();
				return connected;
			}

			@Override
			protected void thenDoUiRelatedWork(Boolean connected) {
				if (connected) {
					UserProfile.getInstance().setUseGoogleFit(true);
				} else {
					UserProfile.getInstance().setUseGoogleFit(false);
					Toast.makeText(GoogleFitActivity.this, R.string.google_fit_not_available, Toast.LENGTH_LONG).show();
				}
				finish();
			}
		});
	}
}
