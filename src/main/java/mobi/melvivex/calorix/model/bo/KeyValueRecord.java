/*
 * Plain holder for one key, an untyped value and a modified stamp, with no ORMLite annotations;
 * readers must know the value's runtime type to cast it.
 */
package mobi.melvivex.calorix.model.bo;

public class KeyValueRecord {

	private String key;
	private Object value;
	private long modified;

	public String getKey() {
		return key;
	}

	public long getModified() {
		return modified;
	}

	public Object getValue() {
		return value;
	}

	public void setKey(final String key) {
		this.key = key;
	}

	public void setModified(long modified) {
		this.modified = modified;
	}

	public void setValue(final Object value) {
		this.value = value;
	}
}
