/*
 * Shows one blog post with its threaded comments in a list screen, and lets the user rate,
 * bookmark, comment on, reply to, share, edit or delete it. The host calls setActivity, which also
 * supplies the web API client, and setMessageId or setMessageGuid before the view is created.
 * onViewCreated then calls getPage, which fetches and parses the post on a background thread and,
 * back on the UI thread, runs initGUI and updateMenu. initGUI fills the list header, builds a
 * fresh comment adapter and, when the post has comments, starts getComments, which flattens the
 * nested comment tree into that adapter. Header views, menu items and click handlers all read the
 * shared message field, and setting it to null before getPage forces a full reload.
 */
package mobi.melvivex.calorix.ui.fragment.blog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;

import com.androidquery.callback.ImageOptions;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.Bookmark;
import mobi.melvivex.calorix.model.bo.Folder;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.bo.inmemory.Comment;
import mobi.melvivex.calorix.model.bo.inmemory.Medal;
import mobi.melvivex.calorix.model.bo.inmemory.Post;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.activity.blog.BlogMessageEditActivity;
import mobi.melvivex.calorix.ui.activity.blog.BlogMessageListActivity;
import mobi.melvivex.calorix.ui.activity.motivators.UserActivity;
import mobi.melvivex.calorix.ui.activity.search.BlogSearchActivity;
import mobi.melvivex.calorix.ui.adapters.CommentListAdapter;
import mobi.melvivex.calorix.ui.widget.FolderSelector;
import mobi.melvivex.calorix.util.AttachmentImageGetter;
import mobi.melvivex.calorix.util.CalorixWebApi;
import mobi.melvivex.calorix.util.DisplayUtils;
import mobi.melvivex.calorix.util.RemoteImageDrawable;
import mobi.melvivex.calorix.util.ServiceLocator;
import mobi.melvivex.calorix.util.WSError;

import needle.Needle;
import needle.UiRelatedTask;

import app.db.exercise.FoodRepository;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the adapter's reply callback, so a tapped comment becomes the target of the next
 * comment sent.
 */
public class BlogMessageFragment extends ListFragment implements CommentListAdapter.ReplyCommentListener {
    public interface LoadListener {
        void viewLastItem(int position);
    }

    protected static final String TAG = "BlogMessageFragment";

    /**
     * Assigned by both onAttach and setActivity. Used for resources, toasts, dialogs, the input
     * service and finishing the screen.
     */
    Activity activity;
    /**
     * Query helper over the fragment's root layout: the load progress, the message container and
     * the comment input panel. It is created in onCreateView.
     */
    AQuery aqRoot;
    /**
     * View holding the post itself. It is inflated in onCreateView and added to the list as a
     * header in initGUI, so the post scrolls above the comments.
     */
    View header;
    /**
     * Query helper over header. initGUI reads and writes all post fields through it.
     */
    AQuery aq;
    /**
     * Web API client. It is assigned only in setActivity, so that call must come before any fetch,
     * vote, comment or delete.
     */
    CalorixWebApi server;
    /**
     * Options for loading the author icon, set once in the constructor.
     */
    ImageOptions options;

    /**
     * The loaded post, or null until getPage parses it. It is written on the background thread in
     * getPage and read on the UI thread only after that work returns.
     */
    Post message;
    /**
     * Options menu kept by onCreateOptionsMenu. updateMenu does nothing until both this and
     * message exist, so it is called from both places and whichever runs last does the work.
     */
    Menu menu;
    MenuItem menuItemVote;
    MenuItem menuAddBookmark;
    MenuItem menuRemoveBookmark;
    MenuItem menuSubmenu;
    /**
     * Menu items are looked up by updateMenu. initGUI checks showBlogMenuItem for null because the
     * header can be built before the menu exists.
     */
    MenuItem showBlogMenuItem;

    /**
     * Progress view shown in place of the rating text while rate() waits for the server.
     */
    View rateProgressView;
    TextView ratingTextView;
    TextView bookmarksTextView;

    Spinner commentsSortSpinner;
    /**
     * Sort code sent to the server. It is 4 until initGUI replaces it with the code saved in the
     * user profile. Spinner position p maps to code p + 3, so the default 4 is position 1.
     */
    private int sortBy = 4;

    /**
     * Comment to which next comment is a reply to.
     * Set to null if we create new comment without reply.
     */
    Comment replyToComment;

    /**
     * Flat list of comments and replies. initGUI recreates it, so a reload discards all earlier
     * rows.
     */
    CommentListAdapter adapter;

    /**
     * Post id to load. A value above 0 takes precedence over messageGuid in getPage.
     */
    int messageId;
    String messageGuid;

