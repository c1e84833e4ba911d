/*
 * Edits one food entry on screen: its name, barcode, photo, household weight measures and its
 * calorie, fat, carbohydrate and protein values, and then inserts or updates it through
 * FoodRepository. The host passes in the food, folder, barcode and activity through the setters
 * before onCreateView builds the views; a null food at that point starts a new entry. Each
 * nutrient row opens a picker dialog, and its ComponentValueListener rescales the chosen value by
 * 100 over the measure's gram weight before writing it to the food. measureIndex is shared by the
 * spinner listener, the dialogs and updateValues, and picks the measure that every value is shown
 * for. Photo and barcode results come back through onActivityResult, and the unsaved flag decides
 * whether confirmExit asks before leaving.
 */
package mobi.melvivex.calorix.ui.fragment.db;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;

import com.androidquery.callback.ImageOptions;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.Folder;
import mobi.melvivex.calorix.model.bo.Food;
import mobi.melvivex.calorix.model.bo.FoodMeasure;
import mobi.melvivex.calorix.model.bo.NutrientSetting;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.widget.NumberPicker;
import mobi.melvivex.calorix.util.DisplayUtils;
import mobi.melvivex.calorix.util.ServiceLocator;
import mobi.melvivex.calorix.util.sync.entity.Session;

import app.db.exercise.FoodRepository;
import app.db.exercise.StatsRepository;

public class FoodEditFragment extends Fragment {

    private static final String TAG = "EditFoodFragment";
    /**
     * Target folder for a new entry; its id is copied onto a newly built food and it is passed to
     * createFood on insert.
     */
    Folder folder;
    /**
     * Entry being edited. If it is still null when onCreateView runs, a new Food is built there,
     * and after an insert it is replaced by the object createFood returns.
     */
    Food food;
    /**
     * Barcode to pre-fill, applied only when onCreateView has to build a new food.
     */
    String barcode;
    /**
     * True while edits are not stored; confirmExit reads it to decide between asking and finishing
     * at once.
     */
    boolean unsaved;
    /**
     * Chooses createFood over updateFoodNow in save; it is set only when onCreateView finds no
     * food.
     */
    private boolean isNew;

    EditText editName;
    EditText editBarcode;

    /**
     * Rebuilt by updateMeasureItems, with one item per FoodMeasure in list order, so a spinner
     * position equals an index into food.getWeightMeasures().
     */
    ArrayAdapter<MeasureHelper> measureAdapter;
    MeasureHelper[] measureSpinnerItems;

    /**
     * Inputs of the add-measure dialog, bound anew each time that dialog is built and read by its
     * create button.
     */
    EditText householdMeasureName;
    EditText householdMeasureWeight;

    /**
     * Scoped to viewRoot in onCreateView, so the id lookups for the photo and progress views
     * resolve inside this layout.
     */
    AQuery aq;
    /**
     * Options for the remote photo: ratio 1.0 with file and memory caching on.
     */
    ImageOptions options;

    // nutrient values
    TextView caloriesTextView;
    TextView proteinTextView;
    TextView fatTextView;
    TextView carbsTextView;

    // Nutrients' settings
    NutrientSetting calorieSettings;
    NutrientSetting proteinSettings;
    NutrientSetting fatSettings;
    NutrientSetting carbsSettings;

    /**
     * Set by onAttach or setActivity; used as the context for dialogs, resources and toasts, and
     * to finish the screen.
     */
    private Activity activity;

    // measure
    Spinner measureSpinner;
    /**
     * Index of the chosen measure in food.getWeightMeasures(). updateValues, the nutrient dialogs
     * and ComponentValueListener all read it, so it must stay inside the list after a removal.
     */
    int measureIndex;

    // buttons
    Button addHHMButton;
    Button removeHHMButton;
    Button scanButton;
    Button saveButton;

    ViewGroup viewRoot;

    /**
     * Spinner item that pairs a measure's short description with its list position; toString
     * supplies the text the ArrayAdapter shows.
     */
    public class MeasureHelper {
        String name;
        int index;

