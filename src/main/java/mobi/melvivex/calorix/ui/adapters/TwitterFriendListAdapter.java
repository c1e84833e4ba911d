/*
 * Invites a Twitter contact by sending a Twitter direct message through AQuery, authorised by the
 * TwitterHandle passed to setHandle. Only after the message call reports no error does a second
 * background task register the invite with the app's server, passing source type 4 and the session
 * key. The steps are chained through callbacks. The first background task only starts the message
 * request, the AQuery callback starts the server task, and that task's UI step either switches the
 * row's buttons to the sent state or shows an error toast.
 */
package mobi.melvivex.calorix.ui.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.androidquery.AQuery;

import com.androidquery.auth.TwitterHandle;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.fragment.motivators.TwitterFriendsListFragment;
import mobi.melvivex.calorix.util.CalorixWebApi;
import mobi.melvivex.calorix.util.ServiceLocator;
import mobi.melvivex.calorix.util.WSError;

import needle.Needle;
import needle.UiRelatedTask;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class TwitterFriendListAdapter extends AbstractForeignFriendListAdapter {

	/**
	 * Authorisation for the Twitter request; it is read when invite runs, so setHandle must assign
	 * it first.
	 */
	TwitterHandle handle;

    public TwitterFriendListAdapter(Activity activity) {
        super(activity, R.layout.list_item_user);
        // Source type that inviteUser receives for invites sent from this adapter.
        this.sourceType = 4;
    }

    @Override
    protected void invite(int position, final String foreignId, final Button inviteBtn, final Button addBtn, final Button sentBtn, final ProgressBar progress) {
        // The progress bar is shown before the background work starts and is hidden in the message
        // callback on both success and failure.
        progress.setVisibility(View.VISIBLE);
        Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {

            // Error text shared by the message callback and the nested server task, read when the
            // toast message is chosen.
            private String error;

            @Override
            protected Integer doWork() {

                final CalorixWebApi server = ServiceLocator.getService();
                // The session key is read on the background thread before any request, so a
                // session must exist when invite is called.
                final String sessionKey = CalorixApplication.getInstance().session.getKey();
        
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("user_id", foreignId);
                // The message body comes from a string resource, and user_id addresses the message
                // to the invited account.
                params.put("text", activity.getResources().getString(R.string.twitter_friends_msg_body));

                AQuery viewFinder = new AQuery(activity);

                AjaxCallback<JSONObject> callback = new TwitterFriendsListFragment.TwitterAjaxCallback().url("https://api.twitter.com/1.1/direct_messages/new.json").type(JSONObject.class);
                // The request is asynchronous: doWork returns right after starting it, and the
                // result is handled in the callback below.
                viewFinder.auth(handle)
                        .progress(R.id.progress)
                        .ajax("https://api.twitter.com/1.1/direct_messages/new.json", params, JSONObject.class, new AjaxCallback<JSONObject>() {
                            @Override
                            public void callback(String url, JSONObject json, AjaxStatus status) {
                                progress.setVisibility(View.GONE);
                                // A non-null status.getError() counts as failure, and its text is shown
                                // in a long toast. In that case the buttons stay unchanged.
                                if (status.getError() != null) {
                                    error = status.getError();

                                    Toast.makeText(activity,
                                            error != null ? error : activity.getResources().getString(R.string.sync_error_server_unavailable),
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    Log.d("AbstractForeignFriendListAdapter", status.getMessage() != null ? status.getMessage() : "null");
                                    // inviteUser runs as a separate background task. Its failures
                                    // are logged, stored in error and shown in a long toast.
                                    Needle.onBackgroundThread().execute(new UiRelatedTask<Boolean>() {
                                        @Override
                                        protected Boolean doWork() {
                                            try {
                                                server.inviteUser(foreignId, sourceType, "", sessionKey);
                                                return true;
                                            } catch (Exception e) {
                                                Log.e("AbstractForeignFriendListAdapter", "Inviting failed", e);
                                                error = e.getMessage();
                                            } catch (WSError e) {
                                                error = e.getMessage();
                                            }
                                            // Both catch paths fall through to false, which leaves
                                            // the buttons unchanged and leads to the error toast.
                                            return false;
                                        }

                                        // The buttons switch to the sent state only once inviteUser
                                        // succeeds.
                                        @Override
                                        protected void thenDoUiRelatedWork(Boolean ok) {
                                            if (ok) {
                                                inviteBtn.setVisibility(View.GONE);
                                                addBtn.setVisibility(View.GONE);
                                                sentBtn.setVisibility(View.VISIBLE);
                                            } else {
                                                Toast.makeText(activity,
                                                        error != null ? error : activity.getResources().getString(R.string.sync_error_server_unavailable),
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                // The returned 0 carries no meaning, and the matching UI step below does nothing.
                return 0;
            }

            @Override
            protected void thenDoUiRelatedWork(Integer result) {

            }
        });

    }

	/**
	 * Stores the Twitter authorisation used by later invite calls.
	 */
	public void setHandle(TwitterHandle handle) {
		this.handle = handle;
	}
}
