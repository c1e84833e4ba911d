/*
 * Converts a bookmark XML node into a Bookmark for sync. A type attribute of 3 switches to the
 * BookmarkAndFood subclass; its food child is parsed by a new FoodBuilder through buildForeignFood
 * and attached to it. A bookmark without a deleted attribute gets its target, its name, its
 * modified time shifted by the sync time offset, and a folder id looked up by its path attribute
 * in the repository obtained from CalorixApplication.
 */
package mobi.melvivex.calorix.util.sync.builder;

import android.content.Context;

import java.text.SimpleDateFormat;

import mobi.melvivex.calorix.model.bo.Bookmark;
import mobi.melvivex.calorix.model.bo.ExtendedFood;
import mobi.melvivex.calorix.model.bo.Folder;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.util.XmlNodeReader;

import app.db.exercise.FoodRepository;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BookmarkBuilder extends XmlNodeReader<Bookmark> {
	Context context;
	/**
	 * Subtracted from each server modified time to bring it into local time.
	 */
	long timeOffset;
	SimpleDateFormat syncDateFormatter;

	public BookmarkBuilder(Context context, long timeOffset) {
		this.context 				= context;
		this.timeOffset 			= timeOffset;
		this.syncDateFormatter 		= new SimpleDateFormat("dd.MM.yy-HH:mm:ss");
		
	}

	public Bookmark build(Node node) {
		this.node = node;
		Bookmark ret = null;

		// The type attribute is optional; without it the Bookmark keeps its default type. A
		// non-numeric type throws NumberFormatException.
		String typeAttr = this.node.getAttributes().getNamedItem("type") != null?this.node.getAttributes().getNamedItem("type").getNodeValue(): null;
		if (typeAttr!=null){
			ret = new Bookmark();
			ret.setType(Integer.parseInt(typeAttr));
		}else{
			ret = new Bookmark();
		}
		
		//This is always present.
		ret.setCreated(Long.parseLong(this.node.getAttributes().getNamedItem("created").getNodeValue()));
		// Any deleted attribute, whatever its value, marks the entry with modified -1 and skips
		// every other field.
		if (this.node.getAttributes().getNamedItem("deleted") != null){
			//Thats a deleted enttry
			ret.setModified(-1);
		}else{
			// Type 3 replaces ret with a new BookmarkAndFood, which gets its type 3 set again.
			if (ret.getType()==3){
				//We have an embedded food
				ret = new BookmarkAndFood();
				ret.setType(3);
				// The target gets an ext: prefix, so a target attribute of 42 gives ext:42.
				ret.setTarget("ext:" + this.node.getAttributes().getNamedItem("target").getNodeValue());
				
				// Only direct children named food are parsed. If there are several, the last one
				// parsed stays as the foreign food.
				NodeList bookmarkChilds = this.node.getChildNodes();
				for (int z = 0; z < bookmarkChilds.getLength(); z++) {
					Node bookChild = bookmarkChilds.item(z);
					if ("food".equals(bookChild.getNodeName())){
						FoodBuilder fb = new FoodBuilder(this.context, this.timeOffset);
						// The food's GUID is then overwritten with the bookmark target, so the
						// food and the bookmark share the same ext: key.
						ExtendedFood bookmarkFood = fb.buildForeignFood(bookChild);
						//little hack
						bookmarkFood.setGUID(ret.getTarget());
						((BookmarkAndFood) ret).setForeignFood(bookmarkFood);
					}
				}
			}else{
				ret.setTarget(this.node.getAttributes().getNamedItem("target").getNodeValue());
			}
			// The modified attribute is required here. For example, modified 1000500 with
			// timeOffset 500 gives 1000000.
			ret.setModified(Long.parseLong(this.node.getAttributes().getNamedItem("modified").getNodeValue())-this.timeOffset);
			ret.setName(this.node.getAttributes().getNamedItem("name").getNodeValue());
			FoodRepository fs = CalorixApplication.getInstance().createMyDb();
			// The path attribute is required. If no folder has that name, the id of the folder
			// found under the empty name is used.
			Folder path = fs.findByName(this.node.getAttributes().getNamedItem("path").getNodeValue());
			ret.setFolder(path==null?fs.findByName("").getId():path.getId());
		}

		return ret;
	}
	
	/**
	 * A Bookmark that also carries the ExtendedFood parsed from an embedded food node. As a
	 * non-static inner class, each instance is bound to a BookmarkBuilder.
	 */
	public class BookmarkAndFood extends Bookmark{
		ExtendedFood foreignFood;

		public ExtendedFood getForeignFood() {
			return foreignFood;
		}

		public void setForeignFood(ExtendedFood foreignFood) {
			this.foreignFood = foreignFood;
		}
		
		
	}
}
