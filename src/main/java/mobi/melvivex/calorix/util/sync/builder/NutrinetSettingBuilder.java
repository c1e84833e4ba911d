/*
 * Converts a nutrient setting XML node into a NutrientSetting keyed by its type. A deleted setting
 * gets timestamp -1. Otherwise the setting gets the modified time minus the sync offset, plus a
 * color and the minimum, optimal and maximum values.
 */
package mobi.melvivex.calorix.util.sync.builder;

import java.text.SimpleDateFormat;

import mobi.melvivex.calorix.model.bo.NutrientSetting;
import mobi.melvivex.calorix.util.XmlNodeReader;

import org.w3c.dom.Node;

public class NutrinetSettingBuilder extends XmlNodeReader<NutrientSetting> {
	long timeOffset;
	SimpleDateFormat syncDateFormatter;

	public NutrinetSettingBuilder(long timeOffset) {
		this.timeOffset 			= timeOffset;
		
	}

	public NutrientSetting build(Node node) {
		this.node = node;
		NutrientSetting ret = new NutrientSetting();

		// The type attribute is required and is read even for deleted entries.
		ret.setType(Integer.parseInt(this.node.getAttributes().getNamedItem("type").getNodeValue()));
		if (this.node.getAttributes().getNamedItem("deleted") != null){
			//Thats a deleted enttry
			ret.setTimestamp(-1);
		}else{
			// For example, modified 2000 with timeOffset 300 gives timestamp 1700.
			ret.setTimestamp(Long.parseLong(this.node.getAttributes().getNamedItem("modified").getNodeValue())-this.timeOffset);
			ret.setColor(Integer.parseInt(this.node.getAttributes().getNamedItem("color").getNodeValue()));
			// min, opt and max are parsed without turning a comma into a dot. A value such as 1,5
			// throws NumberFormatException, so these need a dot as the decimal separator.
			ret.setMin(Float.parseFloat(this.node.getAttributes().getNamedItem("min").getNodeValue()));
			ret.setOptimal(Float.parseFloat(this.node.getAttributes().getNamedItem("opt").getNodeValue()));
			ret.setMax(Float.parseFloat(this.node.getAttributes().getNamedItem("max").getNodeValue()));
		}

		return ret;
	}
}
