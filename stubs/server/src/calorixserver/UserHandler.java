/*
 * Part of the stand-in for the app's web server: the /usr calls, answered in JSON. A query names
 * what is asked for ("roster", ...); sk is the session.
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
		if (query.equals("roster")) {
			return Json.write(roster(me));
		}
		return "{\"error\":\"unknown query\"}";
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
