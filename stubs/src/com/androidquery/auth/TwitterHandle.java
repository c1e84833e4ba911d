/*
 * Stand-in for AQuery's TwitterHandle (AQuery 0.26, not served; the served 0.25.9 has none):
 * Twitter sign-in. A sign-in service is not rebuilt here: this handle never holds a token, and
 * a call made through it fails with AQuery's auth error.
 */
package com.androidquery.auth;

import android.app.Activity;

public class TwitterHandle extends UnavailableHandle {

	public TwitterHandle(Activity activity, String consumerKey, String consumerSecret) {
		super(activity, "Twitter");
	}
}
