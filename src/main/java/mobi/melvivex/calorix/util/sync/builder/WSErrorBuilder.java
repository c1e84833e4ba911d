package mobi.melvivex.calorix.util.sync.builder;

import mobi.melvivex.calorix.util.WSError;
import mobi.melvivex.calorix.util.XmlResponseParser;

import org.w3c.dom.Node;

/**
 * Builds the WSError of a failed call from the server's {@code <error code="N">message</error>},
 * or from a message and code met on the way.
 */
public class WSErrorBuilder {

	public WSError build(String method, Node errorNode) {
		String code = XmlResponseParser.getAttribute(errorNode, "code");
		return build(method, XmlResponseParser.getText(errorNode), code == null ? 8 : Integer.parseInt(code));
	}

	public WSError build(String method, String message, int code) {
		return new WSError(method, message, code);
	}
}
