/*
 * Lists friends from an external source, given as JSON rows, and builds each friend's row only
 * once, caching it under the row's "id". After building a row, it asks the web API on a background
 * thread whether that id is already invited, can be added, or neither, and then shows the matching
 * button. Rows of the marker type NoItemsRow render a "not found" layout, while EmptyRow markers
 * and missing items render a blank view. Subclasses implement invite, which both the invite and
 * add buttons call with the row's buttons and progress bar.
 */
package mobi.melvivex.calorix.ui.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.AbstractAQuery;

import java.util.HashMap;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.util.CalorixWebApi;
import mobi.melvivex.calorix.util.ServiceLocator;
import mobi.melvivex.calorix.util.WSError;

import needle.UiRelatedTask;
import needle.Needle;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract  class AbstractForeignFriendListAdapter extends ArrayAdapter<JSONObject> {
    protected static final String TAG = "AbstractForeignFriendListAdapter";

    protected Activity activity;
    /**
     * Passed unchanged to every searchEmails call.
     */
    protected int sourceType;
    /**
     * aq inflates row layouts, aq2 is recycled onto each newly built row to bind its children, and
     * rootAq is set through setRootAq.
     */
    protected AQuery aq, aq2, rootAq;

    /**
     * Maps a friend id to its built row; entries are added but never removed, so the buttons and
     * status lookup for an id run only once for the adapter's lifetime.
     */
    HashMap<String, View> viewHashMap;

    /**
     * Marker item: an instance that is not an EmptyRow renders the "not found" layout instead of a
     * friend.
     */
    public static class NoItemsRow extends JSONObject{
    }

    /**
     * Also a NoItemsRow, which is why getView tests for EmptyRow inside the NoItemsRow branch.
     */
    public static class EmptyRow extends NoItemsRow{
    }

    public static View getEmptyView(View parent){
        return new View(parent.getContext());
    }

    public AbstractForeignFriendListAdapter(Activity activity, int sourceType) {
        super(activity, R.layout.list_item_user);

        this.activity = activity;
        this.sourceType = sourceType;

        aq = new AQuery(activity);
        aq2 = new AQuery(activity);

        viewHashMap = new HashMap<String, View>();
    }

    /**
     * convertView is not reused for friend rows; the cached row for the id is returned instead.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        JSONObject it = null;

        // A position past the current count leaves the item null, which yields a blank view rather
        // than an index error.
        if (getCount() > position){
            it = getItem(position);
        }

        View v = convertView;

        if (it != null) {
            if (it instanceof NoItemsRow){
                if (it instanceof EmptyRow) {
                    v = getEmptyView(parent);
                } else {
                    v = aq.inflate(v, R.layout.list_item_not_found, parent);
                }
            } else {
                //Reuse the view already built for this foreign ID

                try {
                    // If "id" or "name" is missing, the JSONException is logged below and whatever
                    // v holds at that moment is returned.
                    final String foreignId = it.getString("id");
                    // A cache hit skips all binding and the server lookup, so a row keeps the
                    // status it showed when it was first built.
                    v = viewHashMap.get(foreignId);

                    if (v == null){
                        v = aq.inflate(v, R.layout.list_item_foreign_friend, parent);
                        viewHashMap.put(foreignId, v);

                        // Points aq2 at the new row so the following id() lookups search inside
                        // it.
                        AbstractAQuery aqv = ((AQuery)aq2.recycle(v));

                        // The avatar is optional and is loaded with memory and file caching
                        // enabled.
                        if (it.has("avatar")){
                            String avatarUrl = it.getString("avatar");
                            ((AQuery)aqv.id(R.id.icon)).image(avatarUrl, true, true, 0, 0, null, -2, Float.MAX_VALUE);
                        }

                        ((AQuery)aqv.id(android.R.id.text2)).text(it.getString("name"));


                        final Button inviteBtn = ((AQuery)aqv.id(R.id.btn_invite)).getButton();
                        final Button addBtn = ((AQuery)aqv.id(R.id.btn_add)).getButton();
                        final Button sentBtn = ((AQuery)aqv.id(R.id.btn_sent)).getButton();
                        final ProgressBar progress = ((AQuery)aqv.id(R.id.progress)).getProgressBar();

                        // All three buttons stay hidden until the lookup decides which one to
                        // show.
                        inviteBtn.setVisibility(View.GONE);
                        addBtn.setVisibility(View.GONE);
                        sentBtn.setVisibility(View.GONE);

                        // The invite and add buttons both route to invite, and the subclass uses
                        // the passed views to update the row afterwards.
                        View.OnClickListener listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                invite(position, foreignId, inviteBtn, addBtn, sentBtn, progress);
                            }
                        };

                        inviteBtn.setOnClickListener(listener);

                        addBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            invite(position, foreignId, inviteBtn, addBtn, sentBtn, progress);
                            }
                        });

                        //INVITE, ADD, SENT

                        progress.setVisibility(View.VISIBLE);
                        ((AQuery)aqv.id(R.id.progress)).visible();

                        // doWork runs in the background and returns 2 for invited, 1 for addable
                        // or 0 otherwise; thenDoUiRelatedWork then applies that code on the UI
                        // thread.
                        Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {
                            // Set on the background thread and read later in thenDoUiRelatedWork.
                            boolean serverError;

                            @Override
                            protected Integer doWork() {
                                CalorixWebApi api = ServiceLocator.getService();
                                String apiKey = CalorixApplication.getInstance().session.getKey();

                                try {
                                    JSONArray arr = api.searchEmails(foreignId, sourceType, apiKey);

                                    // Scans in order and stops at the first match. For example,
                                    // [{"result":3},{"invited":true}] returns 1 at index 0, and an
                                    // item without "invited" or "result" throws, which ends up as
                                    // 0.
                                    for (int i = 0; i < arr.length(); i++) {
                                        JSONObject item = arr.getJSONObject(i);

                                        if (item.has("invited")) {
                                            return 2;
                                        } else
                                        if (item.getInt("result") == 3) {
                                            return 1;
                                        }
                                    }

                                    return 0;
                                } catch (Exception e) {
                                    Log.e(TAG, "Couldnt check email list", e);
                                } catch (WSError e) {
                                    serverError = true;
                                    Log.e(TAG, "Couldnt check email list", e);
                                }

                                // Reached only after a failure, so the row falls back to showing
                                // the invite button.
                                return 0;
                            }

                            @Override
                            protected void thenDoUiRelatedWork(Integer result) {
                                progress.setVisibility(View.GONE);
                                if (serverError) {
                                    Toast.makeText(activity, R.string.sync_error_server_unavailable, Toast.LENGTH_LONG).show();
                                }

                                // Exactly one of the three buttons becomes visible, and any result
                                // other than 1 or 2 shows invite.
                                if (result == 1){
                                    inviteBtn.setVisibility(View.GONE);
                                    sentBtn.setVisibility(View.GONE);
                                    addBtn.setVisibility(View.VISIBLE);
                                } else if (result == 2){
                                    inviteBtn.setVisibility(View.GONE);
                                    sentBtn.setVisibility(View.VISIBLE);
                                    addBtn.setVisibility(View.GONE);
                                } else {
                                    inviteBtn.setVisibility(View.VISIBLE);
                                    sentBtn.setVisibility(View.GONE);
                                    addBtn.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Couldnt parse friend info", ex);
                }
            }
        } else {
            //We have empty row
            v = getEmptyView(parent);
        }

        return v;
    }

    /**
     * Called on the UI thread from a button click; position is the one captured when the row was
     * first built, because cached rows are never rebound.
     */
    protected abstract void invite (final int position, final String foreignId, final Button inviteBtn,
                             final Button addBtn, final Button sentBtn, final ProgressBar progress);

    public void setRootAq (AQuery rootAq) {
        this.rootAq = rootAq;
    }
}
