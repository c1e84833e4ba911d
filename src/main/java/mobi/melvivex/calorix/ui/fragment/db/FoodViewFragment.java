/*
 * Shows one food's details: its name, serving measures, nutrient amounts with percentages of the
 * user's daily goals, photo and barcode, and for foods by another author, that author's profile,
 * level stars and a voting panel. The host passes the food through setFood, and optionally a log
 * date through setArguments or setLogDate, before the view is built. onCreateView fills the layout
 * from that food, onViewCreated loads the photo, and updateValues redraws the numbers whenever the
 * measure spinner changes measureIndex. The options menu switches bookmark add or remove for
 * read-only foods and hides those items for editable ones, and updateMenu runs again after each
 * bookmark change or vote. Votes go to the web API on a background thread and are saved to the
 * stored food before the rating section is redrawn on the UI thread.
 */
package mobi.melvivex.calorix.ui.fragment.db;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;

import com.androidquery.callback.ImageOptions;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.Bookmark;
import mobi.melvivex.calorix.model.bo.ExtendedFood;
import mobi.melvivex.calorix.model.bo.Folder;
import mobi.melvivex.calorix.model.bo.NutrientSetting;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.activity.db.FoodEditActivity;
import mobi.melvivex.calorix.ui.activity.log.LogEditActivity;
import mobi.melvivex.calorix.ui.activity.motivators.UserActivity;
import mobi.melvivex.calorix.ui.widget.FolderSelector;
import mobi.melvivex.calorix.util.CalorixWebApi;
import mobi.melvivex.calorix.util.DisplayUtils;
import mobi.melvivex.calorix.util.ServiceLocator;
import mobi.melvivex.calorix.util.WSError;
import mobi.melvivex.calorix.util.sync.entity.Session;

import needle.Needle;
import needle.UiRelatedTask;

import app.db.exercise.FoodInfo;
import app.db.exercise.FoodRepository;
import app.db.exercise.ItemGroup;
import app.db.exercise.StatsRepository;
import app.db.exercise.WeightMeasure;

/**
 * Implements FolderSelector's listener, so the folder dialog opened by addBookmark calls back into
 * folderSelected with the chosen folder.
 */
public class FoodViewFragment extends Fragment implements FolderSelector.FolderSelectListener {
    protected static final String TAG = "FoodView";

    /**
     * Image-loading options shared by the author icon and the remote photo requests.
     */
    ImageOptions options;

    /**
     * Per-nutrient display settings read once in the constructor; any may be null if the lookup
     * failed or found nothing, and updateValues then falls back to the resource colours.
     */
    NutrientSetting calorieSettings;
    NutrientSetting proteinSettings;
    NutrientSetting fatSettings;
    NutrientSetting carbsSettings;

    AQuery viewFinder;
    ViewGroup viewRoot;

    /**
     * Food shown by this fragment, which may be a Food or an ExtendedFood; onCreateView and
     * onViewCreated draw nothing while it is null, so setFood must come first.
     */
    FoodInfo food;

    /**
     * Index into the food's weight measures, passed to every DisplayUtils call; it stays 0 when
     * the food has one measure or none.
     */
    int measureIndex; // currently selected measure

    /**
     * Date to preselect when adding to the log; 0 means none, and addToLog forwards only positive
     * values.
     */
    private long logDate;
    Activity activity;
    /**
     * Web API client used by rate; it is assigned only in setActivity, so that call must come
     * before a vote is sent.
     */
    CalorixWebApi server;
    /**
     * Kept from onCreateOptionsMenu so that updateMenu can toggle items later.
     */
    Menu menu;

    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // Stores the chosen spinner position as the measure, then redraws every amount and
            // percentage for it.
            measureIndex = pos;
            updateValues();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    public FoodViewFragment() {
        // Registers for onCreateOptionsMenu, where the menu is captured and first updated.
        setHasOptionsMenu(true);

        options = new ImageOptions();
        // Ratio 1 makes loaded images square, and the file and memory cache flags let AQuery reuse
        // downloads.
        options.ratio = 1.f;
        options.anchor = Float.MAX_VALUE;
        options.fileCache = true;
        options.memCache = true;

        // Loads the colour settings by type: 0 calories, 1 protein, 2 fat, 3 carbs, the same type
        // numbers updateValues uses for goals. A SQLException is only logged and leaves the fields
        // not yet loaded null.
        StatsRepository db = CalorixApplication.getInstance().getNutrientSettingsDb();
        try {
            calorieSettings = db.findByType(0);
            proteinSettings = db.findByType(1);
            fatSettings = db.findByType(2);
            carbsSettings = db.findByType(3);
        } catch (SQLException e) {
            Log.e(TAG, "Couldn't load calories settings", e);
        }
    }

