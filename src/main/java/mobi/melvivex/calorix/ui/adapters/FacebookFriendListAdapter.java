/*
 * Invites a friend from a social network: invite posts a feed message through the graph API with
 * the stored token and app id, then registers the invite with the app's web service, all on a
 * background thread. The result code then sets the button states on the UI thread. setHandle must
 * be called before invite, because the background work signs in through the handle.
 */
package mobi.melvivex.calorix.ui.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.androidquery.auth.FacebookHandle;

import java.io.IOException;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.fragment.motivators.FacebookFriendsListFragment;
import mobi.melvivex.calorix.util.CalorixWebApi;
import mobi.melvivex.calorix.util.ServiceLocator;
import mobi.melvivex.calorix.util.WSError;

import needle.Needle;
import needle.UiRelatedTask;

import org.json.JSONObject;

import com.androidquery.AQuery;

public class FacebookFriendListAdapter extends AbstractForeignFriendListAdapter {

	FacebookHandle handle;
	String token;
	
	public FacebookFriendListAdapter(Activity context, String token) {
		super(context, R.layout.list_item_user);
		sourceType = 1;
		this.token = token;
	}

	@Override
	protected void invite(int position, final String foreignId, final Button inviteBtn, final Button addBtn,
			final Button sentBtn, final ProgressBar progress) {
		
		// The spinner is shown before the background work starts and is hidden afterwards,
		// whatever the result.
		progress.setVisibility(View.VISIBLE);
		Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {
			
			// Holds the graph callback or service error message. It stays null on IOException, so
			// the generic server-unavailable text is shown instead.
			String error;
			
			@Override
			protected Integer doWork() {
				CalorixWebApi service = ServiceLocator.getService();
				final String key = CalorixApplication.getInstance().session.getKey();
											
				try {
					String url = "https://graph.facebook.com/v1.0/"+foreignId+"/feed?redirect_uri=https://redirect.example/access_token="+token
							+ "&app_id=" + activity.getResources().getString(R.string.facebook_app_id)
							+ "&message=" + activity.getResources()
							.getString(R.string.scan_addres_sms_body);
					
					// Signs in through the handle before the request, because query.auth below
					// uses it.
					handle.sso(1000);
					
					AQuery query = new AQuery(activity);
					
					FacebookFriendsListFragment.FBAjaxCallback c = new FacebookFriendsListFragment.FBAjaxCallback();
					c.url(url).type(JSONObject.class);
					// sync blocks until the response arrives, which is acceptable only because
					// this runs on the background thread.
					query.auth(handle).progress(R.id.progress).sync(c);
					
					if (c.getError() != null) {
						error = c.getError();
						return -1;
					}
					
					JSONObject jobj = c.getResult();
						
					Log.d("AbstractForeignFriendListAdapter", jobj.toString());
										
					// The invite is registered with the service only after the graph post returned
					// no error.
					service.inviteUser(foreignId, sourceType, token, key);					
				} catch( IOException e ) {
					return -1;
				} catch( WSError e ) {
					error = e.getMessage();
					return -1;
				}												
										
				return 0;
			}

			@Override
			protected void thenDoUiRelatedWork(Integer code) {
				progress.setVisibility(View.GONE);							
				// On success (code 0) the invite and add buttons are swapped for the sent button,
				// and any other code shows a toast.
				if( code == 0  ) {
					inviteBtn.setVisibility(View.GONE);
					addBtn.setVisibility(View.GONE);
					sentBtn.setVisibility(View.VISIBLE);						
				} else {
					Toast.makeText(activity, error == null ? activity.getResources().getString(R.string.sync_error_server_unavailable) : error, Toast.LENGTH_LONG).show();	
				}
			}
		});
	}

	public void setHandle(FacebookHandle handle) {
		this.handle = handle;
	}

	public void setToken(String token) {
		this.token = token;
	}
	
	

}
