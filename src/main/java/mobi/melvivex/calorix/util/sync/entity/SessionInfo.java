package mobi.melvivex.calorix.util.sync.entity;

/**
 * What the server tells of a session: whether the account is a trial one.
 */
public class SessionInfo {
	@SuppressWarnings("unused")
	private final boolean trial;

	public SessionInfo(boolean trial) {
		this.trial = trial;
	}
}
