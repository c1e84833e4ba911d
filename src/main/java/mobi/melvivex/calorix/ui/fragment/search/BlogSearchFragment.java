/*
 * Builds its layout in code: a row with a query field, a search button and a voice button, above a
 * frame that holds the results. doSearch trims the text, writes it back into the field, and puts a
 * new blog message list for that query into the frame, replacing any earlier results. The voice
 * button starts speech recognition from the activity, so the recognition result reaches the
 * activity and not this fragment.
 */
package mobi.melvivex.calorix.ui.fragment.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.ui.activity.search.BlogSearchActivity;
import mobi.melvivex.calorix.ui.fragment.blog.BlogMessageListFragment;

/**
 * A search box over the blogs: the posts that match are listed below it by the blog message list
 * with the query "search:<text>". The voice button hands the spoken words to the activity, which
 * offers them back through doSearch.
 */
public class BlogSearchFragment extends Fragment {

	private Activity activity;
	private EditText queryField;

	/**
	 * Must be set before onCreateView, which uses it as the Context for every view.
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout bar = new LinearLayout(activity);
		queryField = new EditText(activity);
		queryField.setHint(R.string.blog_search_title);
		// Zero width with weight 1 lets the field take whatever width the two buttons leave.
		bar.addView(queryField, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		Button search = new Button(activity);
		search.setText(android.R.string.search_go);
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSearch(queryField.getText().toString());
			}
		});
		bar.addView(search);
		Button voice = new Button(activity);
		voice.setText(R.string.voice_recognition_msg);
		voice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				activity.startActivityForResult(intent, BlogSearchActivity.VOICE_REQUEST_CODE);
			}
		});
		bar.addView(voice);
		root.addView(bar);
		FrameLayout results = new FrameLayout(activity);
		results.setId(R.id.blog_search_results);
		// Zero height with weight 1 gives the results frame all the height below the bar.
		root.addView(results, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		return root;
	}

	public void doSearch(String text) {
		String query = text.trim();
		// A blank or whitespace-only query leaves the current results in place.
		if (query.length() == 0) {
			return;
		}
		queryField.setText(query);
		BlogMessageListFragment list = new BlogMessageListFragment();
		list.setActivity(activity);
		list.setQuery("search:" + query);
		// replace drops the previous result list, so at most one search's results are shown.
		getChildFragmentManager().beginTransaction().replace(R.id.blog_search_results, list).commit();
	}
}
