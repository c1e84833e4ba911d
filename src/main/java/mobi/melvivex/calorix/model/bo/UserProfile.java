/*
 * Keeps the app's user settings in one private SharedPreferences file and exposes them as typed
 * getters and setters on a lazily created singleton. getInstance builds the object, asks the
 * application's database helper for a writable database, then calls load. load keeps the
 * preferences handle, caches a few values in fields, rebuilds the Session on the application and
 * reads a last-modified timestamp for each synced key. Most setters write straight through with
 * commit, but the cached fields and the timestamp map reach storage only when save runs.
 * getModifiedProperties and storePreferences turn profile and goal values into KeyValueRecord
 * lists and back, carrying each key's timestamp along.
 */
package mobi.melvivex.calorix.model.bo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.util.sync.entity.Session;

public class UserProfile {
	
	private static final String TAG = "Profile";

	/**
	 * The one shared instance, created on the first getInstance call; every caller works on the
	 * same cached fields and timestamp map.
	 */
	private static UserProfile instance;
	
	CalorixApplication app;
	
	/**
	 * Name of the private preferences file, opened both by getInstance and by getSettings when the
	 * handle is null.
	 */
	public static final String PREFS_NAME = "mobi.melvivex.calorix_preferences";
	/**
	 * Keys starting with this prefix (p_p_10 to p_p_30) or with GOALS_PREFIX (p_g_11 to p_g_30)
	 * hold profile and goal values, and getModifiedProperties returns them whatever their
	 * timestamp.
	 */
	public static final String PREFS_PREFIX = "p_p_";
	public static final String GOALS_PREFIX = "p_g_";
	
	
	
	public static final String GOOGLE_CLOUD_MESSAGING_REG_ID = "p_gcm_reg_id";

	

	public static final String ANDROID_ID = "p_dev_id";
	
	public static final String MISSION_SORT_BY = "p_mission_sort_by";
	public static final String BLOG_MESSAGE_SORT_BY = "p_blog_msg_sort_by";
	public static final String COMMENTS_SORT_BY = "p_cmnt_sort_by";
	
	
	public static final String CALORIC_DEFICIT_PROP = "p_cc"; 
	public static final String DIET_RATIO_PROP = "p_dr_type";
	public static final String DIET_RATIO_FAT_PROP = "p_dr_fat";
	public static final String DIET_RATIO_PROTEIN_PROP = "p_dr_protein";
	public static final String DIET_RATIO_CARB_PROP = "p_dr_carb";
	public static final int DIET_RATIO_CUSTOM = 6;
	
	public static final String PREGNANT_OR_LACTATING_PROP = "p_pregnant";
	
	public static final String STATS_SELECTED_PERIOD = "p_stats_range";
	public static final String STATS_SELECTED_MAIN_TAB = "p_stats_chart";
	public static final String STATS_RATE_KEY = "p_rec_stats_rate";
	public static final String STATS_RATE_DEFAULT = "SPEED";
	
	public static final String ACTIVITY_RECOGNITION_TYPE_KEY = "p_rec_act_type";
	public static final int ACTIVITY_RECOGNITION_TYPE_DEFAULT = 4;
	public static final String AUTO_RESUME_TRACK_RETRY_ATTEMPTS_KEY = "p_rec_auto_resume_attemps";
	public static final int AUTO_RESUME_TRACK_CURRENT_RETRY_DEFAULT = 0;
	public static final String AUTO_RESUME_TRACK_TIMEOUT_KEY = "p_rec_auto_resume_timeout";
	public static final int AUTO_RESUME_TRACK_TIMEOUT_ALWAYS = -1;
	public static final int AUTO_RESUME_TRACK_TIMEOUT_NEVER = 0;
	public static final int AUTO_RESUME_TRACK_TIMEOUT_DEFAULT = 10;
	public static final String MAX_RECORDING_DISTANCE_KEY = "p_rec_max_rec_distance";
	public static final int MAX_RECORDING_DISTANCE_DEFAULT = 200;
	public static final String MIN_RECORDING_INTERVAL_KEY = "p_rec_min_rec_interval";
	public static final int MIN_RECORDING_INTERVAL_DEFAULT = 0;
	/**
	 * The two negative values are named modes, kept apart from the default 0 and from positive
	 * intervals returned by getMinRecordingInterval.
	 */
	public static final int MIN_RECORDING_INTERVAL_ADAPT_ACCURACY = -1;
	public static final int MIN_RECORDING_INTERVAL_ADAPT_BATTERY_LIFE = -2;
	
	public static final String RECORDING_TRACK_ID_KEY = "p_rec_trackId";
	public static final int RECORDING_TRACK_ID_DEFAULT = -1;
	public static final String RECORDING_TRACK_PAUSED_KEY = "p_rec_paused";
	public static final boolean RECORDING_TRACK_PAUSED_DEFAULT = true;
	public static final String RECORDING_GPS_ACCURACY_KEY = "p_rec_gps_accuracy";
	public static final int RECORDING_GPS_ACCURACY_DEFAULT = 50;
	public static final String RECORDING_DISTANCE_INTERVAL_KEY = "p_rec_dis_interval";
	public static final int RECORDING_DISTANCE_INTERVAL_DEFAULT = 2;
	
	
	public static final String INDEX_PA_PROP = "p_dcn_iPa";
	public static final String LOG_USE_MEALS_PROP = "use_meals";
    public static final String LOG_MEALS_PROP = "meals";
    public static final String CACHE_CURRENT_LOG_MEAL_PROP = "cache_current_meal";
    public static final String CACHE_CURRENT_LOG_DATE_PROP = "cache_current_log_date";
    public static final String TIMEZONE_PROP = "p_tz";
    public static final String SYNC_LAST_TIME_PROP = "p_last_sync";
    public static final String BIRTHDAY_PROP = "p_birthday";
    public static final String GENDER_PROP = "p_gender";
    public static final String MANUAL_EER_PROP = "p_mErr";
    public static final String WEIGHT_MEASURE_PROP = "p_weightMeasure";
    public static final String TRIM_LOG_PROP = "p_trim_log";
    public static final String SEARCH_ONLINE_PROP = "p_search_online";
    public static final String TRACK_NAME_KEY = "p_rec_track_name";
    public static final String DEFAULT_ACTIVITY_KEY = "p_rec_default_act";
	public static final String TRACK_NAME_DEFAULT = "LOCATION";
	public static final String DEFAULT_ACTIVITY_DEFAULT = "";
	public static final String SHARE_TRACK_ACCOUNT_DEFAULT = "";
    
