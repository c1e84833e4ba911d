/*
 * Shows the toast saying account access is not supported and closes at once; it is the screen the
 * authenticator's token request opens, and its extras go unread.
 */
package mobi.melvivex.calorix.ui.activity.account;

import android.accounts.AccountAuthenticatorActivity;
import android.os.Bundle;
import android.widget.Toast;

import mobi.melvivex.calorix.R;

public class AccountAccessPromptActivity extends AccountAuthenticatorActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Toast.makeText(this, R.string.account_access_is_not_supported,
				Toast.LENGTH_LONG).show();

		finish();
	}
}
