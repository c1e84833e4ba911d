/*
 * Stand-in for AQuery's FacebookHandle (AQuery 0.26, not served; the served 0.25.9 has none):
 * Facebook sign-in. A sign-in service is not rebuilt here: this handle never holds a token, and
 * a call made through it fails with AQuery's auth error.
 */
package com.androidquery.auth;

import android.app.Activity;
import android.content.Intent;

public class FacebookHandle extends UnavailableHandle {

	public FacebookHandle(Activity activity, String appId, String permissions) {
		super(activity, "Facebook");
	}

	/** Sign-in through the Facebook app, answered in onActivityResult with this request code. */
	public void sso(int requestCode) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public String getToken() {
		return null;
	}
}
