package mobi.melvivex.calorix.ui.fragment.mission;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.UserProfile;

/**
 * Picks the map layer (map, satellite, terrain, hybrid). It is stored as the map type setting,
 * which the track data hubs pass on to the maps.
 */
public class MapLayerDialogFragment extends AbstractTracksDialogFragment {

    @Override
    protected Dialog createDialog() {
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.map_layer_title)
                .setSingleChoiceItems(R.array.map_layers, UserProfile.getInstance().getMapType() - 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserProfile.getInstance().setMapType(which + 1);
                        dialog.dismiss();
                    }
                }).create();
    }
}
