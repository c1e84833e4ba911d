/*
 * Holds one read-only product with its nutrient values, measure code and optional weight measures,
 * as built by ReadOnlyCategory from the products asset. All values are set once in the
 * constructor; only the category and the weight-measure list can change later.
 */
package app.readonly;

import java.util.Date;
import java.util.List;

public class Food implements app.db.exercise.FoodInfo {
    /**
     * DISPLAY_UNITS and UNIT_SYMBOLS each have four entries, in the same order as the MEASURE_
     * constants 0 to 3.
     */
    public static final String[] DISPLAY_UNITS = new String[] {"100 г", "100 мл", "шт.", "порц."};
    public static final String[] UNIT_SYMBOLS = new String[] {"г", "мл", "шт.", "порц."};
    
    private int id;
    private String name;
    private CategoryEntry category;
    private float calories;
    private float protein;
    private float fat;
    private float carbohydrate;
    private int measure;
    private String guid;
    private List<app.db.exercise.WeightMeasure> weightMeasures;
    private Date timestamp = new Date(1);

    public static int MEASURE_GRAM = 0;
    public static int MEASURE_ML = 1;
    public static int MEASURE_PIECE = 2;
    public static int MEASURE_PORTION = 3;

    public Food(int id, String name, CategoryEntry category,
            float cal, float prot, float fat, float carb,
            int measureId, String GUID) {
        
        super();
        
        this.id = id;
        this.name = name;
        this.category = category;
        calories = cal;
        protein = prot;
        this.fat = fat;
        carbohydrate = carb;
        measure = measureId;
        guid = GUID;
    }
    
    public void setCategory(CategoryEntry c) {
    	category = c;
    }
    
    public void setWeightMeasures(List<app.db.exercise.WeightMeasure> measures) {
    	// The list is stored as given, not copied, so later changes to it, such as the sort in
    	// ReadOnlyCategory, show through getWeightMeasures.
    	weightMeasures = measures;
    }

    @Override
    public float getCalories() {
        return calories;
    }
    
    @Override
    public float getCarbohydrate() {
        return carbohydrate;
    }
    
    @Override
    public String getCategory() {
        // A product without a category reports an empty name rather than null.
        return category != null ? category.getName() : "";         
    }
    
    @Override
    public float getFat() {
        return fat;
    }
    
    @Override
    public String getGUID() {
        return guid;
    }
    
    @Override
    public int getId() {
        return id;
    }
    
    @Override
    public int getMeasure() {
        return this.measure;
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    @Override
    public float getProtein() {
        return protein;
    }

    @Override
    public List<app.db.exercise.WeightMeasure> getWeightMeasures() {
        // This is null unless setWeightMeasures was called, and ReadOnlyCategory calls it only
        // when a measures file is set.
        return weightMeasures;
    }

    @Override
    public boolean isCategory() {
        return false;
    }
    
    @Override
    public boolean isReadOnly() {
        return true;
    }
}
