/*
 * Stand-in for Google Play services (not on this device): OAuth tokens of Google accounts. With no
 * Play services there is no token; the call fails as it does on such a device.
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		throw new GoogleAuthException("Google Play services are not available");
	}
}
