/*
 * Drives one row of the nutrient goal list and the dialog that edits that row's minimum, optimal
 * and maximum targets and its colour. A null setting means the nutrient is not tracked. Checking
 * the row creates a setting from the fragment's suggestions and stores it, while unchecking
 * deletes it and sets the field back to null. setV must be called before updateView or
 * onCheckedChanged, because both look up child views in that view. The dialog works on the same
 * setting object and writes it back to the database only on Save. A colour of 0 means "not chosen"
 * and falls back to the general nutrient colour throughout.
 */
package mobi.melvivex.calorix.ui.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.sql.SQLException;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.Nutrient;
import mobi.melvivex.calorix.model.bo.NutrientSetting;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.fragment.preference.ProfileNutrientListFragment;
import mobi.melvivex.calorix.ui.widget.NumberPicker;
import mobi.melvivex.calorix.util.DisplayUtils;

import net.margaritov.preference.colorpicker.AlphaPatternDrawable;
import net.margaritov.preference.colorpicker.ColorPickerDialog;

public class NutrientPreferenceItem implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, ColorPickerDialog.OnColorChangedListener {

	/**
	 * Log tag for database failures, which are logged and not rethrown.
	 */
	protected static final String TAG = "NutrientPreferenceItem";

	/**
	 * The row view, set by setV. updateView and onCheckedChanged read its children by id.
	 */
	Nutrient nutrient;
	View v;
	NumberPicker minPicker;
	NumberPicker optPicker;
	NumberPicker maxPicker;

	ListFragment fragment;
	/**
	 * Null while the nutrient is disabled. onClick relies on this to ignore taps on rows that are
	 * not enabled.
	 */
	NutrientSetting setting;

	ColorPickerDialog colorDialog;
	ImageView colorPreView;
	
	private boolean mAlphaSliderEnabled = false;
	private boolean mHexValueEnabled = false;
	/**
	 * Stays 0 until onClick reads the display density. The preview bitmap is only drawn after
	 * that, because colorPreView is also assigned in onClick.
	 */
	private float mDensity = 0;
	
	public NutrientPreferenceItem(ListFragment fragment, Nutrient nutrient, NutrientSetting setting) {
		this.fragment = fragment;
		this.nutrient = nutrient;
		this.setting = setting;
	}
	
	/**
	 * Draws a square swatch 31 dip wide with a 2-pixel grey border. For example, at density 2 the
	 * square is 62 px, and pixels with i or j below 2 or above 59 are grey. The loops visit only
	 * cells with j >= i and mirror each one to (j, i), so every pixel is set once while the
	 * diagonal is written once.
	 */
	private Bitmap getPreviewBitmap(){
		int d = (int) (mDensity * 31); // 31dip
		int color = setting.getColor()!=0 ? setting.getColor() : fragment.getResources().getColor(R.color.gennutrient);
		Bitmap bm = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);
		int w = bm.getWidth();
		int h = bm.getHeight();
		int c = 0;
		for (int i = 0; i < w; i++) {
			for (int j = i; j < h; j++) {
				c = (i < 2  || j < 2 || i > w-3 || j > h-3 ) ? Color.GRAY : color;
				bm.setPixel(i, j, c);
				if (i != j) {
					bm.setPixel(j, i, c);
				}
			}
		}
		
