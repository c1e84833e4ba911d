/*
 * Base class for turning a DOM element into an object of type T. Subclasses implement build, and
 * the protected helpers read attributes, child elements, text and link elements from the node
 * field by calling XmlResponseParser. This class never assigns node, so a subclass must set it
 * before calling any helper.
 */
package mobi.melvivex.calorix.util;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Node;

/**
 * Util class to read DOM nodes into objects.
 */
public abstract class XmlNodeReader<T> {
	protected Node node;

	protected String getAttribute(final String name) {
		return XmlResponseParser.getAttribute(node, name);
	}

	protected Map<String, String> getLinks() {
		// Maps each child link element's rel attribute to its text. TreeMap keeps the keys sorted,
		// and a repeated rel keeps the last value. Links with no rel or with null or empty text
		// are skipped.
		Map<String, String> links = new TreeMap<String, String>();
		Node[] lnks = XmlResponseParser.getChildNodesOfType(node, Node.ELEMENT_NODE);
		for (int i = 0; i < lnks.length; i++) {
			if (lnks[i].getNodeName().equals("link")) {
				String reference = XmlResponseParser.getText(lnks[i]);
				String relation = XmlResponseParser.getAttribute(lnks[i], "rel");

				if (reference!=null && relation!=null && reference.length()>0)
					links.put(relation, reference);
			}
		}
		return links;
	}

	protected Node getChildNode(final String name) {
		return XmlResponseParser.getChild(node, name);
	}

	protected List<Node> getChildNodes(final String name) {
		return XmlResponseParser.getChildren(node, name);
	}

	protected String getText(final String name) {
		return XmlResponseParser.getChildText(node, name);
	}

	protected String getText() {
		return XmlResponseParser.getText(node);
	}

	public abstract T build(final Node node);
}
