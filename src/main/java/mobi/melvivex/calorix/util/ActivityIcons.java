/*
 * Maps an icon value to its position in three parallel arrays (values, drawables, labels) and
 * reads the drawable or label at that position. The same position is the spinner selection and the
 * adapter entry, so all three arrays and the activity_types resource must keep one order and
 * length.
 */
package mobi.melvivex.calorix.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.util.Arrays;

import mobi.melvivex.calorix.R;

/**
 * The activity types of missions (R.array.activity_types, in this order) with their icon values,
 * icons and labels. The icon value "" is no type.
 */
public class ActivityIcons {

    static final String[] ICONS = { "WALK", "RUN", "BIKE", "HIKE", "SKI", "" };
    static final int[] ICON_RESOURCES = { R.drawable.ic_activity_walk, R.drawable.ic_activity_run, R.drawable.ic_activity_bike,
            R.drawable.ic_activity_hike, R.drawable.ic_activity_ski, R.drawable.ic_activity_none };
    static final int[] LABELS = { R.string.activity_type_walking, R.string.activity_type_running, R.string.activity_type_cycling,
            R.string.activity_type_hiking, R.string.activity_type_skiing, R.string.no_activity_type };

    private static int index(String icon) {
        // Null counts as "". An unknown value such as "SWIM" gives -1, which maps to the last
        // position, the no-type entry.
        int i = Arrays.asList(ICONS).indexOf(icon == null ? "" : icon);
        return i < 0 ? ICONS.length - 1 : i;
    }

    public static int getIconResource(String icon) {
        return ICON_RESOURCES[index(icon)];
    }

    public static int getLabelResource(String icon) {
        return LABELS[index(icon)];
    }

    /** The icon value of a type as its label reads (any case), or "" for another text. */
    public static String getIconForType(Context context, String type) {
        String[] types = context.getResources().getStringArray(R.array.activity_types);
        for (int i = 0; i < types.length; i++) {
            // Compares each label with the trimmed text, ignoring case, and returns the icon value
            // at the same position. A null type is compared as "".
            if (types[i].equalsIgnoreCase(type == null ? "" : type.trim())) {
                return ICONS[i];
            }
        }
        return "";
    }

    public static void applyIcon(Spinner spinner, String icon) {
        // The spinner position equals the array position, which holds when the spinner uses
        // createIconAdapter.
        spinner.setSelection(index(icon));
    }

    /** The icons, one per entry, in the order of the icon values. */
    public static SpinnerAdapter createIconAdapter(Context context, String icon) {
        // The ids are boxed because ArrayAdapter holds objects.
        Integer[] resources = new Integer[ICON_RESOURCES.length];
        for (int i = 0; i < resources.length; i++) {
            resources[i] = ICON_RESOURCES[i];
        }
        // No layout resource is given (0), since getView builds or reuses an ImageView itself
        // instead of inflating one.
        return new ArrayAdapter<Integer>(context, 0, resources) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
                view.setImageResource(getItem(position));
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // The open list shows the same bare icons as the closed spinner.
                return getView(position, convertView, parent);
            }
        };
    }
}
