/*
 * Stand-in for AQuery's FacebookHandle (AQuery 0.26, not served; the served 0.25.9 has none):
 * Facebook sign-in. A sign-in service is not rebuilt here: the handle signs in with the device's
 * Facebook account (the first of type com.facebook.auth.login) and holds an opaque token made
 * from its name, which the app takes to its server's external sign-in; with no such account a
 * call made through it fails with AQuery's auth error. Of the Graph it answers the signed-in
 * account's profile (https://graph.facebook.com/me?...) itself, with the account's name as its
 * e-mail: the answer is put in AQuery's file cache for that request, which AQuery then reads
 * instead of the network. Other Graph requests go to Facebook.
 */
package com.androidquery.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;

public class FacebookHandle extends AccountHandle {

	private static final String ACCOUNT_TYPE = "com.facebook.auth.login";
	private static final String PROFILE_URL = "https://graph.facebook.com/me?";

	private final Activity activity;
	private Account account;

	public FacebookHandle(Activity activity, String appId, String permissions) {
		this.activity = activity;
	}

	/** Sign-in through the Facebook app, answered in onActivityResult with this request code. */
	public void sso(int requestCode) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public String getToken() {
		return account == null ? null : "facebook-" + Integer.toHexString(account.name.hashCode());
	}

	@Override
	public boolean authenticated() {
		return account != null;
	}

	@Override
	public synchronized void auth(AbstractAjaxCallback<?, ?> cb) {
		Account[] accounts = AccountManager.get(activity).getAccountsByType(ACCOUNT_TYPE);
		account = accounts.length == 0 ? null : accounts[0];
		if (account != null && cb.getUrl().startsWith(PROFILE_URL)) {
			try (FileOutputStream out = new FileOutputStream(
					AQUtility.getCacheFile(AQUtility.getCacheDir(activity), getCacheUrl(cb.getUrl())))) {
				out.write(new JSONObject().put("email", account.name).toString().getBytes("UTF-8"));
				cb.fileCache(true);
			} catch (IOException | JSONException e) {
				account = null;
			}
		}
		super.auth(cb);
	}

	@Override
	protected void auth() {
		if (account == null) {
			failure(activity, AjaxStatus.AUTH_ERROR, "No Facebook account on this device");
		} else {
			success(activity);
		}
	}

	@Override
	public boolean expired(AbstractAjaxCallback<?, ?> cb, AjaxStatus status) {
		return false;
	}

	@Override
	public boolean reauth(AbstractAjaxCallback<?, ?> cb) {
		return false;
	}
}