    public static final String VOICE_FREQUENCY_KEY = "p_rec_voice_freq";
    public static final int VOICE_FREQUENCY_DEFAULT = 0;
    public static final int FREQUENCY_OFF = 0;

    public static final String PREVIOUS_SCREEN_KEY_PROP = "p_prev_screen";
    public static final String RUNNING_MISSION_STATE_KEY = "p_run_mission_state";
    
    /**
     * Subsection indexes 0 to 8; each one selects its own last-sync slot, so SYNC_SUBSECTION_FOOD
     * (2) reads and writes the key p_last_sync_2.
     */
    public static final int SYNC_SUBSECTION_FOLDERS = 0;
    public static final int SYNC_SUBSECTION_BOOKMARKS = 1;
    public static final int SYNC_SUBSECTION_FOOD = 2;
    public static final int SYNC_SUBSECTION_NUTR_SETTINGS = 3;
    public static final int SYNC_SUBSECTION_PROFILE = 4;
    public static final int SYNC_SUBSECTION_CHAT = 5;
    public static final int SYNC_SUBSECTION_LOGS = 6;
    public static final int SYNC_SUBSECTION_STAT_LOGS = 7;
    public static final int SYNC_SUBSECTION_BLOGS = 8;
    
    public static final String SYNC_USER_ID_PROP = "p_user_id";
    public static final String SYNC_SESSION_KEY_PROP = "p_session_key";
    public static final String SYNC_USER_PROP = "p_user";
    public static final String SYNC_PASSWORD_PROP = "p_password";
    
    /**
     * Appended to a key to store its last-modified time, so the timestamp of p_gender lives under
     * p_gender:modified.
     */
    public static final String PREFS_LAST_MODIFIED_SUFFIX = ":modified";
	public static final int MISSION_TRACKPOINT_MAX_DISTANCE = 100;

	public static final String USER_TRACK_COLOR_MODE_KEY = "p_user_track_color_mode";
	public static final String USER_TRACK_COLOR_MODE_DEFAULT = "USER_SMOOTH";
	public static final String MISSION_TRACK_COLOR_MODE_KEY = "p_mission_track_color_mode";
	public static final String MISSION_TRACK_COLOR_MODE_DEFAULT = "MISSION_SMOOTH";
	public static final String MISSION_SPEECH_KEY = "p_mission_speech";
	public static final boolean MISSION_SPEECH_DEFAULT = true;
	public static final boolean ALLOW_ACCESS_DEFAULT = false;

	public static final String BLOG_MESSAGE_ADD_WATERMARK = "p_blog_wm";
	

	public static final int RUNNING_MISSION_ID_DEFAULT = -1;
	public static final String RUNNING_MISSION_ID_KEY = "p_run_missionId";
	public static final long RUNNING_MISSION_CURSOR_ID_DEFAULT = -1;
	public static final String RUNNING_MISSION_CURSOR_ID_KEY = "p_run_cursorId";

	/**
	 * Values stored under SYNC_FIRST_TIME_TYPE_PROP; getFirstTimeSyncType falls back to
	 * SYNC_FIRST_TIME_DOWNLOAD when nothing was stored.
	 */
	public static final int SYNC_FIRST_TIME_DOWNLOAD = 0;
	public static final int SYNC_FIRST_TIME_UPLOAD = 1;
	public static final int SYNC_FIRST_TIME_BIDIRECTIONAL = 2;
	public static final String SYNC_FIRST_TIME_TYPE_PROP = "p_sync_ft_type";
	
	
	
	/**
	 * Read from preferences in load and written back only by save; setCurrentLogDate on its own
	 * does not persist it.
	 */
	private long currentLogDate;
	
	/**
	 * Loaded with an empty-string default and persisted by save, which skips it when it is null,
	 * so a null never replaces the stored meal.
	 */
	private String currentMeal;

	public static final String TRACK_SMOOTH_FACTOR_KEY = "p_rec_track_smooth_factor";
	public static final int TRACK_SMOOTH_FACTOR_DEFAULT = 15;
	public static final String TRACK_COLOR_MODE_SLOW_KEY = "p_rec_track_color_mode_slow_key";
	public static final int TRACK_COLOR_MODE_SLOW_DEFAULT = 9;
	public static final String TRACK_COLOR_MODE_MEDIUM_KEY = "p_rec_track_color_mode_medium_key";
	public static final int TRACK_COLOR_MODE_MEDIUM_DEFAULT = 15;
	public static final String TRACK_COLOR_MODE_PERCENTAGE_KEY = "p_rec_track_color_mode_per";
	public static final int TRACK_COLOR_MODE_PERCENTAGE_DEFAULT = 25;
	public static final long SELECTED_TRACK_ID_DEFAULT = -1;
	public static final boolean SHARE_TRACK_PUBLIC_DEFAULT = false;
	public static final boolean SHARE_TRACK_INVITE_DEFAULT = false;
	public static final String USE_GOOGLE_FIT_KEY_PROP = "p_user_google_fit_key";
	/**
	 * These sort orders and the watermark flag are read once in load; their setters update both
	 * the field and the preferences, so the two stay equal.
	 */
	private int commentSortBy;

	private int missionSortBy;

	private int blogMessageSortBy;

	private boolean addBlogWatermark;

	/**
	 * Read in load and reported by getProfileEntries; setPoundMeasure changes only this field.
	 */
	private boolean poundMeasure;

	/**
	 * Read in load and written back by save; setManualEer changes only this field.
	 */
	private boolean manualEer;

	private int indexEer;
	
	/**
	 * Last-modified time per synced key, in whatever units callers pass to setKeyModified (the
	 * setters pass System.currentTimeMillis). load fills it from the :modified entries, save
	 * writes it back, and getModifiedProperties uses it to pick keys for a sync window.
	 */
	HashMap<String, Long> propertiesModifiedMap = new HashMap<String, Long>();

