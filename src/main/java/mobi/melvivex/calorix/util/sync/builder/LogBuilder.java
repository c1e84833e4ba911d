/*
 * Converts a diary log XML node into a DiaryEntry. A node with a food attribute refers to a food
 * by GUID. Without that attribute the entry becomes a LogAndFood, whose food child is parsed as a
 * foreign food by a new FoodBuilder. Entries that are not deleted read the modified time shifted
 * by the sync offset, a date in dd.MM.yy-HH:mm:ss form, the name and meal, nutrients, measure,
 * quantity and weight measure.
 */
package mobi.melvivex.calorix.util.sync.builder;

import android.content.Context;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import mobi.melvivex.calorix.model.bo.DiaryEntry;
import mobi.melvivex.calorix.model.bo.ExtendedFood;
import mobi.melvivex.calorix.util.XmlNodeReader;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LogBuilder extends XmlNodeReader<DiaryEntry> {
	Context context;
	long timeOffset;
	SimpleDateFormat syncDateFormatter;

	public LogBuilder(Context context, long timeOffset) {
		this.context 				= context;
		this.timeOffset 			= timeOffset;
		this.syncDateFormatter 		= new SimpleDateFormat("dd.MM.yy-HH:mm:ss");
		
	}

	public DiaryEntry build(Node node) {
		this.node = node;
		DiaryEntry ret = null;

		// The subclass is chosen before the deleted check, so a deleted entry without a food
		// attribute is still a LogAndFood.
		if (node.getAttributes().getNamedItem("food") != null){
			ret = new DiaryEntry();
		}else{
			ret = new LogAndFood();
		}
		
		
		//The following is always present.
		ret.setCreated(Long.parseLong(this.node.getAttributes().getNamedItem("created").getNodeValue()));
		// A deleted attribute sets modified to -1 and skips every other field.
		if (this.node.getAttributes().getNamedItem("deleted") != null){
			//Thats a deleted enttry
			ret.setModified(-1);
		}else{
			ret.setModified(Long.parseLong(this.node.getAttributes().getNamedItem("modified").getNodeValue())-this.timeOffset);
			// The date attribute is required. It is parsed in the device's default time zone; a
			// ParseException is only logged, and the date keeps its default.
			String tmpDate = this.node.getAttributes().getNamedItem("date").getNodeValue();
			try {
				ret.setDate(this.syncDateFormatter.parse(tmpDate).getTime());
			} catch (ParseException e2) {
				Log.e("sync","Wrong date");
			}
			
			ret.setName(this.node.getAttributes().getNamedItem("name").getNodeValue());
			if (this.node.getAttributes().getNamedItem("meal") != null){
				ret.setMeal(this.node.getAttributes().getNamedItem("meal").getNodeValue());
			}
			
			// Calories are stored as given, with a comma turned into a dot, and are not divided by
			// 10 as FoodBuilder does.
			ret.setCalories(Float.parseFloat(this.node.getAttributes().getNamedItem("calories").getNodeValue().replace(',', '.')));

			if (this.node.getAttributes().getNamedItem("protein") != null){
				ret.setProtein(Float.parseFloat(this.node.getAttributes().getNamedItem("protein").getNodeValue().replace(',', '.')));
			}

			// Carbohydrate is read from an attribute named carbs here, whereas food nodes use
			// carb.
			if (this.node.getAttributes().getNamedItem("carbs") != null){
				ret.setCarbohydrate(Float.parseFloat(this.node.getAttributes().getNamedItem("carbs").getNodeValue().replace(',', '.')));
			}

			if (this.node.getAttributes().getNamedItem("fat") != null){
				ret.setFat(Float.parseFloat(this.node.getAttributes().getNamedItem("fat").getNodeValue().replace(',', '.')));
			}

			// measure is parsed as a long and then cast to int, so values outside the int range
			// wrap around.
			ret.setMeasure((int) Long.parseLong(this.node.getAttributes().getNamedItem("measure").getNodeValue()));
			ret.setQty(Float.parseFloat(this.node.getAttributes().getNamedItem("qty").getNodeValue().replace(',', '.')));
			if (this.node.getAttributes().getNamedItem("wm") != null){
				ret.setWeightMeasure(this.node.getAttributes().getNamedItem("wm").getNodeValue());
			}

			// The wmg attribute is required, while wm is optional.
			ret.setWeightMeasureGramms(Float.parseFloat(this.node.getAttributes().getNamedItem("wmg").getNodeValue().replace(',', '.')));

			if (this.node.getAttributes().getNamedItem("food") != null){
				ret.setFoodGUID(this.node.getAttributes().getNamedItem("food").getNodeValue());
			}else{
				// Every direct food child is parsed and the last one parsed is kept. Its GUID is
				// set to ext: plus the child's guid attribute, which must exist here.
				NodeList bookmarkChilds = this.node.getChildNodes();
				for (int z = 0; z < bookmarkChilds.getLength(); z++) {
					Node bookChild = bookmarkChilds.item(z);
					if ("food".equals(bookChild.getNodeName())){
						FoodBuilder fb = new FoodBuilder(this.context, this.timeOffset);
						ExtendedFood bookmarkFood = fb.buildForeignFood(bookChild);
						//little hack
						bookmarkFood.setGUID("ext:" + bookChild.getAttributes().getNamedItem("guid").getNodeValue());
						((LogAndFood) ret).setForeignFood(bookmarkFood);
					}
				}
			}
		}

		return ret;
	}
	
	/**
	 * A DiaryEntry that also carries the ExtendedFood parsed from its embedded food node. Because
	 * it is a non-static inner class, each instance is tied to a LogBuilder.
	 */
	public class LogAndFood extends DiaryEntry{
		ExtendedFood foreignFood;

		public ExtendedFood getForeignFood() {
			return foreignFood;
		}

		public void setForeignFood(ExtendedFood foreignFood) {
			this.foreignFood = foreignFood;
		}
	}
}
