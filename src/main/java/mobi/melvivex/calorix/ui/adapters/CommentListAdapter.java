/*
 * Fills a list with blog comments. Each row shows the author's avatar, time, name, half-star
 * level, medals, an HTML body and a rating, plus links to the author and a reply button, and
 * nested comments are indented by level. Bodies are parsed from HTML on a background thread and
 * cached by list position, and clear and insert keep that cache aligned with the rows. Voting runs
 * on a background thread and then redraws the rating on the UI thread. A NoCommentRow item is
 * drawn as a placeholder instead of a comment.
 */
package mobi.melvivex.calorix.ui.adapters;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;

import com.androidquery.callback.ImageOptions;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.inmemory.Comment;
import mobi.melvivex.calorix.model.bo.inmemory.Medal;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.activity.blog.BlogMessageActivity;
import mobi.melvivex.calorix.ui.activity.motivators.UserActivity;
import mobi.melvivex.calorix.util.AttachmentImageGetter;
import mobi.melvivex.calorix.util.CalorixWebApi;
import mobi.melvivex.calorix.util.DisplayUtils;
import mobi.melvivex.calorix.util.RemoteImageDrawable;
import mobi.melvivex.calorix.util.ServiceLocator;
import mobi.melvivex.calorix.util.WSError;

import needle.Needle;
import needle.UiRelatedTask;

public class CommentListAdapter extends ArrayAdapter<Comment> {

	protected static final String TAG = "CommentListAdapter";
	Activity activity;
	AQuery aq;
	AQuery aq2;

	ImageOptions options;

	/**
	 * Parsed bodies keyed by list position, not by comment, so an entry is only right while
	 * positions stay fixed, which is why clear and insert rewrite it.
	 */
	HashMap<Integer, Spanned> bodyCache = new HashMap<Integer, Spanned>();

	CalorixWebApi server;

	/**
	 * Indent per nesting level in pixels, read from a dimension resource in the constructor.
	 */
	float margingStep = 0;

	/** The id of the post the comments belong to. */
	int messageId;

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public CommentListAdapter(Activity context) {
		super(context, R.layout.list_item_comment);
		activity = context;
		aq = new AQuery(activity);
		aq2 = new AQuery(activity);
		// Avatars are shown with aspect ratio 1 and cached both in memory and on disk.
		options = new ImageOptions();
		options.ratio = 1f;
		options.anchor = Float.MAX_VALUE;
		options.fileCache = true;
		options.memCache = true;

		server = ServiceLocator.getService();

		margingStep = activity.getResources().getDimension(R.dimen.comment_margin_step);

	}

	/**
	 * Positive ratings get the positive style and a leading plus, and negative ones the negative
	 * style: 3 shows "+3", -2 shows "-2", and 0 shows "0" with the view's current appearance kept.
	 * The icon appears only while the comment can still be rated.
	 */
	private void drawRatingSection(Comment obj, TextView ratingTextView) {
		if (obj.getRating() > 0) {
			ratingTextView.setTextAppearance(activity, R.style.blog_message_posetiverating);
		}
		if (obj.getRating() < 0) {
			ratingTextView.setTextAppearance(activity, R.style.blog_message_negativerating);
		}
		ratingTextView.setText((obj.getRating() > 0 ? "+" : "") + obj.getRating());
		ratingTextView.setCompoundDrawablesWithIntrinsicBounds(obj.isRatable() ? R.drawable.ic_action_rating_good : 0, 0, 0, 0);
	}

