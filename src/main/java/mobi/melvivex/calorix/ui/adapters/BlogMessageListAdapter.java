/*
 * Binds blog posts into list rows for an ArrayAdapter, with marker subclasses standing in for an
 * empty-list row and a loading row. Each post is wrapped in a BlogMessageContainer whose load
 * method turns the HTML body into styled text ahead of time. getView then fills a recycled row
 * from the container's Post and wires click handlers for the rating, bookmark, author and cut
 * link. Rating sends a vote on a background thread and redraws on the UI thread, while bookmarks
 * are written to or removed from the local database at once. Every getView call ends by telling
 * the load listener when the last position was drawn.
 */
package mobi.melvivex.calorix.ui.adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;

import com.androidquery.callback.ImageOptions;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.Bookmark;
import mobi.melvivex.calorix.model.bo.Folder;
import mobi.melvivex.calorix.model.bo.inmemory.Medal;
import mobi.melvivex.calorix.model.bo.inmemory.Post;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.activity.blog.BlogMessageActivity;
import mobi.melvivex.calorix.ui.activity.motivators.UserActivity;
import mobi.melvivex.calorix.ui.fragment.blog.BlogMessageListFragment;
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

/**
 * Items are containers rather than raw posts, so the parsed body and its bound TextView stay with
 * a position across getView calls.
 */
public class BlogMessageListAdapter extends ArrayAdapter<BlogMessageListAdapter.BlogMessageContainer> {
	
	/**
	 * Marker type that carries no post; getView inflates list_item_not_found for it.
	 */
	public static class NoItemsRow extends BlogMessageContainer {
		
	}
	/**
	 * Marker type drawn with list_item_progress and no other binding; the finally block in getView
	 * still reports it if it sits at the last position.
	 */
	public static class ProgressRow extends BlogMessageContainer {
		
	}
    /**
     * Holds one Post together with its pre-parsed body; load must run before the row is drawn,
     * since getBody is null until then.
     */
    public static class BlogMessageContainer {
        Post message;
        TextView bodyView;
        Spanned body;
        AttachmentImageGetter parser;

        /**
         * Creates a fresh image getter and parses the post's HTML with it and no tag handler; a
         * null post or null body yields empty text rather than an exception.
         */
        public void load(Activity activity) {
            parser = new AttachmentImageGetter(activity);
            body = Html.fromHtml(message != null && message.getBody() != null ? message.getBody() : "",
                    parser, null);
        }

        public Spanned getBody() {
            return body;
        }

        public TextView getBodyView() {
            return bodyView;
        }

        public Post getMessage() {
            return message;
        }

        public AttachmentImageGetter getParser() {
            return parser;
        }

        /**
         * getView sets this only while it is null, so the container keeps the first TextView it
         * was shown in.
         */
        public void setBodyView(TextView bodyView) {
            this.bodyView = bodyView;
        }

        public void setMessage(Post message) {
            this.message = message;
        }

    }

    /**
     * Log tag for database and vote failures.
     */
    protected static final String TAG = "BlogMessageListAdapter";
    /**
     * Used only to inflate or reuse row layouts.
     */
    AQuery itemQuery;
    /**
     * Re-pointed at each row's view through recycle, so its id and text calls act on that row
     * only.
     */
    AQuery rowQuery;
    Activity activity;
    /**
     * Avatar options: ratio 1 requests square images, and both caches keep downloaded avatars in
     * memory and on file.
     */
    ImageOptions options;
    BlogMessageListFragment.LoadListener loadListener;
    /**
     * Service used for votes and for the medal image base URL.
     */
    CalorixWebApi server;

    public BlogMessageListAdapter(Activity activity) {
        super(activity, R.layout.list_item_blog_message);
        this.activity = activity;
        itemQuery = new AQuery(activity);
        rowQuery = new AQuery(activity);
        options = new ImageOptions();
        options.ratio = 1f;
        options.anchor = Float.MAX_VALUE;
        options.fileCache = true;
        options.memCache = true;
        server = ServiceLocator.getService();
    }

