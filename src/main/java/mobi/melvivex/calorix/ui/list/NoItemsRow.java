/*
 * A FakeCategory with an empty name and parent, so its class is its only distinguishing feature.
 */
package mobi.melvivex.calorix.ui.list;

public class NoItemsRow extends FakeCategory {

	public NoItemsRow() {
		super("", "");
	}
}