    /**
     * Turns on the options menu and sets the icon image options: ratio 1.0, anchor at
     * Float.MAX_VALUE, and both file and memory caching.
     */
    public BlogMessageFragment() {
        super();
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment, and updateMenu never gets a menu.
        setHasOptionsMenu(true);

        options = new ImageOptions();
        options.ratio = 1.0f;
        options.anchor = Float.MAX_VALUE;
        options.fileCache = true;
        options.memCache = true;
    }

    /**
     * Walks the comment tree depth first. Each comment is added before its replies, and each reply
     * is one level deeper than its parent, so a whole subtree sits directly below its parent.
     * Example: A with replies B (which holds C) and D gives rows A(0), B(1), C(2), D(1).
     */
    private void addComment(JSONObject commentObject, int level) throws Exception {
        Comment comment = Comment.parse(commentObject);
        comment.setLevel(level);
        adapter.add(comment);
        // A comment without a "comments" key is a leaf and ends the recursion at that branch.
        if (commentObject.has("comments")) {
            JSONArray comments = commentObject.getJSONArray("comments");
            for (int j = 0; j < comments.length(); j++) {
                JSONObject originalComment = comments.getJSONObject(j);
                addComment(originalComment, level + 1);
            }
        }
    }

    /**
     * Colours the rating: positive style above 0, negative style below 0, and at 0 the current
     * appearance is kept. Only positive values get a plus sign, so 3 shows as "+3", -2 as "-2" and
     * 0 as "0". The left icon shows only while the post can still be rated.
     */
    private void drawRatingSection() {
        TextView ratingText = ratingTextView;
        if (message.getRating() > 0) {
            ratingText.setTextAppearance(activity, R.style.blog_message_posetiverating);
        }
        if (message.getRating() < 0) {
            ratingText.setTextAppearance(activity, R.style.blog_message_negativerating);
        }
        ratingText.setText(((message.getRating() > 0) ? "+" : "") + message.getRating());
        // A resource id of 0 means no drawable, so the icon disappears once the post is no longer
        // ratable.
        ratingText.setCompoundDrawablesWithIntrinsicBounds(message.isRatable() ? R.drawable.ic_action_rating_good : 0, 0, 0, 0);
    }