    /**
     * Valid only when food is an ExtendedFood, as it is for both callers. A positive rating gets
     * the positive style and a '+' prefix (3 shows '+3'), a negative one gets the negative style
     * (-2 shows '-2'), and zero keeps the layout's default style and shows '0'.
     */
    private void drawRatingSection() {
        ExtendedFood food = (ExtendedFood) this.food;
        TextView rtxt = viewFinder.id(R.id.rating).getTextView();
        if (food.getRating() > 0)
            rtxt.setTextAppearance(activity, R.style.blog_message_posetiverating);
        if (food.getRating() < 0)
            rtxt.setTextAppearance(activity, R.style.blog_message_negativerating);
        rtxt.setText((food.getRating() > 0 ? "+" : "") + food.getRating());

        // The voting buttons stay visible only while the food is still ratable; rate clears that
        // flag after a vote, which hides them on the next redraw.
        if (food.isRatable()) {
            viewFinder.id(R.id.rate_section).visible();
        } else {
            viewFinder.id(R.id.rate_section).gone();
        }
    }

    private void parseArguments(Bundle args) {
        // Reads the optional log date; a bundle without the key leaves logDate as it was.
        if (args == null) return;
        if (args != null && args.containsKey("p_selected_date")) {
            logDate = args.getLong("p_selected_date");
        }
    }

    /**
     * Reads the menu field, so it relies on onCreateOptionsMenu having run; it does nothing while
     * no food is set.
     */
    private void updateMenu() {
        if (food != null) {
            // editable foods can't be bookmarked
            if (!food.isReadOnly()) {
                menu.findItem(R.id.menu_remove_bookmark).setVisible(false);
                menu.findItem(R.id.menu_add_bookmark).setVisible(false);
            } else {
                // hide edit
                if (menu.findItem(R.id.menu_edit) != null)
                    menu.findItem(R.id.menu_edit).setVisible(false);
                // determine which to show
                FoodRepository db = CalorixApplication.getInstance().createMyDb();
                Bookmark bmark = null;
                try {
                    // Whether a bookmark exists is looked up by the food's GUID; if the lookup
                    // throws, bmark stays null and the add item is shown.
                    bmark = db.findNoteByTarget(food.getGUID());
                } catch (SQLException e) {
                    Log.e(TAG, e.toString());
                }
                if (bmark != null) {
                    menu.findItem(R.id.menu_remove_bookmark).setVisible(true);
                    menu.findItem(R.id.menu_add_bookmark).setVisible(false);
                } else {
                    menu.findItem(R.id.menu_remove_bookmark).setVisible(false);
                    menu.findItem(R.id.menu_add_bookmark).setVisible(true);
                }
            }
        }
    }

