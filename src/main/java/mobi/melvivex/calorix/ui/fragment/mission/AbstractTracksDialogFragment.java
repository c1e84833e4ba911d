/*
 * Base for dialog fragments: a subclass supplies the Dialog through createDialog, and
 * onCreateDialog attaches a show listener so DialogHelper.setupDialog runs with the host activity
 * each time that dialog is shown, once its views exist.
 */
package mobi.melvivex.calorix.ui.fragment.mission;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import mobi.melvivex.calorix.util.DialogHelper;

public abstract class AbstractTracksDialogFragment extends DialogFragment {
  
  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    final Dialog dialog = createDialog();
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialogInterface) {
        DialogHelper.setupDialog(getActivity(), dialog);
      }
    });
    return dialog;
  }

  /**
   * Subclasses should implement to create a dialog.
   */
  protected abstract Dialog createDialog();
  
}
