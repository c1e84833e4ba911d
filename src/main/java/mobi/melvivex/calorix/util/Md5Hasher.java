package mobi.melvivex.calorix.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a string's UTF-8 bytes as lower-case hex. Like a BigInteger's hex, it drops leading
 * zeros; callers that need 32 characters pad it.
 */
public class Md5Hasher {

	private static final Md5Hasher INSTANCE = new Md5Hasher();

	public static Md5Hasher getInstance() {
		return INSTANCE;
	}

	public String hash(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
			return new BigInteger(1, digest).toString(16);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
