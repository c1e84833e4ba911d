/*
 * Lets the user write a new blog post or edit an existing one, with picture attachments and
 * publication settings, and sends it to the server. On resume a background task fetches the post
 * named by messageId, when that id is positive and not the one already held, plus the list of
 * connected blogs, then reveals the form. The settings dialog edits source, subject, target blog
 * and access level through temporary fields that are committed only on OK. Pictures come from the
 * gallery or camera via startActivityForResult, with currentPhotoPath carrying the chosen file
 * from launch to result before addPicture puts it into the attachment strip. save() uploads local
 * images, appends image and link markup to the body HTML, posts it and then finishes the activity.
 */
package mobi.melvivex.calorix.ui.fragment.blog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;

import com.androidquery.callback.ImageOptions;
import com.meetme.android.horizontallistview.HorizontalListView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.bo.inmemory.CommunityInfo;
import mobi.melvivex.calorix.model.bo.inmemory.Post;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.adapters.AttachmentsHorizontalViewAdapter;
import mobi.melvivex.calorix.util.AttachmentImageGetter;
import mobi.melvivex.calorix.util.AttachmentItem;
import mobi.melvivex.calorix.util.CalorixWebApi;
import mobi.melvivex.calorix.util.DisplayUtils;
import mobi.melvivex.calorix.util.ServiceLocator;

