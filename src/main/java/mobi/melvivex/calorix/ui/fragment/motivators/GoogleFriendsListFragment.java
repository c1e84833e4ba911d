/*
 * Lists the user's Google contacts as friend rows. onResume creates the adapter once and calls
 * reload, which clears it and runs a Needle task. The background step authenticates with a
 * GoogleHandle, fetches the contacts feed synchronously as XML through GoogleAjaxCallback, and
 * turns each entry into a JSON object with id, name, avatar, emails and phones. Entries without a
 * non-empty name are left out. The UI step adds the collected objects to the adapter, adds a
 * NoItemsRow when nothing was added, refreshes the list and shows any error as a toast.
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

import com.androidquery.AQuery;

import com.androidquery.auth.GoogleHandle;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import com.androidquery.util.XmlDom;

import java.util.List;
import java.util.StringTokenizer;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.ui.adapters.AbstractForeignFriendListAdapter;
import mobi.melvivex.calorix.ui.adapters.GoogleFriendListAdapter;

import needle.Needle;
import needle.UiRelatedTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleFriendsListFragment extends ListFragment {
    private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
    private final static String TAG = "GFriendList";

    protected Activity activity;
    protected ViewGroup viewRoot;
    protected GoogleFriendListAdapter adapter;
    String token = null;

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

        // Only the first resume loads; later resumes reuse the filled adapter.
        if (adapter == null) {
            adapter = new GoogleFriendListAdapter(activity);
            setListAdapter(adapter);
            reload();
        }

        registerForContextMenu(getListView());
    }

    public void reload() {
        // Cleared on the calling thread before the task starts, so a reload does not append to old
        // rows.
        adapter.clear();

        Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {
            String error = null;
            // Filled only by the background step and read by the UI step, which Needle runs after
            // doWork returns.
            JSONArray friends = new JSONArray();

            @Override
            protected Integer doWork() {


                try {

                    GoogleHandle handle = new GoogleHandle(activity, "g.cp", "aq.account");

                    AQuery aq = new AQuery(activity);
                    adapter.setRootAq(aq);

                    GoogleAjaxCallback cb = new GoogleAjaxCallback();
                    cb.url("https://www.google.com/m8/feeds/contacts/default/full?max-results=1000").type(XmlDom.class);
                    // sync blocks until the reply arrives, which is why this runs on a background
                    // thread; when it returns, the callback has filled either result or error.
                    aq.auth(handle).sync(cb);
                    XmlDom xml = cb.getResult();

                    // The adapter gets the handle even when the request failed.
                    adapter.setHandle(handle);
                    // On error the XML is not read; the task returns -1 and the UI step shows the
                    // message.
                    if (cb.getError() != null) {
                        error = cb.getError();
                        return -1;
                    } else {

                        // Each entry child of the feed becomes at most one friend object.
                        List<XmlDom> entries = xml.children("entry");

                        for (int i = 0; i < entries.size(); ++i) {
                            JSONObject user = new JSONObject();

                            XmlDom n = entries.get(i);



                            XmlDom id = n.child("id");

                            if (id != null) {
                                String text = id.text();


                                // The contact id is a URL; keep only its last path segment
                                StringTokenizer st = new StringTokenizer(text, "/");
                                // Empty tokens are skipped, so "a/b/c" and "a/b/c/" both leave
                                // "c"; an empty id text leaves the id stored as an empty string.
                                while (st.hasMoreTokens()) {
                                    text = st.nextToken();
                                }

                                user.put("id", text);
                            }

                            XmlDom name = n.child("title");

                            if (name != null) {
                                user.put("name", name.text());
                            }

                            // Entries without a title, or with an empty one, are logged as "No
                            // name" and skipped.
                            if (user.has("name") && user.getString("name").length() != 0) {
                                try {
                                    // Any exception here, for instance when no image link exists,
                                    // leaves avatar unset without dropping the contact.
                                    XmlDom link = n.child("link", "type", "image/*");
                                    user.put("avatar", link.attr("href"));
                                }
                                catch (Exception e) {
                                }

                                JSONArray emails = new JSONArray();
                                JSONArray phones = new JSONArray();

                                // Each gd:email becomes {"email": its address attribute} and each
                                // gd:phoneNumber below becomes {"phone": its text}, so a contact
                                // with two addresses and one number gets an emails array of two
                                // and a phones array of one.
                                List<XmlDom> emailsList = n.children("gd:email");

                                if (emailsList != null) {
                                    for (int i1 = 0; i1 < emailsList.size(); ++i1) {
                                        XmlDom nn = emailsList.get(i1);

                                        JSONObject email = new JSONObject();

                                        String e = nn.attr("address");

                                        email.put("email", e);

                                        emails.put(email);
                                    }
                                }

                                if (emails.length() > 0)
                                    user.put("emails", emails);

                                List<XmlDom> phonesList = n.children("gd:phoneNumber");

                                if (phonesList != null) {
                                    for (int i1 = 0; i1 < phonesList.size(); ++i1) {
                                        XmlDom nn = phonesList.get(i1);

                                        JSONObject phone = new JSONObject();

                                        String e = nn.text();

                                        phone.put("phone", e);

                                        phones.put(phone);
                                    }
                                }

                                if (emails.length() > 0)
                                    user.put("emails", emails);

                                // Empty arrays are not stored, so a contact with no phone has no
                                // phones key at all.
                                if (phones.length() > 0)
                                    user.put("phones", phones);

                                friends.put(user);
                            }
                            else Log.d(TAG, "No name");
                        }

                        return 0;
                    }
                }
                catch (Exception ee) {
                    // Any failure while authenticating or parsing lands here; friends already
                    // collected stay in the array and are still shown by the UI step.
                    Log.e(TAG, "Couldn't get twitter friends", ee);
                    error = activity.getResources().getString(R.string.google_friends_list_could_not_get_user_list_error);
                    return -1;
                }
            }

            @Override
            protected void thenDoUiRelatedWork(Integer integer) {
                // friends starts as an empty array, so this branch runs even after an error.
                if (friends != null) {
                    for (int i = 0; i < friends.length(); ++i) {
                        try {
                            JSONObject user = (JSONObject)friends.get(i);
                            adapter.add(user);
                        } catch (Exception ee) {
                            Log.e(TAG, "Couldn't add user to list", ee);
                        }
                    }
                    // A placeholder row stands in for an empty result, including after a failure
                    // that added nothing.
                    if (adapter.getCount() == 0) {
                        adapter.add(new AbstractForeignFriendListAdapter.NoItemsRow());
                    }
                }

                adapter.notifyDataSetChanged();

                // error holds either the callback's status text or the localized message from the
                // catch block.
                if (error != null)
                    Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void registerForContextMenu() {
        registerForContextMenu(getListView());
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Used with a blocking call: it records the status and keeps either the parsed XmlDom or an
     * error string; for status 403 with message Forbidden, error reads "Error:Forbidden( code:
     * 403)".
     */
    public static class GoogleAjaxCallback extends AjaxCallback<XmlDom> {

        String error=null;
        XmlDom result;

        @Override
        public void callback(final String url, XmlDom json, final AjaxStatus status) {
            // Keeps the response status on the callback object itself.
            this.status = status;

            if (json != null) {
                result = json;
            } else {
                error = "Error:" + status.getMessage() + "( code: "  + status.getCode() + ")";
            }
        }

        public XmlDom getResult() {
            return result;
        }

        public String getError() {
            return error;
        }
    }


}
