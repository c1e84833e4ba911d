/*
 * Hosts the mission tabs: child fragments given through setTabs are paged by a ViewPager under a
 * TabPageIndicator. setTabs must be called before onCreateView, and each tab's arguments must hold
 * a "title" string. Recording callbacks set an icon on the track tab at position 1, and starting
 * or resuming a mission switches to that tab. The editMode flag is read only in onActivityCreated,
 * to open on the track tab.
 */
package mobi.melvivex.calorix.ui.fragment.mission;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.Mission;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.bo.Track;
import mobi.melvivex.calorix.ui.activity.mission.MissionActivity;

public class MissionFragment extends Fragment implements MissionActivity.MissionStateListener {

  /**
   * Read by getIconResId for the track tab; 0 gives that tab no icon.
   */
  int trackTabIcon = 0;
  public static final int TRACK_TAB_POSITION = 1;
  List<Fragment> tabs;
  FragmentAdapter adapter;
  ViewPager pager;
  TabPageIndicator indicator;
  Activity activity;
  protected ViewGroup viewRoot;
  Mission mission;
  AQuery query;
  boolean editMode = false;
  protected static final String TAG = "MissionFragment";

  /**
   * As an inner class, the adapter reads the outer trackTabIcon. fragments and titles are parallel
   * lists that add keeps in step.
   */
  public class FragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
    List<Fragment> fragments = new ArrayList<Fragment>();

    List<String> titles = new ArrayList<String>();

    public FragmentAdapter(FragmentManager fm) {
      super(fm);
    }

    public void add(Fragment fragment, String title) {
      fragments.add(fragment);
      titles.add(title);
    }

    @Override
    public int getCount() {
      return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
      return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return titles.get(position);
    }

    @Override
    public int getIconResId(int index) {
      // For example, while recording, index 1 gets ic_rec_mini_icon and every other index gets 0.
      return index == TRACK_TAB_POSITION ? trackTabIcon : 0;
    }

  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    if (editMode) {
      if (mission != null) {
        // Runs after onCreateView, so pager exists. It opens on the track tab only when this
        // mission's track is the one the profile is recording.
        if (mission.getTrackId() > 0 && UserProfile.getInstance().getRecordingTrackId() == mission.getTrackId()) {
          pager.setCurrentItem(TRACK_TAB_POSITION);
        }
      }
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.activity = activity;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    viewRoot = (ViewGroup) inflater.inflate(R.layout.fragment_mission_view, null);
    viewRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    query = new AQuery(activity, viewRoot);
    // A child fragment manager is used because the tabs are nested inside this fragment.
    adapter = new FragmentAdapter(getChildFragmentManager());
    for (Fragment frag : tabs) {
      adapter.add(frag, frag.getArguments().getString("title"));
    }
    pager = (ViewPager) viewRoot.findViewById(R.id.pager);
    pager.setAdapter(adapter);

    indicator = (TabPageIndicator) viewRoot.findViewById(R.id.indicator);
    indicator.setViewPager(pager);

    return viewRoot;
  }

  @Override
  public void pauseRecording(Mission mission) {
    // Pausing and starting both show the recording icon. notifyDataSetChanged makes the indicator
    // rebuild its tabs and read the icons again; indicator is null until onCreateView.
    trackTabIcon = R.drawable.ic_rec_mini_icon;
    indicator.notifyDataSetChanged();
  }

  public void setActivity(Activity activity) {
    this.activity = activity;
  }

  public void setMission(Mission mission) {
    this.mission = mission;
  }

  public void setTabs(List<Fragment> tabs) {
    this.tabs = tabs;
  }

  @Override
  public void startRecording(Mission mission) {
    trackTabIcon = R.drawable.ic_rec_mini_icon;
    indicator.notifyDataSetChanged();
  }

  @Override
  public void stopRecording(Mission mission) {
    // Clearing to 0 removes the icon once the indicator rebuilds its tabs.
    trackTabIcon = 0;
    indicator.notifyDataSetChanged();
  }

  @Override
  public void commit(Mission mission) {
    // nothing to do
  }

  @Override
  public void edit(Mission mission) {
    // Only the flag changes; it takes effect the next time onActivityCreated runs.
    editMode = true;
  }

  @Override
  public void loadTrack() {
    // nothing to do

  }

  @Override
  public void missionCanceled(Mission mission) {
    // nothing to do

  }

  @Override
  public void missionComplete(Mission mission) {
    // nothing to do

  }

  @Override
  public void missionResumed(Mission mission, Track track) {
    // pager is null before onCreateView, so this needs the view built.
    pager.setCurrentItem(TRACK_TAB_POSITION);
  }

  @Override
  public void missionStarted(Mission mission, Track track) {
    pager.setCurrentItem(TRACK_TAB_POSITION);
  }

  @Override
  public void connectionStatusChanged() {
  }

  @Override
  public void unedit(Mission mission) {
    editMode = false;
  }

  public TabPageIndicator getIndicator() {
    return indicator;
  }

  
}
