/*
 * Shows the user's daily nutrient targets as five swipeable list pages. On every resume it
 * computes suggested nutrient settings from the profile singleton and builds one
 * ProfileNutrientListFragment per category. Each page gets the same suggestion map and is filled
 * with one Nutrient item per type from NutrientCalculator, paired with that type's stored setting
 * from the nutrient settings database. A fresh adapter is then put on the pager and bound to the
 * title indicator. onCreateView must run before onResume, because onResume uses mPager and
 * mIndicator.
 */
package mobi.melvivex.calorix.ui.fragment.preference;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.NutrientSetting;
import mobi.melvivex.calorix.model.bo.Nutrient;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.util.NutrientCalculator;

public class ProfileDCNFragment extends Fragment
{
	protected static final String TAG = "ProfileDCNView";

	public class MyFragmentAdapter extends FragmentPagerAdapter
	{

		public MyFragmentAdapter()
		{
			super(getChildFragmentManager());
			// adapterGeneration is incremented before use and shifted into the high 32 bits: the
			// first adapter gets idBase 4294967296 (1 << 32), so page 2 has id 4294967298; the
			// second adapter starts at 8589934592.
			idBase = ((long) ++adapterGeneration) << 32;
		}

		// Each adapter instance uses its own item ids, so pages built on a later resume are
		// not matched to child fragments left from an earlier one.
		private final long idBase;

		@Override
		public long getItemId(int position)
		{
			// FragmentPagerAdapter looks up an already attached child fragment by this id before
			// calling getItem, so a new id forces the new page fragment to be used.
			return idBase + position;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			super.destroyItem(container, position, object);
		}

		@Override
		public int getCount()
		{
			// Follows the fragments list that onResume rebuilds.
			return fragments.size();
		}

		@Override
		public Fragment getItem(int index)
		{
			return fragments.get(index);
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			// getTitle holds a string resource id set through setTitle.
			return getString(fragments.get(position).getTitle());
		}

	}

	Activity activity;
	/**
	 * Starts at 0 and is bumped by each MyFragmentAdapter constructor.
	 */
	int adapterGeneration;
	/**
	 * Index of the page last reported by the indicator's listener.
	 */
	int currentPosition;
	MyFragmentAdapter mAdapter;
	TitlePageIndicator mIndicator;

