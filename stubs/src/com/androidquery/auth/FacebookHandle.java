/*
 * Stand-in for AQuery's FacebookHandle (AQuery 0.26, not served; the served 0.25.9 has none):
 * Facebook sign-in. A sign-in service is not rebuilt here: this handle never holds a token, and
 * a call made through it fails with AQuery's auth error.
 */
package com.androidquery.auth;

import android.app.Activity;
import android.content.Intent;

import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxStatus;

public class FacebookHandle extends AccountHandle {

	private final Activity activity;

	public FacebookHandle(Activity activity, String appId, String permissions) {
		this.activity = activity;
	}

	/** Sign-in through the Facebook app, answered in onActivityResult with this request code. */
	public void sso(int requestCode) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public String getToken() {
		return null;
	}

	@Override
	public boolean authenticated() {
		return false;
	}

	@Override
	protected void auth() {
		failure(activity, AjaxStatus.AUTH_ERROR, "Facebook sign-in is not available");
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