    /**
     * Fills the calories, carbs, fat and protein rows for the current measure, then the share of
     * each daily goal. Each label and value takes the user's colour for that nutrient, or the
     * resource colour when the setting is null or its colour is 0.
     */
    private void updateValues() {
        Activity activity = this.activity;
        Resources r = activity.getResources();
        {
            TextView caloriesLabel_text = (TextView) viewRoot.findViewById(R.id.foodViewComponentsCalories_label);
            int color = calorieSettings == null || calorieSettings.getColor() == 0 ? r.getColor(R.color.calories) : calorieSettings.getColor();
            caloriesLabel_text.setTextColor(color);
            TextView caloriesValue_text = (TextView) viewRoot.findViewById(R.id.foodViewComponentsCalories_value);
            caloriesValue_text.setTextColor(calorieSettings == null || calorieSettings.getColor() == 0 ? r.getColor(R.color.calories) : calorieSettings.getColor());
            // DisplayUtils scales the food's values to the selected measure before formatting
            // them.
            caloriesValue_text.setText(DisplayUtils.caloriesForPortion(activity, food, measureIndex));
        }
        {
            TextView carbsLabel_text = (TextView) viewRoot.findViewById(R.id.foodViewComponentsCarb_label);
            int color = carbsSettings == null || carbsSettings.getColor() == 0 ? r.getColor(R.color.carbs) : carbsSettings.getColor();
            carbsLabel_text.setTextColor(color);

            TextView carbsValue_text = (TextView) viewRoot.findViewById(R.id.foodViewComponentsCarb_value);
            carbsValue_text.setTextColor(carbsSettings == null || carbsSettings.getColor() == 0 ? r.getColor(R.color.carbs) : carbsSettings.getColor());

            carbsValue_text.setText(DisplayUtils.formatPortionWeight(activity, food.getCarbohydrate(), food, measureIndex));
        }
        {
            TextView fatLabel_text = (TextView) viewRoot.findViewById(R.id.foodViewComponentsFat_label);
            int color = fatSettings == null || fatSettings.getColor() == 0 ? r.getColor(R.color.fat) : fatSettings.getColor();
            fatLabel_text.setTextColor(color);

            TextView fatValue_text = (TextView) viewRoot.findViewById(R.id.foodViewComponentsFat_value);
            fatValue_text.setTextColor(fatSettings == null || fatSettings.getColor() == 0 ? r.getColor(R.color.fat) : fatSettings.getColor());

            fatValue_text.setText(DisplayUtils.formatPortionWeight(activity, food.getFat(), food, measureIndex));
        }
        {
            TextView proteinLabel_text = (TextView) viewRoot.findViewById(R.id.foodViewComponentsProtein_label);
            int color = proteinSettings == null || proteinSettings.getColor() == 0 ? r.getColor(R.color.protein) : proteinSettings.getColor();
            proteinLabel_text.setTextColor(color);

            TextView proteinValue_text = (TextView) viewRoot.findViewById(R.id.foodViewComponentsProtein_value);
            proteinValue_text.setTextColor(proteinSettings == null || proteinSettings.getColor() == 0 ? r.getColor(R.color.protein) : proteinSettings.getColor());

            proteinValue_text.setText(DisplayUtils.formatPortionWeight(activity, food.getProtein(), food, measureIndex));

        }
        // get user's target calories
        float target = 0;
        // Finds the calorie goal. Each setting offers its optimal value if it is non-negative,
        // otherwise its max if non-negative, otherwise its min, and the first type-0 setting wins.
        // For example, optimal -1 and max 2200 give a target of 2200; with no type-0 setting the
        // target stays 0.
        List<NutrientSetting> settings = CalorixApplication.getInstance().getNutrientSettingsDb().listAll();
        float calor;
        for (NutrientSetting s : settings) {
            if (s.getOptimal() >= 0)
                calor = s.getOptimal();
            else if (s.getMax() >= 0)
                calor = s.getMax();
            else
                calor = s.getMin();
            // type 0 is calories
            if (s.getType() == 0) {
                target = calor;
                break;
            }
        }
        //proper percents
        // calculate in grams
        float ropercarb = DisplayUtils.convertToGrams(activity, food.getCarbohydrate(), food, measureIndex);
        float ropperfat = DisplayUtils.convertToGrams(activity, food.getFat(), food, measureIndex);
        float roperpr = DisplayUtils.convertToGrams(activity, food.getProtein(), food, measureIndex);
        float rcals = DisplayUtils.convertToGrams(activity, food.getCalories(), food, measureIndex);
        // Gram goals come only from each nutrient's optimal value; a missing setting leaves 0.
        float gramcarb = 0;
        float gramfat = 0;
        float gramprotein = 0;
        {
            StatsRepository db = CalorixApplication.getInstance().getNutrientSettingsDb();
            try {
                NutrientSetting ns;
                ns = db.findByType(3);
                if (ns != null)
                    gramcarb = ns.getOptimal();

                ns = db.findByType(2);
                if (ns != null)
                    gramfat = ns.getOptimal();

                ns = db.findByType(1);
                if (ns != null)
                    gramprotein = ns.getOptimal();
            } catch (Exception e) {
                Log.e(TAG, "Couldn't get nutrient settings", e);
            }
        }
        // Percent of the daily goal: 250 kcal against a 2000 target gives 12.5. A zero goal makes
        // the float division infinite or NaN, and the label then shows '-'.
        float p = 100.f * rcals / target;
        float pcarb = 100.f * ropercarb / gramcarb;
        float pfat = 100.f * ropperfat / gramfat;
        float ppr = 100.f * roperpr / gramprotein;
        ((TextView) viewRoot.findViewById(R.id.foodViewComponentsCalories_percent)).setText(
                (!Float.isInfinite(p) && !Float.isNaN(p) ? DisplayUtils.decimalFormat.format(p) : "-") + " %");
        ((TextView) viewRoot.findViewById(R.id.foodViewComponentsCarb_percent)).setText((!Float.isInfinite(pcarb) && !Float.isNaN(pcarb) ? DisplayUtils.decimalFormat.format(pcarb) : "-") + " %");
        ((TextView) viewRoot.findViewById(R.id.foodViewComponentsFat_percent)).setText((!Float.isInfinite(pfat) && !Float.isNaN(pfat) ? DisplayUtils.decimalFormat.format(pfat) : "-") + " %");
        ((TextView) viewRoot.findViewById(R.id.foodViewComponentsProtein_percent)).setText((!Float.isInfinite(ppr) && !Float.isNaN(ppr) ? DisplayUtils.decimalFormat.format(ppr) : "-") + " %");
    }