    /**
     * Styles the rating text by sign and prefixes positives with a plus: 3 shows "+3", -2 shows
     * "-2", 0 shows "0" with no style call. The thumbs icon appears only while the post is
     * ratable, so a redraw after a successful vote drops it.
     */
    private void drawRatingSection(Post message, TextView rating) {
        if (message.getRating() > 0) {
            rating.setTextAppearance(activity, R.style.blog_message_posetiverating);
        }
        if (message.getRating() < 0) {
            rating.setTextAppearance(activity, R.style.blog_message_negativerating);
        }
        rating.setText((message.getRating() > 0 ? "+": "")+ message.getRating());
        rating.setCompoundDrawablesWithIntrinsicBounds(
                message.isRatable() ? R.drawable.ic_action_rating_good : 0, 0, 0, 0);
    }

    /**
     * Returns a bare View built with the given view's context, used where a row should show
     * nothing.
     */
    public static View getEmptyView(View inflatedView) {
		return new View(inflatedView.getContext());
	}

	/**
	 * Opens a folder picker limited to folder type 1; the bookmark is written only once a folder
	 * is chosen, so dismissing the dialog changes nothing.
	 */
	protected void addBookmark(Post message, TextView bookmarksCounter) {
    	Resources res = activity.getResources();
        new FolderSelector(activity, activity.getResources().getString(
                R.string.dialog_select_folder_for_bookmark), new FolderSelector.FolderSelectListener() {

            @Override
            public void folderSelected(Folder selectedFolder) {
                // A new repository handle per selection; the bookmark stores the post guid as its
                // target, which removeBookmark later searches by.
                FoodRepository helper = CalorixApplication.getInstance().createMyDb();
                Bookmark b = new Bookmark();
                b.setType(1);
                b.setFolder(selectedFolder.getId());
                b.setTarget(message.getGuid());
                b.setModified(new Date().getTime());
                // Posts without a subject get the localized no-subject string as the bookmark
                // name.
                b.setName(message.getSubject() != null ? message.getSubject() : 
                	activity.getResources().getString(R.string.blog_message_no_subject));
                try {
					helper.createNote(b, selectedFolder);
					// Post state and the counter change only after createNote succeeds; on
					// SQLException both stay as they were and only a log line is written.
					message.setBookmarked(true);
					message.setBookmarks(message.getBookmarks() + 1);
					bookmarksCounter.setCompoundDrawablesWithIntrinsicBounds(
			                message.isBookmarked() ? R.drawable.ic_action_rating_important
			                        : R.drawable.ic_action_rating_not_important, 0, 0, 0);
					// The counter's own text is parsed and incremented, so it must still hold the
					// plain integer getView put there; for example "4" becomes "5".
					bookmarksCounter.setText(Integer.toString(Integer.parseInt(bookmarksCounter.getText()
			                .toString()) + 1));
					bookmarksCounter.requestLayout();
					 Toast.makeText(activity,
					 	R.string.dialog_bookmark_saved,
					 	Toast.LENGTH_SHORT).show();
				} catch (SQLException e) {
					Log.e(TAG, e.toString());
				}
            }

            @Override
            public byte getFolderType() {
                return 1;
            }
        }).makeAndShow();
    }

