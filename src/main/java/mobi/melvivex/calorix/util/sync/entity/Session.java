package mobi.melvivex.calorix.util.sync.entity;

/**
 * A signed-in session: the user's name, the session key the server gave and the user's id.
 */
public class Session {
	private final String name;
	private final String key;
	private final String userId;

	public Session(String name, String key, String userId) {
		this.name = name;
		this.key = key;
		this.userId = userId;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public String getUserId() {
		return userId;
	}

	/** A session is valid when it holds a key and a user id. */
	public boolean isValid() {
		return key != null && key.length() > 0 && userId != null && userId.length() > 0;
	}
}
