/*
 * Exercises the blog screens against the server reached through ServiceLocator. The tests cover
 * the category home, writing a post with a picture, listing, reloading and reading posts, comments
 * and replies, sorting and subscribing to a blog, and search, voice search, bookmarks, votes,
 * private posts, editing, sharing and deleting. Fixture posts and comments are written straight
 * through ServiceLocator.getService(), while the behaviour under test is driven through the real
 * activities, menus and dialogs. Menus are filled by calling a fragment's onCreateOptionsMenu on a
 * PopupMenu's Menu, and lists are read back with firstPost, firstComment and commentRow.
 * Asynchronous results are awaited through StandIn.await and confirmed by querying the server.
 */
package mobi.melvivex.calorix.ui.fragment.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.StandIn;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.bo.inmemory.Comment;
import mobi.melvivex.calorix.model.bo.inmemory.Post;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.LauncherTest;
import mobi.melvivex.calorix.ui.activity.blog.BlogMessageActivity;
import mobi.melvivex.calorix.ui.activity.blog.BlogMessageEditActivity;
import mobi.melvivex.calorix.ui.activity.blog.BlogMessageListActivity;
import mobi.melvivex.calorix.ui.activity.blog.BlogsHomeActivity;
import mobi.melvivex.calorix.ui.activity.search.BlogSearchActivity;
import mobi.melvivex.calorix.ui.adapters.BlogMessageListAdapter;
import mobi.melvivex.calorix.ui.fragment.search.BlogSearchFragment;
import mobi.melvivex.calorix.util.ServiceLocator;
import mobi.melvivex.calorix.util.WSError;
import mobi.melvivex.calorix.util.sync.entity.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Writing a blog post on the stand-in server and finding it in the post lists. */
@RunWith(RobolectricTestRunner.class)
public class BlogTest {

	@Test
	public void homeCategoriesOpenTheirPostLists() throws Exception {
		// The nanoTime suffix keeps this user apart from users created earlier.
		StandIn.signIn("reader" + System.nanoTime() + "@x.test", 0);
		BlogsHomeActivity home = Robolectric.buildActivity(
				BlogsHomeActivity.class).setup().get();
		// Idling lets the category list fill before its rows are clicked.
		ShadowLooper.idleMainLooper();
		ListView categories = home.findViewById(R.id.categories);
		// Row 0 opens the list of all posts, marked by ALL_KEY; row 3 opens the list for the
		// Fitness tag.
		categories.performItemClick(null, 0, 0);
		assertEquals(true, Shadows.shadowOf(home).getNextStartedActivity().hasExtra(BlogMessageListActivity.ALL_KEY));
		categories.performItemClick(null, 3, 3);
		assertEquals("Fitness", Shadows.shadowOf(home).getNextStartedActivity().getStringExtra(BlogMessageListActivity.TAG_KEY));
	}

	@Test
	public void postIsWrittenThenListed() throws Exception {
		Session me = StandIn.signIn("writer" + System.nanoTime() + "@x.test", 0);
		// The editor starts with an empty extras bundle, naming no existing post.
		BlogMessageEditActivity editor = Robolectric.buildActivity(BlogMessageEditActivity.class,
				new Intent().putExtras(new Bundle())).setup().get();
		BlogMessageEditFragment fragment = (BlogMessageEditFragment) editor.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);
		// The menu is built only after the form shows.
		StandIn.await(() -> editor.findViewById(R.id.form).getVisibility() == View.VISIBLE);
		// The PopupMenu only supplies a real Menu for the fragment's items to be inflated into;
		// the popup is never shown.
		Menu menu = new PopupMenu(editor, fragment.getView()).getMenu();
		fragment.onCreateOptionsMenu(menu, editor.getMenuInflater());
		assertEquals(Arrays.asList("Settings", "Save", "Attach picture"), StandIn.actionBar(menu));
		// Take photo is the second item of the attach-picture submenu.
		assertEquals(menu.findItem(R.id.menu_take_photo), menu.findItem(R.id.menu_attach_picture).getSubMenu().getItem(1));

