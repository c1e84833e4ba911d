/*
 * Adds a search box to the user list: typed or voice-started queries set query and call reload,
 * which fetches results through getUsers. getUsers calls the web API's searchFoods with the query,
 * the fuzzy flag and the session key. When no query has been entered it returns a single empty
 * object. The voice button is enabled only if some activity can handle speech recognition.
 */
package mobi.melvivex.calorix.ui.fragment.motivators;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.util.CalorixWebApi;
import mobi.melvivex.calorix.util.ServiceLocator;
import mobi.melvivex.calorix.util.WSError;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserFinderFragment extends UserListFragment {

	protected static final String TAG = "UserFinderFragment";
	EditText searchText;
	boolean fuzzy;
	ImageButton searchButton;
	ImageButton searchVoiceButton;

	@Override
	protected JSONArray getUsers() throws Exception, WSError {
		if (query != null) {
			CalorixWebApi api = ServiceLocator.getService();
			return api.searchFoods(query, fuzzy, CalorixApplication.getInstance()
					.session.getKey());
		}

		JSONArray ini = new JSONArray();
		ini.put(new JSONObject());
		return ini;
	}

	private void search(){
		String query = searchText.getText().toString();
		// Queries shorter than two characters, including an empty box, show a toast and start no
		// search.
		if (query.length() < 2){
			Toast.makeText(activity,
					R.string.search_too_few_characters,
					Toast.LENGTH_LONG).show();
		}else{
			// The keyboard is hidden only when some view has focus, because hiding needs that
			// view's window token.
			View currentFocus = activity.getCurrentFocus();
			if (currentFocus != null) {
				InputMethodManager inputManager = (InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(
						currentFocus.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
			doSearch(query);
		}
	}
	private void searchVoice(){

	    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	    intent.putExtra(
	            RecognizerIntent.EXTRA_LANGUAGE_MODEL,
	            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
	    intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
	            getResources().getString(R.string.voice_recognition_msg));

	    // The recognizer's result comes back to the activity with request code 1234.
	    activity.startActivityForResult(intent,
	            1234);
	}
	public void doSearch(String query){
		// Storing query before reload means getUsers takes the search branch on this reload and on
		// every later one.
		this.query = query;
		reload();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		viewRoot = (ViewGroup) inflater.inflate(R.layout.fragment_user_finder_view, null);
		viewRoot.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.FILL_PARENT));
		
		searchText = (EditText) viewRoot.findViewById(R.id.search_src_text);
		
		searchButton = (ImageButton) viewRoot.findViewById(R.id.btn_search);
		searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				search();
			}
		});
		
		searchVoiceButton = (ImageButton) viewRoot.findViewById(R.id.btn_search_voice);
		
	    // Voice search is only available when a speech recognizer is installed
	    PackageManager pm = activity.getPackageManager();
	    List<ResolveInfo> activities = pm.queryIntentActivities(
		            new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		
	    // With no activity able to handle the recognition intent, the button is disabled and gets
	    // no listener.
	    if (activities.size() == 0){
	    	searchVoiceButton.setEnabled(false);
	    }else{
			searchVoiceButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					searchVoice();
				}
			});
	    }

		CheckBox fuzzyCheckBox = (CheckBox) viewRoot.findViewById(R.id.fuzzy_checkBox);
		// The checkbox only updates the flag; the new value is used by the next search and does
		// not rerun the current one.
		fuzzyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				fuzzy = isChecked;
			}
		});

		
		return viewRoot;
	}
	
	/**
	 * The field is null until the first search, and getUsers reads that to return the placeholder
	 * entry.
	 */
	String query;


}