    /**
     * Clears the adapter and reloads every comment in the current sortBy order. The request runs
     * on a background thread, and rows are added only in the UI step. The error flag and the
     * comments field carry the outcome from one step to the other.
     */
    private void getComments() {
        adapter.clear();

        final View progress = aq.id(R.id.comments_progress).getView();
        progress.setVisibility(View.VISIBLE);

        Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {
            JSONArray comments = null;
            private boolean error;

            @Override
            protected Integer doWork() {
                try {
                    String sessionId = CalorixApplication.getInstance().session.getKey();
                    // sortBy goes out as its decimal string: code 4 is sent as "4".
                    comments = server.searchComments(Integer.toString(sortBy), message.getId(), sessionId);
                } catch (WSError e) {
                    error = true;
                    Log.e(TAG, "Unexpected exception", e);
                } catch (Exception e) {
                    error = true;
                    Log.e(TAG, "Unexpected exception", e);
                }
                // The return value is ignored. The fields comments and error carry the result to
                // the UI step.
                return 0;
            }

            @Override
            protected void thenDoUiRelatedWork(Integer res) {
                // On a failed request comments stays null, so only the toast shows. A single
                // comment that fails to parse is logged and skipped, and the rest of the list
                // still appears.
                if (comments != null) {
                    for (int i = 0; i < comments.length(); i++) {
                        try {
                            JSONObject commentObject = comments.getJSONObject(i);
                            addComment(commentObject, 0);
                        } catch (Exception e) {
                            Log.e(TAG, "Couldnt process comment(" + i + ")", e);
                        }
                    }
                }
                adapter.notifyDataSetChanged();

                // The progress view is hidden on success and on failure alike.
                progress.setVisibility(View.GONE);
                if (error) {
                    Toast.makeText(activity, R.string.sync_error_server_unavailable, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Loads the post by id or guid in the background and marks it bookmarked when the local
     * database holds a note targeting its guid. Result 0 means the post was parsed. Result -1
     * covers any network or parse failure; the UI step then shows a toast and closes the activity.
     */
    private void getPage() {
        ((AQuery) aqRoot.id(R.id.progress)).visible();
        Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {

            @Override
            protected Integer doWork() {
                try {
                    String sid = CalorixApplication.getInstance().session.getKey();
                    JSONObject jsonBlog = null;
                    // An id above 0 wins. The guid is used only when the id is 0 or below. With
                    // neither, jsonBlog stays null and is passed to Post.parse as is.
                    if (messageId > 0) {
                        jsonBlog = server.getMessage(messageId, sid);
                    } else if (messageGuid != null) {
                        jsonBlog = server.getPostByGuid(messageGuid, sid);
                    }
                    // message is assigned on the background thread. The UI step reads it only
                    // after doWork returns.
                    message = Post.parse(jsonBlog);
                    FoodRepository repo = CalorixApplication.getInstance().createMyDb();

                    // A database error here only leaves the bookmark flag unset; it does not fail
                    // the load.
                    try {
                        Bookmark bm = repo.findNoteByTarget(message.getGuid());
                        message.setBookmarked(bm != null);
                    } catch (SQLException e) {
                        Log.e(TAG, e.toString());
                    }
                } catch (WSError e) {
                    Log.e(TAG, "Unexpected exception", e);
                    return -1;
                } catch (IOException e) {
                    Log.e(TAG, "Unexpected exception", e);
                    return -1;
                } catch (Exception e) {
                    Log.e(TAG, "Unexpected exception", e);
                    return -1;
                }
                return 0;
            }

            @Override
            protected void thenDoUiRelatedWork(Integer res) {
                ((AQuery) aqRoot.id(R.id.progress)).gone();
                // A result of 0 with a null message skips the header and menu, and the message
                // container stays hidden.
                if (res == 0) {
                    if (message != null) {
                        initGUI();
                        updateMenu();
                        ((AQuery) aqRoot.id(R.id.message)).visible();
                    }
                } else {
                    Toast.makeText(activity, R.string.sync_error_server_unavailable, Toast.LENGTH_LONG).show();
                    // On any load failure the whole screen closes instead of showing an empty
                    // post.
                    activity.finish();
                }
            }
        });
    }

    private void initGUI() {
        if (message != null) {
            // The avatar URL is built from the service base URL and the author's id.
            String iconUrl = ServiceLocator.getServiceUrl() + "/a?t=p&e=" + message.getAuthor();
            ((AQuery) aq.id(R.id.icon).progress(R.id.progress)).image(iconUrl, options);
            ((AQuery) aq.id(R.id.time).visible()).text(DisplayUtils.formatTimeAgo(new Date(message.getDate()), activity));
            // Only posts with visibility 3 get a badge: status -2 a draft on background_3, any other
            // status private on background_5.
            if (message.getVisibility() == 3) {
                TextView badge = aq.id(R.id.badge).visible().getTextView();
                if (message.getStatus() == -2) {
                    badge.setText(activity.getResources().getString(R.string.blog_message_edit_subtitle_draft));
                    badge.setBackgroundColor(activity.getResources().getColor(R.color.background_3));
                } else {
                    badge.setText(activity.getResources().getString(R.string.blog_message_edit_subtitle_private));
                    badge.setBackgroundColor(activity.getResources().getColor(R.color.background_5));
                }
            }

            if (message.getSubject() != null && message.getSubject().length() > 0) {
                ((AQuery) aq.id(R.id.subject)).text(message.getSubject());
            } else {
                ((AQuery) aq.id(R.id.subject)).gone();
            }

            if (message.getBlogName() != null && message.getBlogName().length() > 0) {
                ((AQuery) aq.id(R.id.blog_section)).visible();
                ((AQuery) aq.id(R.id.blog)).text(message.getBlogName());
            } else {
                ((AQuery) aq.id(R.id.blog_section)).gone();
            }
            ((AQuery) aq.id(R.id.author)).text(message.getAuthorName());

            ((AQuery) aq.id(R.id.star1_empty)).gone();
            ((AQuery) aq.id(R.id.star1_half)).gone();
            ((AQuery) aq.id(R.id.star1_full)).gone();
            ((AQuery) aq.id(R.id.star2_empty)).gone();
            ((AQuery) aq.id(R.id.star2_half)).gone();
            ((AQuery) aq.id(R.id.star2_full)).gone();
            ((AQuery) aq.id(R.id.star3_empty)).gone();
            ((AQuery) aq.id(R.id.star3_half)).gone();
            ((AQuery) aq.id(R.id.star3_full)).gone();
            ((AQuery) aq.id(R.id.star4_empty)).gone();
            ((AQuery) aq.id(R.id.star4_half)).gone();
            ((AQuery) aq.id(R.id.star4_full)).gone();
            ((AQuery) aq.id(R.id.star5_empty)).gone();
            ((AQuery) aq.id(R.id.star5_half)).gone();
            ((AQuery) aq.id(R.id.star5_full)).gone();
            // each star covers two levels: half and full
            int level = message.getAuthorLevel();

            // All fifteen star views were hidden above, so exactly one variant per star shows,
            // even on a reload. Example: level 7 gives star1 full (5 left), star2 full (3 left),
            // star3 full (1 left), star4 half (0 left) and star5 empty. Levels of 10 and above
            // fill all five stars. Levels of 0 or below leave all five empty.
            if (level > 1) {
                ((AQuery) aq.id(R.id.star1_full)).visible();
                level -= 2;
            } else if (level > 0) {
                ((AQuery) aq.id(R.id.star1_half)).visible();
                level -= 1;
            } else {
                ((AQuery) aq.id(R.id.star1_empty)).visible();
            }

            if (level > 1) {
                ((AQuery) aq.id(R.id.star2_full)).visible();
                level -= 2;
            } else if (level > 0) {
                ((AQuery) aq.id(R.id.star2_half)).visible();
                level -= 1;
            } else {
                ((AQuery) aq.id(R.id.star2_empty)).visible();
            }

            if (level > 1) {
                ((AQuery) aq.id(R.id.star3_full)).visible();
                level -= 2;
            } else if (level > 0) {
                ((AQuery) aq.id(R.id.star3_half)).visible();
                level -= 1;
            } else {
                ((AQuery) aq.id(R.id.star3_empty)).visible();
            }

            if (level > 1) {
                ((AQuery) aq.id(R.id.star4_full)).visible();
                level -= 2;
            } else if (level > 0) {
                ((AQuery) aq.id(R.id.star4_half)).visible();
                level -= 1;
            } else {
                ((AQuery) aq.id(R.id.star4_empty)).visible();
            }

            // Nothing is subtracted here because no star follows the fifth.
            if (level > 1) {
                ((AQuery) aq.id(R.id.star5_full)).visible();
            } else if (level > 0) {
                ((AQuery) aq.id(R.id.star5_half)).visible();
            } else {
                ((AQuery) aq.id(R.id.star5_empty)).visible();
            }

            // Html.fromHtml passes each image source in the body to the AttachmentImageGetter
            // built for the body view. A null tag handler leaves unknown tags to the default
            // handling.
            String body = message.getBody();
            TextView bodyText = aq.id(R.id.body).getTextView();

            ((AQuery) aq.id(R.id.body)).text(Html.fromHtml(body, new AttachmentImageGetter(bodyText, activity), null));

            // The count section shows only when the post has at least one comment. Inside it, the
            // unread count is hidden when it is zero.
            if (message.getComments() > 0) {
                ((AQuery) aq.id(R.id.comments_section)).visible();
                ((AQuery) aq.id(R.id.comments)).text(Integer.toString(message.getComments()));
                if (message.getUnreadComments() > 0) {
                    ((AQuery) aq.id(R.id.unread_comments)).text(Integer.toString(message.getUnreadComments()));
                } else {
                    ((AQuery) aq.id(R.id.unread_comments)).gone();
                }
            } else {
                ((AQuery) aq.id(R.id.comments_section)).gone();
            }

            // The rating views are taken from the header here, after it exists, because rate() and
            // drawRatingSection use them directly.
            ratingTextView = aq.id(R.id.rating).getTextView();
            rateProgressView = aq.id(R.id.rate_progress).getView();
            drawRatingSection();
            // A tap votes only while the post is ratable. rate() clears that flag on success, so
            // later taps do nothing.
            ratingTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (message.isRatable()) {
                        rate();
                    }
                }
            });
            // Shows the bookmark count. The icon is filled when getPage found a local bookmark for
            // this post.
            bookmarksTextView = aq.id(R.id.bookmarks).text(Integer.toString(message.getBookmarks())).clickable(true).getTextView();
            bookmarksTextView.setCompoundDrawablesWithIntrinsicBounds(message.isBookmarked() ? R.drawable.ic_action_rating_important : R.drawable.ic_action_rating_not_important, 0, 0, 0);

            // Toggles the bookmark according to the in-memory flag, which getPage, addBookmark and
            // removeBookmark keep in step.
            bookmarksTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (message.isBookmarked()) {
                        removeBookmark();
                    } else {
                        addBookmark();
                    }
                }
            });

