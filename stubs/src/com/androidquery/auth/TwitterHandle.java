/*
 * Stand-in for AQuery's TwitterHandle (AQuery 0.26, not served; the served 0.25.9 has none):
 * Twitter sign-in. A sign-in service is not rebuilt here: this handle never holds a token, and
 * a call made through it fails with AQuery's auth error.
 */
package com.androidquery.auth;

import android.app.Activity;

import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxStatus;

public class TwitterHandle extends AccountHandle {

	private final Activity activity;

	public TwitterHandle(Activity activity, String consumerKey, String consumerSecret) {
		this.activity = activity;
	}

	@Override
	public boolean authenticated() {
		return false;
	}

	@Override
	protected void auth() {
		failure(activity, AjaxStatus.AUTH_ERROR, "Twitter sign-in is not available");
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
