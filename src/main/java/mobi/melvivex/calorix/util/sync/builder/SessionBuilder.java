/*
 * Builds a Session from the texts read by getText for name and key and from the userid attribute
 * of the node returned by getChildNode for user.
 */
package mobi.melvivex.calorix.util.sync.builder;

import mobi.melvivex.calorix.util.XmlNodeReader;
import mobi.melvivex.calorix.util.sync.entity.Session;

import org.w3c.dom.Node;

public class SessionBuilder extends XmlNodeReader<Session> {
	public SessionBuilder() {
	}

	@Override
	public Session build(Node node) {
		// The node is stored before the inherited helpers are called.
		this.node = node;
		String sessionName = this.getText("name");
		String sessionKey = this.getText("key");
		String userId = this.getChildNode("user").getAttributes()
				.getNamedItem("userid").getNodeValue();
		Session s = new Session(sessionName, sessionKey, userId);
		return s;
	}
}
