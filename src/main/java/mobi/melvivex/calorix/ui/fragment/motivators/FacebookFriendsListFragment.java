/*
 * Shows the signed-in user's Facebook friends in a list. onResume builds the adapter once and
 * calls reload. reload clears the adapter, prepares a FacebookHandle that also treats a 401 status
 * as an expired token, and sends one authorized asynchronous request for the friend list. The
 * callback moves to the main thread, hands the handle and its token to the adapter, gives each
 * friend with an id an avatar address and adds them, falling back to a single placeholder row when
 * none remain. A null reply, or one without a data array, closes the hosting activity instead.
 */
package mobi.melvivex.calorix.ui.fragment.motivators;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import com.androidquery.auth.FacebookHandle;
import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.ui.adapters.AbstractForeignFriendListAdapter;
import mobi.melvivex.calorix.ui.adapters.FacebookFriendListAdapter;
import mobi.melvivex.calorix.ui.fragment.account.SigninFragment;

import needle.Needle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFriendsListFragment extends ListFragment {
    private final static String TAG = "FBFriendList";

    protected Activity activity;
    protected ViewGroup viewRoot;
    /**
     * Created in the first onResume; while it is still null, no load has run yet.
     */
    protected FacebookFriendListAdapter adapter;
    AQuery aq;
    String token = null;
    FacebookHandle handle;

    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.activity = activity;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        viewRoot = (ViewGroup)inflater.inflate(R.layout.fragment_user_list_view, null);
        viewRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return viewRoot;
    }

    public void onResume()
    {
        super.onResume();

        // The null check makes reload run only on the first resume, so returning to the screen
        // keeps the loaded list instead of fetching again.
        if (adapter == null) {
            adapter = new FacebookFriendListAdapter(activity, token);
            setListAdapter(adapter);
            reload();
        }

        registerForContextMenu(getListView());
    }

    public void reload() {
        // Clearing first keeps a repeated reload from appending a second copy of the friends.
        adapter.clear();

        handle = new FacebookHandle(activity, getResources().getString(R.string.facebook_app_id), SigninFragment.FACEBOOK_PERMISSIONS) {



            // A 401 response means the token is no longer valid
            @Override
            public boolean expired(AbstractAjaxCallback<?, ?> cb, AjaxStatus status) {

                if (status.getCode() == 401) {

                    return true;

                } else {

                    return super.expired(cb, status);

                }

            }

        };

        // Single sign-on is enabled on the handle before aq.auth uses it for the request below.
        handle.sso(1000);

        aq = new AQuery(activity);
        // The adapter receives the same AQuery that performs the friend request.
        adapter.setRootAq(aq);

        aq.auth(handle).ajax("https://graph.facebook.com/me/friends?version=1.0&redirect_uri=https://app.example/", JSONObject.class, new AjaxCallback<JSONObject>() {
            String error=null;

            @Override
            public void callback(String url, final JSONObject json, AjaxStatus status) {
                // The adapter, the token field and the activity are touched only inside this
                // runnable, which Needle runs on the main thread.
                Needle.onMainThread().execute(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // The token is read after the authorized call has returned, so the
                            // adapter gets whatever token the handle holds at that point.
                            token = handle.getToken();
                            adapter.setToken(token);
                            adapter.setHandle(handle);
                            JSONArray arr = new JSONArray();

                            // A null object, or one without data, ends the hosting activity, so
                            // the list is never filled in that case.
                            if (json == null || !json.has("data")) {
                                activity.finish();
                                return;
                            }

                            JSONArray data = json.getJSONArray("data");

                            for (int i = 0; i < data.length(); ++i) {
                                JSONObject user = data.getJSONObject(i);

                                // Friends without an id are dropped; for id 42 the avatar becomes
                                // the Graph v1.0 picture path for 42.
                                if (user.has("id")) {
                                    user.put("avatar", "https://graph.facebook.com/v1.0/" + user.getString("id") + "/picture");

                                    arr.put(user);
                                }

                            }


                            // Adding in a second pass with a try around each item means one bad
                            // entry is logged and skipped while the rest still appear.
                            for (int i = 0; i < arr.length(); ++i) {
                                try {
                                    JSONObject user = (JSONObject)arr.get(i);
                                    adapter.add(user);
                                } catch (Exception ee) {
                                    Log.e(TAG, "Couldn't add user to list", ee);
                                }
                            }
                            // With zero friends the list shows a single NoItemsRow rather than
                            // staying blank.
                            if (adapter.getCount() == 0) {
                                adapter.add(new AbstractForeignFriendListAdapter.NoItemsRow());
                            }

                            adapter.notifyDataSetChanged();
                        }
                        catch (JSONException e) {
                            // A malformed data array stops processing at that point and stores a
                            // localized message in error.
                            e.printStackTrace();
                            error = getResources().getString(R.string.facebook_friends_list_could_not_get_user_list_error);
                        }
                    }
                });
            }
        });


    }

    public void registerForContextMenu() {
        registerForContextMenu(getListView());
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Collects one JSON reply for later reading: a non-null object becomes result, otherwise error
     * holds the HTTP code, so a 404 gives "Error:404".
     */
    public static class FBAjaxCallback extends AjaxCallback<JSONObject> {

        String error=null;
        JSONObject result;

        @Override
        public void callback(String url, JSONObject json, AjaxStatus status) {
            if (json != null) {
                result = json;
            } else {
                error = "Error:" + status.getCode();
            }
        }

        public JSONObject getResult() {
            return result;
        }

        public String getError() {
            return error;
        }
    }
}