    /**
     * Opens a folder picker; the chosen folder arrives in folderSelected, which stores the
     * bookmark.
     */
    protected void addBookmark() {
        Resources r = activity.getResources();
        final FolderSelector fs = new FolderSelector(activity, r.getString(R.string.dialog_select_folder_for_bookmark), this);
        fs.makeAndShow();
    }

    protected void addToLog() {
        // Opens the log editor for this food with its GUID and the selected measure index, so the
        // entry starts with the portion being viewed.
        Intent i = new Intent(activity, LogEditActivity.class);
        Bundle b = new Bundle();
        b.putString("food", food.getGUID());
        b.putInt("measure", measureIndex);
        // Only a positive date is forwarded; otherwise the extra is left out.
        if (logDate > 0)
            b.putLong("p_selected_date", logDate);
        i.putExtras(b);
        startActivity(i);
    }

    protected void edit() {
        // Opens the editor with the food's numeric id instead of its GUID, then finishes the host
        // activity so this view does not stay on the back stack.
        Intent i = new Intent(activity, FoodEditActivity.class);
        Bundle b = new Bundle();
        b.putInt("food", food.getId());
        i.putExtras(b);
        startActivity(i);
        activity.finish();
    }

    @Override
    public void folderSelected(Folder f) {
        // Saves a bookmark that points at the food's GUID in the chosen folder, stamped with the
        // current time in milliseconds. A failed insert is only logged, with no toast, and
        // updateMenu runs either way so the add and remove items match what is stored.
        FoodRepository db = CalorixApplication.getInstance().createMyDb();
        Bookmark note = new Bookmark();
        note.setFolder(f.getId());
        note.setTarget(food.getGUID());
        note.setModified(new Date().getTime());
        note.setName(food.getName());
        try {
            db.createNote(note, f);
            Toast.makeText(activity, R.string.dialog_bookmark_saved, Toast.LENGTH_SHORT).show();
        } catch (SQLException e) {
            Log.e(TAG, e.toString());
        }
        updateMenu();
    }

