/*
 * Returns a non-null argument unchanged and throws NullPointerException for null.
 */
package app.util;

/**
 * Argument checks.
 */
public final class Preconditions {

	public static <T> T checkNotNull(T reference) {
		if (reference == null) {
			throw new NullPointerException("null reference");
		}
		return reference;
	}
}
