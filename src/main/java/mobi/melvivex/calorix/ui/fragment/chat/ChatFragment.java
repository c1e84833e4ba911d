/*
 * Shows one conversation as a list with the newest messages at the bottom, loads older pages when
 * the top row is viewed, and sends text or photo messages. Each page is read first from the local
 * ChatStore, 20 rows at a time, and then from the server archive once the local store runs short.
 * After the first page, a second background pass fetches new server messages and appends them
 * below a delimiter row. processMsg, processPrecense and processReceipt let callers push incoming
 * messages, presence changes and delivery statuses into the adapter and the action-bar subtitle.
 * setArguments must run before onResume and onCreateOptionsMenu, because both read the chat it
 * looks up.
 */
package mobi.melvivex.calorix.ui.fragment.chat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.androidquery.AQuery;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.Chat;
import mobi.melvivex.calorix.model.bo.Message;
import mobi.melvivex.calorix.model.bo.inmemory.ComposedMessage;
import mobi.melvivex.calorix.model.bo.inmemory.Notification;
import mobi.melvivex.calorix.model.bo.inmemory.Presence;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.activity.motivators.UserActivity;
import mobi.melvivex.calorix.ui.adapters.ChatAdapter;
import mobi.melvivex.calorix.util.BodyTextUtils;
import mobi.melvivex.calorix.util.CalorixWebApi;
import mobi.melvivex.calorix.util.DisplayUtils;
import mobi.melvivex.calorix.util.ServiceLocator;
import mobi.melvivex.calorix.util.WSError;

import needle.Needle;
import needle.UiRelatedTask;

