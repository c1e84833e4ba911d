/*
 * Shows a list of blog messages in one of several modes picked from the launching intent: all,
 * subscriptions, own, bookmarked, by tag, by search text or by one blog. onCreate turns the first
 * matching extra into a query string and a title, and creates the list fragment at once so a
 * background load of a blog's subject can hand the blog object to it. onResume passes the activity
 * and query to that same fragment and shows it when the session is valid, or starts sign-in
 * otherwise. Activity results with code 998 or 996 make the list refresh.
 */
package mobi.melvivex.calorix.ui.activity.blog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.IOException;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.service.sync.AccountAuthenticatorService;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.activity.account.SigninActivity;
import mobi.melvivex.calorix.ui.fragment.blog.BlogMessageListFragment;
import mobi.melvivex.calorix.util.CalorixWebApi;
import mobi.melvivex.calorix.util.ServiceLocator;
import mobi.melvivex.calorix.util.WSError;

import needle.Needle;
import needle.UiRelatedTask;

import org.json.JSONObject;

public class BlogMessageListActivity extends BaseActivity {

	/**
	 * Intent extra keys that double as the query text sent to the fragment, either the whole query
	 * or its prefix, so renaming one also changes the query.
	 */
	public static final String ALL_KEY = "all";
	public static final String MY_KEY = "my";
	public static final String BOOKMARKED_KEY = "bookmarks";
	public static final String SUBSCRIPTIONS_KEY = "sub";
	public static final String BLOG_KEY = "blog";
	public static final String TAG_KEY = "tag";
	public static final String SEARCH_KEY = "search";
	/**
	 * Read only together with BLOG_KEY; when present it supplies the title directly and the
	 * background lookup of the blog subject is skipped.
	 */
	public static final String BLOG_NAME_KEY = "blog_name";
	
	BlogMessageListFragment fragment;

	public BlogMessageListActivity() {
		super(R.string.blog_list_title);
	}

	protected int startIndex;

	protected int rowCount = 5;

	/**
	 * Built in onCreate as a bare key such as "all" or as key:value. For example, a tag extra
	 * "diet" gives "tag:diet" and a blog id of 42 gives "blog:42". It stays null when the intent
	 * has no extras.
	 */
	protected String query;

	protected static final String TAG = "BlogMessageListActivity";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both codes lead to the same refresh; any other result code leaves the list as it is.
		if (resultCode == 998) {
			if (fragment != null) {
				fragment.refresh();
			}
		}

		if (resultCode == 996) {
			if (fragment != null) {
				fragment.refresh();
			}
		}
	}

	@Override
	public void onCreate(Bundle inState) {
		super.onCreate(inState);

		setContentView(R.layout.content_frame);
		int blogId = 0;
		// Created here rather than in onResume so that the background task below can pass the
		// loaded blog to it before it is shown.
		fragment = new BlogMessageListFragment();
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The keys are tested in a fixed order and the first one present wins, so an intent
			// carrying both "all" and "tag" lists all messages.
			if (extras.containsKey(ALL_KEY)) {
				query = ALL_KEY;
				setTitle(getString(R.string.blog_list_title_all));
			}
			else if (extras.containsKey(SUBSCRIPTIONS_KEY)) {
				query = SUBSCRIPTIONS_KEY;
				setTitle(getString(R.string.blog_list_title_subscriptions));
			}
			else if (extras.containsKey(MY_KEY)) {
				query = MY_KEY;
				setTitle(getString(R.string.blog_list_title_my));
			}
			else if (extras.containsKey(BOOKMARKED_KEY)) {
				query = BOOKMARKED_KEY;
				setTitle(getString(R.string.blog_list_title_bookmarks));
			}
			else if (extras.containsKey(TAG_KEY)) {
				// extras.get returns the raw value, so the tag and search text enter the query and
				// title in their toString form.
				query = TAG_KEY + ":" + extras.get(TAG_KEY);
				setTitle(getString(R.string.blog_list_title) +" : " + extras.get(TAG_KEY));
			}
			else if (extras.containsKey(SEARCH_KEY)) {
				query = SEARCH_KEY + ":" + extras.get(SEARCH_KEY);
				setTitle(getString(R.string.blog_search_results_title) + " : " + extras.get(SEARCH_KEY));
			}
			else if(extras.containsKey(BLOG_KEY)) {
				// getInt yields 0 when the value under "blog" is missing or not an int, giving the
				// query "blog:0".
				blogId = extras.getInt(BLOG_KEY);
				query = BLOG_KEY+":" + blogId;
				if (extras.containsKey(BLOG_NAME_KEY)) {
					setTitle(getString(R.string.blog_list_title_blog) +" : " + extras.get(BLOG_NAME_KEY));
				}
				else {
					
					// A separate final copy is needed because blogId is reassigned above, so the
					// anonymous task cannot capture it directly.
					final int tmp = blogId;
					
					 // load the blog in the background to show its subject as the subtitle
					 Needle.onBackgroundThread().execute(
					 new UiRelatedTask<Integer>() {
					 
					 // Written on the background thread in doWork and read on the UI thread
					 // afterwards. It stays empty when the request throws or returns no blog.
					 String blog = "";
					 
					 @Override
					 protected Integer doWork() {
						 
						 try {
							 CalorixWebApi serv = ServiceLocator.getService();
							 
							 String key = CalorixApplication.getInstance().session.getKey();
							 JSONObject b = serv.getBlogPost(tmp, key);
							 // The fragment receives the result even when it is null.
							 fragment.setBlog(b);
							 if (b != null) {
	
							 blog = b.getString("subject");
							 }
							 
							 } catch (WSError e) {
							 Log.e(TAG, "Unexpected exception", e);
							 } catch (IOException e) {
							 Log.e(TAG, "Unexpected exception", e);
							 } catch (Exception e) {
							 Log.e(TAG, "Unexpected exception", e);
							 }
							 
							 
							 
							 // The return value is ignored; the title update below runs whether or
							 // not loading succeeded.
							 return 0;
							 }
					 @Override
					 protected void thenDoUiRelatedWork(Integer r) {
							 // Shows the title and the subject as separate action bar lines. If
							 // that throws, for example when there is no action bar, the subject
							 // is appended to the activity title instead.
							 try {
								 getActionBar().setTitle(R.string.blog_list_title_blog);
								 getActionBar().setSubtitle(blog);
							 }
							 catch(Exception e)
							 {
								 BlogMessageListActivity.this.setTitle(BlogMessageListActivity.this.getResources().getString(R.string.blog_list_title_blog) + " : " + blog);
							 }
							 }
							 
							 }); 
					 
				}
			}
			else 
			{
				// Extras that contain none of the known keys end creation with this exception.
				throw new RuntimeException("Unknown query");
			}
		}
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}

	@Override
	public void onPostCreate(Bundle state) {
		super.onPostCreate(state);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (!AccountAuthenticatorService.hasAccount(this)
				|| CalorixApplication.getInstance().session == null
				|| !CalorixApplication.getInstance().session.isValid()) {

			Intent intent = new Intent(this, SigninActivity.class);
			Bundle bundle = new Bundle();

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtras(bundle);
			startActivity(intent);

		} else {
			// touch mode: margin only
			getSlidingMenu().setTouchModeAbove(0);

			// Set again on each valid resume because the fragment created in onCreate is reused
			// rather than rebuilt.
			fragment.setActivity(this);
			fragment.setQuery(query);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_frame, fragment).commit();

		}
	}

}