    /**
     * Builds a row per item type: progress and empty-list rows get their own layouts, and a post
     * row is filled field by field because a recycled view may still show another post. A null
     * item returns convertView unchanged.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            View view = convertView;
            final BlogMessageContainer container = getItem(position);
            if (container != null && !(container instanceof NoItemsRow)) {
                if (container instanceof ProgressRow) {
                    return itemQuery.inflate(convertView, R.layout.list_item_progress, parent);
                }
                view = itemQuery.inflate(convertView, R.layout.list_item_blog_message, parent);
                // One AQuery serves every row; recycle points it at this view before the calls
                // below.
                AQuery vf = (AQuery) rowQuery.recycle(view);
                vf.tag(container);
                // The avatar URL is keyed on the author's numeric id, so author 42 gives the
                // service URL followed by "/a?t=p&e=42".
                String url = ServiceLocator.getServiceUrl() + "/a?t=p&e=" + container.getMessage().getAuthor();
                // When AQuery asks to delay (fast scrolling with an uncached image) the icon is
                // cleared so the recycled view does not keep another author's avatar; otherwise it
                // loads with the progress view shown.
                if (vf.shouldDelay(view, parent, url, 0, false)) {
                    vf.id(R.id.icon).clear();
                } else {
                    vf.id(R.id.icon).progress(R.id.progress).image(url, options);
                }
                // Time is shown relative to now, built from the post date in milliseconds.
                vf.id(R.id.time).visible().text(
                        DisplayUtils.formatTimeAgo(new Date(container.getMessage().getDate()), activity));
                // Visibility 3 shows the badge: status -2 picks the draft text on background_3,
                // any other status the private text on background_5; all other visibilities hide
                // the badge.
                if (container.getMessage().getVisibility() == 3) {
                	TextView privateMessageStatus = vf.id(R.id.badge).visible().getTextView();
                	if (container.getMessage().getStatus() == -2) {
                		privateMessageStatus.setText(activity.getResources().getString(R.string.blog_message_edit_subtitle_draft));
                		privateMessageStatus.setBackgroundColor(activity.getResources().getColor(R.color.background_3));
                	} else {
	                	privateMessageStatus.setText(activity.getResources().getString(R.string.blog_message_edit_subtitle_private));
	                	privateMessageStatus.setBackgroundColor(activity.getResources().getColor(R.color.background_5));
                	}
                } else {
                	vf.id(R.id.badge).gone();
                }
                vf.id(R.id.author).text(container.getMessage().getAuthorName());
                // Null and empty subjects both hide the subject line, so a recycled row never
                // keeps a stale one; the blog name below follows the same rule.
                if (container.getMessage().getSubject() != null
                        && container.getMessage().getSubject().length() > 0) {
                    vf.id(R.id.subject).visible().text(container.getMessage().getSubject());
                } else {
                    vf.id(R.id.subject).gone();
                }
                if (container.getMessage().getBlogName() != null
                        && container.getMessage().getBlogName().length() > 0) {
                    vf.id(R.id.blog_section).visible();
                    vf.id(R.id.blog).text(container.getMessage().getBlogName());
                } else {
                    vf.id(R.id.blog_section).gone();
                }
                // All ten star views are hidden first because the recycled row may still show the
                // previous author's stars.
                vf.id(R.id.star1_half).gone();
                vf.id(R.id.star1_full).gone();
                vf.id(R.id.star2_half).gone();
                vf.id(R.id.star2_full).gone();
                vf.id(R.id.star3_half).gone();
                vf.id(R.id.star3_full).gone();
                vf.id(R.id.star4_half).gone();
                vf.id(R.id.star4_full).gone();
                vf.id(R.id.star5_half).gone();
                vf.id(R.id.star5_full).gone();
                // the author level is drawn as five stars, each level point filling half a star
                int level = container.getMessage().getAuthorLevel();
                if (level > 1) {
                	vf.id(R.id.star1_full).visible();
                	level-=2;
                } else if (level > 0) {
                	vf.id(R.id.star1_half).visible();
                	level-=1;
                }
                if (level > 1) {
                	vf.id(R.id.star2_full).visible();
                	level-=2;
                } else if (level > 0) {
                	vf.id(R.id.star2_half).visible();
                	level-=1;
                }
                if (level > 1) {
                	vf.id(R.id.star3_full).visible();
                	level-=2;
                } else if (level > 0) {
                	vf.id(R.id.star3_half).visible();
                	level-=1;
                }
                if (level > 1) {
                	vf.id(R.id.star4_full).visible();
                	level-=2;
                } else if (level > 0) {
                	vf.id(R.id.star4_half).visible();
                	level-=1;
                }
                // No subtraction after the fifth star because level is not read again.
                if (level > 1) {
                	vf.id(R.id.star5_full).visible();
                } else if (level > 0) {
                	vf.id(R.id.star5_half).visible();
                }
                ((LinearLayout) vf.id(R.id.medals).getView()).removeAllViews();
                // Medal icons from a previous binding were just removed; each medal now adds one
                // ImageView whose drawable loads from the medal base URL plus the medal type and
                // ".png".
                if (container.getMessage().getAuthorMedals() != null) {
                	LinearLayout medals = (LinearLayout) vf.id(R.id.medals).getView();
                	List<Medal> medalList = container.getMessage().getAuthorMedals();
                	// Padding and icon size come from dimension resources, cast down to whole
                	// pixels.
                	int padding = (int) getContext().getResources().getDimension(R.dimen.user_medal_icon_padding);
                	for (Medal medal : medalList) {
                		RemoteImageDrawable ri = new RemoteImageDrawable();
                		ri.setUrl(server.getMedalUrl() + medal.getType() + ".png");
                		ImageView iv = new ImageView(getContext());
                		iv.setImageDrawable(ri);
                		iv.setMinimumWidth((int)getContext().getResources().getDimension(R.dimen.user_medal_icon_size));
                		iv.setMinimumHeight((int)getContext().getResources().getDimension(R.dimen.user_medal_icon_size));
                		iv.setPadding(padding, padding, padding, padding);
                		medals.addView(iv);
                	}
                	medals.requestLayout();
                	medals.invalidate();
                }
                String preview;
                if (container.getMessage().getCutBody() != null) {
                    preview = container.getMessage().getCutBody();
                } else if (container.getMessage().getBody() != null) {
                	preview = container.getMessage().getBody();
                } else {
                	preview = null;
                }
                TextView body = vf.id(R.id.body).getTextView();
                // A non-null cut body makes the cut link visible and clickable; it opens
                // BlogMessageActivity for this post id with request code 997, so the result
                // returns to the hosting activity's onActivityResult.
                if (container.getMessage().getCutBody() != null) {
                    vf.id(R.id.cut_name).visible().clickable(true).getView()
                            .setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Bundle bundle;
                                    Intent intent;
                                    bundle = new Bundle();
                                    intent = new Intent(activity, BlogMessageActivity.class);
                                    bundle.putInt("id", container.getMessage().getId());
                                    intent.putExtras(bundle);
                                    activity.startActivityForResult(intent, 997);
                                }
                            });
                    if (container.getMessage().getCutName() != null) {
                        vf.id(R.id.cut_name).text(container.getMessage().getCutName());
                    }
                } else {
                    vf.id(R.id.cut_name).gone();
                }
                if (container.getBodyView() == null) {
                    container.setBodyView(vf.id(R.id.body).getTextView());
                }
                // Body text comes from the container's pre-parsed Spanned, so the HTML is parsed
                // in load and not on every bind.
                vf.id(R.id.body).text(container.getBody());
                // The unread count appears only inside a visible comments section; with zero
                // comments both are hidden.
                if (container.getMessage().getComments() > 0) {
                    vf.id(R.id.comments_section).visible();
                    vf.id(R.id.comments).text(Integer.toString(container.getMessage().getComments()));
                    if (container.getMessage().getUnreadComments() > 0) {
                        vf.id(R.id.unread_comments).visible().text(
                                Integer.toString(container.getMessage().getUnreadComments()));
                    } else {
                        vf.id(R.id.unread_comments).gone();
                    }
                } else {
                    vf.id(R.id.comments_section).gone();
                }
                // Captured as finals so the click handler and rate can swap the rating for its
                // progress view on this exact row.
                final TextView rating = vf.id(R.id.rating).getTextView();
                final View ratingProgress = vf.id(R.id.rate_progress).getView();
                drawRatingSection(container.getMessage(), rating);
                rating.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View paramView) {
                        // Taps on a post that can no longer be rated do nothing.
                        if (container.getMessage().isRatable()) {
                            rate(container.getMessage(), rating, ratingProgress);
                        }
                    }
                });
                // The counter starts as the post's bookmark count, which addBookmark and
                // removeBookmark later parse and adjust.
                final TextView bookmarksCounter = vf.id(R.id.bookmarks)
                        .text(Integer.toString(container.getMessage().getBookmarks())).clickable(true).getTextView();
                bookmarksCounter.setCompoundDrawablesWithIntrinsicBounds(
                        container.getMessage().isBookmarked() ? R.drawable.ic_action_rating_important
                                : R.drawable.ic_action_rating_not_important, 0, 0, 0);
                bookmarksCounter.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Toggles by the post's own bookmarked flag, not by the icon shown.
                        if (container.getMessage().isBookmarked()) {
                            removeBookmark(container.getMessage(), bookmarksCounter);
                        } else {
                            addBookmark(container.getMessage(), bookmarksCounter);
                        }
                    }
                });
                // One listener shared by the author section and the avatar; it opens UserActivity
                // with the author's id under "userid".
                View.OnClickListener authorClickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int id = container.getMessage().getAuthor();
                        String authorName = container.getMessage().getAuthorName();
                        Intent intent = new Intent(activity, UserActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("userid", id);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    }
                };
                vf.id(R.id.author_section).clickable(true).getView().setOnClickListener(authorClickListener);
                vf.id(R.id.icon).clickable(true).getView().setOnClickListener(authorClickListener);
            }
			// Reached only for empty-list rows; view still equals convertView here, which inflate
			// may reuse.
			if (container instanceof NoItemsRow) {
				return itemQuery.inflate(view, R.layout.list_item_not_found, parent);
			}
            return view;
        } finally {
            // Runs on every return path, including progress and empty rows, so drawing the last
            // position always notifies the listener.
            if (position == getCount() - 1) {
                if (loadListener != null) {
                    loadListener.viewLastItem(position);
                }
            }
        }
    }

    /**
     * Hides the rating behind its progress view, sends the vote off the UI thread, and restores
     * both views on the UI thread afterwards.
     */
    protected void rate(final Post message, final TextView rating, final View ratingProgress) {
        rating.setVisibility(View.GONE);
        ratingProgress.setVisibility(View.VISIBLE);
        Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {
            String error = null;
            @Override
            protected Integer doWork() {
                try {
                    // On success the shared Post is marked unratable and its rating raised by one
                    // before the UI step redraws it; a failed call leaves the Post untouched.
                    String key = CalorixApplication.getInstance().session.getKey();
                    server.voteMessage(message.getId(), key);
                    message.setRatable(false);
                    message.setRating(message.getRating() + 1);
                } catch (Exception e) {
                    Log.e(TAG, "Couldn't send vote", e);
                } catch (WSError e) {
                    Log.e(TAG, "Couldn't send vote", e);
                    // Only a WSError fills error, whose message is appended to the not-counted
                    // toast.
                    error = e.getMessage();
                }
                // The result value is unused; the UI step reads the error field instead.
                return 0;
            }

            @Override
            protected void thenDoUiRelatedWork(Integer result) {
                rating.setVisibility(View.VISIBLE);
                ratingProgress.setVisibility(View.GONE);
                if (error == null) {
                    drawRatingSection(message, rating);
                    Toast.makeText(
                            activity,
                            activity.getResources().getString(R.string.blog_message_vote_counted),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(
                            activity,
                            activity.getResources().getString(R.string.blog_message_vote_not_counted)
                                    + " " + error,
                            Toast.LENGTH_LONG).show();
                }
            }

        });

    }