	@Override
	public void clear() {
		// Cached bodies belong to positions, so they must go along with the items, or new items at
		// the same positions would show the old text.
		bodyCache.clear();
		super.clear();
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;

		Comment obj = getItem(position);
		if (obj != null) {
			// The placeholder layout has none of the comment widgets, so the method returns before
			// binding any of them.
			if (obj instanceof NoCommentRow) {
				vi = aq.inflate(convertView, R.layout.list_item_no_comment, parent);
				return vi;
			}
			vi = aq.inflate(convertView, R.layout.list_item_comment, parent);

			// The row is tagged with its comment so that the background body parse can later check
			// whether this view still shows that comment.
			AQuery aq2 = (AQuery) this.aq2.recycle(vi);
			aq2.tag(obj);

			// Only nested comments get an indent, of step × level. Top-level comments get no
			// indent.
			View view2Margin = aq2.id(R.id.comment_section).getView();
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view2Margin.getLayoutParams();
			lp.setMargins(obj.getLevel() > 0 ? Math.round(margingStep * obj.getLevel()) : 0, 0, 0, 0);
			view2Margin.setLayoutParams(lp);
			// The avatar URL is built from the author id.
			String url = ServiceLocator.getServiceUrl() + "/a?t=p&e=" + obj.getAuthor();
			boolean smallIcon = false;
			// While the list scrolls fast, AQuery can ask to delay loading an image. The icon is
			// then cleared so that a recycled row does not keep the previous author's avatar.
			if (aq2.shouldDelay(vi, parent, url, 0, smallIcon)) {
				aq2.id(R.id.icon).clear();
			} else {
				aq2.id(R.id.icon).progress(R.id.progress).image(url, options);
			}

			aq2.id(R.id.time).visible().text(DisplayUtils.formatTimeAgo(new Date(obj.getDate()), activity));

			aq2.id(R.id.author).text(obj.getAuthorName());
			// All fifteen star views are hidden first because the row may be recycled from another
			// author.
			aq2.id(R.id.star1_empty).gone();
			aq2.id(R.id.star1_half).gone();
			aq2.id(R.id.star1_full).gone();
			aq2.id(R.id.star2_empty).gone();
			aq2.id(R.id.star2_half).gone();
			aq2.id(R.id.star2_full).gone();
			aq2.id(R.id.star3_empty).gone();
			aq2.id(R.id.star3_half).gone();
			aq2.id(R.id.star3_full).gone();
			aq2.id(R.id.star4_empty).gone();
			aq2.id(R.id.star4_half).gone();
			aq2.id(R.id.star4_full).gone();
			aq2.id(R.id.star5_empty).gone();
			aq2.id(R.id.star5_half).gone();
			aq2.id(R.id.star5_full).gone();

			// each level point fills half a star
			int stars = obj.getAuthorLevel();

			// Each of the five slots takes 2 points for a full star or 1 for a half star. At level
			// 5 the slots show full (3 left), full (1 left), half (0 left), and the last two stay
			// hidden. Any level above 10 shows five full stars.
			if (stars > 1) {
				aq2.id(R.id.star1_full).visible();
				stars -= 2;
			} else if (stars > 0) {
				aq2.id(R.id.star1_half).visible();
				stars--;
			}

			if (stars > 1) {
				aq2.id(R.id.star2_full).visible();
				stars -= 2;
			} else if (stars > 0) {
				aq2.id(R.id.star2_half).visible();
				stars--;
			}

			if (stars > 1) {
				aq2.id(R.id.star3_full).visible();
				stars -= 2;
			} else if (stars > 0) {
				aq2.id(R.id.star3_half).visible();
				stars--;
			}

			if (stars > 1) {
				aq2.id(R.id.star4_full).visible();
				stars -= 2;
			} else if (stars > 0) {
				aq2.id(R.id.star4_half).visible();
				stars--;
			}

			if (stars > 1) {
				aq2.id(R.id.star5_full).visible();
			} else if (stars > 0) {
				aq2.id(R.id.star5_half).visible();
			}

			// Old medal icons are removed before new ones are added. Each medal gets a remote
			// drawable at the medal base URL plus its type plus ".png".
			if (obj.getAuthorMedals() != null) {
				LinearLayout medalsContainer = (LinearLayout) aq2.id(R.id.medals).getView();
				List<Medal> medals = obj.getAuthorMedals();
				int padding = (int) getContext().getResources().getDimension(R.dimen.user_medal_icon_padding);
				medalsContainer.removeAllViews();
				for (Medal i : medals) {
					RemoteImageDrawable d = new RemoteImageDrawable();
					d.setUrl(server.getMedalUrl() + i.getType() + ".png");
					ImageView imageView = new ImageView(getContext());
					imageView.setImageDrawable(d);
					imageView.setMinimumWidth((int) getContext().getResources().getDimension(R.dimen.user_medal_icon_size));
					imageView.setMinimumHeight((int) getContext().getResources().getDimension(R.dimen.user_medal_icon_size));
					imageView.setPadding(padding, padding, padding, padding);
					medalsContainer.addView(imageView);
				}
				medalsContainer.requestLayout();
				medalsContainer.invalidate();
			}

			final String body = obj.getBody() == null ? "" : obj.getBody();

			final TextView bodyText = aq2.id(R.id.body).getTextView();

			// On a cache miss the body stays hidden until parsing finishes, so a recycled row does
			// not show stale text.
			if (bodyCache.get(position) == null) {
				final TextView bt = aq2.id(R.id.body).getTextView();
				bt.setVisibility(View.GONE);

				// This intent opens the full post the comment belongs to, with a title. It is handed
				// to the image getter as its default dialog item.
				Intent i = new Intent(activity, BlogMessageActivity.class);
				Bundle b = new Bundle();
				b.putInt("id", messageId);
				b.putString("act_name", activity.getResources().getString(R.string.blog_list_view_all_message));
				i.putExtras(b);

				// parse the HTML body off the UI thread and cache it by position
				final View row = vi;
				Needle.onBackgroundThread().execute(new UiRelatedTask<Spanned>() {

					@Override
					protected Spanned doWork() {
						AttachmentImageGetter imgGetter = new AttachmentImageGetter(bodyText, activity);
						imgGetter.setDefaultDialogItem(i);
						return Html.fromHtml(body, imgGetter, null);
					}

					@Override
					protected void thenDoUiRelatedWork(Spanned span) {
						// The result is cached only if the same comment is still at that position,
						// since the list may have changed while the body was being parsed.
						if (position < getCount() && getItem(position) == obj) {
							bodyCache.put(position, span);
						}
						// The text is set only if this view has not been rebound to another
						// comment in the meantime.
						if (row.getTag() == obj) {
							bt.setText(span);
							bt.setVisibility(View.VISIBLE);
						}
					}
				});

			} else {
				aq2.id(R.id.body).visible().text(bodyCache.get(position));
			}

			final TextView rateTextView = aq2.id(R.id.rating).getTextView();
			final View rateProgressView = aq2.id(R.id.rate_progress).getView();

			drawRatingSection(obj, rateTextView);

			// A tap sends a vote only while the comment is still ratable.
			rateTextView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (obj.isRatable()) {
						rate(obj, rateTextView, rateProgressView);
					}
				}
			});

			// Opens the author's profile, passing the author id under "userid".
			View.OnClickListener authorDetaileListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int userid = obj.getAuthor();
					String userName = obj.getAuthorName();
					Intent i = new Intent(activity, UserActivity.class);
					Bundle b = new Bundle();
					b.putInt("userid", userid);
					i.putExtras(b);
					activity.startActivity(i);
				}
			};

			aq2.id(R.id.author_section).clickable(true).getView().setOnClickListener(authorDetaileListener);
			aq2.id(R.id.icon).clickable(true).getView().setOnClickListener(authorDetaileListener);

			aq2.id(R.id.add_comment).getButton().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The reply button calls the listener set through setReplyListener with the
					// row's position, so that listener must be set before any reply is tapped.
					replyListener.replyTo(position);
				}
			});
		}
		return vi;
	}

	/**
	 * The rating text is hidden behind a progress view while the vote is sent off the UI thread.
	 * On success the comment is marked not ratable and its rating goes up by one before the rating
	 * is redrawn. On failure the comment is left unchanged and the error message is shown in a
	 * long toast.
	 */
	protected void rate(final Comment obj, final TextView button, final View progress) {
		button.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
		Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {
			// A failed vote sets this. Its message picks the failure toast and is shown in it.
			String error = null;

			@Override
			protected Integer doWork() {
				try {
					String session = CalorixApplication.getInstance().session.getKey();
					server.voteComment(obj.getId(), session);
					obj.setRatable(false);
					obj.setRating(obj.getRating() + 1);
				} catch (Exception e) {
					Log.e(TAG, "Couldn't send vote", e);
					// A null message becomes an empty string, so error still marks the failure.
					error = e.getMessage() == null ? "" : e.getMessage();
				} catch (WSError e) {
					Log.e(TAG, "Couldn't send vote", e);
					error = e.getMessage();
				}
				return 0;
			}

			@Override
			protected void thenDoUiRelatedWork(Integer taskresult) {
				button.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);
				if (error == null) {
					drawRatingSection(obj, button);
					Toast.makeText(activity, activity.getResources().getString(R.string.blog_message_vote_counted), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(activity, activity.getResources().getString(R.string.blog_message_vote_not_counted) + " " + error, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Marker item that getView draws with the no-comment layout.
	 */
	public static class NoCommentRow extends Comment {

	}

	/**
	 * Receives the list position of the comment whose reply button was tapped.
	 */
	public interface ReplyCommentListener {
		public void replyTo(int position);
	}

	ReplyCommentListener replyListener;

	// shift cached bodies so they stay attached to their rows
	@Override
	public void insert(Comment object, int index) {
		// Keys below the index stay the same and the others move up by one. Inserting at 2 with
		// cached positions {0, 2, 5} gives {0, 3, 6}.
		HashMap<Integer, Spanned> newCache = new HashMap<Integer, Spanned>();
		for (Integer i : bodyCache.keySet()) {
			newCache.put(i < index ? i : i + 1, bodyCache.get(i));
		}
		bodyCache = newCache;
		super.insert(object, index);
	}

	public void setReplyListener(ReplyCommentListener replyListener) {
		this.replyListener = replyListener;
	}
}