        public MeasureHelper(String name, int index) {
            super();
            this.name = name;
            this.index = index;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Runs before attachment, so it reads the nutrient settings from the application's repository
     * rather than from the activity. Types 0 to 3 load in the order calories, protein, fat, carbs;
     * a SQLException stops at the failing lookup and leaves that setting and the later ones null.
     */
    public FoodEditFragment() {
        setHasOptionsMenu(true);
        this.options = new ImageOptions();
        this.options.ratio = 1.0f;
        this.options.anchor = Float.MAX_VALUE;
        this.options.fileCache = true;
        this.options.memCache = true;

        final StatsRepository repo = CalorixApplication.getInstance()
                .getNutrientSettingsDb();
        try {
            calorieSettings = repo.findByType(0);
            proteinSettings = repo.findByType(1);
            fatSettings = repo.findByType(2);
            carbsSettings = repo.findByType(3);
        } catch (SQLException e) {
            Log.e(TAG, "Couldn't load calories settings", e);
        }
    }

    /**
     * Applies the value chosen in a nutrient dialog. position picks the field: 0 calories, 1 fat,
     * 2 carbohydrate, 3 protein, matching the row that opened the dialog. It reads mPickInteger
     * and mPickDecimal, so getComponentDialogView must have built the pickers for this same dialog
     * first.
     */
    public class ComponentValueListener implements
            DialogInterface.OnClickListener {
        int position;

        public ComponentValueListener(int position) {
            super();
            this.position = position;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Every OK marks the entry unsaved, even when the value did not change.
            setUnsaved(true);

            mPickInteger.onClick(null);

            // The decimal picker holds hundredths, shown with two digits. Integer 12 with
            // decimal 5 gives "0.05", so the value is 12.05. Decimal 50 gives 12.5.
            String cvs =
                    "0." + mPickDecimal.getCurrentFormatted();
            float value = mPickInteger.getCurrent()
                    + Float.parseFloat(cvs);

            // The measure selected when OK is pressed decides the scale, not the one selected when
            // the dialog opened.
            FoodMeasure measure = (FoodMeasure) food.getWeightMeasures().get(measureIndex);

            // With a measure of 250 g, an entered 12.05 is stored as 12.05 * 100 / 250 = 4.82. A
            // gram weight of zero or less leaves the value unscaled, which also keeps a zero out
            // of the divisor.
            if (measure.getGrWeight() > 0) {
                // 100 InGrams / gram_per_portion
                value = value * 100f / measure.getGrWeight();
            }

            // Any other position changes no field, but the labels are still redrawn.
            switch (position) {
            case 0:
                food.setCalories(value);
                break;
            case 1:
                food.setFat(value);
                break;
            case 2:
                food.setCarbohydrate(value);
                break;
            case 3:
                food.setProtein(value);
                break;
            }

            updateValues();
        }

    }

    /**
     * The chosen position becomes measureIndex, the entry is marked unsaved, and the nutrient
     * labels are redrawn for that measure.
     */
    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                long id) {
            setUnsaved(true);
            measureIndex = pos;
            updateValues();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    }

    /**
     * Location of the camera photo between starting the capture and receiving its result;
     * onActivityResult ignores a camera result while it is null.
     */
    private String currentPhotoPath;

