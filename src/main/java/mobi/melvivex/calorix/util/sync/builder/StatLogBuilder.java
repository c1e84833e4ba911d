/*
 * Converts a body measurement XML node into a BodyMeasurement with a date, a type and a value. It
 * applies no time offset and reads no deleted marker.
 */
package mobi.melvivex.calorix.util.sync.builder;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import mobi.melvivex.calorix.model.bo.BodyMeasurement;
import mobi.melvivex.calorix.util.XmlNodeReader;

import org.w3c.dom.Node;

public class StatLogBuilder extends XmlNodeReader<BodyMeasurement> {
	long timeOffset;
	SimpleDateFormat syncDateFormatter;

	public StatLogBuilder(long timeOffset) {
		this.timeOffset 			= timeOffset;
		this.syncDateFormatter 		= new SimpleDateFormat("dd.MM.yy-HH:mm:ss");
		
	}

	public BodyMeasurement build(Node node) {
		this.node = node;
		BodyMeasurement ret = new BodyMeasurement();

		
		//The following is always present.
		String tmpDate = this.node.getAttributes().getNamedItem("date").getNodeValue();
		try {
			// The date is parsed as dd.MM.yy-HH:mm:ss in the device's default time zone. A
			// ParseException is only logged, and the date is left unset.
			ret.setDate(this.syncDateFormatter.parse(tmpDate).getTime());
		} catch (ParseException e2) {
			Log.e("sync","Wrong date");
		}
		
		// type must fit in a byte, -128 to 127, or parseByte throws NumberFormatException.
		ret.setType(Byte.parseByte(this.node.getAttributes().getNamedItem("type").getNodeValue()));
		
		// The value is parsed without turning a comma into a dot, so it needs a dot decimal
		// separator.
		ret.setValue(Float.parseFloat(this.node.getAttributes().getNamedItem("value").getNodeValue()));
		return ret;
	}
}
