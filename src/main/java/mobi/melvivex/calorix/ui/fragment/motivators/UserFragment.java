/*
 * Shows one user's profile and lets the viewer follow or unfollow them. The user id comes from the
 * fragment arguments. onResume fetches the full user JSON on a background thread, stores it in
 * user, and also sets server, which initGUI later uses for medal URLs. Back on the UI thread,
 * initGUI fills the views and updateMenu shows whichever follow item fits. The follow and unfollow
 * handlers change the shared user object in place, so the menu can switch items without fetching
 * the profile again.
 */
package mobi.melvivex.calorix.ui.fragment.motivators;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.androidquery.AQuery;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.util.CalorixWebApi;
import mobi.melvivex.calorix.util.RemoteImageDrawable;
import mobi.melvivex.calorix.util.ServiceLocator;

import needle.UiRelatedTask;
import needle.Needle;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserFragment extends Fragment {

    protected static final String TAG = "UserFragment";
    Activity activity;
    protected ViewGroup viewRoot;
    AQuery aq;
    /**
     * Read from the arguments in both setArguments and onCreateView, and passed to getUserFull in
     * onResume.
     */
    int userid;
    /**
     * Stays null until getUserFull succeeds; onResume uses null to decide whether to load, and
     * updateMenu uses it to skip work.
     */
    JSONObject user;

    MenuItem menuFollow;
    MenuItem menuUnFollow;

    CalorixWebApi server;

    /**
     * Without this call the fragment would never receive onCreateOptionsMenu.
     */
    public UserFragment() {
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.user_menu_items, menu);

        menuFollow = menu.findItem(R.id.menu_follow);
        menuUnFollow = menu.findItem(R.id.menu_unfollow);

        // Usually the profile has not loaded yet, so the guard in updateMenu skips this call; the
        // load callback in onResume calls updateMenu again.
        updateMenu();

        menuFollow.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Copies the reference when the item is clicked, so the background task updates
                // the user that was on screen at that moment.
                final JSONObject obj = user;

                Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {
                    @Override
                    protected Integer doWork() {
                        try {
                            CalorixWebApi server = ServiceLocator.getService();
                            String sessionKey = CalorixApplication.getInstance().session.getKey();

                            server.followUser(obj.getInt("id"), sessionKey);
                            // Sets the flag locally so updateMenu can swap to the unfollow item
                            // without reloading the profile.
                            obj.put("following", 1);
                        } catch (Throwable e) {
                            Log.e(TAG, "Couldn't unblock user", e);
                            // A result of 1 suppresses the success toast, but updateMenu still
                            // runs and, with the flag unchanged, leaves the menu as it was.
                            return 1;
                        }
                        return 0;
                    }

                    @Override
                    protected void thenDoUiRelatedWork(Integer arg0) {
                        updateMenu();
                        if (arg0 == 0)
                            Toast.makeText(activity, getString(R.string.сhat_user_now_following), Toast.LENGTH_SHORT).show();
                    }
                });
                return true;
            }
        });

        menuUnFollow.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                final JSONObject obj = user;

                Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {
                    @Override
                    protected Integer doWork() {
                        try {
                            CalorixWebApi server = ServiceLocator.getService();
                            String sessionKey = CalorixApplication.getInstance().session.getKey();

                            server.unfollowUser(obj.getInt("id"), sessionKey);
                            // The key is removed rather than set to 0 because updateMenu checks
                            // only whether "following" exists, not its value.
                            obj.remove("following");
                        } catch (Throwable e) {
                            Log.e(TAG, "Couldn't unblock user", e);
                            return 1;
                        }
                        return 0;
                    }

                    @Override
                    protected void thenDoUiRelatedWork(Integer arg0) {
                        updateMenu();
                        if (arg0 == 0)
                            Toast.makeText(activity, getString(R.string.сhat_user_now_not_following), Toast.LENGTH_SHORT).show();
                    }
                });
                return true;
            }
        });
    }

    /**
     * Makes exactly one of follow and unfollow visible, based on whether the user object has a
     * "following" key. It does nothing until both the profile and the menu exist. Only menuFollow
     * is null-checked, because both items are assigned together.
     */
    private void updateMenu() {
        if(user != null && menuFollow != null) {
            if(user.has("following")) {
                menuFollow.setVisible(false);
                menuUnFollow.setVisible(true);
            } else {
                menuFollow.setVisible(true);
                menuUnFollow.setVisible(false);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout is inflated with no parent, so match-parent layout params are set by hand on
        // the next line.
        viewRoot = (ViewGroup) inflater.inflate(R.layout.fragment_user_profile,
                null);
        viewRoot.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        aq = new AQuery(viewRoot);
        if (getArguments() != null)
            userid = getArguments().getInt("userid");
        return viewRoot;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The profile loads once per fragment instance. After a failed load user is still null, so
        // the next resume tries again.
        if(user == null) {
            aq.id(R.id.progress).visible();
            aq.id(R.id.profile).visibility(View.GONE);

            Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {

                String error = null;

                @Override
                protected Integer doWork() {

                    try {
                        server = ServiceLocator.getService();
                        String sessionKey = CalorixApplication.getInstance().session.getKey();
                        // This runs on the background thread; the UI callback below reads user
                        // only after doWork has returned.
                        user = server.getUserFull(userid, sessionKey);

                    } catch (Throwable e) {
                        Log.e(TAG, "Couldn't get user info", e);
                        // Any failure, including a missing session, ends up here. doWork still
                        // returns 0, so the callback relies on error, not on the return value.
                        error = getResources().getString(R.string.user_page_could_not_get_user_info_error);
                    }
                    return 0;
                }

                @Override
                protected void thenDoUiRelatedWork(Integer arg0) {
                    if (user != null) {
                        initGUI();
                        updateMenu();
                    }

                    aq.id(R.id.progress).gone();

                    // When loading fails, the profile container stays hidden and only the toast
                    // appears.
                    if (error != null) {
                        Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                    } else {
                        aq.id(R.id.profile).visible();
                    }
                }
            });

        }
    }

    /**
     * Fills the profile views from user. One try block covers every step, so a missing or mistyped
     * key stops rendering at that point and only logs. Everything after it stays in its layout
     * default.
     */
    private void initGUI() {
        try {

            String url = ServiceLocator.getServiceUrl() + "/a?t=p&e=" + user.getInt("id");

            // AQuery loads the avatar asynchronously and shows R.id.progress while the image
            // loads.
            aq.id(R.id.icon).progress(R.id.progress)
                    .image(url, true, true, 0, 0, null, -2, Float.MAX_VALUE);

            aq.id(R.id.username).text(user.getString("username"));

            // The level is spent in half-star units across five stars: more than 1 gives a full
            // star and costs 2, exactly 1 gives a half star and costs 1, otherwise the star is
            // empty. For level 7 that gives full, full, full, half, empty. A level of 10 or more
            // gives five full stars.
            int level = user.getInt("level");

            if(level > 1) {
                aq.id(R.id.star1_full).visible();
                level -= 2;
            } else if(level > 0) {
                aq.id(R.id.star1_half).visible();
                level -= 1;
            } else {
                aq.id(R.id.star1_empty).visible();
            }

            if(level > 1) {
                aq.id(R.id.star2_full).visible();
                level -= 2;
            } else if(level > 0) {
                aq.id(R.id.star2_half).visible();
                level -= 1;
            } else {
                aq.id(R.id.star2_empty).visible();
            }

            if(level > 1) {
                aq.id(R.id.star3_full).visible();
                level -= 2;
            } else if(level > 0) {
                aq.id(R.id.star3_half).visible();
                level -= 1;
            } else {
                aq.id(R.id.star3_empty).visible();
            }

            if(level > 1) {
                aq.id(R.id.star4_full).visible();
                level -= 2;
            } else if(level > 0) {
                aq.id(R.id.star4_half).visible();
                level -= 1;
            } else {
                aq.id(R.id.star4_empty).visible();
            }

            // The fifth star is the last, so level is not reduced any further.
            if(level > 1) {
                aq.id(R.id.star5_full).visible();
            } else if(level > 0) {
                aq.id(R.id.star5_half).visible();
            } else {
                aq.id(R.id.star5_empty).visible();
            }

            if (user.has("medals")) {
                // One ImageView is appended per medal, so the container should start empty.
                // initGUI runs only after a successful load, which onResume does once.
                LinearLayout medals = (LinearLayout)aq.id(R.id.medals).getView();

                JSONArray jarr = user.getJSONArray("medals");
                int padding = (int)getResources().getDimension(R.dimen.user_medal_icon_padding);
                for(int i=0; i<jarr.length(); i++) {
                    JSONObject jobj = (JSONObject)jarr.get(i);
                    RemoteImageDrawable remoteImage = new RemoteImageDrawable();
                    // Depends on server having been set in onResume's doWork before this UI
                    // callback runs.
                    String url1 = server.getMedalUrl() + jobj.getString("type") + ".png";
                    remoteImage.setUrl(url1);
                    ImageView imgView = new ImageView(activity);
                    imgView.setImageDrawable(remoteImage);
                    imgView.setMinimumWidth((int)getResources().getDimension(R.dimen.user_medal_icon_size));
                    imgView.setMinimumHeight((int)getResources().getDimension(R.dimen.user_medal_icon_size));
                    imgView.setPadding(padding, padding, padding, padding);
                    medals.addView(imgView);

                    // The same URL is also loaded through AQuery into the view that already holds
                    // the RemoteImageDrawable.
                    AQuery view = new AQuery(imgView);
                    view.progress(R.id.progress)
                            .image(url1, true, true, 0, 0, null, -2, Float.MAX_VALUE);
                }

                // Views added at runtime need a new layout pass and a redraw before they show.
                medals.requestLayout();
                medals.invalidate();
            }

            String about = "";

            // Present fields are joined with ", ", so a name "Ann" and age "30" become "Ann, 30".
            // A field with no name before it gets no leading separator.
            if (user.has("name")) about += user.getString("name");
            if (user.has("age")) about += (about.length()>0?", ":"") + user.getString("age");
            if (user.has("birthdate")) about += (about.length()>0?", ":"") + user.getString("birthdate");

            // The about line is shown only if at least one field was present.
            if(about.length() > 0)
                aq.id(R.id.about).text(about).visible();

            String measure = "";

            if (user.has("weightheight")) measure += user.getString("weightheight");
            if (user.has("measures")) measure += (measure.length()>0?", ":"") + user.getString("measures");

            if(measure.length() > 0)
                aq.id(R.id.measures).text(measure).visible();

            if (user.has("logged"))
                aq.id(R.id.logged).text(user.getString("logged")).visible();

        } catch (Exception e) {
            Log.e(TAG, "Couldn't render user profile", e);
        }
    }

    /**
     * Picks up the id as soon as arguments are set, before any view exists. A null bundle makes
     * getInt throw here.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        userid = args.getInt("userid");
    }
}