    /**
     * Runs synchronously on the caller's thread; if no bookmark with this post's guid exists,
     * nothing changes and no toast is shown.
     */
    protected void removeBookmark(Post post, TextView bookmarksCounter) {
        FoodRepository helper = CalorixApplication.getInstance().createMyDb();
        try {
        	Bookmark b = helper.findNoteByTarget(post.getGuid());
        	if (b != null) {
	            helper.deleteNote(b);
	            post.setBookmarked(false);
	            // Mirror of addBookmark: the counter text is parsed and decremented, so "5"
	            // becomes "4", and the icon switches to not-important because the flag was just
	            // cleared.
	            post.setBookmarks(post.getBookmarks()-1);
	            bookmarksCounter.setText(Integer.toString(Integer.parseInt(bookmarksCounter.getText()
	                    .toString()) - 1));
	            bookmarksCounter.setCompoundDrawablesWithIntrinsicBounds(
	                    post.isBookmarked() ? R.drawable.ic_action_rating_important
	                            : R.drawable.ic_action_rating_not_important, 0, 0, 0);
	            bookmarksCounter.requestLayout();
	            Toast.makeText(activity,
	            	R.string.dialog_bookmark_removed,
	            	Toast.LENGTH_SHORT).show();
        	}
        } catch (SQLException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * The listener receives viewLastItem from getView each time the last position is drawn.
     */
    public void setLoadListener(BlogMessageListFragment.LoadListener loadListener) {
        this.loadListener = loadListener;
    }

}
