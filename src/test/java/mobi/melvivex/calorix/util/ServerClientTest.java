/*
 * Robolectric tests of the web API client and the diary sync. StandIn.url() runs before each test.
 * The first test signs up, then signs in with a token built from the e-mail and the password's
 * MD5, and checks the numeric error code of each rejected call. The second test logs a meal and
 * syncs it. It then wipes the local database and the profile's sync markers and syncs again,
 * expecting the same entry to come back.
 */
package mobi.melvivex.calorix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Date;

import app.db.exercise.LogStore;
import app.db.exercise.SyncManager;

import mobi.melvivex.calorix.StandIn;
import mobi.melvivex.calorix.model.bo.DiaryEntry;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.util.sync.entity.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CalorixWebApi and SyncManager against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerClientTest {

	@Before
	public void server() throws Exception {
		StandIn.url();
	}

	/**
	 * The token is the MD5 of the user followed by the MD5 of the password, so the plain password
	 * never travels.
	 */
	private static String token(String user, String password) {
		Md5Hasher md5 = Md5Hasher.getInstance();
		return md5.hash(user + md5.hash(password));
	}

	@Test
	public void signUpThenSignInOnlyWithThePassword() throws Exception {
		CalorixWebApi api = ServiceLocator.getService();
		Session signedUp = api.signUp("ann@example.com", "pass1", "en");
		assertTrue(signedUp.isValid());

		// Signing in must yield a session for the same user id that sign-up returned.
		Session session = api.getMobileSession("ann@example.com", token("ann@example.com", "pass1"));
		assertEquals(signedUp.getUserId(), session.getUserId());
		assertNotNull(api.getSessionInfo(session.getKey()));

		// The expected codes match those ApiHandler raises: 4 wrong password, 14 unknown user, 1
		// invalid e-mail, 6 already registered, 9 unknown session.
		assertError(4, () -> api.getMobileSession("ann@example.com", token("ann@example.com", "pass2")));
		assertError(14, () -> api.getMobileSession("bob@example.com", token("bob@example.com", "pass1")));
		assertError(1, () -> api.signUp("not-an-email", "pass", "en"));
		assertError(6, () -> api.signUp("ann@example.com", "other", "en"));
		assertError(9, () -> api.getSessionInfo("no-such-session"));
	}

	interface Call {
		void run() throws Exception;
	}

	/**
	 * fail() throws an AssertionError, not a WSError, so a call that succeeds escapes the catch
	 * and fails the test. Any other exception type also propagates.
	 */
	private static void assertError(int code, Call call) throws Exception {
		try {
			call.run();
			fail("expected error " + code);
		} catch (WSError e) {
			assertEquals(code, e.getCode().intValue());
		}
	}

	@Test
	public void diaryEntryComesDownToAFreshInstall() throws Exception {
		CalorixApplication app = CalorixApplication.getInstance();
		StandIn.signIn("carol@example.com", 1);
		DiaryEntry entry = StandIn.logMeal("Porridge", "Breakfast", 250f);
		// This first sync is what uploads the logged meal.
		new SyncManager(app.getContext()).runSync();

		// a fresh install of the same user: an empty database, first sync downloads
		app.getDbHelper().close();
		app.getContext().deleteDatabase("calorix.db");
		// The private dbHelper field is cleared by reflection so the application keeps no
		// reference to the closed helper.
		Field helper = CalorixApplication.class.getDeclaredField("dbHelper");
		helper.setAccessible(true);
		helper.set(app, null);
		LogStore store = app.getLogStore();
		// This checks that the meal is really gone locally before the download.
		assertNull(store.getLogByCreated(entry.getCreated()));
		UserProfile.getInstance().setFirstTimeSyncType(0);
		UserProfile.getInstance().resetLastTimeSync();
		new SyncManager(app.getContext()).runSync();

		// Exactly one entry is expected for today, so a second sync must not duplicate the meal.
		Collection<DiaryEntry> today = store.getLogsForDay(new Date());
		assertEquals(1, today.size());
		DiaryEntry back = today.iterator().next();
		assertEquals("Porridge", back.getName());
		assertEquals("Breakfast", back.getMeal());
		assertEquals(250f, back.getCalories(), 0.01f);
		// The creation time must survive the round trip unchanged.
		assertEquals(entry.getCreated(), back.getCreated());
	}
}
