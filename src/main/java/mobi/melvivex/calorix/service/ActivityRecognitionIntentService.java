/*
 * Receives activity-recognition results and, while a track is recording and not paused, raises the
 * profile's activity recognition type toward faster travel. Only the most probable activity is
 * used, and only at confidence 90 or more. The switch ranks IN_VEHICLE above ON_BICYCLE above
 * ON_FOOT. A stored type among those three is replaced only by a higher-ranked detection and is
 * never lowered. Any other detected type leaves the profile unchanged.
 */
package mobi.melvivex.calorix.service;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import mobi.melvivex.calorix.model.bo.UserProfile;

public class ActivityRecognitionIntentService extends IntentService {
	@Override
	protected void onHandleIntent(Intent intent) {
		if (!ActivityRecognitionResult.hasResult(intent))
			return;
		final DetectedActivity mostProbableActivity = ActivityRecognitionResult
				.extractResult(intent).getMostProbableActivity();

		if (mostProbableActivity == null)
			return;
		// ignore detections below 90% confidence
		if (mostProbableActivity.getConfidence() < 90)
			return;
		// A recording track id of -1 ends handling here, as does a paused recording.
		if (UserProfile.getInstance().getRecordingTrackId() == -1)
			return;
		if (UserProfile.getInstance().getRecordingPaused())
			return;
		int userSelectedActivityType = UserProfile.getInstance()
				.getActivityRecognitionType();
		switch (mostProbableActivity.getType()) {
		case DetectedActivity.IN_VEHICLE:
			if (userSelectedActivityType == DetectedActivity.IN_VEHICLE)
				break;
			UserProfile.getInstance().setActivityRecognitionType(
					DetectedActivity.IN_VEHICLE);
			break;
		case DetectedActivity.ON_BICYCLE:
			if (userSelectedActivityType == DetectedActivity.IN_VEHICLE
					|| userSelectedActivityType == DetectedActivity.ON_BICYCLE)
				break;
			UserProfile.getInstance().setActivityRecognitionType(
					DetectedActivity.ON_BICYCLE);
			break;
		case DetectedActivity.ON_FOOT:
			if (userSelectedActivityType == DetectedActivity.IN_VEHICLE
					|| userSelectedActivityType == DetectedActivity.ON_BICYCLE
					|| userSelectedActivityType == DetectedActivity.ON_FOOT)
				break;
			UserProfile.getInstance().setActivityRecognitionType(
					DetectedActivity.ON_FOOT);
			break;
		}
	}

	/**
	 * IntentService needs a name for its worker thread, and this uses the class's simple name.
	 */
	public ActivityRecognitionIntentService() {
		super(ActivityRecognitionIntentService.class.getSimpleName());
	}
}
