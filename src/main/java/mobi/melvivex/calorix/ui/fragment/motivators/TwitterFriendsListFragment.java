/*
 * Lists the authenticated Twitter account's followers in a list fragment. onResume creates the
 * adapter on the first resume only, and loads data once at that point. reload does the network
 * work on a background thread: it authorizes with the app's consumer key and secret, makes a
 * synchronous request to the followers endpoint, and collects the users. It then fills the adapter
 * on the UI thread. The adapter also receives the AQuery instance and the auth handle. Any error
 * text is shown as a long toast once the list has been updated.
 */
package mobi.melvivex.calorix.ui.fragment.motivators;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.androidquery.auth.TwitterHandle;
import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.ui.adapters.AbstractForeignFriendListAdapter;
import mobi.melvivex.calorix.ui.adapters.TwitterFriendListAdapter;

import needle.Needle;
import needle.UiRelatedTask;

import org.json.JSONArray;
import org.json.JSONObject;

import com.androidquery.AQuery;

public class TwitterFriendsListFragment extends ListFragment {

	protected ViewGroup viewRoot;
	protected Activity activity;
	protected TwitterFriendListAdapter adapter;
	private static final String TAG = "TwitterFriendsList";
	
	public TwitterFriendsListFragment() {
	}	
	
	/**
	 * This callback stores either the parsed JSON or a readable error. The caller checks getError
	 * first and uses getResult only when no error was recorded.
	 */
	public static class TwitterAjaxCallback extends AjaxCallback<JSONObject>{
        String error = null;
        JSONObject result;

		public TwitterAjaxCallback() {
		}

        @Override
        public void callback(String url, JSONObject json, AjaxStatus status) {
            this.status = status;
            if (json != null) {
                result = json;
            } else {
                // For example, a status with message "Unauthorized" and code 401 gives
                // "Error:Unauthorized( code: 401)".
                error = "Error:"+ status.getMessage()+ "( code: "+status.getCode()+")";
            }
        }

        @Override
        public JSONObject getResult() {
            return result;
        }

        public String getError() {
            return error;
        }
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}	

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		viewRoot = (ViewGroup) inflater.inflate(R.layout.fragment_user_list_view, null);
		viewRoot.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.FILL_PARENT));
		
		return viewRoot;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Creating the adapter only when it is null stops later resumes from reloading or
		// duplicating the list.
		if (adapter == null){
			adapter = new TwitterFriendListAdapter(activity);
			setListAdapter(adapter);
			reload();
		}
		
		registerForContextMenu(getListView());
	}	
	
	public void reload(){
		// The adapter is cleared on the calling thread before the background work starts, so old
		// rows disappear right away.
		adapter.clear();
		Needle.onBackgroundThread().execute(
				new UiRelatedTask<Integer>() {
					
					String error = null;
					JSONArray friends = new JSONArray();

					@Override
					protected Integer doWork() {

						
						try {
							// Authorize
							TwitterHandle handle = new TwitterHandle(activity, getResources().getString(R.string.twitter_consumer_key), getResources().getString(R.string.twitter_consumer_secret)) {
								@Override
								public boolean expired(AbstractAjaxCallback<?, ?> callback,
										AjaxStatus status) {
									// A 401 response is treated as expired authorization; any
									// other status falls back to the handle's default check.
									if (status.getCode() == 401) {
										return true;
									} else {
										return super.expired(callback,
												status);
									}
								}
							};
							
							AQuery aq = new AQuery(activity);
							adapter.setRootAq(aq);
	
							// Obtain followers
							final String url = "https://api.twitter.com/1.1/followers/list.json";
							TwitterAjaxCallback cb = new TwitterAjaxCallback();
							cb.url(url).type(JSONObject.class);
							// sync blocks this background thread until the response arrives, so cb
							// holds its result or error by the next line.
							aq.auth(handle).sync(cb);

							JSONObject response = cb.getResult();
							adapter.setHandle(handle);
							
							// When json was null the callback has already set an error, so this
							// check runs before the response is used.
							if (cb.getError() != null) {
								this.error = cb.getError();
								return -1;
							}
							
							if (response.has("users")){
								
								JSONArray tweets = response.getJSONArray("users");
								for(int i = 0; i < tweets.length(); i++){
									JSONObject tweet = (JSONObject) tweets.get(i);
									// Only entries with an "id" are kept; each kept entry gets an
									// "avatar" field copied from "profile_image_url".
									if (tweet.has("id")){
                                        // If "profile_image_url" is missing, getString throws and
                                        // the catch below records the generic error. Users
                                        // collected before that point remain in friends and are
                                        // still shown.
                                        tweet.put("avatar", tweet.getString("profile_image_url"));
										friends.put(tweet);
									}								
								}
							}
							return 0;
						} catch (Exception e) {
							Log.e(TAG, "Couldn't get twitter friends", e);
							this.error = getResources().getString(R.string.twitter_friends_list_could_not_get_user_list_error); 
							return -1;
						}

					}
					
					@Override
					protected void thenDoUiRelatedWork(Integer status) {
						// The returned status is not checked here; friends holds whatever was
						// gathered, and error alone decides whether a toast appears.
						if (friends != null){
							for (int i = 0; i < friends.length(); i++) {
								try {
									JSONObject user = (JSONObject) friends.get(i);
									adapter.add(user);
								} catch (Exception e) {
									Log.e(TAG, "Couldn't add user to list" ,e);
								}

							}
							// An empty result becomes a single NoItemsRow placeholder, so the list
							// is never blank.
							if (adapter.getCount() == 0){
								adapter.add(new AbstractForeignFriendListAdapter.NoItemsRow());
							}
						}
						
						
						adapter.notifyDataSetChanged();
						
						if (this.error != null){
							Toast.makeText(activity, this.error, Toast.LENGTH_LONG).show();
						}
					}

				});		

	}
	
	public void registerForContextMenu(){
		registerForContextMenu(getListView());
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}	
}
