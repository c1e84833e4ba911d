/*
 * Entry screen for blogs. On each resume it checks for an account and a valid session, then puts a
 * new blog selection fragment into the content frame, or starts the sign-in screen if the check
 * fails. It reads no extras and keeps no state between resumes apart from the last fragment.
 */
package mobi.melvivex.calorix.ui.activity.blog;

import android.content.Intent;
import android.os.Bundle;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.service.sync.AccountAuthenticatorService;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.activity.account.SigninActivity;
import mobi.melvivex.calorix.ui.fragment.blog.SelectBlogFragment;

public class BlogsHomeActivity extends BaseActivity {

	/**
	 * Replaced with a new instance on every resume that passes the session check.
	 */
	SelectBlogFragment fragment;

	public BlogsHomeActivity() {
		super(R.string.blog_list_title);
	}

	@Override
	public void onCreate(Bundle inState) {
		super.onCreate(inState);

		setContentView(R.layout.content_frame);

	}

	@Override
	public void onPostCreate(Bundle state) {
		super.onPostCreate(state);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Rechecked on every resume rather than once in onCreate, so returning here without a
		// valid session leads to sign-in.
		if (!AccountAuthenticatorService.hasAccount(this)
				|| CalorixApplication.getInstance().session == null
				|| !CalorixApplication.getInstance().session.isValid()) {

			Intent intent = new Intent(this, SigninActivity.class);
			Bundle bundle = new Bundle();

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtras(bundle);
			startActivity(intent);

		} else {
			// touch mode: margin only
			getSlidingMenu().setTouchModeAbove(0);
			fragment = new SelectBlogFragment();
			fragment.setActivity(this);

			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_frame, fragment).commit();

		}
	}

}
