/*
 * Shows a title-less failed-mission dialog whose close button hides it, so the same instance can
 * be shown again.
 */
package mobi.melvivex.calorix.ui.activity.mission;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import mobi.melvivex.calorix.R;

public class MissionFailedDialog extends Dialog {

	Activity activity;
    Button closeButton;

	public MissionFailedDialog(Activity activity) {
		super(activity);
		this.activity = activity;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// This must come before setContentView, because Android rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_mission_failed);
        closeButton = (Button) this.findViewById(R.id.btn_close_dialog);
        closeButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
	}

}
