/*
 * Provides static DOM helpers for parsing XML strings and reading elements, text and attributes.
 * parseDocument uses a shared, lazily created factory that is namespace-aware, non-validating and
 * set to refuse DOCTYPE declarations where the parser supports that. Parser configuration and IO
 * errors are rethrown as RuntimeException. The child lookups look only at direct element children
 * and compare node names exactly.
 */
package mobi.melvivex.calorix.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlResponseParser {
	private static DocumentBuilderFactory factory;

	/**
	 * Returns the first matching direct child element in document order, or null; deeper
	 * descendants are not searched.
	 */
	public static Node getChild(Node n, String name) {
		Node[] children = getChildNodesOfType(n, Node.ELEMENT_NODE);
		for (int i = 0; i < children.length; ++i)
			if (children[i].getNodeName().equals(name))
				return children[i];

		return null;
	}

	/**
	 * Returns an empty list, not null, when no child matches.
	 */
	public static List<Node> getChildren(Node n, String name) {
		Node[] children = getChildNodesOfType(n, Node.ELEMENT_NODE);
		List<Node> ret = new ArrayList<Node>();
		for (int i = 0; i < children.length; ++i)
			if (children[i].getNodeName().equals(name))
				ret.add(children[i]);

		return ret;
	}

	/**
	 * Returns null when the child is missing, but "" when the child exists and has no text.
	 */
	public static String getChildText(Node n, String name) {
		Node child = getChild(n, name);
		if (child == null)
			return null;
		else
			return getText(child);
	}

	public static Node[] getChildNodesOfType(Node n, short type) {
		NodeList children = n.getChildNodes();
		if (children == null)
			return new Node[0];
		List<Node> ret = new ArrayList<Node>();
		for (int i = 0, laenge = children.getLength(); i < laenge; ++i) {
			Node child = children.item(i);
			if (child.getNodeType() == type)
				ret.add(child);
		}
		Node[] result = new Node[ret.size()];
		ret.toArray(result);
		return result;
	}

	/**
	 * Joins only direct text nodes, so <a>x<b>y</b>z</a> gives "xz"; CDATA sections and nested
	 * elements are skipped.
	 */
	public static String getText(Node n) {
		Node[] children = getChildNodesOfType(n, Node.TEXT_NODE);
		StringBuffer ret = new StringBuffer();

		for (int i = 0; i < children.length; ++i)
			ret.append(children[i].getNodeValue());

		return ret.toString();
	}

	public static DocumentBuilder createDocumentBuilder()
			throws ParserConfigurationException {
		return getFactory().newDocumentBuilder();
	}

	/**
	 * The factory is created on first use and configured only then; later calls reuse it.
	 */
	private static DocumentBuilderFactory getFactory() {
		if (factory == null) {
			factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setValidating(false);
			try {
				// reject DOCTYPE declarations so no external entities are resolved
				factory.setFeature(
						"http://apache.org/xml/features/disallow-doctype-decl",
						true);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
		}
		return factory;
	}

	/**
	 * A null attribute map returns null rather than ifAbsent; a missing or valueless attribute
	 * returns ifAbsent.
	 */
	static String getAttributeOrDefault(NamedNodeMap atts, String name,
			String ifAbsent) {
		if (atts == null)
			return null;

		Node get = atts.getNamedItem(name);
		if (get == null)
			return ifAbsent;
		if (get.getNodeValue() == null)
			return ifAbsent;

		return get.getNodeValue();
	}

	/**
	 * Malformed XML surfaces as SAXException, while configuration and IO failures become unchecked
	 * exceptions.
	 */
	public static Document parseDocument(String in) throws SAXException,
			DOMException {
		try {
			return createDocumentBuilder().parse(
					new InputSource(new StringReader(in)));
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Nodes without attributes, such as text nodes, give a null map and therefore null.
	 */
	public static String getAttribute(Node node, String attribute) {
		NamedNodeMap atts = node.getAttributes();
		return getAttributeOrDefault(atts, attribute, null);
	}

}
