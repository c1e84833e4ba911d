/*
 * Shows the names from the activity_types array in a single-choice dialog, with the mission's
 * current category checked. On a tap it passes the icon value that ActivityIcons maps the chosen
 * name to, through the ChooseActivityTypeCaller given to setCaller.
 */
package mobi.melvivex.calorix.ui.fragment.mission;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.util.ActivityIcons;

/**
 * Lets the user pick a mission's activity type; the caller gets the type's icon value.
 */
public class ChooseActivityTypeDialogFragment extends AbstractTracksDialogFragment {

    public interface ChooseActivityTypeCaller {
        void onChooseActivityTypeDone(String iconValue);
    }

    private static final String KEY_CATEGORY = "category";

    private ChooseActivityTypeCaller caller;

    /** category: the type the mission has now, checked in the list. */
    public static ChooseActivityTypeDialogFragment newInstance(String category) {
        ChooseActivityTypeDialogFragment fragment = new ChooseActivityTypeDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_CATEGORY, category);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setCaller(ChooseActivityTypeCaller caller) {
        this.caller = caller;
    }

    @Override
    protected Dialog createDialog() {
        final String[] types = getResources().getStringArray(R.array.activity_types);
        // -1 leaves every row unchecked when no name matches the category, including a null
        // category, since equalsIgnoreCase(null) is false.
        int checked = -1;
        for (int i = 0; i < types.length; i++) {
            // The match is case-insensitive and the last matching index wins: with category
            // "running" and types [Walking, Running], checked becomes 1.
            checked = types[i].equalsIgnoreCase(getArguments().getString(KEY_CATEGORY)) ? i : checked;
        }
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.activity_type_title)
                .setSingleChoiceItems(types, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a caller, for instance when setCaller was never called, the tap
                        // only closes the dialog.
                        if (caller != null) {
                            caller.onChooseActivityTypeDone(ActivityIcons.getIconForType(getActivity(), types[which]));
                        }
                        dialog.dismiss();
                    }
                }).create();
    }
}
