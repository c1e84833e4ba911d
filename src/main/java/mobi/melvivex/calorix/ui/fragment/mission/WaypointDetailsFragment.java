/*
 * Shows one waypoint and lets the user edit its name, description, photo and audio. The owner
 * calls setWaypoint, and optionally setEditable and setActivity, before the fragment attaches,
 * because onAttach and onCreateView read the waypoint. Button handlers start pickers, the camera,
 * recording or playback. Their results are written into the waypoint, and then updateUI re-applies
 * visibility from three pieces of state: editable, playAudio and the waypoint's audio and photo
 * URLs. Edited text is not copied back into the waypoint here; the owner reads it through getName
 * and getDescription.
 */
package mobi.melvivex.calorix.ui.fragment.mission;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Toast;

import com.androidquery.AQuery;

import com.androidquery.callback.ImageOptions;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.Waypoint;
import mobi.melvivex.calorix.model.bo.Mission;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.util.DisplayUtils;
import mobi.melvivex.calorix.util.ServiceLocator;
import mobi.melvivex.calorix.util.sync.entity.Session;

/**
 * Fragment to display and edit an individual waypoint
 */
public class WaypointDetailsFragment extends Fragment {

	// Logging tag
	protected static final String TAG = "MissionFragment";

	/**
	 * Inflated layout. The AQuery below resolves every view id inside it.
	 */
	protected ViewGroup viewRoot;
	/**
	 * Photo location, set when a camera capture starts and read again when its result arrives.
	 */
	private String currentPhotoPath;
	Activity activity;
	AQuery query;
	MediaPlayer audioPlayer;
	/**
	 * True only while a player started by playAudio is running. updateUI uses it to swap the play
	 * and stop buttons and to disable delete.
	 */
	boolean playAudio;
	/**
	 * Chooses between the edit fields and the read-only fields in updateUI. The default is false,
	 * so a waypoint is shown read-only unless setEditable(true) is called.
	 */
	boolean editable;
	/** Options for loading remote images */
	ImageOptions options;
	/**
	 * Mission that owns the waypoint's track, loaded in setWaypoint. onAttach uses its creation
	 * value to name the audio folder.
	 */
	Mission mission;
	/** The waypoint being displayed or edited */
	Waypoint waypoint;
	/**
	 * Non-null only while a recording is prepared or running. The dialog buttons stop it and null
	 * it.
	 */
	private MediaRecorder audioRecorder;
	/**
	 * Absolute path for recorded audio, built in onAttach. It stays null if external storage is
	 * missing.
	 */
	private String audiotFile = null;

	public WaypointDetailsFragment() {

		setHasOptionsMenu(true);

		// Ratio 1 plus file and memory caching; these options apply only to images loaded from the
		// server URL.
		options = new ImageOptions();
		options.ratio = 1;
		options.anchor = Float.MAX_VALUE;
		options.fileCache = true;
		options.memCache = true;
	}