    /**
     * Creates an empty temporary JPEG in the public Pictures directory for the camera app to write
     * into. The name is JPEG_, then a yyyyMMdd_HHmmss timestamp and an underscore, then the unique
     * part File.createTempFile adds, then .jpg, so two captures in the same second get different
     * files. Throws IOException when the file cannot be made.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp =
                new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File image =
                File.createTempFile(
                        imageFileName,
                        /* prefix */".jpg", /* suffix */
                        Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES)
                /* directory */);

        // Stored with a file: prefix here; the take-photo handler then overwrites it with the
        // plain path.
        currentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    /**
     * Copies name and barcode from the inputs, then inserts or updates. On any exception the error
     * is logged and shown, and the activity stays open. On success the activity is finished.
     */
    private void save() {
        // A new repository object is obtained on every save.
        FoodRepository dao =
                CalorixApplication.getInstance().createMyDb();
        try {
            // Name and barcode are read from the inputs only at this point, so typing in them
            // alone never sets the unsaved flag.
            food.setName(editName.getText().toString());
            food.setBarcode(editBarcode.getText().toString());
            if (isNew) {
                // createFood returns the stored food, and that object replaces the field.
                food = dao.createFood(food, folder); // Create a new entry
            } else {
                dao.updateFoodNow(food); // Save changes
            }
            // Cleared only after the store succeeds; on an exception the catch below runs and
            // unsaved keeps its value.
            setUnsaved(false);
            activity.finish();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            Toast.makeText(activity, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts the ZXing barcode scan; its result arrives in onActivityResult, which writes it into
     * the barcode input.
     */
    private void scan() {
        // SCAN
        IntentIntegrator integrator = new IntentIntegrator(activity);
        integrator.initiateScan();
    }

    /**
     * Sets the unsaved flag that confirmExit reads, and toggles the save button when it exists.
     */
    private void setUnsaved(final boolean modified) {
        unsaved = modified;
        if (saveButton != null) {
            saveButton.setEnabled(modified);
        }
    }

    /**
     * Rebuilds the spinner from food.getWeightMeasures(). An empty list first gets a default
     * measure of 100 g, amount 1 and sequence 0, so the spinner always has at least one item and
     * index 0 is valid. After setting the adapter it restores measureIndex and redraws the values,
     * so callers must bring measureIndex back inside the list before calling.
     */
    private void updateMeasureItems() {
        Resources res = activity.getResources();
        measureSpinnerItems = null;

        if (food.getWeightMeasures().size() == 0) {
            FoodMeasure fm = new FoodMeasure();
            fm.setFoodId(food.getId());
            fm.setGrWeight(100f);
            fm.setAmount((float) 1.0);
            fm.setName(res.getString(R.string.measure_100g));
            fm.setSeq(0);
            food.getWeightMeasures().add(fm);
        }

        measureSpinnerItems = new MeasureHelper[food.getWeightMeasures().size() == 0 ? 1
                : food.getWeightMeasures().size()];
        for (int i = 0; i < food.getWeightMeasures().size(); i++) {

            // Each label comes from DisplayUtils.describeMeasureShort for position i, and i is
            // stored with it.
            measureSpinnerItems[i] =
                    new MeasureHelper(
                            DisplayUtils.describeMeasureShort(food, activity, i),
                            i);

        }
        measureAdapter =
                new ArrayAdapter<MeasureHelper>(activity,
                        android.R.layout.simple_spinner_item,
                        measureSpinnerItems);
        measureAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        measureSpinner.setAdapter(measureAdapter);
        // The selection is restored from measureIndex, which the remove handler has already moved
        // back before this call.
        measureSpinner.setSelection(measureIndex);
        updateValues();

    }

    /**
     * Redraws all four nutrient labels for the measure at measureIndex: protein, carbohydrate and
     * fat through formatPortionWeight, and calories through caloriesForPortion. The text views
     * must already exist, so it can only run after onCreateView has bound them.
     */
    private void updateValues() {
        Activity ctx = activity;
        proteinTextView.setText(DisplayUtils.formatPortionWeight(ctx,
                food.getProtein(), food, measureIndex));
        carbsTextView.setText(DisplayUtils.formatPortionWeight(ctx,
                food.getCarbohydrate(), food, measureIndex));
        fatTextView.setText(DisplayUtils.formatPortionWeight(ctx, food.getFat(),
                food, measureIndex));
        caloriesTextView.setText(DisplayUtils.caloriesForPortion(ctx, food,
                measureIndex));
    }

    /**
     * Leaves the screen, asking first when unsaved is true. Yes runs save, which finishes only if
     * the store succeeds; No finishes and drops the edits; Cancel closes the dialog and stays on
     * the screen. With nothing unsaved, it finishes at once.
     */
    public void confirmExit() {
        super.onPause();
        if (unsaved) {
            Context ctx = activity;
            Resources res = ctx.getResources();
            new AlertDialog.Builder(activity)
                    .setTitle(res.getString(R.string.dialog_save_before_exit_title))
            .setMessage(res.getString(R.string.dialog_save_before_exit))
            .setPositiveButton(res.getString(android.R.string.yes),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            save();
                        }
                    })
                    .setNeutralButton(ctx.getResources().getString(android.R.string.no),
                            new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            activity.finish();
                        }
                    })
                    .setNegativeButton(ctx.getResources().getString(android.R.string.cancel),
                            new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                        }
                    }).show();
        } else {
            activity.finish();
        }
    }

    /**
     * Pickers of the nutrient dialog on screen; getComponentDialogView replaces them each time it
     * builds a dialog, and ComponentValueListener reads them when OK is pressed.
     */
    NumberPicker mPickInteger;
    NumberPicker mPickDecimal;

    /**
     * Builds the picker layout for a nutrient dialog: an integer picker, a dot, the two-digit
     * decimal picker and a unit label, which is kcal when inCalories is true and grams otherwise.
     * value is the amount already converted for the chosen measure, and it sets the starting
     * picker positions.
     */
    protected View getComponentDialogView(final float value,
            final boolean inCalories) {
        Context ctx = activity;
        // Background and text colors and sizes come from app resources; the padding is 6 pixels on
        // each side.
        TableLayout dialogLayout = new TableLayout(ctx);
        dialogLayout.setBackgroundColor(getResources().getColor(
                R.color.background_1));
        dialogLayout.setPadding(6, 6, 6, 6);

        float amount = value;
        TableRow row = new TableRow(ctx);

        mPickInteger = new NumberPicker(ctx);
        mPickDecimal = new NumberPicker(ctx);
        mPickInteger.setFormatter(NumberPicker.ONE_DIGIT_FORMATTER);
        // The integer picker accepts 0 to 10000, the decimal picker 0 to 99 hundredths.
        mPickInteger.setRange(0, 10000);
        mPickDecimal.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
        mPickDecimal.setRange(0, 99);
        // Splits the float at its decimal point. For 12.05f the integer picker gets 12 and the
        // decimal picker 5 hundredths, which the listener reads back as 0.05.
        int hundredths = Math.round(amount * 100);
        mPickInteger.setCurrent(hundredths / 100);
        mPickDecimal.setCurrent(hundredths % 100);

        TextView dotTextView = new TextView(ctx);
        dotTextView.setText(".");
        dotTextView.setTextColor(ctx.getResources().getColor(
                R.color.body_text_1));
        dotTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx
                .getResources().getDimension(R.dimen.preference_decimal_dot_size));

        TextView perUnitTextView = new TextView(ctx);

        perUnitTextView.setText(inCalories ? ctx.getResources().getString(
                R.string.KCal) : ctx.getResources().getString(R.string.g));
        perUnitTextView.setTextColor(ctx.getResources().getColor(
                R.color.body_text_1));
        perUnitTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx
                .getResources().getDimension(R.dimen.preference_decimal_dot_size));

        TableRow dialogTitleRow = new TableRow(ctx);
        dialogTitleRow.setGravity(Gravity.CENTER);
        dialogTitleRow.addView(mPickInteger);
        dialogTitleRow.addView(dotTextView);
        dialogTitleRow.addView(mPickDecimal);
        dialogTitleRow.addView(perUnitTextView);

        // row stays empty; the pickers sit in dialogTitleRow, which is wrapped in its own table
        // and centered horizontally by titleRow2.
        dialogLayout.addView(row);

        TableLayout titleLayout = new TableLayout(ctx);
        titleLayout.addView(dialogTitleRow);

        TableRow titleRow2 = new TableRow(ctx);
        titleRow2.setGravity(Gravity.CENTER_HORIZONTAL);
        titleRow2.addView(titleLayout);
        dialogLayout.addView(titleRow2);
        return dialogLayout;
    }

    /**
     * Handles three kinds of results. IntentIntegrator.parseActivityResult returns null for
     * request codes other than its scan request, so the barcode branch acts only on scan results.
     * A scanned barcode is written into the barcode input and marks the entry unsaved, while a
     * cancelled scan gives null contents and changes nothing.
     */
    @Override
    public void onActivityResult(final int requestCode,
            final int resultCode, final Intent intent) {
        IntentResult scanResult =
                IntentIntegrator.parseActivityResult(requestCode,
                        resultCode, intent);
        if (scanResult != null) {
            // handle scan result
            String barcode = scanResult.getContents();
            if (barcode != null) {
                editBarcode.setText(barcode);
                unsaved = true;
            }
        }
        // 999: photo picked from the gallery
        if (requestCode == 999
                && resultCode == Activity.RESULT_OK) {
            // Content URIs are stored as they are; any other URI is turned into a file path
            // through DisplayUtils.getPathFromUri. The avatar is then set to 0 and the photo view
            // is reloaded.
            if (intent.getData().toString().startsWith("content://")) {
                currentPhotoPath = intent.getData().toString();
            } else {
                currentPhotoPath =
                        DisplayUtils.getPathFromUri(intent, activity);
            }
            Log.d(TAG, "Current photo path: " + currentPhotoPath);
            food.setPicture(currentPhotoPath);
            food.setAvatar(0);
            updatePicture();

        // 11111: photo taken with the camera
        } else if (requestCode == 11111
                && resultCode == Activity.RESULT_OK) {
            // currentPhotoPath is null when this instance made no capture file, and then the
            // result is ignored. Otherwise the media scanner is told about the new file so that it
            // enters the media store, and the food stores the file URI rather than the plain path.
            if (currentPhotoPath != null) {
                Intent mediaScanIntent =
                        new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                File f = new File(currentPhotoPath);
                Uri contentUri = Uri.fromFile(f);
                mediaScanIntent.setData(contentUri);
                activity.sendBroadcast(mediaScanIntent);

                Log.d(TAG, "Current photo path: " + currentPhotoPath);
                food.setPicture(contentUri.toString());
                food.setAvatar(0);
                updatePicture();
            }

        }

    }

    /**
     * Keeps the host activity for later use; setActivity can also set it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * Builds the screen in a fixed order. It first resolves the food: a null food starts a new,
     * unsaved entry that carries the given barcode and folder id. Then it fills the name and
     * barcode inputs, makes sure the measure list is not null, and adds the four nutrient rows.
     * The measure spinner comes last, because updateMeasureItems redraws the nutrient labels that
     * those rows create.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        viewRoot =
                (ViewGroup) inflater.inflate(R.layout.fragment_food_edit,
                        null);
        viewRoot.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        aq = new AQuery(activity, viewRoot);

        if (food == null) {
            isNew = true;

            // A new entry starts unsaved, so leaving asks first; an existing one starts clean.
            setUnsaved(true);

            food = new Food();
            if (barcode != null) {
                food.setBarcode(barcode);
            }

            if (folder != null) {
                food.setFolder(folder.getId());
            }

        } else {
            setUnsaved(false);
        }

        // The gallery and camera requests are started on the activity with codes 999 and 11111,
        // which onActivityResult matches.
        aq.id(R.id.pick_photo).clickable(true).getView().setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent photoPickerIntent =
                                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        activity.startActivityForResult(photoPickerIntent,
                                999);
                    }
                });

        aq.id(R.id.take_photo).clickable(true).getView().setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Without a camera feature, only a message is shown. Otherwise the capture
                        // needs both an app that resolves the intent and a created file; if either
                        // is missing, nothing is started.
                        if (!activity.getPackageManager().hasSystemFeature(
                                PackageManager.FEATURE_CAMERA))
                            Toast.makeText(
                                    activity,
                                    getResources()
                                            .getString(
                                                    R.string.chat_device_does_not_have_a_camera),
                                    Toast.LENGTH_SHORT).show();
                        else {
                            Intent takePictureIntent =
                                    new Intent(
                                            MediaStore.ACTION_IMAGE_CAPTURE);
                            // Ensure that there's a camera activity to
                            // handle the intent
                            if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
                                // Create the File where the photo should go
                                File photoFile = null;
                                try {
                                    photoFile = createImageFile();
                                } catch (IOException ex) {
                                    Toast.makeText(
                                            activity,
                                            getResources()
                                                    .getString(
                                                            R.string.chat_there_was_a_problem_saving_the_photo),
                                            Toast.LENGTH_SHORT).show();
                                }
                                // Continue only if the File was
                                // successfully created
                                if (photoFile != null) {
                                    Uri photoURI =
                                            Uri.fromFile(photoFile);
                                    // Replaces the file: form that createImageFile stored with the
                                    // plain path, which onActivityResult turns back into a File.
                                    currentPhotoPath =
                                            photoURI.getPath();
                                    takePictureIntent.putExtra(
                                            MediaStore.EXTRA_OUTPUT,
                                            photoURI);
                                    activity.startActivityForResult(
                                            takePictureIntent,
                                            11111);
                                }
                            }
                        }

                    }
                });

        editName = (EditText) viewRoot
                .findViewById(R.id.food_edit_input_name);
        // Inputs may be absent from the layout, so each one is filled only when it is found; a
        // null barcode shows as empty text.
        if (editName != null) {
            editName.setText(food.getName());
        }

        editBarcode = (EditText) viewRoot
                .findViewById(R.id.food_edit_input_barcode);
        if (editBarcode != null) {
            editBarcode.setText((food.getBarcode() != null) ? food
                    .getBarcode() : "");
        }




        // -------------- MEASURES ---------------

        if (food.getWeightMeasures() == null) {
            // A food without a measure list gets an empty one here, which updateMeasureItems then
            // fills with the default 100 g measure.
            List<FoodMeasure> files =
                    new ArrayList<FoodMeasure>();
            food.setWeightMeasures(files);
        }

        // Nutrient rows are appended to this list in the order calories, protein, fat,
        // carbohydrate.
        LinearLayout layoutViewer =
                (LinearLayout) viewRoot.findViewById(android.R.id.list);

        LayoutInflater vi =
                (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Resources res = activity.getResources();

        // ----------CALORIES--------------------------------------------

        RelativeLayout v =
                (RelativeLayout) vi.inflate(R.layout.list_item_calories,
                        null);
        // The label and the value view get the same color, the setting's color or the resource
        // fallback; the field ends up holding the value view, which updateValues writes.
        caloriesTextView =
                (TextView) v.findViewById(R.id.label);
        caloriesTextView
                .setTextColor(calorieSettings != null && calorieSettings.getColor() != 0 ? calorieSettings
                        .getColor() : res
                        .getColor(R.color.calories));

        caloriesTextView = (TextView) v.findViewById(R.id.value);
        caloriesTextView
                .setTextColor(calorieSettings != null && calorieSettings.getColor() != 0 ? calorieSettings
                        .getColor() : res
                        .getColor(R.color.calories));

        // Tapping the row opens a dialog that can only be closed with its buttons, seeded with the
        // current calories converted by DisplayUtils.convertToGrams for the chosen measure. OK
        // applies the value through ComponentValueListener(0), and No closes the dialog.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context ctx = activity.getBaseContext();
                NumberPicker thisWidget =
                        new NumberPicker(ctx);
                thisWidget.setFormatter(NumberPicker.THREE_DIGIT_FORMATTER);

                float amount =
                        DisplayUtils.convertToGrams(ctx, food.getCalories(),
                                food, measureIndex);

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(activity);
                builder.setCancelable(false)
                        .setPositiveButton(ctx.getResources().getString(
                                android.R.string.ok),
                                new ComponentValueListener(0))
                        .setNegativeButton(ctx.getResources().getString(
                                android.R.string.no),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        dialog.cancel();
                                    }
                                });
                builder.setTitle(ctx.getResources().getString(R.string.calories_label));
                builder.setView(getComponentDialogView(amount, true));

                // Get the AlertDialog from create()
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        layoutViewer.addView(v);

        // ----------PROTEIN--------------------------------------------

        RelativeLayout v0 =
                (RelativeLayout) vi.inflate(R.layout.list_item_protein,
                        null);
        proteinTextView =
                (TextView) v0.findViewById(R.id.label);
        proteinTextView
                .setTextColor(proteinSettings != null && proteinSettings.getColor() != 0 ? proteinSettings
                        .getColor() : res
                        .getColor(R.color.protein));

        proteinTextView = (TextView) v0.findViewById(R.id.value);
        proteinTextView
                .setTextColor(proteinSettings != null && proteinSettings.getColor() != 0 ? proteinSettings
                        .getColor() : res
                        .getColor(R.color.protein));

        // Same dialog for protein, shown in grams and applied through position 3.
        v0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context ctx = activity.getBaseContext();
                NumberPicker thisWidget =
                        new NumberPicker(ctx);
                thisWidget.setFormatter(NumberPicker.THREE_DIGIT_FORMATTER);

                float amount =
                        DisplayUtils.convertToGrams(ctx, food.getProtein(),
                                food, measureIndex);

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(activity);
                builder.setCancelable(false)
                        .setPositiveButton(ctx.getResources().getString(
                                android.R.string.ok),
                                new ComponentValueListener(3))
                        .setNegativeButton(ctx.getResources().getString(
                                android.R.string.no),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        dialog.cancel();
                                    }
                                });
                builder.setTitle(ctx.getResources().getString(R.string.protein_label));
                builder.setView(getComponentDialogView(amount, false));

                // Get the AlertDialog from create()
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        layoutViewer.addView(v0);

        // ----------FAT--------------------------------------------

        RelativeLayout v1 =
                (RelativeLayout) vi.inflate(R.layout.list_item_fat, null);
        fatTextView =
                (TextView) v1.findViewById(R.id.label);
        fatTextView
                .setTextColor(fatSettings != null && fatSettings.getColor() != 0 ? fatSettings
                        .getColor() : res
                        .getColor(R.color.fat));

        fatTextView = (TextView) v1.findViewById(R.id.value);
        fatTextView
                .setTextColor(fatSettings != null && fatSettings.getColor() != 0 ? fatSettings
                        .getColor() : res
                        .getColor(R.color.fat));

        // Fat dialog, shown in grams and applied through position 1.
        v1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context ctx = activity.getBaseContext();
                NumberPicker thisWidget =
                        new NumberPicker(ctx);
                thisWidget.setFormatter(NumberPicker.THREE_DIGIT_FORMATTER);

                float amount =
                        DisplayUtils.convertToGrams(ctx, food.getFat(),
                                food, measureIndex);

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(activity);
                builder.setCancelable(false)
                        .setPositiveButton(ctx.getResources().getString(
                                android.R.string.ok),
                                new ComponentValueListener(1))
                        .setNegativeButton(ctx.getResources().getString(
                                android.R.string.no),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        dialog.cancel();
                                    }
                                });
                builder.setTitle(ctx.getResources().getString(R.string.fat_label));
                builder.setView(getComponentDialogView(amount, false));

                // Get the AlertDialog from create()
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        layoutViewer.addView(v1);

        // ----------CARBOHYDRATE--------------------------------------------

        RelativeLayout v2 =
                (RelativeLayout) vi.inflate(R.layout.list_item_carb, null);
        carbsTextView =
                (TextView) v2.findViewById(R.id.label);
        carbsTextView
                .setTextColor(carbsSettings != null && carbsSettings.getColor() != 0 ? carbsSettings
                        .getColor() : res
                        .getColor(R.color.carbs));

        carbsTextView = (TextView) v2.findViewById(R.id.value);
        carbsTextView
                .setTextColor(carbsSettings != null && carbsSettings.getColor() != 0 ? carbsSettings
                        .getColor() : res
                        .getColor(R.color.carbs));

        // Carbohydrate dialog, shown in grams and applied through position 2.
        v2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context ctx = activity.getBaseContext();
                NumberPicker thisWidget =
                        new NumberPicker(ctx);
                thisWidget.setFormatter(NumberPicker.THREE_DIGIT_FORMATTER);

                float amount =
                        DisplayUtils.convertToGrams(ctx,
                                food.getCarbohydrate(), food, measureIndex);

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(activity);
                builder.setCancelable(false)
                        .setPositiveButton(ctx.getResources().getString(
                                android.R.string.ok),
                                new ComponentValueListener(2))
                        .setNegativeButton(ctx.getResources().getString(
                                android.R.string.no),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        dialog.cancel();
                                    }
                                });
                builder.setTitle(ctx.getResources().getString(R.string.carbohydrate_label));
                builder.setView(getComponentDialogView(amount, false));

                // Get the AlertDialog from create()
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        layoutViewer.addView(v2);

        // The spinner must be bound before updateMeasureItems, which sets its adapter and
        // selection.
        measureSpinner =
                (Spinner) viewRoot.findViewById(R.id.foodMeasureSpinner);
        measureSpinner
                .setOnItemSelectedListener(new MyOnItemSelectedListener());

        updateMeasureItems();

        removeHHMButton =
                (Button) viewRoot.findViewById(R.id.btn_remove);
        // Removes the selected measure and moves the selection one back, stopping at 0: removing
        // index 2 of 3 selects 1, and removing index 0 stays at 0. The button is enabled only
        // while more than one measure exists; if the list did empty, updateMeasureItems would add
        // the default 100 g measure again.
        removeHHMButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                food.getWeightMeasures().remove(measureIndex);

                measureIndex--;
                if (measureIndex < 0) {
                    measureIndex = 0;
                }

                updateMeasureItems();
                removeHHMButton
                        .setEnabled(measureSpinnerItems.length > 1 ? true
                                : false);
            }
        });
        removeHHMButton
                .setEnabled(measureSpinnerItems.length > 1 ? true : false);

        addHHMButton = (Button) viewRoot.findViewById(R.id.btn_add);
        // Opens a dialog for a new measure. The layout is inflated on each tap, and its inputs
        // become householdMeasureName and householdMeasureWeight for the create button to read.
        addHHMButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context ctx = activity;
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(activity);
                builder.setTitle(ctx.getResources().getString(R.string.food_edit_new_weight_measure_title));
                builder.setCancelable(false)
                        .setPositiveButton(ctx.getResources().getString(R.string.btn_create),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        Editable nameText =
                                                householdMeasureName.getText();
                                        Editable weightText =
                                                householdMeasureWeight.getText();
                                        // A weight that does not parse stays 0 and is rejected the
                                        // same way as a typed zero, so a measure added here never
                                        // has a gram weight of 0.
                                        float weightValue = 0;
                                        // With an empty name, only the message is shown; the
                                        // dialog closes and nothing is added.
                                        if (nameText.length() == 0) {
                                            Toast.makeText(
                                                    activity.getBaseContext(),
                                                    activity.getBaseContext()
                                                            .getResources()
                                                            .getString(
                                                                    R.string.error_msg_name_is_required),
                                                    Toast.LENGTH_SHORT)
                                                    .show();
                                        } else {
                                            try {
                                                weightValue =
                                                        Float.parseFloat(weightText.toString());
                                            } catch (Exception e) {
                                                // Leave 0
                                            }

                                            if (weightValue == 0) {
                                                Toast.makeText(
                                                        activity.getBaseContext(),
                                                        activity.getBaseContext()
                                                                .getResources()
                                                                .getString(
                                                                        R.string.error_msg_name_is_required),
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                            } else {
                                                // The new measure gets amount 1 and goes to the end
                                                // of the list; the spinner is rebuilt and the remove
                                                // button is checked again.
                                                FoodMeasure fWeightMeasure =
                                                        new FoodMeasure();
                                                fWeightMeasure.setName(nameText.toString());
                                                fWeightMeasure.setGrWeight(weightValue);
                                                fWeightMeasure.setAmount((float) 1.0);
                                                food.getWeightMeasures().add(fWeightMeasure);
                                                updateMeasureItems();
                                                // Selects the new measure, which is now last in the
                                                // list.
                                                measureSpinner.setSelection(food.getWeightMeasures().size() - 1);
                                                removeHHMButton
                                                        .setEnabled(measureSpinnerItems.length > 1 ? true
                                                                : false);
                                            }
                                        }
                                    }
                                })
                        .setNegativeButton(ctx.getResources().getString(
                                android.R.string.no),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        dialog.cancel();
                                    }
                                });
                LayoutInflater factory = (LayoutInflater) ctx
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout =
                        factory.inflate(
                                R.layout.dialog_new_weight_measure,
                                (ViewGroup) activity
                                        .findViewById(R.id.layout_root));
                householdMeasureName =
                        (EditText) layout.findViewById(R.id.name);
                householdMeasureWeight =
                        (EditText) layout.findViewById(R.id.value);
                builder.setView(layout);

                AlertDialog dialog = builder.create();
                dialog.show();

            }
        });

        scanButton = (Button) viewRoot.findViewById(R.id.btn_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                scan();

            }

        });

        updateValues();
        return viewRoot;

    }

    /**
     * The save item stores the entry through save; every other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_food_save) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the food's photo. A stored picture URI is decoded locally through
     * DisplayUtils.decodeSampledBitmap with 1024 passed through, and any decoding error is only
     * logged. Without a picture, an image is loaded from the service URL only when the session has
     * a user id; that URL is keyed by the user id and the food's creation time and uses the cached
     * ratio 1.0 options.
     */
    public void updatePicture() {

        if (food.getPicture() != null) {
            try {
                Activity ctx = activity;
                Bitmap b =
                        DisplayUtils.decodeSampledBitmap(ctx,
                                Uri.parse(food.getPicture()), 1024);
                aq.id(R.id.photo).progress(R.id.progress)
                        .image(b, 0.99f);

            } catch (Exception e) {
                Log.e(TAG, "Couldn't load local image: " + food.getPicture(), e);
            }
        } else {

            Session session = CalorixApplication.getInstance().session;

            if (session != null && (session.getUserId() != null)) {

                String imageUri =
                        ServiceLocator.getServiceUrl()
                                + "/a?t=uf&orig=true" + "&guid=" + session.getUserId() + ":" + food.getCreated();

                aq.id(R.id.photo).progress(R.id.progress)
                        .image(imageUri, options);
            }
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.food_edit_menu_items, menu);

    }

    /**
     * Host-side setters that must run before onCreateView, which reads food, barcode and folder
     * once.
     */
    public void setActivity(final Activity activity) {
        this.activity = activity;
    }

    /**
     * Used only when no food has been set.
     */
    public void setBarcode(final String barcode) {
        this.barcode = barcode;
    }

    public void setFolder(final Folder folder) {
        this.folder = folder;
    }

    /**
     * A non-null food is edited in place and saved with updateFoodNow; leaving it null starts a
     * new entry.
     */
    public void setFood(final Food food) {
        this.food = food;
    }
}