	public static final int RUNNING_MISSION_STATE_RUNNING = 1;
	public static final int RUNNING_MISSION_STATE_CANCELED = 0;
	public static final int RUNNING_MISSION_STATE_COMPLETE = 100;
	public static final int RUNNING_MISSION_STATE_FAILED = 101;
	
	public static final int MISSION_FAILURE_DISTANCE = 120; 
	/**
	 * Five minutes in milliseconds: 1000 * 60 * 5 = 300000. The warning latencies below step down
	 * by 100000 each, to 200000 for the first warning and 100000 for the second.
	 */
	public static final int MISSION_FAILURE_LATENCY = ((1000 * 60) * 5); 

	/**
	 * Warning distances are the failure distance minus an offset: 120 - 70 = 50 for the first
	 * warning, and 120 - 40 = 80 for the second.
	 */
	public static final int MISSION_FAILURE_WARNING_1_DISTANCE = MISSION_FAILURE_DISTANCE - 70;
	public static final int MISSION_FAILURE_WARNING_1_LATENCY = MISSION_FAILURE_LATENCY - (1000 * 100);  
	
	public static final int MISSION_FAILURE_WARNING_2_DISTANCE = MISSION_FAILURE_DISTANCE - 40;
	public static final int MISSION_FAILURE_WARNING_2_LATENCY = MISSION_FAILURE_WARNING_1_LATENCY - (1000 * 100);
	
	public static final int RUNNING_MISSION_STATE_WARNING_DISTANCE_1 = 2;
	public static final int RUNNING_MISSION_STATE_WARNING_DISTANCE_2 = 3;
	public static final int RUNNING_MISSION_STATE_WARNING_TIME_1 = 4;
	public static final int RUNNING_MISSION_STATE_WARNING_TIME_2 = 5;
	
	public static final String MAP_TYPE_KEY = "p_rec_map_type";
	public static final int MAP_TYPE_DEFAUlT = 1;
	
	public static final int RECORDING_GPS_ACCURACY_EXCELLENT = 10;
	public static final int RECORDING_GPS_ACCURACY_POOR = 2000;

	public static final int PHOTO_SIZE_DEFAULT = 1024;;
	