import app.db.exercise.ChatStore;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatFragment extends ListFragment {
    protected static final String TAG = "ChatView";

    /**
     * Set when a local read returns fewer than 20 messages. Once this and onlineStorageExhausted
     * are both true, getPage loads nothing more.
     */
    private boolean internalStorageExhausted;
    /**
     * Set when a successful archive request returns a count other than the one asked for. A failed
     * request leaves it false, so a later page can retry.
     */
    private boolean onlineStorageExhausted;
    /**
     * Written by getOnlineArchive on every call. It is reset to false at the start and set true on
     * any throwable, and getPage reads it right after the call returns.
     */
    private boolean onlineArchiveFailed;
    /**
     * Keeps getPage calls from overlapping. It is set before the background task starts and
     * cleared in the task's UI half, and updateUI also reads it to decide whether to show the
     * progress view.
     */
    private boolean nowLoading;
    int m_PreviousTotalCount;
    /**
     * Replaced by a new instance on each forced refresh in onResume. It is null before the first
     * onResume, which updateUI allows for.
     */
    private ChatAdapter adapter;
    /**
     * Starts true in the constructor and is changed by setFragResumed. processMsg scrolls and
     * lowers the unread count only while it is true.
     */
    private boolean isResumed;
    /**
     * Offset into the local store for the next page, advanced by the number of rows read. It is
     * reset to 0 by a forced refresh.
     */
    int currentIndex = 0;
    // true for the first onResume: the support library calls onCreateAnimation only after it.
    private boolean forceRefresh = true;
    /**
     * Wraps viewRoot; updateUI uses it to switch between the progress view, the list and the empty
     * message.
     */
    AQuery aq;
    /**
     * Looked up in setArguments from the "with" id in the arguments bundle; nearly every method
     * reads it.
     */
    protected Chat chat;
    /**
     * True when ChatStore.isNotPositive holds for the peer id. It hides the send panel and most
     * menu items.
     */
    protected boolean isReadonlyChat = false;
    protected ViewGroup viewRoot;
    /**
     * Assigned in onCreateOptionsMenu. The block and unblock tasks later toggle the visibility of
     * these items.
     */
    protected MenuItem menuConnectionError;
    protected MenuItem menuViewProfile;
    protected MenuItem menuRemoveConversation;
    protected MenuItem menuBlock;
    protected MenuItem menuUnblock;
    protected MenuItem menuAttach;
    protected MenuItem menuAttachPickPhoto;
    protected MenuItem menuAttachTakePhoto;
    /**
     * Set when send fails before its background task starts. The connection-error menu item is
     * shown the next time the options menu is built.
     */
    private boolean connectionError = false;
    /**
     * Set by onAttach or setActivity, and used for toasts, resources, dialogs and message loading.
     */
    private Activity activity;
    /**
     * Created in onResume when null. The send task copies the body into it and replaces it with a
     * fresh instance after a successful send.
     */
    private ComposedMessage composedMessage;
    /**
     * Path or content URI of an image waiting to be sent. While it is non-null, send builds an
     * image message instead of a text one; it is cleared after send and when the camera is
     * cancelled.
     */
    private String currentPhotoPath;
    /**
     * Toggled by beginMessageComposing and endMessageComposing, so each of them logs only on an
     * actual change of state.
     */
    private boolean composingMessage;

    /**
     * Posted to the main thread when the local read in getPage throws, because a toast cannot be
     * shown from the background thread.
     */
    protected Runnable returnError = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(activity, R.string.sync_error_server_unavailable, Toast.LENGTH_LONG).show();
        }
    };

    public ChatFragment() {
        // isResumed starts true so that messages arriving before any setFragResumed call are
        // treated as seen, and setHasOptionsMenu makes onCreateOptionsMenu run.
        super();
        isResumed = true;
        setHasOptionsMenu(true);
    }

    private void beginMessageComposing() {
        // Runs on every text change, but the flag limits the log to one entry until
        // endMessageComposing clears it.
        if (!composingMessage) {
            composingMessage = true;
            Log.e(TAG, "Start composing");
        }
    }

    private File createImageFile() throws IOException {
        // Builds a name prefix from the current local time; createTempFile then adds its own
        // unique part, so two captures in the same second still get distinct files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // The public Pictures directory is used so the media scanner broadcast in onActivityResult
        // can index the photo.
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Keeps a "file:"-prefixed path; the camera menu handler then overwrites it with the plain
        // path of the file URI.
        currentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    private void endMessageComposing() {
        // Called after a successful send and when the fragment is hidden.
        if (composingMessage) {
            composingMessage = false;
            Log.e(TAG, "End composing");
        }
    }

    private void getPage() {
        // Returns at once while a load is in flight, or when both the local store and the server
        // archive are used up.
        if (nowLoading)
            return;

        if (internalStorageExhausted && onlineStorageExhausted)
            return;

        nowLoading = true;

        // When the list is empty this is the first page, so the last-visit subtitle is set from
        // the stored chat.
        if (adapter.getCount() == 0) {
            updateSubtitle(chat.getOnline());
        }
        // initial chooses between two paths: build an empty list with date delimiters and then
        // fetch new server messages, or prepend rows above the existing ones.
        final boolean initial = adapter.getCount() == 0;
        final ChatAdapter.ProgressRow progressRow = new ChatAdapter.ProgressRow();

        // The progress row is added only for later pages. For the first page, updateUI shows the
        // full-screen progress view instead.
        if (!initial) {
            adapter.insert(progressRow, 0);
            adapter.notifyDataSetChanged();
        }

        // doWork runs on a background thread and fills items; thenDoUiRelatedWork reads items on
        // the main thread.
        Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {
            List<ChatAdapter.ChatMessageContainer> items = new ArrayList<>();

            private boolean error;

            @Override
            protected Integer doWork() {
                if (!internalStorageExhausted) {
                    try {
                        ChatStore chatStore = CalorixApplication.getInstance().getMessageStore();
                        // Each row is later inserted at position 0, so the list ends up in the
                        // reverse of the order in items.
                        List<Message> messages = chatStore.getMessages(chat, currentIndex, 20);
                        for (Message message : messages) {
                            ChatAdapter.ChatMessageContainer newItem = new ChatAdapter.ChatMessageContainer();
                            newItem.setMessage(message);
                            items.add(newItem);
                        }
                        currentIndex = currentIndex + items.size();
                        // A short page, for example 12 of 20, marks the local store as used up, so
                        // this same call asks the server for the other 8.
                        internalStorageExhausted = items.size() < 20;
                    } catch (WSError e) {
                        Log.d(TAG, "Unexpected exception", e);
                        Needle.onMainThread().execute(returnError);
                    } catch (Exception e) {
                        Log.e(TAG, "Unexpected exception", e);
                        Needle.onMainThread().execute(returnError);
                    }
                }

                // The server is asked only for the shortfall: with 7 local messages it requests
                // 13. Any complete reply of a different size marks the server archive as exhausted, so no
                // further online pages are requested.
                if (internalStorageExhausted && !onlineStorageExhausted && items.size() < 20) {
                    long last = System.currentTimeMillis();
                    // last is the time of the oldest message shown, so the server returns messages
                    // before it. Rows without a message, such as the progress row and date
                    // delimiters, are skipped. With nothing shown, the current time is used.
                    for (int i = 0; i < adapter.getCount(); ++i) {
                        // getItem returns a container; getMessage is null for rows such as
                        // delimiters, which the check skips.
                        Message shown = adapter.getItem(i).getMessage();
                        if (shown != null) {
                            last = shown.getTime();
                            break;
                        }
                    }

                    List<Message> items2 = getOnlineArchive(last, 20 - items.size());
                    // For example, asking for 13 and getting 13 keeps the archive open, while
                    // getting 5 closes it.
                    onlineStorageExhausted = !onlineArchiveFailed && items2.size() != 20 - items.size();
                    if (onlineArchiveFailed)
                        error = true;

                    for (Message message : items2) {
                        ChatAdapter.ChatMessageContainer newItem = new ChatAdapter.ChatMessageContainer();
                        newItem.setMessage(message);
                        items.add(newItem);
                    }
                }

                // load runs here on the background thread, before the UI half shows the rows.
                for (ChatAdapter.ChatMessageContainer item : items)
                    item.load(activity);

                return 0;
            }

            @Override
            protected void thenDoUiRelatedWork(Integer result) {
                if (initial) {
                    // Walks items and adds a date delimiter whenever the short date changes, plus
                    // one after the last item. Because rows are then inserted one by one at
                    // position 0, each delimiter ends up above its run. Items A and B on day X
                    // followed by C on day Y become A, B, D(X), C, D(Y), which shows top to bottom
                    // as D(Y), C, D(X), B, A.
                    List<ChatAdapter.ChatMessageContainer> items2 = new ArrayList<>();
                    String previousDate = null;
                    for (ChatAdapter.ChatMessageContainer item : items) {
                        // Every item here comes from a stored or archived message, so getMessage
                        // is non-null.
                        String date = DisplayUtils.formatDateShort(new Date(item.getMessage().getTime()), activity);
                        if (previousDate != null) {
                            if (!previousDate.equals(date)) {
                                items2.add(new ChatAdapter.DateDelimeterRow(previousDate));
                                previousDate = date;
                            }
                        } else
                            previousDate = date;
                        items2.add(item);
                    }
                    if (items.size() > 0)
                        items2.add(new ChatAdapter.DateDelimeterRow(previousDate));
                    items = items2;
                    for (ChatAdapter.ChatMessageContainer item : items) {
                        adapter.insert(item, 0);
                    }
                    adapter.notifyDataSetChanged();
                    // Posted so the selection runs after the list has laid out the new rows,
                    // leaving the bottom row in view.
                    getListView().post(new Runnable() {
                        @Override
                        public void run() {
                            getListView().setSelection(getListView().getCount() - 1);
                        }
                    });
                } else {
                    // Saves the scroll position so that prepending rows does not move what the
                    // user sees. Child 1 is measured instead of child 0, which may be the progress
                    // row at the top.
                    final int index = getListView().getFirstVisiblePosition();
                    View firstChild = getListView().getChildAt(1);
                    final int topOfFirstVisibleElement = (firstChild == null) ? 0 : firstChild.getTop();

                    // The progress row is removed first. The selection then moves down by the
                    // number of inserted rows, for example from 3 to 23 for a full page of 20.
                    adapter.remove(progressRow);
                    for (ChatAdapter.ChatMessageContainer item : items) {
                        adapter.insert(item, 0);
                    }
                    adapter.notifyDataSetChanged();
                    getListView().setSelectionFromTop(index + items.size(), topOfFirstVisibleElement);
                }

                // error reflects only an archive failure; a local read failure was already
                // reported through returnError.
                if (error)
                    Toast.makeText(activity, R.string.sync_error_server_unavailable, Toast.LENGTH_LONG).show();

                // nowLoading is cleared before updateUI, so the list is shown instead of the
                // progress view.
                nowLoading = false;
                updateUI();

                // New server messages are fetched only after the first page, so they are appended
                // below the history.
                if (initial)
                    getOnlineItems();
            }
        });
    }

    /**
     * Fetches up to count messages older than last, stores the unseen ones and returns them.
     * Message time serves as the key: a time already stored is skipped. A failure part-way returns
     * what was gathered and sets onlineArchiveFailed.
     */
    protected List<Message> getOnlineArchive(long last, int count) {
        final CalorixWebApi server = ServiceLocator.getService();
        String sessionKey = CalorixApplication.getInstance().session.getKey();

        List<Message> items = new ArrayList<>();
        // Reset on every call, so getPage sees only the outcome of this request.
        onlineArchiveFailed = false;

        try {
            ChatStore messageStore = CalorixApplication.getInstance().getMessageStore();
            // The reply is a JSON array of objects, each holding time, dir and body.
            JSONArray itemsFromServer = server.getMessagesBefore(chat.getWith(), last, count, sessionKey);
            for (int i = 0; i < itemsFromServer.length(); ++i) {
                JSONObject jsonObject = (JSONObject) itemsFromServer.get(i);
                long timeLong = jsonObject.getLong("time");
                // dir equal to 1 marks a message from the peer; any other value is treated as the
                // user's own.
                boolean ingoing = (jsonObject.getInt("dir") == 1);

                // Message time is the key used to skip messages already stored.
                if (messageStore.findMessageByModified(chat, timeLong) != null) {
                    continue;
                }

                Message item = new Message();

                item.setChat(chat.getId());
                String body = jsonObject.getString("body");
                if (chat.getWith() == -2)
                    body = BodyTextUtils.processBody(body);
                item.setBody(body);
                item.setTime(timeLong);
                item.setIngoing(ingoing);
                item.setStatus(1);
                // The message is stored before it is returned, so the duplicate check also catches
                // it if the server sends it again.
                messageStore.createMessage(item);

                items.add(item);

                Log.e(TAG, "Add message from site archive: " + jsonObject.toString());
            }
        } catch (Throwable e) {
            Log.e("BACKGROUND_PROC", e.getMessage(), e);
            onlineArchiveFailed = true;
        }

        return items;
    }

    protected void getOnlineItems() {
        // Fetches server messages in pages of 10 from offset 0 and stores the unseen ones. The
        // scan stops at the first incoming message whose time is not later than the newest stored
        // message, or at a short page. It then refreshes the chat summary, marks the chat read,
        // tells the server the chat was shown and reconnects.
        final CalorixWebApi server = ServiceLocator.getService();
        // The session key is read on the calling thread, before the task starts.
        String sessionKey = CalorixApplication.getInstance().session.getKey();

        Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {
            List<ChatAdapter.ChatMessageContainer> items = new ArrayList<>();
            private boolean error;

            @Override
            protected Integer doWork() {
                ChatStore messageStore = CalorixApplication.getInstance().getMessageStore();

                // With an empty store last stays 0, so no incoming message stops the scan, and
                // pages are read until one comes back short.
                long last = 0;
                Message item = messageStore.getLastMessage(chat);
                if (item != null)
                    last = item.getTime();

                try {
                    int start = 0;
                    while (true) {
                        JSONArray itemsFromServer = server.getMessages(chat.getWith(), start, 10, sessionKey);
                        for (int i = 0; i < itemsFromServer.length(); ++i) {
                            JSONObject jsonObject = (JSONObject) itemsFromServer.get(i);
                            long timeLong = jsonObject.getLong("time");
                            boolean ingoing = (jsonObject.getInt("dir") == 1);

                            // Only an incoming message ends the scan. An outgoing message at or
                            // before last is caught by the time-based duplicate check below.
                            if (ingoing && timeLong <= last) {
                                // Swapping in an empty array also ends the outer loop, because its
                                // length 0 is below 10.
                                itemsFromServer = new JSONArray();
                                break;
                            }

                            if (messageStore.findMessageByModified(chat, timeLong) != null) {
                                continue;
                            }

                            Message item2 = new Message();

                            item2.setChat(chat.getId());
                            String body = jsonObject.getString("body");
                            if (chat.getWith() == -2)
                                body = BodyTextUtils.processBody(body);
                            item2.setBody(body);
                            item2.setTime(timeLong);
                            item2.setIngoing(ingoing);
                            item2.setStatus(1);
                            messageStore.createMessage(item2);

                            ChatAdapter.ChatMessageContainer newItem = new ChatAdapter.ChatMessageContainer();
                            newItem.setMessage(item2);
                            items.add(newItem);

                            Log.e(TAG, "Add online new message: " + jsonObject.toString());
                        }
                        // A page of fewer than 10 means the server has nothing more; a full page
                        // moves the offset on by 10.
                        if (itemsFromServer.length() < 10)
                            break;
                        start += itemsFromServer.length();
                    }

                    // The summary comes from the newest stored message. Text longer than 15
                    // characters is cut to its first 14 plus "..", so a 20-character phrase
                    // becomes 16 characters.
                    item = messageStore.getLastMessage(chat);
                    if (item != null) {
                        chat.setModified(item.getTime());
                        String phrase = Html.fromHtml(item.getBody()).toString();
                        if (phrase.length() > 15)
                            phrase = phrase.substring(0, 14) + "..";
                        chat.setPhrase(phrase);
                        messageStore.updateChat(chat);
                    }
                    // The unread count is reset and saved even when the chat has no messages.
                    chat.setUnread(0);
                    CalorixApplication.getInstance().getMessageStore().updateChat(chat);

                    server.showChat(chat.getWith(), sessionKey);
                    CalorixApplication.getInstance().connectToServer();
                } catch (Throwable e) {
                    error = true;
                    return -1;
                }

                return 0;
            }

            @Override
            protected void thenDoUiRelatedWork(Integer result) {

                // Removing and then adding the shared delimiter row moves it to the end instead of
                // duplicating it. New rows follow it in the reverse of the order in items.
                if (items.size() > 0) {
                    adapter.remove(ChatAdapter.newMessagesDelimeterRow);
                    adapter.add(ChatAdapter.newMessagesDelimeterRow);
                    for (int i = items.size() - 1; i >= 0; --i) {
                        adapter.add(items.get(i));
                    }
                    adapter.notifyDataSetChanged();
                    // Posted so the smooth scroll starts after the appended rows are laid out.
                    getListView().post(new Runnable() {
                        @Override
                        public void run() {
                            getListView().smoothScrollToPosition(getListAdapter().getCount() - 1);
                        }
                    });
                }

                if (error)
                    Toast.makeText(activity, R.string.sync_error_server_unavailable, Toast.LENGTH_LONG).show();

                updateUI();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 999 is the gallery pick started from the menu. Content URIs are kept as strings,
        // and other URIs are resolved to a file path through DisplayUtils.
        if (requestCode == 999
                && resultCode == Activity.RESULT_OK) {
            Uri selectedImage = data.getData();
            if (selectedImage.toString().startsWith("content://")) {
                currentPhotoPath = selectedImage.toString();
            } else {
                currentPhotoPath = DisplayUtils.getPathFromUri(data, activity);
            }
            // With currentPhotoPath set, send builds an image message.
            send();
        } else if (requestCode == 11111 && resultCode == Activity.RESULT_OK) {
            // Request 11111 is the camera capture, which writes to the file prepared by
            // createImageFile.
            if (currentPhotoPath != null) {
                // call scan to MediaStore is intent URI
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                File file = new File(currentPhotoPath);
                Uri contentUri = Uri.fromFile(file);
                mediaScanIntent.setData(contentUri);
                activity.sendBroadcast(mediaScanIntent);
                send();
            }
        } else if (requestCode == 11111) {
            // The camera was cancelled, so the prepared path is not sent.
            currentPhotoPath = null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The activity is kept in a field because the background task callbacks and the toasts use
        // it.
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int menuItemIndex = item.getItemId();
        Message itemMessage = adapter.getItem(info.position).getMessage();
        if (menuItemIndex == R.id.btn_delete) {
            ChatStore messageStore = CalorixApplication.getInstance().getMessageStore();
            try {
                messageStore.deleteMessage(itemMessage);
                adapter.remove(adapter.getItem(info.position));
                if (adapter.getCount() == 0) {
                    adapter.add(new ChatAdapter.NoItemsRow());
                }
                adapter.notifyDataSetChanged();
            } catch (SQLException e) {
                Log.e(TAG, "Couldn't remove message");
                Toast.makeText(activity, getString(R.string.сhat_dialog_remove_message_error), Toast.LENGTH_SHORT).show();
            }
        }
        return true;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Sets forceRefresh so the next onResume rebuilds the list from the first page.
        this.forceRefresh = true;

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == android.R.id.list) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            adapter.getItem(info.position).getMessage();
            menu.add(Menu.NONE, R.id.btn_delete, Menu.NONE, R.string.btn_delete);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chat_menu_items, menu);

        menuAttach = menu.findItem(R.id.menu_attach_picture);
        menuAttachPickPhoto = menu.findItem(R.id.menu_pick_photo);
        menuAttachTakePhoto = menu.findItem(R.id.menu_take_photo);
        menuViewProfile = menu.findItem(R.id.menu_profile);
        menuRemoveConversation = menu.findItem(R.id.menu_remove);
        menuBlock = menu.findItem(R.id.menu_block);
        menuUnblock = menu.findItem(R.id.menu_unblock);
        menuConnectionError = menu.findItem(R.id.menu_connection_error);

        super.onCreateOptionsMenu(menu, inflater);

        if (isReadonlyChat) {
            menuAttach.setVisible(false);
            menuBlock.setVisible(false);
            menuUnblock.setVisible(false);
            menuViewProfile.setVisible(false);
            menuRemoveConversation.setVisible(false);
            menu.findItem(R.id.menu_submenu).setVisible(false);
        } else {
            // Opens the gallery with request 999, which onActivityResult handles.
            menuAttachPickPhoto.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(photoPickerIntent, 999);
                    return true;
                }
            });

            menuAttachTakePhoto.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Devices without a camera get a toast, and no capture starts.
                    if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                        Toast.makeText(activity, getResources().getString(R.string.chat_device_does_not_have_a_camera), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
                        File photoFile = null;
                        try {
                            photoFile = createImageFile();
                        } catch (IOException ex) {
                            Toast.makeText(activity, getResources().getString(R.string.chat_there_was_a_problem_saving_the_photo), Toast.LENGTH_SHORT).show();
                        }
                        if (photoFile != null) {
                            Uri photoURI = Uri.fromFile(photoFile);
                            // Replaces the "file:"-prefixed path set by createImageFile with the
                            // plain path, so onActivityResult can build a File from it.
                            currentPhotoPath = photoURI.getPath();
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                            startActivityForResult(takePictureIntent, 11111);
                        }
                    }
                    return true;
                }
            });

            menuViewProfile.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Intent intent = new Intent(activity, UserActivity.class);
                    Bundle b = new Bundle();
                    b.putInt("userid", chat.getWith());
                    intent.putExtras(b);
                    startActivity(intent);
                    return true;
                }
            });

            menuRemoveConversation.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    new AlertDialog.Builder(activity)
                            .setTitle(getString(R.string.сhat_dialog_remove_conversation_title))
                            .setMessage(getString(R.string.сhat_dialog_remove_conversation_message))
                            .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    deleteConversation();
                                }
                            })
                            .setNegativeButton(getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .show();
                    return true;
                }
            });

            menuBlock.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // newChat is the same object as chat. The blocked flag is set only after
                    // blockUser returns, so a failed server call leaves it false and the UI half
                    // shows the error toast.
                    final Chat newChat = chat;

                    Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {
                        @Override
                        protected Integer doWork() {
                            try {
                                CalorixWebApi webApi = ServiceLocator.getService();
                                String key = CalorixApplication.getInstance().session.getKey();
                                webApi.blockUser(chat.getWith(), key);
                                chat.setBlocked(true);
                                CalorixApplication.getInstance().getMessageStore().updateChat(chat);
                            } catch (Throwable e) {
                                Log.e(TAG, "Couldn't block user", e);
                            }
                            return 0;
                        }

                        @Override
                        protected void thenDoUiRelatedWork(Integer result) {
                            if (!newChat.isBlocked())
                                Toast.makeText(activity, getString(R.string.сhat_dialog_user_blocked_error), Toast.LENGTH_SHORT).show();
                            else {
                                menuUnblock.setVisible(true);
                                menuBlock.setVisible(false);
                                Toast.makeText(activity, getString(R.string.сhat_dialog_user_blocked), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    return true;
                }
            });

            menuUnblock.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The flag is cleared only after unblockUser returns, so a failed call leaves
                    // the chat blocked and the UI half shows the error toast.
                    final Chat newChat = chat;

                    Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {
                        @Override
                        protected Integer doWork() {
                            try {
                                CalorixWebApi webApi = ServiceLocator.getService();
                                String key = CalorixApplication.getInstance().session.getKey();
                                webApi.unblockUser(chat.getWith(), key);
                                chat.setBlocked(false);
                                CalorixApplication.getInstance().getMessageStore().updateChat(chat);
                            } catch (Throwable e) {
                                Log.e(TAG, "Couldn't unblock user", e);
                            }
                            return 0;
                        }

                        @Override
                        protected void thenDoUiRelatedWork(Integer result) {
                            if (newChat.isBlocked())
                                Toast.makeText(activity, getString(R.string.сhat_dialog_user_unblocked_error), Toast.LENGTH_SHORT).show();
                            else {
                                menuUnblock.setVisible(false);
                                menuBlock.setVisible(true);
                                Toast.makeText(activity, getString(R.string.сhat_dialog_user_unblocked), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    return true;
                }
            });
        }

        // The item is shown once a send has failed; nothing here hides it again.
        if (connectionError) {
            menuConnectionError.setVisible(true);
        }

        // Exactly one of block and unblock stays visible, according to the stored flag.
        if (chat.isBlocked()) {
            menuBlock.setVisible(false);
        } else {
            menuUnblock.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        viewRoot = (ViewGroup) inflater.inflate(R.layout.fragment_chat_view, null);
        aq = new AQuery(viewRoot);

        viewRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Button sendButton = (Button) viewRoot.findViewById(R.id.btn_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        EditText editText = (EditText) viewRoot.findViewById(R.id.editText);
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
                beginMessageComposing();
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
        });

        return viewRoot;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Resources resources = activity.getResources();

        switch (item.getItemId()) {
            case R.id.menu_connection_error:
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(resources.getString(R.string.сhat_list_alert_menu));
                builder.setMessage(resources.getString(R.string.сhat_list_connection_error));
                builder.setIcon(android.R.drawable.ic_dialog_alert);

                builder.setPositiveButton(resources.getString(R.string.сhat_btn_try_again), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        reload();
                    }
                })
                        .setNegativeButton(resources.getString(android.R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                builder.show();

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is built on the first resume and rebuilt when forceRefresh was set by
        // onCreateAnimation or reload().
        // Paging restarts at index 0 with the local store read again.
        if (forceRefresh) {
            currentIndex = 0;
            nowLoading = false;
            internalStorageExhausted = false;
            onlineStorageExhausted = false;
            // A fresh adapter drops all previous rows. Its load listener calls getPage when the
            // first row is viewed, which pages in older messages.
            adapter = new ChatAdapter(activity, chat);
            adapter.setLoadListener(new LoadListener() {
                @Override
                public void viewFirstItem() {
                    getPage();
                }
            });
            setListAdapter(adapter);
            getPage();
            forceRefresh = false;
            registerForContextMenu(getListView());
            updateSubtitle(chat.getOnline());
        }

        // An existing composedMessage is kept across resumes.
        if (composedMessage == null)
            composedMessage = new ComposedMessage();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (isReadonlyChat) {
            viewRoot.findViewById(R.id.dialog_send).setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getListView().getLayoutParams();
            lp.setMargins(0, 0, 0, 0);
            getListView().setLayoutParams(lp);
        }
    }

    /**
     * Appends one message at the bottom: its container is loaded in the background, then added on
     * the main thread if it belongs to the chat on screen. While resumed, the list scrolls to the
     * bottom and the unread count drops by one. A "viewed" notification is then sent for the
     * message; send also routes its own outgoing messages through here.
     */
    public void processMsg(Chat chat, Message msg) {
        final ChatAdapter.ChatMessageContainer container = new ChatAdapter.ChatMessageContainer();
        container.setMessage(msg);

        Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {
            List<ChatAdapter.ChatMessageContainer> items = new ArrayList<>();
            private boolean error;

            @Override
            protected Integer doWork() {
                container.load(activity);
                return 0;
            }

            @Override
            protected void thenDoUiRelatedWork(Integer result) {
                // Chats are compared by id, and messages for another chat are dropped after
                // loading.
                if (chat.getId() != ChatFragment.this.chat.getId())
                    return;

                // The placeholder is removed only when it is the only row.
                if ((adapter.getCount() == 1) && (adapter.getItem(0) instanceof ChatAdapter.NoItemsRow)) {
                    adapter.remove(adapter.getItem(0));
                }

                adapter.add(container);
                adapter.notifyDataSetChanged();
                updateUI();
                if (isResumed) {
                    getListView().post(new Runnable() {
                        @Override
                        public void run() {
                            getListView().setSelection(getListView().getCount() - 1);
                        }
                    });

                    ChatStore chatStore = CalorixApplication.getInstance().getMessageStore();
                    // The count is floored at 0: 1 becomes 0 and 0 stays 0.
                    chat.setUnread(chat.getUnread() > 0 ? chat.getUnread()-1 : 0);
                    try {
                        chatStore.updateChat(chat);
                    } catch (SQLException e) {
                        Log.e(TAG, "Couldn't update chat", e);
                    }
                } else {
                    Log.d(TAG, "Fragment hidden");
                }

                Notification notification = new Notification();
                // The sender is the current user id parsed from the session, and uid is the
                // message time, the same key findMessageByModified uses.
                notification.setFrom(Integer.parseInt(CalorixApplication.getInstance().session.getUserId()));
                notification.setTo(ChatFragment.this.chat.getWith());
                notification.setUid(msg.getTime());
                notification.setNotify("viewed");
                try {
                    CalorixApplication.getInstance().sendNotification(notification);
                } catch (IOException e) {
                    Log.e(TAG, "Couldn't return notification", e);
                }
            }
        });
    }

    public void processPrecense(Chat chat, Presence presence) {
        // Presence for other peers is ignored. When the peer is available, -1 makes updateSubtitle
        // show "online"; otherwise the stored last-visit time is shown.
        if (chat.getWith() != this.chat.getWith())
            return;

        if (presence.isAvailable())
            updateSubtitle(-1);
        else
            updateSubtitle(chat.getOnline());
    }

    public void processReceipt(int from, int to, long msgid, int status) {
        // Looks up the message by its time msgid, then saves the new status in the store and in
        // the matching adapter row. The refresh is posted to the main thread, so this method can
        // be called from another thread.
        Log.e(TAG, "Process received from: " + from +", id="+msgid);

        if (chat.getWith() != from)
            return;

        ChatStore chatStore = CalorixApplication.getInstance().getMessageStore();
        try {
            // The chat is read again from the store by peer id; this local variable shadows the
            // field.
            Chat chat = chatStore.findChatWith(from);
            if (chat == null)
                return;

            Message message = chatStore.findMessageByModified(chat, msgid);
            if (message == null)
                return;

            message.setStatus(status);
            chatStore.updateMessage(message);

            // Scans from the bottom and stops at the first row whose message id matches.
            for (int j = adapter.getCount() - 1; j >=0; --j) {
                Message message2 = adapter.getItem(j).getMessage();
                    if (message2 != null && message2.getId() == message.getId()) {
                        message2.setStatus(status);
                        break;
                    }
            }

            Needle.onMainThread().execute(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        } catch (SQLException e) {
            Log.e(TAG, "Couldnt get message with xmpp_id=" + msgid, e);
        }
    }

    /**
     * Builds an outgoing message from the edit text or the pending photo, stores it with status 0,
     * updates the chat summary, clears the input and shows the message through processMsg. A
     * background task then uploads the image if there is one, sends the message, and saves status
     * 2 on success or -1 on failure. Finally the listener refreshes the adapter.
     */
    public void send() {
        EditText view = (EditText) viewRoot.findViewById(R.id.editText);
        final String text = Html.toHtml(view.getText());

        if (text.length() == 0 && currentPhotoPath == null) {
            Toast.makeText(activity, R.string.сhat_error_empty_body, Toast.LENGTH_SHORT).show();
        } else {
            try {
                final ChatStore chatDB = CalorixApplication.getInstance().getMessageStore();

                final Message message = new Message();
                message.setChat(chat.getId());
                message.setIngoing(false);
                if (currentPhotoPath != null) {
                    message.setBody(wrapImage(currentPhotoPath));
                    message.setImageURL(currentPhotoPath);
                    message.setType(1); // TODO: change hard code
                } else {
                    message.setBody(wrapText(text));
                }
                message.setTime(System.currentTimeMillis());
                message.setStatus(0);

                chatDB.createMessage(message);

                chat.setModified(System.currentTimeMillis());
                chat.setPhrase(Html.fromHtml(text).toString());

                chatDB.updateChat(chat);

                view.setText("");
                // The path is cleared before the background task starts; the message keeps its own
                // copy in its image URL.
                currentPhotoPath = null;

                processMsg(chat, message);

                // Refreshes the adapter on the main thread so the row shows the new status.
                final MessageSentListener messageSentListener = new MessageSentListener() {
                    @Override
                    public void messageSent(Message m) {
                        Needle.onMainThread().execute(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                };

                Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {
                    @Override
                    protected Integer doWork() {
                        try {
                            if (message.getType() == 1) {
                                CalorixWebApi webApi = ServiceLocator.getService();
                                String key = CalorixApplication.getInstance().session.getKey();
                                Bitmap bitmap = DisplayUtils.decodeSampledBitmap(activity, Uri.parse(message.getImageURL()), 1024.0F);
                                JSONObject srcObj = webApi.uploadAvatar(bitmap, false, key);
                                bitmap.recycle();
                                // The body becomes the uploaded src inside a body tag followed by
                                // an img wrapper, and it is saved before sending.
                                message.setBody("<body>" + srcObj.getString("src") + "</body>" + wrapImage(srcObj.getString("src")));
                                chatDB.updateMessage(message);
                            }
                            composedMessage.setBody(message.getBody());
                            CalorixApplication.getInstance().sendMessage(message);
                            Log.e(TAG, "Message sent=" + composedMessage.getTime());
                            // Status 2 marks a sent message and -1 a failed one; the finally block
                            // saves either value.
                            message.setStatus(2);
                            composedMessage = new ComposedMessage();
                            endMessageComposing();
                        } catch (Throwable e) {
                            Log.e(TAG, "Message NOT sent", e);
                            message.setStatus(-1);
                        } finally {
                            try {
                                chatDB.updateMessage(message);
                            } catch (SQLException e) {
                                Log.e(TAG, "Couldn't send message", e);
                            }
                        }
                        return 0;
                    }

                    @Override
                    protected void thenDoUiRelatedWork(Integer result) {
                        messageSentListener.messageSent(message);
                    }
                });
            } catch (Throwable e) {
                Log.e(TAG, "Couldn't send message", e);
                connectionError = true;
            }
        }
    }

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        int with = bundle.getInt("with");

        try {
            chat = CalorixApplication.getInstance().getMessageStore().findChatWith(with);
            if (chat == null)
                Log.e(TAG, "Chat is NULL");

            if (ChatStore.isNotPositive(chat.getWith())) {
                isReadonlyChat = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void setFragResumed(boolean state) {
        // Hiding the fragment ends composing; showing it only updates the flag.
        this.isResumed = state;
        if (!state)
            endMessageComposing();
    }

    void updateUI() {
        // All three views are hidden first, then exactly one is shown.
        aq.id(R.id.progress).gone();
        aq.id(R.id.norows_msg).gone();
        aq.id(android.R.id.list).gone();

        // The progress view is shown while loading with at most one row, the list when there are
        // any rows, and the empty message otherwise. For example, loading with one row shows
        // progress, and not loading with zero rows shows norows_msg.
        if (nowLoading && (adapter == null || adapter.getCount()<=1))
            aq.id(R.id.progress).visible();
        else if (adapter != null && adapter.getCount()>0)
            aq.id(android.R.id.list).visible();
        else
            aq.id(R.id.norows_msg).visible();
    }

    private void deleteConversation() {
        // The instance initializer shows the progress dialog when the task is constructed on the
        // main thread. doWork deletes the chat on the server and then clears it locally. On
        // success reload sets forceRefresh, so the list is rebuilt on the next onResume; on
        // failure a toast is shown.
        Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {
            ProgressDialog progress;

            {
                progress = ProgressDialog.show(activity, null,
                        getResources().getString(R.string.сhat_dialog_remove_conversation_progress_dialog), true);
            }

            @Override
            protected Integer doWork() {
                CalorixWebApi webService = ServiceLocator.getService();

                try {
                    webService.deleteChat(Integer.toString(chat.getWith()), CalorixApplication.getInstance().session);
                    CalorixApplication.getInstance().getMessageStore().clearChat(chat);
                } catch (Exception e) {
                    Log.e(TAG, "Couldn't delete chat", e);
                    return -1;
                }

                return 0;
            }

            @Override
            protected void thenDoUiRelatedWork(Integer result) {
                progress.dismiss();
                if (result == 0)
                    reload();
                else {
                    Toast.makeText(activity, R.string.sync_error_server_unavailable, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void updateSubtitle(final long lastEntered) {
        Needle.onMainThread().execute(new Runnable() {
            @Override
            public void run() {
                CalorixApplication.getInstance().getMessageStore();
                if (ChatStore.isNotPositive(chat.getWith()))
                    return;
                String subtitle = null;
                if (lastEntered < 0)
                    subtitle = activity.getResources().getString(R.string.сhat_subtitle_online);
                else
                    subtitle = activity.getResources().getString(R.string.сhat_subtitle_last_visit)
                            + " " + DisplayUtils.formatDateShort(new Date(lastEntered), activity)
                            + " " + DisplayUtils.formatTime(new Date(lastEntered), activity);

                if (ChatFragment.this.activity != null && ChatFragment.this.activity.getActionBar() != null&& subtitle != null) {
                    ChatFragment.this.activity.getActionBar().setSubtitle(subtitle);
                }
            }
        });
    }

    private String wrapImage(String src) {
        // Wraps the source in an html body holding a single img tag.
        return "<html><body><span>\n" +
            "    <img src='" + src +"'/>\n" +
            "    </span></body></html>";
    }

    private String wrapText(String src) {
        // Text bodies are passed through DisplayUtils.linkify.
        return DisplayUtils.linkify(src);
    }

    @Override
    public int getSelectedItemPosition() {
        return super.getSelectedItemPosition();
    }

    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
    }

    public void reload() {
        // Does not reload at once; it only sets forceRefresh, so onResume rebuilds the list.
        forceRefresh = true;
    }

    public void setActivity(Activity activity) {
        // Lets a caller supply the activity directly, for when onAttach has not set it.
        this.activity = activity;
    }

    /**
     * Used by send to refresh the adapter after the background send has finished.
     */
    public interface MessageSentListener {
        public void messageSent(Message msg);
    }

    /**
     * Set on the adapter in onResume; viewFirstItem triggers getPage for the next older page.
     */
    public interface LoadListener {
        public void viewFirstItem();
    }
}
