/*
 * Converts food XML nodes into Food objects, or into ExtendedFood objects for foods authored by
 * others. The public build parses a plain Food. buildForeignFood runs the same private parser with
 * foreign set, then adds author, author level, author name, ratable flag, GUID and rating. The
 * private parser stores the node in the inherited node field. For a food that is not deleted, it
 * resolves a folder id through the repository and accepts a comma as the decimal separator. It
 * also collects weight measures from the measure child nodes.
 */
package mobi.melvivex.calorix.util.sync.builder;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import mobi.melvivex.calorix.model.bo.ExtendedFood;
import mobi.melvivex.calorix.model.bo.Folder;
import mobi.melvivex.calorix.model.bo.Food;
import mobi.melvivex.calorix.model.bo.FoodMeasure;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.util.XmlNodeReader;

import app.db.exercise.FoodRepository;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FoodBuilder extends XmlNodeReader<Food> {
	Context context;
	long timeOffset;
	SimpleDateFormat syncDateFormatter;

	public FoodBuilder(Context context, long timeOffset) {
		this.context 				= context;
		this.timeOffset 			= timeOffset;
		this.syncDateFormatter 		= new SimpleDateFormat("dd.MM.yy-HH:mm:ss");
		
	}

	/**
	 * The cast holds because build(node, true) always creates an ExtendedFood. The author,
	 * author_name and ratable attributes are read without null checks, also on deleted foods, so
	 * they must be present.
	 */
	public ExtendedFood buildForeignFood(Node node){
		ExtendedFood ret = (ExtendedFood) build(node,true);
		ret.setAuthor(Integer.parseInt(node.getAttributes().getNamedItem("author").getNodeValue()));
		if (node.getAttributes().getNamedItem("author_level") != null){
			ret.setAuthorLevel(Integer.parseInt(node.getAttributes().getNamedItem("author_level").getNodeValue()));
		}
		ret.setAuthorName(node.getAttributes().getNamedItem("author_name").getNodeValue());
		// ratable is true only for the exact string 1; any other value gives false.
		ret.setRatable("1".equals(node.getAttributes().getNamedItem("ratable").getNodeValue()));

		if (node.getAttributes().getNamedItem("guid") != null){
			// A guid of 77 becomes ext:77. Without a guid attribute the GUID is left unset here.
			ret.setGUID("ext:" + node.getAttributes().getNamedItem("guid").getNodeValue());
		}
		
		if (node.getAttributes().getNamedItem("rating") != null){
			ret.setRating(Integer.parseInt(node.getAttributes().getNamedItem("rating").getNodeValue()));
		}
		return ret;
	}
	
	public Food build(Node node) {
		return build(node, false);
	}
	
	/**
	 * The created attribute is required for every node. The foreign flag only selects ExtendedFood
	 * as the result type, which lets buildForeignFood cast the result.
	 */
	private Food build(Node node, boolean foreign) {
		this.node = node;
		Food ret = null;
		if (foreign){
			ret = new ExtendedFood();
		}else{
			ret = new Food();
		}
		//This is always present.
		ret.setCreated(Long.parseLong(this.node.getAttributes().getNamedItem("created").getNodeValue()));
		// A deleted attribute sets modified to -1, and the method returns without reading the
		// name, folder, nutrients or measures.
		if (this.node.getAttributes().getNamedItem("deleted") != null){
			//Thats a deleted enttry
			ret.setModified(-1);
		}else{
			if (foreign){
				String author = this.node.getAttributes().getNamedItem("author").getNodeValue();
			}
			ret.setModified(Long.parseLong(this.node.getAttributes().getNamedItem("modified").getNodeValue())-this.timeOffset);
			ret.setName(this.node.getAttributes().getNamedItem("name").getNodeValue());
			FoodRepository fs = CalorixApplication.getInstance().createMyDb();
			// The path attribute is required. An unknown path falls back to the id of the folder
			// named by the empty string.
			Folder path = fs.findByName(this.node.getAttributes().getNamedItem("path").getNodeValue());
			ret.setFolder(path==null?fs.findByName("").getId():path.getId());
			
			// avatar and barcode are optional and stay at their defaults when absent.
			if (this.node.getAttributes().getNamedItem("avatar") != null){
				ret.setAvatar(Integer.parseInt(this.node.getAttributes().getNamedItem("avatar").getNodeValue()));
			}
			if (this.node.getAttributes().getNamedItem("barcode") != null){
				ret.setBarcode(this.node.getAttributes().getNamedItem("barcode").getNodeValue());
			}

			// Calories are required and stored divided by 10, after a comma is turned into a dot.
			// For example, 1234 gives 123.4 and 1234,5 gives 123.45.
			ret.setCalories(Float.parseFloat(this.node.getAttributes().getNamedItem("calories").getNodeValue().replace(',', '.'))/10f);
			
			// protein, fat and carb are optional. They are parsed with a comma accepted as the
			// decimal point, so 12,5 gives 12.5, and they are not divided by 10.
			if (this.node.getAttributes().getNamedItem("protein") != null){
				ret.setProtein(Float.parseFloat(this.node.getAttributes().getNamedItem("protein").getNodeValue().replace(',', '.')));
			}
			
			if (this.node.getAttributes().getNamedItem("fat") != null){
				ret.setFat(Float.parseFloat(this.node.getAttributes().getNamedItem("fat").getNodeValue().replace(',', '.')));
			}
			
			if (this.node.getAttributes().getNamedItem("carb") != null){
				ret.setCarbohydrate(Float.parseFloat(this.node.getAttributes().getNamedItem("carb").getNodeValue().replace(',', '.')));
			}
			
			// The measure attribute is required and must be an integer.
			ret.setMeasure(Integer.parseInt(this.node.getAttributes().getNamedItem("measure").getNodeValue()));
			
			// Only direct children named measure are read, in document order. Each one needs
			// amount, weight, seq and name attributes. Text nodes and other elements are skipped.
			List<FoodMeasure> weightMeasures = new ArrayList<FoodMeasure>();
			NodeList foodChilds = this.node.getChildNodes();
			for (int z = 0; z < foodChilds.getLength(); z++) {
				Node foodChild = foodChilds.item(z);
				if ("measure".equals(foodChild.getNodeName())){
					FoodMeasure fm = new FoodMeasure();
					fm.setAmount(Float.parseFloat(foodChild.getAttributes().getNamedItem("amount").getNodeValue().replace(',', '.')));
					fm.setGrWeight(Float.parseFloat(foodChild.getAttributes().getNamedItem("weight").getNodeValue().replace(',', '.')));
					fm.setSeq(Integer.parseInt(foodChild.getAttributes().getNamedItem("seq").getNodeValue()));
					fm.setName(foodChild.getAttributes().getNamedItem("name").getNodeValue());
					weightMeasures.add(fm);
				}
			}
			// A food with no measure children gets an empty list rather than null.
			ret.setWeightMeasures(weightMeasures);
		}
		
		return ret;
	}

}
