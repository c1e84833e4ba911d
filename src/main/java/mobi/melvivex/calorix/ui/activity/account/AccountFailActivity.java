/*
 * Shows the toast for the sync_only_one_account message and closes at once; the authenticator
 * opens it when an account of its type already exists.
 */
package mobi.melvivex.calorix.ui.activity.account;

import android.accounts.AccountAuthenticatorActivity;
import android.os.Bundle;
import android.widget.Toast;

import mobi.melvivex.calorix.R;

public class AccountFailActivity extends AccountAuthenticatorActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Toast.makeText(this, R.string.sync_only_one_account,
				Toast.LENGTH_LONG).show();

		finish();
	}
}