		// an empty body is refused
		menu.performIdentifierAction(R.id.menu_save, 0);
		// Saving with no body gives the empty-body toast.
		assertEquals(editor.getString(R.string.сhat_error_empty_body), ShadowToast.getTextOfLatestToast());

		// Settings opens a dialog for the subject; positive keeps the typed subject for the post.
		menu.performIdentifierAction(R.id.menu_settings, 0);
		AlertDialog settings = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) settings.findViewById(R.id.subject)).setText("First run");
		settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		((EditText) editor.findViewById(R.id.editText)).setText("Five kilometres before breakfast");
		// a picture from the gallery, uploaded on save
		Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		// A 20×20 PNG is served for a content URI through the shadow content resolver, so the
		// fragment reads real image bytes from the picked URI.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri picked = Uri.parse("content://media/external/images/media/2");
		Shadows.shadowOf(editor.getContentResolver()).registerInputStreamSupplier(picked,
				() -> new ByteArrayInputStream(png.toByteArray()));
		// The gallery result is handed straight to onActivityResult with the picked URI as its
		// data.
		fragment.onActivityResult(999, Activity.RESULT_OK, new Intent().setData(picked));
		menu.performIdentifierAction(R.id.menu_save, 0);
		// The post is on the server once the "my" search for this user returns one post; its body
		// then holds an img tag under /img/, which shows the picture was uploaded and embedded.
		StandIn.await(() -> ServiceLocator.getService().searchBlog("my", me.getKey(), 0, 10, 0).length() == 1);
		assertTrue(ServiceLocator.getService().searchBlog("my", me.getKey(), 0, 10, 0)
				.getJSONObject(0).getString("body").contains("<img src='/img/"));

		// MY_KEY lists the signed-in user's own posts, so the new post becomes the first row.
		BlogMessageListActivity list = Robolectric.buildActivity(BlogMessageListActivity.class,
				new Intent().putExtra(BlogMessageListActivity.MY_KEY, true)).setup().get();
		ListView posts = list.findViewById(android.R.id.list);
		StandIn.await(() -> firstPost(posts) != null);
		Post post = firstPost(posts);
		assertEquals("First run", post.getSubject());
		// The listed author equals the session's user id parsed as a number.
		assertEquals(Integer.parseInt(me.getUserId()), post.getAuthor());

		// "try again" loads the list anew
		Post later = new Post();
		later.setSubject("Second run");
		later.setBody("Ten kilometres");
		// A second post is saved directly on the server while the list is open, so only a reload
		// can show it.
		Post saved = ServiceLocator.getService().savePost(later, 0, false, me);
		((BlogMessageListFragment) list.getSupportFragmentManager().findFragmentById(R.id.content_frame))
				.onOptionsItemSelected(new RoboMenuItem(R.id.menu_connection_error));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After the retry dialog is confirmed, the reloaded list must start with Second run, the
		// newer post.
		StandIn.await(() -> firstPost(posts) != null && "Second run".equals(firstPost(posts).getSubject()));

		// the post opened
		BlogMessageActivity reader = Robolectric.buildActivity(
				BlogMessageActivity.class, new Intent().putExtra("id", post.getId())).setup().get();
		// LauncherTest.texts collects the texts in the view tree; the opened post has loaded once
		// its body is among them.
		StandIn.await(() -> LauncherTest.texts(reader.getWindow().getDecorView(),
				new ArrayList<String>()).toString().contains("Five kilometres before breakfast"));

		// a comment: an empty one is refused, a typed one is kept by the server and listed
		ServiceLocator.getService().saveComment(saved.getId(), "Keep going", me);
		// add_comment opens the comment box, and sending it empty gives the empty-body toast.
		reader.findViewById(R.id.add_comment).performClick();
		reader.findViewById(R.id.btn_send).performClick();
		assertEquals(reader.getString(R.string.сhat_error_empty_body), ShadowToast.getTextOfLatestToast());
		((EditText) reader.findViewById(R.id.editText)).setText("Well done");
		reader.findViewById(R.id.btn_send).performClick();
		// Keep going was saved on the second post, so the first post reaching one comment means
		// the typed one was kept.
		StandIn.await(() -> ServiceLocator.getService().searchComments("3", post.getId(), me.getKey()).length() == 1);
		// The server returns the body as HTML, so it is converted to text and trimmed before the
		// comparison.
		assertEquals("Well done", Html.fromHtml(ServiceLocator.getService()
				.searchComments("3", post.getId(), me.getKey()).getJSONObject(0).getString("body")).toString().trim());

		// a reply to that comment, nested under it
		ListView comments = reader.findViewById(android.R.id.list);
		// The list also holds non-comment rows; commentRow gives the first comment's adapter
		// position.
		StandIn.await(() -> commentRow(comments) >= 0);
		int row = commentRow(comments);
		// a tap on the comment's text opens its post
		StandIn.await(() -> comments.getChildAt(row - comments.getFirstVisiblePosition()) != null && comments.getChildAt(
				row - comments.getFirstVisiblePosition()).findViewById(R.id.body).getVisibility() == View.VISIBLE);
		// Child views are indexed from the first visible row, so the position is offset: row 4
		// with first visible 1 is child 3.
		View said = comments.getChildAt(row - comments.getFirstVisiblePosition()).findViewById(R.id.body);
		// Drains the activities started earlier so the next read returns the one this click
		// starts.
		while (Shadows.shadowOf(reader).getNextStartedActivity() != null) {
		}
		said.performClick();
		assertEquals(post.getId(), Shadows.shadowOf(reader).getNextStartedActivity().getIntExtra("id", 0));
		// A fresh row view from the adapter provides the comment's own add_comment button, and the
		// next send becomes a reply to that comment.
		comments.getAdapter().getView(row, null, comments).findViewById(R.id.add_comment).performClick();
		((EditText) reader.findViewById(R.id.editText)).setText("Thanks");
		reader.findViewById(R.id.btn_send).performClick();
		// The reply appears in the comment's nested comments array, not as a top-level comment.
		StandIn.await(() -> ServiceLocator.getService().searchComments("3", post.getId(), me.getKey())
				.getJSONObject(0).getJSONArray("comments").length() == 1);

		// opened again after a later comment: the header counts all three, and the comments are
		// listed newest first, then oldest first as chosen
		ServiceLocator.getService().saveComment(post.getId(), "Later", me);
		// The checks below wait until the sort spinner exists and is shown.
		BlogMessageActivity again = Robolectric.buildActivity(
				BlogMessageActivity.class, new Intent().putExtra("id", post.getId())).setup().get();
		StandIn.await(() -> again.findViewById(R.id.comments_sort_by_spinner) != null
				&& again.findViewById(R.id.comments_sort_by_spinner).isShown());
		assertEquals("3", ((TextView) again.findViewById(R.id.comments)).getText().toString());
		ListView sorted = again.findViewById(android.R.id.list);
		// The default order is newest first, so Later, the last comment written, leads.
		StandIn.await(() -> "Later".equals(firstComment(sorted)));
		Spinner sort = again.findViewById(R.id.comments_sort_by_spinner);
		assertEquals("Oldest first", sort.getAdapter().getItem(2).toString());
		// Item 2 is Oldest first; selecting it stores 5 as the comment sort and puts Well done,
		// the oldest comment, first.
		sort.setSelection(2);
		ShadowLooper.idleMainLooper();
		assertEquals(5, UserProfile.getInstance().getCommentSortBy());
		StandIn.await(() -> "Well done".equals(firstComment(sorted)));
	}

	/** The plain text of the list's first comment, or null while it has none. */
	private static String firstComment(ListView list) {
		// A row of -1 means no comment row yet; otherwise the body's HTML is turned into trimmed
		// plain text.
		int row = commentRow(list);
		return row < 0 ? null : Html.fromHtml(((Comment) list.getAdapter().getItem(row)).getBody()).toString().trim();
	}

	/**
	 * Position of the first Comment in the adapter, skipping rows of other types, or -1 when there
	 * is none.
	 */
	private static int commentRow(ListView list) {
		// The null check sits in the loop condition, so a list with no adapter yet returns -1.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof Comment) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void blogIsSortedAndSubscribedTo() throws Exception {
		// A coach writes two posts into a new blog; the 5 ms sleep gives them different times, so
		// Older is fixed before Newer.
		Session coach = StandIn.signIn("coach" + System.nanoTime() + "@x.test", 0);
		int blog = StandIn.server().addBlog("Runners");
		for (String subject : new String[] { "Older", "Newer" }) {
			Post post = new Post();
			post.setSubject(subject);
			post.setBody("Hills");
			post.setBlog(blog);
			ServiceLocator.getService().savePost(post, 0, false, coach);
			Thread.sleep(5);
		}
		// A second user, not the author, opens the blog.
		Session me = StandIn.signIn("member" + System.nanoTime() + "@x.test", 0);
		BlogMessageListActivity list = Robolectric.buildActivity(BlogMessageListActivity.class,
				new Intent().putExtra(BlogMessageListActivity.BLOG_KEY, blog)).setup().get();
		ListView posts = list.findViewById(android.R.id.list);
		// With the default newest-first order, Newer leads.
		StandIn.await(() -> firstPost(posts) != null && "Newer".equals(firstPost(posts).getSubject()));
		BlogMessageListFragment fragment = (BlogMessageListFragment) list.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		Menu menu = new PopupMenu(list, fragment.getView()).getMenu();
		fragment.onCreateOptionsMenu(menu, list.getMenuInflater());
		assertEquals(Arrays.asList("Search", "Sort", "Blog", "Add post"), StandIn.actionBar(menu));

		// oldest first, kept for the next lists; then newest first again
		assertEquals("Oldest first", menu.findItem(R.id.menu_sort_by_date).getTitle());
		// Oldest first puts Older on top and stores 5 as the blog sort.
		menu.performIdentifierAction(R.id.menu_sort_by_date, 0);
		StandIn.await(() -> firstPost(posts) != null && "Older".equals(firstPost(posts).getSubject()));
		assertEquals(5, UserProfile.getInstance().getBlogMessageSortBy());
		assertEquals("Newest first", menu.findItem(R.id.menu_sort_by_date_desc).getTitle());
		// Newest first puts Newer back on top.
		menu.performIdentifierAction(R.id.menu_sort_by_date_desc, 0);
		StandIn.await(() -> firstPost(posts) != null && "Newer".equals(firstPost(posts).getSubject()));

		// subscribed: the subscriptions list holds the blog's posts; then unsubscribed
		StandIn.await(() -> menu.findItem(R.id.menu_subscribe).isVisible());
		menu.performIdentifierAction(R.id.menu_subscribe, 0);
		// The subscription has reached the server when this filtered search returns one entry for
		// the member.
		StandIn.await(() -> ServiceLocator.getService().searchBlogFiltered(0, 100, 2, 1, 0, me.getKey()).length() == 1);
		BlogMessageListActivity subscriptions = Robolectric.buildActivity(BlogMessageListActivity.class,
				new Intent().putExtra(BlogMessageListActivity.SUBSCRIPTIONS_KEY, true)).setup().get();
		ListView subscribed = subscriptions.findViewById(android.R.id.list);
		// The subscriptions list's first post comes from the subscribed blog.
		StandIn.await(() -> firstPost(subscribed) != null && firstPost(subscribed).getBlog() == blog);
		// Once subscribed, the menu offers unsubscribe, and using it empties the same filtered
		// search.
		StandIn.await(() -> menu.findItem(R.id.menu_unsubscribe).isVisible());
		menu.performIdentifierAction(R.id.menu_unsubscribe, 0);
		StandIn.await(() -> ServiceLocator.getService().searchBlogFiltered(0, 100, 2, 1, 0, me.getKey()).length() == 0);
	}

	@Test
	public void postIsFoundBySearchAndDeletedOnlyByItsAuthor() throws Exception {
		// Another user writes the lentil post, so the author below can find it but not delete it.
		Session other = StandIn.signIn("other" + System.nanoTime() + "@x.test", 0);
		Post draft = new Post();
		draft.setSubject("Someone else's soup");
		draft.setBody("Lentil soup recipe");
		int othersPost = ServiceLocator.getService().savePost(draft, 0, false, other).getId();
		Session me = StandIn.signIn("author" + System.nanoTime() + "@x.test", 0);
		// the first sync after sign-in downloads the account's data; later ones send changes
		CalorixApplication.getInstance().runDataSync();
		Post mine = new Post();
		mine.setSubject("Pumpkin soup");
		mine.setBody("Pumpkin soup recipe");
		// id and othersPost are read inside lambdas later, so both stay in effectively final
		// locals.
		int id = ServiceLocator.getService().savePost(mine, 0, false, me).getId();

		BlogSearchActivity search = Robolectric.buildActivity(
				BlogSearchActivity.class).setup().get();
		((BlogSearchFragment) search.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame)).doSearch("pumpkin");
		// The pumpkin search must list exactly one post, the author's own.
		StandIn.await(() -> {
			ListView found = search.findViewById(android.R.id.list);
			return found != null && firstPost(found) != null && found.getAdapter().getCount() == 1
					&& firstPost(found).getId() == id;
		});

		// spoken: the recognizer's matches are offered, the picked one searched
		ArrayList<String> heard = new ArrayList<String>(Arrays.asList("lentil", "lentils"));
		// The recognizer's result goes straight to onActivityResult; the matches are offered in a
		// dialog, and picking row 0, lentil, must find the other user's post.
		search.onActivityResult(BlogSearchActivity.VOICE_REQUEST_CODE,
				Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
		ShadowLooper.idleMainLooper();
		AlertDialog matches = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		matches.getListView().performItemClick(null, 0, 0);
		StandIn.await(() -> {
			ListView found = search.findViewById(android.R.id.list);
			return found != null && firstPost(found) != null && found.getAdapter().getCount() == 1
					&& firstPost(found).getId() == othersPost;
		});

		// someone else's post gets one vote from me
		BlogMessageActivity voting = Robolectric.buildActivity(
				BlogMessageActivity.class, new Intent().putExtra("id", othersPost)).setup().get();
		// The post can be acted on once its message view shows.
		StandIn.await(() -> voting.findViewById(R.id.message).getVisibility() == View.VISIBLE);
		// bookmarked into a folder; after a sync the bookmarks list holds it
		voting.findViewById(R.id.bookmarks).performClick();
		AlertDialog folders = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Neutral in the folder dialog files the bookmark; after the sync, the server's bookmarks
		// search returns that post first.
		folders.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		CalorixApplication.getInstance().runDataSync();
		assertEquals(othersPost, ServiceLocator.getService().searchBlog("bookmarks", me.getKey(), 0, 10, 0).getJSONObject(0).getInt("id"));

		// its author's page opens from the post
		voting.findViewById(R.id.author_section).performClick();
		// The author's page is started with the author's numeric user id as the userid extra.
		assertEquals(Integer.parseInt(other.getUserId()),
				Shadows.shadowOf(voting).getNextStartedActivity().getIntExtra("userid", 0));
		// One click on rating adds one vote: the rating reads 1 and the response has no vote
		// field.
		voting.findViewById(R.id.rating).performClick();
		StandIn.await(() -> ServiceLocator.getService().getMessage(othersPost, me.getKey()).getInt("rating") == 1);
		assertEquals(false, ServiceLocator.getService().getMessage(othersPost, me.getKey()).has("vote"));

		// a private post says so
		Post secret = new Post();
		secret.setSubject("Weigh-in");
		secret.setBody("Only for me");
		// Saved with 2 as its second argument, the post shows the private subtitle as its badge.
		int privateId = ServiceLocator.getService().savePost(secret, 2, false, me).getId();
		BlogMessageActivity privateReader = Robolectric.buildActivity(
				BlogMessageActivity.class, new Intent().putExtra("id", privateId)).setup().get();
		StandIn.await(() -> privateReader.findViewById(R.id.message).getVisibility() == View.VISIBLE);
		assertEquals(privateReader.getString(R.string.blog_message_edit_subtitle_private),
				((TextView) privateReader.findViewById(R.id.badge)).getText().toString());

		// the author edits the post from it, and it shows the edit
		BlogMessageActivity reader = Robolectric.buildActivity(
				BlogMessageActivity.class, new Intent().putExtra("id", id)).setup().get();
		BlogMessageFragment post = (BlogMessageFragment) reader.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		StandIn.await(() -> reader.findViewById(R.id.message).getVisibility() == View.VISIBLE);
		Menu menu = new PopupMenu(reader, post.getView()).getMenu();
		post.onCreateOptionsMenu(menu, reader.getMenuInflater());
		// Edit starts the editor; that same intent builds the editor activity, which loads the
		// post's body before it is changed.
		menu.performIdentifierAction(R.id.menu_edit, 0);
		Intent editing = Shadows.shadowOf(reader).getNextStartedActivity();
		BlogMessageEditActivity editor = Robolectric.buildActivity(BlogMessageEditActivity.class, editing).setup().get();
		StandIn.await(() -> editor.findViewById(R.id.form).getVisibility() == View.VISIBLE
				&& ((EditText) editor.findViewById(R.id.editText)).getText().toString().contains("Pumpkin soup recipe"));
		BlogMessageEditFragment edit = (BlogMessageEditFragment) editor.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		((EditText) editor.findViewById(R.id.editText)).setText("Pumpkin soup with ginger");
		Menu editMenu = new PopupMenu(editor, edit.getView()).getMenu();
		edit.onCreateOptionsMenu(editMenu, editor.getMenuInflater());
		// Save sends the new body to the server, and the editor finishes.
		editMenu.performIdentifierAction(R.id.menu_save, 0);
		StandIn.await(() -> ServiceLocator.getService().getMessage(id, me.getKey()).getString("body").contains("ginger"));
		StandIn.await(() -> editor.isFinishing());
		// receiveResult passes the editor's result code back to the reader as onActivityResult
		// would, and the reader then shows the edited body.
		Shadows.shadowOf(reader).receiveResult(editing, Shadows.shadowOf(editor).getResultCode(), null);
		StandIn.await(() -> ((TextView) reader.findViewById(R.id.body)).getText().toString().contains("ginger"));

		// the author deletes the post; someone else's post can't be deleted
		assertEquals(Arrays.asList("Bookmark", "Share", "Edit", "Delete", "Profile", "Search"), StandIn.actionBar(menu));
		// Add bookmark is the first item under the overflow submenu.
		assertEquals(menu.findItem(R.id.menu_add_bookmark), menu.findItem(R.id.menu_submenu).getSubMenu().getItem(0));
		// shared through the chooser with its subject
		menu.performIdentifierAction(R.id.menu_share, 0);
		// The chooser intent carries the share intent under EXTRA_INTENT, and its subject is the
		// post's subject.
		Intent share = Shadows.shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Pumpkin soup", share.getStringExtra(Intent.EXTRA_SUBJECT));
		menu.performIdentifierAction(R.id.menu_delete, 0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The delete is confirmed with positive and is complete when the pumpkin search returns
		// nothing.
		StandIn.await(() -> ServiceLocator.getService().searchBlog("search:pumpkin", me.getKey(), 0, 10, 0).length() == 0);
		Post others = new Post();
		others.setId(othersPost);
		try {
			// The server refuses with WSError; fail runs only if the delete went through.
			ServiceLocator.getService().deletePost(others, me);
			fail("deleted someone else's post");
		} catch (WSError refused) {
			// After the refusal, the other user's lentil post is still found by search.
			assertEquals(1, ServiceLocator.getService().searchBlog("search:lentil", me.getKey(), 0, 10, 0).length());
		}
	}

	/** The post in the list's first row, or null while the list has none. */
	private static Post firstPost(ListView list) {
		// A first row that is not a post container also yields null.
		if (list.getAdapter() == null || list.getAdapter().getCount() == 0
				|| !(list.getAdapter().getItem(0) instanceof BlogMessageListAdapter.BlogMessageContainer)) {
			return null;
		}
		return ((BlogMessageListAdapter.BlogMessageContainer) list.getAdapter().getItem(0)).getMessage();
	}
}
