/*
 * Hosts the blog message editor and reuses one edit fragment across resumes. onCreate takes an
 * optional "id" extra; without it, or without any extras, the title switches to the "add" wording.
 * onResume lets only users with an account and a valid application session reach the editor, and
 * otherwise starts sign-in. The fragment is built once with the id, and later resumes only set its
 * activity again before putting it back into the content frame.
 */
package mobi.melvivex.calorix.ui.activity.blog;

import android.content.Intent;
import android.os.Bundle;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.service.sync.AccountAuthenticatorService;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.activity.account.SigninActivity;
import mobi.melvivex.calorix.ui.fragment.blog.BlogMessageEditFragment;

public class BlogMessageEditActivity extends BaseActivity {

	/**
	 * Null until the first resume that passes the session check, then kept, so the same instance
	 * with whatever state it holds is reattached on later resumes.
	 */
	BlogMessageEditFragment fragment;

	public BlogMessageEditActivity() {
		super(R.string.blog_message_edit_title);
	}

	/**
	 * Stays 0 when the intent carries no "id" extra, which is the add case.
	 */
	protected int messageId;


	@Override
	public void onCreate(Bundle inState) {
		super.onCreate(inState);

		setContentView(R.layout.content_frame);

				Bundle extras = getIntent().getExtras();
				// The null check covers an intent started with no extras at all, which also takes
				// the add-title branch.
				if (extras != null && extras.containsKey("id")) {
					messageId = extras.getInt("id");
				}
				else
				{
					setTitle(getResources().getString(R.string.blog_message_edit_add_title));
				}
				
	}

	@Override
	public void onPostCreate(Bundle state) {
		super.onPostCreate(state);
	}

	@Override
	protected void onResume() {
		super.onResume();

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
			// Only the first valid resume builds the fragment and gives it the id; later resumes
			// reuse that instance as it is.
			if (fragment == null) {
				fragment = new BlogMessageEditFragment();
				fragment.setActivity(this);
				fragment.setMessageId(messageId);
			} else {

				fragment.setActivity(this);
			}

			// Commits a replace transaction on every valid resume, even when the fragment is the
			// same instance as before.
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_frame, fragment).commit();

		}
	}

}
