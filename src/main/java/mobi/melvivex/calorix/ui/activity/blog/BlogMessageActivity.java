/*
 * Shows a single blog message inside a sliding-menu activity. onCreate reads the message's numeric
 * id and string guid from the launching intent's extras, and onResume passes both to a freshly
 * built message fragment once the user is signed in. If there is no account, or the application
 * session is missing or invalid, onResume starts the sign-in screen and shows no fragment. The id
 * and guid fields are the only state carried from onCreate to onResume.
 */
package mobi.melvivex.calorix.ui.activity.blog;

import android.content.Intent;
import android.os.Bundle;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.service.sync.AccountAuthenticatorService;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.activity.account.SigninActivity;
import mobi.melvivex.calorix.ui.fragment.blog.BlogMessageFragment;

public class BlogMessageActivity extends BaseActivity {

	/**
	 * Rebuilt on every resume that passes the session check, so it points at the fragment last
	 * placed in the content frame.
	 */
	BlogMessageFragment fragment;

	public BlogMessageActivity() {
		super(R.string.blog_message_title);
	}

	/**
	 * Stays 0 when the intent has no "id" extra, in which case the guid is the only identifier
	 * passed on.
	 */
	protected int messageId;

	protected String messageGuid;

	@Override
	public void onCreate(Bundle inState) {
		super.onCreate(inState);

		setContentView(R.layout.content_frame);

				// Each key is read only when present, so a caller may pass the id, the guid or
				// both.
				Bundle extras = getIntent().getExtras();
				if (extras.containsKey("id")) {
					messageId = extras.getInt("id");
				}
				
				if (extras.containsKey("guid")) {
					messageGuid = extras.getString("guid");
				}
	}

	@Override
	public void onPostCreate(Bundle state) {
		super.onPostCreate(state);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Checked on every resume rather than once in onCreate, so coming back to this screen
		// after the session ends leads to sign-in. The tests short-circuit in order, so isValid is
		// only called on a non-null session.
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

			// A new fragment replaces whatever the frame holds on each valid resume, so the
			// message view is set up again after every return to this screen.
			fragment = new BlogMessageFragment();
			fragment.setActivity(this);
			fragment.setMessageId(messageId);
			fragment.setMessageGuid(messageGuid);

			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_frame, fragment).commit();

		}
	}

}
