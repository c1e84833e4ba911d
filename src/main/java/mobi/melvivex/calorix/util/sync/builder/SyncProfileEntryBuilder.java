/*
 * Converts a profile key/value XML node into a KeyValueRecord. The modified time and the key are
 * always read. For a node that is not deleted and has a value attribute, the key's prefix or exact
 * name decides how the value string is converted. A key that matches no branch leaves the value
 * unset.
 */
package mobi.melvivex.calorix.util.sync.builder;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import mobi.melvivex.calorix.model.bo.KeyValueRecord;
import mobi.melvivex.calorix.util.XmlNodeReader;

import org.w3c.dom.Node;

public class SyncProfileEntryBuilder extends XmlNodeReader {
	Context context;
	long timeOffset;
	SimpleDateFormat syncDateFormatter;

	public SyncProfileEntryBuilder(Context context, long timeOffset) {
		this.context 				= context;
		this.timeOffset 			= timeOffset;
		this.syncDateFormatter 		= new SimpleDateFormat("dd.MM.yy-HH:mm:ss");
		
	}

	public KeyValueRecord build(Node node) {
		this.node = node;
		KeyValueRecord ret = null;

		ret = new KeyValueRecord();
		
		//The following is always present.
		ret.setModified(Long.parseLong(this.node.getAttributes().getNamedItem("modified").getNodeValue())-this.timeOffset);
		ret.setKey(this.node.getAttributes().getNamedItem("key").getNodeValue());
		if (this.node.getAttributes().getNamedItem("deleted") == null){
			//Thats an alive
			if (this.node.getAttributes().getNamedItem("value") != null){
				String v = this.node.getAttributes().getNamedItem("value").getNodeValue();
				// indexOf(...) == 0 is a starts-with test. Keys beginning with p_p_ become floats,
				// except p_p_10, which stays a string.
				if (ret.getKey().indexOf("p_p_")==0){
					if ("p_p_10".equals(ret.getKey())){
						ret.setValue(v);
					}else{
						ret.setValue(Float.parseFloat(v));
					}
				}else if (ret.getKey().indexOf("p_g_")==0){
					ret.setValue(Float.parseFloat(v));
				}else if ("p_birthday".equals(ret.getKey())){
					// The birthday arrives as dd.MM.yy-HH:mm:ss and is stored as MM.dd.yyyy text.
					// SimpleDateFormat resolves the two-digit year to within 80 years before and
					// 20 years after the time the formatter was created.
					Date d = null;
					try {
						d = syncDateFormatter.parse(v);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					ret.setValue(new SimpleDateFormat("MM.dd.yyyy").format(d));
				}else if ("p_gender".equals(ret.getKey())){
					// Gender 1 is stored as the string true; any other value is stored as the
					// string false.
					ret.setValue("1".equals(v)?"true":"false");
				}else if ("p_weightMeasure".equals(ret.getKey())){
					// Unlike gender, p_weightMeasure is stored as a Boolean, which is true only
					// for 1.
					ret.setValue("1".equals(v));
				}else if ("p_dcn_iPa".equals(ret.getKey())){
					ret.setValue(v);
				}else if ("p_pregnant".equals(ret.getKey())){
					ret.setValue(v);
				}else if ("p_dr_type".equals(ret.getKey())){
					ret.setValue(v);
				}else if ("meals".equals(ret.getKey())){
					ret.setValue(v);
				}
			}
		}

		return ret;
	}
}