            drawRatingSection();

            // One listener opens the author's profile from both the author section and the avatar.
            // It passes the author id under the key "userid".
            View.OnClickListener authorViewOnClick = new View.OnClickListener() {
                public void onClick(View view) {
                    int authorId = message.getAuthor();
                    message.getAuthorName();
                    Intent intent = new Intent(activity, UserActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("userid", authorId);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            };
            aq.id(R.id.author_section).clickable(true).getView().setOnClickListener(authorViewOnClick);
            aq.id(R.id.icon).clickable(true).getView().setOnClickListener(authorViewOnClick);


            // Each medal gets a remote image whose URL is the medal base URL plus the medal type
            // and ".png". All images share the same size and padding resources.
            if (message.getAuthorMedals() != null) {
                LinearLayout medalsContainer = (LinearLayout) aq.id(R.id.medals).getView();
                List<Medal> medals = message.getAuthorMedals();
                int paddings = (int) activity.getResources().getDimension(R.dimen.user_medal_icon_padding);

                for (Medal medal : medals) {
                    RemoteImageDrawable remdraw = new RemoteImageDrawable();
                    remdraw.setUrl(server.getMedalUrl() + medal.getType() + ".png");
                    ImageView medalIcon = new ImageView(activity);
                    medalIcon.setImageDrawable(remdraw);
                    medalIcon.setMinimumWidth((int) activity.getResources().getDimension(R.dimen.user_medal_icon_size));
                    medalIcon.setMinimumHeight((int) activity.getResources().getDimension(R.dimen.user_medal_icon_size));
                    medalIcon.setPadding(paddings, paddings, paddings, paddings);
                    medalsContainer.addView(medalIcon);
                }
                medalsContainer.requestLayout();
                medalsContainer.invalidate();
            }

            // The menu may already exist when the header is built, so the blog item is shown here
            // as well. updateMenu does the same when the menu arrives later.
            if (message.getBlog() > 0 && showBlogMenuItem != null) {
                showBlogMenuItem.setVisible(true);
            }

            // The add-comment button toggles the input panel. The toggle clears replyToComment, so
            // a comment started this way is top-level.
            aq.id(R.id.add_comment).getButton().setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showHideAddMessageCommentDialog();
                }
            });

            // SPINNER: positions map to sort codes starting at 3
            commentsSortSpinner = ((AQuery) aq.id(R.id.comments_sort_by_spinner)).getSpinner();
            // The saved code replaces the default before the listener is set. When the spinner
            // later reports the matching position, the codes are equal and no second fetch starts.
            sortBy = UserProfile.getInstance().getCommentSortBy();
            commentsSortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Position 0 gives code 3, and position 2 gives code 5. A changed code is
                    // saved to the profile before the comments are reloaded.
                    int newSortBy = i + 3;
                    if (newSortBy != sortBy) {
                        sortBy = newSortBy;
                        UserProfile.getInstance().setCommentSortBy(sortBy);
                        getComments();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            // The header is added only once, so a reload through getPage reuses the same header
            // view instead of stacking copies.
            if (getListView().getHeaderViewsCount() == 0) {
                getListView().addHeaderView(header);
            }
            // Every initGUI builds a new adapter with the post id and this fragment as reply
            // listener, then installs it on the list.
            adapter = new CommentListAdapter(activity);
            adapter.setMessageId(message.getId());
            adapter.setReplyListener(this);
            setListAdapter(adapter);

            // The variable holds the sort section view. The section and the comment fetch appear
            // only when the post has comments; otherwise a single placeholder row fills the list.
            View progress = aq.id(R.id.comments_sort_section).getView();

            if (message.getComments() > 0) {
                progress.setVisibility(View.VISIBLE);
                // Selecting the stored code's position keeps the spinner in step with sortBy: code
                // 4 selects position 1.
                commentsSortSpinner.setSelection(sortBy - 3);
                getComments();
            } else {
                progress.setVisibility(View.GONE);
                adapter.add(new CommentListAdapter.NoCommentRow());
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Turns the input's styled text into HTML and posts it, either as a new top-level comment or
     * as a reply to replyToComment. The send button is swapped for a progress view while the
     * request runs and is restored whatever the outcome.
     */
    private void sendComment() {
        final EditText et = aqRoot.id(R.id.editText).getEditText();
        final String body = Html.toHtml(et.getText());
        if (body.length() == 0) {
            Toast.makeText(activity, R.string.сhat_error_empty_body, Toast.LENGTH_SHORT).show();
        } else {
            ((AQuery) aqRoot.id(R.id.send_progress)).visible();
            ((AQuery) aqRoot.id(R.id.btn_send)).gone();
            Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {
                Comment comment;
                private boolean error;

                @Override
                protected Integer doWork() {
                    try {
                        // replyToComment was set by replyTo before the user pressed send, and it
                        // is read here on the background thread.
                        if (replyToComment == null) {
                            comment = server.saveComment(message.getId(), body,
                                    CalorixApplication.getInstance().session);
                        } else {
                            comment = server.replyComment(replyToComment, body,
                                    CalorixApplication.getInstance().session);
                        }
                    } catch (WSError e) {
                        error = true;
                        Log.e(TAG, "Unexpected exception", e);
                    } catch (Exception e) {
                        error = true;
                        Log.e(TAG, "Unexpected exception", e);
                    }
                    return 0;
                }

                @Override
                protected void thenDoUiRelatedWork(Integer res) {
                    // A reply is inserted directly after its parent's row, so it keeps the
                    // position addComment would give it. A new top-level comment goes to the top
                    // of the list. Example: a parent at position 4 puts the reply at 5.
                    if (comment != null) {
                        if (replyToComment != null) {
                            int index = adapter.getPosition(replyToComment);
                            adapter.insert(comment, index + 1);
                            adapter.notifyDataSetInvalidated();
                        } else {
                            adapter.insert(comment, 0);
                            adapter.notifyDataSetInvalidated();
                        }
                    }
                    ((AQuery) aqRoot.id(R.id.send_progress)).gone();
                    ((AQuery) aqRoot.id(R.id.btn_send)).visible();
                    // On failure the text stays in the input for another try. On success the input
                    // is cleared and the panel is toggled, which closes it when it is showing and
                    // also resets replyToComment.
                    if (error) {
                        Toast.makeText(activity, R.string.sync_error_server_unavailable, Toast.LENGTH_LONG).show();
                    } else {
                        et.setText("");
                        showHideAddMessageCommentDialog();
                        Toast.makeText(activity, R.string.blog_message_comment_sent, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Toggles the comment input panel by its shown state. Both directions clear replyToComment, so
     * callers that want a reply target must set it after this call. Closing hides the keyboard
     * using the input's window token; opening focuses the input and asks for the keyboard.
     */
    private void showHideAddMessageCommentDialog() {
        replyToComment = null;

        View dialog = aqRoot.id(R.id.dialog_send).getView();
        // isShown is also false when an ancestor of the panel is hidden, and in that case this
        // call takes the opening branch.
        if (dialog.isShown()) {
            EditText et = aqRoot.id(R.id.editText).getEditText();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
            dialog.setVisibility(View.GONE);
        } else {
            dialog.setVisibility(View.VISIBLE);

            EditText et = aqRoot.id(R.id.editText).getEditText();
            et.requestFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Syncs the options menu with the post and the session. It returns early unless message, menu
     * and a valid session all exist. Each run looks up the items again, sets their visibility and
     * attaches fresh click listeners.
     */
    private void updateMenu() {
        if (message == null || menu == null) {
            return;
        }

        if (CalorixApplication.getInstance().session == null
                || !CalorixApplication.getInstance().session.isValid()) {
            return;
        }
        menuSubmenu = menu.findItem(R.id.menu_submenu);
        menuItemVote = menu.findItem(R.id.menu_like);
        showBlogMenuItem = menu.findItem(R.id.menu_show_blog);
        // The show-blog item appears only for posts that belong to a blog, that is, with a blog id
        // above 0.
        if (message != null && message.getBlog() > 0) {
            showBlogMenuItem.setVisible(true);
        } else {
            showBlogMenuItem.setVisible(false);
        }


        menuAddBookmark = menu.findItem(R.id.menu_add_bookmark);
        menuRemoveBookmark = menu.findItem(R.id.menu_remove_bookmark);
        // A vote from the menu starts rate() and refreshes the menu at once. rate() refreshes the
        // menu again after the server answers, and that second pass hides the vote item once the
        // post is no longer ratable.
        menuItemVote.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                rate();
                updateMenu();
                return true;
            }
        });
        MenuItem share = menu.findItem(R.id.menu_share);
        share.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The shared link is built from the site domain resource and the post guid. When
                // the subject is null, the no-subject string is used instead.
                String url = "https://" + getResources().getString(R.string.site_domain_name) + "/blog/message/" + message.getGuid();
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, message.getSubject() != null ? message.getSubject() : getResources().getString(R.string.blog_message_no_subject));
                sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.blog_message_share_via)));

                return true;
            }
        });

        final MenuItem menuEdit = menu.findItem(R.id.menu_edit);
        // Edit appears for admins and for the post's author. The author id is compared with the
        // session user id parsed as an int.
        if (CalorixApplication.getInstance().session != null && (CalorixApplication.getInstance().isAdminUser() || message.getAuthor() == Integer.parseInt(CalorixApplication.getInstance().session.getUserId()))) {
            menuEdit.setVisible(true);
            menuEdit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Intent intent = new Intent(activity, BlogMessageEditActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", message.getId());
                    intent.putExtras(bundle);
                    // Started for a result so that a 998 result can make onActivityResult reload
                    // the post.
                    BlogMessageFragment.this.startActivityForResult(intent, 997);
                    return true;
                }
            });
        } else {
            menuEdit.setVisible(false);
        }

        final MenuItem menuDelete = menu.findItem(R.id.menu_delete);
        // Delete uses the same author-or-admin rule as edit.
        if (CalorixApplication.getInstance().isAdminUser() || message.getAuthor() == Integer.parseInt(CalorixApplication.getInstance().session.getUserId())) {
            menuDelete.setVisible(true);
            menuDelete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Asks for confirmation first. On yes, a progress dialog shows while
                    // deletePost runs in the background.
                    new AlertDialog.Builder(activity)
                            .setTitle(getResources().getString(R.string.blog_message_edit__delete_this_post_title))
                            .setMessage(getResources().getString(R.string.blog_message_edit__delete_this_post))
                            .setPositiveButton(getResources().getString(R.string.btn_delete), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    final ProgressDialog mDialog = ProgressDialog.show(activity, "", getString(R.string.blog_message_edit_sending), true, false);
                                    // The progress dialog can be dismissed with back, but the
                                    // delete keeps running and its result is still handled.
                                    mDialog.setCancelable(true);

                                    Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {
                                        @Override
                                        protected Integer doWork() {
                                            try {
                                                server.deletePost(message, CalorixApplication.getInstance().session);
                                            } catch (Throwable e) {
                                                Log.e(TAG, "Couldn't delete post", e);
                                                return -1;
                                            }
                                            return 0;
                                        }

                                        @Override
                                        protected void thenDoUiRelatedWork(Integer res) {
                                            mDialog.dismiss();
                                            if (res == 0) {
                                                // After a successful delete the screen closes, since
                                                // the post it shows was deleted.
                                                activity.finish();
                                            } else {
                                                Toast.makeText(activity, R.string.blog_message_edit__delete_this_post_error, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            })
                            .show();

                    return true;
                }
            });
        } else {
            menuDelete.setVisible(false);
        }

        // The vote item shows only while the post is ratable. The bookmark items are set from a
        // fresh database lookup, not from message.isBookmarked, so exactly one of add and remove
        // is visible; after a database error the add item shows.
        if (menuItemVote != null) {
            menuItemVote.setVisible(message != null && menuItemVote != null && message.isRatable());
            if (message != null) {
                menuSubmenu.setVisible(true);
                FoodRepository repo = CalorixApplication.getInstance().createMyDb();
                Bookmark bm = null;
                try {
                    bm = repo.findNoteByTarget(message.getGuid());
                } catch (SQLException e) {
                    Log.e(TAG, e.toString());
                }
                if (bm != null) {
                    menuRemoveBookmark.setVisible(true);
                    menuAddBookmark.setVisible(false);
                } else {
                    menuRemoveBookmark.setVisible(false);
                    menuAddBookmark.setVisible(true);
                }
            } else {
                menuSubmenu.setVisible(false);
            }
        }
    }

    /**
     * Opens a folder picker. When a folder is chosen, it stores a type 1 bookmark targeting the
     * post guid, named by the subject or the no-subject string, with the current time as its
     * modified time. On success the count rises by one and the icon turns filled. On a database
     * error only a log line is written. The menu is refreshed in both cases.
     */
    protected void addBookmark() {
        // Captures the view in a local so the picker callback updates the view that existed when
        // the picker opened.
        final TextView bookmarksTextView = this.bookmarksTextView;

        new FolderSelector(activity, activity.getResources().getString(R.string.dialog_select_folder_for_bookmark),
                new FolderSelector.FolderSelectListener() {
                    @Override
                    public void folderSelected(Folder folder) {
                        FoodRepository repo = CalorixApplication.getInstance().createMyDb();
                        Bookmark bm = new Bookmark();
                        bm.setType(1);
                        bm.setFolder(folder.getId());
                        bm.setTarget(message.getGuid());
                        Date now = new Date();
                        bm.setModified(now.getTime());
                        bm.setName(message.getSubject() != null ? message.getSubject() : activity.getResources().getString(R.string.blog_message_no_subject));
                        try {
                            repo.createNote(bm, folder);
                            message.setBookmarked(true);
                            message.setBookmarks(message.getBookmarks() + 1);
                            bookmarksTextView.setText(Integer.toString(message
                                    .getBookmarks()));
                            bookmarksTextView.setCompoundDrawablesWithIntrinsicBounds(message.isBookmarked() ? R.drawable.ic_action_rating_important : R.drawable.ic_action_rating_not_important, 0, 0, 0);
                            bookmarksTextView.requestLayout();
                            Toast.makeText(activity, R.string.dialog_bookmark_saved, Toast.LENGTH_SHORT).show();
                        } catch (SQLException e) {
                            Log.e(TAG, e.toString());
                        }
                        updateMenu();
                    }

                    @Override
                    public byte getFolderType() {
                        // The picker is asked for folders of type 1.
                        return 1;
                    }
                }
        ).makeAndShow();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code, not the request code, is checked. A result of 998 from any started
        // activity discards the loaded post and loads it again.
        if (resultCode == 998) {
            message = null;
            getPage();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.blog_message_menu_items, menu);
        super.onCreateOptionsMenu(menu, inflater);
        this.menu = menu;
        updateMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_blog_message_view, container, false);
        aqRoot = new AQuery(activity, root);

        ((AQuery) aqRoot.id(R.id.btn_send)).getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendComment();
            }
        });

        // The header is inflated without a parent because the ListView takes it as a header view
        // later.
        header = activity.getLayoutInflater().inflate(R.layout.fragment_blog_message_header, null);
        aq = new AQuery(activity, header);

        return root;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Resources res = activity.getResources();
        switch (item.getItemId()) {
            case R.id.menu_profile:
                Intent intent = new Intent(activity, UserActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("userid", message.getAuthor());
                intent.putExtras(bundle);
                startActivity(intent);
                return true;
            case R.id.menu_add_bookmark:
                addBookmark();
                return true;
            case R.id.menu_remove_bookmark:
                removeBookmark();
                return true;
            case R.id.menu_connection_error:
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(res.getString(R.string.сhat_list_alert_menu));
                builder.setMessage(res.getString(R.string.сhat_list_connection_error));
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                // Try again reloads the post.
                builder.setPositiveButton(res.getString(R.string.сhat_btn_try_again), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Try again drops the loaded post and loads it again.
                        message = null;
                        getPage();
                    }
                })
                        .setNegativeButton(res.getString(android.R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        });
                builder.show();
                return true;

            case R.id.menu_search:
                Intent searchIntent = new Intent(activity, BlogSearchActivity.class);
                Bundle bun = new Bundle();
                // The search screen is started with an empty bundle of extras.
                searchIntent.putExtras(bun);
                startActivity(searchIntent);
                return true;
            case R.id.menu_show_blog:
                Intent blogIntent = new Intent(activity, BlogMessageListActivity.class);
                Bundle blogBundle = new Bundle();
                // The blog list receives the post's blog id under the key "blog".
                blogBundle.putInt("blog", message.getBlog());
                blogIntent.putExtras(blogBundle);
                startActivity(blogIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Starts a load only while no post is held. onActivityResult and the retry dialog set
        // message to null first, to force a fresh load.
        super.onViewCreated(view, savedInstanceState);
        if (message == null) {
            getPage();
        }
    }

    /**
     * Hides the rating, shows progress and sends one vote in the background. On success the post
     * becomes unratable and the local rating rises by exactly 1, so "+3" becomes "+4", without
     * reading the count back from the server. The UI step restores both views in every case.
     */
    protected void rate() {
        ratingTextView.setVisibility(View.GONE);
        rateProgressView.setVisibility(View.VISIBLE);
        Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {
            String error = null;

            @Override
            protected Integer doWork() {
                try {
                    String sid = CalorixApplication.getInstance().session.getKey();
                    server.voteMessage(message.getId(), sid);
                    message.setRatable(false);
                    message.setRating(message.getRating() + 1);
                } catch (Exception e) {
                    Log.e(TAG, "Couldn't send vote", e);
                    // A general exception leaves an empty reason, so the toast ends in a single
                    // space. A WSError appends its message after the failure text.
                    error = "";
                } catch (WSError e) {
                    Log.e(TAG, "Couldn't send vote", e);
                    error = e.getMessage();
                }
                return 0;
            }

            @Override
            protected void thenDoUiRelatedWork(Integer res) {
                ratingTextView.setVisibility(View.VISIBLE);
                rateProgressView.setVisibility(View.GONE);
                if (error == null) {
                    drawRatingSection();
                    updateMenu();
                    Toast.makeText(activity, activity.getResources().getString(R.string.blog_message_vote_counted), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, activity.getResources().getString(R.string.blog_message_vote_not_counted) + " " + error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Deletes the local bookmark for the post guid if one exists, then lowers the count by one and
     * clears the filled icon. The removed toast and the menu refresh follow even when no bookmark
     * was found. A database error skips both and is only logged.
     */
    protected void removeBookmark() {
        final TextView bookmarksTextView = this.bookmarksTextView;
        FoodRepository repo = CalorixApplication.getInstance().createMyDb();
        try {
            Bookmark bm = repo.findNoteByTarget(message.getGuid());
            if (bm != null) {
                repo.deleteNote(bm);
                message.setBookmarked(false);
                message.setBookmarks(message.getBookmarks() - 1);
                bookmarksTextView.setText(Integer.toString(message.getBookmarks()));
                bookmarksTextView.setCompoundDrawablesWithIntrinsicBounds(message.isBookmarked() ? R.drawable.ic_action_rating_important : R.drawable.ic_action_rating_not_important, 0, 0, 0);
                bookmarksTextView.requestLayout();
            }
            Toast.makeText(activity, R.string.dialog_bookmark_removed, Toast.LENGTH_SHORT).show();
            updateMenu();
        } catch (SQLException e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void replyTo(int position) {
        showHideAddMessageCommentDialog();
        replyToComment = adapter.getItem(position);
    }

    /**
     * The only place the API client is assigned. It must run before the view is created, because
     * getPage needs server.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
        this.server = ServiceLocator.getService();
    }

    /**
     * Used by getPage only when messageId is not above 0.
     */
    public void setMessageGuid(String messageGuid) {
        this.messageGuid = messageGuid;
    }

    /**
     * Any value above 0 makes getPage load by id and ignore the guid.
     */
    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }
}
