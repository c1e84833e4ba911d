/*
 * Application-wide singleton that owns the chat socket, the food and exercise databases and shared
 * error dialogs. Outgoing messages and notifications go through connectToServer, which opens a
 * WebSocketClient with a SocketListener; while the socket is not connected they wait in static
 * pending lists that the listener drains when the socket opens. A lost connection calls reconnect,
 * which retries with a doubling delay until connected or until the summed delays reach an hour.
 * Food lookups map string keys or numeric ids onto a local ORMLite store or onto asset-backed
 * groups that getDatabases builds once. onCreate must run first, because most methods read the
 * appContext and instance it sets.
 */
package mobi.melvivex.calorix.model.db;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.Chat;
import mobi.melvivex.calorix.model.bo.Food;
import mobi.melvivex.calorix.model.bo.Message;
import mobi.melvivex.calorix.model.bo.inmemory.Notification;
import mobi.melvivex.calorix.service.sync.AccountAuthenticatorService;
import mobi.melvivex.calorix.ui.activity.account.SigninActivity;
import mobi.melvivex.calorix.ui.activity.profile.ProfileActivity;
import mobi.melvivex.calorix.util.CalorixWebApi;
import mobi.melvivex.calorix.util.ServiceLocator;
import mobi.melvivex.calorix.util.WSError;
import mobi.melvivex.calorix.util.sync.entity.Session;

import app.db.exercise.CalorieItem;
import app.db.exercise.CalorixDatabaseHelper;
import app.db.exercise.ChatStore;
import app.db.exercise.ExerciseDb;
import app.db.exercise.FoodInfo;
import app.db.exercise.FoodRepository;
import app.db.exercise.ItemGroup;
import app.db.exercise.LogStore;
import app.db.exercise.StatsRepository;
import app.db.exercise.SyncManager;
import app.db.exercise.TrackRepository;

import app.readonly.AssetIndexDirectory;
import app.readonly.ReadOnlyCategory;

import websocket.WebSocketClient;

import org.apache.lucene.search.IndexSearcher;
import org.json.JSONObject;

/**
 * External-storage folders, relative to the storage root. onCreate creates each one, including
 * any missing parent folders.
 */
public class CalorixApplication extends MultiDexApplication {
    public static final String MISSION_DIR = "calorix" + File.separator + "mission";
    public static final String CACHE_DIR = "calorix" + File.separator + "cache";
    public static final String TESSDATA_DIR = "calorix" + File.separator + "tessdata";
    public static final String TEMP_DIR = "calorix" + File.separator + "temp";
    /**
     * Set by onCreate; getInstance constructs one itself only when asked before that.
     */
    private static CalorixApplication instance;
    private static Context appContext;
    /**
     * Supplies the user id and auth key for the socket URL and for outgoing records, so it must be
     * set before connecting or sending.
     */
    public Session session;
    CalorixDatabaseHelper dbHelper;
    Dao<Food, Integer> dao;
    IndexSearcher searcher;
    /**
     * Filled on the first getDatabases call and kept even if the asset list fails part-way
     * through.
     */
    ArrayList<ItemGroup> databases = null;
    /**
     * Asset listing the read-only databases, three lines per entry: numeric id, name, and a "1"
     * flag when the entry has a word file.
     */
    private String dbListPath = "db/dblist.txt";
    /**
     * Receivers of incoming messages and receipts; any listener that throws while being notified
     * is removed after that notification loop.
     */
    private Collection<MessageListener> listeners = new ArrayList<MessageListener>();
    /**
     * Reconnect state: reconnecting is true while no retry chain runs, the delay starts at 1000 ms
     * and doubles per attempt, and the elapsed total sums the scheduled delays.
     */
    boolean reconnecting = true;
    long reconnectElapsed = 0L;
    long reconnectDelay = 1000L;
    Timer reconnectTimer = new Timer();

    /**
     * processReceipt gets the peer id, the own user id, the message time used as its uid, and the
     * new status.
     */
    public interface MessageListener {
        void processMsg(Chat chat, Message message);

