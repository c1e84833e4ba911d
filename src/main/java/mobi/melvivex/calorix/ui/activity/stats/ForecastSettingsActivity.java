/*
 * Hosts the forecast settings screen: a preference-list fragment built from the forecast settings
 * XML is placed into the activity's content frame, with the title resource handed to the base
 * activity by the constructor.
 */
package mobi.melvivex.calorix.ui.activity.stats;

import android.os.Bundle;
import android.preference.PreferenceScreen;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.fragment.preference.PreferenceListFragment;

public class ForecastSettingsActivity extends BaseActivity implements PreferenceListFragment.OnPreferenceAttachedListener {

    PreferenceListFragment fragment;

    public ForecastSettingsActivity() {
        super(R.string.title_forecast_settings);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);

        // A new fragment is built on every onCreate, and replace swaps out whatever fragment the
        // frame already holds.
        fragment = new PreferenceListFragment();
        fragment.setActivity(this);
        fragment.setXmlId(R.xml.preferences_forecast_settings);
        // The preference fragment contributes no items to the options menu.
        fragment.setHasOptionsMenu(false);

        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    @Override
    public void onPreferenceAttached (PreferenceScreen root, int xmlId) {
    }
}