		return bm;
	}
	
	/**
	 * When setting is null, takes the suggested setting for this nutrient type and persists it.
	 * Types 0 to 3 get a fixed default colour, and any other type keeps the suggestion's colour.
	 * The label and block visibility are then refreshed from the setting.
	 */
	private void updateView() {
		TextView tv = (TextView) v.findViewById(R.id.optnLbl);
		if (setting == null) {
			// Assumes the owning fragment is a ProfileNutrientListFragment whose suggestions are
			// keyed by nutrient type.
			setting = (NutrientSetting) ((ProfileNutrientListFragment)fragment).getSuggestions().get(nutrient.getType());
			// Initialize the color based on default of the nutrient type.		

			switch(nutrient.getType()) {
			case 0:
				setting.setColor(tv.getResources().getColor(R.color.calories));
				break;
			case 1:
				setting.setColor(tv.getResources().getColor(R.color.protein));
				break;
			case 2:
				setting.setColor(tv.getResources().getColor(R.color.fat));
				break;
			case 3:
				setting.setColor(tv.getResources().getColor(R.color.carbs));
				break;
			}
			
			try {
				CalorixApplication.getInstance().getNutrientSettingsDb().create(setting);
			} catch (SQLException e) {
				Log.d(TAG, "Couldnt update nutrition settings", e);
			}
		}

		if (tv != null) {
			tv.setText(DisplayUtils.decimalFormat.format(setting.getOptimal()));
		}
		tv = (TextView) v.findViewById(R.id.minLbl);
		if (tv != null) {
			tv.setText(DisplayUtils.decimalFormat.format(setting.getMin()));
		}
		tv = (TextView) v.findViewById(R.id.maxLbl);
		if (tv != null) {
			tv.setText(DisplayUtils.decimalFormat.format(setting.getMax()));
		}
		// A value of -1 means the bound is unset, so its block is hidden. INVISIBLE is used
		// instead of GONE so the row layout keeps its place.
		if (setting.getOptimal() != -1) {
			v.findViewById(R.id.optBlock).setVisibility(View.VISIBLE);
		} else {
			v.findViewById(R.id.optBlock).setVisibility(View.INVISIBLE);
		}
		if (setting.getMin() != -1) {
			v.findViewById(R.id.minBlock).setVisibility(View.VISIBLE);
		} else {
			v.findViewById(R.id.minBlock).setVisibility(View.INVISIBLE);
		}
		if (setting.getMax() != -1) {
			v.findViewById(R.id.maxBlock).setVisibility(View.VISIBLE);
		} else {
			v.findViewById(R.id.maxBlock).setVisibility(View.INVISIBLE);
		}

		tv = (TextView) v.findViewById(R.id.name);
		// The null check is always true at this point, because setting was filled in above when it
		// was null.
		tv.setTextColor(setting != null && setting.getColor() != 0 ? setting.getColor() : fragment.getResources().getColor(R.color.gennutrient));
		tv.setText(getName());
	}

	public String getName() {
		return fragment.getString(Nutrient.getNutrientLabel(nutrient));
	}

	/**
	 * Unchecking hides all three blocks and deletes the stored setting. The field becomes null
	 * only if the delete succeeded, so on a failure the row still counts as enabled.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			updateView();
		} else {
			v.findViewById(R.id.optBlock).setVisibility(View.INVISIBLE);
			v.findViewById(R.id.minBlock).setVisibility(View.INVISIBLE);
			v.findViewById(R.id.maxBlock).setVisibility(View.INVISIBLE);
			
			if (setting != null) {
				// Delete setting
				try {
					CalorixApplication.getInstance().getNutrientSettingsDb().delete(setting);
					setting = null;
				} catch (SQLException e) {
					Log.d(TAG, "Couldnt update nutrition settings", e);
				}
			}
		}
	}

	public void onClick(View view) {
		
		if (setting == null) {
			// User hasn't enabled this
			// setting yet
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
		
		Context mContext = fragment.getActivity();
		LayoutInflater layoutinflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates the picker layout for the dialog. Each of the three pickers is set up the same
		// way below.
		final View addView = layoutinflater.inflate(R.layout.dialog_nutrient_settings, (ViewGroup) fragment.getActivity().findViewById(R.id.layout_root));

		minPicker = (NumberPicker) addView.findViewById(R.id.min_picker);
		minPicker.setFormatter(NumberPicker.FOUR_DIGIT_FORMATTER);
		minPicker.setSpeed(100);
		// The lower bound of -1 lets the user choose "unset", matching the -1 test in updateView.
		minPicker.setRange(-1, 10000);
		// Only stored values of at least 0 are copied into the picker, rounded to whole units;
		// otherwise the picker keeps whatever current value it starts with.
		if (setting.getMin() > -1) {
			minPicker.setCurrent(Math.round(setting.getMin()));
		}
		EditText input = (EditText) minPicker.findViewById(R.id.timepicker_input);
		input.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.preference_decimal_header_text_size));	


		optPicker = (NumberPicker) addView.findViewById(R.id.opt_picker);
		optPicker.setFormatter(NumberPicker.FOUR_DIGIT_FORMATTER);
		optPicker.setSpeed(100);
		optPicker.setRange(-1, 10000);
		if (setting.getOptimal() > -1) {
			optPicker.setCurrent(Math.round(setting.getOptimal()));
		}
		input = (EditText) optPicker.findViewById(R.id.timepicker_input);
		input.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.preference_decimal_header_text_size));	

		maxPicker = (NumberPicker) addView.findViewById(R.id.max_picker);
		maxPicker.setFormatter(NumberPicker.FOUR_DIGIT_FORMATTER);
		maxPicker.setSpeed(100);
		maxPicker.setRange(-1, 10000);
		if (setting.getMax() > -1) {
			maxPicker.setCurrent(Math.round(setting.getMax()));
		}
		input = (EditText) maxPicker.findViewById(R.id.timepicker_input);
		input.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.preference_decimal_header_text_size));	
		
		// Must be set before updateColorPreview, or getPreviewBitmap would create a zero-sized
		// bitmap.
		mDensity =  mContext.getResources().getDisplayMetrics().density;
		colorPreView = (ImageView) addView.findViewById(R.id.colorpreview);
		colorPreView.setBackgroundDrawable(new AlphaPatternDrawable((int) (5 * mDensity)));
		updateColorPreview();
		addView.findViewById(R.id.colorpicker).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showColorDialog(null);
			}
		});
		
		builder.setTitle(fragment.getActivity().getResources().getString(Nutrient.getNutrientLabel(nutrient)) + ", " + fragment.getActivity().getString(Nutrient.getMeasureLabel(nutrient)));
		builder.setCancelable(true)
		.setPositiveButton(fragment.getActivity().getResources().getString(R.string.btn_save), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try {
					// Runs each picker's own click handling before its value is read, so
					// getCurrent is read only after that handling.
					minPicker.onClick(null);
					optPicker.onClick(null);
					maxPicker.onClick(null);
					setting.setMin(minPicker.getCurrent());
					setting.setOptimal(optPicker.getCurrent());
					setting.setMax(maxPicker.getCurrent());
					
					// Marks the profile's EER as manually set whenever nutrient targets are saved.
					UserProfile.getInstance().setManualEer(true);
					try {
						CalorixApplication.getInstance().getNutrientSettingsDb().update(setting);
					} catch (SQLException e) {
						Log.e(TAG, "Couldnt update nutrient setting", e);
					}
					// Redraws the row with the new bounds; any -1 bound now hides its block.
					updateView();
					CalorixApplication.getInstance().getNutrientSettingsDb().update(setting);
				} catch (SQLException e) {
					Log.e(TAG, "Couldnt update nutrient setting", e);
				}
			}
		})
		.setNegativeButton(fragment.getActivity().getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Cancelling writes nothing to the database. A colour picked during the dialog
				// stays on the in-memory setting, though, because onColorChanged changes that
				// object directly.
				dialog.cancel();
			}
		});
		builder.setView(addView);
		builder.create().show();
	}

	public Nutrient getNutrient() {
		return nutrient;
	}

	public NutrientSetting getSetting() {
		return setting;
	}

	/**
	 * Must be called with the row view before any method that calls findViewById on it.
	 */
	public void setV(View v) {
		this.v = v;
	}

	/**
	 * Called by the colour picker. The change is only written to the database when the dialog is
	 * saved.
	 */
	@Override
	public void onColorChanged(int color) {
		setting.setColor(color);
		updateColorPreview();
	}
	
	/**
	 * Opens the picker on the current colour, or on the general nutrient colour when none is set.
	 * Both option flags are false and never set here, so the alpha slider and hex field stay off.
	 */
	protected void showColorDialog(Bundle savedInstanceState) {
		colorDialog = new ColorPickerDialog(fragment.getActivity(), setting.getColor()!=0 ? setting.getColor() : fragment.getResources().getColor(R.color.gennutrient));
		colorDialog.setOnColorChangedListener(this);
		if (mAlphaSliderEnabled) {
			colorDialog.setAlphaSliderVisible(true);
		}
		if (mHexValueEnabled) {
			colorDialog.setHexValueEnabled(true);
		}
		if (savedInstanceState != null) {
			colorDialog.onRestoreInstanceState(savedInstanceState);
		}
		colorDialog.show();
	}
	
	/**
	 * Does nothing until the dialog has been opened and colorPreView assigned.
	 */
	void updateColorPreview(){
		if (colorPreView != null){
			colorPreView.setImageBitmap(getPreviewBitmap());
		}
	}
}
