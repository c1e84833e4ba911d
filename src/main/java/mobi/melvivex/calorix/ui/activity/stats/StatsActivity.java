/*
 * Shows statistics by placing a stats fragment into the content frame after creation has finished,
 * and reloads that fragment whenever a started activity returns. The fragment is only created in
 * onPostCreate, so onActivityResult relies on that step having run.
 */
package mobi.melvivex.calorix.ui.activity.stats;

import android.content.Intent;
import android.os.Bundle;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.fragment.stats.StatsFragment;

public class StatsActivity extends BaseActivity {

    StatsFragment fragment;

    public StatsActivity() {
        super(R.string.title_stats);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sets the sliding menu's above-content touch mode to 0 before the fragment is attached.
        getSlidingMenu().setTouchModeAbove(0);

        fragment = new StatsFragment();
        fragment.setActivity(this);

        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    /**
     * Request code, result code and data are all ignored; any returning activity triggers a full
     * reload of the fragment.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        fragment.reload();
    }
}
