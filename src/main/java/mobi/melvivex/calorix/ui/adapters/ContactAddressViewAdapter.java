/*
 * Shows contact addresses as list rows, inflating an email layout for values flagged as email and
 * a phone layout for values flagged as phone, and shows the value in the name text. Email wins
 * when both flags are set.
 */
package mobi.melvivex.calorix.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.androidquery.AQuery;

import java.util.List;

import mobi.melvivex.calorix.R;

public class ContactAddressViewAdapter extends ArrayAdapter<ContactAddressViewAdapter.ContactAddressValue> {

	protected Context activity;

	protected List<ContactAddressValue> entities;
	protected static final String TAG = "ContactAddressViewAdapter";

	public ContactAddressViewAdapter(Context context, List<ContactAddressValue> objects) {
		super(context, R.layout.list_item_attachment_subtitle, objects);
		this.activity = context;
		this.entities = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactAddressValue obj = null;
		if (entities.size() > position) {
			obj = entities.get(position);
		}
		View vi = convertView;

		// A new view is inflated on each call. convertView is returned unchanged only when neither
		// flag is set.
		if (obj.email) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi = inflater.inflate(R.layout.list_item_contact_email, null);
			AQuery act = new AQuery(vi);

			act.id(R.id.name).text(obj.value);
		} else if (obj.phone) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi = inflater.inflate(R.layout.list_item_contact_phone, null);

			AQuery act = new AQuery(vi);
			act.id(R.id.name).text(obj.value);
		}
		return vi;
	}

	/**
	 * The constructor sets phone, email and value, and exists keeps its default of false.
	 */
	public static class ContactAddressValue {
		public boolean exists;
		public boolean phone;
		public boolean email;
		public String value;

		public ContactAddressValue(boolean phone, boolean mail, String value) {
			this.phone = phone;
			this.email = mail;
			this.value = value;
		}
	}
}