    @Override
    public byte getFolderType() {
        return 1;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Keeps the host activity, which the view code, toasts and intents use through this field.
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs the saved-state bundle through the same reader as setArguments, so a saved bundle
        // holding p_selected_date restores logDate.
        parseArguments(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.food_view_menu_items, menu);
        // The field must be set before updateMenu, which reads it.
        this.menu = menu;
        updateMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        viewRoot = (ViewGroup) inflater.inflate(R.layout.fragment_food_view, null);
        // Wraps the root for the id(...) lookups used throughout; it must exist before
        // updateValues and onViewCreated run.
        viewFinder = new AQuery(activity, viewRoot);

        if (food != null) {
            viewFinder.id(R.id.food_view_name).text(food.getName());
            // check if we have measures
            List<WeightMeasure> measures = food.getWeightMeasures();
            TextView foodMeasureSimple_text = viewFinder.id(R.id.foodMeasureSimple).getTextView();
            Spinner foodMeasureSpinner = viewFinder.id(R.id.foodMeasureSpinner).getSpinner();
            foodMeasureSpinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
            // A spinner appears only for two or more measures; a null, empty or single-entry list
            // shows measure 0 as plain text.
            boolean manyMeasures = measures != null && measures.size() > 1;

            if (!manyMeasures) {
                foodMeasureSimple_text.setText(DisplayUtils.describeMeasureShort(food, activity, 0));
                foodMeasureSimple_text.setVisibility(View.VISIBLE);
                foodMeasureSpinner.setVisibility(View.GONE);
            } else {
                // build spinner items
                String[] ar = new String[measures.size()];
                for (int i = 0; i < measures.size(); i++) {
                    ar[i] = DisplayUtils.describeMeasureShort(food, activity, i);
                }
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                        activity, android.R.layout.simple_spinner_item, ar);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                foodMeasureSpinner.setAdapter(spinnerArrayAdapter);

                foodMeasureSpinner.setVisibility(View.VISIBLE);
                foodMeasureSimple_text.setVisibility(View.GONE);
                // This branch always has at least two measures, so the view starts on index 1, the
                // second measure; the false passed to setSelection turns off animation.
                measureIndex = measures.size() > 1 ? 1 : 0;
                foodMeasureSpinner.setSelection(measureIndex, false);
            }
            // check if we have barcode;
            if (food instanceof mobi.melvivex.calorix.model.bo.Food) {
                mobi.melvivex.calorix.model.bo.Food myfood = (mobi.melvivex.calorix.model.bo.Food) food;
                // The barcode pane is shown only for a Food with a non-empty barcode; otherwise it
                // keeps the layout's visibility.
                if (myfood.getBarcode() != null && myfood.getBarcode().length() > 0) {
                    viewRoot.findViewById(R.id.barcode_pane).setVisibility(View.VISIBLE);
                    ((TextView) viewRoot.findViewById(R.id.barcode)).setText(myfood.getBarcode());
                }
            }
            if (food instanceof ExtendedFood) {
                viewFinder.id(R.id.foreign_section).visible();
                final ExtendedFood extendedFood = (ExtendedFood) food;
                // get author icon
                String url = ServiceLocator.getServiceUrl() + "/a?t=p&e=" + extendedFood.getAuthor();
                // The author's icon is fetched from the service by author id, with the progress
                // view shown while it loads.
                viewFinder.id(R.id.icon).progress(R.id.progress).image(url, options);

                // set author name
                viewFinder.id(R.id.author).text(extendedFood.getAuthorName());

                // according to level of author, show stars
                viewFinder.id(R.id.star1_empty).gone();
                // All fifteen star views are hidden first, so that after the checks below each
                // star shows exactly one of its three views.
                viewFinder.id(R.id.star1_half).gone();
                viewFinder.id(R.id.star1_full).gone();
                viewFinder.id(R.id.star2_empty).gone();
                viewFinder.id(R.id.star2_half).gone();
                viewFinder.id(R.id.star2_full).gone();
                viewFinder.id(R.id.star3_empty).gone();
                viewFinder.id(R.id.star3_half).gone();
                viewFinder.id(R.id.star3_full).gone();
                viewFinder.id(R.id.star4_empty).gone();
                viewFinder.id(R.id.star4_half).gone();
                viewFinder.id(R.id.star4_full).gone();
                viewFinder.id(R.id.star5_empty).gone();
                viewFinder.id(R.id.star5_half).gone();
                viewFinder.id(R.id.star5_full).gone();

                // Level counts half stars: each star takes 2 when at least 2 remain, 1 when 1
                // remains, and is empty otherwise. Level 7 gives full, full, full, half, empty; 10
                // or more gives five full stars; 0 or a negative level gives five empty ones.
                int level = extendedFood.getAuthorLevel();
                // star1
                if (level > 1) {
                    viewFinder.id(R.id.star1_full).visible();
                    level -= 2;
                } else if (level > 0) {
                    viewFinder.id(R.id.star1_half).visible();
                    level -= 1;
                } else {
                    viewFinder.id(R.id.star1_empty).visible();
                }
                // star2
                if (level > 1) {
                    viewFinder.id(R.id.star2_full).visible();
                    level -= 2;
                } else if (level > 0) {
                    viewFinder.id(R.id.star2_half).visible();
                    level -= 1;
                } else {
                    viewFinder.id(R.id.star2_empty).visible();
                }
                // star3
                if (level > 1) {
                    viewFinder.id(R.id.star3_full).visible();
                    level -= 2;
                } else if (level > 0) {
                    viewFinder.id(R.id.star3_half).visible();
                    level -= 1;
                } else {
                    viewFinder.id(R.id.star3_empty).visible();
                }
                // star4
                if (level > 1) {
                    viewFinder.id(R.id.star4_full).visible();
                    level -= 2;
                } else if (level > 0) {
                    viewFinder.id(R.id.star4_half).visible();
                    level -= 1;
                } else {
                    viewFinder.id(R.id.star4_empty).visible();
                }
                // star5
                if (level > 1) {
                    // The last star subtracts nothing because level is not read after it.
                    viewFinder.id(R.id.star5_full).visible();
                } else if (level > 0) {
                    viewFinder.id(R.id.star5_half).visible();
                } else {
                    viewFinder.id(R.id.star5_empty).visible();
                }

                // make clickable to view user
                View.OnClickListener goToUser = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shared by the author section and the icon; opens the author's profile
                        // with their id under "userid".
                        final int authorId = extendedFood.getAuthor();
                        final String authorName = extendedFood.getAuthorName();
                        final Intent i = new Intent(FoodViewFragment.this.activity, UserActivity.class);
                        final Bundle b = new Bundle();
                        b.putInt("userid", authorId);
                        i.putExtras(b);
                        FoodViewFragment.this.activity.startActivity(i);
                    }
                };
                viewFinder.id(R.id.author_section).clickable(true).getView().setOnClickListener(goToUser);
                viewFinder.id(R.id.icon).clickable(true).getView().setOnClickListener(goToUser);

