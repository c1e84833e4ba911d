/*
 * Builds list rows for search results and adds two special row kinds to the rows drawn by the
 * DBEntityAdapter superclass: a progress row and a row that offers an online search. Clicks on the
 * online-search button, and toggles of its checkbox, are passed to the SearchOnlineListener given
 * at construction. That listener must not be null once such a row is shown.
 */
package mobi.melvivex.calorix.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.db.exercise.NamedItem;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.ui.list.ProgressRow;
import mobi.melvivex.calorix.ui.list.SearchOnlineRow;

public class SearchEntityAdapter extends DBEntityAdapter {

	protected static final String TAG = "SearchEntityAdapter";
	private SearchOnlineListener onlineListener;

	public SearchEntityAdapter(Activity fragment, SearchOnlineListener onlineListener) {
		super(fragment, true);
		this.onlineListener = onlineListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NamedItem item = getItem(position);
		if (item != null) {
			if (item instanceof ProgressRow) {
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.list_item_progress, null);
				return view;
			}
			if (item instanceof SearchOnlineRow) {
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View root = inflater.inflate(R.layout.list_item_search_online, null);
				
				View row = root.findViewById(R.id.row_online_search);
				View rowResults = root.findViewById(R.id.row_online_search_results);
				
				// hide button if not last item and show results message
				if (position < getCount()-1) {
					// With five items, a search row at position 2 shows the results message, while
					// a search row at position 4 keeps its button.
					row.setVisibility(View.GONE);
					rowResults.setVisibility(View.VISIBLE);
				}
				
				Button searchOnline = (Button) root.findViewById(R.id.row_icon_online_search);
				searchOnline.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener receives the inflated row root rather than the clicked
						// button.
						onlineListener.searchOnline(root);
					}
				});
				CheckBox autoSearchCheckBox = (CheckBox) root.findViewById(R.id.checkBox);
				autoSearchCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Each change of check state, unchecking included, is passed on as the new
						// boolean.
						onlineListener.searchOnlineInstantly(isChecked);
					}
				});
				return root;
			}
			return super.getView(position, convertView, parent);
		}
		return convertView;
	}

	public interface SearchOnlineListener {
		public void searchOnline(View v);
		
		public void searchOnlineInstantly(boolean instant);
	}
}