	ViewPager mPager;
	List<ProfileNutrientListFragment> fragments;
	ViewGroup viewRoot;
	List<String> fragmentTitles;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState)
	{
		// Inflated with no parent, so the XML root's layout params are dropped; they are set
		// explicitly on the next line.
		viewRoot = (ViewGroup)inflater.inflate(R.layout.fragment_profile_dcn,
		        null);
		viewRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
		        ViewGroup.LayoutParams.MATCH_PARENT));
		mPager = (ViewPager)viewRoot.findViewById(R.id.pager);

		mIndicator = (TitlePageIndicator)viewRoot.findViewById(R.id.indicator);
		mIndicator.setTextColor(0xaa000000);
		// Registered on the indicator, which relays page changes from the pager it is bound to in
		// onResume.
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0)
			{

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{

			}

			@Override
			public void onPageSelected(int arg0)
			{
				currentPosition = arg0;
			}
		});
		return viewRoot;
	}

	public PageIndicator getIndicator()
	{
		return mIndicator;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// With no birthday the age is 0. The millisecond difference is divided as a long before
		// becoming a float, so 10,000 days old gives 27, not 27.4.
		UserProfile userProfile = UserProfile.getInstance();
		
		// age in whole years (365-day years)
		float age = userProfile.getBirthday() != null ? (System.currentTimeMillis() - userProfile.getBirthday().getTime())/31536000000L : 0;
		// The calculator takes the index of the matching entry in diet_ratio_values, not the type
		// value itself. For example, if the entries were "3" then "7" and the type were 7, the
		// position would be 1.
		CharSequence[] values = getResources().getTextArray(R.array.diet_ratio_values);
		int dietRatioPosition = 0;
		boolean found = false;
		for (CharSequence value : values)
		{
			if(value.toString().equals(Integer.toString(userProfile.getDietRatioType())))
			{
				found = true;
				break;
			}
			dietRatioPosition++;
		}
		// unknown diet ratio type falls back to the first entry
		if (!found)
		{
			dietRatioPosition = 0;
		}
		List<NutrientSetting> suggestions = NutrientCalculator.calculateSuggestions(
				userProfile.isGender(), 
				userProfile.getWeight(), 
				userProfile.getHeight(), 
				age, 
				userProfile.getIndexPa(), 
				dietRatioPosition, 
				userProfile.getPregnantOrLactating()
				);
		// Keyed by nutrient type; a repeated type keeps the later setting. All five pages share
		// this one map.
		HashMap<Integer, NutrientSetting> suggestionsHashMap = new HashMap<Integer, NutrientSetting>();  
		for(NutrientSetting setting : suggestions){
			suggestionsHashMap.put((int) setting.getType(), setting);
		}
		
		
		// The list order must match the values returned by Nutrient.getCategory(), because the
		// fill loop indexes this list by category. A category outside 0..4 would throw.
		fragments = new ArrayList<ProfileNutrientListFragment>();
		ProfileNutrientListFragment profileNutrientListFragment = new ProfileNutrientListFragment();
		profileNutrientListFragment.setActivity(activity);
		profileNutrientListFragment.setSuggestions(suggestionsHashMap);
		profileNutrientListFragment.setTitle(R.string.profile_dcn_tab_macronutrients);
		
		fragments.add(profileNutrientListFragment);
		profileNutrientListFragment = new ProfileNutrientListFragment();
		profileNutrientListFragment.setActivity(activity);
		profileNutrientListFragment.setSuggestions(suggestionsHashMap);
		profileNutrientListFragment.setTitle(R.string.profile_dcn_tab_minerals);
		fragments.add(profileNutrientListFragment);
		profileNutrientListFragment = new ProfileNutrientListFragment();
		profileNutrientListFragment.setActivity(activity);
		profileNutrientListFragment.setSuggestions(suggestionsHashMap);
		profileNutrientListFragment.setTitle(R.string.profile_dcn_tab_vitamins);
		
		fragments.add(profileNutrientListFragment);
		profileNutrientListFragment = new ProfileNutrientListFragment();
		profileNutrientListFragment.setActivity(activity);
		profileNutrientListFragment.setSuggestions(suggestionsHashMap);
		profileNutrientListFragment.setTitle(R.string.profile_dcn_tab_fats);
		
		fragments.add(profileNutrientListFragment);
		profileNutrientListFragment = new ProfileNutrientListFragment();
		profileNutrientListFragment.setActivity(activity);
		profileNutrientListFragment.setSuggestions(suggestionsHashMap);
		profileNutrientListFragment.setTitle(R.string.profile_dcn_tab_aminoacid);
		
		fragments.add(profileNutrientListFragment);
		
	
		new NutrientCalculator();
		// Types with no stored setting get null from this map. The list page then shows them
		// unchecked and in the default color.
		List<NutrientSetting> nutrientSettings = CalorixApplication
		        .getInstance().getNutrientSettingsDb().listAll();
		HashMap<Integer, NutrientSetting> nutrientSettingMap = new HashMap<Integer, NutrientSetting>();
		for (NutrientSetting setting : nutrientSettings)
		{
			nutrientSettingMap.put((int) setting.getType(), setting);

		}
		Nutrient entity;
		for (Integer nutrientTypeId : NutrientCalculator.getNutrientTypes())
		{
			entity = new Nutrient();
			entity.setType(nutrientTypeId);
			fragments.get(entity.getCategory()).addItem(entity,
			        nutrientSettingMap.get(entity.getType()));
        }
		// A new adapter with a new id base is made on each resume, so the pager uses the freshly
		// filled fragments.
		mAdapter = new MyFragmentAdapter();
		mPager.setAdapter(mAdapter);
		mIndicator.setViewPager(mPager);
		mAdapter.notifyDataSetChanged();
		mPager.destroyDrawingCache();
		mPager.invalidate();
	}

	

	/**
	 * onAttach overwrites this value when the fragment is attached.
	 */
	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	
}
