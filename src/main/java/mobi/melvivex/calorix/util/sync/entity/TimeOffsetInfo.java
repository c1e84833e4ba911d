package mobi.melvivex.calorix.util.sync.entity;

/**
 * The server's clock for a time sync: t1 when it received the request, t2 when it answered (ms).
 */
public class TimeOffsetInfo {
	private final long t1;
	private final long t2;

	public TimeOffsetInfo(long t1, long t2) {
		this.t1 = t1;
		this.t2 = t2;
	}

	public long getT1() {
		return t1;
	}

	public long getT2() {
		return t2;
	}
}
