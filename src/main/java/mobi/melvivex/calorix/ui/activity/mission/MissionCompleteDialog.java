/*
 * Shows a title-less dialog summing up a finished mission run: the user track's total distance and
 * time, and how far the user's total time was over or under the mission track's time. The two
 * tracks are given to the constructor and only read in onCreate. The close button hides the dialog
 * rather than dismissing it.
 */
package mobi.melvivex.calorix.ui.activity.mission;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.Track;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.util.FormatUtils;

public class MissionCompleteDialog extends Dialog {

  Activity activity;
  Track missionTrack;
  Track userTrack;
  Button closeButton;

  public MissionCompleteDialog(Activity activity, Track missionTrack, Track userTrack) {
    super(activity);
    this.activity = activity;
    this.userTrack = userTrack;
    this.missionTrack = missionTrack;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView adds content, or Android throws, so
    // this order is required.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_mission_complete);

    closeButton = (Button) this.findViewById(R.id.btn_close_dialog);
    closeButton.setOnClickListener(new android.view.View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // hide() keeps the dialog and its views, so a later show() redisplays the same filled
        // labels without running onCreate again.
        hide();
      }
    });
    if (userTrack != null) {
      // If the user track or its statistics are null, no label is filled and each keeps what the
      // layout defines.
      if (userTrack.getTripStatistics() != null) {
        ((TextView) findViewById(R.id.totalDistanceLbl)).setText(FormatUtils.formatDistance(activity, userTrack.getTripStatistics().getTotalDistance(), !UserProfile.getInstance().isPoundMeasure()));
        ((TextView) findViewById(R.id.totalTimeLbl)).setText(FormatUtils.formatDurationPadded(userTrack.getTripStatistics().getTotalTime()));
        TextView latencyLabel = ((TextView) findViewById(R.id.latencyLbl));
        // Worked example: a user total of 600 and a mission total of 630 give -30, which the check
        // below colours as good; 0 (an exact tie) also counts as good.
        long latency = userTrack.getTripStatistics().getTotalTime() - missionTrack.getTripStatistics().getTotalTime();
        String latencyLblValue = FormatUtils.formatSignedDuration(latency);
        if (latency <= 0) {
          latencyLabel.setTextColor(activity.getResources().getColor(R.color.mission_latency_good));
        } else {
          latencyLabel.setTextColor(activity.getResources().getColor(R.color.mission_latency_bad));
        }
        latencyLabel.setText(latencyLblValue);
      }
    }
  }
}