import needle.Needle;
import needle.UiRelatedTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlogMessageEditFragment extends Fragment {

    protected static final String TAG = "BlogMessageEditFragment";

    Activity activity;

    /**
     * Id of the post to load; 0 or below keeps the blank Post from the constructor, so a new post
     * is written.
     */
    int messageId;

    /**
     * Index into the publication spinner. 0 publishes, optionally to a blog; 1 and 2 get the draft
     * and private subtitles in updateTitle. The value is also passed to savePost.
     */
    int accessLevel;

    /**
     * This and tmpBlogId are working copies changed by the dialog's spinners and copied into
     * accessLevel and the post's blog only when OK is pressed; cancelling leaves the real values
     * unchanged.
     */
    int tmpAccessLevel;

    int tmpBlogId;

    /**
     * Set only after a successful load, so a failed load is tried again on each later onResume.
     */
    boolean messageLoaded = false;

    protected MenuItem menuAttach;

    protected MenuItem menuAttachTakePhoto;

    protected MenuItem menuAttachPickPhoto;

    protected MenuItem menuSettings;

    private String currentPhotoPath;

    CalorixWebApi server;

    Post message;

    /**
     * Blogs the user can publish to, refilled by the load task; the dialog's blog spinner indexes
     * it with an offset of one for its empty first entry.
     */
    List<CommunityInfo> connectedBlogs;
    AQuery aq;
    AttachmentsHorizontalViewAdapter attachmentAdapter;
    ImageOptions options;

    public BlogMessageEditFragment() {
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        connectedBlogs = new ArrayList<CommunityInfo>();
        options = new ImageOptions();
        options.ratio = 1F;
        options.anchor = Float.MAX_VALUE;
        options.fileCache = true;
        options.memCache = true;
        server = ServiceLocator.getService();
        // Starts with an empty Post, so a new message can be written and onResume can compare ids
        // without a null check.
        this.message = new Post();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    @Override
    public void onCreateOptionsMenu(Menu m, MenuInflater f) {
        f.inflate(R.menu.edit_blog_message_menu_items, m);
        menuSettings = m.findItem(R.id.menu_settings);
        menuSettings.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Each click builds a fresh dialog, so its fields are refilled from the post and
                // the current values every time it opens.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                LayoutInflater controlInflater = (LayoutInflater) activity
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                // Inflated with no parent because the dialog supplies the container.
                View view = controlInflater.inflate(R.layout.dialog_blog_message_settings, null);
                final AQuery viewFinder = new AQuery(activity, view);
                builder.setView(view);

                builder.setPositiveButton(getResources().getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            // Commits the dialog: text fields are read back into the post, the tmp
                            // values become the real access level and blog, and the title and
                            // subtitle are refreshed.
                            public void onClick(DialogInterface dialog, int id) {
                                EditText src = viewFinder.id(R.id.source).getEditText();
                                message.setSource(src.getText().toString());
                                src.setText(message.getSource() != null ? message
                                        .getSource() : "");

                                EditText subject = viewFinder.id(R.id.subject)
                                        .getEditText();
                                message.setSubject(subject.getText().toString());

                                accessLevel = tmpAccessLevel;
                                message.setBlog(tmpBlogId);
                                updateTitle();
                            }
                        }
                );
                builder.setCancelable(true);
                AlertDialog dialog = builder.create();

                final Spinner blogSpinner = viewFinder.id(R.id.blogSpinner).getSpinner();
                // Index 0 is an empty entry meaning no blog, and blog k of connectedBlogs sits at
                // index k+1. Example: blogs A (id 7) and B (id 9) with a post whose blog is 9 give
                // ["", A, B] and position 2; if no blog matches, position stays 0.
                String blogNamesArray[] = new String[connectedBlogs.size() + 1];
                int position = 0;
                int pos = 1;
                blogNamesArray[0] = "";
                for (CommunityInfo blog : connectedBlogs) {
                    blogNamesArray[pos] = blog.getSubject();
                    if (message.getBlog() == blog.getId()) {
                        position = pos;
                    }
                    pos++;
                }
                ArrayAdapter<String> blogadapter = new ArrayAdapter<String>(activity,
                        android.R.layout.simple_spinner_item, blogNamesArray);
                blogadapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                blogSpinner.setAdapter(blogadapter);
                blogSpinner
                        .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view,
                                                       int position, long id) {
                                // Reverses the offset of one: position 0 gives blog id 0, and
                                // position p gives the id of connectedBlogs entry p-1.
                                if (position == 0) {
                                    tmpBlogId = 0;
                                } else {
                                    tmpBlogId = connectedBlogs.get(position - 1)
                                            .getId();
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        });
                blogSpinner.setSelection(position);

                final Spinner pubSpinner = viewFinder.id(R.id.pubSpinner).getSpinner();
                ArrayAdapter<CharSequence> adapter = ArrayAdapter
                        .createFromResource(activity, R.array.blog_message_pub,
                                android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                pubSpinner.setAdapter(adapter);
                pubSpinner.setSelection(accessLevel);
                // The tmp fields are seeded from the current values, so OK without any spinner
                // change keeps them.
                tmpAccessLevel = accessLevel;
                tmpBlogId = message.getBlog();
                pubSpinner
                        .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view,
                                                       int position, long id) {
                                tmpAccessLevel = position;
                                // Only access level 0 allows choosing a blog; any other level
                                // resets the blog spinner to its empty entry and locks it.
                                if (position == 0) {
                                    aq.id(R.id.blogSection).visible();
                                    blogSpinner.setEnabled(true);
                                } else {
                                    blogSpinner.setSelection(0);
                                    blogSpinner.setEnabled(false);
                                }

                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        });

                EditText src = viewFinder.id(R.id.source).getEditText();
                src.setText(message.getSource() != null ? message.getSource() : "");

                EditText subject = viewFinder.id(R.id.subject).getEditText();
                subject.setText(message.getSubject() != null ? message.getSubject() : "");

                CheckBox addWatermark = viewFinder.id(R.id.watermark).getCheckBox();
                // The watermark flag lives in the user profile, not in the post, so a change
                // applies at once, even if the dialog is cancelled, and save() reads it from
                // there.
                addWatermark.setChecked(UserProfile.getInstance()
                        .isAddBlogWatermark());
                addWatermark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        UserProfile.getInstance().setAddBlogWatermark(isChecked);
                    }
                });

                dialog.show();

                return true;
            }
        });
        m.findItem(R.id.menu_save).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                save();
                return true;
            }
        });


        menuAttach = m.findItem(R.id.menu_attach_picture);
        menuAttachPickPhoto = m.findItem(R.id.menu_pick_photo);
        menuAttachTakePhoto = m.findItem(R.id.menu_take_photo);
        menuAttachPickPhoto.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Request code 999 is matched in onActivityResult to treat the result as a gallery
                // pick.
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 999);
                return true;
            }
        });
        menuAttachTakePhoto.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Stops early with a toast on devices without a camera; returning true still
                // consumes the click.
                if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    Toast.makeText(activity, getResources().getString(R.string.chat_device_does_not_have_a_camera), Toast.LENGTH_SHORT).show();
                    return true;
                }
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // Goes on only if some app can handle the capture intent; otherwise the click does
                // nothing.
                if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                    } catch (IOException ex) {
                        Toast.makeText(activity, getResources().getString(R.string.chat_there_was_a_problem_saving_the_photo), Toast.LENGTH_SHORT).show();

                    }
                    // If creating the file failed, a toast has been shown and no camera is
                    // started.
                    if (photoFile != null) {
                        Uri photoURI = Uri.fromFile(photoFile);
                        // Replaces the file: prefixed value from createImageFile with the bare
                        // path, which onActivityResult for request code 11111 turns into a file
                        // URI.
                        currentPhotoPath = photoURI.getPath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        startActivityForResult(takePictureIntent, 11111);
                    }
                }
                return true;
            }
        });
    }

    private File createImageFile() throws IOException {
        // The timestamped prefix plus the random part added by createTempFile gives a unique name
        // in the public Pictures directory, shaped like JPEG_<date>_<time>_<digits>.jpg.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        final File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        currentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_blog_message_edit, container, false);

        // aq is bound to this view and used for every later lookup of form widgets, so onResume
        // and save rely on onCreateView having run first.
        aq = new AQuery(activity, view);

        HorizontalListView lv = (HorizontalListView) aq.id(R.id.attachments).getView();
        // The attachment strip starts empty on each view creation; addPicture adds to this adapter
        // and save reads from it.
        lv.setAdapter(attachmentAdapter = new AttachmentsHorizontalViewAdapter(activity, new ArrayList<AttachmentItem>()));
        return view;
    }

    /**
     * Does nothing when no path is set; any failure while building the item is logged and the
     * picture is dropped.
     */
    private void addPicture() {
        if (currentPhotoPath != null) {
            Log.e(TAG, "Insert image: " + currentPhotoPath);
            try {
                AttachmentItem item = new AttachmentItem(currentPhotoPath, true, false, false);
                attachmentAdapter.add(item);
                attachmentAdapter.notifyDataSetInvalidated();
            } catch (Exception e) {
                Log.e(TAG, "Couldn't insert picture: " + currentPhotoPath, e);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The form stays hidden behind the progress view until the load ends.
        if (!messageLoaded) {
            aq.id(R.id.progress).visible();
            aq.id(R.id.form).gone();
            // Needle runs doWork on a background thread and then thenDoUiRelatedWork on the UI
            // thread with its return value; 0 means success and -1 failure.
            Needle.onBackgroundThread().execute(
                    new UiRelatedTask<Integer>() {
                        EditText bodyTextEdit;
                        Spanned body = null;
                        List<CommunityInfo> blogs = new ArrayList<CommunityInfo>();

                        @Override
                        protected Integer doWork() {
                            String token = CalorixApplication.getInstance().session.getKey();
                            try {
                                // Fetches only when an id was given and it differs from the post
                                // already held, so a retried load does not fetch the same post
                                // again.
                                if (messageId > 0 && messageId != message.getId()) {
                                    JSONObject jsonObject = server.getMessage(messageId, token);
                                    message = Post.parse(jsonObject);
                                    bodyTextEdit = aq.id(R.id.editText).getEditText();
                                    // Converts the stored HTML to styled text here, with embedded
                                    // images resolved through BodyImageExtractor; the text is put
                                    // into the EditText later on the UI thread.
                                    body = Html.fromHtml(message.getBody(), new BodyImageExtractor(bodyTextEdit), null);
                                    // Maps server fields to the spinner index: visibility 3 with
                                    // status -2 gives 1, visibility 3 with any other status gives
                                    // 2, and anything else gives 0.
                                    accessLevel = 0;
                                    if (message.getVisibility() == 3) {
                                        if (message.getStatus() == -2) {
                                            accessLevel = 1;
                                        } else {
                                            accessLevel = 2;
                                        }
                                    }
                                }

                                //get list of connected blogs
                                JSONArray arr = server.searchBlogFiltered(0, 100, 2, 1, 0, token);
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject obj = arr.getJSONObject(i);
                                    CommunityInfo blog = CommunityInfo.parse(obj);
                                    blogs.add(blog);
                                }

                            } catch (Throwable error) {
                                // Any failure, in the post fetch or the blog list, fails the whole
                                // load with -1; connectedBlogs is left unchanged and messageLoaded
                                // stays false.
                                Log.e(TAG, "Couldnt get connected blog list", error);
                                return -1;
                            }
                            return 0;
                        }

                        @Override
                        protected void thenDoUiRelatedWork(Integer result) {
                            aq.id(R.id.progress).gone();
                            if (result != 0) {
                                Toast.makeText(activity,
                                        R.string.sync_error_server_unavailable, Toast.LENGTH_LONG)
                                        .show();
                            } else {
                                // Both stay null when no post was fetched, so the body field keeps
                                // its text.
                                if (bodyTextEdit != null && body != null) {
                                    bodyTextEdit.setText(body);
                                }
                                aq.id(R.id.form).visible();
                                // The task filled its own list, and connectedBlogs is replaced
                                // only here on the UI thread.
                                connectedBlogs.clear();
                                connectedBlogs.addAll(blogs);
                                messageLoaded = true;
                            }
                            // Skips the update when the fragment is no longer attached, because
                            // getResources() in updateTitle needs an attached fragment.
                            if (isAdded()) {
                                updateTitle();
                            }
                        }
                    }
            );
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * The title is the subject, or a placeholder when the subject is empty. The subtitle follows
     * accessLevel and names the chosen blog for level 0 when its id is above 0. If that id is not
     * in connectedBlogs, the name after the colon is empty. Levels outside 0 to 2 leave the
     * subtitle untouched.
     */
    private void updateTitle() {
        if (message.getSubject() != null && message.getSubject().length() > 0) {
            activity.setTitle(message.getSubject());
        } else {
            activity.setTitle(getResources().getString(R.string.blog_message_no_subject));
        }

        if (accessLevel == 0) {
            if (message.getBlog() > 0) {
                String title = "";
                for (CommunityInfo blog : connectedBlogs) {
                    if (blog.getId() == message.getBlog()) {
                        title = blog.getSubject();
                        break;
                    }
                }
                activity.getActionBar().setSubtitle(getResources().
                        getString(R.string.blog_message_edit_subtitle_publish_to) + ": " + title);
            } else {
                activity.getActionBar().setSubtitle(getResources().
                        getString(R.string.blog_message_edit_subtitle_publish));
            }

        } else if (accessLevel == 1) {
            activity.getActionBar().setSubtitle(getResources().
                    getString(R.string.blog_message_edit_subtitle_draft));
        } else if (accessLevel == 2) {
            activity.getActionBar().setSubtitle(getResources().
                    getString(R.string.blog_message_edit_subtitle_private));
        }
    }

    /**
     * Image getter for Html.fromHtml that passes this fragment's activity and caps image width at
     * the icon_width dimension.
     */
    public class BodyImageExtractor extends AttachmentImageGetter {
        public BodyImageExtractor(TextView textView) {
            super(textView, activity);
        }

        @Override
        protected int getMaxWidth() {
            return getResources().getDimensionPixelOffset(R.dimen.icon_width);
        }
    }

    private void save() {
        Spanned trimmedContent = aq.id(R.id.editText).getEditText().getText();
        final String body = Html.toHtml(trimmedContent);
        // Saving is refused with a toast only when the converted body is empty and no attachments
        // exist.
        if (body.length() == 0 && attachmentAdapter.getCount() == 0) {
            Toast.makeText(activity, R.string.сhat_error_empty_body, Toast.LENGTH_SHORT).show();
        } else {
            final ProgressDialog mDialog = ProgressDialog.show(activity, "",
                    getString(R.string.blog_message_edit_sending), true, false);
            // Back can dismiss the dialog, but the task keeps running and still finishes the
            // activity on success.
            mDialog.setCancelable(true);

            Needle.onBackgroundThread().execute(
                    new UiRelatedTask<Integer>() {
                        Throwable error = null;

                        @Override
                        protected Integer doWork() {
                            try {
                                String attachments = "";
                                // Builds markup for each attachment in order. An image whose value
                                // does not start with http is decoded through DisplayUtils with
                                // 1024F and uploaded first, and the returned src replaces the
                                // local value. Links become anchors, and items that are neither
                                // add nothing.
                                for (int i = 0; i < attachmentAdapter.getCount(); i++) {
                                    AttachmentItem item = attachmentAdapter.getItem(i);
                                    String value = item.getValue().toString();
                                    if (item.isImage()) {
                                        if (!value.toLowerCase().startsWith("http")) {
                                            Bitmap bitmap = DisplayUtils
                                                    .decodeSampledBitmap(activity, Uri.parse(value), 1024F);

                                            JSONObject response = server.uploadAvatar(
                                                    bitmap, true, CalorixApplication.getInstance().session.getKey());
                                            value = response.getString("src");
                                            bitmap.recycle();
                                        }

                                        // Example: body <p>Hi</p> with one uploaded image at src S
                                        // becomes <p>Hi</p><p><br/><br/><img src='S'/></p>.
                                        attachments += "<br/><br/><img src='" + value + "'/>";
                                    } else if (item.isLink()) {
                                        attachments += "<br/><br/><a href='" + item.getValue() + "'>"+item.getValue()+"</a>";
                                    }
                                }
                                String fullBody = body + "<p>" + attachments + "</p>";
                                message.setBody(fullBody);
                                // The post returned by the server replaces the local one.
                                message = server.savePost(message, accessLevel, UserProfile.getInstance().isAddBlogWatermark(), CalorixApplication.getInstance().session);
                            } catch (Throwable t) {
                                // Any failure, in an upload or in the final save, aborts the whole
                                // save and is shown with its message.
                                error = t;
                                return -1;
                            }
                            return 0;
                        }

                        @Override
                        protected void thenDoUiRelatedWork(Integer result) {
                            mDialog.dismiss();

                            // On error the activity stays open with the text intact; on success it
                            // is finished with result code 998 for its caller.
                            if (error != null) {
                                Log.e(TAG, "Couldnt save blog message", error);
                                Toast.makeText(
                                        activity,
                                        getResources().getString(R.string.blog_message_edit_saving_error) + " "
                                                + error.getMessage(), Toast.LENGTH_SHORT).show();
                            } else if (result == 0 && activity != null) {
                                Intent intent = new Intent();
                                activity.setResult(998, intent);
                                activity.finish();
                            }
                        }
                    }
            );
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        if (requestCode == 999
                && resultCode == Activity.RESULT_OK) {
            if (intent.getData().toString().startsWith("content://")) {
                currentPhotoPath = intent.getData()
                        .toString();
            } else {
                currentPhotoPath = DisplayUtils
                        .getPathFromUri(intent, activity);
            }
            addPicture();
        }
        // Camera result: currentPhotoPath holds the bare path set before launch. It becomes a file
        // URI string, is announced to the media scanner so the photo is indexed, and is then
        // added.
        if (requestCode == 11111
                && resultCode == Activity.RESULT_OK) {
            if (currentPhotoPath != null) {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                File f = new File(currentPhotoPath);
                Uri contentUri = Uri.fromFile(f);
                currentPhotoPath = contentUri.toString();
                mediaScanIntent.setData(contentUri);
                activity.sendBroadcast(mediaScanIntent);
                addPicture();
            }
        }
    }
}
