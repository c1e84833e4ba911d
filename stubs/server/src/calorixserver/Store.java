/*
 * Part of the stand-in for the app's web server: what it keeps in memory. Users with their
 * sessions, each user's synced records by table (a record carries the attributes the server sends
 * back, the client's modified time, and the server time it was stored), and the chat messages.
 */
package calorixserver;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class Store {

	static final class User {
		final int id;
		final String email;
		final String passwordMd5;
		final String name;

		User(int id, String email, String passwordMd5, String name) {
			this.id = id;
			this.email = email;
			this.passwordMd5 = passwordMd5;
			this.name = name;
		}
	}

	/** One synced record: the attributes sent back, its children (a food's measures), and times. */
	static final class Record {
		final Map<String, String> attrs = new LinkedHashMap<String, String>();
		final List<Map<String, String>> children = new ArrayList<Map<String, String>>();
		boolean deleted;
		long modified;
		long stamp;
	}

	static final class Message {
		final int from;
		final int to;
		final String body;
		final long time;

		Message(int from, int to, String body, long time) {
			this.from = from;
			this.to = to;
			this.body = body;
			this.time = time;
		}

		/** Whether the message is part of the conversation of a with b. */
		boolean between(int a, int b) {
			return (from == a && to == b) || (from == b && to == a);
		}
	}

	private final Map<String, User> usersByLogin = new LinkedHashMap<String, User>();
	private final Map<Integer, User> usersById = new LinkedHashMap<Integer, User>();
	private final Map<String, Integer> sessions = new LinkedHashMap<String, Integer>();
	private final Map<Integer, Map<String, Map<String, Record>>> tables = new LinkedHashMap<Integer, Map<String, Map<String, Record>>>();
	final List<Message> messages = new ArrayList<Message>();
	private int nextUserId = 1000;

	/** MD5 as lower-case hex without leading zeros, as the app computes it. */
	static String md5(String text) {
		try {
			return new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))).toString(16);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	synchronized User addUser(String login, String password) {
		User u = new User(nextUserId++, login, md5(password), login.contains("@") ? login.substring(0, login.indexOf('@')) : login);
		usersByLogin.put(login, u);
		usersById.put(u.id, u);
		return u;
	}

	synchronized User user(String login) {
		return usersByLogin.get(login);
	}

	synchronized User user(int id) {
		return usersById.get(id);
	}

	synchronized List<User> users() {
		return new ArrayList<User>(usersById.values());
	}

	private final Map<String, Integer> votes = new LinkedHashMap<String, Integer>();

	/** One vote a user and online food (guid "<author>:<created>"); a later vote replaces it. */
	synchronized void vote(int user, String guid, int vote) {
		votes.put(user + "/" + guid, vote);
	}

	synchronized boolean voted(int user, String guid) {
		return votes.containsKey(user + "/" + guid);
	}

	synchronized int rating(String guid) {
		int sum = 0;
		for (Map.Entry<String, Integer> v : votes.entrySet()) {
			if (v.getKey().endsWith("/" + guid)) {
				sum += v.getValue();
			}
		}
		return sum;
	}

	synchronized String newSession(User u) {
		String key = UUID.randomUUID().toString().replace("-", "");
		sessions.put(key, u.id);
		return key;
	}

	synchronized Integer userOfSession(String key) {
		return key == null ? null : sessions.get(key);
	}

	/** The user's table, records keyed by their identity (created time, setting type, profile key ...). */
	synchronized Map<String, Record> table(int userId, String name) {
		Map<String, Map<String, Record>> t = tables.get(userId);
		if (t == null) {
			t = new LinkedHashMap<String, Map<String, Record>>();
			tables.put(userId, t);
		}
		Map<String, Record> records = t.get(name);
		if (records == null) {
			records = new LinkedHashMap<String, Record>();
			t.put(name, records);
		}
		return records;
	}

	private final Map<String, Long> viewed = new LinkedHashMap<String, Long>();

	synchronized void addMessage(int from, int to, String body, long time) {
		messages.add(new Message(from, to, body, time));
	}

	/** The time of the last message from peer that user has seen. */
	synchronized long viewed(int user, int peer) {
		Long t = viewed.get(user + ":" + peer);
		return t == null ? 0L : t;
	}

	synchronized void setViewed(int user, int peer, long time) {
		if (time > viewed(user, peer)) {
			viewed.put(user + ":" + peer, time);
		}
	}

	/** Removes the conversation of user with peer from both sides. */
	synchronized void deleteChat(int user, int peer) {
		for (java.util.Iterator<Message> it = messages.iterator(); it.hasNext();) {
			if (it.next().between(user, peer)) {
				it.remove();
			}
		}
	}

	/** Ordered pairs of users: who blocked whom, and who follows whom. */
	private final java.util.Set<String> blocked = new java.util.HashSet<String>();
	private final java.util.Set<String> follows = new java.util.LinkedHashSet<String>();

	private static void setPair(java.util.Set<String> pairs, int user, int other, boolean on) {
		if (on) {
			pairs.add(user + ":" + other);
		} else {
			pairs.remove(user + ":" + other);
		}
	}

	synchronized void block(int user, int peer, boolean block) {
		setPair(blocked, user, peer, block);
	}

	/** Whether user has blocked messages from peer. */
	synchronized boolean blocked(int user, int peer) {
		return blocked.contains(user + ":" + peer);
	}

	synchronized void follow(int user, int followed, boolean follow) {
		setPair(follows, user, followed, follow);
	}

	synchronized boolean follows(int user, int followed) {
		return follows.contains(user + ":" + followed);
	}

	/** The invites each user sent: "<user>:<address>" (an e-mail address, a phone number or a foreign id). */
	private final java.util.Set<String> invites = new java.util.HashSet<String>();

	synchronized void invite(int user, String address) {
		invites.add(user + ":" + address);
	}

	synchronized boolean invited(int user, String address) {
		return invites.contains(user + ":" + address);
	}
}
