/*
 * Turns a time element into a TimeOffsetInfo by parsing its t1 and t2 attributes as millisecond
 * long values.
 */
package mobi.melvivex.calorix.util.sync.builder;

import mobi.melvivex.calorix.util.XmlNodeReader;
import mobi.melvivex.calorix.util.sync.entity.TimeOffsetInfo;

import org.w3c.dom.Node;

/**
 * Reads {@code <time t1="received ms" t2="answered ms"/>}.
 */
public class TimeOffsetInfoBuilder extends XmlNodeReader<TimeOffsetInfo> {

	@Override
	public TimeOffsetInfo build(Node node) {
		// Set first, because getAttribute takes no node argument.
		this.node = node;
		return new TimeOffsetInfo(Long.parseLong(getAttribute("t1")), Long.parseLong(getAttribute("t2")));
	}
}
