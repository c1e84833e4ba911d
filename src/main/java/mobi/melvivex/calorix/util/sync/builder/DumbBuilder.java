/*
 * Records the node it is given and always returns a new empty string, building nothing from the
 * node.
 */
package mobi.melvivex.calorix.util.sync.builder;

import mobi.melvivex.calorix.util.XmlNodeReader;

import org.w3c.dom.Node;

public class DumbBuilder extends XmlNodeReader<String> {
	

	public DumbBuilder(){
	}

	public String build(Node node) {
		this.node = node;
		return new String();
	}
}
