package mobi.melvivex.calorix.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import mobi.melvivex.calorix.R;

/**
 * Styles a shown dialog the app's way: its title divider in the app's colour.
 */
public class DialogHelper {

    public static void setupDialog(Context context, Dialog dialog) {
        View divider = dialog.findViewById(context.getResources().getIdentifier("titleDivider", "id", "android"));
        if (divider != null) {
            divider.setBackgroundColor(context.getResources().getColor(R.color.mission_track_color_normal));
        }
    }
}
