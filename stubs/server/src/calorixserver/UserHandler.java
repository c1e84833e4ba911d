/*
 * Part of the stand-in for the app's web server: the /usr calls, answered in JSON. A query names
 * what is asked for ("roster", "query:" a user search, the message pages, followers,
 * following, "hero:" the heroes, "top-" the top lists, "emails": which addresses belong to
 * users), or type=userfull a user's page; sk is the session.
 */
package calorixserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class UserHandler {

	private final Store store;
	private final StandInServer server;

	UserHandler(Store store, StandInServer server) {
		this.store = store;
		this.server = server;
	}

	String handle(Map<String, String> p) {
		Integer me = store.userOfSession(p.get("sk"));
		String query = p.getOrDefault("query", "");
		if (me == null) {
			return "{\"error\":\"session\"}";
		}
		if ("userfull".equals(p.get("type"))) {
			return Json.write(userFull(me, Integer.parseInt(p.get("id"))));
		} else if (query.startsWith("flwrs:") || query.startsWith("flwng:")) {
			return Json.write(followList(Integer.parseInt(query.substring(6)), query.startsWith("flwrs:")));
		} else if (query.equals("roster")) {
			return Json.write(roster(me));
		} else if (query.startsWith("hero:")) {
			String[] page = query.split(":");
			return Json.write(heroes(Integer.parseInt(page[1]), Integer.parseInt(page[2])));
		} else if (query.startsWith("query:")) {
			return Json.write(findUsers(query.substring(6).toLowerCase(), "fuzzy".equals(p.get("filter"))));
		} else if (query.startsWith("top-")) {
			return Json.write(top(me, query.substring(query.lastIndexOf('-') + 1)));
		} else if (query.equals("emails")) {
			String filter = p.get("filter");
			return Json.write(addresses(me, filter.substring(filter.indexOf(':') + 1).split(",")));
		} else if (query.startsWith("msgs:") || query.startsWith("msgs_before:")) {
			String[] filter = p.getOrDefault("filter", "0:20").split(":");
			return Json.write(messages(me, Integer.parseInt(query.substring(query.indexOf(':') + 1)),
					query.startsWith("msgs_before:"), Long.parseLong(filter[0]), Integer.parseInt(filter[1])));
		}
		return "{\"error\":\"unknown query\"}";
	}

	private static Map<String, Object> userItem(Store.User u) {
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		o.put("id", u.id);
		o.put("username", u.name);
		o.put("level", 0);
		return o;
	}

	/** The date (ms) a synced diary entry or body stat carries, as the app writes it. */
	private static long date(Store.Record r) {
		return new java.text.SimpleDateFormat("dd.MM.yy-HH:mm:ss").parse(r.attrs.get("date"), new java.text.ParsePosition(0)).getTime();
	}

	/**
	 * The heroes: the users who lost weight, by the kilograms between the first and the last
	 * weight (type 11) they synced, most first; count of them after offset.
	 */
	private List<Object> heroes(int offset, int count) {
		List<Map<String, Object>> heroes = new ArrayList<Map<String, Object>>();
		for (Store.User u : store.users()) {
			long first = Long.MAX_VALUE, last = Long.MIN_VALUE;
			float from = 0, to = 0;
			for (Store.Record r : store.table(u.id, "slogs").values()) {
				if (r.deleted || !"11".equals(r.attrs.get("type"))) {
					continue;
				}
				long date = date(r);
				float value = Float.parseFloat(r.attrs.get("value"));
				if (date < first) {
					first = date;
					from = value;
				}
				if (date >= last) {
					last = date;
					to = value;
				}
			}
			if (from - to > 0) {
				Map<String, Object> o = new LinkedHashMap<String, Object>();
				o.put("user", u.id);
				o.put("username", u.name);
				o.put("userLevel", 0);
				o.put("value", from - to);
				heroes.add(o);
			}
		}
		heroes.sort((a, b) -> Float.compare((Float) b.get("value"), (Float) a.get("value")));
		return new ArrayList<Object>(heroes.subList(Math.min(offset, heroes.size()), Math.min(offset + count, heroes.size())));
	}

	/**
	 * A top list for a period ("7" or "30" days, "at" all time): the ten users who kept the most
	 * diary entries dated in it, most first, then the asking user with their rank if not among them.
	 * Nothing the app sends says what each of its titles ranks, so every title gets this list.
	 */
	private List<Object> top(int me, String period) {
		long since = "at".equals(period) ? 0 : System.currentTimeMillis() - Long.parseLong(period) * 86400000L;
		List<Map<String, Object>> scores = new ArrayList<Map<String, Object>>();
		Map<String, Object> mine = null;
		for (Store.User u : store.users()) {
			int score = 0;
			for (Store.Record r : store.table(u.id, "logs").values()) {
				score += !r.deleted && date(r) >= since ? 1 : 0;
			}
			Map<String, Object> o = new LinkedHashMap<String, Object>();
			o.put("user", userItem(u));
			o.put("score", score);
			if (score > 0) {
				scores.add(o);
				mine = u.id == me ? o : mine;
			}
		}
		scores.sort((a, b) -> (Integer) b.get("score") - (Integer) a.get("score"));
		List<Object> result = new ArrayList<Object>(scores.subList(0, Math.min(10, scores.size())));
		if (mine != null && !result.contains(mine)) {
			mine.put("rank", scores.indexOf(mine) + 1);
			result.add(mine);
		}
		return result;
	}

	/**
	 * For each address (filter "<source type>:<address>,..."): result 3 and the user's id where a
	 * user signed up with that e-mail, else result 0; "invited" where me has invited it.
	 */
	private List<Object> addresses(int me, String[] addresses) {
		List<Object> result = new ArrayList<Object>();
		for (String address : addresses) {
			Map<String, Object> o = new LinkedHashMap<String, Object>();
			o.put("value", address);
			o.put("result", 0);
			for (Store.User u : store.users()) {
				if (u.email.equalsIgnoreCase(address)) {
					o.put("result", 3);
					o.put("id", u.id);
				}
			}
			if (store.invited(me, address)) {
				o.put("invited", 1);
			}
			result.add(o);
		}
		return result;
	}

	/** A user's page as the user me sees it: whether me follows them. */
	private Map<String, Object> userFull(int me, int id) {
		for (Store.User u : store.users()) {
			if (u.id == id) {
				Map<String, Object> o = userItem(u);
				if (store.follows(me, id)) {
					o.put("following", 1);
				}
				return o;
			}
		}
		return new LinkedHashMap<String, Object>();
	}

	/** Who follows the user (followers), or whom the user follows. */
	private List<Object> followList(int id, boolean followers) {
		List<Object> result = new ArrayList<Object>();
		for (Store.User u : store.users()) {
			if (followers ? store.follows(u.id, id) : store.follows(id, u.id)) {
				result.add(userItem(u));
			}
		}
		return result;
	}

	/**
	 * The users whose name starts with the text, or (fuzzy) holds it anywhere. The server keeps no
	 * levels, so each is at level 0.
	 */
	private List<Object> findUsers(String text, boolean fuzzy) {
		List<Object> result = new ArrayList<Object>();
		for (Store.User u : store.users()) {
			String name = u.name.toLowerCase();
			if (fuzzy ? name.contains(text) : name.startsWith(text)) {
				result.add(userItem(u));
			}
		}
		return result;
	}

	/**
	 * The conversation with peer, newest first: after skipping "from" messages, or (before) older
	 * than the time "from". dir is 1 for a message the user received.
	 */
	private List<Object> messages(int me, int peer, boolean before, long from, int count) {
		List<Object> result = new ArrayList<Object>();
		synchronized (store) {
			int skipped = 0;
			for (int i = store.messages.size() - 1; i >= 0 && result.size() < count; i--) {
				Store.Message m = store.messages.get(i);
				if (!m.between(me, peer) || (before && m.time >= from) || (!before && skipped++ < from)) {
					continue;
				}
				Map<String, Object> o = new LinkedHashMap<String, Object>();
				o.put("time", m.time);
				o.put("dir", m.to == me ? 1 : 0);
				o.put("body", m.body);
				result.add(o);
			}
		}
		return result;
	}

	/** One entry a conversation partner: last message, its time, unread count, and when the partner was online. */
	private List<Object> roster(int me) {
		Map<Integer, Map<String, Object>> chats = new LinkedHashMap<Integer, Map<String, Object>>();
		synchronized (store) {
			for (Store.Message m : store.messages) {
				if (m.from != me && m.to != me) {
					continue;
				}
				int peer = m.from == me ? m.to : m.from;
				Map<String, Object> c = chats.get(peer);
				if (c == null) {
					c = new LinkedHashMap<String, Object>();
					c.put("with", String.valueOf(peer));
					c.put("unread", "0");
					Store.User u = store.user(peer);
					if (u != null) {
						c.put("nick", u.name);
					}
					chats.put(peer, c);
				}
				c.put("timestamp", String.valueOf(m.time));
				c.put("lastMsg", m.body);
				if (m.to == me && m.time > store.viewed(me, peer)) {
					c.put("unread", String.valueOf(Integer.parseInt((String) c.get("unread")) + 1));
				}
			}
		}
		for (Map.Entry<Integer, Map<String, Object>> e : chats.entrySet()) {
			e.getValue().put("online", String.valueOf(server.lastOnline(e.getKey())));
		}
		return new ArrayList<Object>(chats.values());
	}
}
