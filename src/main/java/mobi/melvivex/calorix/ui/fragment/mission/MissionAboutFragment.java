/*
 * Shows a mission's name, description, activity type, track totals and photo in two layouts, a
 * read-only one and an editable one, and edit and unedit switch between them. The host must call
 * setMission before the view is built. onCreateView fills both layouts from that mission, wires
 * the activity type box, the icon spinner and the photo buttons, and then applies the edit state
 * through updateUI. Edits stay in the views and in iconValue until commit copies name,
 * description, type and icon into the mission it is given. Photos come back through
 * onActivityResult, which stores the picture on the mission and redraws it with updatePicture;
 * that method loads a server image instead when the mission has no picture.
 */
package mobi.melvivex.calorix.ui.fragment.mission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.Toast;

import com.androidquery.AQuery;

import com.androidquery.callback.ImageOptions;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.Mission;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.bo.Track;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.activity.mission.MissionActivity;
import mobi.melvivex.calorix.util.ActivityIcons;
import mobi.melvivex.calorix.util.DisplayUtils;
import mobi.melvivex.calorix.util.FormatUtils;
import mobi.melvivex.calorix.util.ServiceLocator;
import mobi.melvivex.calorix.util.sync.entity.Session;

public class MissionAboutFragment extends Fragment implements MissionActivity.MissionStateListener,
    ChooseActivityTypeDialogFragment.ChooseActivityTypeCaller {
  protected static final String TAG = "MissionAboutFragment";
  /**
   * Used only when updatePicture loads the photo from the server URL; both caches let AQuery reuse
   * an image it has already fetched.
   */
  ImageOptions options;
  Activity activity;
  protected ViewGroup viewRoot;
  /**
   * Must be set through setMission before onCreateView, which reads it without a null check.
   */
  Mission mission;
  AQuery query;
  /**
   * iconValue is the chosen icon key and outlives view recreation. currentPhotoPath carries the
   * camera output path from the take-photo listener to onActivityResult.
   */
  private String iconValue, currentPhotoPath;
  private AutoCompleteTextView activityType;
  private Spinner activityTypeIcon;
  /**
   * Read only by updateUI; edit and unedit flip it.
   */
  boolean editMode = false;

  public MissionAboutFragment() {
    super();

    options = new ImageOptions();
    options.ratio = 1;
    options.anchor = Float.MAX_VALUE;
    options.fileCache = true;
    options.memCache = true;
  }

  /**
   * Creates a new JPEG in the public pictures folder. Its name is JPEG_, the current time as
   * yyyyMMdd_HHmmss, an underscore, a part that createTempFile makes unique, and .jpg. It throws
   * IOException if the file cannot be created.
   */
  private File createImageFile() throws IOException {
    // Create an image file name
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    String imageFileName = "JPEG_" + timeStamp + "_";

    File image = File.createTempFile(imageFileName, /* prefix */
        ".jpg", /* suffix */
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) /* directory */
        );

    // Stores the file: form of the path; the take-photo listener replaces it with the plain path
    // right after this returns.
    currentPhotoPath = "file:" + image.getAbsolutePath();
    return image;
  }

  /**
   * Keeps the key for commit and makes the spinner show its icon.
   */
  private void setActivityTypeIcon(String type) {
    iconValue = type;
    ActivityIcons.applyIcon(activityTypeIcon, iconValue);
  }

  /**
   * Writes into the mission passed in, not the field. The category is the raw text of the type
   * box, so it need not match an entry of the type list, and the icon may be an empty string.
   */
  @Override
  public void commit(Mission mission) {
    mission.setName(query.id(R.id.name).getEditText().getText().toString());
    mission.setDescription(query.id(R.id.description).getEditText().getText().toString());
    mission.setCategory(activityType.getText().toString());
    mission.setIcon(iconValue);
  }

  /**
   * The callbacks with empty bodies leave this tab untouched by connection, track and recording
   * events; only edit, unedit and commit act here.
   */
  @Override
  public void connectionStatusChanged() {
  }

  @Override
  public void edit(Mission mission) {
    // Before onCreateView, query is null and updateUI does nothing; the flag is applied when the
    // view is built.
    editMode = true;
    updateUI();
  }

  @Override
  public void loadTrack() {
  }

  @Override
  public void missionCanceled(Mission mission) {
  }

  @Override
  public void missionComplete(Mission mission) {
  }

  @Override
  public void missionResumed(Mission mission, Track track) {
  }

  @Override
  public void missionStarted(Mission mission, Track track) {
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    /*
     * Handles a photo picked from the gallery or taken with the camera.
     */
    if (requestCode == 999) {
      if (resultCode == Activity.RESULT_OK) {
        // data must be non-null here. Content URIs are kept as they are; any other URI is turned
        // into a path by DisplayUtils.
        if (data.getData().toString().startsWith("content://")) {
          currentPhotoPath = data.getData().toString();
        } else {
          currentPhotoPath = DisplayUtils.getPathFromUri(data, activity);
        }
        Log.d(TAG, "Current photo path: " + currentPhotoPath);
        mission.setPicture(currentPhotoPath);
        updatePicture();
      }
    } else if (requestCode == 11111) {
      if (resultCode == Activity.RESULT_OK) {
        // With EXTRA_OUTPUT set, the camera may return no data, so the path recorded before launch
        // is how the photo is found.
        if (currentPhotoPath != null) {
          // Asks the media scanner to index the new file, then stores its file URI as the mission
          // picture.
          Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
          File f = new File(currentPhotoPath);
          Uri contentUri = Uri.fromFile(f);
          mediaScanIntent.setData(contentUri);
          activity.sendBroadcast(mediaScanIntent);

          Log.d(TAG, "Current photo path: " + currentPhotoPath);
          mission.setPicture(contentUri.toString());
          updatePicture();
        }
      }
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.activity = activity;
  }

  @Override
  public void onChooseActivityTypeDone(String type) {
    setActivityTypeIcon(type);
    // The box shows the label for the chosen key, and a later loss of focus derives the icon again
    // from that label text.
    activityType.setText(getString(ActivityIcons.getLabelResource(type)));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Both the read-only and the edit views are filled here; updateUI at the end decides which one
    // shows.
    viewRoot = (ViewGroup) inflater.inflate(R.layout.fragment_mission_about_view, null);
    viewRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    query = new AQuery(activity, viewRoot);

    query.id(R.id.name).text(mission.getName());
    query.id(R.id.description).text(mission.getDescription());

    query.id(R.id.name_ro).text(mission.getName());
    query.id(R.id.description_ro).text(mission.getDescription());
    // A null or blank category shows the no_activity_type text; otherwise the text is lowercased
    // and bracketed, so "Running" becomes "[ running ]".
    query.id(R.id.activity_type_ro).text(
        (mission.getCategory() == null || mission.getCategory().trim().length() == 0 ? getString(R.string.no_activity_type) : "[ "
            + mission.getCategory().toLowerCase() + " ]"));
    query.id(R.id.activity_type_icon_ro).image(ActivityIcons.getIconResource(mission.getIcon()));

    // A track id above 0 means a linked track. If the database has no such track, the link is
    // cleared on this mission object. Totals are shown only when statistics exist.
    if (mission.getTrackId() > 0) {
      Track track = CalorixApplication.getInstance().getTrackDb().loadTrack(mission.getTrackId());
      if (track == null) {
        mission.setTrackId(0);
      } else {
        if (track.getTripStatistics() != null) {
          // The third argument is true unless the profile uses pound measures.
          String distString = FormatUtils.formatDistance(activity, track.getTripStatistics().getTotalDistance(), !UserProfile.getInstance().isPoundMeasure());
          query.id(R.id.distance).text(getString(R.string.mission_edit_distance_label) + distString);
          String timeString = FormatUtils.formatDurationPadded(track.getTripStatistics().getTotalTime());
          query.id(R.id.time).text(getString(R.string.mission_edit_time_label) + timeString);
        }
      }
    }

    activityType = (AutoCompleteTextView) query.id(R.id.mission_edit_activity_type).getView();
    activityType.setText(mission.getCategory());
    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, R.array.activity_types, android.R.layout.simple_dropdown_item_1line);
    activityType.setAdapter(adapter);

    // Picking a suggestion maps its text to an icon key. Losing focus does the same for typed
    // text, so the spinner follows whatever ends up in the box.
    activityType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String type = (String) activityType.getAdapter().getItem(position);
        setActivityTypeIcon(ActivityIcons.getIconForType(activity, type));
      }
    });
    activityType.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
          setActivityTypeIcon(ActivityIcons.getIconForType(activity, activityType.getText().toString()));
        }
      }
    });

    // An existing iconValue wins over the stored icon, so a choice made before the view was
    // rebuilt is kept; null becomes an empty string before it reaches createIconAdapter.
    if (iconValue == null) {
      iconValue = mission.getIcon();
    }
    if (iconValue == null) {
      iconValue = "";
    }
    activityTypeIcon = query.id(R.id.mission_edit_activity_type_icon).getSpinner();
    activityTypeIcon.setAdapter(ActivityIcons.createIconAdapter(activity, iconValue));
    // Returning true consumes every touch, so the spinner's own dropdown does not open. Only the
    // finger lifting opens the chooser, which starts from the current box text.
    activityTypeIcon.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
          ChooseActivityTypeDialogFragment dialog = ChooseActivityTypeDialogFragment.newInstance(activityType.getText().toString());
          dialog.setCaller(MissionAboutFragment.this);
          dialog.show(getFragmentManager(), "chooseActivityType");
        }
        return true;
      }
    });

    // Opens the activity type chooser from the D-pad center key
    activityTypeIcon.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
          ChooseActivityTypeDialogFragment dialog = ChooseActivityTypeDialogFragment.newInstance(activityType.getText().toString());
          dialog.setCaller(MissionAboutFragment.this);
          dialog.show(getFragmentManager(), "chooseActivityType");
        }
        // Returning true consumes every key event sent to the spinner, not only the center key.
        return true;
      }
    });

    // Shown here in every case, but updateUI at the end hides it again outside edit mode.
    query.id(R.id.photo_edit_section).visible();

    query.id(R.id.pick_photo).enabled(true).getView().setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The result comes back to the 999 branch of onActivityResult.
        activity.startActivityForResult(photoPickerIntent, 999);
      }
    });

    query.id(R.id.take_photo).enabled(true).getView().setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // check if the device has a camera
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
          Toast.makeText(activity, getResources().getString(R.string.chat_device_does_not_have_a_camera), Toast.LENGTH_SHORT).show();
          return;
        }

        // start the camera app
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (cameraIntent.resolveActivity(activity.getPackageManager()) != null) {
          // Create the File where the photo should go
          File photoFile = null;
          // If the file cannot be created, a toast is shown, photoFile stays null and the camera
          // is not started.
          try {
            photoFile = createImageFile();
          } catch (IOException ex) {
            // Error occurred while creating the File
            Toast.makeText(activity, getResources().getString(R.string.chat_there_was_a_problem_saving_the_photo), Toast.LENGTH_SHORT).show();
          }
          // Continue only if the File was successfully created
          if (photoFile != null) {
            Uri photoURI = Uri.fromFile(photoFile);
            // The plain path replaces the file: form set by createImageFile. After the camera
            // returns with 11111, onActivityResult builds a File from it.
            currentPhotoPath = photoURI.getPath();
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            activity.startActivityForResult(cameraIntent, 11111);
          }
        }
      }
    });

    updateUI();
    updatePicture();
    return viewRoot;
  }

  @Override
  public void pauseRecording(Mission mission) {
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  /**
   * onAttach also sets this field, so the later of the two calls wins.
   */
  public void setActivity(Activity activity) {
    this.activity = activity;
  }

  public void setMission(Mission mission) {
    this.mission = mission;
  }

  @Override
  public void startRecording(Mission mission) {
  }

  @Override
  public void stopRecording(Mission mission) {
  }

  @Override
  public void unedit(Mission mission) {
    editMode = false;
    updateUI();
  }

  public void updatePicture() {
    // A non-null picture is decoded locally, and an empty one shows nothing without falling back
    // to the server. Only a null picture loads from the server, and only when a session with a
    // user id exists, with the mission's created value in the URL.
    if (mission.getPicture() != null) {
      try {
        if (mission.getPicture() != null && mission.getPicture().length() > 0) {
          // A decode or load failure is caught below and only logged, so the photo view keeps what
          // it showed before.
          Bitmap bitmap = DisplayUtils.decodeSampledBitmap(activity, Uri.parse(mission.getPicture()), (float) 1024);
          ((AQuery) query.id(R.id.photo).progress(R.id.progress)).image(bitmap, 0.99f);
        }
      } catch (Exception e) {
        Log.e(TAG, "Couldn't load local image: " + mission.getPicture(), e);
      }
    } else {
      Session sessionTmp = CalorixApplication.getInstance().session;
      if (sessionTmp != null && sessionTmp.getUserId() != null) {
        String url = ServiceLocator.getServiceUrl() + "/a?t=m&orig=true&e=" + mission.getCreated();
        ((AQuery) query.id(R.id.photo).progress(R.id.progress)).image(url, options);
      }
    }
  }

  void updateUI() {
    // Does nothing until onCreateView has created query.
    if (query != null) {
      if (editMode) {
        query.id(R.id.photo_edit_section).visible();
        query.id(R.id.view_container).gone();
        query.id(R.id.edit_container).visible();
      } else {
        query.id(R.id.photo_edit_section).gone();
        query.id(R.id.view_container).visible();
        query.id(R.id.edit_container).gone();
      }
    }
  }
}
