/*
 * Tests the chat against a second user who talks over a raw WebSocket. It covers sending and
 * receiving with receipts, picture messages, the chat list and roster, a server that is down,
 * blocking, removal, paging from the server, deleting a message and empty input. Before each test,
 * openChat signs in the app's user, signs up the peer, connects a Peer as that user and opens
 * ChatActivity on their conversation. The app's side is checked in the local message store through
 * messages() and in ChatFragment's adapter, and the peer's side in the frames Peer queues. The app
 * keeps its socket in a static field, so dropSocket clears it before each test and before the
 * service is swapped.
 */
package mobi.melvivex.calorix.ui.fragment.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.PopupMenu;

import com.androidquery.util.Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.StandIn;
import mobi.melvivex.calorix.model.bo.Chat;
import mobi.melvivex.calorix.model.bo.Message;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.activity.chat.ChatActivity;
import mobi.melvivex.calorix.ui.activity.chat.ChatListActivity;
import mobi.melvivex.calorix.ui.activity.chat.ViewImageAttachmentActivity;
import mobi.melvivex.calorix.ui.activity.motivators.SelectUserActivity;
import mobi.melvivex.calorix.ui.adapters.ChatAdapter.ChatMessageContainer;
import mobi.melvivex.calorix.ui.adapters.ChatAdapter;
import mobi.melvivex.calorix.util.CalorixWebApi;
import mobi.melvivex.calorix.util.ServiceLocator;
import mobi.melvivex.calorix.util.sync.entity.Session;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** A conversation between the app's user and a second user on a raw chat socket, through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/** The second user: the frames the server relays to them. */
	static final class Peer extends WebSocketClient {
		/**
		 * onMessage appends each JSON frame the server sends the peer, on the client's thread, and
		 * next takes them on the test thread.
		 */
		final BlockingQueue<JSONObject> frames = new LinkedBlockingQueue<JSONObject>();

		/**
		 * Connects as the session's user to the message URL, with the user id in the path and the
		 * session key as auth, and asserts that the connection opened within 10 s.
		 */
		Peer(Session session) throws Exception {
			super(URI.create(ServiceLocator.getService().getMessageUrl() + session.getUserId() + "?auth=" + session.getKey()));
			assertTrue(connectBlocking(10, TimeUnit.SECONDS));
		}

		/** The next relayed frame that has the key (10 s at most), skipping others. */
		JSONObject next(String key) throws Exception {
			// Each poll waits up to 10 s; frames without the key are dropped, and a poll that
			// times out ends the search with AssertionError.
			for (JSONObject frame = frames.poll(10, TimeUnit.SECONDS); frame != null; frame = frames.poll(10, TimeUnit.SECONDS)) {
				if (frame.has(key)) {
					return frame;
				}
			}
			throw new AssertionError("no frame with " + key);
		}

		public void onOpen(ServerHandshake handshake) { }

		public void onMessage(String message) {
			try {
				// A frame that is not JSON raises AssertionError on the socket's thread instead of
				// being queued.
				frames.add(new JSONObject(message));
			} catch (JSONException e) {
				throw new AssertionError(message, e);
			}
		}

		public void onClose(int code, String reason, boolean remote) { }

		public void onError(Exception ex) { }
	}

	private Session me;
	private Session other;
	/**
	 * The second user's live socket, opened in openChat.
	 */
	private Peer peer;
	private ChatFragment fragment;
	/**
	 * The controller is kept so a test can pause and resume the chat activity.
	 */
	private ActivityController<ChatActivity> chat;

	/** Drops the app's chat socket, which it keeps in a static field, so the next connection is a new one. */
	private static void dropSocket() throws Exception {
		// Reflection sets the private static field to null.
		Field socket = CalorixApplication.class.getDeclaredField("socket");
		socket.setAccessible(true);
		socket.set(null, null);
	}

	@Before
	public void openChat() throws Exception {
		// Robolectric gives each test a new application: drop the previous test's socket.
		dropSocket();
		// One nanoTime name gives both users new addresses in each test.
		String name = "chat" + System.nanoTime();
		me = StandIn.signIn(name + "@me.test", 0);
		// The peer is only signed up on the server and joins through Peer, not through the app.
		other = ServiceLocator.getService().signUp(name + "@peer.test", "secret", "en");
		peer = new Peer(other);
		// WITH_PARAM carries the peer's numeric user id and WITH_NICK_PARAM its display name.
		Intent intent = new Intent().putExtra(ChatActivity.WITH_PARAM, Integer.parseInt(other.getUserId()))
				.putExtra(ChatActivity.WITH_NICK_PARAM, "Peer");
		chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
		fragment = (ChatFragment) chat.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
		CalorixApplication.getInstance().checkConnection();
	}

	/**
	 * Up to 50 messages of the local conversation with the peer; the tests read them newest first,
	 * so get(0) is the latest.
	 */
	private List<Message> messages() throws Exception {
		Chat chat = CalorixApplication.getInstance().getMessageStore().findChatWith(Integer.parseInt(other.getUserId()));
		return CalorixApplication.getInstance().getMessageStore().getMessages(chat, 0, 50);
	}

	private void send(String text) {
		((EditText) fragment.getView().findViewById(R.id.editText)).setText(text);
		fragment.getView().findViewById(R.id.btn_send).performClick();
	}

	/**
	 * Counts adapter rows whose message body equals body exactly, skipping rows with no message; a
	 * result of 1 means the message is shown once.
	 */
	private int rowsWith(String body) {
		int rows = 0;
		for (int i = 0; i < fragment.getListAdapter().getCount(); i++) {
			Object row = fragment.getListAdapter().getItem(i);
			if (row instanceof ChatMessageContainer && ((ChatMessageContainer) row).getMessage() != null
					&& body.equals(((ChatMessageContainer) row).getMessage().getBody())) {
				rows++;
			}
		}
		return rows;
	}

	@Test
	public void usersExchangeMessagesWithReceipts() throws Exception {
		// the chat was left and come back to: it still hears each message once
		chat.pause().resume();
		send("Hello there");
		// the new conversation shows its first message at once
		StandIn.await(() -> fragment.getListView().isShown());
		// The server relays the message to the peer with the sender's id and the text inside its
		// body.
		JSONObject relayed = peer.next("sender");
		assertEquals(me.getUserId(), relayed.getString("sender"));
		assertTrue(relayed.getString("body").contains("Hello there"));
		// The stored message then reaches status 2.
		StandIn.await(() -> messages().get(0).getStatus() == 2);

		// the peer reads it: the sent message turns to read
		peer.send(new JSONObject().put("to", me.getUserId()).put("from", other.getUserId())
				.put("uid", relayed.getLong("date")).put("notify", "viewed").toString());
		// The viewed notice names the message by uid, taken from the relayed frame's date, and
		// moves its status to 3.
		StandIn.await(() -> messages().get(0).getStatus() == 3);

		// the peer answers: stored as incoming, shown once, and acknowledged as delivered
		long time = System.currentTimeMillis();
		// The incoming frame's time and id are the same millisecond value, which later identifies
		// its receipt.
		peer.send(new JSONObject().put("to", me.getUserId()).put("body", "Hi back").put("time", time).put("id", time).toString());
		StandIn.await(() -> messages().size() == 2);
		Message answer = messages().get(0);
		assertTrue(answer.isIngoing());
		assertEquals("Hi back", answer.getBody());
		// Receipts carry a source key; receipts for other messages are skipped until data equals
		// this message's time.
		JSONObject receipt = peer.next("source");
		while (receipt.getLong("data") != time) {
			receipt = peer.next("source");
		}
		assertEquals("delivered", receipt.getString("type"));
		StandIn.await(() -> rowsWith("Hi back") > 0);
		// Idling after the row appears catches a second copy added late, so the count must still
		// be 1.
		ShadowLooper.idleMainLooper();
		assertEquals(1, rowsWith("Hi back"));
	}

	@Test
	public void pictureIsUploadedThenSent() throws Exception {
		// A 40×30 PNG is served for a content URI, so the picked picture has real bytes to upload.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri picked = Uri.parse("content://media/external/images/media/1");
		Shadows.shadowOf(fragment.getActivity().getContentResolver()).registerInputStreamSupplier(picked,
				() -> new ByteArrayInputStream(png.toByteArray()));

		// Given the picked URI, the fragment uploads the picture and sends a message that refers
		// to it.
		fragment.onActivityResult(999, Activity.RESULT_OK, new Intent().setData(picked));

		String body = peer.next("sender").getString("body");
		// src is cut from between <body> and </body>; adding 6 skips the six characters of the
		// opening tag.
		String src = body.substring(body.indexOf("<body>") + 6, body.indexOf("</body>"));
		assertTrue(body.contains("<img src='" + src + "'"));
		// The path is relative to the server base, and reading from it must return at least one
		// byte.
		try (InputStream in = new URL(StandIn.url() + src).openStream()) {
			assertTrue(in.read() >= 0);
		}
		// The stored message ends with status 2 and type 1.
		StandIn.await(() -> messages().get(0).getStatus() == 2 && messages().get(0).getType() == 1);
		// reopened, the bubble shows the picture alone, not its path
		ChatActivity reopened = Robolectric.buildActivity(ChatActivity.class, fragment.getActivity().getIntent()).setup().get();
		ListAdapter rows = ((ChatFragment) reopened.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListAdapter();
		StandIn.await(() -> rows != null && rows.getCount() > 0 && rows.getItem(rows.getCount() - 1) instanceof ChatAdapter.ChatMessageContainer
				&& ((ChatAdapter.ChatMessageContainer) rows.getItem(rows.getCount() - 1)).getBody() != null);
		// Html rendering replaces the img tag with the object replacement character, so the
		// trimmed bubble text is that one character and not the path.
		assertEquals("\uFFFC", ((ChatAdapter.ChatMessageContainer) rows.getItem(rows.getCount() - 1)).getBody().toString().trim());

		// the picture opens full screen
		Activity viewer = Robolectric.buildActivity(ViewImageAttachmentActivity.class,
				new Intent().putExtra("src", StandIn.url() + src)).setup().get();
		WebView web = (WebView) viewer.findViewById(R.id.web);
		// The viewer stores the URL it loads under androidquery's TAG_URL tag on the WebView.
		assertEquals(StandIn.url() + src, web.getTag(Constants.TAG_URL));
	}

	@Test
	public void chatListShowsTheServersConversationsOnce() throws Exception {
		long time = System.currentTimeMillis();
		// The peer's message creates the local chat; deleting it leaves only the server able to
		// bring it back.
		peer.send(new JSONObject().put("to", me.getUserId()).put("body", "Seen my list?").put("time", time).put("id", time).toString());
		StandIn.await(() -> messages().size() == 1);
		CalorixApplication.getInstance().getMessageStore().deleteChat(
				CalorixApplication.getInstance().getMessageStore().findChatWith(Integer.parseInt(other.getUserId())));

		ChatListActivity list = Robolectric.buildActivity(ChatListActivity.class).setup().get();
		ChatListFragment chats = (ChatListFragment) list.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// the roster brings the deleted chat back, listed once
		StandIn.await(() -> chats.getListAdapter() != null && chats.getListAdapter().getCount() == 1
				&& ((Chat) chats.getListAdapter().getItem(0)).getWith() == Integer.parseInt(other.getUserId()));
		// The half-second pause before counting again catches a duplicate row added by a later
		// load.
		Thread.sleep(500);
		StandIn.await(() -> chats.getListAdapter().getCount() == 1);
		// the peer is connected: online, as the chat's subtitle reads it
		assertTrue(((Chat) chats.getListAdapter().getItem(0)).getOnline() < 0);

		// a new chat with the user picked on the user list
		Menu menu = new PopupMenu(list, chats.getView()).getMenu();
		chats.onCreateOptionsMenu(menu, list.getMenuInflater());
		// The chat list's menu has no profile item.
		assertNull(menu.findItem(R.id.menu_profile));
		// connected: no connection error
		assertEquals(Arrays.asList("Add chat"), StandIn.actionBar(menu));
		menu.performIdentifierAction(R.id.menu_add_chat, 0);
		Intent pick = Shadows.shadowOf(list).getNextStartedActivity();
		assertEquals(SelectUserActivity.class.getName(), pick.getComponent().getClassName());
		// Picking user 4242 on SelectUserActivity must open ChatActivity with 4242 as WITH_PARAM.
		Shadows.shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("userid", 4242));
		assertEquals(4242, Shadows.shadowOf(list).getNextStartedActivity().getIntExtra(ChatActivity.WITH_PARAM, 0));
	}

	@Test
	public void chatListWithTheServerDownOffersConnectionErrorAndRetries() throws Exception {
		Field service = ServiceLocator.class.getDeclaredField("service");
		service.setAccessible(true);
		Object live = service.get(null);
		// Binding port 0 gets a free port, and closing the socket leaves a port where nothing
		// listens.
		ServerSocket stopped = new ServerSocket(0);
		stopped.close();
		Constructor<CalorixWebApi> api = CalorixWebApi.class.getDeclaredConstructor(String.class, String.class, String.class);
		api.setAccessible(true);
		// The replacement service uses the same URL with its trailing port swapped, for example
		// :8080 becomes the closed port, so its requests fail to connect.
		service.set(null, api.newInstance(StandIn.url().replaceFirst(":\\d+$", ":" + stopped.getLocalPort()), "calorix", ""));
		// Dropping the old socket keeps the list from reusing a connection to the live server.
		dropSocket();
		try {
			ChatListActivity list = Robolectric.buildActivity(ChatListActivity.class).setup().get();
			ChatListFragment chats = (ChatListFragment) list.getSupportFragmentManager().findFragmentById(R.id.content_frame);
			// The connection-error item in the activity's options menu shows once the list's load
			// has failed.
			StandIn.await(() -> Shadows.shadowOf(list).getOptionsMenu().findItem(R.id.menu_connection_error).isVisible());

			// the server back: trying again clears the error
			service.set(null, live);
			// With the live service restored, the error item's retry dialog is confirmed, and the
			// item must hide again.
			chats.onOptionsItemSelected(Shadows.shadowOf(list).getOptionsMenu().findItem(R.id.menu_connection_error));
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			assertFalse(Shadows.shadowOf(list).getOptionsMenu().findItem(R.id.menu_connection_error).isVisible());
		} finally {
			// The live service is restored even when an assertion fails, so later tests still
			// reach the server.
			service.set(null, live);
		}
	}

	@Test
	public void peerIsBlockedThenTheConversationRemoved() throws Exception {
		send("Before the block");
		// Waiting for the relay makes sure the message reached the server before the block.
		peer.next("sender");
		Menu menu = new PopupMenu(fragment.getActivity(), fragment.getView()).getMenu();
		fragment.onCreateOptionsMenu(menu, fragment.getActivity().getMenuInflater());
		// connected: the photo items and the conversation's items each under their submenu
		assertEquals(Arrays.asList("Attach picture", "Chat"), StandIn.actionBar(menu));
		assertEquals(menu.findItem(R.id.menu_pick_photo), menu.findItem(R.id.menu_attach_picture).getSubMenu().getItem(0));
		assertEquals(menu.findItem(R.id.menu_block), menu.findItem(R.id.menu_submenu).getSubMenu().findItem(R.id.menu_block));

		// Blocking marks the local chat as blocked.
		menu.performIdentifierAction(R.id.menu_block, 0);
		int with = Integer.parseInt(other.getUserId());
		StandIn.await(() -> CalorixApplication.getInstance().getMessageStore().findChatWith(with).isBlocked());
		// the server no longer hands on the blocked peer's messages
		long time = System.currentTimeMillis();
		peer.send(new JSONObject().put("to", me.getUserId()).put("body", "Blocked?").put("time", time).put("id", time).toString());
		// The pause gives the server time to handle the peer's message; it still holds only the
		// message from before the block.
		Thread.sleep(500);
		assertEquals(1, ServiceLocator.getService().getMessages(with, 0, 10, me.getKey()).length());

		// Remove, once confirmed, empties both the local conversation and the server's copy.
		menu.performIdentifierAction(R.id.menu_remove, 0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog())
				.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandIn.await(() -> messages().isEmpty());
		assertEquals(0, ServiceLocator.getService().getMessages(with, 0, 10, me.getKey()).length());
	}

	@Test
	public void liveMessageMovesItsChatUpAndChatsAreDeletedOrShowTheirUser() throws Exception {
		Chat newer = new Chat();
		newer.setWith(777);
		newer.setNick("Newer");
		// A modified time one minute ahead puts the 777 chat above the peer's chat at first.
		newer.setModified(System.currentTimeMillis() + 60000);
		CalorixApplication.getInstance().getMessageStore().createChat(newer);
		ChatListActivity list = Robolectric.buildActivity(ChatListActivity.class).setup().get();
		ChatListFragment chats = (ChatListFragment) list.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		StandIn.await(() -> chats.getListAdapter().getCount() == 2 && ((Chat) chats.getListAdapter().getItem(0)).getWith() == 777);

		long time = System.currentTimeMillis();
		peer.send(new JSONObject().put("to", me.getUserId()).put("body", "Up!").put("time", time).put("id", time).toString());
		int with = Integer.parseInt(other.getUserId());
		// A live message from the peer moves its chat to the top.
		StandIn.await(() -> ((Chat) chats.getListAdapter().getItem(0)).getWith() == with);

		chatAction(chats, 0, R.id.menu_profile);
		assertEquals(with, Shadows.shadowOf(list).getNextStartedActivity().getIntExtra("userid", 0));
		// Deleting row 1, the 777 chat, removes it from both the list and the store.
		chatAction(chats, 1, R.id.btn_delete);
		assertEquals(1, chats.getListAdapter().getCount());
		assertEquals(null, CalorixApplication.getInstance().getMessageStore().findChatWith(777));
	}

	/**
	 * Fires a row's context-menu action on the list fragment, using the item StandIn.rowMenuItem
	 * builds for that action and position.
	 */
	private static void chatAction(ChatListFragment chats, int position, int action) {
		chats.onContextItemSelected(StandIn.rowMenuItem(action, position));
	}

	@Test
	public void conversationIsPagedInFromTheServer() throws Exception {
		// Three messages a minute in the past and one millisecond apart give a fixed order.
		long time = System.currentTimeMillis() - 60000;
		for (int i = 0; i < 3; i++) {
			peer.send(new JSONObject().put("to", me.getUserId()).put("body", "Old " + i).put("time", time + i).put("id", time + i).toString());
		}
		StandIn.await(() -> messages().size() == 3);
		Chat chat = CalorixApplication.getInstance().getMessageStore().findChatWith(Integer.parseInt(other.getUserId()));
		// Clearing the local chat leaves only the server's copy for the reopened activity to load.
		CalorixApplication.getInstance().getMessageStore().clearChat(chat);

		// a fresh install of the conversation reads it back from the server, oldest first
		Intent intent = new Intent().putExtra(ChatActivity.WITH_PARAM, Integer.parseInt(other.getUserId()));
		Robolectric.buildActivity(ChatActivity.class, intent).setup();
		StandIn.await(() -> messages().size() == 3);
		// The store lists newest first, so the oldest message, Old 0, is third.
		assertEquals("Old 0", messages().get(2).getBody());
		assertTrue(messages().get(2).isIngoing());
	}

	@Test
	public void oneMessageIsDeletedAndSystemChatsAreReadOnly() throws Exception {
		send("First");
		send("Second");
		StandIn.await(() -> messages().size() == 2 && fragment.getListAdapter().getCount() >= 2);
		// The loop keeps the last row whose body contains First.
		int first = -1;
		for (int i = 0; i < fragment.getListAdapter().getCount(); i++) {
			Message m = ((ChatAdapter.ChatMessageContainer) fragment.getListAdapter().getItem(i)).getMessage();
			if (m != null && m.getBody().contains("First")) {
				first = i;
			}
		}
		// Deleting that row removes exactly one message from the store.
		fragment.onContextItemSelected(StandIn.rowMenuItem(R.id.btn_delete, first));
		assertEquals(1, messages().size());
		assertTrue(messages().get(0).getBody().contains("Second"));

		// With WITH_PARAM -1, the send panel is invisible.
		ChatActivity system = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra(ChatActivity.WITH_PARAM, -1)).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals(View.INVISIBLE, system.findViewById(R.id.dialog_send).getVisibility());
	}

	@Test
	public void emptyMessageIsRefused() throws Exception {
		send("");
		assertEquals(fragment.getString(R.string.сhat_error_empty_body), ShadowToast.getTextOfLatestToast());
		assertTrue(messages().isEmpty());
		// No frame may reach the peer within half a second.
		assertNull(peer.frames.poll(500, TimeUnit.MILLISECONDS));
	}
}
