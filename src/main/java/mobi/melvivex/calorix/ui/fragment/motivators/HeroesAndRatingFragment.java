/*
 * Shows a horizontal strip of hero users and buttons that open ranked user lists. onCreateView
 * builds an empty HeroesHorizontalViewAdapter, opens a user's profile when a hero is tapped, and
 * wires five buttons that each start TopUserListActivity with a userTitle from 0 to 4. onResume,
 * when the strip is empty and no load is running, fetches heroes on a background thread. It then
 * parses each hero into a UserValue on the UI thread, hides the progress indicator, and either
 * shows the strip or a toast with the error. The heroesLoading flag is shared between onResume and
 * that task.
 */
package mobi.melvivex.calorix.ui.fragment.motivators;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.androidquery.AQuery;

import com.meetme.android.horizontallistview.HorizontalListView;

import java.util.ArrayList;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.inmemory.UserValue;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.activity.motivators.HeroesActivity;
import mobi.melvivex.calorix.ui.activity.motivators.TopUserListActivity;
import mobi.melvivex.calorix.ui.activity.motivators.UserActivity;
import mobi.melvivex.calorix.ui.adapters.HeroesHorizontalViewAdapter;
import mobi.melvivex.calorix.util.CalorixWebApi;
import mobi.melvivex.calorix.util.ServiceLocator;

import needle.Needle;
import needle.UiRelatedTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class HeroesAndRatingFragment extends Fragment {
    protected final static String TAG = "HeroesAndRatingFragment";

    Activity activity;
    protected ViewGroup viewRoot;
    AQuery aq;
    HeroesHorizontalViewAdapter heroHorizontalAdapter;
    /**
     * True from the start of a fetch until its UI step runs, so a resume during a fetch does not
     * start a second one.
     */
    private boolean heroesLoading;

    CalorixWebApi server;

    public HeroesAndRatingFragment()
    {
        setHasOptionsMenu(true);
    }

    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.activity = activity;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        viewRoot = (ViewGroup)inflater.inflate(R.layout.fragment_motivators, null);
        aq = new AQuery(viewRoot);

        // A new empty adapter on each view creation means onResume fetches again after the view is
        // rebuilt.
        heroHorizontalAdapter = new HeroesHorizontalViewAdapter(
                activity, new ArrayList<UserValue>());

        final HorizontalListView foodHorizontal = (HorizontalListView)aq.id(R.id.heroes_horizontal).getView();

        foodHorizontal.setAdapter(heroHorizontalAdapter);
        foodHorizontal.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                // The tapped hero's user id travels to UserActivity under the key "userid".
                UserValue hero = heroHorizontalAdapter.getItem(position);

                Intent intent = new Intent(activity, UserActivity.class);

                Bundle b = new Bundle();
                b.putInt("userid", hero.getUser());

                intent.putExtras(b);

                startActivity(intent);

            }

        });

        // Opens the full heroes screen with an empty bundle.
        aq.id(R.id.btn_show_heroes).clickable(true).getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, HeroesActivity.class);

                Bundle b = new Bundle();

                intent.putExtras(b);

                startActivity(intent);
            }
        });

        // Each top button passes its own index as userTitle: btn_top_0 sends 0, and so on through
        // btn_top_4, which sends 4.
        aq.id(R.id.btn_top_0).clickable(true).getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, TopUserListActivity.class);

                Bundle b = new Bundle();
                b.putInt("userTitle", 0);

                intent.putExtras(b);

                startActivity(intent);
            }
        });

        aq.id(R.id.btn_top_1).clickable(true).getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, TopUserListActivity.class);

                Bundle b = new Bundle();
                b.putInt("userTitle", 1);

                intent.putExtras(b);

                startActivity(intent);
            }
        });

        aq.id(R.id.btn_top_2).clickable(true).getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, TopUserListActivity.class);

                Bundle b = new Bundle();
                b.putInt("userTitle", 2);

                intent.putExtras(b);

                startActivity(intent);
            }
        });aq.id(R.id.btn_top_3).clickable(true).getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, TopUserListActivity.class);

                Bundle b = new Bundle();
                b.putInt("userTitle", 3);

                intent.putExtras(b);

                startActivity(intent);
            }
        });
        aq.id(R.id.btn_top_4).clickable(true).getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, TopUserListActivity.class);

                Bundle b = new Bundle();
                b.putInt("userTitle", 4);

                intent.putExtras(b);

                startActivity(intent);
            }
        });

        return viewRoot;
    }

    public void onResume()
    {
        super.onResume();

        // Both checks are needed: an empty adapter alone would also be true while a fetch is still
        // running.
        if (heroHorizontalAdapter.getCount() == 0 && !heroesLoading) {
            aq.id(R.id.heroes_horizontal_progress).visible();
            aq.id(R.id.heroes_horizontal).gone();


            // Set on the main thread before the task is queued, and cleared only in the UI step.
            heroesLoading = true;
            Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {
                String error = null;
                JSONArray heroes = null;

                @Override
                protected Integer doWork() {

                    try {
                        // Calls the web service with the current session key; any Throwable leaves
                        // heroes null and sets a localized error.
                        heroes = ServiceLocator.getService().getHeroes(0, 10, true, CalorixApplication.getInstance().session.getKey());
                    }
                    catch (Throwable t) {
                        Log.e(TAG, "Couldn't get heroes", t);
                        error = getResources().getString(R.string.select_user_could_not_get_user_list_error);
                    }

                    // Returns 0 even on failure; the UI step decides by heroes and error instead.
                    return 0;
                }

                @Override
                protected void thenDoUiRelatedWork(Integer integer) {
                    heroesLoading = false;
                    // A null heroes array adds nothing; if one element fails to parse, it is
                    // logged and the others still load.
                    if (heroes != null) {
                        for (int i = 0; i < heroes.length(); ++i) {
                            try {
                                UserValue food = UserValue.parse((JSONObject) heroes.get(i));
                                heroHorizontalAdapter.add(food);
                            } catch (Exception ee) {
                                Log.e(TAG, "Couldn't add user to list", ee);
                            }
                        }
                    }

                    heroHorizontalAdapter.notifyDataSetChanged();

                    // The progress indicator goes away in both outcomes, but the strip becomes
                    // visible only when no error was recorded. After a failure the strip stays
                    // hidden, and the next resume retries because the adapter is still empty.
                    aq.id(R.id.heroes_horizontal_progress).gone();

                    if (error != null)
                        Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                    else
                        aq.id(R.id.heroes_horizontal).visible();
                }
            });
        }
    }

    /**
     * Replaces the activity stored by onAttach, which the listeners and the toast use.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
