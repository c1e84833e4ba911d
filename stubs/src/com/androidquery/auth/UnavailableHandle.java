/*
 * Part of the stand-ins for AQuery's sign-in handles (FacebookHandle, TwitterHandle): a sign-in
 * service is not rebuilt here, so a handle never holds a token, and a call made through it fails
 * with AQuery's auth error.
 */
package com.androidquery.auth;

import android.app.Activity;

import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxStatus;

abstract class UnavailableHandle extends AccountHandle {

	private final Activity activity;
	private final String service;

	UnavailableHandle(Activity activity, String service) {
		this.activity = activity;
		this.service = service;
	}

	@Override
	public boolean authenticated() {
		return false;
	}

	@Override
	protected void auth() {
		failure(activity, AjaxStatus.AUTH_ERROR, service + " sign-in is not available");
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