	/**
	 * Creates a file for the current photo
	 * 
	 * @return the newly created image file
	 * @throws IOException
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		// The timestamp follows the pattern yyyyMMdd_HHmmss, and createTempFile adds its own
		// unique digits after this prefix, so two photos taken in the same second still get
		// different names.
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(imageFileName, /* prefix */
		".jpg", /* suffix */
		storageDir /* directory */
		);

		// Remember the file: path of the new image
		currentPhotoPath = "file:" + image.getAbsolutePath();

		return image;
	}

	/** Clears the waypoint's audio */
	private void deleteAudio() {
		// An empty string counts as no audio in updateUI's length check, so the delete button and
		// the player controls disappear.
		waypoint.setAudioUrl("");
		updateUI();
	}

	private void pickAudio() {
		Intent intent = new Intent();
		intent.setType("audio/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// Request code 994 is matched in onActivityResult, which stores the chosen content URI as
		// the audio URL.
		startActivityForResult(intent, 994);
	}

	/** Plays the waypoint's audio file */
	private void playAudio() {
		try {
			audioPlayer = new MediaPlayer();
			audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			String filename = waypoint.getAudioUrl();
			// A content URI from the picker is opened through the content resolver, any other
			// value as a plain file path. A value that cannot be opened throws and ends in the
			// toast below.
			if (filename.startsWith("content://")) {
				// The content resolver is needed here, because a picked URI is not a file path.
				audioPlayer.setDataSource(activity, Uri.parse(filename));
			} else {
				FileInputStream audioInputStream = new FileInputStream(filename);
				try {
					FileDescriptor fd = audioInputStream.getFD();
					audioPlayer.setDataSource(fd);
				} finally {
					// Closing the stream after setDataSource is allowed, because MediaPlayer keeps
					// its own reference to the descriptor.
					audioInputStream.close();
				}
			}
			audioPlayer.prepare();
			audioPlayer.start();
			audioPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					// Releasing on completion and nulling the field keeps stopAudio from touching
					// a finished player, since the stop button is hidden once playAudio is false.
					player.release();
					audioPlayer = null;
					playAudio = false;
					updateUI();
				}
			});
			audioPlayer.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer player, int arg1, int arg2) {
					playAudio = false;
					updateUI();
					// Returning false makes MediaPlayer also call the completion listener, which
					// then releases the player.
					return false;
				}
			});

			playAudio = true;
			updateUI();
		} catch (Throwable t) {
			// The player may have been created before the failure, so it is released to free the
			// native resources.
			if (audioPlayer != null) {
				audioPlayer.release();
				audioPlayer = null;
			}
			Toast.makeText(activity,
					getResources().getString(R.string.waypoint_couldnt_start_audio_plaing),
					Toast.LENGTH_SHORT).show();
		}
	}

	/** Starts the audio recording process */
	private void recordAudio() {
		try {
			// Ensure the audio file is empty to start with
			File file = new File(audiotFile);
			if (file.exists()) {
				// Clears any earlier recording for this waypoint, so the recorder writes a new
				// file at the same path.
				file.delete();
			}

			audioRecorder = new MediaRecorder();
			audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			// MediaRecorder requires this order: source, then format, then encoder and output
			// file, then prepare. Any other order throws IllegalStateException.
			audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			audioRecorder.setOutputFile(audiotFile);
			audioRecorder.prepare();
		} catch (Throwable t) {
			if (audioRecorder != null) {
				audioRecorder.release();
				audioRecorder = null;
			}
			Toast.makeText(activity,
					getString(R.string.waypoint_couldnt_start_audio_recording) + " " + t.toString(),
					Toast.LENGTH_LONG).show();
			return;
		}
		// The dialog is shown only after start succeeded, so both of its listeners can assume the
		// recorder is running.
		final ProgressDialog mProgressDialog = new ProgressDialog(activity);
		mProgressDialog.setTitle(R.string.waypoint_edit_audio_recording);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setButton(
				getString(R.string.waypoint_edit_audio_recording_stop),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mProgressDialog.dismiss();
						audioRecorder.stop();
						audioRecorder.release();
						audioRecorder = null;
						// The stop button is the only path that stores the recording. Cancelling
						// stops the recorder, but the file is not attached to the waypoint.
						waypoint.setAudioUrl(audiotFile);
						updateUI();
					}
				});
		mProgressDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				audioRecorder.stop();
				audioRecorder.release();
				audioRecorder = null;
			}
		});
		audioRecorder.start();
		mProgressDialog.show();
	}

	private void stopAudio() {
		// Reached only from the stop button, which updateUI shows only while playAudio is true and
		// the player exists.
		audioPlayer.stop();
		audioPlayer.release();
		audioPlayer = null;
		playAudio = false;
		updateUI();
	}

	/**
	 * Refreshes the views from the waypoint and the editing state
	 */
	private void updateUI() {

		// Set marker name to view or edit states depending on whether
		// editing is allowed
		if (editable) {
			// Edit mode shows the EditText pair and the photo and audio edit sections, and hides
			// the read-only text views.
			query.id(R.id.marker_edit_waypoint_name)
			.visible();
			query.id(R.id.marker_edit_waypoint_description)
			.visible();
			query.id(R.id.marker_edit_waypoint_name_readonly)
			.gone();
			query.id(R.id.marker_edit_waypoint_description_readonly)
			.gone();

			query.id(R.id.marker_edit_waypoint_name)
			.text(waypoint.getName());
			query.id(R.id.marker_edit_waypoint_description).text(
					waypoint.getDescription());

			query.id(R.id.photo_edit_section)
			.visible();
			query.id(R.id.audio_edit_section)
			.visible();

		} else {

			query.id(R.id.marker_edit_waypoint_name)
			.gone();
			query.id(R.id.marker_edit_waypoint_description)
			.gone();

			query.id(R.id.marker_edit_waypoint_name_readonly)
			.visible();
			query.id(R.id.marker_edit_waypoint_description_readonly)
			.visible();

			query.id(R.id.marker_edit_waypoint_name_readonly).text(
					waypoint.getName());
			query.id(R.id.marker_edit_waypoint_description_readonly).text(
					waypoint.getDescription());

			query.id(R.id.photo_edit_section)
			.gone();

			// Load the photo
			if (waypoint.getPhotoUrl() != null
					&& waypoint.getPhotoUrl().length() > 0) {
				try {
					Bitmap bitmap = DisplayUtils.decodeSampledBitmap(activity,
							Uri.parse(waypoint.getPhotoUrl()), 1024);
					query.id(R.id.photo).progress(R.id.progress).image(bitmap, 0.99F);
				} catch (Exception e) {
					Log.e(TAG, "Couldn't load local image: "
							+ waypoint.getPhotoUrl(), e);
				}
			} else {
				Session session = CalorixApplication.getInstance().session;
				if (session != null && session.getUserId() != null) {
					String urlString = ServiceLocator.getServiceUrl()
							+ "/a?t=uf&orig=true&guid="
							+ session.getUserId() + ":"
							+ waypoint.getCreated();
					query.id(R.id.photo).progress(R.id.progress).image(urlString, options);
				}
			}

			query.id(R.id.audio_edit_section)
			.gone();
		}

		// Audio present: only one of play and stop is left visible, chosen by playAudio. Delete is
		// shown only when editable and is disabled while playing.
		if (waypoint.getAudioUrl() != null && waypoint.getAudioUrl().length() > 0) {

			query.id(R.id.audio_section)
			.visible();
			query.id(R.id.no_audio)
			.gone();

			query.id(R.id.play_audio)
			.visible();
			query.id(R.id.stop_audio)
			.visible();
			if (editable) {
				query.id(R.id.delete_audio)
				.visible();
			} else {
				query.id(R.id.delete_audio)
				.gone();
			}
			if (!playAudio) {
				query.id(R.id.play_audio)
				.visible();
				query.id(R.id.stop_audio)
				.gone();
			}

			else {
				query.id(R.id.play_audio)
				.gone();
				query.id(R.id.stop_audio)
				.visible();
			}
			query.id(R.id.delete_audio).enabled(!playAudio);

		} else {
			// No audio: the section stays visible, but only the no-audio view shows, and only in
			// edit mode.
			query.id(R.id.audio_section)
			.visible();
			if (editable) {
				query.id(R.id.no_audio)
				.visible();
			} else {
				query.id(R.id.no_audio)
				.gone();
			}
			query.id(R.id.play_audio)
			.gone();
			query.id(R.id.stop_audio)
			.gone();
			query.id(R.id.delete_audio)
			.gone();
		}

		// Both modes end here, so the photo view is always refreshed after the visibility changes.
		updatePicture();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		IntentIntegrator.parseActivityResult(
				requestCode, resultCode, result);
		// Code 999 is the gallery pick. A content URI is kept as it is; anything else is turned
		// into a file path by DisplayUtils.
		if (requestCode == 999
				&& resultCode == Activity.RESULT_OK) {

			if (result.getData().toString().startsWith("content://")) {
				currentPhotoPath = result.getData().toString();
			} else {
				currentPhotoPath = DisplayUtils.getPathFromUri(result, activity);
			}
			Log.d(TAG, "Current photo path: " + currentPhotoPath);
			waypoint.setPhotoUrl(currentPhotoPath);
			updatePicture();
		} else if (requestCode == 11111
				&& resultCode == Activity.RESULT_OK) {
			// If currentPhotoPath was never set, the result is ignored.
			if (currentPhotoPath != null) {
				Intent mediaScanIntent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri contentUri = Uri.fromFile(new File(currentPhotoPath));
				mediaScanIntent.setData(contentUri);
				activity.sendBroadcast(mediaScanIntent);
				Log.d(TAG, "Current photo path: " + currentPhotoPath);

				waypoint.setPhotoUrl(contentUri.toString());
				updatePicture();
			}
		} else if (requestCode == 994
				&& resultCode == Activity.RESULT_OK) {
			waypoint.setAudioUrl(result.getData().toString());
			updateUI();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;

		// Set location to store the audio
		File sd = Environment.getExternalStorageDirectory();
		if (sd != null && sd.exists()) {
			File file = new File(sd, CalorixApplication.MISSION_DIR + File.separator
					+ (mission == null ? "new" : mission.getCreated()));
			if (!file.exists()) {
				file.mkdir();
			}
			// waypoint is dereferenced here, so setWaypoint must run before the fragment attaches.
			audiotFile = file.getAbsoluteFile() + File.separator
					+ "wp" + waypoint.getCreated() + ".3gp";
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {

		// It is inflated without a parent, so the layout params are set explicitly to fill the
		// container.
		viewRoot = (ViewGroup) inflater.inflate(
				R.layout.fragment_waypoint_detail_view, null);
		viewRoot.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		// Uses the activity stored in onAttach or through setActivity.
		query = new AQuery(activity, viewRoot);

		query.id(R.id.pick_photo)
		.clickable(true)
		.getView()
		.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// The request is started from the activity, not from the fragment. Code 999
				// matches the gallery branch of onActivityResult.
				activity.startActivityForResult(intent,
						999);
			}
		});

		query.id(R.id.take_photo)
		.clickable(true)
		.getView()
		.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!activity.getPackageManager()
						.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
					Toast.makeText(activity,
							getResources().getString(R.string.chat_device_does_not_have_a_camera),
							Toast.LENGTH_SHORT).show();
					return;
				}
				Intent takePictureIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// Ensure that there's a camera activity to handle the intent
				if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {

					// Create the File where the photo should go
					File photoFile = null;
					try {
						photoFile = createImageFile();
					} catch (IOException ex) {
						Toast.makeText(activity,
								getResources().getString(R.string.chat_there_was_a_problem_saving_the_photo),
								Toast.LENGTH_SHORT).show();
					}
					// Continue only if the File was successfully created
					if (photoFile != null) {
						Uri photoURI = Uri.fromFile(photoFile);
						// Stores the plain path, without a scheme, which the result branch wraps
						// again with Uri.fromFile.
						currentPhotoPath = photoURI.getPath();
						takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
								photoURI);
						activity.startActivityForResult(takePictureIntent,
								11111);
					}
				}
			}
		});
		query.id(R.id.record_audio)
		.clickable(true)
		.getView()
		.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				recordAudio();
			}
		});
		query.id(R.id.pick_audio)
		.clickable(true)
		.getView()
		.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pickAudio();
			}
		});

		query.id(R.id.play_audio)
		.clickable(true)
		.getView()
		.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				playAudio();
			}
		});
		query.id(R.id.stop_audio)
		.clickable(true)
		.getView()
		.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				stopAudio();
			}
		});

		query.id(R.id.delete_audio)
		.clickable(true)
		.getView()
		.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				deleteAudio();
			}
		});

		// The first UI pass needs waypoint to be set already, so setWaypoint must come before the
		// fragment shows its view.
		updateUI();
		return viewRoot;
	}

	/**
	 * Looks up the mission through the waypoint's track id in the track database. onAttach reads
	 * that mission when it builds the audio folder.
	 */
	public void setWaypoint(Waypoint wp) {
		waypoint = wp;
		int trackId = wp.getTrackId();
		this.mission = CalorixApplication.getInstance().getTrackDb().loadMissionForTrack(trackId);
	}

	/**
	 * A photo URL that is not null is decoded from the device. A null URL loads the server copy
	 * only when a session with a user id exists, using a t=wp query. Decode failures are logged,
	 * and the previous image stays.
	 */
	public void updatePicture() {
		if (waypoint.getPhotoUrl() != null) {
			// Load the photo

			try {
				Bitmap bitmap = DisplayUtils.decodeSampledBitmap(activity,
						Uri.parse(waypoint.getPhotoUrl()), 1024);
				query.id(R.id.photo).progress(R.id.progress).image(bitmap, 0.99F);

			} catch (Exception e) {
				Log.e(TAG, "Couldn't load local image: "
						+ waypoint.getPhotoUrl(), e);
			}
		} else {
			Session session = CalorixApplication.getInstance().session;
			if (session != null && session.getUserId() != null) {
				String guid = session.getUserId() + ":"
						+ waypoint.getCreated();
				String urlString = ServiceLocator.getServiceUrl()
						+ "/a?t=wp&orig=true&guid=" + guid;
				query.id(R.id.photo).progress(R.id.progress).image(urlString, options);
			}

		}
	}

	/**
	 * Reads the edit field directly, so it returns the user's current text even in read-only mode.
	 * It works only after onCreateView.
	 */
	public String getDescription() {
		return query.id(R.id.marker_edit_waypoint_description)
		.getEditText().getText().toString();
	}

	public String getName() {
		return query.id(R.id.marker_edit_waypoint_name)
		.getEditText().getText().toString();
	}

	public Waypoint getWaypoint() {
		return waypoint;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Takes effect on the next updateUI, so call it before the view is created or refresh
	 * afterwards.
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
	}
}
