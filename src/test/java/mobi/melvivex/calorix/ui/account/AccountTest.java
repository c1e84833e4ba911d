/*
 * Drives the account flows end to end under Robolectric: password sign-in, sign-in through a
 * Google or Facebook account, sign-up from the offer dialog, sign-out, a SyncService run, and the
 * authenticator refusing a second account. Each test works the real activities through their views
 * and dialogs. It then checks the outcome in AccountManager, the application's session, the
 * default shared preferences and the message store. Server users are created directly through
 * ServiceLocator.getService() or StandIn.signIn. dialogTitled waits, through StandIn.await, for
 * the dialog each flow is expected to reach.
 */
package mobi.melvivex.calorix.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.EditText;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.StandIn;
import mobi.melvivex.calorix.model.bo.Chat;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.service.SyncService;
import mobi.melvivex.calorix.service.sync.AccountAuthenticatorService;
import mobi.melvivex.calorix.ui.activity.account.AccountAccessPromptActivity;
import mobi.melvivex.calorix.ui.activity.account.AccountFailActivity;
import mobi.melvivex.calorix.ui.activity.account.SigninActivity;
import mobi.melvivex.calorix.util.ServiceLocator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Sign in, sign up, sign out and the sync service, through the activity and the service. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Application context cached by server before each test and used for account, preference and
	 * service checks.
	 */
	private Context ctx;

	@Before
	public void server() throws Exception {
		// Called for its effect; the returned value is not used here.
		StandIn.url();
		ctx = CalorixApplication.getInstance().getContext();
	}

	/**
	 * Builds and fully sets up a SigninActivity, types the credentials and presses sign-in;
	 * callers then read the outcome from the dialogs this activity opens.
	 */
	private static SigninActivity signinScreen(String email, String password) {
		SigninActivity activity = Robolectric.buildActivity(SigninActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.email)).setText(email);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		// The click only starts the sign-in, so callers look for its result through dialogTitled,
		// which waits, rather than asserting at once.
		activity.findViewById(R.id.btn_signin).performClick();
		return activity;
	}

	/**
	 * Returns the showing AlertDialog whose title equals title; each check looks only at the
	 * latest dialog, so an older dialog with that title is missed once a newer one opens.
	 */
	private static AlertDialog dialogTitled(final String title) throws Exception {
		// A one-element array lets the lambda, which may capture only effectively final locals,
		// hand the dialog back.
		final AlertDialog[] found = new AlertDialog[1];
		StandIn.await(() -> {
			Dialog d = ShadowAlertDialog.getLatestDialog();
			if (d instanceof AlertDialog && d.isShowing()
					&& title.equals(String.valueOf(Shadows.shadowOf((AlertDialog) d).getTitle()))) {
				found[0] = (AlertDialog) d;
				return true;
			}
			return false;
		});
		return found[0];
	}

	/**
	 * fred is signed up on the server first so the password sign-in succeeds; the test then takes
	 * the first sync type and checks the account, session, stored key, sync type and started
	 * service.
	 */
	@Test
	public void signInKeepsTheSessionAddsTheAccountAndStartsTheDownload() throws Exception {
		ServiceLocator.getService().signUp("fred@example.com", "pw1", "en");
		SigninActivity activity = signinScreen("fred@example.com", "pw1");

		AlertDialog types = dialogTitled(activity.getString(R.string.sync_type_dialog_title));
		((RadioButton) types.findViewById(R.id.radioButton1)).setChecked(true);
		// Confirming the sync type completes the sign-in; idling the main looper runs what that
		// queued on the main thread before the checks.
		types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertTrue(AccountAuthenticatorService.hasAccount(ctx));
		// The account is looked up by the app's account type, and only the first entry is checked.
		assertEquals("fred@example.com", AccountManager.get(ctx).getAccountsByType("mobi.melvivex.calorix.account")[0].name);
		assertTrue(CalorixApplication.getInstance().session.isValid());
		// The session key must also be written to the default preferences file under
		// p_session_key.
		assertEquals(CalorixApplication.getInstance().session.getKey(),
				ctx.getSharedPreferences("mobi.melvivex.calorix_preferences", 0).getString("p_session_key", ""));
		// With radioButton1 checked, the stored first-time sync type is 0.
		assertEquals(0, UserProfile.getInstance().getFirstTimeSyncType());
		// getNextStartedService returns the services the application started, in order, so this is
		// the first one.
		Intent sync = Shadows.shadowOf(CalorixApplication.getInstance()).getNextStartedService();
		assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
		// the device is registered for push with the server
		StandIn.await(() -> ctx.getSharedPreferences("mobi.melvivex.calorix_preferences", 0)
				.getString("p_gcm_reg_id", "").length() > 0);
	}

	/**
	 * The Google button must start the system account chooser limited to com.google accounts; the
	 * expected action comes from newChooseAccountIntent with the same type filter.
	 */
	@Test
	public void googleSignInReachesTheServersExternalSignIn() throws Exception {
		SigninActivity activity = Robolectric.buildActivity(SigninActivity.class).setup().get();
		activity.findViewById(R.id.google_sign_in_button).performClick();
		Intent picker = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, null, null, null,
				null).getAction(), picker.getAction());

		Intent picked = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "kim@gmail.example");
		// The chooser's result is delivered straight to onActivityResult with the picked account
		// name, in place of a real chooser.
		activity.onActivityResult(0x10000 | 1, Activity.RESULT_OK, picked);
		// a new external user is offered sign-up, then signed in
		acceptSignUpAndSync(activity, "kim@gmail.example");
	}

	@Test
	public void facebookSignInReachesTheServersExternalSignIn() throws Exception {
		// with no Facebook account on the device the sign-in ends in its error toast
		SigninActivity activity = Robolectric.buildActivity(SigninActivity.class).setup().get();
		// No account of the Facebook type exists yet, so this first click ends in the error toast
		// and adds no app account.
		activity.findViewById(R.id.facebook_sign_in_button).performClick();
		StandIn.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertFalse(AccountAuthenticatorService.hasAccount(ctx));

		// Adding the account through the shadow AccountManager lets the second click find it and
		// reach the sign-up offer.
		Shadows.shadowOf(AccountManager.get(ctx)).addAccount(new Account("lee@fb.example", "com.facebook.auth.login"));
		activity.findViewById(R.id.facebook_sign_in_button).performClick();
		acceptSignUpAndSync(activity, "lee@fb.example");
	}

	@Test
	public void wrongPasswordAndUnknownUserReachTheirDialogs() throws Exception {
		// gina exists with another password, so signing in with "wrong" must open the auth-error
		// dialog and add no account.
		ServiceLocator.getService().signUp("gina@example.com", "right", "en");
		SigninActivity activity = signinScreen("gina@example.com", "wrong");
		dialogTitled(activity.getString(R.string.sync_error_auth_title));
		assertFalse(AccountAuthenticatorService.hasAccount(ctx));

		// an unknown user is offered sign-up; an invalid e-mail is refused there
		activity = signinScreen("not-an-email", "pw");
		// The sign-up offer is titled with the entered name itself; its neutral button accepts the
		// sign-up.
		AlertDialog offer = dialogTitled("not-an-email");
		offer.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		// The malformed address is refused, and the activity shows the invalid-email dialog.
		dialogTitled(activity.getString(R.string.sync_error_invalidemail_title));

		// signing up a valid e-mail signs in
		activity = signinScreen("hank@example.com", "pw2");
		acceptSignUpAndSync(activity, "hank@example.com");
	}

	/** Takes the sign-up offered to the user, then the sync type; the user ends up signed in. */
	private void acceptSignUpAndSync(SigninActivity activity, String user) throws Exception {
		// In both offer paths the dialog carries the user name as its title, and neutral is the
		// sign-up button.
		dialogTitled(user).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		// Positive on the sync-type dialog, with no radio button touched, accepts the preselected
		// type.
		dialogTitled(activity.getString(R.string.sync_type_dialog_title)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(AccountAuthenticatorService.hasAccount(ctx));
		assertTrue(CalorixApplication.getInstance().session.isValid());
	}

	@Test
	public void signOutClearsAccountSessionAndChats() throws Exception {
		// Signs ivy in and stores a chat so the sign-out can be seen emptying the message store.
		StandIn.signIn("ivy@example.com", 1);
		Chat chat = new Chat();
		chat.setWith(7);
		CalorixApplication.getInstance().getMessageStore().createChat(chat);

		SigninActivity activity = Robolectric.buildActivity(SigninActivity.class).setup().get();
		// For a signed-in user the email field is prefilled from the existing account.
		assertEquals("ivy@example.com", ((EditText) activity.findViewById(R.id.email)).getText().toString());
		activity.findViewById(R.id.btn_logout).performClick();
		ShadowLooper.idleMainLooper();

		assertFalse(AccountAuthenticatorService.hasAccount(ctx));
		// Sign-out sets the session field to null rather than only invalidating it.
		assertNull(CalorixApplication.getInstance().session);
		assertTrue(CalorixApplication.getInstance().getMessageStore().getAllChats().isEmpty());
	}

	@Test
	public void syncServiceReportsStartedAndFinished() throws Exception {
		StandIn.signIn("jack@example.com", 1);
		final List<Integer> statuses = new ArrayList<Integer>();
		Intent intent = new Intent(ctx, SyncService.class);
		// The receiver records each result code the service reports, in order; new Handler() ties
		// it to the test thread's looper.
		intent.putExtra("mobi.melvivex.calorix.STATUS_RECEIVER", new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				statuses.add(resultCode);
			}
		});
		// handleIntent runs the service's intent handling directly on the test thread instead of
		// on a worker thread.
		Robolectric.buildIntentService(SyncService.class, intent).create().handleIntent();
		StandIn.await(() -> statuses.size() == 2);
		// The first reported code must be 1 and the second 3.
		assertEquals(1, (int) statuses.get(0));
		assertEquals(3, (int) statuses.get(1));
		// A finished sync stores a positive value for getLastTimeSync(0).
		assertTrue(UserProfile.getInstance().getLastTimeSync(0) > 0);
	}

	/** What the app's authenticator answers the system's account screens: an intent to start. */
	private static Intent authenticatorIntent(boolean add) throws Exception {
		// Binding the authenticator requires ACCOUNT_MANAGER to be granted to the application
		// first.
		Shadows.shadowOf(CalorixApplication.getInstance()).grantPermissions("android.permission.ACCOUNT_MANAGER");
		// The binder that onBind returns for the authenticator action is wrapped as
		// IAccountAuthenticator; in-process, the calls below reach the app's authenticator
		// directly.
		IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
				Robolectric.buildService(AccountAuthenticatorService.class).create().get()
						.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
		final Bundle[] reply = new Bundle[1];
		// The response keeps only the bundle given to onResult; errors are ignored, so a call that
		// reports an error leaves reply[0] null.
		IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
			public void onResult(Bundle value) { reply[0] = value; }
			public void onRequestContinued() { }
			public void onError(int code, String message) { }
		};
		// add asks for a new account of the app's type; otherwise a token is requested for the
		// device's first account, which the caller must already have created by signing in.
		if (add) {
			authenticator.addAccount(response, "mobi.melvivex.calorix.account", null, null, new Bundle());
		} else {
			authenticator.getAuthToken(response, AccountManager.get(CalorixApplication.getInstance()).getAccounts()[0], null, new Bundle());
		}
		// Reads the intent the authenticator returned under KEY_INTENT; this relies on onResult
		// having run before the call returned.
		return reply[0].getParcelable(AccountManager.KEY_INTENT);
	}

	@Test
	public void secondAccountAndTokenAccessAreRefused() throws Exception {
		// The nanoTime suffix gives an address that differs from users created earlier.
		StandIn.signIn("only" + System.nanoTime() + "@x.test", 0);
		// A request for a second account yields an intent for AccountFailActivity, which toasts
		// and finishes at once.
		Intent second = authenticatorIntent(true);
		Activity fail = Robolectric.buildActivity(
				AccountFailActivity.class, second).setup().get();
		assertEquals(fail.getString(R.string.sync_only_one_account), ShadowToast.getTextOfLatestToast());
		assertTrue(fail.isFinishing());

		// A token request yields an intent for AccountAccessPromptActivity, which only toasts that
		// access is not supported.
		Activity prompt = Robolectric.buildActivity(
				AccountAccessPromptActivity.class, authenticatorIntent(false)).setup().get();
		assertEquals(prompt.getString(R.string.account_access_is_not_supported), ShadowToast.getTextOfLatestToast());
	}
}
