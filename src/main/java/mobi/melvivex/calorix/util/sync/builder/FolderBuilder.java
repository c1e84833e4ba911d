/*
 * Converts a folder XML node into a Folder. The created time is always read. Unless the node has a
 * deleted attribute, the name and the modified time shifted by the sync offset are read too.
 */
package mobi.melvivex.calorix.util.sync.builder;

import java.text.SimpleDateFormat;

import mobi.melvivex.calorix.model.bo.Folder;
import mobi.melvivex.calorix.util.XmlNodeReader;

import org.w3c.dom.Node;

public class FolderBuilder extends XmlNodeReader<Folder> {
	long timeOffset;
	SimpleDateFormat syncDateFormatter;

	public FolderBuilder(long timeOffset) {
		this.timeOffset 			= timeOffset;
		this.syncDateFormatter 		= new SimpleDateFormat("dd.MM.yy-HH:mm:ss");
		
	}

	public Folder build(Node node) {
		this.node = node;
		Folder ret = new Folder();

		
		//This is always present.
		ret.setCreated(Long.parseLong(this.node.getAttributes().getNamedItem("created").getNodeValue()));
		// A deleted attribute of any value sets modified to -1 and leaves the name unset.
		if (this.node.getAttributes().getNamedItem("deleted") != null){
			//Thats a deleted enttry
			ret.setModified(-1);
		}else{
			// The modified attribute is required here. For example, modified 1000500 with
			// timeOffset 500 stores 1000000.
			ret.setModified(Long.parseLong(this.node.getAttributes().getNamedItem("modified").getNodeValue())-this.timeOffset);
			ret.setName(this.node.getAttributes().getNamedItem("name").getNodeValue());
		}

		return ret;
	}
}