                // Voting up sends +1 and voting down sends -1; rate does the work in the
                // background.
                viewFinder.id(R.id.btn_rate_good).clickable(true).getView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rate(1);
                    }
                });
                viewFinder.id(R.id.btn_rate_bad).clickable(true).getView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rate(-1);
                    }
                });

                // Drawn last in this branch, once the views and listeners above are set up.
                drawRatingSection();
            } else {
                String catName = "";
                // For ids above 500000 the group label comes from the ItemGroup whose id equals id
                // / 100000; for example, id 712345 looks up group 7.
                if (food.getId() > 100000 * 5) {
                    // the categories
                    int authId = food.getId() / 100000;
                    for (ItemGroup cat : CalorixApplication.getInstance().getDatabases()) {
                        if (cat.getId() == authId) {
                            catName = cat.getName();
                            break;
                        }
                    }
                }

                //category
                if (food.getCategory() != null && food.getCategory().length() > 0)
                    catName += "/" + food.getCategory();

                // The food's own category is added after a slash, so with no group name the label
                // starts with it, as in '/Soups'; an empty label hides the view.
                if (catName.length() > 0) {
                    viewFinder.id(R.id.category_name).visible().text(catName);
                } else {
                    viewFinder.id(R.id.category_name).gone();
                }
            }
            // Fills the nutrient rows once the measure index has been chosen above.
            updateValues();
        }
        return viewRoot;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Each handled item returns true to consume the click; other items go to the
            // superclass.
            case R.id.menu_remove_bookmark:
                removeBookmark();
                return true;
            case R.id.menu_add_bookmark:
                addBookmark();
                return true;
            case R.id.menu_add_to_log:
                addToLog();
                return true;
            case R.id.menu_edit:
                edit();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the food id, or -1 when none is set, under "food".
        outState.putInt("food", food != null ? food.getId() : -1);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Picks the photo source from the GUID prefix. 'dev:' foods use their stored picture URI,
        // or without one a server copy keyed by the signed-in user id and the food's created
        // value. Any other GUID loads from the service, with an 'ext:' prefix removed first.
        if (food != null) {
            String guid = food.getGUID();
            if (guid.startsWith("dev:")) {
                // local
                if (((mobi.melvivex.calorix.model.bo.Food) food).getPicture() != null) {
                    try {
                        // Decodes the picture downsampled against a 1024 bound; any failure is
                        // logged and the photo stays empty.
                        Bitmap pic = DisplayUtils.decodeSampledBitmap(activity, Uri.parse(((mobi.melvivex.calorix.model.bo.Food) food).getPicture()), 1024.0f);
                        viewFinder.id(R.id.photo).progress(R.id.progress).image(pic, 0.99f);
                    } catch (Exception e) {
                        Log.e(TAG, "Couldn't load local image: " + ((mobi.melvivex.calorix.model.bo.Food) food).getPicture(), e);
                    }
                } else {
                    Session session = CalorixApplication.getInstance().session;
                    // Without a session or a user id no photo request is made.
                    if (session != null && session.getUserId() != null) {
                        String surl = ServiceLocator.getServiceUrl() + "/a?t=uf&orig=true&guid=" + session.getUserId() + ":" + ((mobi.melvivex.calorix.model.bo.Food) food).getCreated();
                        viewFinder.id(R.id.photo).progress(R.id.progress).image(surl, options);
                    }
                }
            } else {
                if (guid.startsWith("ext:")) {
                    guid = guid.substring(4);
                }
                // global
                String url = ServiceLocator.getServiceUrl() + "/a?t=r&orig=true&guid=" + guid;
                viewFinder.id(R.id.photo).progress(R.id.progress).image(url, options);
            }
        }
    }

    protected void removeBookmark() {
        // Deletes the bookmark for this food's GUID if one exists. The toast and menu refresh run
        // even when nothing was found, but not when the lookup or delete throws.
        FoodRepository db = CalorixApplication.getInstance().createMyDb();
        try {
            Bookmark bmark = db.findNoteByTarget(food.getGUID());
            if (bmark != null) {
                db.deleteNote(bmark);
            }
            Toast.makeText(activity, R.string.dialog_bookmark_removed, Toast.LENGTH_SHORT).show();
            updateMenu();
        } catch (SQLException e) {
            Log.e(TAG, e.toString());
        }
    }

    public void setActivity(Activity activity) {
        // Sets the activity and fetches the web API client that rate needs.
        this.activity = activity;
        server = ServiceLocator.getService();
    }

    @Override
    public void setArguments(Bundle args) {
        // Parses the arguments as soon as they are set, so logDate is ready before onCreate.
        super.setArguments(args);
        parseArguments(args);
    }

    protected void rate(final int vote) {
        // Sends a +1 or -1 vote off the UI thread through Needle, then reports back on the UI
        // thread. The GUID is sent without its first four characters, the length of the 'ext:'
        // prefix that onViewCreated also strips.
        Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {

            // Set by doWork when anything fails; null tells the UI step that the vote went
            // through.
            String error = null;

            @Override
            protected Integer doWork() {
                try {
                    String skey = CalorixApplication.getInstance().session.getKey();
                    final ExtendedFood extendedFood = (ExtendedFood) food;
                    String guid = extendedFood.getGUID().substring(4);
                    server.voteFood(guid, vote, skey);
                    // update locally
                    extendedFood.setRatable(false);
                    extendedFood.setRating(extendedFood.getRating() + vote);
                    FoodRepository db = CalorixApplication.getInstance().createMyDb();
                    db.updateForeignFood(extendedFood);
                } catch (Exception e) {
                    Log.e(TAG, "Couldn't send vote", e);
                    // A null message becomes an empty string, so error is still non-null and the
                    // failure branch runs.
                    error = e.getMessage() != null ? e.getMessage() : "";
                } catch (WSError e) {
                    Log.e(TAG, "Couldn't send vote", e);
                    error = e.getMessage();
                }
                // The returned value is not read; the outcome is carried by error.
                return 0;
            }

            @Override
            protected void thenDoUiRelatedWork(Integer result) {
                // update rate panel
                if (error == null) {
                    // On success the redraw hides the rate section, since ratable is now false,
                    // and the menu is refreshed as well.
                    drawRatingSection();
                    updateMenu();
                    final Activity activity = FoodViewFragment.this.activity;
                    Toast.makeText(activity, activity.getResources().getString(R.string.blog_message_vote_counted), Toast.LENGTH_SHORT).show();
                } else {
                    final Activity activity = FoodViewFragment.this.activity;
                    // A failure shows the stored message after the standard text, in a long toast.
                    Toast.makeText(FoodViewFragment.this.activity, activity.getResources().getString(R.string.blog_message_vote_not_counted) + " " + error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public void setFood(FoodInfo food) {
        // Must be called before the view is created, because onCreateView reads the food once.
        this.food = food;
    }

    public void setLogDate(long logDate) {
        // Serves the same purpose as the p_selected_date argument, with 0 meaning no date.
        this.logDate = logDate;
    }
}
