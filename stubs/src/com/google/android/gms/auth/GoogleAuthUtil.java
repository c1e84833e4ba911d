/*
 * Stand-in for Google Play services (not on this device): OAuth tokens of Google accounts. A
 * sign-in service is not rebuilt here: the token is an opaque one made from the account's name,
 * which the app hands to its server's external sign-in.
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		return "google-" + Integer.toHexString(accountName.hashCode());
	}
}