        void processReceipt(int peerId, int myUserId, long uid, int status);
    }

    /**
     * Static and guarded by locking pendingMessages, both in sendMessage and in
     * SocketListener.onOpen, which drains the lists once the socket opens.
     */
    static List<Message> pendingMessages = new ArrayList<Message>();
    static List<Notification> pendingNotifications = new ArrayList<Notification>();
    /**
     * One shared client; connectToServer replaces it with a new one whenever it is not connected.
     */
    private static WebSocketClient socket = null;

    final void transmitMessage(Message msg) {
        // Stays 0 when the chat lookup throws, so listeners then get peer 0.
        int to = 0;
        try {
            Chat chat = getMessageStore().getChatById(msg.getChat());
            to = chat.getWith();
            JSONObject data = new JSONObject();
            data.put("body", msg.getBody());
            data.put("to", chat.getWith());
            data.put("time", msg.getTime());
            // The message time doubles as its id, the same value that receipts later return as
            // uid.
            data.put("id", msg.getTime());
            socket.send(data.toString());
            // Status 2 once handed to the socket; any exception, including a null socket, sets -1
            // instead.
            msg.setStatus(2);
        } catch (Exception e) {
            Log.e("CalorixApp", "Couldnt send message", e);
            msg.setStatus(-1);
        } finally {
            try {
                // Runs whether sending worked or not, so the stored status and the listeners'
                // receipts match the result; if updateMessage throws, the listeners are skipped.
                getMessageStore().updateMessage(msg);
                // Failed listeners are collected and removed after the loop, since removing them
                // while iterating the list would throw ConcurrentModificationException.
                List<MessageListener> badListeners = new ArrayList<MessageListener>();
                for (MessageListener listener : getListeners()) {
                    try {
                        listener.processReceipt(to, Integer.parseInt(session.getUserId()), msg.getTime(), msg.getStatus());
                    } catch (Exception e) {
                        Log.e("CalorixApp", "Couldn't notify listener", e);
                        badListeners.add(listener);
                    }
                }
                for (MessageListener badListener : badListeners) {
                    removeListener(badListener);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Failures are only logged; the notification is not queued again.
     */
    final void transmitNotification(Notification n) {
        try {
            JSONObject data = new JSONObject();
            data.put("to", n.getTo());
            data.put("from", n.getFrom());
            data.put("uid", n.getUid());
            data.put("notify", n.getNotify());
            socket.send(data.toString());
        } catch (Exception e) {
            Log.e("CalorixApp", "Couldnt send notification", e);
        }
    }

    final void reconnect() {
        try {
            // Only one retry chain runs at a time: the flag goes false here and returns to true
            // only in resetReconnect after a confirmed connection.
            if (!reconnecting) {
                return;
            }
            reconnecting = false;
            // Blocks the calling thread for one second; from onClosed that is the socket's
            // callback thread.
            Thread.sleep(1000L);
            Log.d("CalorixApp", "DISCONNECT:");
            Log.d("CalorixApp", "ReconnectTimer Launched");
            // The first attempt runs synchronously on this thread; later ones run on
            // reconnectTimer.
            new ReconnectTask().run();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private class ReconnectTask extends TimerTask {

        @Override
        public void run() {
            try {
                // Elapsed counts scheduled delays, not clock time: 2000, 6000, 14000 … up to
                // 4,094,000 ms after the eleventh retry, so the twelfth run throws and the chain
                // stops.
                if (reconnectElapsed >= DateUtils.HOUR_IN_MILLIS) {
                    throw new InterruptedException("Attempt to connect to the server during 1 hours without success");
                }
                if (!socket.isConnected()) {
                    reconnectDelay = 2 * reconnectDelay;
                    Log.d("CalorixApp", "Next tentative to connect in " + reconnectDelay + " ms");
                    reconnectElapsed += reconnectDelay;
                    // The next check is scheduled before connecting, because connectToServer opens
                    // the socket asynchronously and its state is known only on the next run.
                    reconnectTimer.schedule(new ReconnectTask(), reconnectDelay);
                    connectToServer();
                } else {
                    Log.d("CalorixApp", "Connected to the server again");
                    resetReconnect();
                }
            } catch (Exception ex) {
                // Also where the one-hour limit ends the chain; reconnecting then stays false, so
                // later reconnect calls return at once.
                Log.d("CalorixApp", "Reconnec failed", ex);
            }
        }
    }

    private void resetReconnect() {
        // purge only drops cancelled tasks from the timer queue; it does not cancel a check
        // already scheduled.
        reconnectTimer.purge();
        reconnecting = true;
        reconnectElapsed = 0L;
        reconnectDelay = 1000L;
    }

    /**
     * Normally returns the object onCreate stored; before that it builds a plain instance that
     * Android has not attached to a context.
     */
    public static synchronized CalorixApplication getInstance() {
        if (instance == null) {
            instance = new CalorixApplication();
        }
        return instance;
    }

    /**
     * Picks the dialog texts: a null error shows the generic server-unavailable texts, sign-up
     * errors use the sign-up title, and other codes append the server's type and message.
     */
    public void showServerError(Context ctx, WSError err) {
        int txtTitle = 0;
        int txtDescription = 0;
        if (err != null) {
            Log.e("Calorix", "Received a webservice error during method: " + err.getType() + ", message: " + err.getMessage());
            if (err.getType().equals("user.signUpMobile")) {
                txtTitle = R.string.sync_error_signup_title;
                // Code 6 on sign-up shows the server's own message under the sign-up title,
                // skipping the generic texts.
                if (err.getCode() == 6) {
                    showErrorDialog(ctx, appContext.getResources().getString(R.string.sync_error_signup_title), err.getMessage());
                    return;
                }
            }
        }
        if (txtTitle == 0) {
            txtTitle = R.string.sync_error_server_unavailable_title;
        }
        txtDescription = R.string.sync_error_server_unavailable;
        if (err != null) {
            // Codes 9 and 4 get the session texts without server detail; every other code returns
            // from the default branch with type and message appended.
            switch (err.getCode()) {
                case 9:
                case 4:
                    txtTitle = R.string.sync_error_session_title;
                    txtDescription = R.string.sync_error_session;
                    break;
                default:
                    showErrorDialog(ctx, appContext.getResources().getString(txtTitle), appContext.getResources().getString(txtDescription) + "\n\n" + err.getType() + ": " + err.getMessage());
                    return;
            }
        }
        // Reached only for a null error or for codes 9 and 4.
        showErrorDialog(ctx, appContext.getResources().getString(txtTitle), appContext.getResources().getString(txtDescription));
    }

    public void sendMessage(Message msg) throws IOException {
        // Connecting is asynchronous, so right after this call the socket may not be connected yet
        // and the message is queued for onOpen.
        connectToServer();
        if (socket == null || !socket.isConnected()) {
            synchronized (pendingMessages) {
                pendingMessages.add(msg);
            }
        } else {
            transmitMessage(msg);
        }
    }

    /**
     * Same flow as sendMessage, with queued notifications going to pendingNotifications, which
     * onOpen also drains.
     */
    public void sendNotification(Notification n) throws IOException {
        connectToServer();
        if (!socket.isConnected()) {
            pendingNotifications.add(n);
        } else {
            transmitNotification(n);
        }
    }

    /**
     * Synchronized so two sync runs on this application never overlap; sync failures surface as
     * WSError.
     */
    public synchronized void runDataSync() throws WSError {
        SyncManager sync = new SyncManager(appContext);
        sync.runSync();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here, before classes from secondary dex files load, so multidex works on older
        // Android versions.
        MultiDex.install(this);
    }

    public void connectToServer() throws IOException {
        Log.d("CalorixApp", "Server connection requested");
        if (socket != null && socket.isConnected()) {
            return;
        }
        // Without an account there is no session to authenticate with, so the sign-in screen opens
        // instead; NEW_TASK is needed to start an activity from the application context.
        if (!AccountAuthenticatorService.hasAccount(appContext)) {
            Intent intent = new Intent(appContext, SigninActivity.class);
            Bundle extras = new Bundle();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(extras);
            startActivity(intent);
            return;
        }
        CalorixWebApi api = ServiceLocator.getService();
        try {
            // Built from the server message URL, the user id and Atmosphere query parameters, with
            // the session key as auth.
            String wsUrl = api.getMessageUrl() + session.getUserId() +
                    "?X-Atmosphere-tracking-id=0" +
                    "&X-Atmosphere-Transport=websocket&X-Atmosphere-TrackMessageSize=false" +
                    "&X-Cache-Date=0&Content-Type=application/json&X-atmo-protocol=true" +
                    "&auth=" + session.getKey();
            // Assigned before connect so isConnected checks see the new client while it opens.
            socket = new WebSocketClient();
            ChatStore ms = getMessageStore();
            SocketListener listener = new SocketListener(this, wsUrl, ms);
            socket.connect(wsUrl, listener);
        } catch (Throwable t) {
            Log.e("CalorixApp", "Error", t);
        }
    }

    /**
     * Connects if needed and waits up to five seconds for the chat socket; throws when it is not
     * connected by then.
     */
    public void checkConnection() throws IOException, InterruptedException {
        connectToServer();
        // Polls every 100 ms, at most 50 times, and stops early once connected.
        for (int i = 0; i < 50 && (socket == null || !socket.isConnected()); i++) {
            Thread.sleep(100);
        }
        if (socket == null || !socket.isConnected()) {
            throw new IOException("Not connected to the chat server");
        }
    }

    public void closeSearcher() {
        if (searcher != null) {
            try {
                searcher.close();
                // Cleared only after a successful close, so getSearcher reopens it next time; a
                // failed close leaves the old searcher in place.
                searcher = null;
            } catch (IOException e) {
                Log.e("CalorixApp", "End app error", e);
            }
        }
    }

    /**
     * Linear search over getDatabases, which loads the list on first use; returns null when no
     * group has the id.
     */
    public ItemGroup findDatabase(int id) {
        for (ItemGroup db : getDatabases()) {
            if (db.getId() == id) {
                return db;
            }
        }
        return null;
    }

    public List<ItemGroup> getDatabases() {
        if (databases == null) {
            try {
                // Also stores the food DAO in the shared dao field.
                dao = getDbHelper().getFoodDao();
            } catch (SQLException e) {
                Log.e("CalorixApp", "Couldnt get entity DBs", e);
            }
            AssetManager am = appContext.getAssets();
            databases = new ArrayList<>();
            // The own-food and exercise groups come first, ahead of the asset-listed ones.
            databases.add(createMyDb());
            databases.add(createExerciseDb());
            try {
                InputStream dbList = am.open(dbListPath);
                byte[] buffer = new byte[4096];
                // A single read of up to 4096 bytes, so the list must fit in that size; an empty
                // asset makes read return -1 and the String constructor throw, which the catch
                // below logs.
                int formatsLen = dbList.read(buffer);
                StringTokenizer st = new StringTokenizer(new String(buffer, 0, formatsLen), "\n");
                // Tokens come in threes; an incomplete last entry throws NoSuchElementException,
                // leaving the groups added so far in the cache.
                while (st.hasMoreTokens()) {
                    int dbId = Integer.parseInt(st.nextToken());
                    String dbName = st.nextToken();
                    String dbUsesWords = st.nextToken();
                    // For an entry with id 7 and flag "1" this uses db/c7.3bin, db/p7.3bin,
                    // db/w7.3bin and db/pic/7.png; any other flag leaves out the word file.
                    ReadOnlyCategory cat = new ReadOnlyCategory("db/c" + dbId + ".3bin",
                            "db/p" + dbId + ".3bin",
                            "1".equals(dbUsesWords) ? "db/w" + dbId + ".3bin" : null,
                            "db/pic/" + dbId + ".png");
                    cat.setId(dbId);
                    cat.setName(dbName);
                    cat.loadCategories();
                    databases.add(cat);
                }
                dbList.close();
            } catch (Exception e) {
                Log.e("CalorixApp", "Couldnt get entity DBs", e);
            }
        }
        return databases;
    }

    /**
     * Strips the first four characters, the length of "int:", so "int:42" becomes 42; a fresh
     * ExerciseDb is built for every lookup.
     */
    public CalorieItem getExerciseById(String itemId) {
        if (itemId == null) {
            return null;
        }
        return createExerciseDb().getExerciseById(Integer.parseInt(itemId.substring("int:".length())));
    }

    /**
     * Seeds the default exercises from resources when the table is empty; later calls find them
     * and skip this.
     */
    public ExerciseDb createExerciseDb() {
        ExerciseDb db = new ExerciseDb(getDbHelper(), appContext.getResources().getString(R.string.db_exercisedb_title));
        db.setIcon(appContext.getResources().getDrawable(R.drawable.dbs_db_exercise));
        if (db.hasExercises() == false) {
            try {
                db.populateDefaultExercises(appContext.getResources());
            } catch (SQLException e) {
                Log.e("CalorixApp", "Couldn't get exercises DB", e);
            }
        }
        return db;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, since the getters and helpers used later read appContext and instance.
        appContext = this;
        instance = this;
        // AQuery limits: 8 concurrent network requests, 1000 cached bitmaps and icons, and both
        // pixel limits at 1024 × 1024 = 1,048,576.
        AjaxCallback.setNetworkLimit(8);
        BitmapAjaxCallback.setCacheLimit(1000);
        BitmapAjaxCallback.setIconCacheLimit(1000);
        BitmapAjaxCallback.setPixelLimit(1024 * 1024);
        BitmapAjaxCallback.setMaxPixelLimit(1024 * 1024);

        try {
            File sdcard = Environment.getExternalStorageDirectory();
            // Folders are created only when external storage exists; otherwise AQuery keeps its
            // default cache folder.
            if (sdcard != null && sdcard.exists()) {
                File missionDir = new File(sdcard, MISSION_DIR);
                if (!missionDir.exists()) {
                    missionDir.mkdirs();
                }
                File cacheDir = new File(sdcard, CACHE_DIR);
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }
                File tempDir = new File(sdcard, TEMP_DIR);
                if (!tempDir.exists()) {
                    tempDir.mkdirs();
                }
                File tessData = new File(sdcard, TESSDATA_DIR);
                if (!tessData.exists()) {
                    tessData.mkdirs();
                }
                AQUtility.setCacheDir(cacheDir);
            }
        } catch (Exception e) {
            Log.e("CalorixApp", "Couldnt init filestore", e);
        }

        needle.Needle.onBackgroundThread().execute(new Runnable() {

            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onLowMemory() {
        // Drops AQuery's in-memory bitmap cache to free memory.
        BitmapAjaxCallback.clearCache();
        super.onLowMemory();
    }

    /**
     * The prefix picks the source: "int:" is a numeric id for getFoodById, "dev:" a creation key
     * in the own-food store, "ext:" a foreign GUID.
     */
    public FoodInfo getFoodByKey(String itemId) {
        if (itemId == null) {
            return null;
        }
        if (itemId.indexOf("int:") == 0) {
            return getFoodById(Integer.parseInt(itemId.substring("int:".length())));
        } else if (itemId.indexOf("dev:") == 0) {
            FoodRepository db = new FoodRepository(getDbHelper(), appContext.getResources().getString(R.string.db_mydb_title));
            try {
                return db.findFoodByCreated(itemId.substring("dev:".length()));
            } catch (SQLException e) {
                Log.e("CalorixApp", "Couldn't get food by GUID", e);
            }
        } else if (itemId.indexOf("ext:") == 0) {
            FoodRepository db = new FoodRepository(getDbHelper(), appContext.getResources().getString(R.string.db_mydb_title));
            // Unlike dev:, the full key with its prefix is passed on.
            return db.findForeignFoodByGuid(itemId);
        }
        // Unknown prefixes and a failed dev: lookup end here with null.
        return null;
    }

    /**
     * Ids up to 500000 are rows of the local food table; larger ids belong to an asset group whose
     * id is the hundred-thousands part.
     */
    public FoodInfo getFoodById(int itemId) {
        if (itemId <= 500000) {
            try {
                dao = getDbHelper().getFoodDao();
                Food item = dao.queryForId(itemId);
                if (item != null) {
                    // Weight measures live in their own table and are attached by foodId.
                    item.setWeightMeasures(getDbHelper().getFoodMeasureDao().queryForEq("foodId", itemId));
                }
                return item;
            } catch (SQLException e) {
                Log.e("CalorixApp", "Couldn't get food by ID", e);
            }
        } else {
            // For example 700123 / 100000 = 7, so the item is asked of group 7; ids 500001 to
            // 599999 give group 5.
            int dbId = itemId / 100000;
            for (ItemGroup db : getDatabases()) {
                if (db.getId() == dbId) {
                    return (FoodInfo) db.getChild(itemId);
                }
            }
        }
        return null;
    }

    /**
     * Created lazily and then shared by every store and repository getter; falls back to this when
     * called before onCreate sets appContext.
     */
    public CalorixDatabaseHelper getDbHelper() {
        if (dbHelper == null) {
            dbHelper = new CalorixDatabaseHelper(appContext != null ? appContext : this);
        }
        if (dbHelper == null) {
            throw new RuntimeException("Helper is null");
        }
        return dbHelper;
    }

    public FoodRepository createMyDb() {
        FoodRepository db = new FoodRepository(getDbHelper(), appContext.getResources().getString(R.string.db_mydb_title));
        db.setIcon(appContext.getResources().getDrawable(R.drawable.dbs_db_my));
        return db;
    }

    /**
     * Opens one Lucene searcher over the index packed in the app assets, read-only, and reuses it
     * until closeSearcher; returns null if opening fails, and the next call tries again.
     */
    public IndexSearcher getSearcher() {
        if (searcher == null) {
            try {
                AssetIndexDirectory dir = new AssetIndexDirectory(appContext.getAssets());
                searcher = new IndexSearcher(dir, true);
            } catch (IOException e) {
                Log.e("CalorixApp", "Coulnd't get searcher", e);
            }
        }
        return searcher;
    }

    public void showErrorDialog(Context ctx, String txtTitle, String txtDescription) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(txtTitle);
        builder.setMessage(txtDescription);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        try {
            // show throws when ctx cannot host a window, such as the application context; the
            // fallback passes both texts as extras to ProfileActivity, with NEW_TASK because ctx
            // may not be an activity.
            builder.show();
        } catch (Exception e) {
            Intent errIntent = new Intent(ctx, ProfileActivity.class);
            errIntent.putExtra("ERROR_TITLE", txtTitle);
            errIntent.putExtra("ERROR_DESCRIPTION", txtDescription);
            errIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(errIntent);
        }
    }

    public void removeListener(MessageListener listener) {
        listeners.remove(listener);
    }

    public void addListener(MessageListener listener) {
        listeners.add(listener);
    }

    /**
     * Each store getter below builds a new object over the one shared database helper.
     */
    public ChatStore getMessageStore() {
        return new ChatStore(getDbHelper());
    }

    public Collection<MessageListener> getListeners() {
        return listeners;
    }

    public Context getContext() {
        return appContext;
    }

    public LogStore getLogStore() {
        return new LogStore(getDbHelper());
    }

    public TrackRepository getTrackDb() {
        return new TrackRepository(getDbHelper(), appContext.getContentResolver());
    }

    public StatsRepository getNutrientSettingsDb() {
        return new StatsRepository(getDbHelper());
    }

    /**
     * True only when a session exists and its user id is the string "120".
     */
    public boolean isAdminUser() {
        return session != null && "120".equals(session.getUserId());
    }
}
