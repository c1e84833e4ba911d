/*
 * Lists the nutrients of one category as checkable rows. The owning fragment calls addItem before
 * this fragment's activity is created. Each call wraps a Nutrient and its stored setting, which
 * may be null, in a NutrientPreferenceItem that keeps a reference to this fragment.
 * onActivityCreated hands the same items list to a NutrientListAdapter. Each row shows the name,
 * colored by the setting, and the unit label, and sends check and click events to its item.
 */
package mobi.melvivex.calorix.ui.fragment.preference;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.Nutrient;
import mobi.melvivex.calorix.model.bo.NutrientSetting;
import mobi.melvivex.calorix.ui.preferences.NutrientPreferenceItem;

public class ProfileNutrientListFragment extends ListFragment
{
	protected static final String TAG = "ProfileNutrientListFragment";

	Activity activity;
	private NutrientListAdapter adapter;

	ViewGroup viewRoot;
	protected boolean reloadOnResume;
	int titleResourse = R.string.profile_dcn_tab_macronutrients;
	/**
	 * Passed to the adapter by reference, so the adapter and addItem work on one list.
	 */
	List<NutrientPreferenceItem> items = new ArrayList<NutrientPreferenceItem>();
	HashMap<Integer, NutrientSetting> suggestions;

	public class NutrientListAdapter extends ArrayAdapter<NutrientPreferenceItem>
	{

		/**
		 * Null until setEntities or addEntity is called.
		 */
		List<NutrientPreferenceItem> entities;

		public NutrientListAdapter(int type)
		{
			super(activity, type);
		}

		public void addEntity(NutrientPreferenceItem entity)
		{
			if (entities == null)
			{
				entities = new ArrayList<NutrientPreferenceItem>();
			}

			entities.add(entity);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			NutrientPreferenceItem entity = null;
			// When position is past the end, entity stays null and the incoming view is returned
			// unchanged.
			if (entities.size() > position)
			{
				entity = entities.get(position);
			}
			if (entity != null)
			{
				LayoutInflater vi = (LayoutInflater)activity
				        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A new row is inflated on every call; the recycled view is not reused.
				view = vi.inflate(R.layout.list_item_nutrent_setting, null);
				TextView title = (TextView)view.findViewById(R.id.name);

				// Uses the setting's color when a setting exists and its color is non-zero; a null
				// setting or color 0 falls back to R.color.gennutrient.
				int color = entity.getSetting() != null
				        && entity.getSetting().getColor() != 0 ? entity.getSetting()
				        .getColor() : getResources().getColor(
				        R.color.gennutrient);

				title.setTextColor(color);
				String titleString = entity.getName();

				title.setText(titleString);

				TextView measure = (TextView)view.findViewById(R.id.measure);
				if (measure != null)
				{

					// The comma makes the unit read as a suffix after the name shown in the title
					// view.
					measure.setText(", "
					        + activity.getString(Nutrient
					                .getMeasureLabel(entity.getNutrient())));
				}
				CheckBox ch = (CheckBox)view.findViewById(R.id.checkBox);
				if (ch != null)
				{
					// The row is handed to the item before the listener and checked state are set.
					// setChecked only fires the listener when the state changes, so
					// onCheckedChanged is called directly to apply the initial state.
					entity.setV(view);
					ch.setOnCheckedChangeListener(entity);
					boolean selectedFlag = entity.getSetting() != null;
					ch.setChecked(selectedFlag);
					entity.onCheckedChanged(ch, selectedFlag);
				}
				// A click anywhere on the row goes to the item.
				view.setOnClickListener(entity);
			}
			return view;
		}

		@Override
		public int getCount()
		{
			return this.entities.size();
		}

		public void setEntities(List<NutrientPreferenceItem> items)
		{

			entities = items;
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{

		super.onActivityCreated(savedInstanceState);
		// Built here because the activity is available by now and the owner has already filled
		// items.
		adapter = new NutrientListAdapter(this.titleResourse);

		adapter.setEntities(items);

		setListAdapter(adapter);

	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		this.activity = activity;
	}

	public void addItem(Nutrient entity, NutrientSetting setting)
	{
		NutrientPreferenceItem pi = new NutrientPreferenceItem(this, entity, setting);
		this.items.add(pi);
	}

	public HashMap<Integer, NutrientSetting> getSuggestions()
	{
		return suggestions;
	}

	public int getTitle()
	{
		return this.titleResourse;
	}

	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	public void setSuggestions(HashMap<Integer, NutrientSetting> suggestions)
	{
		this.suggestions = suggestions;
	}

	public void setTitle(int title)
	{
		this.titleResourse = title;
	}
}