	/**
	 * Builds the instance on the first call only; the class lock stops two threads from each
	 * creating one. The writable database is requested before the preferences are loaded, and load
	 * receives the preferences handle directly.
	 */
	public static synchronized UserProfile getInstance() {
		if (instance == null) {
			instance = new UserProfile();
			instance.app = CalorixApplication.getInstance();
			instance.app.getDbHelper().getWritableDatabase();
			instance.load(instance.app.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
		}
		return instance;
		
	}
	
	/**
	 * Reads the stored timestamp for one key into the map. A key never timestamped gets 1000, so
	 * it falls inside a sync window only when start is 1000 or less and end is above 1000.
	 */
	private void loadPropertyModified(String propertyName) {
		long propertyModified = getSettings().getLong(propertyName + PREFS_LAST_MODIFIED_SUFFIX, 1000);
		propertiesModifiedMap.put(propertyName, propertyModified);
	}
	
	/**
	 * Birthdays are stored as month.day.year text, and an unset birthday reads as the default
	 * 01.01.1982. A new formatter per call means no formatter instance is shared between threads.
	 * Text that does not parse is logged and gives null, which getModifiedProperties then skips.
	 */
	public Date getBirthday() {
		SimpleDateFormat sdf = new SimpleDateFormat("MM.dd.yyyy");
		try {
			Date d = sdf.parse(getSettings().getString(BIRTHDAY_PROP, "01.01.1982"));
			return d;
		} catch (ParseException e) {
			Log.e(TAG, "Couldn't parse settings");
			return null;
		}
	}
	
	/**
	 * Collects the records to send for the window from start inclusive to end exclusive. It walks
	 * every timestamped key, not every preference, and keeps a key only when getProfileEntries
	 * gives a non-null value for it, so timestamped keys outside that snapshot, such as the sort
	 * orders and stats selections, never appear. Example: with start 100 and end 200, p_gender
	 * modified at 150 is returned, at 200 it is not, and p_p_11 is returned whatever its time.
	 */
	public List<KeyValueRecord> getModifiedProperties(long start, long end) {
		ArrayList<KeyValueRecord> result = new ArrayList<KeyValueRecord>();
		// Built once per call rather than once per key, since building it reads every profile
		// value.
		Map<String,Object> profileEntries = getProfileEntries();
		for (String key : propertiesModifiedMap.keySet()) {
			// The key comes from the map's own key set, so this lookup always finds a value.
			long modified = propertiesModifiedMap.get(key);
			// profile and goal keys are always returned, other keys only when modified within the range
 			if ((key.startsWith(PREFS_PREFIX) || key.startsWith(GOALS_PREFIX)) || (modified >= start && modified < end)) {
				// Drops keys with no value in the snapshot or a null one, such as a birthday that
				// failed to parse.
				if (profileEntries.get(key) != null) {
					KeyValueRecord koc = new KeyValueRecord();
					koc.setKey(key);
					koc.setModified(modified);
					koc.setValue(profileEntries.get(key));
					result.add(koc);
				}
			}
		}
		return result;
	}
	
	/**
	 * Snapshot of every value the sync exchanges, keyed by preference key. Most measurements come
	 * from getFloatProperty, so an unset one reads as 0.0 rather than being left out; height is
	 * parsed from text instead. Values keep their own types: Float, Boolean, Date, String and
	 * Integer. Any exception stops the filling and is logged, and the partly filled map is
	 * returned, so the entries after the failing one are absent.
	 */
	public HashMap<String, Object> getProfileEntries() {
		HashMap<String, Object> values = new HashMap<String, Object>();
		try {
			values.put("p_p_11", getFloatProperty("p_p_11"));
			// Height is stored as text, not as a float, so it goes through getHeight; a stored
			// value that does not parse as a float throws here and ends the snapshot.
			values.put("p_p_10", getHeight());
			
			values.put("p_p_14", getFloatProperty("p_p_14"));
			values.put("p_p_13", getFloatProperty("p_p_13"));
			values.put("p_p_12", getFloatProperty("p_p_12"));
			
			values.put("p_p_15", getFloatProperty("p_p_15"));
			values.put("p_p_16", getFloatProperty("p_p_16"));
			values.put("p_p_17", getFloatProperty("p_p_17"));
			values.put("p_p_18", getFloatProperty("p_p_18"));
			values.put("p_p_19", getFloatProperty("p_p_19"));
			values.put("p_p_20", getFloatProperty("p_p_20"));
			values.put("p_p_21", getFloatProperty("p_p_21"));
			values.put("p_p_22", getFloatProperty("p_p_22"));
			values.put("p_p_23", getFloatProperty("p_p_23"));
			values.put("p_p_24", getFloatProperty("p_p_24"));
			values.put("p_p_25", getFloatProperty("p_p_25"));
			values.put("p_p_26", getFloatProperty("p_p_26"));
			values.put("p_p_27", getFloatProperty("p_p_27"));
			values.put("p_p_28", getFloatProperty("p_p_28"));
			values.put("p_p_29", getFloatProperty("p_p_29"));
			values.put("p_p_30", getFloatProperty("p_p_30"));
		
				
			values.put("p_g_11", getFloatProperty("p_g_11"));
			values.put("p_g_14", getFloatProperty("p_g_14"));
			values.put("p_g_13", getFloatProperty("p_g_13"));
			values.put("p_g_12", getFloatProperty("p_g_12"));
			
			values.put("p_g_15", getFloatProperty("p_g_15"));
			values.put("p_g_16", getFloatProperty("p_g_16"));
			values.put("p_g_17", getFloatProperty("p_g_17"));
			values.put("p_g_18", getFloatProperty("p_g_18"));
			values.put("p_g_19", getFloatProperty("p_g_19"));
			values.put("p_g_20", getFloatProperty("p_g_20"));
			values.put("p_g_21", getFloatProperty("p_g_21"));
			values.put("p_g_22", getFloatProperty("p_g_22"));
			values.put("p_g_23", getFloatProperty("p_g_23"));
			values.put("p_g_24", getFloatProperty("p_g_24"));
			values.put("p_g_25", getFloatProperty("p_g_25"));
			values.put("p_g_26", getFloatProperty("p_g_26"));
			values.put("p_g_27", getFloatProperty("p_g_27"));
			values.put("p_g_28", getFloatProperty("p_g_28"));
			values.put("p_g_29", getFloatProperty("p_g_29"));
			values.put("p_g_30", getFloatProperty("p_g_30"));
				
			// Taken from the cached field, not from preferences, so it reflects setPoundMeasure
			// even before anything is saved.
			values.put(WEIGHT_MEASURE_PROP, poundMeasure);
			values.put(GENDER_PROP, isGender());
			values.put(BIRTHDAY_PROP, getBirthday());
			// Kept as the raw stored text with default 1.2, unlike getIndexPa, which parses it to
			// a float.
			values.put(INDEX_PA_PROP, getStringProperty(INDEX_PA_PROP, "1.2"));
			values.put(PREGNANT_OR_LACTATING_PROP, getPregnantOrLactating());
			values.put(DIET_RATIO_PROP, getDietRatioType());
			values.put(LOG_MEALS_PROP, getMeals());
		} catch (Exception ex) {
			Log.e(TAG, "Couldn't get properties", ex);
		}
		return values;
		
	}
	
	/**
	 * Preferences handle set by load; every read and write in this class goes through getSettings.
	 */
	SharedPreferences settings;
	public SharedPreferences getSettings() {
		// If the handle was never set, load runs again, which also rebuilds the cached fields, the
		// timestamps and the Session.
		if (settings == null) {
			load(app.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
		}
		return settings;
	}
	
	/**
	 * An unset rate key defaults to SPEED, so the result is true until some other value is stored.
	 */
	public boolean isReportSpeed() {
		return "SPEED".equals(getSettings().getString(STATS_RATE_KEY, "SPEED"));
	}
	
	/**
	 * Must run with the preferences file before other reads; getInstance does this. Calling it
	 * again replaces the cached fields and the loaded keys' timestamps with the stored values, so
	 * in-memory changes not yet saved are lost for them.
	 */
	public void load(SharedPreferences settings) {
		Log.d(TAG, "Loading user profile");
		// Assigned first because the reads below go through getSettings, which calls load whenever
		// the handle is null; without this line each read would re-enter load without end.
		this.settings = settings;
		try {
			
			
			blogMessageSortBy = getSettings().getInt(BLOG_MESSAGE_SORT_BY, 3);
			commentSortBy = getSettings().getInt(COMMENTS_SORT_BY, 4);
			missionSortBy = getSettings().getInt(MISSION_SORT_BY, 1);
			addBlogWatermark = getSettings().getBoolean(BLOG_MESSAGE_ADD_WATERMARK, false);
			
			String userName = getSettings().getString(SYNC_USER_PROP, "");
			String userId = getSettings().getString(SYNC_USER_ID_PROP, "");
			String sessionKey = getSettings().getString(SYNC_SESSION_KEY_PROP, "");
			// Replaces the application's Session with one built from the stored user name, session
			// key and user id, each an empty string when nothing is stored.
			CalorixApplication.getInstance().session = new Session(userName, sessionKey, userId);
			
			
			poundMeasure = getSettings().getBoolean(WEIGHT_MEASURE_PROP, false);
			// Timestamps are loaded for this fixed key list only; a key not on it has no map entry
			// after a fresh start until a setter or storePreferences adds one.
			loadPropertyModified(WEIGHT_MEASURE_PROP);
			loadPropertyModified(GENDER_PROP);
			loadPropertyModified("p_p_11");
			loadPropertyModified("p_p_10");
			loadPropertyModified("p_p_14");
			loadPropertyModified("p_p_13");
			loadPropertyModified("p_p_12");
			loadPropertyModified("p_p_15");
			loadPropertyModified("p_p_16");
			loadPropertyModified("p_p_17");
			loadPropertyModified("p_p_18");
			loadPropertyModified("p_p_19");
			loadPropertyModified("p_p_20");
			loadPropertyModified("p_p_21");
			loadPropertyModified("p_p_22");
			loadPropertyModified("p_p_23");
			loadPropertyModified("p_p_24");
			loadPropertyModified("p_p_25");
			loadPropertyModified("p_p_26");
			loadPropertyModified("p_p_27");
			loadPropertyModified("p_p_28");
			loadPropertyModified("p_p_29");
			loadPropertyModified("p_p_30");
			loadPropertyModified("p_g_11");
			loadPropertyModified("p_g_14");
			loadPropertyModified("p_g_13");
			loadPropertyModified("p_g_12");
			loadPropertyModified("p_g_15");
			loadPropertyModified("p_g_16");
			loadPropertyModified("p_g_17");
			loadPropertyModified("p_g_18");
			loadPropertyModified("p_g_19");
			loadPropertyModified("p_g_20");
			loadPropertyModified("p_g_21");
			loadPropertyModified("p_g_22");
			loadPropertyModified("p_g_23");
			loadPropertyModified("p_g_24");
			loadPropertyModified("p_g_25");
			loadPropertyModified("p_g_26");
			loadPropertyModified("p_g_27");
			loadPropertyModified("p_g_28");
			loadPropertyModified("p_g_29");
			loadPropertyModified("p_g_30");
			loadPropertyModified(INDEX_PA_PROP); 
			manualEer = getSettings().getBoolean(MANUAL_EER_PROP, false);
			loadPropertyModified(MANUAL_EER_PROP);
			loadPropertyModified(PREGNANT_OR_LACTATING_PROP);
			loadPropertyModified(DIET_RATIO_PROP);
			loadPropertyModified(LOG_USE_MEALS_PROP);
			loadPropertyModified(LOG_MEALS_PROP);
			currentMeal = getSettings().getString(CACHE_CURRENT_LOG_MEAL_PROP, "");
			loadPropertyModified(CACHE_CURRENT_LOG_MEAL_PROP);
			currentLogDate = getSettings().getLong(CACHE_CURRENT_LOG_DATE_PROP,0);
			loadPropertyModified(CACHE_CURRENT_LOG_DATE_PROP);
			loadPropertyModified(BIRTHDAY_PROP);
			loadPropertyModified(STATS_SELECTED_PERIOD);
			loadPropertyModified(STATS_SELECTED_MAIN_TAB);
			loadPropertyModified(BLOG_MESSAGE_SORT_BY);
			loadPropertyModified(COMMENTS_SORT_BY);
		} catch (Exception ex) {
			Log.d(TAG, "Couldnt load prefs", ex);
		}

	}
	
	/**
	 * Removes only the keys named in getProfileEntries and commits; their :modified entries, every
	 * other preference and the in-memory timestamps are left as they are.
	 */
	public void removeAllProperties() {
		SharedPreferences.Editor edit = getSettings().edit();
		for (String key : getProfileEntries().keySet()) {
			edit.remove(key);
		}
		edit.commit();
	}
	
	/**
	 * Zeros the slots p_last_sync_0 to p_last_sync_9, which covers subsections 0 to 8 and one
	 * more; 0 is also what getLastTimeSync returns for a slot never written.
	 */
	public void  resetLastTimeSync() {
		SharedPreferences.Editor edit = getSettings().edit();
		for (int i = 0; i < 10; i++) {
			edit.putLong(SYNC_LAST_TIME_PROP + "_" + i, 0);
		}
		edit.commit();
	}

	/**
	 * Writes the cached fields and every timestamp in the map in one commit. Setters that call
	 * setKeyModified change only the map, so their timestamps reach storage only here, and the
	 * next load reads them back through loadPropertyModified.
	 */
	public void save() {
		Log.d(TAG, "Saving user profile");
		SharedPreferences.Editor edit = getSettings().edit();
		// Skipping null keeps the meal already in preferences rather than writing a null over it.
		if (currentMeal != null) {
			edit.putString(CACHE_CURRENT_LOG_MEAL_PROP, currentMeal); 
		}
		edit.putBoolean(MANUAL_EER_PROP, manualEer);

		edit.putInt(BLOG_MESSAGE_SORT_BY, blogMessageSortBy);
		edit.putInt(COMMENTS_SORT_BY, commentSortBy);
		edit.putInt(MISSION_SORT_BY, missionSortBy);
		edit.putLong(CACHE_CURRENT_LOG_DATE_PROP, currentLogDate);
		edit.putBoolean(BLOG_MESSAGE_ADD_WATERMARK, addBlogWatermark);
		
		if (currentMeal != null) {
			edit.putString(CACHE_CURRENT_LOG_MEAL_PROP, currentMeal); 
		}
		
		// Each timestamp is written under its key plus the suffix, for example p_p_11:modified.
		for (String key : propertiesModifiedMap.keySet()) {
			edit.putLong(key + PREFS_LAST_MODIFIED_SUFFIX, propertiesModifiedMap.get(key));
		}
		edit.commit();
	}
	
	
	
	/**
	 * Identity comparison only, the same as Object.equals.
	 */
	@Override
	public boolean equals(Object o) {
		return super.equals(o);
	}

	public int getActivityRecognitionType() {
		return getSettings().getInt(ACTIVITY_RECOGNITION_TYPE_KEY, ACTIVITY_RECOGNITION_TYPE_DEFAULT);
	}
	
	public int getAutoResumeTrackCurrentRetry() {
		return getSettings().getInt(AUTO_RESUME_TRACK_RETRY_ATTEMPTS_KEY, AUTO_RESUME_TRACK_CURRENT_RETRY_DEFAULT);
	}

	public int getAutoResumeTrackTimeout() {
		return getSettings().getInt(AUTO_RESUME_TRACK_TIMEOUT_KEY, AUTO_RESUME_TRACK_TIMEOUT_DEFAULT);
	}

	public int getBlogMessageSortBy() {
		return blogMessageSortBy;
	}

	public Float getBust() {
		return getFloatProperty("p_p_12");
	}

	public int getCommentSortBy() {
		return commentSortBy;
	}
	

	public long getCurrentLogDate() {
		return currentLogDate;
	}

	public String getCurrentMeal() {
		return currentMeal;
	}
	
	public String getDefaultActivity() {
		return getSettings().getString(DEFAULT_ACTIVITY_KEY, DEFAULT_ACTIVITY_DEFAULT);
	}

	public int getDietRatioCarb() {
		return getSettings().getInt(DIET_RATIO_CARB_PROP, 0);
	}

	public int getDietRatioFat() {
		return getSettings().getInt(DIET_RATIO_FAT_PROP, 0);
	}

	public int getDietRatioProtein() {
		return getSettings().getInt(DIET_RATIO_PROTEIN_PROP, 0);
	}

	/**
	 * The ratio type is stored as text with default 0 and parsed here; text that is not an integer
	 * throws NumberFormatException.
	 */
	public int getDietRatioType() {
		return Integer.parseInt(getSettings().getString(DIET_RATIO_PROP, "0"));
	}


	
	public int getFirstTimeSyncType() {
		return getSettings().getInt(SYNC_FIRST_TIME_TYPE_PROP, SYNC_FIRST_TIME_DOWNLOAD);
	}
	
	/**
	 * Returns 0.0 for an unset key; the measurement and goal getters and getProfileEntries rely on
	 * this default.
	 */
	public float getFloatProperty(String propKey) {
		return getSettings().getFloat(propKey, 0f);		
	}
	
	/**
	 * Height alone among the p_p_ keys is stored as text; an unset height reads as 160.
	 */
	public float getHeight() {
		return Float.parseFloat(getSettings().getString("p_p_10", "160"));
	}

	public Float getHips() {
		return getFloatProperty("p_p_14");
	}

	public float getIndexPa() {
		return Float.parseFloat(getSettings().getString(INDEX_PA_PROP, "1.2"));
	}
	
	/**
	 * Only keys with a map entry can be asked for: a key never loaded, set or stored has no entry,
	 * and unboxing the null lookup result throws NullPointerException.
	 */
	public long getKeyModified(String key) {
		return propertiesModifiedMap.get(key);
	}
	
	/**
	 * Reads the slot for one subsection, for example subsection 6 reads p_last_sync_6; the result
	 * is 0 when the slot was never written or after resetLastTimeSync.
	 */
	public long getLastTimeSync(int subsection) {
		return getSettings().getLong(SYNC_LAST_TIME_PROP + "_" + subsection, 0L);	 
	}
	
	public int getMapType() {
		return getSettings().getInt(MAP_TYPE_KEY, MAP_TYPE_DEFAUlT);
	}

	public int getMaxRecordingDistance() {
		return getSettings().getInt(MAX_RECORDING_DISTANCE_KEY, MAX_RECORDING_DISTANCE_DEFAULT);
	}
	
	/**
	 * When no meal list is stored, the default comes from the app's string resource rather than
	 * from a constant.
	 */
	public String getMeals() {
		return getSettings().getString(LOG_MEALS_PROP, CalorixApplication.getInstance().getContext().getResources().getString(R.string.profile_log_meals_default));
	}

	public int getMinRecordingInterval() {
		return getSettings().getInt(MIN_RECORDING_INTERVAL_KEY, MIN_RECORDING_INTERVAL_DEFAULT);
	}
	
	public int getMissionSortBy() {
		return missionSortBy;
	}

	public boolean getMissionSpeechSettings() {
		return getSettings().getBoolean(MISSION_SPEECH_KEY, MISSION_SPEECH_DEFAULT); 
	}

	public String getMissionTrackColorMode() {
		return getSettings().getString(MISSION_TRACK_COLOR_MODE_KEY, MISSION_TRACK_COLOR_MODE_DEFAULT);
	}

	/**
	 * Stored as text with default 0 and parsed, like getDietRatioType; text that is not an integer
	 * throws NumberFormatException.
	 */
	public int getPregnantOrLactating() {
		return Integer.parseInt(getSettings().getString(PREGNANT_OR_LACTATING_PROP, "0"));
	}

	public int getPrevScreen() {
		return getSettings().getInt(PREVIOUS_SCREEN_KEY_PROP, 0);
	}

	public int getRecordingDistanceInterval() {
		return getSettings().getInt(RECORDING_DISTANCE_INTERVAL_KEY, RECORDING_DISTANCE_INTERVAL_DEFAULT);
	}

	public int getRecordingGpsAccuracy() {
		return getSettings().getInt(RECORDING_GPS_ACCURACY_KEY, RECORDING_GPS_ACCURACY_DEFAULT);
	}



	public boolean getRecordingPaused() {
		return getSettings().getBoolean(RECORDING_TRACK_PAUSED_KEY, RECORDING_TRACK_PAUSED_DEFAULT);
	}

	public int getRecordingTrackId() {
		return getSettings().getInt(RECORDING_TRACK_ID_KEY, RECORDING_TRACK_ID_DEFAULT);
	}
	
	public long getRunningCursorId() {
		return getSettings().getLong(RUNNING_MISSION_CURSOR_ID_KEY, RUNNING_MISSION_CURSOR_ID_DEFAULT);
	}

	public int getRunningMissionId() {
		return getSettings().getInt(RUNNING_MISSION_ID_KEY, RUNNING_MISSION_ID_DEFAULT);
	}
	
	public int getRunningMissionState() {
		return getSettings().getInt(RUNNING_MISSION_STATE_KEY, 0);
	}

	public int getStatsChart() {
		return getSettings().getInt(STATS_SELECTED_MAIN_TAB, 0);
	}

	public int getStatsDateRange() {
		return getSettings().getInt(STATS_SELECTED_PERIOD, 4);
	}

	public String getStringProperty(String propKey, String defValue) {
		return getSettings().getString(propKey, defValue);
	}

	public float getTargetBust() {
		return getFloatProperty("p_g_12");
	}

	public float getTargetHips() {
		return getFloatProperty("p_g_14");
	}

	public float getTargetWaist() {
		return getFloatProperty("p_g_13");
	}

	public float getTargetWeight() {
		return getFloatProperty("p_g_11");
	}

	public int getTrackColorModeMedium() {
		return getSettings().getInt(TRACK_COLOR_MODE_MEDIUM_KEY, TRACK_COLOR_MODE_MEDIUM_DEFAULT);
	}

	public int getTrackColorModePercentage() {
		return getSettings().getInt(TRACK_COLOR_MODE_PERCENTAGE_KEY, TRACK_COLOR_MODE_PERCENTAGE_DEFAULT);
	}
	
	public int getTrackColorModeSlow() {
		return getSettings().getInt(TRACK_COLOR_MODE_SLOW_KEY, TRACK_COLOR_MODE_SLOW_DEFAULT);
	}

	public String getTrackName() {
		return getSettings().getString(TRACK_NAME_KEY, TRACK_NAME_DEFAULT);
	}

	/**
	 * Never returns less than 1: a stored 0 or -5 reads as 1, while 15 is returned unchanged;
	 * setTrackSmoothFactor applies the same clamp on write.
	 */
	public int getTrackSmoothFactor() {
		int result = getSettings().getInt(TRACK_SMOOTH_FACTOR_KEY, TRACK_SMOOTH_FACTOR_DEFAULT);
		return result <= 0 ? 1 : result;
	}
	/**
	 * The trim setting is stored as text, default 14, and parsed to an int here.
	 */
	public int getTrimLog() {
		return Integer.parseInt(getSettings().getString(TRIM_LOG_PROP, "14"));
	}

	public String getUserTrackColorMode() {
		return getSettings().getString(USER_TRACK_COLOR_MODE_KEY, USER_TRACK_COLOR_MODE_DEFAULT);
	}

	public int getVoiceFrequency() {
		return getSettings().getInt(VOICE_FREQUENCY_KEY, VOICE_FREQUENCY_DEFAULT);
	}

	public Float getWaist() {
		return getFloatProperty("p_p_13");
	}
	
	/**
	 * Weight defaults to 50.0 here, while getProfileEntries reads the same key through
	 * getFloatProperty and reports 0.0 for an unset weight.
	 */
	public float getWeight() {
		return getSettings().getFloat("p_p_11", 50.0f);		 
	}

	

	public boolean isAddBlogWatermark() {
		return addBlogWatermark;
	}

	public boolean isAlwaysSearchOnline() {
		return getSettings().getBoolean(SEARCH_ONLINE_PROP, false);
	}

	/**
	 * Stored as the text true or false and parsed; an unset value reads as true, and any text
	 * other than true, ignoring case, reads as false.
	 */
	public boolean isGender() {
		return Boolean.parseBoolean(getSettings().getString(GENDER_PROP, "true"));
	}

	public boolean isManualEer() {
		return manualEer;
	}

	public boolean isPoundMeasure() {
		return poundMeasure;
	}

	public boolean isUseGoogleFit() {
		return getSettings().getBoolean(USE_GOOGLE_FIT_KEY_PROP, false);
	}

	public boolean isUseMeals() {
		return getSettings().getBoolean(LOG_USE_MEALS_PROP, true);
	}

	public void setActivityRecognitionType(int value) {
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putInt(ACTIVITY_RECOGNITION_TYPE_KEY, value);
		edit.commit();
	}

	


	public void setAddBlogWatermark(boolean addBlogWatermark) {
		this.addBlogWatermark = addBlogWatermark;
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putBoolean(BLOG_MESSAGE_ADD_WATERMARK, addBlogWatermark);
		edit.commit();
	}

	public void setAlwaysSearchOnline(boolean value) {
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putBoolean(SEARCH_ONLINE_PROP, value);
		edit.commit();
	}

	public void setAutoResumeTrackCurrentRetry(int value) {
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putInt(AUTO_RESUME_TRACK_RETRY_ATTEMPTS_KEY, value);
		edit.commit();
	}


	/**
	 * Stores the date in the same month.day.year text that getBirthday parses, then stamps the key
	 * with the current time in the in-memory map only.
	 */
	public void setBirthday(Date birthday) {
		SharedPreferences.Editor edit = getSettings().edit();
		SimpleDateFormat sdf = new SimpleDateFormat("MM.dd.yyyy");
		edit.putString(BIRTHDAY_PROP, sdf.format(birthday));
		edit.commit();
		setKeyModified(BIRTHDAY_PROP, System.currentTimeMillis());
	}

	
	public void setBlogMessageSortBy(int blogMessageSortBy) {
		this.blogMessageSortBy = blogMessageSortBy;
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putInt(BLOG_MESSAGE_SORT_BY, blogMessageSortBy);
		// The timestamp goes to the in-memory map, so its position before or after commit makes no
		// difference to what is stored.
		setKeyModified(BLOG_MESSAGE_SORT_BY, System.currentTimeMillis());
		edit.commit();
	}

	
	public void setCommentSortBy(int commentSortBy) {
		this.commentSortBy = commentSortBy;
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putInt(COMMENTS_SORT_BY, commentSortBy);
		setKeyModified(COMMENTS_SORT_BY, System.currentTimeMillis());
		edit.commit();
	}
	

	/**
	 * Updates only the field; it reaches preferences on the next save.
	 */
	public void setCurrentLogDate(long currentLogDate) {
		this.currentLogDate = currentLogDate;
	}
	
	/**
	 * Updates only the field; save writes it, and a null leaves the stored meal untouched.
	 */
	public void setCurrentMeal(String currentMeal) {
		this.currentMeal = currentMeal;
	}
	
	/**
	 * The activity is stored as the decimal text of the int, for example 3 becomes the string 3,
	 * which is why getDefaultActivity returns a String.
	 */
	public void setDefaultActivity(int value) {
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putString(DEFAULT_ACTIVITY_KEY, Integer.toString(value));
		edit.commit();
	}
	
	public void setDietRatioCarb(int value) {
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putInt(DIET_RATIO_CARB_PROP, value);
		edit.commit();
	}

	public void setDietRatioFat(int value) {
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putInt(DIET_RATIO_FAT_PROP, value);
		edit.commit();
	}

	public void setDietRatioProtein(int value) {
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putInt(DIET_RATIO_PROTEIN_PROP, value);
		edit.commit();
	}

	public void setDietRatioType(int diet) {
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putString(DIET_RATIO_PROP, Integer.toString(diet));
		edit.commit();
		setKeyModified(DIET_RATIO_PROP, System.currentTimeMillis());
	}

	public void setFirstTimeSyncType(int value) {
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putInt(SYNC_FIRST_TIME_TYPE_PROP, value);
		edit.commit();	
	}

	public void setGender(boolean isGender) {
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putString(GENDER_PROP, isGender ? "true" : "false");
		setKeyModified(GENDER_PROP, System.currentTimeMillis());
		edit.commit();	
	}
	

	/**
	 * Stored as text so that getIndexPa and getProfileEntries read it as a string; for example
	 * 1.55f is stored as 1.55.
	 */
	public void setIndexPa(float f) {
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putString(INDEX_PA_PROP, Float.toString(f));
		setKeyModified(INDEX_PA_PROP, System.currentTimeMillis());
		edit.commit();	
	}

	/**
	 * Changes only the in-memory map, overwriting any earlier time for the key; it is written to
	 * preferences on the next save.
	 */
	public void setKeyModified(String key, long value) {
		propertiesModifiedMap.put(key, new Long(value));
	}
	
	public void setLastTimeSync(int subsection, long timestamp) {
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putLong(SYNC_LAST_TIME_PROP + "_" + subsection, timestamp);
		edit.commit();
	}
	
	/**
	 * Field only; save writes it under MANUAL_EER_PROP.
	 */
	public void setManualEer(boolean manualEer) {
		this.manualEer = manualEer;
	}
	
	public void setMapType(int value) {
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putInt(MAP_TYPE_KEY, value);
		edit.commit();	
	}
	
	public void setMeals(String meals) {
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putString(LOG_MEALS_PROP, meals);
		setKeyModified(LOG_MEALS_PROP, System.currentTimeMillis());
		edit.commit();	
	}
	
	public void setMissionSortBy(int missionSortBy) {
		this.missionSortBy = missionSortBy;
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putInt(MISSION_SORT_BY, missionSortBy);
		setKeyModified(MISSION_SORT_BY, System.currentTimeMillis());
		edit.commit();
	}

	public void setMissionSpeechSettings(boolean value) {
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putBoolean(MISSION_SPEECH_KEY, value);
		edit.commit();
	}

	public void setMissionTrackColorMode(String value) {
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putString(MISSION_TRACK_COLOR_MODE_KEY, value);
		edit.commit();
	}
	
	/**
	 * Changes only the field that getProfileEntries reports; nothing is written to preferences
	 * here.
	 */
	public void setPoundMeasure(boolean poundMeasure) {
		this.poundMeasure = poundMeasure;
	}


	public void setPregnantOrLactating(int pregnantInt) {
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putString(PREGNANT_OR_LACTATING_PROP, Integer.toString(pregnantInt));
		edit.commit();
		setKeyModified(PREGNANT_OR_LACTATING_PROP, System.currentTimeMillis());
	}

	public void setPrevScreen(int value) {
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putInt(PREVIOUS_SCREEN_KEY_PROP, value);
		edit.commit();
	}



	public void setRecordingPaused(boolean value) {
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putBoolean(RECORDING_TRACK_PAUSED_KEY, value);
		edit.commit();
	}

	public void setRecordingTrackId(int value) {
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putInt(RECORDING_TRACK_ID_KEY, value);
		edit.commit();
	}
	public void setRunningCursorId(long value) {
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putLong(RUNNING_MISSION_CURSOR_ID_KEY, value);
		edit.commit();
	}
	
	public void setRunningMissionId(int value) {
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putInt(RUNNING_MISSION_ID_KEY, value);
		edit.commit();
	}
	
	public void setRunningMissionState(int value) {
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putInt(RUNNING_MISSION_STATE_KEY, value);
		edit.commit();
	}

	public void setStatsChart(int value) {
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putInt(STATS_SELECTED_MAIN_TAB, value);
		setKeyModified(STATS_SELECTED_MAIN_TAB, System.currentTimeMillis());
		edit.commit();
	}

	public void setStatsDateRange(int value) {
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putInt(STATS_SELECTED_PERIOD, value);
		setKeyModified(STATS_SELECTED_PERIOD, System.currentTimeMillis());
		edit.commit();
	}

	public void setTrackColorModeMedium(int value) {
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putInt(TRACK_COLOR_MODE_MEDIUM_KEY, value);
		edit.commit();		
	}

	public void setTrackColorModePercentage(int value) {
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putInt(TRACK_COLOR_MODE_PERCENTAGE_KEY, value);
		edit.commit();
	}
	
	public void setTrackColorModeSlow(int value) {
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putInt(TRACK_COLOR_MODE_SLOW_KEY, value);
		edit.commit();
	}

	/**
	 * Values of 0 or below are stored as 1, matching the clamp in getTrackSmoothFactor.
	 */
	public void setTrackSmoothFactor(int value) {
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putInt(TRACK_SMOOTH_FACTOR_KEY, value <=0 ? 1 : value);
		edit.commit();
	}
	public void setTrimLog(int trimLog) {
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putString(TRIM_LOG_PROP, Integer.toString(trimLog));
		edit.commit();
		setKeyModified(TRIM_LOG_PROP, System.currentTimeMillis());
	}

	public void setUseGoogleFit(boolean isGoogleFit) {
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putBoolean(USE_GOOGLE_FIT_KEY_PROP, isGoogleFit);
		setKeyModified(USE_GOOGLE_FIT_KEY_PROP, System.currentTimeMillis());
		edit.commit();	
	}

	public void setUseMeals(boolean isUse) {
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putBoolean(LOG_USE_MEALS_PROP, isUse);
		setKeyModified(LOG_USE_MEALS_PROP, System.currentTimeMillis());
		edit.commit();	
		
	}

	public void setUserTrackColorMode(String colorMode) {
		SharedPreferences.Editor edit = getSettings().edit();
		edit.putString(USER_TRACK_COLOR_MODE_KEY, colorMode);
		edit.commit();
	}
	
	/**
	 * Writes received records into preferences with the put method that matches each value's
	 * runtime type, and records each record's own modified time, not the current time, in the map.
	 * All puts go into one editor and are committed together at the end.
	 */
	public void storePreferences(List<KeyValueRecord> values) {
		SharedPreferences.Editor edit = getSettings().edit();
		for (KeyValueRecord keyValue : values) {
			Object value = keyValue.getValue();
			if (value instanceof Float) {
				edit.putFloat(keyValue.getKey(), (Float)value);
			} else if (value instanceof Boolean) {
				edit.putBoolean(keyValue.getKey(), (Boolean)value);
			} else if (value instanceof String) {
				edit.putString(keyValue.getKey(), (String)value);
			} else if (value instanceof Integer) {
				edit.putInt(keyValue.getKey(), (Integer)value);
			} else if (value instanceof Long) {
				edit.putLong(keyValue.getKey(), (Long)value);
			} else if (value != null) {
				throw new RuntimeException("Unexpected property type - " + value.getClass().getName());
			}
			// Also runs for null values: a null value writes nothing but still sets the key's
			// timestamp.
			setKeyModified(keyValue.getKey(), keyValue.getModified());
		}
		edit.commit();
		
	}
}
