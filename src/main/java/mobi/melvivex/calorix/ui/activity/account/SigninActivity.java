/*
 * Hosts SigninFragment for signing in and handles the results of activities started for it.
 * onCreate switches to the done title when an account of the app type exists and a non-empty
 * session key is stored in preferences. In onActivityResult, request code 1000 is forwarded to the
 * fragment's handle, while any other OK result is treated as an account pick: a token is fetched
 * on a background thread through Needle, then passed with the account name to
 * fragment.signInGoogle on the UI thread. A cancelled result shows a toast.
 */
package mobi.melvivex.calorix.ui.activity.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.fragment.account.SigninFragment;

import needle.Needle;
import needle.UiRelatedTask;

public class SigninActivity extends BaseActivity {
	private static final String USERINFO_SCOPE = "https://www.googleapis.com/auth/userinfo.profile";
	private static final String EMAIL_SCOPE = "https://www.googleapis.com/auth/userinfo.email";
	private static final String CIRCLES_SCOPE = "https://www.googleapis.com/auth/plus.circles.read";
	private static final String G_PLUS_SCOPE = "oauth2:https://www.googleapis.com/auth/plus.me";
	private static final String G_PLUS_LOGIN_SCOPE = "https://www.googleapis.com/auth/plus.login";
	/**
	 * The scopes are joined with spaces and start with the "oauth2:" prefix carried by
	 * G_PLUS_SCOPE, which is the form GoogleAuthUtil.getToken accepts for a scope string.
	 */
	public static final String SCOPES = G_PLUS_SCOPE + 
	                             " " + USERINFO_SCOPE + 
	                             " " + EMAIL_SCOPE +  
	                             " " + CIRCLES_SCOPE +
	                             " " + G_PLUS_LOGIN_SCOPE;

	SigninFragment fragment;
	ProgressDialog progressDialog;

	public SigninActivity() {
		super(R.string.signin_title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AccountManager manager = AccountManager.get(this);
		Account[] accounts = manager.getAccountsByType("mobi.melvivex.calorix.account");
		
		SharedPreferences prefs = getSharedPreferences("mobi.melvivex.calorix_preferences", 0);
		String sessionKey = prefs.getString("p_session_key", "");
		
		// Both conditions must hold; an account with no stored session key keeps the title passed
		// to the constructor.
		if (accounts.length > 0 && sessionKey != null && sessionKey.length() > 0) {
			this.setTitle(getResources().getString(R.string.signin_done_title));
		}
		
		this.setContentView(R.layout.content_frame);

		// Create the fragment
		fragment = new SigninFragment();

		// The fragment gets a reference to this activity before it is attached, and it is kept in
		// a field because onActivityResult calls into it.
		fragment.setActivity(this);

		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, fragment).commit();
	}

	@Override
	public void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			// Request code 1000 is the Facebook sign-in
			if (requestCode == 1000) {
				if (fragment.getFacebookHandle() != null)
				fragment.getFacebookHandle().onActivityResult(requestCode,
						resultCode, data);
			} else {
				// Any other OK result is read as an account choice, so data must be non-null and
				// should carry the account name.
				final String accountName = data
						.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

				// doWork runs on a background thread and returns null on every exception, so
				// thenDoUiRelatedWork then does nothing. For a recoverable error it also starts
				// the intent the exception provides, with request code 123, and that result comes
				// back into this method.
				UiRelatedTask<String> task = new UiRelatedTask<String>() {
					@Override
					protected String doWork() {
						try {
							String token = GoogleAuthUtil.getToken(SigninActivity.this, accountName, SCOPES);
							return token;
						} catch (UserRecoverableAuthException userAuthEx) {
							Log.d(TAG, "UserRecoverableAuthException",
									userAuthEx);
							
							startActivityForResult(userAuthEx.getIntent(), 123);
						} catch (IOException transientEx) {
							Log.d(TAG, "IOException");
						} catch (GoogleAuthException authEx) {
							Log.d(TAG, "Fatal Authorization Exception" + authEx.getLocalizedMessage());
						}
						
						return null;
					}

					@Override
					protected void thenDoUiRelatedWork(String token) {
						if(token != null) {
							fragment.signInGoogle(token, accountName);
						}
					}
				};
                Needle.onBackgroundThread().execute(task);
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// A cancelled result for any request code, including 1000 and 123, shows this same
			// toast; other result codes are ignored.
			Toast toast = Toast.makeText(
					this,
					this.getResources().getString(R.string.signin_request_canceled),
					Toast.LENGTH_LONG);
			toast.show();
		}
	}

	protected static final String TAG = "SigninActivity"; 

}
